package it.sellatec.ellips.capi.core;

/**
 * Parameters for TokenSpi.initializeLib.
 */
public class TokenParameters {
}
