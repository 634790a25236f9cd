/*
 * Reads the QcType statement of the signer certificate and reports, under the qualified signature
 * profile, whether it is meant for signatures or seals, listing the types found; it runs as a sub
 * step of another step.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

public class StepX509QcStatementType extends SingleValidationSubStepImpl {

	public StepX509QcStatementType() {
		super(ValidationType.CERTIFICATE);
	}

	/**
	 * QcType (ETSI EN 319 412-5): a certificate for electronic signatures (esign) or seals (eseal)
	 * gives INFO IC0048 with its types; one only for websites (web), or an unreadable type list,
	 * gives ERROR EC0049. Without the statement there is no message.
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> vmList, ValidationContextParameters vcp) {
		// A missing context or signer certificate gives an unmanaged error naming this class; with
		// no context, the factory passed is null.
		if (vcp == null || vcp.getSignerCertificate() == null) {
			return new ValidatorMessage(vcp == null ? null : vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		QCStatement statement = StepsUtils.retrieveQcStatement(vcp.getSignerCertificate().getCert().getInternalCert(), ETSIQCObjectIdentifiers.id_etsi_qcs_QcType);
		if (statement == null) {
			return null;
		}
		try {
			List<String> types = new LinkedList<String>();
			boolean forSignature = false;
			// A statementInfo that is missing or not a SEQUENCE throws here and gives EC0049.
			for (ASN1Encodable element : ASN1Sequence.getInstance(statement.getStatementInfo())) {
				// An element that is not an object identifier throws, so one bad entry turns the
				// whole result into EC0049.
				ASN1ObjectIdentifier type = ASN1ObjectIdentifier.getInstance(element);
				if (ETSIQCObjectIdentifiers.id_etsi_qct_esign.equals(type)) {
					types.add("esign");
					forSignature = true;
				} else if (ETSIQCObjectIdentifiers.id_etsi_qct_eseal.equals(type)) {
					types.add("eseal");
					forSignature = true;
				} else if (ETSIQCObjectIdentifiers.id_etsi_qct_web.equals(type)) {
					types.add("web");
				} else {
					// Unknown types are listed by their dotted identifier.
					types.add(type.getId());
				}
			}
			// One esign or eseal type is enough: web followed by esign gives INFO "web, esign",
			// while web alone or an empty list gives the error.
			if (forSignature) {
				return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0048_QC_TYPE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, String.join(", ", types));
			}
		} catch (RuntimeException e) {
			logger.debug(e.getMessage());
		}
		// Also reached when any step in the try throws.
		return new ValidatorMessage(vcp.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0049_QC_TYPE_NOT_FOR_SIGNATURE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
	}
}
