/*
 * Stand-in for the host platform: the answer of an API call.
 */
package kd.bos.openapi.common.result;

public class CustomApiResult {
    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public static CustomApiResult of(boolean status, String errorCode, String message, Object data) {
        CustomApiResult result = new CustomApiResult();
        result.status = status;
        result.errorCode = errorCode;
        result.message = message;
        result.data = data;
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
