package it.sellatec.ellips.capi.core;

/**
 * Credential returned when a session is opened with extended authentication.
 */
public class RecoverySessionCredential {
}
