package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * A single-message step on the signer certificate.
 */
public abstract class CertificateValidationStep extends SingleValidationStepImpl {

	public CertificateValidationStep() {
		super(ValidationType.CERTIFICATE);
	}
}
