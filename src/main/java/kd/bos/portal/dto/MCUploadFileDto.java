/*
 * Mutable bean describing one web client file bound for the management center. It holds the stream
 * to read, the destination and file server paths, and the tenant, data center and developer the
 * file belongs to. No field is checked or defaulted.
 */
package kd.bos.portal.dto;

import java.io.InputStream;

/**
 * 上传到管理中心的 web 客户端文件：文件流、存放位置与所属租户、数据中心和开发商
 */
public class MCUploadFileDto {

    /**
     * Where the file goes; name is kept separately from it.
     */
    private String destPath;

    private String name;

    private String serverType;

    /**
     * Primitive, so it reads false until it is set.
     */
    private boolean needUpdate;

    private String fileServerPath;

    private String keys;

    /**
     * The bean neither opens nor closes the stream; whoever reads it handles closing.
     */
    private InputStream inputStream;

    /**
     * These three fields identify the owner of the upload and are kept as plain strings.
     */
    private String tenantId;

    private String dcid;

    private String isv;

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getFileServerPath() {
        return fileServerPath;
    }

    public void setFileServerPath(String fileServerPath) {
        this.fileServerPath = fileServerPath;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDcid() {
        return dcid;
    }

    public void setDcid(String dcid) {
        this.dcid = dcid;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
