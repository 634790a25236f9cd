package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

/**
 * Helpers shared by the validation steps.
 */
public class StepsUtils {

	/**
	 * @return ERROR if a message is an error, else WARNING if one is a warning, else INFO (also
	 *         for an empty list)
	 */
	public static MessageLevel retrieveWorstLevel(List<ValidatorMessage> messages) {
		MessageLevel worst = MessageLevel.INFO;
		for (ValidatorMessage message : messages) {
			if (message.getLevel() == MessageLevel.ERROR) {
				return MessageLevel.ERROR;
			}
			if (message.getLevel() == MessageLevel.WARNING) {
				worst = MessageLevel.WARNING;
			}
		}
		return worst;
	}

	/**
	 * Removes, in place, the messages that are neither for all profiles nor for the given one.
	 */
	public static void filterMessageByProfile(LinkedList<ValidatorMessage> messages, ValidationProfile profile) {
		for (Iterator<ValidatorMessage> it = messages.iterator(); it.hasNext();) {
			ValidationProfile messageProfile = it.next().getProfile();
			if (messageProfile != ValidationProfile.ALL_PROFILES && messageProfile != profile) {
				it.remove();
			}
		}
	}

	/**
	 * @return the certificate's QC statement with the given id (ETSI EN 319 412-5), or null when
	 *         the certificate has none or its QC statements extension cannot be read
	 */
	public static QCStatement retrieveQcStatement(X509Certificate cert, ASN1ObjectIdentifier statementId) {
		byte[] extension = cert.getExtensionValue(Extension.qCStatements.getId());
		if (extension == null) {
			return null;
		}
		try {
			for (ASN1Encodable statement : ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).getOctets())) {
				QCStatement qcStatement = QCStatement.getInstance(statement);
				if (statementId.equals(qcStatement.getStatementId())) {
					return qcStatement;
				}
			}
		} catch (RuntimeException e) {
			// an unreadable extension counts as none; StepX509QcQualified reports it as not qualified
		}
		return null;
	}
}
