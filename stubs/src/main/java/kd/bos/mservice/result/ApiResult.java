// Stand-in for the platform: the outcome of a service call.
package kd.bos.mservice.result;

public class ApiResult {

    private final boolean status;
    private final String message;
    private final Object data;

    private ApiResult(boolean status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static ApiResult success(Object data) {
        return new ApiResult(true, null, data);
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
