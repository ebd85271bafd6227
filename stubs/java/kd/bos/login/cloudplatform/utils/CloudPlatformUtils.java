// Stand-in for the cloud platform (a sign-in service, not rebuilt): a plain stand-in. It is reachable when the
// "$cloudplatform" setting "reachable" is true; a code it sends (printed) is the address's own six digits, kept for
// the run; the bind code and the cloud account's uid follow from the address. It creates no apps.
package kd.bos.login.cloudplatform.utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.login.cloudplatform.model.CloudPlatformConfigInfo;
import kd.bos.login.cloudplatform.model.CloudPlatformResult;
import kd.bos.standin.Out;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class CloudPlatformUtils {
    private CloudPlatformUtils() {
    }

    public static void checkNetWork(CloudPlatformConfigInfo config, String probe) throws IOException {
        if (!Values.toBool(Store.settings("cloudplatform").get("reachable"))) {
            throw new IOException("cloud platform unreachable");
        }
    }

    /** The address of the QR code that binds by scanning: the service address with the body. */
    public static String createQRcode(CloudPlatformConfigInfo config, Map<String, Object> body) {
        return config.getServiceUrl() + "/bind/qrcode?data=" + URLEncoder.encode(JSON.toJSONString(body), StandardCharsets.UTF_8);
    }

    public static CloudPlatformResult sendVcodeByCloudPlatform(CloudPlatformConfigInfo config, Map<String, Object> body) {
        if (config.getAppId() == null || config.getAppId().isEmpty()) {
            return new CloudPlatformResult(false, null, "no app");
        }
        String address = address(body);
        String code = String.format("%06d", Math.floorMod(address.hashCode(), 1000000));
        Store.settings("cloudplatform-codes").put(address, code);
        Out.print("cloud platform sends code " + code + " to " + body.get("infoType") + " " + address);
        return new CloudPlatformResult(true, null, null);
    }

    public static CloudPlatformResult getBindCodeByCloudPlatform(CloudPlatformConfigInfo config, Map<String, Object> body) {
        String address = address(body);
        if (!String.valueOf(body.get("vcode")).equals(Store.settings("cloudplatform-codes").get(address))) {
            return new CloudPlatformResult(false, null, "wrong code");
        }
        return new CloudPlatformResult(true, JSON.toJSONString(Map.of("bindCode", "bind-" + address)), null);
    }

    public static CloudPlatformResult bindCloudAccountByCloudPlatform(CloudPlatformConfigInfo config, Map<String, Object> body) {
        String uid = String.valueOf(Math.floorMod(address(body).hashCode(), 100000000));
        return new CloudPlatformResult(true, JSON.toJSONString(Map.of("uid", uid, "identity", "personal")), null);
    }

    public static CloudPlatformResult createAppSecretByCloudPlatform(CloudPlatformConfigInfo config, List<Map<String, String>> products) {
        return new CloudPlatformResult(false, null, "the stand-in creates no apps");
    }

    public static CloudPlatformResult getAppSecretByCloudPlatform(CloudPlatformConfigInfo config, String appId) {
        return new CloudPlatformResult(false, null, "the stand-in creates no apps");
    }

    public static String decryptGCM(String key, String text) {
        return text;
    }

    private static String address(Map<String, Object> body) {
        return body.containsKey("email") ? String.valueOf(body.get("email")) : body.get("ccode") + "-" + body.get("phone");
    }
}
