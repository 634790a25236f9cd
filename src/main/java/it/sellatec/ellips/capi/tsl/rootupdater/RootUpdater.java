package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestSigner;
import zalmeno.tsl.sqllite.SqlLiteCertDb;
import zalmeno.validator.ValidatorConfig;

import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.xml.InternalKeySelector;
import it.sellatec.ellips.capi.xml.InternalKeySelector.InternalKeySelectorResult;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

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
    private final File cdbFile;
    private final NetworkConfig netConfig;
    private final ManifestSigner manifestSigner;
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
     * is null. The cache folder, the database password and the CA key store are not used.
     */
    public RootUpdater(String homeFolder, String subFolder, String cacheFolder, String cdbPassword, File defaultCdb,
            NetworkConfig netConfig, Logger log, ManifestSigner manifestSigner, KeyStore caKeyStore,
            String caKeyStorePassword) throws CapiException {
        if (defaultCdb == null && homeFolder == null) {
            throw new CapiException("No home folder and no certificate database given", 1001);
        }
        this.log = loggerOrDefault(log);
        this.homeFolder = homeFolder;
        this.cdbFile = defaultCdb != null ? defaultCdb
                : new File(subFolder != null ? new File(homeFolder, subFolder) : new File(homeFolder), DEFAULT_CDB_NAME);
        this.netConfig = netConfig != null ? netConfig : new NetworkConfig();
        this.manifestSigner = manifestSigner;
        this.lotlUrl = DEFAULT_LOTL_URL;
        this.maxDaysFromLastUpdateEU = DEFAULT_MAX_DAYS_FROM_LAST_UPDATE;
    }

    /**
     * Reads certdb.file, maxDaysFromLastUpdateEU, lotlUrl and the network configuration from
     * config.
     */
    public RootUpdater(String homeFolder, ValidatorConfig config, Logger log, ManifestSigner manifestSigner,
            KeyStore caKeyStore, String caKeyStorePassword) throws CapiException {
        String cdb = config.getElement("certdb.file", "");
        if (cdb.isEmpty()) {
            throw new CapiException("certdb.file is not set", 1001);
        }
        this.log = loggerOrDefault(log);
        this.homeFolder = homeFolder;
        this.cdbFile = new File(cdb);
        this.netConfig = config.getNetConfiguration();
        this.manifestSigner = manifestSigner;
        this.lotlUrl = config.getElement("lotlUrl", DEFAULT_LOTL_URL);
        this.maxDaysFromLastUpdateEU = config.getIntElement("maxDaysFromLastUpdateEU", DEFAULT_MAX_DAYS_FROM_LAST_UPDATE);
    }

    private static Logger loggerOrDefault(Logger log) {
        return log != null ? log : EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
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
     * When not empty, each update that replaces the database writes to this file the services it
     * adds and removes.
     */
    public void setMergeDiffFileName(String mergeDiffFileName) {
        this.mergeDiffFileName = mergeDiffFileName != null ? mergeDiffFileName : "";
    }

    public void setUpdateMode(UpdateMode updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Replaces the address of the Italian trusted list and the certificate (PEM or Base64)
     * its signature must verify with. An empty value keeps the one of the list of trusted lists.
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
     * Updates the certificate database from the list of trusted lists at lotlUrl and the national
     * lists it points to. A national list that cannot be read or whose signature is not by a
     * certificate of its pointer is reported and left out. The new database replaces the old one
     * only when the list of trusted lists was read. Errors are logged and reported.
     */
    public void doUpdate() {
        List<String> report = new ArrayList<>();
        report.add("Update of " + cdbFile.getAbsolutePath() + " (" + updateMode + ") started " + new Date());
        if (gui != null) {
            gui.showGUI();
        }
        progress(0, "Update started");
        File tmp = new File(cdbFile.getPath() + ".tmp");
        try {
            Document lotl = download("list of trusted lists", lotlUrl);
            verify(lotl, null);
            report.add("Read list of trusted lists " + lotlUrl);
            String lotlTerritory = text(lotl.getDocumentElement(), "SchemeTerritory");
            List<Element> pointers = elements(lotl.getDocumentElement(), "OtherTSLPointer");
            int imported = 0;
            Files.deleteIfExists(tmp.toPath());
            try (SqlLiteCertDb certDb = new SqlLiteCertDb(tmp, netConfig)) {
                for (int i = 0; i < pointers.size(); i++) {
                    Element pointer = pointers.get(i);
                    String territory = text(pointer, "SchemeTerritory");
                    String mimeType = text(pointer, "MimeType");
                    // the list's pointer to itself and the pointers to non-XML forms are not followed
                    if (territory == null || territory.equals(lotlTerritory) || (mimeType != null && !mimeType.contains("xml"))) {
                        continue;
                    }
                    if (ignoreTSLList.contains(territory)) {
                        report.add("Skipped " + territory + " (ignorelist)");
                        continue;
                    }
                    boolean italy = territory.equals("IT");
                    String url = italy && !customTSLItaUrl.isEmpty() ? customTSLItaUrl : text(pointer, "TSLLocation");
                    progress(5 + 90 * i / pointers.size(), "Reading the trusted list of " + territory);
                    try {
                        List<X509Certificate> signers = italy && !customTSLItaCert.isEmpty()
                                ? Collections.singletonList(new Certificate(customTSLItaCert.getBytes(StandardCharsets.US_ASCII)).getInternalCert())
                                : certificates(pointer);
                        Document tsl = download(territory, url);
                        verify(tsl, signers);
                        List<ServiceDbItem> services = services(tsl);
                        for (ServiceDbItem service : services) {
                            certDb.importService(service);
                        }
                        imported += services.size();
                        report.add("Read " + territory + " " + url + ": " + services.size() + " services");
                    } catch (Exception e) {
                        log.error("Trusted list of " + territory + " left out: " + e.getMessage(), e);
                        report.add("Failed " + territory + " " + url + ": " + e);
                    }
                }
                certDb.writeManifest(manifestSigner);
            }
            if (!mergeDiffFileName.isEmpty()) {
                writeDiff(tmp);
            }
            Files.move(tmp.toPath(), cdbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            report.add("Services imported: " + imported);
            log.info("Certificate database " + cdbFile.getAbsolutePath() + " updated: " + imported + " services");
        } catch (Exception e) {
            log.error("Update failed: " + e.getMessage(), e);
            report.add("Failed: " + e + "; the certificate database was not changed");
            tmp.delete();
        }
        try {
            Files.write(file(reportFileName).toPath(), report, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Unable to write the report " + reportFileName + ": " + e.getMessage(), e);
        }
        progress(100, "Update ended");
        if (gui != null) {
            gui.closeGUI();
        }
    }

    /**
     * The folder of the report and progress files: the home folder, else the database's folder.
     */
    private File folder() {
        return homeFolder != null && !homeFolder.isEmpty() ? new File(homeFolder) : cdbFile.getAbsoluteFile().getParentFile();
    }

    /**
     * name itself when absolute, else name in folder().
     */
    private File file(String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(folder(), name);
    }

    /**
     * Writes the merge file: a line "+ " for each service of newCdb that the current database
     * lacks, then a line "- " for each one that newCdb drops, with its type, status and
     * certificate. A failure is logged and leaves the update going on.
     */
    private void writeDiff(File newCdb) {
        try {
            List<String> before = cdbFile.isFile() ? serviceLines(cdbFile) : new ArrayList<>();
            List<String> after = serviceLines(newCdb);
            List<String> diff = new ArrayList<>();
            for (String line : after) {
                if (!before.contains(line)) {
                    diff.add("+ " + line);
                }
            }
            for (String line : before) {
                if (!after.contains(line)) {
                    diff.add("- " + line);
                }
            }
            Files.write(file(mergeDiffFileName).toPath(), diff, StandardCharsets.UTF_8);
        } catch (IOException | CapiError e) {
            log.error("Unable to write the merge file " + mergeDiffFileName + ": " + e.getMessage(), e);
        }
    }

    private List<String> serviceLines(File cdb) throws IOException {
        List<String> lines = new ArrayList<>();
        try (SqlLiteCertDb certDb = new SqlLiteCertDb(cdb, netConfig)) {
            for (ServiceDbItem item : certDb.getServiceItems()) {
                X509Certificate cert = item.getCert().getInternalCert();
                lines.add(item.getServiceType() + " " + item.getServiceStatus() + " " + cert.getSubjectX500Principal()
                        + " " + cert.getSerialNumber().toString(16));
            }
        }
        return lines;
    }

    private void progress(int percent, String message) {
        log.info(message);
        if (gui != null) {
            gui.setProgress(percent, message);
        }
        if (fileProgress) {
            try {
                Files.write(new File(folder(), "progress.txt").toPath(), (percent + " " + message).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                log.warn("Unable to write the progress file: " + e.getMessage());
            }
        }
    }

    private Document download(String name, String url) throws IOException, ParserConfigurationException, SAXException {
        if (forceHTTPSConnections && url.startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        }
        if (printTSLEndPoints) {
            log.info("Trusted list " + name + ": " + url);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // downloaded lists are parsed as the other XML parsers of the library: no DOCTYPE
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try (InputStream in = new UrlClient(netConfig).getInputStream(new URL(url), null)) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    /**
     * Checks the list's XML signature; signers, when not null, holds the certificates that may
     * have signed it.
     */
    private static void verify(Document list, List<X509Certificate> signers) throws MarshalException, XMLSignatureException {
        NodeList signatures = list.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            throw new XMLSignatureException("The list is not signed");
        }
        List<Element> all = elements(list.getDocumentElement(), "*");
        all.add(list.getDocumentElement());
        for (Element element : all) {
            if (element.hasAttribute("Id")) {
                element.setIdAttribute("Id", true);
            }
        }
        DOMValidateContext context = new DOMValidateContext(new InternalKeySelector(list), signatures.item(0));
        XMLSignature signature = XMLUtils.getXMLSignatureFactoryInstance().unmarshalXMLSignature(context);
        if (!signature.validate(context)) {
            throw new XMLSignatureException("The signature of the list is not valid");
        }
        X509Certificate signer = ((InternalKeySelectorResult) signature.getKeySelectorResult()).getX509();
        if (signers != null && !signers.contains(signer)) {
            throw new XMLSignatureException("The list is signed by " + signer.getSubjectX500Principal() + ", not by a certificate of its pointer");
        }
    }

    /**
     * One item for each certificate of each service whose type has a TSLServiceTypeIdentifiers
     * constant, with the service's history.
     */
    private static List<ServiceDbItem> services(Document tsl) throws CapiException {
        List<ServiceDbItem> items = new ArrayList<>();
        for (Element service : elements(tsl.getDocumentElement(), "TSPService")) {
            List<ServiceDbItem> history = new ArrayList<>();
            for (Element instance : elements(service, "ServiceHistoryInstance")) {
                ServiceDbItem item = item(instance, null, null);
                if (item != null) {
                    history.add(item);
                }
            }
            Element information = elements(service, "ServiceInformation").get(0);
            for (X509Certificate cert : certificates(elements(information, "ServiceDigitalIdentity").get(0))) {
                ServiceDbItem item = item(information, new Certificate(cert), history);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static ServiceDbItem item(Element information, Certificate cert, List<ServiceDbItem> history) {
        TSLServiceTypeIdentifiers type = TSLServiceTypeIdentifiers.fromUri(text(information, "ServiceTypeIdentifier"));
        if (type == null) {
            return null;
        }
        List<String> uris = new ArrayList<>();
        for (Element additional : elements(information, "AdditionalServiceInformation")) {
            uris.add(text(additional, "URI"));
        }
        String start = text(information, "StatusStartingTime");
        return new ServiceDbItem(cert, type, text(information, "ServiceStatus"), start == null ? null : Date.from(Instant.parse(start)),
                uris, history, true);
    }

    private static List<X509Certificate> certificates(Element parent) throws CapiException {
        List<X509Certificate> certificates = new ArrayList<>();
        for (Element element : elements(parent, "X509Certificate")) {
            certificates.add(new Certificate(element.getTextContent().getBytes(StandardCharsets.US_ASCII)).getInternalCert());
        }
        return certificates;
    }

    /**
     * The descendants of parent with the given local name, in any namespace.
     */
    private static List<Element> elements(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * The trimmed text of the first descendant with the given local name, or null.
     */
    private static String text(Element parent, String localName) {
        List<Element> found = elements(parent, localName);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }
}
