package kd.bos.exception;

/**
 * Stand-in for the host platform's unchecked exception: the message is the code's message with
 * {i} replaced by the i-th argument (empty when missing).
 */
public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode.getMessage();
        for (int i = 0; message.contains("{" + i + "}"); i++) {
            String arg = args != null && i < args.length ? String.valueOf(args[i]) : "";
            message = message.replace("{" + i + "}", arg);
        }
        return message;
    }
}
