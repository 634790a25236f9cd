/*
 * Wraps a Bouncy Castle sequence generator so callers can stream an ASN.1 SEQUENCE in either DER
 * or BER, chosen at construction. The constructors pick the concrete generator, and addObject and
 * close dispatch to it by runtime type. Callers add elements in order, then close to finish the
 * encoding.
 */
package it.sellatec.ellips.capi.tsa;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Generator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERSequenceGenerator;

public class ASN1SequenceGenerator {
   /**
    * Set once by a constructor; its runtime class decides how addObject and close dispatch.
    */
   private ASN1Generator generator;

   /**
    * Tagged form: the sequence is wrapped in context tag tagNo, explicit or implicit according to
    * isExplicit.
    */
   public ASN1SequenceGenerator(OutputStream os, int tagNo, boolean isExplicit, boolean isDER) throws IOException {
      if (isDER) {
         generator = new DERSequenceGenerator(os, tagNo, isExplicit);
      } else {
         generator = new BERSequenceGenerator(os, tagNo, isExplicit);
      }
   }

   public ASN1SequenceGenerator(OutputStream os, boolean isDER) throws IOException {
      if (isDER) {
         generator = new DERSequenceGenerator(os);
      } else {
         generator = new BERSequenceGenerator(os);
      }
   }

   public OutputStream getRawOutputStream() {
      return generator.getRawOutputStream();
   }

   /**
    * Any generator that is not DER was built as BER, so the cast in the else branch holds.
    */
   public void addObject(ASN1Encodable object) throws IOException {
      if (generator instanceof DERSequenceGenerator) {
         ((DERSequenceGenerator) generator).addObject(object);
      } else {
         ((BERSequenceGenerator) generator).addObject(object);
      }
   }

   public void close() throws IOException {
      if (generator instanceof DERSequenceGenerator) {
         ((DERSequenceGenerator) generator).close();
      } else {
         ((BERSequenceGenerator) generator).close();
      }

   }
}
