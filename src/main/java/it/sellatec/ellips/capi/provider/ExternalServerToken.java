/*
 * Presents a remote signing service as a token by forwarding session, certificate, public-key,
 * signing, listing and existence calls to a replaceable ExternalServerHelper. Most PIN,
 * key-generation, storage, import/export and decryption calls are rejected with CapiException code
 * 1004, and a few with UnsupportedOperationException. getPrivateKey builds a key handle from the
 * helper's certificate and binds it to this token. The certification-request methods sign through
 * the Sellatec provider and return a PKCS#10 structure or PEM text. The helper field is the only
 * mutable state, and setCurrent_helper changes which backend all later delegated calls reach.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class ExternalServerToken extends TokenSpi {

	private static Logger log = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);
	public static final String TOKEN_RS = "ExternServerToken";
	/**
	 * Read on every delegated call rather than captured, so a helper installed through
	 * setCurrent_helper takes effect for all later calls; until then a DummyExternalServerHelper
	 * instance answers them.
	 */
	private ExternalServerHelper helper = new DummyExternalServerHelper();

	/**
	 * Bounds-checks before indexing, so a short array yields null instead of throwing: with a
	 * length-3 array and index 3, the test 3 >= 4 fails and null is returned.
	 */
	private static String elementOrNull(String[] array, int index) {
		return (array.length >= index + 1 && array[index] != null) ? array[index] : null;
	}

	/**
	 * The params array is ignored; initialisation only passes this token to the inherited
	 * initProviders.
	 */
	public void initializeLib(String[] params) throws CapiException {
		initProviders(this);
	}

	/**
	 * tokenSoftSia is only logged; behaviour is identical to the one-argument overload.
	 */
	public void initializeLib(String[] params, boolean tokenSoftSia) throws CapiException {
		log.debug("initializeLib() with tokenSoftSia parameter");
		this.initializeLib(params);
	}

	/**
	 * A CapiException from closeSession is logged at debug level and swallowed, so finalisation
	 * never propagates a session error to the caller.
	 */
	@Override
	public void finalizeLib() {
		try {
			closeSession();
		} catch (CapiException ex) {
			log.debug("Error closing session: " + ex.getMessage());
		}
	}

	/**
	 * Fixed nine-slot description; slots 1, 5 and 7 are deliberately empty strings rather than
	 * null.
	 */
	public String[] getLibInfo() {
		String info[] = new String[9];
		info[0] = "External Server Token";
		info[1] = "";
		info[2] = "Ellips Remote Signature Token";
		info[3] = "1.0";
		info[4] = "Example Vendor";
		info[5] = "";
		info[6] = "Example Vendor";
		info[7] = "";
		info[8] = "Example Vendor";

		return info;
	}

	public String getLibName() {
		return null;
	}

	/**
	 * Always reports presence because there is no physical device to detect.
	 */
	public boolean isTokenInserted() throws CapiException {
		return true;
	}

	public String getLabel() throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support retrieving key's information",
				1004);
	}

	/**
	 * A fixed serial is returned for every instance.
	 */
	public String getSerialNumber() throws CapiException {
		return "0";
	}

	/**
	 * -1 is returned as the free-space figure.
	 */
	public long getFreeSpace() throws CapiException {
		return -1;
	}

	public void changePIN(String oldPin, String newPin) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PIN changing",
				1004);
	}

	public void changePUK(String oldPuk, String newPuk) throws CapiException {
		throw new CapiException("Remote Signature doesn't support PUK changing",
				1004);
	}

	/**
	 * These RSA bounds are only reported; nothing in this class checks a key length against them.
	 */
	public long getMaxRSAKeyLength() throws CapiException {
		return 2048;
	}

	public long getMinRSAKeyLength() throws CapiException {
		return 768;
	}

	public void unblockPIN(String puk, String newPin) throws CapiException {
		throw new CapiException("Remote Signature doesn't support unblocking",
				1004);
	}

	/**
	 * Reported PIN bounds are 0 to 100 characters, and the PIN passed to openSession is not
	 * checked against them here.
	 */
	public long getMaxPINLen() throws CapiException {
		return 100;
	}

	public long getMinPINLen() throws CapiException {
		return 0;
	}

	/**
	 * Only this two-argument form reaches the helper; the slot-based and authentication-path
	 * variants below always throw.
	 */
	public void openSession(boolean rw, String pin) throws CapiException {
		helper.openSession(rw, pin);
	}

	public void openSession(boolean rw, String pin, int slotId) throws CapiException {
		throw new CapiException(
				"openSession not supported with slot information", 1004);
	}

	public void openSessionAuthPath(boolean pin) throws CapiException {
		throw new CapiException("authentication path not supported", 1004);
	}

	/**
	 * Intentionally empty: a public session needs no action from this token.
	 */
	public void openPublicSession() throws CapiException {
	}

	@Override
	public void closeSession() throws CapiException {	
		helper.closeSession();
	}

	public boolean isSessionOpen() throws CapiException {
		return helper.isSessionOpen();
	}

	public byte[] getData(String id) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support exporting certificates", 1004);
	}

	public void setData(String id, byte data[], int dataType)
			throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support storing genric data", 1004);
	}

	/**
	 * The returned string is treated by getPrivateKey as Base64-encoded certificate data, and null
	 * is read as no certificate for that id.
	 */
	@Override
	public String getCert(String id) throws CapiException {
		return helper.getCert(id);
	}

	public void setCert(String id, byte cert[], int certType, boolean isTP)
			throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support setting certificates into the token",
				1004);
	}

	public String installCertificate(it.sellatec.ellips.capi.core.Certificate cert)
			throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support install certificates into the token",
				1004);
	}

	public boolean canImport() {
		return false;
	}

	public boolean canExport(String id) {
		return false;
	}

	public int canUnblock() {
		return 0;
	}

	public void genKeyPair(String algo, int usage, int bits, int expires)
			throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support generating key pair", 1004);
	}

	public void genKeyPair(String id, KeyAlgo keyAlgo, int keyUsage,
			int keyLength, int validityDays) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support generating key pair", 1004);
	}

	public String impCred(String id, PrivateKey credential, int type,
			int validityDays) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support importing credentials", 1004);
	}

	public PrivateKey expCred(String id) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support exporting a PrivateKey", 1004);
	}

	public PublicKey getPublicKey(String id) throws CapiException {
		return helper.getPublicKey(id);
	}

	/**
	 * Trace: getCert(id) returns null, so this returns null. Otherwise the text is Base64-decoded,
	 * parsed, and its public key cast to RSAPublicKey, so a non-RSA certificate fails with
	 * ClassCastException. The handle carries only the id and public key, with this token set as
	 * its crypto device.
	 */
	public PrivateKey getPrivateKey(String id) throws CapiException {

		String encodedCert;
		if ((encodedCert = getCert(id)) != null) {
			it.sellatec.ellips.capi.core.Certificate cert = new it.sellatec.ellips.capi.core.Certificate(
					Base64.decode(encodedCert));
			Sellatec_PrivateKey pk = new Sellatec_PrivateKey(id);
			pk.setPublicInfo((RSAPublicKey) cert.getInternalCert()
					.getPublicKey());
			pk.setCryptoDev(this);
			return pk;
		} else {
			return null;
		}
	}

	public void instCert(String name, it.sellatec.ellips.capi.core.Certificate cert, boolean override,
			boolean exportable) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support installing certificates", 1004);
	}

	public int getKeyUsage(String id, boolean onlyPublic) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support retrieving key's information",
				1004);
	}

	public int getKeyLength(String id) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support retrieving key's information",
				1004);
	}

	public byte[] doSign(byte[] data, String credId, int padding)
			throws CapiException {
		return helper.doSign(data, credId, padding);
	}

	public byte[] doDecrypt(byte[] data, String credId, int padding)
			throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support the Decrypt functionality",
				1004);
	}

	public String[] listObjects(String obj, byte type) throws CapiException {
		return helper.listObjects(obj, type);
	}

	public void deleteObject(String id) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support storing objects", 1004);
	}

	/**
	 * Returns type 2 for any id without asking the helper.
	 */
	public byte getObjectType(String id) throws CapiException {
		return 2;
	}

	/**
	 * Labels and ids are the same string here.
	 */
	public String getObjectID(String label) throws CapiException {
		return label;
	}

	public int getObjectSize(String id) throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support storing objects", 1004);
	}

	public void renameObject(String oldId, String newId, int objectType)
			throws CapiException {
		throw new CapiException(
				"Remote Signature doesn't support storing objects", 1004);
	}

	/**
	 * Unlike the other setCert overload, this one silently accepts and discards the call.
	 */
	public void setCert(String id, Certificate cert, int certType,
			byte lastPin[], boolean isCopy) throws CapiException {
	}

	/**
	 * Does nothing and never throws.
	 */
	public void setCkaId(String id, String ckaId, byte idb[])
			throws CapiException {
	}

	public boolean exist(String id) throws CapiException {
		return helper.exist(id);
	}

	/**
	 * Joins the third and fourth parameters with "@". For example, {"a","b","user","host"} gives
	 * "user@host", while {"a"} gives "null@null" because string concatenation renders null as
	 * "null".
	 */
	public String generateID(String[] params) {
		return elementOrNull(params, 2) + "@" + elementOrNull(params, 3);
	}

	public ExternalServerHelper getCurrent_helper() {
		return helper;
	}

	
	public void setCurrent_helper(ExternalServerHelper helper) {
		this.helper = helper;
	}
	/**
	 * Subject and public key are checked up front. The request info carries no attributes.
	 * Failures while encoding the key or the to-be-signed info become IllegalArgumentException,
	 * while errors from Signature.getInstance, initSign or sign propagate unchanged.
	 */
	public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey publicKey, PrivateKey privateKey) throws Exception {
        if (subject == null) {
        	throw new IllegalArgumentException("subject must not be null");
        }
        if (publicKey == null) {
        	throw new IllegalArgumentException("public key must not be null");
        }
        SubjectPublicKeyInfo subjPubKeyInfo;
        CertificationRequestInfo requestInfo;
        try {	        	
            // Re-parses the key's own encoding as SubjectPublicKeyInfo, so a key whose getEncoded
            // is not X.509 SubjectPublicKeyInfo ends in the "can't encode public key" error.
            subjPubKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        	requestInfo = new CertificationRequestInfo(subject, subjPubKeyInfo, null);       
        } catch (Exception e) {
        	throw new IllegalArgumentException("can't encode public key");
        }
        // Signs through the Sellatec provider, so privateKey can be a token-bound key as returned
        // by getPrivateKey.
        Signature sig = Signature.getInstance("SHA1withRSA",SellatecSingleton.getSellatecProvider());
        sig.initSign(privateKey);
        try {
            sig.update(requestInfo.getEncoded("DER"));           
        } catch (Exception e) {
        	throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
        }
        // A second info is built from the same subject and key info with no attributes, so its DER
        // matches the bytes that were signed above.
        CertificationRequestInfo info = new CertificationRequestInfo(
                subject, subjPubKeyInfo, null);

        // The algorithm identifier has explicit NULL parameters and names SHA-1 with RSA, matching
        // the "SHA1withRSA" signature computed above.
        AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
        DERBitString bits = new DERBitString(sig.sign());
        return new CertificationRequest(info, sigAlgId, bits);
    }

	/**
	 * The TokenParameters argument is ignored, just as params is in the array overload.
	 */
	public void initializeLib(TokenParameters parameter) throws CapiException {
		initProviders(this);
	}

	/**
	 * Reports that extended authentication is not required; calling openSessionWithExtendedAuth
	 * anyway throws an unchecked exception.
	 */
	public boolean requiredExtendedAuth() {
		return false;
	}

	public RecoverySessionCredential openSessionWithExtendedAuth(boolean handling, String sessionPasswd, ExtendedCredentials extendedCredentials) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	/**
	 * The name is resolved through Security.getProvider, which yields null for a provider that is
	 * not registered.
	 */
	public String certReq(X500Name subject, PublicKey publicKey, PrivateKey privateKey, String sigProvider) throws CapiException {		
		return certReq(subject, publicKey, privateKey, Security.getProvider(sigProvider));		
	}

	/**
	 * Both keys come from this token, so the private key is the handle from getPrivateKey; if no
	 * certificate exists for keyId, that handle is null.
	 */
	public String certReq(String keyId, X500Name subject) throws CapiException {
		return certReq(subject, getPublicKey(keyId), getPrivateKey(keyId), ProvUtils.sellatecProvider);
	}
	/**
	 * Builds a SHA1-with-RSA PKCS#10 request and returns it as PEM text. Signing always uses the
	 * SellatecSingleton provider, whatever sigProvider is.
	 */
	public String certReq(X500Name principal, PublicKey pubKey,
			PrivateKey privKey, Provider sigProvider) throws CapiException {
		// Assigned only inside the try, but every catch below throws, so req is always set when
		// the PEM step runs.
		PKCS10CertificationRequest req;
		try {
			log.debug("creating and signing certreq...");
			// A null principal raises NullPointerException here, which the generic catch turns
			// into CapiException 1003.
			log.debug("subject: " + principal.toString());
			try {
				JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(principal, pubKey);
				req = builder.build(new JcaContentSignerBuilder("SHA1WithRSAEncryption").setProvider(SellatecSingleton.getSellatecProvider()).build(privKey));
			} catch (Exception ex) {
				// The rethrow hands every builder failure, unchanged, to the outer catches, which
				// map it.
				throw ex;
			}
			log.debug("certRequest ok");

		} catch (java.lang.IllegalStateException ex) {
			log.debug(ex.getMessage(), ex);

			throw new CapiException("IllegalStateException", 1003);
		} catch (Exception ex) {
			log.debug(ex.getMessage(), ex);

			throw new CapiException("NoSuchProviderException", 1003);
		}
		// save the PEM request in a string
		try {
			// The writer is closed before the buffer is read, so everything PEMWriter buffered has
			// reached the StringWriter.
			StringWriter sw = new StringWriter();
			PEMWriter pemWriter = new PEMWriter(sw);
			pemWriter.writeObject(req);
			pemWriter.close();
			return new String(sw.getBuffer());

		} catch (Exception ex) {
			log.debug(ex.getMessage(), ex);

			throw new CapiException("Exception saving PEM certificate Requet",
					1003);
		}
	}

	/**
	 * Unlike the CapiException 1004 rejections elsewhere, this throws an unchecked exception that
	 * callers catching only CapiException will not handle.
	 */
	public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keyLength, String subject, GeneralNames[] sans, String nickName) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Token reset is also rejected with an unchecked exception rather than a CapiException.
	 */
	public void resetToken(String puk) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
