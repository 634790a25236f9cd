/*
 * Describes one signature found in a document: its format and container, the documents it refers
 * to, and the counter-signatures and timestamp tokens attached to it. Each of these is nested as
 * another SignatureInformation, so signatures form a tree. The raw signer info bytes are kept and
 * parsed into SignerInfoData on the first request. The three lists are created once and never
 * replaced, and their setters append to them rather than swap them.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.utils.SignerInfoUtils;

import java.util.LinkedList;

public class SignatureInformation {
	private SignatureFormat format;
	private ContainerFormat containerFormat;
	private String refsCertId;
	/**
	 * Final, and filled only through addRefDoc, which skips an entry equal to one already present.
	 */
	private final LinkedList<ReferenceDoc> refDocs;
	private final LinkedList<SignatureInformation> counterSignaturesInformation;
	private final LinkedList<SignatureInformation> timeStampTokens;
	private boolean corrupted = false;
	private boolean containsGraphometricInfo = false;
	/**
	 * Raw signer info bytes that feed getSignerInfoData; the array is stored and returned as
	 * given, not copied.
	 */
	private byte [] signatureInfo;
	private SignerInfoData signerInfoData = null;
	private PadesSpecific padesSpecific = null;
	/**
	 * Name and date default to empty strings, not null.
	 */
	private String signerName = "";
	private String signatureDate = "";
	private boolean counterSignature = false;
	private TstSpecific tstSpecific = null;

	public SignatureInformation() {
		this.timeStampTokens = new LinkedList<>();
		this.refDocs = new LinkedList<>();
		this.counterSignaturesInformation = new LinkedList<>();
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
	 * Appends and never clears: entries already present stay, and an entry equal to an existing
	 * one is skipped. A null list throws NullPointerException.
	 */
	public void setRefDocs(LinkedList<ReferenceDoc> refDocs) {
		for(int i=0; i<refDocs.size(); i++)
			this.addRefDoc(refDocs.get(i));
	}
	
	
	@JsonIgnore
	public void addRefDoc(ReferenceDoc refDoc) {
		if(!this.refDocs.contains(refDoc))
			this.refDocs.add(refDoc);
	}
	public boolean isCorrupted() {
		return corrupted;
	}
	public void setCorrupted(boolean corrupted) {
		this.corrupted = corrupted;
	}
	public byte[] getSignatureInfo() {
		return signatureInfo;
	}
	public void setSignatureInfo(byte[] signatureInfo) {
		this.signatureInfo = signatureInfo;
	}
	
	public ContainerFormat getContainerFormat() {
		return containerFormat;
	}
	public void setContainerFormat(ContainerFormat containerFormat) {
		this.containerFormat = containerFormat;
	}
	public boolean isContainsGraphometricInfo() {
		return containsGraphometricInfo;
	}
	public void setContainsGraphometricInfo(boolean containsGraphometricInfo) {
		this.containsGraphometricInfo = containsGraphometricInfo;
	}
	
	
	public PadesSpecific getPadesSpecific() {
		return padesSpecific;
	}
	public void setPadesSpecific(PadesSpecific padesSpecific) {
		this.padesSpecific = padesSpecific;
	}
	
	
	public String getRefsCertId() {
		return refsCertId;
	}
	public void setRefsCertId(String refsCertId) {
		this.refsCertId = refsCertId;
	}
	
	
	public LinkedList<SignatureInformation> getCounterSignaturesInformation() {
		return counterSignaturesInformation;
	}
	
	/**
	 * Uses the same append rule as setRefDocs, finding duplicates by equals, so passing the list
	 * from the getter changes nothing.
	 */
	public void setCounterSignaturesInformation(LinkedList<SignatureInformation> counterSignaturesInformation) {
		for(int i=0; i<counterSignaturesInformation.size(); i++)
			this.addCounterSignaturesInformation(counterSignaturesInformation.get(i));
	}
	
	
	@JsonIgnore
	public void addCounterSignaturesInformation(SignatureInformation counterSignaturesInformation) {
		if(!this.counterSignaturesInformation.contains(counterSignaturesInformation))
			this.counterSignaturesInformation.add(counterSignaturesInformation);
	}
	public LinkedList<SignatureInformation> getTimeStampTokens() {
		return timeStampTokens;
	}
	
	
	/**
	 * Adds each token through addTimeStampToken, so a repeated token appears only once.
	 */
	public void setTimeStampTokens(LinkedList<SignatureInformation> timeStampTokens) {
		for(int i=0; i<timeStampTokens.size(); i++)
			this.addTimeStampToken(timeStampTokens.get(i));
	}
	
	
	@JsonIgnore
	public void addTimeStampToken(SignatureInformation timeStampToken) {
		if(!this.timeStampTokens.contains(timeStampToken))
			this.timeStampTokens.add(timeStampToken);
	}
	public String getSignerName() {
		return signerName;
	}
	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}
	public String getSignatureDate() {
		return signatureDate;
	}
	public void setSignatureDate(String signatureDate) {
		this.signatureDate = signatureDate;
	}
	
	/**
	 * Parses signatureInfo on the first call and caches the result, and returns null while no
	 * bytes are set. Bytes set after a successful parse are not parsed again, while a null parse
	 * result is retried on the next call.
	 */
	@JsonIgnore
	public SignerInfoData getSignerInfoData() {
		if(this.signerInfoData != null)
			return this.signerInfoData;
		if(this.signatureInfo == null)
			return null;
		
		this.signerInfoData = SignerInfoUtils.parse(this.signatureInfo);
		return this.signerInfoData;
	}
	public boolean isCounterSignature() {
		return counterSignature;
	}
	public void setCounterSignature(boolean counterSignature) {
		this.counterSignature = counterSignature;
	}
	public TstSpecific getTstSpecific() {
		return tstSpecific;
	}
	public void setTstSpecific(TstSpecific tstSpecific) {
		this.tstSpecific = tstSpecific;
	}
}
