/*
 * Helpers for ASN.1 input. prepareHandler adds a PEM or Base64 decoding filter chosen from the
 * first byte. retrieveDerID uses it and then walks the start of the decoded structure to report
 * the content-type OID of a CMS object, or of the token inside a time-stamp response. containsOid
 * searches the nested sequences of indefinite-length content. The two validateESSCertID overloads
 * check a certificate against an ESS certificate identifier by hash, serial number and issuer
 * name. Filters added to the handler stay on it unless the caller asks for a reset.
 */
package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.Base64InputFilter;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.PEMInputFilter;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTaggedObjectParser;
import org.bouncycastle.asn1.DERSequenceParser;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

public class DerParserUtils {


    /**
     * Picks a filter from the first byte. '-' is taken as the start of a PEM header, 0x30 (the DER
     * SEQUENCE tag) as raw DER, and anything else as Base64. With resetHandler set, the filters
     * are removed again in finally, even on success, so retrieveDerID passes false and, when
     * asked to, removes them itself once it has parsed the input. Returns null for null input or
     * on a read error.
     */
    private static InputHandler prepareHandler(InputHandler input, boolean resetHandler) throws CapiException{
        if(input == null){
            return null;
        }

        try {
            InputStream stream = input.getInputAsNewStream();
            // Only the first byte decides. An empty stream reads -1 and therefore gets the Base64
            // filter.
            int firstByte = stream.read();

            boolean isPemObject = firstByte == '-';

            // Raw DER starting with 0x30 gets no filter and is read as is.
            boolean isX509Object = firstByte == 0x30;

            if (!isPemObject && !isX509Object) {
                input.addFilter(new Base64InputFilter());
            } else if (isPemObject) {
                input.addFilter(new PEMInputFilter());
            }

            return input;

        }catch (IOException ex) {
            return null;
        }finally {
            if (resetHandler) {
                input.resetFilter();
            }
        }
    }

    public static String retrieveDerID(InputHandler input, boolean resetHandler) throws CapiException{

        try {
            // Passing false keeps the filter on for the parse below; removal, if asked for,
            // happens in this method's finally block.
            input = prepareHandler(input,false);



            ASN1StreamParser asp = new ASN1StreamParser(input.getInputAsNewStream());

            // The outer object must be a SEQUENCE. Anything else raises a ClassCastException,
            // which the catch below turns into a null result.
            ASN1SequenceParser pkcs7Sequence = (ASN1SequenceParser) asp.readObject();
            ASN1Encodable format = pkcs7Sequence.readObject();

            // A CMS ContentInfo starts with its content-type OID. When the first element is itself
            // a SEQUENCE, the input is treated as a time-stamp response: that element is the
            // status, and the next element, the token, is opened and its OID read instead.
            if(format.toASN1Primitive() instanceof ASN1Sequence){
                pkcs7Sequence = ((ASN1Sequence) pkcs7Sequence.readObject().toASN1Primitive()).parser();
                format = pkcs7Sequence.readObject();
            }

            if (format == null || !(format instanceof ASN1ObjectIdentifier)) {
                return null;
            }

            ASN1ObjectIdentifier ident = (ASN1ObjectIdentifier)format;

            // For signedData, the OID of the encapsulated content is looked for, so a time-stamp
            // token reports id-ct-TSTInfo rather than signedData.
            if(ident.getId().equals(PKCSObjectIdentifiers.signedData.getId())) {
                ASN1Encodable encoded = pkcs7Sequence.readObject();
                if((encoded instanceof ASN1TaggedObject))
                {
                    ASN1TaggedObject tagged = (ASN1TaggedObject) encoded;

                    // Inside the [0]-tagged SignedData, the version and the digest-algorithm set
                    // are skipped. The third element is the encapsulated content info, whose first
                    // element is the content-type OID.
                    ASN1SequenceParser seq = ((ASN1Sequence) tagged.getObject().toASN1Primitive()).parser();

                    seq.readObject();
                    seq.readObject();
                    ASN1SequenceParser content = ((ASN1Sequence) seq.readObject().toASN1Primitive()).parser();

                    format = content.readObject();
                    if (format != null && format instanceof ASN1ObjectIdentifier) {
                        ident = (ASN1ObjectIdentifier) format;
                        return ident.getId();
                    } else {
                        return null;
                    }
                }
                else if(encoded instanceof BERTaggedObjectParser) {
                    // Indefinite-length (BER) content is not built into objects; instead its
                    // nested sequences are searched for the TSTInfo OID.
                    ASN1SequenceParser seq = ( ASN1SequenceParser ) (( BERTaggedObjectParser ) encoded).getObjectParser(0, true);
                    if(containsOid(seq, PKCSObjectIdentifiers.id_ct_TSTInfo.getId())) {
                        return PKCSObjectIdentifiers.id_ct_TSTInfo.getId();
                    }
                }
                // When the inner content type is not found, the signedData OID itself is returned.
                return ident.getId();
            } else {
                return ident.getId();
            }
        } catch (Exception ex) {
            // Any failure is reported as null rather than thrown, including an unexpected
            // structure or a null handler from prepareHandler.
            return null;
        } finally {
            if (resetHandler && input != null) {
                input.resetFilter();
            }
        }
    }

