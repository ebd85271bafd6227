/*
 * Sends a signed authentication request to an OPS endpoint and returns the parsed JSON reply.
 * cloudLadderAuth gathers the app id, secret, type, current user's phone and product instance code
 * through the getters below. Each getter reads a system property or platform data first and falls
 * back to a class constant. It then signs the values with getSign, posts them as a body to
 * getOPSUrl() plus "boss/open/auth", and parses the reply with fastjson. All state is static and
 * read on every call, and the phone and uid lookups need a current RequestContext.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class CloudLadderSkipUtils {
    private static Log logger = LogFactory.getLog(CloudLadderSkipUtils.class);

    /**
     * Read once at class load from portal properties and returned unchanged, without the
     * trailing-slash handling that getOPSUrl applies to the opsUrl property.
     */
    private static final String BASEURL = PortalPropertiesUtils.get("ops_kdcloud_url");

    private static final String OPSAPPID = "YOUR_OPS_APP_ID";
    private static final String CLOUD_LADDER_TYPE = "cosmic";
    private static final String UID = "80099833";
    private static final String PRODINSTCODE = "YOUR_PROD_INST_CODE";

    /**
     * Returns null when any of the four required values is empty or when the HTTP post throws;
     * otherwise it returns the map that fastjson parses from the response body.
     */
    public static Map<String, Object> cloudLadderAuth() {
        String appId = CloudLadderSkipUtils.getOPSAppID();
        String secret = CloudLadderSkipUtils.getOPSAppSecret();
        String type = CloudLadderSkipUtils.getOPSType();
        String phone = CloudLadderSkipUtils.getOPSPhone();
        if (StringUtils.isEmpty(appId)) {
            return null;
        }
        if (StringUtils.isEmpty(secret)) {
            return null;
        }
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        if (StringUtils.isEmpty(phone)) {
            return null;
        }

        // The same millisecond string is sent as "nonce" and fed into the signature, so both must
        // use this one variable.
        String timestamp = String.valueOf(System.currentTimeMillis());
        CloudLadderSkipUtils.getOPSUid();
        String prodInstCode = CloudLadderSkipUtils.getProdInstCode();
        // Argument order follows getSign's parameters (appId, type, nonce, phone, code, secret),
        // not the order of the body map.
        String sign = getSign(appId, type, timestamp, phone, prodInstCode, secret);
        // The path is appended directly, so the base URL must already end with "/"; getOPSUrl adds
        // it only for the system property.
        StringBuilder authUrl = new StringBuilder(getOPSUrl());
        authUrl.append("boss/open/auth");
        Map<String,Object> authBody = new HashMap<>();
        authBody.put("appId", appId);
        authBody.put("type", type);
        authBody.put("nonce", timestamp);
        authBody.put("phone", phone);
        authBody.put("code", prodInstCode);
        authBody.put("sign", sign);

        String cloudLadderRespStr = "";
        Map<String,Object> resp = null;
        try {
            // Posts with null headers and the map as body; any exception is logged at info level
            // and the method returns null.
            cloudLadderRespStr = HttpClientUtils.post(authUrl.toString(), null, authBody);
            logger.debug(String.format("cloudLadderAuth.response.cloudLadderRespStr:%s", cloudLadderRespStr));
        } catch (Exception e) {
            logger.info("cloudLadderAuth.response.error", e);
            return resp;
        }

        resp = JSON.parseObject(cloudLadderRespStr, Map.class);

        return resp;
    }

    /**
     * Builds a sorted key=value string and returns the lowercase hex MD5 of its upper-cased form;
     * the TreeMap orders keys as appId, code, nonce, phone, type.
     */
    private static String getSign(String appId, String type, String nonce, String phone, String code, String secret) {
        TreeMap<String, String> param = new TreeMap();
        param.put("appId", appId);
        param.put("type", type);
        param.put("nonce", nonce);
        param.put("phone", phone);
        param.put("code", code);

        // parameters joined in key order, then the secret appended
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> map : param.entrySet()) {
            sb.append("&").append(map.getKey()).append("=").append(map.getValue());
        }

        // substring(1) drops the leading "&". Example: appId=a, code=c, nonce=1, phone=p, type=t,
        // secret=s gives "appId=a&code=c&nonce=1&phone=p&type=t&secret=s".
        String temp = sb.substring(1) + "&secret=" + secret;
        param.put("sign", DigestUtils.md5Hex(temp.toUpperCase()));
        // The whole string, secret included, is upper-cased before hashing, e.g.
        // "APPID=A&CODE=C&NONCE=1&PHONE=P&TYPE=T&SECRET=S"; md5Hex returns 32 lowercase hex
        // characters.
        String sign = DigestUtils.md5Hex(temp.toUpperCase());

        return sign;
    }

    /**
     * The opsAppID system property overrides the constant whenever it is non-empty.
     */
    private static String getOPSAppID() {
        String opsAppID = System.getProperty("opsAppID");
        if (StringUtils.isEmpty(opsAppID)) {
            opsAppID = OPSAPPID;
        }

        return opsAppID;
    }

    /**
     * The property holds an encoded value that is decoded with Encrypters.decode. If it is missing
     * or decodes to empty, the default parameter "opsapp_param" is used instead. The result may
     * still be empty, which makes cloudLadderAuth return null.
     */
    private static String getOPSAppSecret() {
        String opsAppSecret = System.getProperty("opsAppSecret");
        if (StringUtils.isNotEmpty(opsAppSecret)) {
            opsAppSecret = Encrypters.decode(opsAppSecret);
        }

        if (StringUtils.isEmpty(opsAppSecret)) {
            opsAppSecret = DefaultParameterService.getDefaultValueByKey("opsapp_param");
        }

        return opsAppSecret;
    }

    private static String getOPSType() {
        String opsType = System.getProperty("opsType");
        if (StringUtils.isEmpty(opsType)) {
            opsType = CLOUD_LADDER_TYPE;
        }

        return opsType;
    }

    /**
     * Takes the uid from the current request context and falls back to the UID constant when it is
     * empty.
     */
    public static String getOPSUid() {
        RequestContext requestContext =  RequestContext.get();
        String uid = requestContext.getUid();
        if (StringUtils.isEmpty(uid)) {
            uid = UID;
        }

        return uid;
    }

    /**
     * Loads the bos_user record from cache only when the current user id is all digits. In every
     * other case it returns null, which stops cloudLadderAuth.
     */
    public static String getOPSPhone() {
        String phone = null;

        RequestContext requestContext =  RequestContext.get();
        String userId = requestContext.getUserId();
        if (StringUtils.isNumeric(userId)) {
            String selectFields = "id, name, phone";
            QFilter idFilter = new QFilter("id", "=", Long.valueOf(userId));
            QFilter[] filters = new QFilter[]{idFilter};
            DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
            phone = userObj.getString("phone");
        }

        return phone;
    }

    /**
     * Three-step fallback: cached base app parameter "prodinstcode", then license product info
     * "prodInstCode", then the constant. Because the constant is a non-empty literal, the result
     * is never empty.
     */
    public static String getProdInstCode() {
        Map<String,Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
        String prodInstCode = null;
        if (paramMap != null) {
            prodInstCode = (String) paramMap.get("prodinstcode");
            logger.debug(String.format("BaseAppParameterServiceHelper--getProductInfo:%s", prodInstCode));
        }

        if (StringUtils.isEmpty(prodInstCode)) {
            Map<String,String> productInfoMap = LicenseServiceHelper.getProductInfo();
            if (!CollectionUtils.isEmpty(productInfoMap)) {
                prodInstCode = productInfoMap.get("prodInstCode");
                logger.debug(String.format("LicenseServiceHelper--getProductInfo:%s", prodInstCode));
            }
        }

        if (StringUtils.isEmpty(prodInstCode)) {
            prodInstCode = PRODINSTCODE;
        }

        return prodInstCode;
    }

    /**
     * A non-empty opsUrl property gets a trailing "/" when it lacks one, e.g. "host/ops" becomes
     * "host/ops/". Otherwise BASEURL is returned as configured.
     */
    public static String getOPSUrl() {
        String opsUrl = System.getProperty("opsUrl");
        if (StringUtils.isEmpty(opsUrl)) {
            opsUrl = BASEURL;
        } else if (!opsUrl.endsWith("/")) {
            opsUrl = opsUrl + '/';
        }

        return opsUrl;
    }
}
