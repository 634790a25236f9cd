package it.sellatec.ellips.capi.logging;

/**
 * Logging levels; each name is the backend level of the same name.
 */
public enum LoggerLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
