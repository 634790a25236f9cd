import zalmeno.validator.Validator;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.ValidatedBean;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.StreamInputHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/**
 * Validates a time-stamp response (or any file) with the library's Validator and prints its signers
 * and messages. The config file needs at least certdb.file, the certificate database the updater
 * fills; language (EN, DE or IT) chooses the language of the messages. The documents after the
 * file are the candidates for the document that the time stamp covers.
 *
 * java -cp "target/classes:target/dependency/*" examples/ValidateTimeStamp.java <config> <file.tsr> <document>...
 */
public class ValidateTimeStamp {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ValidateTimeStamp <config> <file.tsr> <document>...");
			System.exit(2);
		}
		ValidatorConfig config = new ValidatorConfig(args[0]);
		config.loadConfigFile();
		Validator validator = new Validator(config, null);

		List<String> documents = Arrays.asList(args).subList(2, args.length);
		EventHandlerSelectorWithMatcher selector = new EventHandlerSelectorWithMatcher() {
			public InputHandler selectHandler() {
				return documents.isEmpty() ? null : open(documents.get(0));
			}

			public InputHandler selectHandler(FileSignatureMatcher matcher, String name) {
				for (String document : documents) {
					if (matcher.match(open(document))) {
						return open(document);
					}
				}
				return selectHandler();
			}
		};

		try (ValidatedDocument result = validator.validate(open(args[1]), ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE,
				null, selector)) {
			print(result, "");
		}
	}

	static void print(ValidatedDocument document, String indent) {
		System.out.println(indent + "document " + document.getId() + (document.isSigned() ? ", signed" : ", not signed")
				+ (document.isOverAllOk() ? ", ok" : ", not ok"));
		printMessages(document, indent + "  ");
		for (ValidatedSigner signer : document.getSigners()) {
			System.out.println(indent + "  signer " + signer.getSignerName() + ", " + signer.getFormat() + ", "
					+ signer.getLevel() + ", date " + signer.getSignatureDate());
			printMessages(signer, indent + "    ");
			if (signer.getCert() != null) {
				System.out.println(indent + "    certificate " + signer.getCert().getCertSubject());
				printMessages(signer.getCert(), indent + "      ");
			}
		}
		for (ValidatedDocument subResult : document.getSubResults()) {
			print(subResult, indent + "  ");
		}
	}

	static void printMessages(ValidatedBean bean, String indent) {
		for (ValidatorMessage message : bean.getMessages()) {
			System.out.println(indent + message.getLevel() + " " + message.getCode() + " " + message.getMessage());
		}
	}

	static InputHandler open(String file) {
		try {
			return new StreamInputHandler(new FileInputStream(file), file.substring(file.lastIndexOf('/') + 1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
