/*
 * Builds a RootUpdater from a ValidatorConfig plus an optional logger, manifest signer and CA key
 * store. Setters store one value and return the builder for chaining. build hands everything to
 * the six-parameter RootUpdater constructor, and fields never set arrive as null.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.KeyStore;

import org.slf4j.Logger;

public class RootUpdaterWithConfigBuilder {

    private final ValidatorConfig config;
    private ManifestSigner manifestSigner;
    private Logger log;
    private KeyStore caKeyStore;
    private String caKeyStorePassword;
    private final String homeFolder;

    /**
     * Package-private; the home folder and config are fixed at construction and passed to every
     * RootUpdater this builder creates.
     */
    RootUpdaterWithConfigBuilder(String homeFolder, ValidatorConfig config) {
        this.config = config;
        this.homeFolder = homeFolder;
    }

    public RootUpdaterWithConfigBuilder setManifestSigner(ManifestSigner manifestSigner) {
        this.manifestSigner = manifestSigner;
        return this;
    }

    public RootUpdaterWithConfigBuilder setLog(Logger log) {
        this.log = log;
        return this;
    }

    public RootUpdaterWithConfigBuilder setCaKeyStore(KeyStore caKeyStore) {
        this.caKeyStore = caKeyStore;
        return this;
    }

    public RootUpdaterWithConfigBuilder setCaKeyStorePassword(String caKeyStorePassword) {
        this.caKeyStorePassword = caKeyStorePassword;
        return this;
    }

    /**
     * Each call creates a new RootUpdater from the current fields, and no value is checked here
     * before the constructor receives it.
     */
    public RootUpdater build() throws CapiException {
        return new RootUpdater(
                this.homeFolder,
                this.config,
                this.log,
                this.manifestSigner,
                this.caKeyStore,
                this.caKeyStorePassword
        );
    }

}
