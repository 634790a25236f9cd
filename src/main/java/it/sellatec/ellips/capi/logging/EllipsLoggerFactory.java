package it.sellatec.ellips.capi.logging;

import it.sellatec.vol.utils.Constants;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers of the library, through slf4j over log4j2. A program may build its own logger in code
 * (createLogger) and then make the library log through it (setMasterLogger).
 */
public class EllipsLoggerFactory {

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Builds the named logger with the given layout pattern and level, writing to the file and/or
     * the console that cfg names. Its lines do not also reach the root logger.
     */
    public static Logger createLogger(String name, String pattern, LoggerLevel level, LoggerConfig cfg) {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().setPattern(pattern).setConfiguration(config).build();
        org.apache.logging.log4j.core.config.LoggerConfig loggerConfig = new org.apache.logging.log4j.core.config.LoggerConfig(
                name, Level.toLevel(level.name()), false);

        if (cfg.getFileAppender() != null) {
            Appender file = FileAppender.newBuilder().setName(name + ".file").setFileName(cfg.getFileAppender().getAbsolutePath())
                    .setLayout(layout).setConfiguration(config).build();
            file.start();
            config.addAppender(file);
            loggerConfig.addAppender(file, null, null);
        }
        if (cfg.isConsoleAppender()) {
            Appender console = ConsoleAppender.newBuilder().setName(name + ".console").setLayout(layout).setConfiguration(config).build();
            console.start();
            config.addAppender(console);
            loggerConfig.addAppender(console, null, null);
        }
        config.removeLogger(name);
        config.addLogger(name, loggerConfig);
        context.updateLoggers();
        return LoggerFactory.getLogger(name);
    }

    /**
     * From now on the library's logger writes where the named logger writes, at its level. Does
     * nothing when no logger of that name was built.
     */
    public static void setMasterLogger(String name) {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        org.apache.logging.log4j.core.config.LoggerConfig master = config.getLoggers().get(name);
        if (master == null) {
            return;
        }
        org.apache.logging.log4j.core.config.LoggerConfig capi = new org.apache.logging.log4j.core.config.LoggerConfig(
                Constants.CAPI_LOGGER_NAME, master.getLevel(), false);
        for (Appender appender : master.getAppenders().values()) {
            capi.addAppender(appender, null, null);
        }
        config.removeLogger(Constants.CAPI_LOGGER_NAME);
        config.addLogger(Constants.CAPI_LOGGER_NAME, capi);
        context.updateLoggers();
    }
}
