/*
 * Takes the caller's data through three stages: hashing it with the options' algorithm, posting a
 * DER TimeStampReq to the TSA, and checking the reply. The reply needs HTTP 200, a granted status
 * with a token, and a token whose imprint algorithm, digest and nonce equal the request's. Only
 * then are the token's DER bytes returned. Each failure is mapped to a TSAMessageEnum through
 * error, while digest failures use code 1003 instead.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Client of a time-stamp authority (RFC 3161 over HTTP). A failure ends in a CapiException whose
 * message begins with the code of the fitting {@link TSAMessageEnum} and whose error code is that
 * code's number (7 for ET0007).
 */
public class TSAClient {

	/**
	 * Static and shared by all clients; it only supplies nonces.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Time-stamps the data read from the stream: its digest, with the options' algorithm, goes to
	 * the options' TSA address by HTTP POST, with the options' user and password (HTTP Basic).
	 * 
	 * @param data the data to stamp
	 * @param options the time stamp options
	 * @return the DER time stamp token
	 * @throws CapiException when no token can be had
	 */
	public byte[] stampEx(InputStream data, TimeStampOptions options) throws CapiException {
		ASN1ObjectIdentifier algorithm = new ASN1ObjectIdentifier(options.getDigestAlgorithm().getId());
		byte[] digest;
		try {
			// The OID string works as an algorithm name because BouncyCastle registers its digests
			// under their OIDs.
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm.getId(), ProvUtils.bcProvider);
			byte[] buffer = new byte[8192];
			// Reads to the end in 8192-byte chunks; the stream is left open for the caller.
			for (int read; (read = data.read(buffer)) != -1;) {
				messageDigest.update(buffer, 0, read);
			}
			digest = messageDigest.digest();
		} catch (IOException | GeneralSecurityException e) {
			throw new CapiException("Unable to digest the data to time-stamp: " + e.getMessage(), 1003, e);
		}

		// TimeStampReq: version 1, the imprint, a nonce and certReq, so the token carries the TSA certificate
		BigInteger nonce = new BigInteger(63, random);
		// The nonce above is a non-negative integer below 2^63; it is compared with the token's
		// nonce later, so a token answering another request is refused.
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] body;
		int status;
		try {
			// Elements are added in the order RFC 3161 fixes for TimeStampReq (version, imprint,
			// nonce, certReq), so that order must be kept.
			ASN1SequenceGenerator generator = new ASN1SequenceGenerator(request, true);
			generator.addObject(new ASN1Integer(1));
			generator.addObject(new MessageImprint(new AlgorithmIdentifier(algorithm, DERNull.INSTANCE), digest));
			generator.addObject(new ASN1Integer(nonce));
			generator.addObject(ASN1Boolean.TRUE);
			generator.close();

			HttpURLConnection connection = (HttpURLConnection) HTTP.defaultConfig.openConnection(new URL(options.getTSAUrl()));
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The media type RFC 3161 gives to a time-stamp query.
			connection.setRequestProperty("Content-Type", "application/timestamp-query");
			if (options.getUser() != null) {
				// A null password becomes empty, so a user named user is sent as user: in Base64;
				// with no user, no Authorization header is sent.
				String account = options.getUser() + ":" + (options.getPassword() == null ? "" : options.getPassword());
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toByteArray());
			}
			status = connection.getResponseCode();
			// The body is read only on 200; any other status leaves it null and is handled after
			// the try.
			body = status == HttpURLConnection.HTTP_OK ? connection.getInputStream().readAllBytes() : null;
		} catch (IOException e) {
			// Any I/O failure, including an unreachable host or a malformed URL, becomes
			// NETWORK_ERROR.
			throw error(TSAMessageEnum.NETWORK_ERROR, options.getTSAUrl() + ": " + e, e);
		}
		if (status != HttpURLConnection.HTTP_OK) {
			throw error(forHttpStatus(status), "HTTP status " + status, null);
		}

		TimeStampResponse response;
		try {
			response = new TimeStampResponse(body);
		} catch (TSPException | IOException | RuntimeException e) {
			// Runtime exceptions are caught as well, so any body that cannot be parsed ends as
			// INTERNAL_ERROR.
			throw error(TSAMessageEnum.INTERNAL_ERROR, "invalid time stamp response: " + e.getMessage(), e);
		}
		TimeStampToken token = response.getTimeStampToken();
		// Fails when the status is neither granted nor granted with modifications, or when a
		// granted reply has no token; && binds tighter than ||.
		if (response.getStatus() != PKIStatus.GRANTED && response.getStatus() != PKIStatus.GRANTED_WITH_MODS || token == null) {
			PKIFailureInfo failure = response.getFailInfo();
			// A badAlg bit in the failure info means the TSA refused the hash algorithm; every
			// other refusal is BAD_TSQ.
			throw error(failure != null && (failure.intValue() & PKIFailureInfo.badAlg) != 0 ? TSAMessageEnum.BAD_TSQ_HASH_ALGORITHM
					: TSAMessageEnum.BAD_TSQ, "status " + response.getStatus() + " " + response.getStatusString(), null);
		}
		TimeStampTokenInfo info = token.getTimeStampInfo();
		if (!algorithm.equals(info.getMessageImprintAlgOID()) || !Arrays.equals(digest, info.getMessageImprintDigest())
				|| !nonce.equals(info.getNonce())) {
			throw error(TSAMessageEnum.INTERNAL_ERROR, "the time stamp token does not answer the request", null);
		}
		try {
			return token.getEncoded();
		} catch (IOException e) {
			throw error(TSAMessageEnum.INTERNAL_ERROR, e.getMessage(), e);
		}
	}

	private static TSAMessageEnum forHttpStatus(int status) {
		// 401, 404, 500 and 503 have their own codes; any other non-200 status, for example 403,
		// is BAD_REQUEST.
		switch (status) {
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			return TSAMessageEnum.ACCOUNT_BAD_CREDENTIALS;
		case HttpURLConnection.HTTP_NOT_FOUND:
			return TSAMessageEnum.RESOURCE_NOT_FOUND;
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			return TSAMessageEnum.INTERNAL_ERROR;
		case HttpURLConnection.HTTP_UNAVAILABLE:
			return TSAMessageEnum.SERVICE_UNAVAILABLE;
		default:
			return TSAMessageEnum.BAD_REQUEST;
		}
	}

	private static CapiException error(TSAMessageEnum message, String detail, Throwable cause) {
		// substring(2) drops the two-letter prefix and parseInt ignores the leading zeros; the
		// text reads code, then default message, then the detail in brackets.
		return new CapiException(message.getCode() + " " + message.getDefaultMessage() + " (" + detail + ")",
				Integer.parseInt(message.getCode().substring(2)), cause);
	}
}
