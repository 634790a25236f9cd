/*
 * Validates signed documents and single certificates by running pluggable validation steps over a
 * ValidationContextParameters object built for each document, signer or certificate. For a
 * document, each signer, counter-signer and time stamp is processed in a fixed order: its level
 * and verification date are computed, its certificate chain is built, certificate steps run, some
 * issuer errors are copied down, and then signature steps run. Document steps follow, and
 * referenced sub-documents are validated recursively with a date taken from a timestamped signer
 * when there is one. The step lists are loaded and sorted once in the constructor and shared by
 * every call. updateValidationDate reruns the same pipeline on an existing result after clearing
 * the old certificate and signer messages.
 */
package zalmeno.validator;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.CertDbBuilder;
import zalmeno.tsl.CertDbType;
import zalmeno.tsl.sqllite.ArubaCdbManifestValidator;
import zalmeno.tsl.sqllite.ManifestValidator;
import zalmeno.validator.bean.LevelValidation;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.ParserUtils;
import zalmeno.validator.steps.ExtraStepStore;
import zalmeno.validator.steps.MultipleValidationStep;
import zalmeno.validator.steps.SingleValidationStep;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.StepValidationLevel;
import zalmeno.validator.x509status.X509StatusService;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;

public class Validator {
	/**
	 * Default logger; the constructor replaces it only when a non-null logger is passed in.
	 */
	private Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Steps from every ValidationStepStore provider, sorted by their natural order. Each use
	 * filters them by getType into DOCUMENT, SIGNATURE or CERTIFICATE steps.
	 */
	private LinkedList<ValidationStep> validationSteps = new LinkedList<>();
	/**
	 * Steps from ExtraStepStore providers. They run only on unsigned documents in
	 * applyDocumentChecks, without any type or applicability filter.
	 */
	private LinkedList<ValidationStep> extraValidationSteps = new LinkedList<>();

	private ValidatorConfig config = null;
	/**
	 * Certificate database used by buildChain for low signature levels. It is also handed to every
	 * step through the context parameters.
	 */
	private CertDb certDb;

	private X509StatusService statusService;

	/**
	 * Uses ArubaCdbManifestValidator as the manifest validator for the certificate database.
	 */
	public Validator(ValidatorConfig config, Logger logger)
			throws CapiException {
		this(config, logger, new ArubaCdbManifestValidator());

	}

	/**
	 * Steps must be loaded and sorted before any validate call, because every pipeline reads the
	 * two step lists in their stored order.
	 */
	public Validator(ValidatorConfig config, Logger logger,
			ManifestValidator manifestValidator) throws CapiException {
		super();
		this.config = config;

		if (logger != null) {
			this.logger = logger;
		}

		ServiceLoader<ValidationStepStore> loader = ServiceLoader.load(
				ValidationStepStore.class, Validator.class.getClassLoader());

		for (ValidationStepStore store : loader) {
			validationSteps.addAll(store.getSteps());
		}

		try {
			// A failing comparison is only logged, and construction continues with the steps as
			// they were loaded.
			Collections.sort(validationSteps);
		} catch (Throwable e) {
			this.logger.error(e.getMessage());
		}

		// Extra steps are discovered through the class loader of ExtraStepStore, not through
		// Validator's class loader.
		ServiceLoader<ExtraStepStore> extraLoader = ServiceLoader.load(
				ExtraStepStore.class, ExtraStepStore.class.getClassLoader());

		for (ExtraStepStore store : extraLoader) {
			extraValidationSteps.addAll(store.getSteps());
		}

		try {
			Collections.sort(extraValidationSteps);
		} catch (Throwable e) {
			this.logger.error(e.getMessage());
		}

		// If the certdb.file element is absent, new File(null) throws NullPointerException instead
		// of the CapiException below.
		String certDbFile = config.getElement("certdb.file");

		try {
			certDb = CertDbBuilder.get().setFile(new File(certDbFile))
					.setNetworkConfig(this.config.getNetConfiguration())
					.setType(CertDbType.SQLLITE)
					.setManifestValidator(manifestValidator).build();
		} catch (IOException e) {
			// A database that cannot be opened aborts construction with CapiException code 1003.
			throw new CapiException("Unable to initialize the cdb", 1003, e);
		}

		statusService = X509StatusService.getInstance(config, this.logger);

		this.logger.info("validator initialized");
	}

