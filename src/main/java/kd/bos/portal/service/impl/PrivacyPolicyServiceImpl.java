/*
 * Reads and maintains privacy-policy data: the active policies in bos_privacy_policy and each
 * user's consent records in bos_user_privacy_record, which are scoped to the user in the current
 * RequestContext. savePrivacyPolicy takes a pushed list of policy DTOs of one type and matches
 * them against the active rows of that type by language plus country. It builds new rows through
 * getWrapData, retires or refreshes old rows, and saves both sets in one transaction. backOut
 * marks a user's consent as withdrawn and then posts a record in the background. That record is
 * built by wrapPrivacyData and wrapBodyData, carries SHA-256 hashes, and goes to an endpoint whose
 * base comes from the privacy_policy_url default parameter.
 */
package kd.bos.portal.service.impl;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.LegalPrivacyPolicyDto;
import kd.bos.portal.service.IPrivacyPolicyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 隐私协议获取及操作
 */
public class PrivacyPolicyServiceImpl implements IPrivacyPolicyService {
    private static final String STATUS = "status";
    private static final String MODIFYDATE="modifydate";
    private static final String TYPE = "type";
    private static final String VERSION = "version";
    /**
     * Status values written to and filtered on the status field: "1" marks an active policy and
     * "0" a policy retired by savePrivacyPolicy; opflag also uses "0" for "not agreed".
     */
    private static final String STRING_0 = "0";
    private static final String STRING_1 = "1";
    public static final String STRING_2 = "2";
    private static Log log = LogFactory.getLog(PrivacyPolicyServiceImpl.class);

    /**
     * userPrivacyPolicy
     *
     * @param type
     * @return
     */
    @Override
    public DynamicObject[] getUserPrivacyPolicy(String type) {
        // Both filters apply together, so only the current user's records whose linked policy has
        // this type are loaded, newest optime first.
        List<QFilter> qFilterList = new ArrayList<>(8);
        qFilterList.add(new QFilter("privacypolicyid.type", "=", type));
        qFilterList.add(new QFilter("userid.id", "=", RequestContext.get().getCurrUserId()));

        DynamicObject[] privacyPolicyArray = BusinessDataServiceHelper.load("bos_user_privacy_record",
                "id,userid,privacypolicyid,optime,clienttype,country,localeid,opdesc,opflag,phone",
                qFilterList.toArray(new QFilter[qFilterList.size()]),"optime desc");
        return privacyPolicyArray;
    }

    /**
     * userPrivacyPolicy
     *
     * @param types
     * @return
     */
    public DynamicObject[] getUserPrivacyPolicy(List<String> types) {
        List<QFilter> qFilterList = new ArrayList<>(8);
        // With "in", records for any of the listed types come back in one array, mixed across
        // types but still ordered by optime, newest first.
        qFilterList.add(new QFilter("privacypolicyid.type", "in", types));
        qFilterList.add(new QFilter("userid.id", "=", RequestContext.get().getCurrUserId()));

        DynamicObject[] privacyPolicyArray = BusinessDataServiceHelper.load("bos_user_privacy_record",
                "id,userid,privacypolicyid,optime,clienttype,country,localeid,opdesc,opflag,phone",
                qFilterList.toArray(new QFilter[qFilterList.size()]),"optime desc");
        return privacyPolicyArray;
    }

