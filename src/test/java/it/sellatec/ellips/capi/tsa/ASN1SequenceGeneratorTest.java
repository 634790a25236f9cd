/*
 * Writes one two-element sequence with ASN1SequenceGenerator in DER form and in BER form and
 * compares the bytes with fixed hex. It then writes an explicitly tagged sequence and compares it
 * with Bouncy Castle's own encoding of the same object.
 */
package it.sellatec.ellips.capi.tsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class ASN1SequenceGeneratorTest {

	@Test
	void writesDerAndBerSequences() throws Exception {
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		ASN1SequenceGenerator derGenerator = new ASN1SequenceGenerator(der, true);
		derGenerator.addObject(new ASN1Integer(5));
		// Bytes written to the raw stream go into the sequence body unchanged, next to objects
		// added with addObject.
		derGenerator.getRawOutputStream().write(DERNull.INSTANCE.getEncoded());
		derGenerator.close();
		assertEquals("30050201050500", Hex.toHexString(der.toByteArray()));

		ByteArrayOutputStream ber = new ByteArrayOutputStream();
		ASN1SequenceGenerator berGenerator = new ASN1SequenceGenerator(ber, false);
		berGenerator.addObject(new ASN1Integer(5));
		berGenerator.getRawOutputStream().write(DERNull.INSTANCE.getEncoded());
		berGenerator.close();
		assertEquals("308002010505000000", Hex.toHexString(ber.toByteArray()));
		// The BER bytes differ from the DER bytes, but both must parse to an equal ASN.1 sequence,
		// so only the encoding differs and not the content.
		assertEquals(ASN1Primitive.fromByteArray(der.toByteArray()), ASN1Primitive.fromByteArray(ber.toByteArray()));

		ByteArrayOutputStream tagged = new ByteArrayOutputStream();
		// The tag number 1 and the two flags must yield what DERTaggedObject(true, 1, …) encodes
		// for the same sequence.
		ASN1SequenceGenerator taggedGenerator = new ASN1SequenceGenerator(tagged, 1, true, true);
		taggedGenerator.addObject(new ASN1Integer(5));
		taggedGenerator.close();
		assertArrayEquals(new DERTaggedObject(true, 1, new DERSequence(new ASN1Integer(5))).getEncoded(), tagged.toByteArray());
	}
}
