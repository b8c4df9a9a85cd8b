// Stand-in for the host platform's Log: a named logger.
package kd.bos.logging;

public interface Log {

    void debug(String message);

    void error(String message);

    void info(String message);

    boolean isErrorEnabled();

    boolean isInfoEnabled();
}
