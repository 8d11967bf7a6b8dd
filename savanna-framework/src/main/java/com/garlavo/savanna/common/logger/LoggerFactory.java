package com.garlavo.savanna.common.logger;

/**
 * Creates the loggers handed out by {@link Logger#getInstance(String)}.
 */
public interface LoggerFactory
{
    /**
     * name is the class name when the logger is requested by class.
     */
    Logger createLogger(String name);
}
