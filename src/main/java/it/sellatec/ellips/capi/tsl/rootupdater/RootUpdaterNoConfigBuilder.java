/*
 * Collects the settings for a RootUpdater built from explicit values rather than from a validator
 * configuration. Each setter stores one value and returns the builder for chaining. build passes
 * every field to a RootUpdater constructor, and fields never set arrive as null.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.sqllite.ManifestSigner;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.security.KeyStore;

import org.slf4j.Logger;

public class RootUpdaterNoConfigBuilder {

    private ManifestSigner manifestSigner;
    private Logger log;
    private final String homeFolder;
    private final String cacheFolder;
    private String subFolder;
    private String cdbPassword;
    private File defaultCdb;
    private NetworkConfig netConfig;

    private KeyStore caKeyStore;
    private String caKeyStorePassword;

    /**
     * Package-private, so only code in this package creates instances; the two folders are fixed
     * here and no setter changes them.
     */
    RootUpdaterNoConfigBuilder(String homeFolder, String cacheFolder) {
        this.cacheFolder = cacheFolder;
        this.homeFolder = homeFolder;
    }

    public RootUpdaterNoConfigBuilder setManifestSigner(ManifestSigner manifestSigner) {
        this.manifestSigner = manifestSigner;
        return this;
    }

    public RootUpdaterNoConfigBuilder setLog(Logger log) {
        this.log = log;
        return this;
    }

    public RootUpdaterNoConfigBuilder setSubFolder(String subFolder) {
        this.subFolder = subFolder;
        return this;
    }

    /**
     * Stored exactly as given; this builder does not decrypt it.
     */
    public RootUpdaterNoConfigBuilder setCdbPwd(String cdbPwd) {
        this.cdbPassword = cdbPwd;
        return this;
    }

    public RootUpdaterNoConfigBuilder setDefaultCdb(File defaultCdb) {
        this.defaultCdb = defaultCdb;
        return this;
    }

    public RootUpdaterNoConfigBuilder setNetConf(NetworkConfig conf) {
        this.netConfig = conf;
        return this;
    }

    public RootUpdaterNoConfigBuilder setCaKeyStore(KeyStore caKeyStore) {
        this.caKeyStore = caKeyStore;
        return this;
    }

    public RootUpdaterNoConfigBuilder setCaKeyStorePassword(String caKeyStorePassword) {
        this.caKeyStorePassword = caKeyStorePassword;
        return this;
    }

    /**
     * Each call creates a new RootUpdater from the current field values, so the builder can be
     * reused after changing a setter. The argument order must match the ten-parameter constructor:
     * home, sub and cache folders, password, default database, network, log, signer, CA key store
     * and its password.
     */
    public RootUpdater build() throws CapiException {
        return new RootUpdater(
                this.homeFolder,
                this.subFolder,
                this.cacheFolder,
                this.cdbPassword,
                this.defaultCdb,
                this.netConfig,
                this.log,
                this.manifestSigner,
                this.caKeyStore,
                this.caKeyStorePassword
        );
    }

}
