/*
 * Stand-in for the host platform's logger interface (kd.bos). Messages may hold "{}" placeholders
 * filled from the arguments; a Throwable given last is printed with its stack trace.
 */
package kd.bos.logging;

public interface Log {

    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    void error(Throwable t);

    boolean isInfoEnabled();
}
