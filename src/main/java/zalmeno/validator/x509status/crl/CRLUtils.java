/*
 * Fetches and checks certificate revocation lists. A certificate's distribution-point URLs are
 * ordered by the configured HTTP/LDAP preference, optionally rewritten to go through a configured
 * proxy, and then tried one at a time until one of them yields a CRL that parses. That CRL is kept
 * only if its signature verifies against the issuer certificate from the trusted chain, its update
 * dates fit the validation time, and any issuing distribution point it declares matches one of the
 * certificate's URLs. Package-level helpers turn a CRL into a status bean and a revocation verdict
 * for a serial number, and a SHA-256 over the joined URLs gives an identifier for a URL set. All
 * working state travels in parameters; the class holds only constants and a logger.
 */
package zalmeno.validator.x509status.crl;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CrlBean;
import zalmeno.validator.x509status.RevocationBean;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;
import it.sellatec.vol.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.X509CRL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

public class CRLUtils {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Order codes for trying distribution points, chosen in getCrlForCertificate from the
     * "crl.behavior" setting. The FIRST variants reorder the URL list by scheme, while the ONLY
     * variants keep the list and skip the other scheme during download.
     */
    public static final int CRL_BEHAVE_HTTPFIRST = 0;
    public static final int CRL_BEHAVE_LDAPFIRST = 1;
    public static final int CRL_BEHAVE_HTTPONLY = 2;
    public static final int CRL_BEHAVE_LDAPONLY = 3;

    /**
     * Returns a valid CRL for a <code>Certificate</code>. It retrieves the CDP extension from certificate and downloads
     * it in order to verify that the signature is still valid.
     */
    public static CRL getCrlForCertificate(UrlClient http, ValidatorConfig config, Certificate certificate,
            Date validationTime, CertDb certDb) {

        logger.debug(I.d() + "Chiamata la getCrlForCertificate ");

        int crlBehave;

        String strCrlBehave;

        // The match is exact and case-sensitive, so "httponly", a missing value and any
        // unrecognised text all fall through to HTTPFIRST.
        strCrlBehave = config.getElement("crl.behavior", "HTTPFIRST");

        if (strCrlBehave.equals("HTTPONLY")) {
            crlBehave = CRL_BEHAVE_HTTPONLY;
        } else if (strCrlBehave.equals("LDAPFIRST")) {
            crlBehave = CRL_BEHAVE_LDAPFIRST;
        } else if (strCrlBehave.equals("LDAPONLY")) {
            crlBehave = CRL_BEHAVE_LDAPONLY;
        } else {
            crlBehave = CRL_BEHAVE_HTTPFIRST;
        }

        // The chain's start entry must have a parent: resolveValidCrl checks the CRL signature
        // against that parent's certificate and returns null when there is none.
        CertChain trusted = certDb.retrieveCertificateChain(certificate);

        // The certificate's issuer DN is passed along so the CRL issuer can be compared with it,
        // and the raw CDP list is passed so the CRL's issuing distribution point can be matched
        // against it.
        return resolveValidCrl(http, config, certificate.getIssuerDN(), getCdpUrls(certificate), trusted, validationTime,
                crlBehave);

    }

    /**
     * Returns the certificate's CDP URLs, or null when reading them throws; an empty array is
     * logged and returned as is. A null result makes resolveValidCrl return null and
     * generateCrlId(Certificate) return null.
     */
    private static String[] getCdpUrls(Certificate certificate) {
        String[] cdps = null;
        logger.debug(I.d() + "Chiamata la downloadCRL(Certificate)");
        try {
            cdps = certificate.getCdpURLs();
            if (cdps.length == 0) {
                logger.debug(I.d() + "Errore cdp non presente nel certificato.");
            }
        } catch (CapiException e) {
            logger.error(I.d() + "Errore " + e.getMessage());
        }
        return cdps;
    }

