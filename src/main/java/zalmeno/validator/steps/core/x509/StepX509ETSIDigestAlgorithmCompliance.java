/*
 * Sub-step on the signer certificate that grades the digest algorithm of the certificate's
 * signature algorithm, but only for certificates whose notBefore is after the cut-off date in
 * Constants. An unknown algorithm gives an EC0025 error, a forbidden one an EC0026 error, one that
 * isn't recommended an IC0021 info, and a recommended one no message (null).
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

public class StepX509ETSIDigestAlgorithmCompliance extends SingleValidationSubStepImpl {


	public StepX509ETSIDigestAlgorithmCompliance() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		
		if(vcp!=null && vcp.getSignerCertificate()!=null){
			Date notBefore = vcp.getSignerCertificate().getCert().getInternalCert().getNotBefore(); 
			// Certificates issued on or before the cut-off are not checked and yield null.
			if (notBefore.after(Constants.DPCM_AGID_121_2019))
			{
				ASN1ObjectIdentifier sigOID = new ASN1ObjectIdentifier(vcp.getSignerCertificate().getCert().getInternalCert().getSigAlgOID());
				// Maps the signature algorithm OID, for example SHA-256 with RSA, to the OID of
				// its digest, here SHA-256, through BouncyCastle's default finder.
				ASN1ObjectIdentifier digestOID = new DefaultDigestAlgorithmIdentifierFinder().find(new AlgorithmIdentifier(sigOID)).getAlgorithm();
				// Falls back to naming the signature OID when no digest OID is found; the name is
				// then matched against DigestAlgorithm's Java names, and a name with no match
				// gives null.
				String digestName= new DefaultAlgorithmNameFinder().getAlgorithmName(digestOID != null ? digestOID : sigOID);
				DigestAlgorithm digestAlgorithm = DigestAlgorithm.valueFromJavaName(digestName);
				
				
				
				if(digestAlgorithm==null){
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0025_DIGEST_ALGORITHM_NOT_SUPPORTED, digestName);
				} else {
					// Forbidden is checked first, so a forbidden algorithm always gets the error,
					// whatever its recommended flag.
					if(digestAlgorithm.isForbidden()){
						return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN, digestName);
					} else if(!digestAlgorithm.isRecommended()){
						return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0021_ETSI_DIGEST_ALGORITHM_NOT_RECOMMENDED, digestName);
					}
				}
			}
		}
		
		
		return null;
	}

	

}
