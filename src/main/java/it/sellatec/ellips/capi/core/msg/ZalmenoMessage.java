package it.sellatec.ellips.capi.core.msg;

/**
 * Common contract of the message catalogues: a stable code, the constant's name and a default
 * text used when no translation is found.
 */
public interface ZalmenoMessage {

    String getCode();

    String getShortName();

    String getDefaultMessage();
}
