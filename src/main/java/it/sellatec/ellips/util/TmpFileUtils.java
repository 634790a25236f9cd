package it.sellatec.ellips.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Temporary files and directories, made in the system temporary directory unless a parent is
 * given. The caller deletes them.
 */
public class TmpFileUtils {

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return new File(Files.createTempFile(prefix, suffix).toString());
	}

	/**
	 * @param parent the directory to create it in; null for the system temporary directory
	 */
	public static File createTempDirectory(String prefix, java.io.File parent) throws IOException {
		Path dir = parent == null ? Files.createTempDirectory(prefix)
				: Files.createTempDirectory(parent.toPath(), prefix);
		return new File(dir.toString());
	}
}
