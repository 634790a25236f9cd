package zalmeno.validator.parser.utils;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.TstSpecific;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;

import org.slf4j.Logger;

public class TSTUtils {

	/** The logger. */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Builds the signature information of a timestamp token.
	 * 
	 * @param document the document collecting the referenced certificates
	 * @param timestamp the encoded timestamp token
	 * @param inputHandler the content the timestamp is compared with
	 * @param docId the id of the referenced document, may be null or empty
	 * @param df the format used for the signature date
	 * @return the signature information of the timestamp
	 * @throws ApiGeneralException
	 */
	public static SignatureInformation tstToVol(TransientDocument document, byte[] timestamp, InputHandler inputHandler,
			String docId, DateFormat df) throws ApiGeneralException {
		// The object is filled step by step. If a listed exception is thrown midway, it is logged
		// and the partly filled object is still returned.
		SignatureInformation signatureInformation = new SignatureInformation();
		try {
			signatureInformation.setFormat(SignatureFormat.TST);
			signatureInformation.setSignatureInfo(timestamp);

			signatureInformation.setContainerFormat(ContainerFormat.SELF);
			// A null or empty id adds no reference document.
			if (docId != null && !docId.isEmpty()) {
				signatureInformation.addRefDoc(new ReferenceDoc(docId, true));
			}

			// parso
			TimeStampToken token = new TimeStampToken(timestamp);
			// This stays false when the comparison throws, so the timestamp is then recorded below
			// as unrelated to the document.
			boolean compare = false;
			try {
				compare = token.compare(inputHandler.getInputAsNewStream());
			} catch (Exception e) {
				// a failed comparison leaves the timestamp unrelated to the document
			}
			// Signature date, signer name, certificate reference and the corrupted flag are only
			// set when the token carries a TSA certificate.
			if (token.getTSACert() != null) {

				// The SHA-256 digest of the DER certificate is the id shared by the signature's
				// reference and the certificate added to the document.
				byte[] encoded = token.getTSACert().getDerEncoded();
				String certId = Utils.calculateDigest(new ByteArrayInputStream(encoded), Constants.SHA256);
				signatureInformation.setRefsCertId(certId);
				RefCertificate refCertificate = new RefCertificate();
				refCertificate.setId(certId);
				refCertificate.setContent(token.getTSACert().getDerEncoded());
				refCertificate.setCapiCertificate(token.getTSACert());
				String signTime = df.format(token.getDate());
				signatureInformation.setSignatureDate(signTime);
				String signerName = refCertificate.getCapiCertificate().getName();
				signatureInformation.setSignerName(signerName);
				document.addCert(refCertificate);

				// verifica firma
				boolean verifySignature = false;
				try {
					verifySignature = token.verifySignature();
				} catch (Exception e) {
					// a failed verification marks the timestamp as corrupted
				}

				// The timestamp is corrupted unless the content matches and the signature
				// verifies. StepSignatureIntegrity uses relatedToDoc to tell the two causes apart.
				if (compare && verifySignature) {
					signatureInformation.setCorrupted(false);
				} else {
					signatureInformation.setCorrupted(true);
				}
			} else {
				// In this branch the corrupted flag is never set here.
				signatureInformation.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
			}

			TstSpecific tstSpecific = new TstSpecific();
			tstSpecific.setRelatedToDoc(compare);
			signatureInformation.setTstSpecific(tstSpecific);
			// end parso
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (CapiException e) {
			logger.error(e.getMessage(), e);
		}
		return signatureInformation;
	}

}
