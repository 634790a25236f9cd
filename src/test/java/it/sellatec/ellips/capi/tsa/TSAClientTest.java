/*
 * Time-stamps bytes through TimeStampGenerator against a local TsaStandIn server that checks a
 * user and password. The returned token is then read both by Bouncy Castle and by the zalmeno.dts
 * reader. A new server runs for each test and is stopped after it. The failure test maps each way
 * the request can fail to the ET code carried by the CapiException.
 */
package it.sellatec.ellips.capi.tsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tsastandin.TsaStandIn;

class TSAClientTest {

	private static final byte[] DATA = "data to time-stamp".getBytes(StandardCharsets.UTF_8);

	private TsaStandIn tsa;

	@BeforeEach
	void startTsa() throws Exception {
		// The credentials given here are the ones that options("secret", …) matches and
		// options("wrong", …) does not.
		tsa = new TsaStandIn(0, "user", "secret");
	}

	@AfterEach
	void stopTsa() {
		tsa.stop();
	}

	private TimeStampOptions options(String password, DigestAlgorithm algorithm) {
		TimeStampOptions options = new TimeStampOptions();
		// The port is read from the running server, so the URL always targets this test's own
		// instance.
		options.setTSAUrl("http://127.0.0.1:" + tsa.getPort() + "/");
		options.setUser("user");
		options.setPassword(password);
		options.setDigestAlgorithm(algorithm);
		return options;
	}

	@Test
	void timestampsAStream() throws Exception {
		byte[] encoded = TimeStampGenerator.timestamp(options("secret", DigestAlgorithm.SHA384), new ByteArrayInputStream(DATA));

		org.bouncycastle.tsp.TimeStampToken token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(encoded));
		// The imprint must carry the requested digest's OID and the SHA-384 hash of DATA, which
		// shows the stream was hashed with the chosen algorithm.
		assertEquals(DigestAlgorithm.SHA384.getId(), token.getTimeStampInfo().getMessageImprintAlgOID().getId());
		assertArrayEquals(MessageDigest.getInstance("SHA-384").digest(DATA), token.getTimeStampInfo().getMessageImprintDigest());
		// validate throws if the token's signature does not verify under the server's certificate.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));

		zalmeno.dts.TimeStampToken read = new zalmeno.dts.TimeStampToken(encoded);
		// The token time must lie within 60 seconds of the local clock.
		assertTrue(Math.abs(read.getDate().getTime() - System.currentTimeMillis()) < 60_000);
		assertEquals(tsa.getCertificate(), read.getTSACert().getInternalCert());
		assertTrue(read.verifySignature());
	}

	@Test
	void failuresCarryTheTsaMessageCode() throws Exception {
		// A wrong password is reported as ET0007.
		assertCode("ET0007", options("wrong", DigestAlgorithm.SHA256));
		// the stand-in does not accept SHA3 imprints: a rejection response with failure info badAlg
		assertCode("ET0005", options("secret", DigestAlgorithm.SHA3_256));
		TimeStampOptions nothingListening = options("secret", DigestAlgorithm.SHA256);
		// Stopping the server before the call leaves nothing listening on its port, which gives
		// ET0001.
		tsa.stop();
		assertCode("ET0001", nothingListening);
	}

	private static void assertCode(String code, TimeStampOptions options) {
		CapiException e = assertThrows(CapiException.class, () -> TimeStampGenerator.timestamp(options, new ByteArrayInputStream(DATA)));
		// The message must start with the code followed by a space, and the error code is the
		// number after the two letters; for example, ET0005 gives parseInt("0005") = 5.
		assertTrue(e.getMessage().startsWith(code + " "), e.getMessage());
		assertEquals(Integer.parseInt(code.substring(2)), e.getErrorCode());
	}
}
