/*
 * Checks that CmdLineParser.decryptRC2 turns a hex RC2 ciphertext back into its text under a hex
 * key. The test encrypts a known string with Bouncy Castle's RC2 engine and ISO 7816-4 padding,
 * then decrypts it through an anonymous parser whose abstract methods do nothing.
 */
package zalmeno.validator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.sellatec.ellips.capi.logging.EllipsLogger;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CmdLineParserTest {

	/**
	 * 32 hex digits, so Hex.decode gives a 16-byte RC2 key.
	 */
	private static final String KEY = "0123456789abcdeffedcba9876543210";

	@Test
	void decryptRC2RemovesThePaddingOfAnRc2Ciphertext() throws Exception {
		byte[] plain = "cdb-password".getBytes(StandardCharsets.US_ASCII);
		PaddedBufferedBlockCipher rc2 = new PaddedBufferedBlockCipher(new RC2Engine(), new ISO7816d4Padding());
		rc2.init(true, new KeyParameter(Hex.decode(KEY)));
		// getOutputSize rounds up to whole 8-byte RC2 blocks including padding: the 12 bytes of
		// "cdb-password" need 16.
		byte[] cipher = new byte[rc2.getOutputSize(plain.length)];
		int length = rc2.processBytes(plain, 0, plain.length, cipher, 0);
		rc2.doFinal(cipher, length);

		CmdLineParser parser = new CmdLineParser() {
			@Override
			public void parse(String[] args) {
			}

			@Override
			public void printHelp() {
			}

			@Override
			public void logParsedValues(EllipsLogger log) {
			}
		};

		assertEquals("cdb-password", parser.decryptRC2(Hex.toHexString(cipher), KEY));
	}
}
