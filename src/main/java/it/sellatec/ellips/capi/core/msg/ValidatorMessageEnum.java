/*
 * Catalogue of the validator's message constants, each pairing a code prefix with an Italian
 * default text and exposing both through ZalmenoMessage. getCode cuts the prefix out of the
 * constant's name at run time, so renaming a constant changes its lookup code, while getShortName
 * gives the whole constant name.
 */
package it.sellatec.ellips.capi.core.msg;

/**
 * Messages of the validation steps. A name reads &lt;severity E|I|W&gt;&lt;area A=application
 * C=certificate S=signature&gt;&lt;number&gt;_&lt;description&gt;; the part before the first '_' is the
 * code under which MessageFactory looks up the translated text. The level of a message is given
 * by its caller, not by the code. The default texts are Italian; {0} is the first argument.
 */
public enum ValidatorMessageEnum implements ZalmenoMessage {
    /**
     * The full prefix, not its number alone, must be unique: EC0001 and IC0001 share 0001, and
     * ES0003 and IS0003 share 0003, yet all 39 codes differ.
     */
    EA0002_UNMANAGED_ERROR("Errore non gestito nel controllo {0}"),
    EC0001_CERT_NOT_VALID("Il certificato non ha valore legale"),
    EC0002_INVALID_CERT_AUTHORITY("Il certificato non è stato emesso da un'autorità di certificazione accreditata (controllo {0})"),
    EC0004_CERT_NOT_COMPLIANCE("Il certificato non è qualificato (controllo {0})"),
    EC0005_CERT_NOT_TIME_VALID("Il certificato non è valido alla data di verifica"),
    EC0006_CERT_SUSPENDED("Il certificato è sospeso"),
    EC0007_CERT_REVOKED("Il certificato è revocato"),
    EC0014_INVALID_CERT_TSA_AUTHORITY("Il certificato della marca temporale non è stato emesso da un'autorità di marcatura temporale accreditata (controllo {0})"),
    EC0023_CERT_AUTHORITY_NOT_VALID_FOR_PROFILE("L'autorità di certificazione non è valida per il profilo di verifica alla data di verifica (controllo {0})"),
    EC0025_DIGEST_ALGORITHM_NOT_SUPPORTED("Algoritmo di digest non supportato: {0}"),
    EC0026_DIGEST_ALGORITHM_FORBIDDEN("Algoritmo di digest non consentito: {0}"),
    EC0028_NO_CHAIN_FOUND("Catena di certificazione non trovata (controllo {0})"),
    ES0003_SIGN_CORRUPTED("La firma è corrotta"),
    ES0004_MARK_CORRUPTED("La marca temporale è corrotta"),
    ES0008_NOSIGNERCERTIFICATE("Certificato del firmatario non trovato"),
    ES0025_NOTIMESTAMPRELATED("La marca temporale non è relativa al documento"),
    IC0001_CERT_HAS_LEGAL_VALIDITY("Il certificato ha valore legale"),
    IC0003_CERT_IS_COMPLIANCE("Il certificato è qualificato"),
    /**
     * IC0011, IC0012 and IC0013 tell which reference date the certificate was checked at (system
     * clock, a date given by the caller, the time-stamp's date); {0} is that date.
     */
    IC0011_CERT_VALIDATION_SYSTEM_DATE("Certificato verificato alla data di sistema: {0}"),
    IC0012_CERT_VALIDATION_CUSTOM_DATE("Certificato verificato alla data indicata: {0}"),
    IC0013_CERT_VALIDATION_TIMESTAMP_DATE("Certificato verificato alla data della marca temporale: {0}"),
    IC0016_CERT_VALIDATION("Data della firma: {0}"),
    IC0019_CERT_IS_VALID_FOR_PROFILE("Il certificato è valido per il profilo di verifica"),
    IC0021_ETSI_DIGEST_ALGORITHM_NOT_RECOMMENDED("Algoritmo di digest non raccomandato da ETSI: {0}"),
    IC0023_ETSI_KEY_LENGTH_NOT_RECOMMENDED("Lunghezza della chiave non raccomandata da ETSI"),
    IS0003_SIGN_INTACT("La firma è integra"),
    IS0004_MARK_INTACT("La marca temporale è integra"),
    WS0013_NO_RFC5652_SIGNEDATTRIBUTES("Gli attributi firmati non sono codificati in DER come richiesto da RFC 5652"),
    WS0014_NO_VALID_SIGNINGTIME("L'attributo signing-time è malformato o fuori dal periodo di validità del certificato"),
    /**
     * The constants from IC0040 on report the qualified-certificate statements; each informational
     * code is followed by an error or warning code for the malformed or missing case.
     */
    IC0040_QC_LIMIT_VALUE("Limite di valore delle transazioni: {0}"),
    EC0041_QC_LIMIT_VALUE_MALFORMED("Il limite di valore delle transazioni (QcLimitValue) è malformato"),
    IC0042_QC_RETENTION_PERIOD("Periodo di conservazione delle informazioni di registrazione: {0} anni"),
    EC0043_QC_RETENTION_PERIOD_MALFORMED("Il periodo di conservazione (QcRetentionPeriod) è malformato"),
    IC0044_QC_SSCD("La chiave privata risiede in un dispositivo sicuro per la creazione della firma"),
    WC0045_QC_NO_SSCD("Il certificato non dichiara che la chiave privata risiede in un dispositivo sicuro per la creazione della firma"),
    IC0046_QC_PDS("Informativa del certificatore (PDS): {0}"),
    WC0047_QC_PDS_NOT_VALID("L'informativa del certificatore (QcPDS) non è valida"),
    IC0048_QC_TYPE("Tipo di certificato qualificato: {0}"),
    EC0049_QC_TYPE_NOT_FOR_SIGNATURE("Il certificato qualificato non è destinato alla firma elettronica");

    /**
     * Set only by the constructor; no placeholder is filled in this class.
     */
    private String defaultMessage;

    ValidatorMessageEnum(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    @Override
    public final String getCode() {
        // Cuts at the first '_', so EC0025_DIGEST_ALGORITHM_NOT_SUPPORTED gives "EC0025"; a
        // constant with no '_' would make indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        return this.name().substring(0, this.name().indexOf('_'));
    }

    @Override
    public final String getShortName() {
        // Enum toString is not overridden here, so this is the whole constant name, e.g.
        // IS0003_SIGN_INTACT.
        return this.toString();
    }

    @Override
    public final String getDefaultMessage() {
        return this.defaultMessage;
    }
}
