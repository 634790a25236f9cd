package zalmeno.validator.steps;

import zalmeno.tsl.CertDb;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.Validator;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.Certificate;

import java.util.LinkedList;
import java.util.TimeZone;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * What the steps of one validation share: the validator and its setup, the document, signature
 * and signer certificate being checked, the dates, and what the steps work out on the way. The
 * embedded certificate and OCSP lists are never null.
 */
public class ValidationContextParameters {
	private Validator validator;
	private ValidatorConfig config;
	private TransientDocument doc;
	private SignatureInformation signature;
	private CertDb certDB;
	private ValidatedCertificate signerCertificate;
	private TimeZone timeZone;
	private ValidationDate validationDate;
	private ValidationProfile profile;
	private ValidationDate calculatedValidationDate;
	private LevelValidation levelValidation;
	private final LinkedList<Certificate> lstCert = new LinkedList<Certificate>();
	private final LinkedList<BasicOCSPResp> lstOcsp = new LinkedList<BasicOCSPResp>();

	public Validator getValidator() {
		return validator;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public ValidatorConfig getConfig() {
		return config;
	}

	public void setConfig(ValidatorConfig config) {
		this.config = config;
	}

	public TransientDocument getDoc() {
		return doc;
	}

	public void setDoc(TransientDocument doc) {
		this.doc = doc;
	}

	public SignatureInformation getSignature() {
		return signature;
	}

	public void setSignature(SignatureInformation signature) {
		this.signature = signature;
	}

	public CertDb getCertDB() {
		return certDB;
	}

	public void setCertDB(CertDb certDB) {
		this.certDB = certDB;
	}

	public ValidatedCertificate getSignerCertificate() {
		return signerCertificate;
	}

	public void setSignerCertificate(ValidatedCertificate signerCertificate) {
		this.signerCertificate = signerCertificate;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * @return the date the caller asked for, or null
	 */
	public ValidationDate getValidationDate() {
		return validationDate;
	}

	public void setValidationDate(ValidationDate validationDate) {
		this.validationDate = validationDate;
	}

	public ValidationProfile getProfile() {
		return profile;
	}

	public void setProfile(ValidationProfile profile) {
		this.profile = profile;
	}

	/**
	 * @return the date the steps validate at, worked out from the timestamp, the caller's date or
	 *         the system clock
	 */
	public ValidationDate getCalculatedValidationDate() {
		return calculatedValidationDate;
	}

	public void setCalculatedValidationDate(ValidationDate calculatedValidationDate) {
		this.calculatedValidationDate = calculatedValidationDate;
	}

	public LevelValidation getLevelValidation() {
		return levelValidation;
	}

	public void setLevelValidation(LevelValidation levelValidation) {
		this.levelValidation = levelValidation;
	}

	public LinkedList<Certificate> getLstCert() {
		return lstCert;
	}

	public LinkedList<BasicOCSPResp> getLstOcsp() {
		return lstOcsp;
	}
}