    /**
     * Reads the elements of seq in order and returns true at the first OID equal to oidId. It
     * recurses into nested definite-length sequences and skips other element types. A read error
     * gives false.
     */
    private static boolean containsOid(ASN1SequenceParser seq, String oidId) {
        try {
            ASN1Encodable enc = seq.readObject();
            while(enc != null) {
                if (enc instanceof ASN1ObjectIdentifier) {
                    ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)enc;
                    if (oid.getId().equals(oidId)) {
                        return true;
                    }
                } else {
                    if (enc instanceof DERSequenceParser) {
                        if (containsOid((( ASN1Sequence ) enc.toASN1Primitive()).parser(), oidId))
                            return true;
                    }
                }
                enc = seq.readObject();
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Checks a version-1 identifier. The SHA-1 digest of the certificate's DER encoding must equal
     * the stored hash. When issuer and serial are present, the serial must match, and at least one
     * directoryName among the issuer names must equal the certificate's issuer.
     */
    public static void validateESSCertID(ESSCertID essCertID, X509Certificate cert) throws CapiException {

        try {
            // Hash
            byte[] hash = MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider)
                    .digest(cert.getEncoded());
            // MessageDigest.isEqual compares the whole arrays, taking the same time wherever they
            // differ.
            if (!MessageDigest.isEqual(essCertID.getCertHash(), hash)) {
                throw new CapiException(
                        "ESSCertIDv1 certificate hash does not match certID hash",
                        30003);
            }

            // Issuer
            if (essCertID.getIssuerSerial() != null) {
                if (!essCertID.getIssuerSerial().getSerial().getValue()
                        .equals(cert.getSerialNumber())){
                    throw new CapiException(
                            "ESSCertIDv1 certificate serial number does not match certID serial number",
                            30003);
                }

                GeneralName[] names = essCertID.getIssuerSerial().getIssuer()
                        .getNames();
                // The issuer is re-read from its encoded form, so both sides are compared as
                // X500Name values.
                X500Name issuerName = X500Name.getInstance(ASN1Primitive
                        .fromByteArray(cert.getIssuerX500Principal()
                                .getEncoded()));

                boolean found = false;
                // Names of other GeneralName kinds, such as URIs or DNS names, are ignored.
                for (int i = 0; i != names.length; i++) {
                    if (names[i].getTagNo() == GeneralName.directoryName){
                        if (X500Name.getInstance(names[i].getName())
                                .equals(issuerName)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    throw new CapiException(
                            "ESSCertIDv1 certificate Issuer Name does not match certID Issuer Name",
                            30003);
                }
            }
        } catch (Exception e) {
            // Mismatches thrown above are rewrapped with their code 30003 kept. Any other error,
            // such as an unknown algorithm or an encoding failure, is wrapped with code 3010.
            if (e instanceof CapiException) {
                throw new CapiException(e.getMessage(), ((CapiException)e).getErrorCode(), e);
            }
            throw new CapiException(e.getMessage(),
                    3010, e);
        }
    }

    /**
     * Makes the same checks as the version-1 overload, except that the digest algorithm is the one
     * named by the identifier's hash-algorithm OID. That OID string is looked up through the
     * BouncyCastle provider.
     */
    public static void validateESSCertID(ESSCertIDv2 essCertID, X509Certificate cert) throws CapiException {

        try {
            // Hash
            byte[] hash = MessageDigest.getInstance(
                    essCertID.getHashAlgorithm().getAlgorithm().getId(),
                    ProvUtils.bcProvider).digest(cert.getEncoded());
            if (!MessageDigest.isEqual(essCertID.getCertHash(), hash)) {
                throw new CapiException(
                        "ESSCertIDv2 certificate hash does not match certID hash",
                        30003);
            }

            // Issuer
            if (essCertID.getIssuerSerial() != null) {
                if (!essCertID.getIssuerSerial().getSerial().getValue()
                        .equals(cert.getSerialNumber())){
                    throw new CapiException(
                            "ESSCertIDv2 certificate serial number does not match certID serial number",
                            30003);
                }

                GeneralName[] names = essCertID.getIssuerSerial().getIssuer()
                        .getNames();
                X500Name issuerName = X500Name.getInstance(ASN1Primitive
                        .fromByteArray(cert.getIssuerX500Principal()
                                .getEncoded()));

                boolean found = false;
                for (int i = 0; i != names.length; i++) {
                    if (names[i].getTagNo() == GeneralName.directoryName){
                        if (X500Name.getInstance(names[i].getName())
                                .equals(issuerName)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    throw new CapiException(
                            "ESSCertIDv2 certificate Issuer Name does not match certID Issuer Name",
                            30003);
                }
            }
        } catch (Exception e) {
            if (e instanceof CapiException) {
                throw new CapiException(e.getMessage(), ((CapiException)e).getErrorCode(), e);
            }
            throw new CapiException(e.getMessage(),
                    3010, e);
        }
    }

}
