/*
 * Runs RootUpdaterLauncher as a separate java process for each test, against signed trusted lists
 * served over HTTP on the loopback address from an in-memory map. It then reads back what the
 * process leaves in the test folder: the certificate database, the update report, the log, the
 * merge file and the printed output. The lists are built once: a list of lists pointing to
 * per-territory lists, each enveloped-signed with its own EC key. Each test writes a properties
 * file through config, launches with run and opens the result through openDb. Server and lists are
 * shared across tests, but each test gets a fresh folder.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.sellatec.ellips.capi.core.Certificate;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import testutil.TestPki;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.ServiceDbItem;
import zalmeno.tsl.TSLServiceTypeIdentifiers;
import zalmeno.tsl.X509ServiceDbItem;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.SqlLiteCertDb;

/**
 * Runs the updater program in a child JVM against trusted lists served on 127.0.0.1. Name lookups
 * of the child go to an empty hosts file, so it reaches no other host.
 */
class RootUpdaterLauncherTest {

  private static final String SVC = "http://uri.etsi.org/TrstSvc/Svctype/";
  private static final String STATUS = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/";
  private static final String FORE_SIGNATURES = "http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures";
  /**
   * Maps each request path to the bytes the server returns; a path absent from the map, such as
   * /missing.xml, is what the DD pointer names.
   */
  private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
  private static HttpServer server;
  /**
   * The server's base URL, prefixed to every list location and to lotlUrl.
   */
  private static String base;
  /**
   * Service certificates of the AA and IT lists, kept so their entries can be looked up in the
   * database; itSigner also feeds the custom Italian signer setting.
   */
  private static X509Certificate qcA;
  private static X509Certificate qtstA;
  private static X509Certificate qcIt;
  private static X509Certificate itSigner;

  /**
   * A new folder for each test, serving as the child's working folder and as the place where its
   * config, database, report and log are written.
   */
  @TempDir
  Path dir;

  /** The model and app of a caller's GUI, printing what the updater reports. */
  public static class GuiModel implements RootUpdaterGUI {
    @Override
    public void showGUI() {
      // These printed lines are what guiModelFollowsTheUpdate searches in the child's output to
      // check the order of calls.
      System.out.println("gui show");
    }

    @Override
    public void closeGUI() {
      System.out.println("gui close");
    }

    @Override
    public void setProgress(int percent, String message) {
      // Only the percent is printed; the test looks for 0 and 100.
      System.out.println("gui progress " + percent);
    }
  }

  public static class GuiApp {
    /**
     * Runs the update at once on the calling thread, so the whole update finishes inside this
     * constructor; the model argument is not used.
     */
    public GuiApp(RootUpdaterGUI model, Runnable update) {
      update.run();
    }
  }

