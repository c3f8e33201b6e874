/*
 * Stand-in for the host platform's log factory: one slf4j logger a class.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
