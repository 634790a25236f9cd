/*
 * Collects the outcome of validating one signature at a given level, BES by default: the signer's
 * and the timestamp authority's certificates, their chains and statuses, plus OCSP responses, CRLs
 * and the verification date. Besides plain accessors, two lookups take a certificate and match it
 * by equals, first against the signer certificate and then against the TSA certificate, and answer
 * from the matching chain. A certificate that matches neither gives null.
 */
package zalmeno.validator.bean;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.ChainEntry;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class LevelValidation {
	
	protected SignatureLevel level = SignatureLevel.BES;
	protected CertStatusValidation signerStatus = null;
	protected CertStatusValidation tsaSignerStatus = null;
	protected Certificate signerCertificate = null;
	protected CertChain signerChain = null;
	protected Certificate tsaCertificate = null;
	protected CertChain tsaChain = null;
	/**
	 * A flat certificate list kept apart from signerChain and tsaChain; getChain(Certificate)
	 * returns those CertChain objects, not this list.
	 */
	protected LinkedList<Certificate> chain = null;
	protected LinkedList<BasicOCSPResp> ocsps = null;
	protected LinkedList<RefCRL> crls = null;
	protected Date verificationDate;
	public SignatureLevel getLevel() {
		return level;
	}
	public void setLevel(SignatureLevel level) {
		this.level = level;
	}
	public CertStatusValidation getSignerStatus() {
		return signerStatus;
	}
	public void setSignerStatus(CertStatusValidation signerStatus) {
		this.signerStatus = signerStatus;
	}
	public CertStatusValidation getTsaSignerStatus() {
		return tsaSignerStatus;
	}
	public void setTsaSignerStatus(CertStatusValidation tsaSignerStatus) {
		this.tsaSignerStatus = tsaSignerStatus;
	}
	public CertChain getSignerChain() {
		return signerChain;
	}
	public void setSignerChain(CertChain signerChain) {
		this.signerChain = signerChain;
	}
	public CertChain getTsaChain() {
		return tsaChain;
	}
	public void setTsaChain(CertChain tsaChain) {
		this.tsaChain = tsaChain;
	}
	public Certificate getSignerCertificate() {
		return signerCertificate;
	}
	public void setSignerCertificate(Certificate signerCertificate) {
		this.signerCertificate = signerCertificate;
	}
	public Certificate getTsaCertificate() {
		return tsaCertificate;
	}
	public void setTsaCertificate(Certificate tsaCertificate) {
		this.tsaCertificate = tsaCertificate;
	}
	public LinkedList<Certificate> getChain() {
		return chain;
	}
	public void setChain(LinkedList<Certificate> chain) {
		this.chain = chain;
	}
	public LinkedList<BasicOCSPResp> getOcsps() {
		return ocsps;
	}
	public void setOcsps(LinkedList<BasicOCSPResp> ocsps) {
		this.ocsps = ocsps;
	}
	public LinkedList<RefCRL> getCrls() {
		return crls;
	}
	public void setCrls(LinkedList<RefCRL> crls) {
		this.crls = crls;
	}
	public Date getVerificationDate() {
		return verificationDate;
	}
	public void setVerificationDate(Date verificationDate) {
		this.verificationDate = verificationDate;
	}
	/**
	 * Returns the X509 form of the parentless entry in the chain that belongs to cert. It returns
	 * null if cert is null, matches neither certificate, or its chain is unset or has no such
	 * entry. If cert equals both certificates, the signer chain wins.
	 */
	public X509Certificate getChainRootCertificate(Certificate cert) {
		if(cert == null) return null;
		ChainEntry root;
		if(signerCertificate != null && signerCertificate.equals(cert)){
			if(signerChain == null) return null;
			if((root = findRootChainEntry(signerChain)) == null) return null;
			return root.getCert().getInternalCert();
		} else if(tsaCertificate != null && tsaCertificate.equals(cert)){
			if(tsaChain == null) return null;
			if((root = findRootChainEntry(tsaChain)) == null) return null;
			return root.getCert().getInternalCert();
		} else return null;
	}
	// the root is the entry without a parent
	private static ChainEntry findRootChainEntry(CertChain entries){
		// Returns the first parentless entry in iteration order; an empty chain gives null.
		for(ChainEntry ce : entries){
			if(ce.getParent() == null) return ce;
		}
		return null;
	}
	/**
	 * Uses the same matching as getChainRootCertificate but returns the whole chain, which may
	 * itself be null.
	 */
	public CertChain getChain(Certificate cert){
		if(cert == null) return null;
		if(signerCertificate != null && signerCertificate.equals(cert)){
			return getSignerChain();
		} else if(tsaCertificate != null && tsaCertificate.equals(cert)){
			return getTsaChain();
		} else return null;
	}
}