	public ValidatedDocument validate(InputHandler handler,
			ValidationProfile profile, ValidationDate date) {
		return validate(handler, profile, date, null);
	}

	/**
	 * A failure to create the temporary directory is only logged, and parsing then receives a null
	 * directory.
	 */
	public ValidatedDocument validate(InputHandler handler,
			ValidationProfile profile, ValidationDate date,
			EventHandlerSelector selector) {
		it.sellatec.ellips.util.File tempDir = null;
		try {
			tempDir = TmpFileUtils.createTempDirectory("vrf", null);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return validate(ParserUtils.parseDoc(handler, selector,
				config.getNetConfiguration(), config.getTimeZone(), tempDir),
				profile, date);
	}

	/**
	 * A context without document or signature makes isStepApplicable reject every step that
	 * carries a StepContext annotation. So only certificate steps without that annotation, and not
	 * disabled, run here.
	 */
	public ValidatedCertificate validate(Certificate cert,
			ValidationProfile profile, ValidationDate date) {

		boolean certCorrupted = false;

		// The chain is built and the corruption check made only for a certificate without a cached
		// chain. A certificate that already has a chain keeps certCorrupted false.
		if (cert.getValidatedChain() == null) {
			CertChain chain = buildChain(null, cert);

			cert.setValidatedChain(chain);

			// A start entry without a parent has no issuer certificate to test isAltered against.
			if (chain.getStartEntry().getParent() != null) {
				try {
					certCorrupted = cert.isAltered(chain.getStartEntry()
							.getParent().getCert());
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		ValidatedCertificate certRet = ValidatedCertificate.newInstance(cert);
		certRet.setCertCorrupted(certCorrupted);

		ValidationContextParameters params = createContextParameters(null,
				null, certRet, profile, date);

		ValidatedCertificate checkedCert = runCertificateSteps(certRet, params);

		// Copies selected issuer errors onto the certificate after its own steps have run, so that
		// duplicates can be detected.
		if (checkedCert.getIssuer() != null) {
			propagateIssuerMessages(checkedCert, checkedCert.getIssuer(),
					params.getConfig().getMessageFactory(), profile);
		}

		return checkedCert;
	}

	public ValidatedDocument validate(TransientDocument doc,
			ValidationProfile profile, ValidationDate date) {

		return buildDocumentResult(doc, null, profile, date);
	}

	/**
	 * Signers are built before document checks and before sub-documents, because
	 * resolveVerificationDate needs their verification dates.
	 */
	private ValidatedDocument buildDocumentResult(TransientDocument doc,
			ValidatedDocument parent, ValidationProfile profile,
			ValidationDate date) {
		ValidatedDocument result = new ValidatedDocument();
		result.setInternalDocument(doc);
		result.setId(doc.getId());
		result.setSigned(doc.isSigned());

		LinkedList<ValidatedSigner> signers = buildSigners(result, doc, profile,
				date);

		result.setSigners(signers);
		result.setParent(parent);

		applyDocumentChecks(result, doc, doc.getSignerInfo());

		ValidationDate subDocumentDate = resolveVerificationDate(signers, date);

		// Each sub-document is built recursively with this result as its parent. It is then
		// checked a second time using the enclosing document's signer information.
		for (TransientDocument subDoc : doc.getRefsDocs()) {

			ValidatedDocument subResult = buildDocumentResult(subDoc, result,
					profile, subDocumentDate);
			result.addSubResult(subResult);
			applyDocumentChecks(subResult, subDoc, doc.getSignerInfo());
		}

		return result;

	}

	/**
	 * The last signer whose verification date comes from TIMESTAMP wins; otherwise the given date
	 * is returned. Example: if signers A and C have timestamp dates and B does not, C's date is
	 * used. With no signers, the given date is used.
	 */
	private static ValidationDate resolveVerificationDate(
			List<ValidatedSigner> signers, ValidationDate date) {
		ValidationDate ret = date;

		if (signers != null && !signers.isEmpty()) {
			for (ValidatedSigner signer : signers) {
				ValidationDate vd = signer.getVerificationDate();
				if (vd != null && vd.getDateSource() != null
						&& vd.getDateSource().equals(DateSource.TIMESTAMP)) {
					ret = vd;
				}
			}
		}

		return ret;
	}

	/**
	 * Unsigned documents run every extra step once, with no signature. Signed documents run each
	 * DOCUMENT step once per signer information, and none at all when that list is empty.
	 */
	private void applyDocumentChecks(ValidatedDocument res,
			TransientDocument doc, List<SignatureInformation> signerInfo) {
		if (!doc.isSigned()) {
			for (ValidationStep checker : extraValidationSteps) {
				// richiamiamo i checks
				LinkedList<ValidatorMessage> messages = new LinkedList<>();

				// Profile and date are null here, so extra steps get no profile filtering.
				ValidationContextParameters params = createContextParameters(
						doc, null, null, null, null);

				if (checker instanceof SingleValidationStep) {
					ValidatorMessage message = ((SingleValidationStep) checker)
							.check(params);

					if (message != null) {
						messages.add(message);
					}

				} else {
					messages
							.addAll(((MultipleValidationStep) checker)
									.checks(params));
				}

				if (!messages.isEmpty()) {
					res.setMessages(messages);
				}
			}

		} else {
			for (ValidationStep checker : validationSteps) {

				if (checker.getType() == ValidationType.DOCUMENT) {
					// richiamiamo i checks
					LinkedList<ValidatorMessage> messages = new LinkedList<>();
					for (SignatureInformation info : signerInfo) {

						ValidationContextParameters params = createContextParameters(
								doc, info, null, null, null);

						if (checker instanceof SingleValidationStep) {
							ValidatorMessage message = ((SingleValidationStep) checker)
									.check(params);

							if (message != null) {
								messages.add(message);
							}

						} else {
							messages.addAll(((MultipleValidationStep) checker)
									.checks(params));
						}

						if (!messages.isEmpty()) {
							res.setMessages(messages);
						}
					}
				}
			}
		}
	}

	/**
	 * Produces one ValidatedSigner per signer information, in the document's order.
	 */
	private LinkedList<ValidatedSigner> buildSigners(ValidatedDocument result,
			TransientDocument doc, ValidationProfile profile,
			ValidationDate date) {
		LinkedList<ValidatedSigner> signers = new LinkedList<>();

		for (SignatureInformation info : doc.getSignerInfo()) {
			ValidatedSigner signer = buildSigner(result, doc, info, profile, date);
			signers.add(signer);
		}

		return signers;
	}

	private ValidationContextParameters createContextParameters(
			TransientDocument doc, SignatureInformation signatureInformation,
			ValidatedCertificate cert, ValidationProfile profile,
			ValidationDate date) {
		ValidationContextParameters params = new ValidationContextParameters();
		params.setValidator(this);
		params.setConfig(config);
		params.setDoc(doc);
		params.setSignature(signatureInformation);
		params.setCertDB(certDb);
		// When the certificate is null, the signer certificate keeps whatever default
		// ValidationContextParameters has.
		if (cert != null) {
			params.setSignerCertificate(cert);
		}
		params.setTimeZone(config.getTimeZone());
		params.setValidationDate(date);
		params.setProfile(profile);
		return params;
	}

	/**
	 * The order matters. The level check fills the level validation that buildChain reads, and the
	 * chain must be attached before the certificate steps run. Counter-signatures and time stamps
	 * are built recursively as signers with the same document and date.
	 */
	private ValidatedSigner buildSigner(ValidatedDocument result,
			TransientDocument doc, SignatureInformation signatureInformation,
			ValidationProfile profile, ValidationDate date) {

		ValidatedSigner signerRet = new ValidatedSigner();
		signerRet.setContainerFormat(signatureInformation.getContainerFormat());
		signerRet.setFormat(signatureInformation.getFormat());
		signerRet.setRefDocs(signatureInformation.getRefDocs());
		try {
			// Expects signature dates as day/month/year, 24-hour time and a zone name. A parse
			// failure only logs, leaving the signature date unset.
			SimpleDateFormat format = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss zzz");
			format.setTimeZone(Constants.DEFAULT_TIMEZONE);
			signerRet.setSignatureDate(format.parse(signatureInformation
					.getSignatureDate()));
		} catch (ParseException e) {
			logger.error("Signature date parsing error: " + e.getMessage());
		}
		signerRet.setSignerName(signatureInformation.getSignerName());
		signerRet.setSignatureInformation(signatureInformation);

		ValidatedCertificate validatedCertificate = null;

		try {
			// When no certificate matches, or it cannot be parsed, the signer continues with a
			// null certificate. Certificate steps still run but their messages are dropped.
			validatedCertificate = findSignerCertificate(doc,
					signatureInformation);

		} catch (CapiException e1) {

			logger.error("user certificate not found");
		}

		ValidationContextParameters params = createContextParameters(doc,
				signatureInformation, validatedCertificate, profile, date);

		// An already parsed certificate is reused; otherwise the raw content is parsed. Unparsable
		// entries are skipped.
		for (RefCertificate ref : doc.getCerts()) {
			if (ref.getCapiCertificate() == null) {
				try {
					Certificate cert = new Certificate(ref.getContent());
					params.getLstCert().add(cert);

				} catch (CapiException e) {
					logger.error("Errore parsing certificato verrà ignorato");
				}

			} else {
				params.getLstCert().add(ref.getCapiCertificate());
			}
		}

		// Each OCSP response is decoded from DER into a BasicOCSPResp. Any exception skips that
		// response only.
		for (RefOcsp ocsp : doc.getOcspresps()) {
			try {

				BasicOCSPResp basicResponse = new BasicOCSPResp(
						BasicOCSPResponse.getInstance(DERSequence
								.fromByteArray(ocsp.getContent())));
				params.getLstOcsp().add(basicResponse);

			} catch (Exception e) {
				logger.error("Errore parsing ocsp verrà ignorato");

			}
		}

		StepValidationLevel level = new StepValidationLevel();

		// Fills the level validation and the calculated validation date in params, which the
		// following steps read.
		level.check(params);

		if (params.getLevelValidation() != null) {
			signerRet.setLevel(params.getLevelValidation().getLevel());
		} else {
			// With no level validation the signer is reported as BES.
			signerRet.setLevel(SignatureLevel.BES);
		}

		signerRet.setVerificationDate(params.getCalculatedValidationDate());

		// Here the chain is always rebuilt, unlike in updateSignerValidation.
		if (validatedCertificate != null) {
			// teoricamente a questo punto abbiamo la catena valida
			CertChain chain = buildChain(params.getLevelValidation(),
					validatedCertificate.getCert());
			// params holds the same ValidatedCertificate object that was passed to
			// createContextParameters, so this attaches the chain to validatedCertificate's
			// certificate.
			params.getSignerCertificate().getCert().setValidatedChain(chain);

			if (chain.getStartEntry().getParent() != null) {
				try {
					validatedCertificate
							.setCertCorrupted(validatedCertificate
									.getCert()
									.isAltered(
											chain.getStartEntry().getParent()
													.getCert()));
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		ValidatedCertificate checkedCert = runCertificateSteps(validatedCertificate,
				params);

		if (checkedCert != null && checkedCert.getIssuer() != null) {
			propagateIssuerMessages(checkedCert, checkedCert.getIssuer(),
					params.getConfig().getMessageFactory(), profile);
		}

		signerRet.setCert(checkedCert);

		for (ValidationStep checker : validationSteps) {

			if (checker.getType() == ValidationType.SIGNATURE) {
				if (isStepApplicable(checker, params)) {
					LinkedList<ValidatorMessage> messages = new LinkedList<>();

					if (checker instanceof SingleValidationStep) {
						ValidatorMessage message = ((SingleValidationStep) checker)
								.check(params);

						if (message != null) {
							// A single step's message is kept only for ALL_PROFILES or the
							// requested profile. filterMessageByProfile then filters the whole
							// list again.
							if (message.getProfile() == ValidationProfile.ALL_PROFILES
									|| message.getProfile() == profile) {
								messages.add(message);
							}
						}

					} else {
						messages
								.addAll(((MultipleValidationStep) checker)
										.checks(params));
					}

					StepsUtils.filterMessageByProfile(messages, params.getProfile());

					if (!messages.isEmpty()) {
						signerRet.setMessages(messages);
					}
				}
			}
		}

		if (signatureInformation.getCounterSignaturesInformation() != null
				&& !signatureInformation.getCounterSignaturesInformation()
						.isEmpty()) {
			for (SignatureInformation counterInfo : signatureInformation
					.getCounterSignaturesInformation()) {
				// Each counter-signature becomes a nested ValidatedSigner that runs the full
				// pipeline.
				signerRet.addCounterSigner(buildSigner(result, doc, counterInfo,
						profile, date));
			}
		}

		if (signatureInformation.getTimeStampTokens() != null
				&& !signatureInformation.getTimeStampTokens().isEmpty()) {
			for (SignatureInformation timeStampInfo : signatureInformation
					.getTimeStampTokens()) {
				// Time stamp tokens go through the same pipeline and are stored as signers in the
				// time stamp list.
				signerRet.addTimeStamp(buildSigner(result, doc, timeStampInfo,
						profile, date));
			}
		}

		return signerRet;

	}

	/**
	 * Returns the first document certificate whose id equals the signature's refsCertId, or null
	 * when none matches. Unparsable content raises CapiException.
	 */
	private static ValidatedCertificate findSignerCertificate(
			TransientDocument doc, SignatureInformation signatureInformation)
			throws CapiException {
		RefCertificate refCert = null;
		for (RefCertificate cert : doc.getCerts()) {
			if (cert.getId().equals(signatureInformation.getRefsCertId())) {
				refCert = cert;
				break;
			}
		}

		ValidatedCertificate ret = null;
		if (refCert != null) {

			ret = ValidatedCertificate.newInstance(new Certificate(refCert
					.getContent()));
		}

		return ret;
	}

	/**
	 * A StepOrder of 0 disables a step. Without a StepContext an enabled step always applies. With
	 * one, a signature is required, and some listed format must equal the signature's format or be
	 * ALL_SIGNATURE_FORMATS. Example: a step listing only format X is skipped for a signature of
	 * format Y.
	 */
	private static boolean isStepApplicable(ValidationStep step,
			ValidationContextParameters params) {
		StepContext ctx = SingleValidationStepImpl
				.retrieveAnnotationContext(step);
		StepOrder order = SingleValidationStepImpl
				.retrieveAnnotationOrder(step);

		boolean check = false;

		// controllo che non sia disabilitato
		if (order == null || order.order() != 0) {
			if (ctx != null) {
				// controllo che il formato sia coerente con quello della firma
				if (params.getSignature() != null) {
					for (ValidationSignatureFormats format : ctx.formats()) {
						if (format.getFormat() != null
								&& format.getFormat() == params.getSignature()
										.getFormat()) {
							check = true;
						} else if (format.getFormat() == null
								&& format == ValidationSignatureFormats.ALL_SIGNATURE_FORMATS) {
							check = true;
						}

					}
				}
			} else {
				check = true;
			}
		}

		return check;
	}

	/**
	 * Runs the applicable CERTIFICATE steps even when cert is null, but attaches messages only to
	 * a non-null cert. It returns the same object it received.
	 */
	private ValidatedCertificate runCertificateSteps(
			ValidatedCertificate cert, ValidationContextParameters params) {
		for (ValidationStep checker : validationSteps) {

			if (checker.getType() == ValidationType.CERTIFICATE) {
				if (isStepApplicable(checker, params)) {
					LinkedList<ValidatorMessage> messages = new LinkedList<>();
					if (checker instanceof SingleValidationStep) {
						ValidatorMessage message = ((SingleValidationStep) checker)
								.check(params);

						if (message != null) {
							if (message.getProfile() == ValidationProfile.ALL_PROFILES
									|| message.getProfile() == params
											.getProfile()) {
								messages.add(message);
							}
						}

					} else {
						messages
								.addAll(((MultipleValidationStep) checker)
										.checks(params));
					}

					StepsUtils.filterMessageByProfile(messages, params.getProfile());

					if (cert != null && !messages.isEmpty()) {
						cert.setMessages(messages);
					}
				}
			}
		}

		return cert;
	}

	/**
	 * Only the direct issuer is read. Each of the five errors is added at ERROR level for the
	 * given profile, and only if the certificate lacks it, so repeated calls add no duplicates.
	 */
	private static void propagateIssuerMessages(
			ValidatedCertificate validatedCertificate,
			ValidatedCertificate issuer, MessageFactory messageFactory,
			ValidationProfile profile) {
		if (issuer.hasMessage(ValidatorMessageEnum.EC0001_CERT_NOT_VALID)
				&& !validatedCertificate
						.hasMessage(ValidatorMessageEnum.EC0001_CERT_NOT_VALID)) {
			validatedCertificate.addMessage(new ValidatorMessage(
					messageFactory, MessageLevel.ERROR,
					ValidatorMessageEnum.EC0001_CERT_NOT_VALID, profile));
		}

		if (issuer
				.hasMessage(ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID)
				&& !validatedCertificate
						.hasMessage(ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID)) {
			validatedCertificate.addMessage(new ValidatorMessage(
					messageFactory, MessageLevel.ERROR,
					ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID, profile));
		}

		if (issuer.hasMessage(ValidatorMessageEnum.EC0006_CERT_SUSPENDED)
				&& !validatedCertificate
						.hasMessage(ValidatorMessageEnum.EC0006_CERT_SUSPENDED)) {
			validatedCertificate.addMessage(new ValidatorMessage(
					messageFactory, MessageLevel.ERROR,
					ValidatorMessageEnum.EC0006_CERT_SUSPENDED, profile));
		}

		if (issuer.hasMessage(ValidatorMessageEnum.EC0007_CERT_REVOKED)
				&& !validatedCertificate
						.hasMessage(ValidatorMessageEnum.EC0007_CERT_REVOKED)) {
			validatedCertificate.addMessage(new ValidatorMessage(
					messageFactory, MessageLevel.ERROR,
					ValidatorMessageEnum.EC0007_CERT_REVOKED, profile));
		}

		if (issuer
				.hasMessage(ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN)
				&& !validatedCertificate
						.hasMessage(ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN)) {
			validatedCertificate.addMessage(new ValidatorMessage(
					messageFactory, MessageLevel.ERROR,
					ValidatorMessageEnum.EC0026_DIGEST_ALGORITHM_FORBIDDEN,
					profile));
		}
	}

	/**
	 * Reruns signer, document and sub-document checks on an existing result with a new date. The
	 * parsed document kept in the result is reused, and sub-results get a date derived the same
	 * way as in buildDocumentResult.
	 */
	public void updateValidationDate(ValidatedDocument doc,
			ValidationProfile profile, ValidationDate date) {

		for (ValidatedSigner signer : doc.getSigners()) {
			updateSignerValidation(doc, signer, profile, date);
		}

		applyDocumentChecks(doc, doc.getInternalDocument(), doc
				.getInternalDocument().getSignerInfo());

		ValidationDate subDocumentDate = resolveVerificationDate(doc.getSigners(), date);

		for (ValidatedDocument subDoc : doc.getSubResults()) {
			updateValidationDate(subDoc, profile, subDocumentDate);
		}

	}

	/**
	 * Differs from buildSigner: the level, signature date and certificate lookup are not
	 * recomputed, and a cached chain is reused. Old certificate and signer messages are cleared so
	 * only this run's results remain.
	 */
	private void updateSignerValidation(ValidatedDocument doc,
			ValidatedSigner signer, ValidationProfile profile,
			ValidationDate date) {

		ValidatedCertificate validatedCertificate = signer.getCert();

		ValidationContextParameters params = createContextParameters(
				doc.getInternalDocument(), signer.getSignatureInformation(),
				validatedCertificate, profile, date);

		for (RefCertificate ref : doc.getInternalDocument().getCerts()) {
			if (ref.getCapiCertificate() == null) {
				try {
					Certificate cert = new Certificate(ref.getContent());
					params.getLstCert().add(cert);

				} catch (CapiException e) {
					logger.error("Errore parsing certificato verrà ignorato");
				}

			} else {
				params.getLstCert().add(ref.getCapiCertificate());
			}
		}

		for (RefOcsp ocsp : doc.getInternalDocument().getOcspresps()) {
			try {

				BasicOCSPResp basicResponse = new BasicOCSPResp(
						BasicOCSPResponse.getInstance(DERSequence
								.fromByteArray(ocsp.getContent())));
				params.getLstOcsp().add(basicResponse);

			} catch (Exception e) {
				logger.error("Errore parsing ocsp verrà ignorato");

			}
		}

		StepValidationLevel level = new StepValidationLevel();

		level.check(params);
		signer.setVerificationDate(params.getCalculatedValidationDate());

		if (validatedCertificate != null) {
			// Clears the old messages before the certificate steps add new ones.
			validatedCertificate.getMessages().clear();
			// teoricamente a questo punto abbiamo la catena valida
			if (validatedCertificate.getCert().getValidatedChain() == null) {
				CertChain chain = buildChain(params.getLevelValidation(),
						validatedCertificate.getCert());
				params.getSignerCertificate().getCert()
						.setValidatedChain(chain);

				if (chain.getStartEntry().getParent() != null) {
					try {
						validatedCertificate
								.setCertCorrupted(validatedCertificate
										.getCert()
										.isAltered(
												chain.getStartEntry()
														.getParent().getCert()));
					} catch (CapiException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}

		ValidatedCertificate checkedCert = runCertificateSteps(validatedCertificate,
				params);

		if (checkedCert != null && checkedCert.getIssuer() != null) {
			propagateIssuerMessages(checkedCert, checkedCert.getIssuer(), params
					.getConfig().getMessageFactory(), profile);
		}

		// Clears the old signer messages before the signature steps run again.
		signer.getMessages().clear();
		for (ValidationStep checker : validationSteps) {

			if (checker.getType() == ValidationType.SIGNATURE) {
				if (isStepApplicable(checker, params)) {
					LinkedList<ValidatorMessage> messages = new LinkedList<>();

					if (checker instanceof SingleValidationStep) {
						ValidatorMessage message = ((SingleValidationStep) checker)
								.check(params);

						if (message != null) {
							// Unlike buildSigner, there is no per-message profile check here; only
							// filterMessageByProfile filters these messages.
							messages.add(message);
						}

					} else {
						messages
								.addAll(((MultipleValidationStep) checker)
										.checks(params));
					}
					StepsUtils.filterMessageByProfile(messages, params.getProfile());

					if (!messages.isEmpty()) {
						signer.setMessages(messages);
					}
				}
			}
		}

		// Counter-signers and time stamps are refreshed recursively with the same document and
		// date.
		if (signer.getCounterSigners() != null) {
			for (ValidatedSigner counter : signer.getCounterSigners()) {
				updateSignerValidation(doc, counter, profile, date);
			}
		}

		if (signer.getTimeStamps() != null) {
			for (ValidatedSigner ts : signer.getTimeStamps()) {
				updateSignerValidation(doc, ts, profile, date);
			}
		}

	}

	/**
	 * A null level validation, or a level ordered at or below T, takes the chain from the
	 * certificate database. Higher levels use the chain held by the level validation. Example: BES
	 * or T reads the database; a level above T uses getChain.
	 */
	private CertChain buildChain(LevelValidation levelValidation,
			Certificate certificate) {
		CertChain chain;

		if (levelValidation == null
				|| levelValidation.getLevel().compareTo(SignatureLevel.T) <= 0) {
			chain = certDb.retrieveCertificateChain(certificate);

		} else {
			chain = levelValidation.getChain(certificate);
		}
		return chain;
	}

	/**
	 * Exposes the X509StatusService instance obtained during construction.
	 */
	public X509StatusService getStatusService() {
		return statusService;
	}

}