  @BeforeAll
  static void lists() throws Exception {
    // Three signing keys: one for the list of lists and one each for the AA and IT lists.
    KeyPair lotlKeys = TestPki.ecKeyPair();
    KeyPair aaKeys = TestPki.ecKeyPair();
    KeyPair itKeys = TestPki.ecKeyPair();
    X509Certificate lotlSigner = TestPki.rootCa("CN=LOTL signer", lotlKeys);
    X509Certificate aaSigner = TestPki.rootCa("CN=AA signer", aaKeys);
    itSigner = TestPki.rootCa("CN=IT signer", itKeys);
    // Service certificates are self-signed roots on their own keys; the lists only embed their
    // encodings.
    qcA = TestPki.rootCa("CN=QC A", TestPki.ecKeyPair());
    qtstA = TestPki.rootCa("CN=QTST A", TestPki.ecKeyPair());
    qcIt = TestPki.rootCa("CN=QC IT", TestPki.ecKeyPair());
    server = TestPki.serve(FILES);
    base = TestPki.base(server);

    // One history instance with status undersupervision, attached only to the AA QC service and
    // checked later as its first history entry.
    String history = "<ServiceHistory><ServiceHistoryInstance><ServiceTypeIdentifier>" + SVC
        + "CA/QC</ServiceTypeIdentifier><ServiceStatus>" + STATUS + "undersupervision</ServiceStatus>"
        + "<StatusStartingTime>2010-01-01T00:00:00Z</StatusStartingTime></ServiceHistoryInstance></ServiceHistory>";
    // The AA list holds a QC service with the ForeSignatures extension and history, a QTST
    // service, and a PKC service. The report counts 2 services for AA, so the PKC entry is not
    // imported.
    byte[] aa = sign(list("AA", "<TrustServiceProviderList><TrustServiceProvider><TSPServices>"
        + service("CA/QC", qcA, "<ServiceInformationExtensions><Extension><AdditionalServiceInformation><URI>"
            + FORE_SIGNATURES + "</URI></AdditionalServiceInformation></Extension></ServiceInformationExtensions>", history)
        + service("TSA/QTST", qtstA, "", "")
        + service("CA/PKC", TestPki.rootCa("CN=PKC A", TestPki.ecKeyPair()), "", "")
        + "</TSPServices></TrustServiceProvider></TrustServiceProviderList>"), aaKeys, aaSigner);
    FILES.put("/aa.xml", aa);
    FILES.put("/it.xml", sign(list("IT", "<TrustServiceProviderList><TrustServiceProvider><TSPServices>"
        + service("CA/QC", qcIt, "", "") + "</TSPServices></TrustServiceProvider></TrustServiceProviderList>"),
        itKeys, itSigner));
    // A copy of the signed AA bytes with every granted status turned into withdrawn, so its
    // signature no longer matches its content.
    FILES.put("/tampered.xml", new String(aa, "UTF-8").replace(STATUS + "granted", STATUS + "withdrawn").getBytes("UTF-8"));
    // the Italian pointer names a list that is not served and another signer: the custom ones replace them
    FILES.put("/lotl.xml", sign(list("EU", "<PointersToOtherTSL>" + pointer("EU", "/lotl.xml", lotlSigner)
        + pointer("AA", "/aa.xml", aaSigner) + pointer("IT", "/it-lotl.xml", aaSigner)
        + pointer("ZZ", "/zz.xml", aaSigner) + "</PointersToOtherTSL>"), lotlKeys, lotlSigner));
    // In this faulty list of lists, AA is valid, BB points at the IT list but names the AA signer,
    // CC is the tampered copy, and DD names a path that is not served.
    FILES.put("/bad-lotl.xml", sign(list("EU", "<PointersToOtherTSL>" + pointer("AA", "/aa.xml", aaSigner)
        + pointer("BB", "/it.xml", aaSigner) + pointer("CC", "/tampered.xml", aaSigner)
        + pointer("DD", "/missing.xml", aaSigner) + "</PointersToOtherTSL>"), lotlKeys, lotlSigner));
  }

  @AfterAll
  static void stop() {
    // Stops the server with no delay.
    server.stop(0);
  }

  @Test
  void firstRunInAkModeCreatesTheFolderAndTheDefaultConfig() throws Exception {
    // The config path lies in a folder that does not exist yet; with -createFolder the child
    // creates it and writes a default config there.
    Path home = dir.resolve("ak");
    run(home.resolve("rootupdater.properties"), "-mode", "AK", "-createFolder");

    assertTrue(Files.isDirectory(home.resolve("log")));
    Properties config = new Properties();
    config.load(new StringReader(Files.readString(home.resolve("rootupdater.properties"))));
    assertEquals("false", config.getProperty("forceUpdate"));
    // The default database path uses the platform's file separator.
    assertEquals("TSL" + java.io.File.separator + "cert.cdb", config.getProperty("certdb.file"));
    assertTrue(Files.readString(home.resolve("log/rootUpdater.log")).contains("Start RootUpdater"));
    // it went on with an update from the public list, which this machine cannot reach
    String report = Files.readString(home.resolve("TSL/LastUpdateReport.txt"));
    assertTrue(report.contains("Failed: ") && report.contains("not changed"), report);
    // A failed update writes no database.
    assertFalse(Files.exists(home.resolve("TSL/cert.cdb")));
  }

