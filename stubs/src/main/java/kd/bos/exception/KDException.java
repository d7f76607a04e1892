/*
 * Stand-in for the host platform's exception (kd.bos): carries an ErrorCode; the message is the
 * code's message formatted with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return message.contains("%") ? String.format(message, args) : message + " " + String.join(" ", java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
