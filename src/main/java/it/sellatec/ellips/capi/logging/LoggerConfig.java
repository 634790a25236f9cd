package it.sellatec.ellips.capi.logging;

import java.io.File;

/**
 * Where a logger built by EllipsLoggerFactory.createLogger writes: a file (none when null) and/or
 * the console.
 */
public class LoggerConfig {

    private File fileAppender;
    private boolean consoleAppender;

    public File getFileAppender() {
        return fileAppender;
    }

    public void setFileAppender(File fileAppender) {
        this.fileAppender = fileAppender;
    }

    public boolean isConsoleAppender() {
        return consoleAppender;
    }

    public void setConsoleAppender(boolean consoleAppender) {
        this.consoleAppender = consoleAppender;
    }
}
