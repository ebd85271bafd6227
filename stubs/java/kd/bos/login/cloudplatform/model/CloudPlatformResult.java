// Stand-in for the host platform's cloud platform answer: success, its data (JSON text) or message.
package kd.bos.login.cloudplatform.model;

public class CloudPlatformResult {
    private boolean success;
    private Object data;
    private String message;

    public CloudPlatformResult() {
    }

    public CloudPlatformResult(boolean success, Object data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
