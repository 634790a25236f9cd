/*
 * Collects what parsing one document yields and shares it through live lists with the code that
 * fills and reads them. The add methods skip an element the list already contains by equals. The
 * ocspresps and crls lists have no add method, so callers append through the getters with no such
 * check. Referenced documents are themselves TransientDocuments, so documents form a tree that
 * close walks.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.Closeable;
import java.util.LinkedList;

/**
 * A document as a parser found it: its signatures, the documents they refer to, and the
 * certificates, OCSP responses and CRLs embedded in it. The lists are never null. Closing it
 * closes its input and its referenced documents.
 */
public class TransientDocument implements Closeable {

	/**
	 * Protected with no setter here, so only subclasses or classes of this package assign it;
	 * close releases it.
	 */
	protected InputHandler inputHandler;

	private String id;
	private String shortName;
	private boolean signed;
	private final LinkedList<SignatureInformation> signerInfo = new LinkedList<SignatureInformation>();
	private final LinkedList<TransientDocument> refsDocs = new LinkedList<TransientDocument>();
	private final LinkedList<RefCertificate> certs = new LinkedList<RefCertificate>();
	private final LinkedList<RefOcsp> ocspresps = new LinkedList<RefOcsp>();
	private final LinkedList<RefCRL> crls = new LinkedList<RefCRL>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public LinkedList<SignatureInformation> getSignerInfo() {
		return signerInfo;
	}

	@JsonIgnore
	public void addSignerInfo(SignatureInformation info) {
		if (!signerInfo.contains(info)) {
			signerInfo.add(info);
		}
	}

	public LinkedList<TransientDocument> getRefsDocs() {
		return refsDocs;
	}

	@JsonIgnore
	public void addRefDoc(TransientDocument doc) {
		if (!refsDocs.contains(doc)) {
			refsDocs.add(doc);
		}
	}

	public LinkedList<RefCertificate> getCerts() {
		return certs;
	}

	@JsonIgnore
	public void addCert(RefCertificate cert) {
		// Neither RefCertificate nor TransientDocument overrides equals, so contains matches only
		// the same instance, and two certificates with equal content are both kept.
		if (!certs.contains(cert)) {
			certs.add(cert);
		}
	}

	public LinkedList<RefOcsp> getOcspresps() {
		return ocspresps;
	}

	public LinkedList<RefCRL> getCrls() {
		return crls;
	}

	@Override
	public void close() {
		Util.closeQuietly(inputHandler);
		// The recursion also closes each referenced document's own references; with no visited
		// set, a document must not reach itself through refsDocs.
		for (TransientDocument doc : refsDocs) {
			doc.close();
		}
	}
}
