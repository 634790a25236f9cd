/*
 * Plain mutable holder for the details of one CRL used in a revocation check. Every field except
 * the validity flag is kept as text, and nothing is derived or checked here: each getter returns
 * exactly what the matching setter stored. A new bean has every text field null and crlValid false
 * until a caller fills them in.
 */
package zalmeno.validator.x509status;

/**
 * Details of a CRL used for a revocation check. Dates are text in the "dd/MM/yyyy HH:mm:ss zzz" form.
 */
public class CrlBean {

    private String issuerDN;
    /**
     * Kept as text, so comparing thisUpdate with nextUpdate or with the current time means parsing
     * both back first; the bean does no such check.
     */
    private String thisUpdate;
    private String nextUpdate;
    private String downloadedUrl;
    /**
     * Held as one string rather than a collection, so any list of entries must be encoded and
     * decoded by the code that fills and reads the bean.
     */
    private String expiredCertsOnCRL;
    private String serial;
    private String version;
    private String sigAlgName;
    private String issuingDistributionPointName;
    /**
     * Free-text explanation set alongside crlValid; the two setters are independent, so keeping
     * them consistent is the caller's job.
     */
    private String crlStatusExplained;
    /**
     * Starts false, so a bean that was never marked valid reads as an invalid CRL.
     */
    private boolean crlValid;

    public String getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public String getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(String thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public String getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(String nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public String getDownloadedUrl() {
        return downloadedUrl;
    }

    public void setDownloadedUrl(String downloadedUrl) {
        this.downloadedUrl = downloadedUrl;
    }

    public String getExpiredCertsOnCRL() {
        return expiredCertsOnCRL;
    }

    public void setExpiredCertsOnCRL(String expiredCertsOnCRL) {
        this.expiredCertsOnCRL = expiredCertsOnCRL;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSigAlgName() {
        return sigAlgName;
    }

    public void setSigAlgName(String sigAlgName) {
        this.sigAlgName = sigAlgName;
    }

    public String getIssuingDistributionPointName() {
        return issuingDistributionPointName;
    }

    public void setIssuingDistributionPointName(String issuingDistributionPointName) {
        this.issuingDistributionPointName = issuingDistributionPointName;
    }

    public String getCrlStatusExplained() {
        return crlStatusExplained;
    }

    public void setCrlStatusExplained(String crlStatusExplained) {
        this.crlStatusExplained = crlStatusExplained;
    }

    public boolean isCrlValid() {
        return crlValid;
    }

    public void setCrlValid(boolean crlValid) {
        this.crlValid = crlValid;
    }
}
