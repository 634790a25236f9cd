/*
 * Checks that the signer certificate was inside its validity period at a reference date, and sets
 * that date in the shared parameters the first time it runs. On that first run the date is the
 * caller's validation date if one was given, otherwise the current system time, and the choice is
 * stored with its source. Later runs reuse the stored date and report which source it came from.
 * The outcome is written onto the signer certificate, with an error message added when the date
 * falls outside the period or when there is no signer certificate.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@StepOrder(order = 10)
public class StepX509ValidationTime extends MultipleValidationSubStepImpl {

	public StepX509ValidationTime() {

		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> messages, ValidationContextParameters params) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		dateFormat.setTimeZone(params.getTimeZone());

		// prepara lista risultati
		List<ValidatorMessage> listaMsg = new LinkedList<ValidatorMessage>();

		if(params != null) {
			if(params.getSignerCertificate() != null) {

				// se non è già stata calcolata viene scelta la data di riferimento
				if(params.getCalculatedValidationDate() == null) {
					// se non viene passata una data alla validazione si usa la data di sistema
					if(params.getValidationDate() == null) {
						// Storing the date in params fixes the reference instant, so a later pass
						// takes the else branch and reuses it instead of reading the clock again.
						params.setCalculatedValidationDate(new ValidationDate(new Date(), DateSource.SYSTEM));
						listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0011_CERT_VALIDATION_SYSTEM_DATE, params.getCalculatedValidationDate().getDate()));
					} else {
						// data passata per la validazione
						params.setCalculatedValidationDate(new ValidationDate(params.getValidationDate().getDate(), DateSource.CUSTOM));
						listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0012_CERT_VALIDATION_CUSTOM_DATE, params.getCalculatedValidationDate().getDate()));
					}				
				} else {
					// The three source checks are independent ifs, so a source other than SYSTEM,
					// CUSTOM or TIMESTAMP adds no info message.
					if(params.getCalculatedValidationDate().getDateSource() == DateSource.SYSTEM) {
						listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0011_CERT_VALIDATION_SYSTEM_DATE, params.getCalculatedValidationDate().getDate()));
						// Only the SYSTEM case also reports the signature's own date, so
						// params.getSignature() must be non-null here.
						listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0016_CERT_VALIDATION, params.getSignature().getSignatureDate()));
					}
					if(params.getCalculatedValidationDate().getDateSource() == DateSource.CUSTOM) {
						listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0012_CERT_VALIDATION_CUSTOM_DATE, params.getCalculatedValidationDate().getDate()));
					}
					if(params.getCalculatedValidationDate().getDateSource() == DateSource.TIMESTAMP) {
						listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0013_CERT_VALIDATION_TIMESTAMP_DATE, params.getCalculatedValidationDate().getDate()));
					}
				}
				// The certificate must be valid at the validation date.
				Date date = params.getCalculatedValidationDate().getDate();
				X509Certificate cert = params.getSignerCertificate().getCert().getInternalCert();
				// Both bounds are inclusive: a date equal to notBefore or notAfter counts as
				// valid. For example, if the date and notAfter are the same instant, after() is
				// false and the check passes.
				boolean timeValid = !date.before(cert.getNotBefore()) && !date.after(cert.getNotAfter());
				// The flag is set in both outcomes, so a value left by an earlier run is always
				// overwritten.
				params.getSignerCertificate().setCertTimeValid(timeValid);
				if (!timeValid) {
					listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));
				}
			} else {
				listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0008_NOSIGNERCERTIFICATE));
			}
		} else {
			listaMsg.add(new ValidatorMessage(params.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
		}

		// Returns only the messages built during this call.
		return listaMsg;
	}

}
