package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;

public class ZipParserUtils {
	
	/**
	 * Checks if the content of the handler starts with the ZIP signature "PK".
	 * 
	 * @param handler the input to check, may be null
	 * @return true if the content looks like a ZIP archive
	 */
	public static boolean isZip(InputHandler handler) {
		if (handler == null) {
			return false;
		}
		boolean isZip = false;
		try {
			handler.resetFilter();
			InputStream inputStream = handler.getInputAsNewStream();
			// Only the first two bytes are compared with ASCII "PK". No further archive structure
			// is checked.
			byte[] type = new byte[2];
			//get first bytes 
			int num = inputStream.read(type, 0, type.length);
			// An empty input returns -1 and counts as not a ZIP.
			if (num != -1) {
				String typeStr = new String(type);
				isZip = typeStr.startsWith("PK");
			}
		} catch (IOException e) {
			isZip = false;
		}
		return isZip;
	}

}
