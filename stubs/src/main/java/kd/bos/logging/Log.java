package kd.bos.logging;

/**
 * Stand-in for the host platform's logger: the calls the file service makes.
 */
public interface Log {
    void debug(String msg);

    void info(String msg);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String msg, Throwable t);

    /**
     * Each "{}" of the format takes the next argument.
     */
    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    /**
     * Each "{}" of the format takes the next argument.
     */
    void error(String format, Object... args);
}
