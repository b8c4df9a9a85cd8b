// Stand-in for the host platform's ApiResult: an Open API answer (success, message, data); toString() shows it.
package kd.bos.entity.api;

import kd.bos.exception.KDException;

public class ApiResult {

    private final boolean success;
    private final String message;
    private final Object data;

    private ApiResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static ApiResult ex(KDException e) {
        return new ApiResult(false, e.getMessage(), null);
    }

    public static ApiResult fail(String message) {
        return new ApiResult(false, message, null);
    }

    public static ApiResult success(Object data) {
        return new ApiResult(true, null, data);
    }

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
