// Stand-in for the host platform's ErrorCode: an error's code and its message text (%s for each argument).
package kd.bos.exception;

public class ErrorCode {

    final String code;
    final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
