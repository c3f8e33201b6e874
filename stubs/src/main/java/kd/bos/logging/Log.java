/*
 * Stand-in for the host platform's logger: hands every call on to slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(Throwable e) {
        logger.error(String.valueOf(e.getMessage()), e);
    }

    public void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
