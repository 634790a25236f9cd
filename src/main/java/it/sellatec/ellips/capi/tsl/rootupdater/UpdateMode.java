package it.sellatec.ellips.capi.tsl.rootupdater;

/**
 * How RootUpdater updates the certificate database. ATSL: from the EU list of trusted lists and
 * the national trusted lists it points to.
 */
public enum UpdateMode {
    ATSL
}
