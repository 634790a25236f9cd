package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.CertificateValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * step di controllo su un certificato che permette di verificare che quest'ultimo abbia validità legale. Controlla se
 * il certificato è qualificato o meno (conforme a QcStatement)
 */
@StepContext(formats={ValidationSignatureFormats.CADES, ValidationSignatureFormats.PADES, ValidationSignatureFormats.XADES},
profiles={ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE})
@StepOrder(order=40)
public class StepX509CertificateHasLegalValidity extends CertificateValidationStep {

	public StepX509CertificateHasLegalValidity()
	{
		//subSteps che verificano i QcStatement del certificato; il primo indica se il certificato
		// è qualificato ('IC0003') oppure no ('EC0004')
		subSteps.add(new StepX509QcQualified());
		subSteps.add(new StepX509QcLimit());
		subSteps.add(new StepX509QcRetention());
		subSteps.add(new StepX509QcSSCD());
		subSteps.add(new StepX509QcPDS());
		subSteps.add(new StepX509QcStatementType());
	}


	// Combines the QcStatement substep results: an error already on the signer certificate
	// suppresses any message, a substep error gives EC0001, otherwise the worst substep level is
	// reported.
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subStepMessages, ValidationContextParameters vcp) {

		if (vcp != null) {
			if (vcp.getSignerCertificate() != null) {
				MessageLevel signerCertMaxLevel = StepsUtils.retrieveWorstLevel(vcp.getSignerCertificate().getMessages());
				MessageLevel substepMaxLevel =  StepsUtils.retrieveWorstLevel(subStepMessages);
				if (signerCertMaxLevel == MessageLevel.ERROR) {
					return null; //non aggiungo messaggi; l'errore è già stato notificato
				}
				
				if (substepMaxLevel== MessageLevel.ERROR) {
					//il certificato presenta una segnalazione di errore tra le sottovalidazioni
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, 
							ValidatorMessageEnum.EC0001_CERT_NOT_VALID);
				}
				//il certificato non presenta segnalazioni di errori tra le sottovalidazioni.
				//restituisco un messaggio informativo coerente con il massimo messaggio di livello 
				//ottenuto dalle sottovalidazioni

				if (vcp.getProfile()==ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE) {

					// The qualified profile reports legal validity (IC0001); any other profile,
					// such as the graphometric one this step also runs for, reports profile
					// validity (IC0019). Both use the worst substep level, e.g. INFO when every
					// substep gave INFO.
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), substepMaxLevel, 
							ValidatorMessageEnum.IC0001_CERT_HAS_LEGAL_VALIDITY);
				} else {
					return new ValidatorMessage(vcp.getConfig().getMessageFactory(), substepMaxLevel, 
							ValidatorMessageEnum.IC0019_CERT_IS_VALID_FOR_PROFILE);
				}

			}
			// A missing signer certificate gives the unmanaged error EA0002 with this class name.
			return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
	}

}
