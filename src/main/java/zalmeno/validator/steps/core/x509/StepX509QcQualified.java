/*
 * Sub-step, added first by StepX509CertificateHasLegalValidity, that reports whether the signer
 * certificate is qualified. It gives an INFO IC0003 message when isCompliant is true and an ERROR
 * EC0004 otherwise, both naming the qualified electronic signature profile, and an EA0002 error
 * when there is no signer certificate.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class StepX509QcQualified extends SingleValidationSubStepImpl {

	public StepX509QcQualified() {
		super(ValidationType.CERTIFICATE);
	}
	
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		if(vcp!=null){
			if(vcp.getSignerCertificate()!=null){
				if(vcp.getSignerCertificate().getCert().isCompliant()){
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0003_CERT_IS_COMPLIANCE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
				}else{
					// This ERROR makes StepX509CertificateHasLegalValidity find an error among its
					// sub-step messages and return EC0001, unless the signer certificate already
					// carries an error.
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0004_CERT_NOT_COMPLIANCE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, this.getClass().getName());
				
				}
			} 
			return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
	}
}
