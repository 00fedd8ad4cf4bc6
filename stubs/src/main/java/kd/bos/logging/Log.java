/*
 * Stand-in for the host platform: a logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void warn(String message);

    void error(String message, Throwable e);
}