  @Test
  void updateImportsTheServicesOfTheSignedLists() throws Exception {
    // Prints the list endpoints, skips ZZ and YY, and uses a custom Italian list and signer in
    // place of the IT pointer of the list of lists.
    Path config = config("/lotl.xml", "printTSLEndpoints", "true", "ignorelist", "ZZ;YY",
        "customTSLItaUrl", base + "/it.xml", "customTSLItaCert", Base64.getEncoder().encodeToString(itSigner.getEncoded()));
    run(config);

    try (CertDb db = openDb()) {
      // Three services: QC and QTST from AA, and QC from the custom Italian list.
      assertEquals(3, db.getServiceCount());
      ServiceDbItem qc = db.queryServiceItems(new Certificate(qcA)).get(0);
      assertEquals(TSLServiceTypeIdentifiers.QC, qc.getServiceType());
      assertEquals(STATUS + "granted", qc.getServiceStatus());
      assertTrue(qc.isValidSignature());
      assertEquals(List.of(FORE_SIGNATURES), qc.getAdditionServiceInfoUris());
      // The history entry keeps the status given in the list's ServiceHistory, not the current
      // granted status.
      assertEquals(STATUS + "undersupervision", qc.getHistory().get(0).getServiceStatus());
      assertEquals(TSLServiceTypeIdentifiers.QTST, db.queryServiceItems(new Certificate(qtstA)).get(0).getServiceType());
      assertEquals(1, db.queryServiceItems(new Certificate(qcIt)).size());
    }
    String report = Files.readString(dir.resolve("TSL/LastUpdateReport.txt"));
    assertTrue(report.contains("Read AA " + base + "/aa.xml: 2 services"), report);
    assertTrue(report.contains("Read IT " + base + "/it.xml: 1 services"), report);
    assertTrue(report.contains("Skipped ZZ (ignorelist)") && report.contains("Services imported: 3"), report);
    String log = Files.readString(dir.resolve("log/rootUpdater.log"));
    assertTrue(log.contains("Trusted list AA: " + base + "/aa.xml"), log);
    // Neither the ignored ZZ location nor the replaced Italian location appears in the log.
    assertFalse(log.contains("/zz.xml") || log.contains("/it-lotl.xml"), log);
    // The lock file is removed once the run ends.
    assertFalse(Files.exists(dir.resolve("TSL/rootUpdater.lck")));
  }

  @Test
  void noUpdateWithinMaxDaysUnlessForced() throws Exception {
    // Seeds a database holding only the IT QC service and writes its manifest now, so the first
    // run finds a recent database and does not update.
    try (SqlLiteCertDb db = new SqlLiteCertDb(Files.createDirectories(dir.resolve("TSL")).resolve("cert.cdb").toFile(), null)) {
      db.importService(new X509ServiceDbItem(new Certificate(qcIt), TSLServiceTypeIdentifiers.QC));
      db.writeManifest(null);
    }
    run(config("/lotl.xml"));
    assertTrue(Files.readString(dir.resolve("log/rootUpdater.log")).contains("No update needed"));
    assertFalse(Files.exists(dir.resolve("TSL/LastUpdateReport.txt")));

    // The forced run has no custom Italian list and the IT pointer names an unserved path, so only
    // AA's 2 services remain and qcIt is dropped.
    run(config("/lotl.xml", "forceUpdate", "true", "mergeFileName", "diff.txt"));
    try (CertDb db = openDb()) {
      assertEquals(2, db.getServiceCount());
      assertTrue(db.queryServiceItems(new Certificate(qcIt)).isEmpty());
    }
    // The merge file holds one line per change: "+" for an added service and "-" for a removed
    // one, followed by type, status and subject; the seeded entry shows status null.
    List<String> diff = Files.readAllLines(dir.resolve("TSL/diff.txt"));
    assertEquals(3, diff.size(), diff.toString());
    assertTrue(diff.get(0).startsWith("+ QC " + STATUS + "granted CN=QC A "), diff.toString());
    assertTrue(diff.get(1).startsWith("+ QTST ") && diff.get(2).startsWith("- QC null CN=QC IT "), diff.toString());
  }

