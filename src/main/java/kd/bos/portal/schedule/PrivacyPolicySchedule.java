/*
 * Scheduled task that, when privacy handling is enabled, downloads the current policy lists of
 * type 1 and type 2 from a remote service and stores each non-empty list through the privacy
 * policy service. The request URL is built from a default parameter plus query values for the
 * policy type, the product line and, for global deployments, a global flag. A response is accepted
 * only when its status is true and its data is not empty, and each entry is copied field by field
 * into a LegalPrivacyPolicyDto. Any failure during a request leaves an empty list, so nothing is
 * saved for that type.
 */
package kd.bos.portal.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.sky.SkyUtils;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.portal.model.LegalPrivacyPolicyDto;
import kd.bos.portal.service.IPrivacyPolicyService;
import kd.bos.portal.service.impl.PrivacyPolicyServiceImpl;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class PrivacyPolicySchedule extends AbstractTask {

    private static Log logger = LogFactory.getLog(PrivacyPolicySchedule.class);
    /**
     * One service instance is shared by all runs of the task.
     */
    private static IPrivacyPolicyService privacyPolicyService = new PrivacyPolicyServiceImpl();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // When privacy handling is disabled the run does nothing.
        if (PrivacyPolicyServiceImpl.enablePrivacy()) {
            synLatestPrivacyPolicy();
        }
    }

    /**
     * 同步最新隐私政策信息
     */
    private void synLatestPrivacyPolicy() {

        // Type 1 is fetched and saved before type 2, and each is independent, so a failed request
        // for one does not stop the other.
        List<LegalPrivacyPolicyDto> userPolicy = getPrivacyPolicy("1");
        if (!ObjectUtils.isEmpty(userPolicy)) {
            privacyPolicyService.savePrivacyPolicy(userPolicy, "1");
        }

        List<LegalPrivacyPolicyDto> privacyPolicy = getPrivacyPolicy("2");
        if (!ObjectUtils.isEmpty(privacyPolicy)) {
            privacyPolicyService.savePrivacyPolicy(privacyPolicy, "2");
        }
    }

    /**
     * 请求获取隐私政策列表
     * @param type 政策类型
     * @return
     */
    private List<LegalPrivacyPolicyDto> getPrivacyPolicy(String type) {

        List<LegalPrivacyPolicyDto> privacyPolicy = new ArrayList<>(8);
        try {
            StringBuilder httpUrl = new StringBuilder();
            httpUrl.append(DefaultParameterService.getDefaultValueByKey("privacy_policy_url"))
                    .append("/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/getPrivacyPolicyList?productVersion=7.0.2&type=").append(type);
            List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
            // With at least one licensed product the product line comes from
            // SkyUtils.getSystemEnv; with a null or empty product list, 0 is sent.
            if(productInfos!=null && productInfos.size()>=1){
                httpUrl.append("&productLine=").append(SkyUtils.getSystemEnv());
            }else{
                httpUrl.append("&productLine=").append("0");
            }
            // The global flag is added only for global deployments; otherwise that parameter is
            // left out.
            if (GlobalDeployUtils.isGlobalDeploy(RequestContext.get().getTenantId())) {
                httpUrl.append("&isGlobalDeploy=").append("1");
            }

            String data = HttpClientUtils.get(httpUrl.toString());
            if(StringUtils.isNotBlank(data)){
                Map<String, Object> result = JSONUtils.cast(data, HashMap.class);
                // status is compared as text, so both a boolean true and the string true pass.
                if(result!=null && "true".equals(String.valueOf(result.get("status")))
                        && !ObjectUtils.isEmpty(result.get("data"))){
                    List<Map<String,String>> list = (List<Map<String,String>>)result.get("data");
                    privacyPolicy = wrapData(list);
                }
            }
        }catch(Exception e){
            logger.info("kd.bos.portal.schedule.PrivacyPolicySchedule.getPrivacyPolicy",e);
        }
        return privacyPolicy;
    }

    private  List<LegalPrivacyPolicyDto> wrapData(List<Map<String,String>> list){
        List<LegalPrivacyPolicyDto> result = new ArrayList<>(8);
        for(Map<String,String> map:list){
            LegalPrivacyPolicyDto legalPrivacyPolicyDto = new LegalPrivacyPolicyDto();
            // A missing or non-numeric id throws here, and because wrapData runs inside the
            // caller's try, the whole list for that type ends up empty.
            legalPrivacyPolicyDto.setId(Long.parseLong(map.get("id")));
            legalPrivacyPolicyDto.setVersion(map.get("version"));
            legalPrivacyPolicyDto.setContent(map.get("content"));
            legalPrivacyPolicyDto.setCountry(map.get("country"));
            legalPrivacyPolicyDto.setLanguage(map.get("language"));
            // The times are set only when not blank, so otherwise the DTO keeps its own defaults.
            if(StringUtils.isNotBlank(map.get("createtime"))){
                legalPrivacyPolicyDto.setCreatetime(map.get("createtime"));
            }
            if(StringUtils.isNotBlank(map.get("modifytime"))){
                legalPrivacyPolicyDto.setModifytime(map.get("modifytime"));
            }
            result.add(legalPrivacyPolicyDto);
        }
        return result;
    }
}
