package kd.bos.cache;

/**
 * Stand-in for the host platform's result of moving one temp file to persistent storage.
 */
public class TempTransResult {
    private final boolean success;
    private final String path;
    private final String msg;

    public TempTransResult(boolean success, String path, String msg) {
        this.success = success;
        this.path = path;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getPath() {
        return path;
    }

    public String getMsg() {
        return msg;
    }
}