  @Test
  void configInTheWorkingFolderWithoutALogFile() throws Exception {
    Path config = config("/lotl.xml");
    // Removes the fileAppender line so no log file is configured; (?m) makes ^ match at each line
    // start, and \R consumes the line break.
    Files.writeString(config, Files.readString(config).replaceAll("(?m)^fileAppender=.*\\R", ""));
    // Only the file name is passed, so the child must find the config in its working folder, which
    // is the test folder.
    run(config.getFileName());

    try (CertDb db = openDb()) {
      assertEquals(2, db.getServiceCount());
    }
  }

  @Test
  void secondInstanceExitsWhileTheFirstHoldsTheLock() throws Exception {
    Path config = config("/lotl.xml");
    // The lock file sits in the TSL folder beside the database.
    Path lockFile = Files.createDirectories(dir.resolve("TSL")).resolve("rootUpdater.lck");
    // this test process stands for the first instance and holds the lock
    try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock = channel.lock()) {
      run(config);
    }
    // The second instance logs that another run holds the lock and ends without updating.
    assertTrue(Files.readString(dir.resolve("log/rootUpdater.log")).contains("RootUpdater already opened"));
    assertFalse(Files.exists(dir.resolve("TSL/LastUpdateReport.txt")));
  }

  @Test
  void guiModelFollowsTheUpdate() throws Exception {
    // -guiApp names the class built with the model and the update task, and -updaterModel names
    // the RootUpdaterGUI class; the child receives both as class names.
    String out = run(config("/lotl.xml"), "-guiApp", GuiApp.class.getName(), "-updaterModel", GuiModel.class.getName());

    int show = out.indexOf("gui show");
    int progress = out.indexOf("gui progress 100");
    // The expected order is show before progress 0, and progress 100 before close.
    assertTrue(show >= 0 && show < out.indexOf("gui progress 0") && progress < out.indexOf("gui close"), out);
    try (CertDb db = openDb()) {
      assertEquals(2, db.getServiceCount());
    }
  }

  @Test
  void listsThatFailAreReportedAndLeftOut() throws Exception {
    run(config("/bad-lotl.xml"));

    try (CertDb db = openDb()) {
      // Only AA's 2 services are imported; the three failing lists add nothing.
      assertEquals(2, db.getServiceCount());
    }
    String report = Files.readString(dir.resolve("TSL/LastUpdateReport.txt"));
    assertTrue(report.contains("Read AA") && report.contains("Services imported: 2"), report);
    // BB fails on a signer mismatch, CC on an invalid signature and DD on a missing file; each is
    // reported with its exception class and message.
    assertTrue(report.contains("Failed BB " + base + "/it.xml: javax.xml.crypto.dsig.XMLSignatureException: The list is signed by CN=IT signer"), report);
    assertTrue(report.contains("Failed CC " + base + "/tampered.xml: javax.xml.crypto.dsig.XMLSignatureException: The signature of the list is not valid"), report);
    assertTrue(report.contains("Failed DD " + base + "/missing.xml: java.io.FileNotFoundException"), report);
  }

  private CertDb openDb() throws Exception {
    // Opens the database the child wrote at TSL/cert.cdb, checking it with the given manifest
    // validator.
    return CertDbBuilder.get().setFile(dir.resolve("TSL/cert.cdb").toFile())
        .setManifestValidator(new ArubaCdbManifestValidator()).build();
  }

  private Path config(String lotl, String... settings) throws Exception {
    // The TSL folder must exist before the run; homeFolder, certdb.file and fileAppender are
    // relative paths, resolved from the child's working folder.
    Files.createDirectories(dir.resolve("TSL"));
    Properties config = new Properties();
    config.setProperty("homeFolder", "TSL");
    config.setProperty("certdb.file", "TSL/cert.cdb");
    config.setProperty("fileAppender", "log/rootUpdater.log");
    config.setProperty("lotlUrl", base + lotl);
    // Settings come as name and value pairs; an odd count would index past the end of the array.
    for (int i = 0; i < settings.length; i += 2) {
      config.setProperty(settings[i], settings[i + 1]);
    }
    Path file = dir.resolve("rootupdater.properties");
    try (Writer out = Files.newBufferedWriter(file)) {
      config.store(out, null);
    }
    return file;
  }

  /** Runs the program in the test's folder to its end and returns its output. */
  private String run(Path config, String... args) throws Exception {
    Path hosts = Files.write(dir.resolve("hosts"), new byte[0]);
    Path out = Files.createTempFile(dir, "updater", ".out");
    // Uses the same JDK and class path as the tests, so the child can load test classes such as
    // GuiApp.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"),
        RootUpdaterLauncher.class.getName(), "-cdbConfig", config.toString()));
    command.addAll(List.of(args));
    // Standard error is merged into the output file, which run reads back as one string.
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    // Fails if the child has not ended within 60 seconds; its exit code is not checked.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    return Files.readString(out);
  }

  private static String list(String territory, String body) {
    // For territory EU the body goes inside SchemeInformation, where pointers to other lists
    // belong; for any other territory it follows SchemeInformation as the provider list. Id="tsl"
    // is the id the signature references.
    return "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\" Id=\"tsl\"><SchemeInformation>"
        + "<SchemeTerritory>" + territory + "</SchemeTerritory>" + (territory.equals("EU") ? body + "</SchemeInformation>"
        : "</SchemeInformation>" + body) + "</TrustServiceStatusList>";
  }

  private static String pointer(String territory, String path, X509Certificate signer) throws Exception {
    // A pointer carries the signer certificate the list must be signed by, the list's location on
    // the local server, and the territory and MIME type as additional information.
    return "<OtherTSLPointer><ServiceDigitalIdentities><ServiceDigitalIdentity><DigitalId><X509Certificate>"
        + Base64.getEncoder().encodeToString(signer.getEncoded()) + "</X509Certificate></DigitalId></ServiceDigitalIdentity>"
        + "</ServiceDigitalIdentities><TSLLocation>" + base + path + "</TSLLocation><AdditionalInformation><OtherInformation>"
        + "<SchemeTerritory>" + territory + "</SchemeTerritory></OtherInformation><OtherInformation><MimeType "
        + "xmlns=\"http://uri.etsi.org/02231/v2/additionaltypes#\">application/vnd.etsi.tsl+xml</MimeType>"
        + "</OtherInformation></AdditionalInformation></OtherTSLPointer>";
  }

  private static String service(String type, X509Certificate cert, String extensions, String history) throws Exception {
    // Every service is written with status granted and a fixed start time; the extensions and
    // history are XML fragments inserted exactly as given.
    return "<TSPService><ServiceInformation><ServiceTypeIdentifier>" + SVC + type + "</ServiceTypeIdentifier>"
        + "<ServiceDigitalIdentity><DigitalId><X509Certificate>" + Base64.getEncoder().encodeToString(cert.getEncoded())
        + "</X509Certificate></DigitalId></ServiceDigitalIdentity><ServiceStatus>" + STATUS + "granted</ServiceStatus>"
        + "<StatusStartingTime>2016-06-30T22:00:00Z</StatusStartingTime>" + extensions + "</ServiceInformation>"
        + history + "</TSPService>";
  }

  /** Signs the list (JSR 105): enveloped, referenced by its Id, the signer certificate in KeyInfo. */
  private static byte[] sign(String xml, KeyPair keys, X509Certificate cert) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    // Declares Id as an ID attribute so that the reference "#tsl" resolves to the root element.
    doc.getDocumentElement().setIdAttribute("Id", true);
    XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
    KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
    // The signature is placed inside the root element, and the enveloped transform keeps it out of
    // the digest of that same element.
    signatures.newXMLSignature(signatures.newSignedInfo(
        signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
        signatures.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null),
        List.of(signatures.newReference("#tsl", signatures.newDigestMethod(DigestMethod.SHA256, null),
            List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
        keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(cert)))))
        .sign(new DOMSignContext(keys.getPrivate(), doc.getDocumentElement()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Serializes the signed document with a default identity transformer.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    return out.toByteArray();
  }
}