    /**
     * backOut 用户撤销
     *
     * @param userPolicyid
     */
    @Override
    public void backOut(String userPolicyid) {
        // A non-numeric id makes Long.parseLong throw NumberFormatException before anything is
        // loaded.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(Long.parseLong(userPolicyid), "bos_user_privacy_record");
        DynamicObject owner = data.getDynamicObject("userid");
        // Only the record's own user may withdraw; for another user, or a record with no user, the
        // method returns without changing or sending anything.
        if (owner == null || owner.getLong("id") != RequestContext.get().getCurrUserId()) {
            return;
        }
        // 撤销后0，不同意，1，是同意
        data.set("opflag", "0");
        // The withdrawal is saved before the remote sync, so it stays in place even though the
        // background call's errors are discarded.
        SaveServiceHelper.update(data);

        /**
         * 对接资源云 同意取消回传到资源云 opFlag：0 不同意 trueName：用户名的sha256 signature：验签 signature =
         * sha256加密 (用户id + 固定盐)
         */
        if (data != null && data.get("privacypolicyid") != null) {
            List<Map<String, Object>> synList = new ArrayList<>(2);
            // The payload starts with the linked policy's type, version, language and country;
            // opFlag "0" and the user id are then added.
            Map<String, Object> privacyData = wrapPrivacyData(data.getDynamicObject("privacypolicyid"));
            privacyData.put("opFlag", "0");
            privacyData.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(),
                    "bos_user");
            Object name = user.getString("name");
            // A missing or empty name is hashed as the empty string, so trueName is always a hash
            // string.
            String trueName = "";
            if (!ObjectUtils.isEmpty(name)) {
                trueName = name.toString();
            }
            privacyData.put("trueName", getSHA256Hash(trueName));
            // The signature is the SHA-256 hex of the decimal user id followed by a fixed salt;
            // for user id 42 the hashed text is "42" plus the salt.
            privacyData.put("signature",
                    getSHA256Hash(String.valueOf(RequestContext.get().getCurrUserId()) + "<SIGNATURE_SALT>"));

            synList.add(privacyData);
            // The list holds exactly one map, and synToResourceCloud sends only its first element.
            synToResourceCloud(synList);

        }
    }

    /**
     * getPrivacyPolicyList
     *
     * @return
     */
    @Override
    public List<Long> getPrivacyPolicyList() {
        // Collects the ids of every active policy, whatever its type. Any failure, including a
        // null array from getPrivacyPolicyData, is logged at info level and returns the ids
        // gathered so far, possibly none.
        List<Long> list = new ArrayList<>(8);
        try {
            /**
             * 记录所有状态为生效的Id status == 1
             */
            Long privacyPolicyId = null;
            List<QFilter> qFilterList = new ArrayList<>(8);
            qFilterList.add(new QFilter(STATUS, "=", STRING_1));
            DynamicObject[] privacyPolicyArray = getPrivacyPolicyData(qFilterList);
            for (DynamicObject privacyPolicy : privacyPolicyArray) {
                privacyPolicyId = privacyPolicy.getLong("id");
                list.add(privacyPolicyId);
            }
        } catch (Exception e) {
            log.info(e.toString());
        }
        return list;
    }

    /**
     *
     * 是否启用隐私协议
     * 
     * @return 是否启用隐私协议
     */
    public static boolean enablePrivacy() {
        return PrivacyPolicyService.enablePrivacy();
    }

    /**
     *
     * 保存隐私协议 @Deprecated
     */
    @Deprecated
    @Override
    public void savePrivacyPolicy(String privacyAgreement, String userAgreement) {
    }

    /**
     * 获取数据
     * 
     * @param qFilterList
     * @return
     */
    private DynamicObject[] getPrivacyPolicyData(List<QFilter> qFilterList) {
        // Stays null if the load throws, so callers get null rather than an empty array;
        // savePrivacyPolicy treats both the same way.
        DynamicObject[] privacyPolicyArray = null;
        try {
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(8);
            }
            privacyPolicyArray = BusinessDataServiceHelper.load("bos_privacy_policy",
                    "id,version,type,status,modifydate,locale.number,country.number,"
                            + "content_tag,createdate,modifydate",
                    qFilterList.toArray(new QFilter[qFilterList.size()]));
        } catch (Exception e) {
            log.info(e.toString());
        }
        return privacyPolicyArray;
    }

    /**
     * Builds a new active policy row from a DTO. Times are parsed as "yyyy-MM-dd HH:mm:ss". The
     * locale is resolved by looking up inte_language by the DTO's language number, while the
     * country is stored as the raw string. Any failure is logged, and the partly filled object is
     * still returned.
     */
    private DynamicObject getWrapData(LegalPrivacyPolicyDto privacyPolicy, String type) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bos_privacy_policy");
        try{
            data.set(STATUS, STRING_1);
            data.set(TYPE, type);
            data.set(VERSION, privacyPolicy.getVersion());
            data.set("content_tag", privacyPolicy.getContent());
            // If createtime does not parse, the remaining steps are skipped, leaving modifydate,
            // locale and country unset on the returned row.
            data.set("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(privacyPolicy.getCreatetime()));
            if(StringUtils.isNotBlank(privacyPolicy.getModifytime())){
                data.set("modifydate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(privacyPolicy.getModifytime()));
            }
            // Only the first language with a matching number is used; if there is none, locale
            // stays unset.
            DynamicObjectCollection locale = QueryServiceHelper.query("inte_language", "id,number", new QFilter[] { new QFilter("number", "=", privacyPolicy.getLanguage()) });
            if (CollectionUtils.isNotEmpty(locale)) {
                data.set("locale",((DynamicObject)locale.get(0)).get("id"));
            }
            if (StringUtils.isNotBlank(privacyPolicy.getCountry())) {
                data.set("country", privacyPolicy.getCountry());
            }
        }catch (Exception e){
            log.info("kd.bos.portal.service.impl.PrivacyPolicyServiceImpl.getWrapData#error",e);
        }
        return data;
    }
    /**
     * savePrivacyPolicy 按语言和国家比对已生效的协议，新增或更新
     * @param list
     * @param type
     */
    @Override
    public void savePrivacyPolicy(List<LegalPrivacyPolicyDto> list, String type) {
        // For each DTO there are three outcomes. With no matching active row, a new row is
        // inserted. With a match but a different version, a new row is inserted and the old row is
        // retired. With a match on the same version and a later remote modify time, content and
        // modifydate are refreshed.
        List<DynamicObject> insertData = new ArrayList<>(8);
        List<DynamicObject> updateData = new ArrayList<>(8);
        try {
            if(CollectionUtils.isEmpty(list)){
                return;
            }
            List<QFilter> qFilterList = new ArrayList<>(8);
            qFilterList.add(new QFilter(STATUS, "=", STRING_1));
            qFilterList.add(new QFilter(TYPE, "=", type));
            DynamicObject[] privacyPolicyArray = getPrivacyPolicyData(qFilterList);
            for (LegalPrivacyPolicyDto legalPrivacyPolicyDto : list) {
                // When no active rows of this type exist, every DTO becomes an insert.
                if (privacyPolicyArray == null || privacyPolicyArray.length == 0) {
                    insertData.add(getWrapData(legalPrivacyPolicyDto, type));
                    continue;
                }
                // The key is the language and country joined together; language "zh_CN" with
                // country "CN" gives "zh_CNCN". It is compared with each row's locale.number plus
                // country.number.
                String key = legalPrivacyPolicyDto.getLanguage() + legalPrivacyPolicyDto.getCountry();
                String val = null;
                for (int i = 0; i < privacyPolicyArray.length; i++) {
                    DynamicObject dynamicObject = privacyPolicyArray[i];
                    val = dynamicObject.getString("locale.number") + dynamicObject.getString("country.number");
                    if (key.equals(val)) {
                        //语言+国家一致的肯定是对应的版本是一个
                        //资源云有这个语言的版本，数据库却没有或者不一致
                        if (!dynamicObject.getString(VERSION).equals(legalPrivacyPolicyDto.getVersion())) {
                            insertData.add(getWrapData(legalPrivacyPolicyDto, type));
                            dynamicObject.set(STATUS, STRING_0);
                            dynamicObject.set("modifydate", new Date());
                            updateData.add(dynamicObject);
                        }
                        // 资源云有同样版本，修改时间以资源云为准，小于更新
                        String modifyDate = legalPrivacyPolicyDto.getModifytime();
                        // For the same version, the row is updated only when the remote modify
                        // time is strictly later than the stored one (see isNeedUpdate).
                        if (dynamicObject.getString(VERSION).equals(legalPrivacyPolicyDto.getVersion()) && isNeedUpdate(modifyDate, dynamicObject.getDate(MODIFYDATE))) {
                            if(StringUtils.isNotBlank(legalPrivacyPolicyDto.getModifytime())){
                                dynamicObject.set("modifydate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(legalPrivacyPolicyDto.getModifytime()));
                            }
                            dynamicObject.set("content_tag", legalPrivacyPolicyDto.getContent());
                            updateData.add(dynamicObject);
                        }
                        // Only the first matching row is handled for each DTO.
                        break;
                    }
                    // Reaching the last row without a match means this language and country is
                    // new, so the DTO is inserted.
                    if (i == privacyPolicyArray.length-1) {
                        insertData.add(getWrapData(legalPrivacyPolicyDto, type));
                    }
                }
            }
        } catch (Exception e) {
            // An error while matching is logged, and whatever has been collected so far is still
            // saved below.
            log.info("kd.bos.portal.service.impl.PrivacyPolicyServiceImpl.savePrivacyPolicy#error",e);
        }
        // Inserts and updates share one required transaction. Any failure marks it for rollback
        // and rethrows, so retiring the old rows is not committed without the matching inserts.
        try (TXHandle h = TX.required("privacy_policy_save")) {
            try {
                if (insertData.size() > 0) {
                    SaveServiceHelper.save(insertData.toArray(new DynamicObject[0]));
                }
                if (updateData.size() > 0) {
                    SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 回传到资源云，返回状态不为 true 时记录日志
     * 
     * @param synList
     */
    private void synToResourceCloud(final List<Map<String, Object>> synList) {
        // 异步调用，防异常影响流程
        SvcThreadPools.execute(new Runnable() {

            @Override
            public void run() {
                // Runs on the portal pool with the caller's RequestContext passed along, so
                // wrapBodyData can read the tenant id inside the task.
                try {
                    // The target URL is the configured base value followed by a fixed
                    // record-saving path.
                    String url = DefaultParameterService.getDefaultValueByKey("privacy_policy_url")
                            + "/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/savePrivacyPolicyRecord";
                    Map<String, String> header = new HashMap<>(2);
                    Map<String, Object> body = wrapBodyData(synList.get(0));

                    String data = HttpClientUtils.postAppJson(url, header, body);
                    if (StringUtils.isNotBlank(data)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(data, HashMap.class);
                        // A blank response is ignored, and a response whose status is not "true"
                        // is only logged. Exceptions are discarded, so the caller never sees a
                        // sync failure.
                        if (result != null && !"true".equals(String.valueOf(result.get("status")))) {
                            log.info(data);
                        }
                    }
                } catch (Exception e) {
                    DisCardUtil.discard();
                }
            }
        }, SvcTaskType.PORTAL_COMMON_TASK, RequestContext.get());

    }

    /**
     * 包装body
     * 
     * @param map
     * @return
     * @throws IOException
     */
    private Map<String, Object> wrapBodyData(Map<String, Object> map) throws IOException {
        // Adds tenantId and productVersion directly to the passed map, then nests that map under
        // privacyPolicyRecordDto.
        Map<String, Object> body = new HashMap<>(2);
        map.put("tenantId", RequestContext.get().getTenantId());
        map.put("productVersion", "7.0.1");
        body.put("privacyPolicyRecordDto", map);
        return body;
    }

    /**
     * Copies the policy's type, version, locale number (as language) and country number (as
     * country) into a new map.
     */
    private Map<String, Object> wrapPrivacyData(DynamicObject privacyPolicy) {
        Map<String, Object> result = new HashMap<>(8);
        result.put(TYPE, privacyPolicy.getString(TYPE));
        result.put(VERSION, privacyPolicy.getString(VERSION));
        String localeNumber = privacyPolicy.getString("locale.number");
        result.put("language", localeNumber);
        String countryNumber = privacyPolicy.getString("country.number");
        result.put("country", countryNumber);
        return result;
    }

    /**
     * Returns true only when both times are present and the parsed remote time is strictly after
     * the stored one; equal or earlier times return false. An unparsable string throws
     * ParseException, which ends the matching loop in savePrivacyPolicy.
     */
    private boolean isNeedUpdate(String modifyDate, Date nowDate) throws ParseException {
        if (StringUtils.isNotBlank(modifyDate)&&nowDate!=null) {
            if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(modifyDate).compareTo(nowDate) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 64 uppercase hex
     * characters. Returns "" if SHA-256 is unavailable.
     */
    private static String getSHA256Hash(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] messageDigest = md.digest(data.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // "%02X" keeps leading zeros and prints negative bytes as their unsigned value, so
                // 0x0A gives "0A" and -1 gives "FF".
                hexString.append(String.format("%02X", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            DisCardUtil.discard();
        }
        return "";
    }
}
