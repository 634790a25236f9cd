/*
 * Checks that a ValidatorConfig built over a loaded ConfigFile resolves a value starting with @ to
 * the value of the key it names, without the trailing space of the file, returns the caller's
 * default for an absent key, and forgets a key once it is set to null.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.sellatec.vol.utils.ConfigFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatorConfigTest {

	@Test
	void linkedKeyGivesTheLinkedValue(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("rootUpdater.conf");
		Files.writeString(file, "certdb.file = @cdb.location\ncdb.location = TSL/cert.cdb \n");
		ConfigFile configFile = new ConfigFile(file.toString());
		configFile.loadConfigFile();

		ValidatorConfig config = new ValidatorConfig(configFile);

		assertEquals("TSL/cert.cdb", config.getElement("certdb.file"));
		// certdb.pwd is not in the file, so the default passed as the second argument comes back.
		assertEquals("none", config.getElement("certdb.pwd", "none"));

		// a null value clears the key
		config.setElement("crl.behavior", "LDAPONLY");
		config.setElement("crl.behavior", null);
		assertEquals("HTTPFIRST", config.getElement("crl.behavior", "HTTPFIRST"));
	}
}
