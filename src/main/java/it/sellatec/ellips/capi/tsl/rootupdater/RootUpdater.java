package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.tsl.sqllite.SqlLiteCertDb;
import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Keeps the certificate database of a home folder up to date with the trusted lists.
 */
public class RootUpdater {

    /** Logger of the updater program; assigned by RootUpdaterLauncher. */
    public static Logger logger;

    static final String DEFAULT_LOTL_URL = "https://ec.europa.eu/tools/lotl/eu-lotl.xml";
    static final String DEFAULT_CDB_NAME = "cert.cdb";
    static final int DEFAULT_MAX_DAYS_FROM_LAST_UPDATE = 30;

    private final Logger log;
    private final String homeFolder;
    private final String subFolder;
    private final String cacheFolder;
    private final String cdbPassword;
    private final File cdbFile;
    private final NetworkConfig netConfig;
    private final ManifestSigner manifestSigner;
    private final KeyStore caKeyStore;
    private final String caKeyStorePassword;
    private final String lotlUrl;
    private final int maxDaysFromLastUpdateEU;

    private boolean forcedUpdate = false;
    private boolean printTSLEndPoints = false;
    private String reportFileName = "LastUpdateReport.txt";
    private String mergeDiffFileName = "";
    private UpdateMode updateMode = UpdateMode.ATSL;
    private String customTSLItaUrl = "";
    private String customTSLItaCert = "";
    private boolean forceHTTPSConnections = false;
    private boolean fileProgress = false;
    private List<String> ignoreTSLList = new ArrayList<>();
    private RootUpdaterGUI gui;

    /**
     * The certificate database is defaultCdb, or cert.cdb in homeFolder/subFolder when defaultCdb
     * is null.
     */
    public RootUpdater(String homeFolder, String subFolder, String cacheFolder, String cdbPassword, File defaultCdb,
            NetworkConfig netConfig, Logger log, ManifestSigner manifestSigner, KeyStore caKeyStore,
            String caKeyStorePassword) throws CapiException {
        if (defaultCdb == null && homeFolder == null) {
            throw new CapiException("No home folder and no certificate database given", 1001);
        }
        this.log = loggerOrDefault(log);
        this.homeFolder = homeFolder;
        this.subFolder = subFolder;
        this.cacheFolder = cacheFolder;
        this.cdbPassword = cdbPassword;
        this.cdbFile = defaultCdb != null ? defaultCdb
                : new File(subFolder != null ? new File(homeFolder, subFolder) : new File(homeFolder), DEFAULT_CDB_NAME);
        this.netConfig = netConfig != null ? netConfig : new NetworkConfig();
        this.manifestSigner = manifestSigner;
        this.caKeyStore = caKeyStore;
        this.caKeyStorePassword = caKeyStorePassword;
        this.lotlUrl = DEFAULT_LOTL_URL;
        this.maxDaysFromLastUpdateEU = DEFAULT_MAX_DAYS_FROM_LAST_UPDATE;
    }

    /**
     * Reads certdb.file, certdb.pwd (already decrypted), maxDaysFromLastUpdateEU, lotlUrl and the
     * network configuration from config.
     */
    public RootUpdater(String homeFolder, ValidatorConfig config, Logger log, ManifestSigner manifestSigner,
            KeyStore caKeyStore, String caKeyStorePassword) throws CapiException {
        String cdb = config.getElement("certdb.file", "");
        if (cdb.isEmpty()) {
            throw new CapiException("certdb.file is not set", 1001);
        }
        this.log = loggerOrDefault(log);
        this.homeFolder = homeFolder;
        this.subFolder = null;
        this.cacheFolder = homeFolder;
        this.cdbPassword = config.getElement("certdb.pwd", "");
        this.cdbFile = new File(cdb);
        this.netConfig = config.getNetConfiguration();
        this.manifestSigner = manifestSigner;
        this.caKeyStore = caKeyStore;
        this.caKeyStorePassword = caKeyStorePassword;
        this.lotlUrl = config.getElement("lotlUrl", DEFAULT_LOTL_URL);
        this.maxDaysFromLastUpdateEU = config.getIntElement("maxDaysFromLastUpdateEU", DEFAULT_MAX_DAYS_FROM_LAST_UPDATE);
    }

    private static Logger loggerOrDefault(Logger log) {
        if (log != null) {
            return log;
        }
        return logger != null ? logger : EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    }

    public void setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
    }

    public void setPrintTSLEndPoints(boolean printTSLEndPoints) {
        this.printTSLEndPoints = printTSLEndPoints;
    }

    public void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    /**
     * An empty name writes no diff file.
     */
    public void setMergeDiffFileName(String mergeDiffFileName) {
        this.mergeDiffFileName = mergeDiffFileName;
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Replaces the address of the Italian trusted list and the certificate its signature must
     * verify with. An empty url keeps the address from the list of trusted lists.
     */
    public void useCustomTSLDSIta(String url, String cert) {
        this.customTSLItaUrl = url != null ? url : "";
        this.customTSLItaCert = cert != null ? cert : "";
    }

    /**
     * When true, http:// trusted-list addresses are fetched through https://.
     */
    public void setForceHTTPSConnections(boolean forceHTTPSConnections) {
        this.forceHTTPSConnections = forceHTTPSConnections;
    }

    public void enableFileProgress() {
        this.fileProgress = true;
    }

    /**
     * Territory codes of the national trusted lists to skip.
     */
    public void setIgnoreTSLList(List<String> ignoreTSLList) {
        this.ignoreTSLList = new ArrayList<>(ignoreTSLList);
    }

    public void setGUI(RootUpdaterGUI gui) {
        this.gui = gui;
    }

    /**
     * True when the update is forced, when the certificate database is missing, empty or does not
     * match its manifest, or when its last update is older than maxDaysFromLastUpdateEU days.
     */
    public boolean isUpdateNeeded() {
        if (forcedUpdate) {
            log.info("Update forced");
            return true;
        }
        if (!cdbFile.isFile()) {
            log.info("Certificate database not found: " + cdbFile.getAbsolutePath());
            return true;
        }
        try (SqlLiteCertDb certDb = new SqlLiteCertDb(cdbFile, netConfig)) {
            new ArubaCdbManifestValidator().validate(certDb);
            if (certDb.getServiceCount() == 0) {
                log.info("Certificate database is empty");
                return true;
            }
            long age = System.currentTimeMillis() - certDb.readManifest().updateTime.getTime();
            if (age > TimeUnit.DAYS.toMillis(maxDaysFromLastUpdateEU)) {
                log.info("Last update older than " + maxDaysFromLastUpdateEU + " days");
                return true;
            }
            log.info("No update needed");
            return false;
        } catch (IOException | CapiError e) {
            log.warn("Certificate database not usable: " + e.getMessage());
            return true;
        }
    }

    /**
     * Updates the certificate database. Errors are logged.
     */
    public void doUpdate() {
        log.error("Update mode " + updateMode + " is not available: the certificate database " + cdbFile.getAbsolutePath()
                + " was not updated");
    }
}
