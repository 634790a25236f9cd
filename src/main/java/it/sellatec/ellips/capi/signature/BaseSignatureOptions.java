package it.sellatec.ellips.capi.signature;

import zalmeno.tsl.CertDb;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

/**
 * 
 * Common options for building XAdES, CAdES and PAdES signatures.
 *
 */
public class BaseSignatureOptions {

	private InputHandler input = null;
	private OutputHandler output = null;
	private InputHandler detachedContent = null;
	private SignatureLevel signatureLevel = SignatureLevel.BES;
	private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
	private SignatureMode signatureMode = SignatureMode.ENVELOPING;
	private String signaturePath = null;
	private TimeStampOptions timeStampOptions = null;
	private SignatureType signatureType = SignatureType.DOCUMENT;
	private SignatureProfile signatureProfile = null;
	private NetworkConfig networkConfig = null;
	private CertDb certDb = null;

	/**
	 * 
	 * @return the input document
	 */
	public InputHandler getInput() {
		return input;
	}

	/**
	 * Set the InputHandler that will be given to the {@link SignatureGenerator}.
	 * It is responsible of signed data and it will be
	 * included into the produced signature, if not detached.
	 * 
	 * @param input the input document to sign
	 */
	public void setInput(InputHandler input) {
		this.input = input;
	}

	/**
	 * 
	 * @return the OutputHandler that will be given to the {@link SignatureGenerator}
	 *         object, after his work completes
	 */
	public OutputHandler getOutput() {
		return output;
	}

	/**
	 * 
	 * @param output the OutputHandler that will be given to the
	 *               {@link SignatureGenerator} object
	 */
	public void setOutput(OutputHandler output) {
		this.output = output;
	}

	/**
	 * 
	 * @return the {@link SignatureLevel} to use
	 */
	public SignatureLevel getSignatureLevel() {
		return signatureLevel;
	}

	/**
	 * Set the {@link SignatureLevel}
	 * 
	 * @param signatureLevel the {@link SignatureLevel} to use, default to BES
	 */
	public void setSignatureLevel(SignatureLevel signatureLevel) {
		this.signatureLevel = signatureLevel;
	}

	/**
	 * 
	 * @return the {@link DigestAlgorithm} to use
	 */
	public DigestAlgorithm getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * Set the {@link DigestAlgorithm}, default to SHA256
	 * 
	 * @param digestAlgorithm the digest algorithm
	 */
	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * 
	 * @return the signature mode
	 */
	public SignatureMode getSignatureMode() {
		return signatureMode;
	}

	/**
	 * Set the {@link SignatureMode}, default to {@link SignatureMode#ENVELOPING}
	 * 
	 * @param signatureMode the signature mode
	 */
	public void setSignatureMode(SignatureMode signatureMode) {
		this.signatureMode = signatureMode;
	}

	/**
	 * 
	 * @return the {@link TimeStampOptions} specifying the options for building a
	 *         signature time stamp
	 */
	public TimeStampOptions getTimeStampOptions() {
		return timeStampOptions;
	}

	/**
	 * Set the {@link TimeStampOptions}, if time stamping is needed.
	 * 
	 * @param timeStampOptions the timeStampOptions to use
	 */
	public void setTimeStampOptions(TimeStampOptions timeStampOptions) {
		this.timeStampOptions = timeStampOptions;
	}

	/**
	 * 
	 * @return The {@link InputHandler} pointing to detached signed content, if in
	 *         use
	 */
	public InputHandler getDetachedContent() {
		return detachedContent;
	}

	/**
	 * Set the detached content for building a signature in detached mode. Pass null
	 * to use standard attached signature
	 * 
	 * @param detachedContent the detached content
	 */
	public void setDetachedContent(InputHandler detachedContent) {
		this.detachedContent = detachedContent;
	}

	/**
	 * 
	 * @return the url or id the signature has to be signed with
	 */
	public String getSignaturePath() {
		return signaturePath;
	}

	/**
	 * 
	 * @see BaseSignatureOptions#getSignaturePath()
	 * 
	 * @param signaturePath the URL or id of the signature in the generated modified
	 *                      document, if it is a signature or co-signature operation
	 */
	public void setSignaturePath(String signaturePath) {
		this.signaturePath = signaturePath;
	}

	/**
	 * 
	 * @return The {@link NetworkConfig}
	 */
	public NetworkConfig getNetworkConfig() {
		return networkConfig;
	}

	/**
	 * Set an optional {@link NetworkConfig}
	 * 
	 * @param networkConfig the network config to use for performing network
	 *                      transaction
	 */
	public void setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
	}

	/**
	 * 
	 * @return The {@link CertDb} to use, if any
	 */
	public CertDb getCertdb() {
		return certDb;
	}

	/**
	 * Set an optional {@link CertDb} to use
	 * 
	 * @param certdb the certdb
	 */
	public void setCertdb(CertDb certdb) {
		this.certDb = certdb;
	}

	/**
	 * 
	 * @return The {@link SignatureType}
	 */
	public SignatureType getSignatureType() {
		return signatureType;
	}

	/**
	 * Set the {@link SignatureType}, default to {@link SignatureType#DOCUMENT}
	 * 
	 * @param signatureType the signature type
	 */
	public void setSignatureType(SignatureType signatureType) {
		this.signatureType = signatureType;
	}

	/**
	 * @return The {@link SignatureProfile} that will be used while building the
	 *         signature, or information about profile to use that will we retrieved
	 *         at input signature validation time.
	 */
	public SignatureProfile getSignatureProfile() {
		return signatureProfile;
	}

	/**
	 * @param signatureProfile The signature profile to use
	 */
	public void setSignatureProfile(SignatureProfile signatureProfile) {
		this.signatureProfile = signatureProfile;
	}
}
