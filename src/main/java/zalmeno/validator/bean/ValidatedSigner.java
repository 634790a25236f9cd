/*
 * Holds the outcome for one signature and, through counterSigners and timeStamps, for the signers
 * nested under it, forming a tree of the same type. Messages come from ValidatedBean. isValid
 * reads only this node's messages and its certificate's, leaving the rest of the tree to other
 * code. Its annotations keep the signatureInformation link out of Jackson output.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.util.Date;
import java.util.LinkedList;

/**
 * Result of one signature, counter-signature or timestamp: its data, certificate, messages and
 * nested signers. The lists are final and never null; their setters append.
 */
public class ValidatedSigner extends ValidatedBean {
	private ContainerFormat containerFormat;
	private SignatureFormat format;
	/**
	 * Duplicates are judged by ReferenceDoc.equals, which compares both id and digest flag, so the
	 * same id with match true and match false gives two entries.
	 */
	private final LinkedList<ReferenceDoc> refDocs = new LinkedList<ReferenceDoc>();
	private Date signatureDate;
	private String signerName;
	private SignatureInformation signatureInformation;
	private SignatureLevel level;
	/**
	 * Keeps the date together with its DateSource, so readers can tell a system-clock date from
	 * one taken from a timestamp or given by the caller.
	 */
	private ValidationDate verificationDate;
	private ValidatedCertificate cert;
	private final LinkedList<ValidatedSigner> counterSigners = new LinkedList<ValidatedSigner>();
	private final LinkedList<ValidatedSigner> timeStamps = new LinkedList<ValidatedSigner>();

	public ContainerFormat getContainerFormat() {
		return containerFormat;
	}

	public void setContainerFormat(ContainerFormat containerFormat) {
		this.containerFormat = containerFormat;
	}

	public SignatureFormat getFormat() {
		return format;
	}

	public void setFormat(SignatureFormat format) {
		this.format = format;
	}

	public LinkedList<ReferenceDoc> getRefDocs() {
		return refDocs;
	}

	/**
	 * Appends each reference not already contained.
	 */
	public void setRefDocs(LinkedList<ReferenceDoc> refDocs) {
		for (ReferenceDoc refDoc : refDocs) {
			// Example: if the list holds (a,true), a call with (a,true),(b,false) adds only
			// (b,false).
			if (!this.refDocs.contains(refDoc)) {
				this.refDocs.add(refDoc);
			}
		}
	}

	public Date getSignatureDate() {
		return signatureDate;
	}

	public void setSignatureDate(Date signatureDate) {
		this.signatureDate = signatureDate;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	@JsonIgnore
	public SignatureInformation getSignatureInformation() {
		return signatureInformation;
	}

	@JsonIgnore
	public void setSignatureInformation(SignatureInformation signatureInformation) {
		this.signatureInformation = signatureInformation;
	}

	public SignatureLevel getLevel() {
		return level;
	}

	public void setLevel(SignatureLevel level) {
		this.level = level;
	}

	public ValidationDate getVerificationDate() {
		return verificationDate;
	}

	public void setVerificationDate(ValidationDate verificationDate) {
		this.verificationDate = verificationDate;
	}

	public ValidatedCertificate getCert() {
		return cert;
	}

	public void setCert(ValidatedCertificate cert) {
		this.cert = cert;
	}

	public LinkedList<ValidatedSigner> getCounterSigners() {
		return counterSigners;
	}

	@JsonIgnore
	public void addCounterSigner(ValidatedSigner counterSigner) {
		// Unlike messages and refDocs, counter-signers and timestamps are appended without a
		// duplicate check, so adding one twice lists it twice.
		counterSigners.add(counterSigner);
	}

	public LinkedList<ValidatedSigner> getTimeStamps() {
		return timeStamps;
	}

	@JsonIgnore
	public void addTimeStamp(ValidatedSigner timeStamp) {
		timeStamps.add(timeStamp);
	}

	/**
	 * @return false if this signer or its certificate carries an ERROR message. Referenced
	 *         digests, counter-signers and timestamps are checked by ValidatedDocument.
	 */
	public boolean isValid() {
		// A null certificate counts as having no certificate error. Example: a signer whose own
		// messages are only WARNINGs gives false if its certificate has one ERROR. It gives true
		// if both have only WARNINGs.
		return !hasLevel(MessageLevel.ERROR) && (cert == null || !cert.hasLevel(MessageLevel.ERROR));
	}
}
