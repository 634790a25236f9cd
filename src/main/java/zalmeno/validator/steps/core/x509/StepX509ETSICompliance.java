package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;
import java.util.List;

/**
 * ETSI compliance of the signer certificate: the digest algorithm of its signature and the length
 * of its key. It reports the messages of those two sub steps, before StepX509CertificateHasLegalValidity
 * (order 40) so that an error here is already on the certificate there.
 */
@StepOrder(order = 30)
public class StepX509ETSICompliance extends MultipleValidationSubStepImpl {

	public StepX509ETSICompliance() {
		super(ValidationType.CERTIFICATE);
		subSteps.add(new StepX509ETSIDigestAlgorithmCompliance());
		subSteps.add(new StepX509ETSIKeyLengthCompliance());
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> partialMessages, ValidationContextParameters vcp) {
		return partialMessages;
	}
}