    /**
     * Resolves a valid {@link CRL} by querying the provided urls. It uses the trusted {@link CertChain}
     * of the certificate to verify the CRL signature and make it sure it is a valid and still
     * trusted CRL.
     *
     * @param cdps
     *              an array of url from which to download the crl
     * @param trusted
     *              the {@link CertChain} associated to the certificate (and its possible parents)
     * @return the first valid crl.
     */
    private static CRL resolveValidCrl(UrlClient http, ValidatorConfig config, String issuerDN, String[] cdps, CertChain trusted,
            Date validationTime, int crlBehave) {

        // The chain check comes before the CDP null check, so a certificate with no known parent
        // is rejected even when it has URLs.
        if (trusted.getStartEntry().getParent() == null) {
            logger.error(I.d() + "Root non trovata verifica impossibile.");
            return null;
        }

        logger.debug(I.d() + "Chiamata la getCrlForCertificate ");

        // This null check also keeps downloadCrl from being reached with no URL list, since
        // downloadCrl reads urls.length without a guard.
        if (cdps == null) {
            return null;
        }

        // downloadCrl returns the first CRL that parses, without checking its signature or dates;
        // those checks follow here in order: signature, then dates, then issuer name, then
        // distribution point.
        CRL downloadedCrl = downloadCrl(http, config, cdps, crlBehave);
        if (downloadedCrl != null) {
            try {
                // The signature is checked against the DER form of the parent certificate in the
                // trusted chain. A failure logs every candidate URL, not only the one used, and
                // drops the CRL.
                downloadedCrl.verify(trusted.getStartEntry().getParent().getCert().getDerEncoded());
            } catch (CapiException e1) {
                for (String url : cdps) {
                    logger.info("crl non valida: " + url);
                }
                logger.error(e1.getMessage(), e1);
                downloadedCrl = null;
            }
        }

        boolean crlDateValid = false;
        try {
            // checkCrlDates returns false for a null CRL and throws on out-of-range or unparsable
            // dates; both cases leave crlDateValid false, so the CRL is dropped below.
            crlDateValid = checkCrlDates(downloadedCrl, validationTime);
        } catch (CapiException ex) {
            logger.warn(ex.getMessage());
        }

        if ((downloadedCrl == null) || (crlDateValid == false)) {
            logger.debug(I.d() + "Crl non valida");
            downloadedCrl = null;
        }

        if (downloadedCrl == null) {
            return null;
        }

        // Controllo dell'associazione tra CDP dei certificati e IDP della CRL
        try {
            // Only the common names of the two issuer DNs are compared, ignoring case. A mismatch
            // is logged as a warning but does not reject the CRL.
            if (!Utils.retrieveCommonName(downloadedCrl.getIssuerDN()).equalsIgnoreCase(Utils.retrieveCommonName(issuerDN))) {
                logger.warn(I.d() + "CRL non valida per il certificato");
                logger.warn(I.d() + "Crl issuer " + downloadedCrl.getIssuerDN());
                logger.warn(I.d() + "Certificate issuer " + issuerDN);
            }

            // A CRL without an issuing distribution point in its critical extensions skips this
            // check and is accepted.
            String idp = getIssuingDistributionPointName(downloadedCrl);
            if (idp != null) {
                boolean found = false;
                for (String cdp : cdps) {
                    // The comparison uses the certificate's original URLs, not the proxy-rewritten
                    // ones, because downloadCrl rewrites a clone of the array. The IDP text must
                    // equal one whole URL, ignoring case.
                    if (idp.equalsIgnoreCase(cdp)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    logger.warn(I.d() + "CRL non valida per il certificato");
                    logger.warn(I.d() + "idp " + idp);
                    for (String cdp : cdps) {
                        logger.warn(I.d() + "cdp " + cdp);
                    }
                    // A CapiException from the name comparison is only logged, so the CRL is still
                    // returned in that case.
                    return null;
                }
            }
        } catch (CapiException ex) {
            logger.error("Errore " + ex.getMessage());
        }

        logger.debug(I.d() + "Fine getCrlForCertificate");
        return downloadedCrl;

    }

    /**
     * Returns the full-name form of the CRL's issuing distribution point, or null. Only critical
     * extensions are searched, so a non-critical IDP is ignored. Any parsing error is logged and
     * also gives null.
     */
    private static String getIssuingDistributionPointName(CRL crl) {

        String idpName = null;

        try {
            Set<String> criticalextensions = crl.getInternalCRL().getCriticalExtensionOIDs();
            Iterator<String> iterator = criticalextensions.iterator();
            while (iterator.hasNext()) {
                String oid = iterator.next();

                if (oid.equalsIgnoreCase(Extension.issuingDistributionPoint.getId())) {
                    // Extension ID-CE-IssuingDistributionPoint
                    byte[] value = crl.getInternalCRL().getExtensionValue(oid);
                    // getExtensionValue returns the extension wrapped in an OCTET STRING;
                    // fromExtensionValue unwraps it before it is read as an
                    // IssuingDistributionPoint.
                    IssuingDistributionPoint idp = IssuingDistributionPoint.getInstance(X509ExtensionUtil.fromExtensionValue(value));
                    DistributionPointName dpn = idp.getDistributionPoint();
                    // Make sure that the name is a full name
                    if (dpn.getType() == DistributionPointName.FULL_NAME) {
                        GeneralNames generalNames = (GeneralNames) dpn.getName();
                        GeneralName[] names = generalNames.getNames();
                        // the last general name is kept
                        for (int j = 0; j < names.length; j++) {
                            GeneralName name = names[j];
                            idpName = name.getName().toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("get distribution point: " + ex.getMessage());
        }
        return idpName;
    }

    /**
     * Checks whether a crl has a valid date. The crl must have a current thisUpdate date (the date in the crl must be
     * not after the current date).
     *
     * @param downloaded
     *                    the crl to check
     * @param validationTime
     *                    the time reference for validation, if null it uses the current date
     * @return true if the the crl has a valid date, false otherwise
     */
    private static boolean checkCrlDates(CRL downloaded, Date validationTime) throws CapiException {

        // A null CRL, for example after a failed signature check, counts as invalid instead of
        // throwing.
        if (downloaded == null) {
            return false;
        }

        if (validationTime == null) {
            validationTime = new Date();
        }

        try {
            // Both dates are read as text in this pattern and parsed back with the same pattern
            // and time zone, so the round trip keeps the instant.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);

            Date now = new Date();

            Date thisUpdate = sdf.parse(downloaded.getThisUpdate("dd/MM/yyyy HH:mm:ss zzz"));
            Date nextUpdate = sdf.parse(downloaded.getNextUpdate("dd/MM/yyyy HH:mm:ss zzz"));

            // thisUpdate is compared with the real current time, while nextUpdate is compared with
            // the validation time. So a CRL issued one hour from now is rejected, and a CRL whose
            // nextUpdate is one day before the validation time is also rejected, even if it is
            // still current today.
            if (now.before(thisUpdate)) {
                throw new CapiException("crl is not valid because thisUpdate is after current time", 31006);
            }

            if (validationTime.after(nextUpdate)) {
                throw new CapiException("crl is not valid because nextUpdate is prior to validation time", 31006);
            }

            return true;
        } catch (ParseException ex) {
            throw new CapiException("Error parsing crl date", 31006);
        }

    }

    /**
     * Builds the revocation verdict for one serial. A missing validation date defaults to the
     * system time. An unusable CRL yields "not revoked" with an explanation, and a CapiException
     * yields "not revoked" with status NO_CHECK.
     */
    static RevocationBean checkRevocation(CRL downloadedCrl, BigInteger serial, ValidationDate validationDate) {
        RevocationBean revocationBean = new RevocationBean();
        try {
            if (validationDate == null) {
                validationDate = new ValidationDate(new Date(), DateSource.SYSTEM);
            }

            // The bean's status text, such as VALID, NOT YET, EXPIRED or UNKNOWN, is copied into
            // the result before the revocation lookup, so it is set even when the serial is
            // listed.
            CrlBean crlBean = CRLUtils.buildCrlBean(downloadedCrl, validationDate.getDate());
            revocationBean.setCrlBean(crlBean);
            revocationBean.setCrlStatus(crlBean.getCrlStatusExplained());

            if (crlBean.isCrlValid()) {
                if (downloadedCrl.isRevoked(serial)) {

                    String strRevocationDate = downloadedCrl.getRevocationDate(serial);
                    // The library returns the revocation date as text in the compact
                    // "yyyyMMddHHmmss" form, which is parsed back to a Date here.
                    Date revocationDate = Util.parseDate(strRevocationDate, "yyyyMMddHHmmss");

                    Date validationTime = validationDate.getDate();

                    // The serial counts as revoked only from its revocation date on. If it is
                    // listed with revocation at noon and the validation time is 11:00 that day,
                    // nothing is set here, and certRevoked keeps the RevocationBean default.
                    if (validationTime.compareTo(revocationDate) >= 0) {

                        int reasonCode = downloadedCrl.getReasonCode(serial);
                        String reasonName = getRevocationReasonName(reasonCode);

                        // certificate is revoked
                        revocationBean.setCertRevoked(true);
                        revocationBean.setRevocationDate(revocationDate);

                        revocationBean.setRevocationReason(Integer.toString(reasonCode));

                        // Any earlier invalidity text is kept in front, for example "X -
                        // KeyCompromise"; otherwise only the reason name is stored.
                        if (!revocationBean.getInvalidityReason().equalsIgnoreCase("")) {
                            reasonName = revocationBean.getInvalidityReason() + " - " + reasonName;
                        }

                        revocationBean.setInvalidityReason(reasonName);
                    }
                } else {
                    revocationBean.setCertRevoked(false);
                }
            } else {
                // An expired, not-yet-valid or unreadable CRL gives "not revoked" with an
                // explanatory reason and the status NOT FOUND OR EXPIRED, which replaces the
                // status copied earlier.
                revocationBean.setCertRevoked(false);

                if (!revocationBean.getInvalidityReason().equalsIgnoreCase("")) {
                    revocationBean.setInvalidityReason(revocationBean.getInvalidityReason() + " crl not found or expired");
                } else {
                    revocationBean.setInvalidityReason("Crl not found or expired");
                }
                revocationBean.setCrlStatus("NOT FOUND OR EXPIRED");
            }
        } catch (CapiException ex) {
            // The exception message is appended directly after any existing reason text, with no
            // separator.
            revocationBean.setCertRevoked(false);
            revocationBean.setInvalidityReason(revocationBean.getInvalidityReason() + ex.getMessage());
            revocationBean.setCrlStatus("NO_CHECK");
        }

        return revocationBean;

    }

    /**
     * Maps an RFC 5280 CRLReason code to a display name. Codes with no case, including 7, which
     * the standard leaves unassigned, give "Unknown".
     */
    static String getRevocationReasonName(int reasonCode) {
        String reasonName;

        switch (reasonCode) {
            case CRLReason.unspecified:
                reasonName = "Unspecified";
                break;
            case CRLReason.keyCompromise:
                reasonName = "KeyCompromise";
                break;
            case CRLReason.cACompromise:
                reasonName = "CACompromise";
                break;
            case CRLReason.affiliationChanged:
                reasonName = "AffiliationChanged";
                break;
            case CRLReason.superseded:
                reasonName = "Superseded";
                break;
            case CRLReason.cessationOfOperation:
                reasonName = "CessationOfOperation";
                break;
            case CRLReason.certificateHold:
                reasonName = "CertificateHold";
                break;
            case CRLReason.removeFromCRL:
                reasonName = "RemoveFromCRL";
                break;
            case CRLReason.privilegeWithdrawn:
                reasonName = "PrivilegeWithdrawn";
                break;
            case CRLReason.aACompromise:
                reasonName = "AACompromise";
                break;
            default:
                reasonName = "Unknown";
                break;
        }

        return reasonName;
    }

    /**
     * Copies the CRL's descriptive fields into a CrlBean and decides validity with the same date
     * rules as checkCrlDates, but it records them as status text instead of throwing.
     */
    static CrlBean buildCrlBean(CRL crl, Date validationTime) throws CapiException {
        CrlBean crlBean = new CrlBean();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
        try {
            crlBean.setIssuerDN(crl.getIssuerDN());
            crlBean.setThisUpdate(crl.getThisUpdate("dd/MM/yyyy HH:mm:ss zzz"));
            crlBean.setNextUpdate(crl.getNextUpdate("dd/MM/yyyy HH:mm:ss zzz"));
            crlBean.setDownloadedUrl(crl.getDownloadedUrl());
            // The expiredCertsOnCRL date is optional; when it is absent the bean field is left
            // unset.
            Date expireDate = crl.getExpiredCertsOnCRL();
            if (expireDate != null) {
                crlBean.setExpiredCertsOnCRL(sdf.format(expireDate));
            }
            X509CRL x509Crl = crl.getInternalCRL();
            if (x509Crl != null) {
                // The cRLNumber extension value is an OCTET STRING that wraps a DER INTEGER, so it
                // is parsed twice. The number is stored in lower-case hex without a prefix, so a
                // CRL number of 255 becomes "ff".
                byte[] serialB = x509Crl.getExtensionValue(Extension.cRLNumber.getId());
                if (serialB != null) {
                    String serial = ((ASN1Integer) parseAsn1Object(((ASN1OctetString) parseAsn1Object(serialB)).getOctets())).getValue().toString(16);
                    crlBean.setSerial(serial);
                }
                crlBean.setVersion(String.valueOf(x509Crl.getVersion()));
                crlBean.setSigAlgName(x509Crl.getSigAlgName());
            }

            String idp = getIssuingDistributionPointName(crl);
            if (idp != null) {
                crlBean.setIssuingDistributionPointName(idp);
            }

            // Verifica date

            Date now = new Date();
            boolean valid = true;

            try {
                // A date that cannot be parsed, or a missing internal CRL found by the call below,
                // ends in the catch and gives the status UNKNOWN.
                Date thisUpdate = sdf.parse(crl.getThisUpdate("dd/MM/yyyy HH:mm:ss zzz"));
                Date nextUpdate = sdf.parse(crl.getNextUpdate("dd/MM/yyyy HH:mm:ss zzz"));

                // fails when the internal CRL is missing, leading to the UNKNOWN status
                crl.getInternalCRL().getNextUpdate();

                // The status starts as VALID and each failing check overwrites it, so a CRL that
                // is both not yet issued and expired reports EXPIRED.
                crlBean.setCrlStatusExplained("VALID");
                if (now.before(thisUpdate)) {
                    crlBean.setCrlStatusExplained("NOT YET");
                    valid = false;
                }
                // As in checkCrlDates, nextUpdate is compared with the validation time and
                // thisUpdate with the current time.
                if (validationTime.after(nextUpdate)) {
                    crlBean.setCrlStatusExplained("EXPIRED");
                    valid = false;
                }
            } catch (Exception ex) {
                // Any failure in the date block marks the CRL invalid without aborting, so the
                // descriptive fields set above are still returned.
                crlBean.setCrlStatusExplained("UNKNOWN");
                valid = false;
            }

            crlBean.setCrlValid(valid);

            return crlBean;

        } catch (CapiException ex) {
            // A CapiException from the CRL accessors is passed on unchanged; an IOException from
            // ASN.1 parsing is wrapped with code 1003.
            throw ex;
        } catch (IOException ex) {
            throw new CapiException("Internal Errore", 1003, ex);
        }

    }

    /**
     * Reads exactly one ASN.1 object from the start of the bytes; any trailing bytes are ignored.
     */
    private static ASN1Primitive parseAsn1Object(byte[] object) throws IOException {
        InputStream inStream = new ByteArrayInputStream(object);
        ASN1InputStream pis = new ASN1InputStream(inStream);
        return pis.readObject();
    }

    /**
     * Tries the URLs in preference order and returns the first CRL that parses, tagged with the
     * URL it came from, or null if none does. No signature or date check happens here.
     */
    private static CRL downloadCrl(UrlClient http, ValidatorConfig config, String[] urls, int crlBehave) {
        logger.debug(I.d() + "Chiamata la downloadCRL(urls[])");

        if (urls != null) {
            urls = applyCrlProxy(config, urls.clone());
            for (int i = 0; i < urls.length; i++) {
                if (urls[i].startsWith("http://")) {
                } else if (urls[i].startsWith("https://")) {
                } else if (urls[i].startsWith("ldap://")) {
                }
            }
        }

        // urlsTemp has the same length as urls. With the FIRST orders, slots not filled by an http
        // or ldap URL stay null at the end of the array.
        String[] urlsTemp = new String[urls.length];

        if (crlBehave == CRL_BEHAVE_HTTPONLY || crlBehave == CRL_BEHAVE_LDAPONLY) {
            // the "only" behaviours keep the original order and are filtered in the download loop
            System.arraycopy(urls, 0, urlsTemp, 0, urls.length);
        }

        if (crlBehave == CRL_BEHAVE_HTTPFIRST) {
            int count = 0;
            for (int i = 0; i < urls.length; i++) {
                if (urls[i].toLowerCase().startsWith("http")) {
                    urlsTemp[count] = urls[i];
                    count++;
                }
            }
            for (int i = 0; i < urls.length; i++) {
                if (urls[i].toLowerCase().startsWith("ldap")) {
                    urlsTemp[count] = urls[i];
                    count++;
                }
            }
        }

        if (crlBehave == CRL_BEHAVE_LDAPFIRST) {
            int count = 0;
            for (int i = 0; i < urls.length; i++) {
                if (urls[i].toLowerCase().startsWith("ldap")) {
                    urlsTemp[count] = urls[i];
                    count++;
                }
            }
            for (int i = 0; i < urls.length; i++) {
                if (urls[i].toLowerCase().startsWith("http")) {
                    urlsTemp[count] = urls[i];
                    count++;
                }
            }
        }

        CRL downloadedCrl = null;

        boolean valida = false;

        // The loop stops at the first CRL that parses, so a later URL is never fetched once an
        // earlier one succeeds, even if that earlier CRL later fails its checks.
        for (int indice = 0; indice < urlsTemp.length && valida == false; indice++) {

            if (crlBehave == CRL_BEHAVE_HTTPONLY) {

                if (!urlsTemp[indice].toLowerCase().startsWith("http")) {
                    continue;
                }

            }

            if (crlBehave == CRL_BEHAVE_LDAPONLY) {

                if (!urlsTemp[indice].toLowerCase().startsWith("ldap")) {
                    continue;
                }

            }

            InputStream is = null;

            try {
                logger.debug(I.d() + "Url " + urlsTemp[indice]);
                if (urlsTemp[indice].startsWith("ldap")) {
                    UrlReturn ur = http.downloadUrl(urlsTemp[indice], null, null);
                    if (ur == null || ur.getStatus() == null || !ur.getStatus().equals("OK")) {
                        continue;
                    }
                    is = new ByteArrayInputStream(ur.getData());
                } else {
                    is = http.getInputStream(new URL(urlsTemp[indice]), null);
                }

                logger.debug(I.d() + "Fine download");

                // Parsing happens inside the try, so a download or parse error only logs and moves
                // on to the next URL.
                downloadedCrl = new CRL(new BufferedInputStream(is));

                downloadedCrl.setDownloadedUrl(urlsTemp[indice]);

                valida = true;
            } catch (Exception e) {
                logger.error(I.d() + "Errore: " + e.getMessage());
            } finally {
                // The stream is closed after each attempt, whether it succeeded or not; the CRL
                // has already been built from it when parsing succeeds.
                Util.closeQuietly(is);
            }

        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

        try {
            // Used only for logging. When no CRL was obtained, these calls throw and the error is
            // logged, and null is still returned.
            logger.debug(I.d() + "CRL recuperata " + downloadedCrl.getIssuerDN());
            logger.debug(I.d() + "This update    " + sdf.format(downloadedCrl.getInternalCRL().getThisUpdate()));
            logger.debug(I.d() + "Next update    " + sdf.format(downloadedCrl.getInternalCRL().getNextUpdate()));
        } catch (Exception ex) {
            logger.error(I.d() + "Errore recupero info CRL: " + ex.getMessage());
        }
        logger.debug(I.d() + "Fine downloadCRL");
        return downloadedCrl;
    }

    /**
     * When the proxy host setting is non-empty, each URL is replaced by a request to the proxy's
     * /crlproxy/crlproxy endpoint, carrying the local host address and the encoded original URL.
     * The array is changed in place and also returned.
     */
    private static String[] applyCrlProxy(ValidatorConfig config, String[] urls) {
        if ((config.getElement("sogei.proxy") != null) && !config.getElement("sogei.proxy").equals("")) {
            Socket client = null;
            for (int i = 0; i < urls.length; i++) {
                try {
                    String url = urls[i];
                    String proxy = config.getElement("sogei.proxy");
                    // The port defaults to 80 and falls back to 80 when the port setting is not a
                    // number.
                    int port = 80;
                    if ((config.getElement("sogei.proxy.port") != null) && !config.getElement("sogei.proxy.port").equals("")) {
                        try {
                            port = Integer.parseInt(config.getElement("sogei.proxy.port"));
                        } catch (Exception ex) {
                            port = 80;
                        }
                    }
                    // A socket to the proxy is opened only to learn which local address reaches
                    // it; that address is sent as the hostname parameter, and the socket is closed
                    // in the finally block.
                    client = new Socket(proxy, port);
                    System.out.println(client.getLocalAddress().getHostAddress());
                    // The URL is decoded before it is encoded, so an already percent-encoded URL
                    // is not encoded twice.
                    url = URLDecoder.decode(url, "UTF-8");
                    String encodeUrl = URLEncoder.encode(url, "UTF-8");
                    String encodeLocal = URLEncoder.encode(client.getLocalAddress().getHostAddress(), "UTF-8");
                    URI uri = new URI("http://" + proxy + ":" + port
                            + "/crlproxy/crlproxy?hostname="
                            + encodeLocal + "&uri=" + encodeUrl);
                    String adjustedUrl = uri.toString();
                    logger.debug("Url Proxy Telvara:" + adjustedUrl);
                    urls[i] = adjustedUrl;
                } catch (Exception ex) {
                    // If the proxy cannot be reached or the URI is invalid, that entry keeps its
                    // original URL and the loop goes on to the next one.
                    logger.error(ex.getMessage());
                } finally {
                    if (client != null) {
                        try {
                            client.close();
                            client = null;
                        } catch (IOException ex) {
                            logger.error(ex.getMessage());
                        }
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Joins the URLs in order with no separator, hashes the result with SHA-256 and returns 64
     * upper-case hex characters. The same URLs in a different order give a different id, and an
     * empty array hashes the empty string.
     */
    public static String generateCrlId(String[] crlUrls) {
        String cdp;
        cdp = "";

        for (int i = 0; i < crlUrls.length; i++) {
            cdp += crlUrls[i];
        }
        String cdpHash;
        cdpHash = "";
        SHA256Digest sdig = new SHA256Digest();

        byte[] ret = new byte[sdig.getDigestSize()];

        byte[] bytes = cdp.getBytes();
        sdig.update(bytes, 0, bytes.length);
        // doFinal writes the 32-byte digest into ret and resets the digest.
        sdig.doFinal(ret, 0);

        for (int i = 0; i < ret.length; i++) {
            cdpHash = Hex.toHexString(ret);
        }
        cdpHash = cdpHash.toUpperCase();
        return cdpHash;
    }

    /**
     * Returns null when the certificate's CDP URLs cannot be read; an empty URL list still
     * produces the hash of the empty string.
     */
    public static String generateCrlId(Certificate certificate) {
        String[] dpUrls;
        dpUrls = getCdpUrls(certificate);
        return dpUrls != null ? generateCrlId(dpUrls) : null;
    }

}
