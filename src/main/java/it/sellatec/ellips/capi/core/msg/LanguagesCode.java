package it.sellatec.ellips.capi.core.msg;

/**
 * Languages of the message texts. The lower-case name selects the messages_xx.properties file.
 */
public enum LanguagesCode {
    EN, DE, IT
}
