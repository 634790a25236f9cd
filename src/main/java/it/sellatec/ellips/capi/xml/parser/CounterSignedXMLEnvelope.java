package it.sellatec.ellips.capi.xml.parser;

import it.sellatec.ellips.capi.core.CapiException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The countersignature envelope of one signer. Creating it adds an empty CounterSignature element
 * under the signer; the caller places its ds:Signature there and hands the envelope back with
 * {@link SignedXMLEnvelope#setCounterSignature(int, CounterSignedXMLEnvelope)}.
 */
public class CounterSignedXMLEnvelope extends SignedXMLEnvelope {

	CounterSignedXMLEnvelope(Document document, int signerIndex, Element signatureNode,
			NodeList existingCounterSignatures) throws CapiException {
		super(document, signerIndex, signatureNode, existingCounterSignatures);
	}
}
