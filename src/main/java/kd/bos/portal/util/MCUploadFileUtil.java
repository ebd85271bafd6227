/*
 * Uploads a web client file to the management center. The file's metadata and its whole content,
 * Base64-encoded, go as one request body to the upload API with the gated-launch headers.
 */
package kd.bos.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.portal.dto.MCUploadFileDto;

/**
 * 以文件流把 web 客户端文件上传到管理中心
 */
public class MCUploadFileUtil {

    private MCUploadFileUtil() {
    }

    /**
     * 文件内容随文件信息一起发给管理中心接口；没有文件流时不上传，返回 false
     */
    public static boolean setWebClientFiles(MCUploadFileDto dto) throws IOException {
        if (dto == null || dto.getInputStream() == null) {
            return false;
        }
        Map<String, Object> body = new HashMap<>(16);
        body.put("tenantId", dto.getTenantId());
        body.put("dcid", dto.getDcid());
        body.put("isv", dto.getIsv());
        body.put("keys", dto.getKeys());
        body.put("destPath", dto.getDestPath());
        body.put("name", dto.getName());
        body.put("serverType", dto.getServerType());
        body.put("needUpdate", dto.isNeedUpdate());
        body.put("fileServerPath", dto.getFileServerPath());
        // The stream is read fully into memory and closed here, so the caller cannot read it again
        // after this call.
        try (InputStream inputStream = dto.getInputStream()) {
            body.put("content", Base64.getEncoder().encodeToString(inputStream.readAllBytes()));
        }
        // Only a reply equal to Boolean.TRUE counts as success; any other reply, null included,
        // gives false.
        return Boolean.TRUE.equals(MCApiUtil.getMCAPIInfo("/kapi/app/mc/uploadWebClientFile", true, GatedLaunchUtils.genMCHeaders(), body));
    }
}
