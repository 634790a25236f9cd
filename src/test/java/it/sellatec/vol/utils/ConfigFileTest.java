/*
 * Saves settings through one ConfigFile instance and reads them back through a second one on the
 * same temporary path, after an explicit loadConfigFile.
 */
package it.sellatec.vol.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

	/**
	 * The test expects the value trimmed on reading, a missing key to give the passed default,
	 * TRUE to read as true and yes to read as false even with a true default.
	 */
	@Test
	void savedSettingsLoadBack(@TempDir Path dir) throws Exception {
		String path = dir.resolve("rootUpdater.conf").toString();
		ConfigFile written = new ConfigFile(path);
		written.setElement("homeFolder", " TSL ");
		written.setElement("consoleAppender", "TRUE");
		written.setElement("forceUpdate", "yes");
		written.saveConfigFile();

		ConfigFile read = new ConfigFile(path);
		read.loadConfigFile();
		assertEquals("TSL", read.getElement("homeFolder", null));
		assertEquals("INFO", read.getElement("level", "INFO"));
		assertTrue(read.getBinElement("consoleAppender", false));
		assertFalse(read.getBinElement("forceUpdate", true));
		assertTrue(read.getBinElement("printTSLEndpoints", true));
	}
}
