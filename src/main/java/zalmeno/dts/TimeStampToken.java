package zalmeno.dts;

import zalmeno.dts.util.ApiGeneralException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * An RFC 3161 timestamp token: its time, the digest it covers and the TSA that signed it.
 */
public class TimeStampToken {

	private final org.bouncycastle.tsp.TimeStampToken token;

	/**
	 * @param encoded a TimeStampResp as a TSA sends it, or the bare token (a CMS ContentInfo
	 *                holding a TSTInfo)
	 * @throws ApiGeneralException when it is neither, or the response carries no token
	 */
	public TimeStampToken(byte[] encoded) throws ApiGeneralException {
		org.bouncycastle.tsp.TimeStampToken parsed;
		try {
			ASN1Sequence sequence = ASN1Sequence.getInstance(encoded);
			// a response starts with its status, a SEQUENCE; a token with its content type
			if (sequence.size() > 0 && sequence.getObjectAt(0) instanceof ASN1Sequence) {
				TimeStampResponse response = new TimeStampResponse(encoded);
				parsed = response.getTimeStampToken();
				if (parsed == null) {
					throw new ApiGeneralException("Time stamp response without token, status " + response.getStatus());
				}
			} else {
				parsed = new org.bouncycastle.tsp.TimeStampToken(ContentInfo.getInstance(sequence));
			}
		} catch (TSPException | IOException | RuntimeException e) {
			throw new ApiGeneralException("Invalid time stamp token: " + e.getMessage(), e);
		}
		this.token = parsed;
	}

	/**
	 * @return the TSA certificate from the token's certificates, or null when the token does not
	 *         carry it
	 */
	public Certificate getTSACert() throws ApiGeneralException, CapiException {
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
		if (matches.isEmpty()) {
			return null;
		}
		try {
			return new Certificate(matches.iterator().next().getEncoded());
		} catch (IOException e) {
			throw new ApiGeneralException("Invalid TSA certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the time of the timestamp (genTime)
	 */
	public Date getDate() {
		return token.getTimeStampInfo().getGenTime();
	}

	/**
	 * @return the digest the token covers (messageImprint)
	 */
	public byte[] getHashedMessage() {
		return token.getTimeStampInfo().getMessageImprintDigest();
	}

	/**
	 * Reads the data to its end and closes it.
	 * 
	 * @return true when the data's digest, with the token's algorithm, is the one the token covers
	 */
	public boolean compare(InputStream data) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = newImprintDigest();
		try (InputStream in = data) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				digest.update(buffer, 0, read);
			}
		}
		return MessageDigest.isEqual(digest.digest(), getHashedMessage());
	}

	/**
	 * @param data the timestamped data, or its digest when hashed is true
	 * @return true when it matches the digest the token covers
	 */
	public boolean compare(byte[] data, boolean hashed) throws NoSuchAlgorithmException {
		return MessageDigest.isEqual(hashed ? data : newImprintDigest().digest(data), getHashedMessage());
	}

	/**
	 * @return true when the token is signed with the TSA certificate it carries, the certificate
	 *         is the one its signing-certificate attribute names and it was valid at the time of
	 *         the timestamp; false as well when the token carries no certificate
	 */
	public boolean verifySignature() throws ApiGeneralException, CapiException {
		Certificate tsaCert = getTSACert();
		if (tsaCert == null) {
			return false;
		}
		try {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(tsaCert.getInternalCert()));
			return true;
		} catch (TSPValidationException e) {
			return false;
		} catch (TSPException | OperatorCreationException e) {
			throw new ApiGeneralException("Unable to verify the time stamp token: " + e.getMessage(), e);
		}
	}

	private MessageDigest newImprintDigest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), ProvUtils.bcProvider);
	}
}
