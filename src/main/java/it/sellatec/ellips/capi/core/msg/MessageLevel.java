package it.sellatec.ellips.capi.core.msg;

/**
 * Severity of a validation message. The constants are declared from the mildest to the worst, so
 * ordinal order is severity order.
 */
public enum MessageLevel {
    INFO, WARNING, ERROR
}
