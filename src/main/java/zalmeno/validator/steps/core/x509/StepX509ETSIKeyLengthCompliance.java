/*
 * Sub-step that, for signer certificates whose notBefore is after the cut-off date in Constants,
 * compares the public key length with a minimum of 256 bits for EC keys and 2048 for any other
 * algorithm. A shorter key gives an IC0023 info message; otherwise the step returns null.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class StepX509ETSIKeyLengthCompliance extends SingleValidationSubStepImpl {

	public StepX509ETSIKeyLengthCompliance() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		if(vcp!=null && vcp.getSignerCertificate()!=null){
			Date notBefore = vcp.getSignerCertificate().getCert().getInternalCert().getNotBefore(); 
			if(notBefore.after(Constants.DPCM_AGID_121_2019))
			{
				String keyAlgorithm = vcp.getSignerCertificate().getCert().getPublicKey().getAlgorithm();

				if(keyAlgorithm!=null){
					int requiredKeySize=0;
					// The algorithm name is compared ignoring case. An RSA key of 1024 bits gives
					// 1024 < 2048 and the info message, while a 384-bit EC key passes.
					if(keyAlgorithm.equalsIgnoreCase("EC"))
						requiredKeySize=256;
					else //in tutti gli altri casi 2048
						requiredKeySize=2048;
					
					int keyLength = vcp.getSignerCertificate().getCert().getKeyLength();
					if(keyLength < requiredKeySize){
						return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0023_ETSI_KEY_LENGTH_NOT_RECOMMENDED);
					}
				}
			}
		}
		return null;
	}

	

}
