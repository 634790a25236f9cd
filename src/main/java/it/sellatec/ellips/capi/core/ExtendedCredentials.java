package it.sellatec.ellips.capi.core;

/**
 * Credentials for a session opened with extended authentication.
 */
public class ExtendedCredentials {
}
