package it.sellatec.ellips.util;

/**
 * A file or directory made by TmpFileUtils.
 */
public class File extends java.io.File {

	private static final long serialVersionUID = 1L;

	public File(String pathname) {
		super(pathname);
	}
}
