package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * XmlParserUtils is an utility class to ease the development on XML parsing
 *
 */
public class XmlParserUtils {

	/** The logger. */
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Checks if provided InputHandler carries an XML content
	 * 
	 * @param handler the input to check, may be null
	 * @return true if the content is XML
	 */
	public static boolean isXML(InputHandler handler) {
		if (handler == null) {
			return false;
		}
		boolean isXML;
		// Only a fatal error ends the parse. Warnings and recoverable errors are just logged, so a
		// well-formed document that fails validation still counts as XML.
		try {
			handler.resetFilter();
			InputStream inputStream = handler.getInputAsNewStream();
			// if inputStream is not an XML an exception will be thrown updating isXML
			// value
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With DOCTYPE disallowed, any document that declares one fails the parse and is
			// decided by the temporary-file check below.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new ErrorHandler() {
				@Override
				public final void warning(SAXParseException e) throws SAXException {
					logger.debug(e.getMessage(), e);
				}

				@Override
				public final void error(SAXParseException e) throws SAXException {
					logger.warn(e.getMessage(), e);
				}

				@Override
				public final void fatalError(SAXParseException e) throws SAXException {
					logger.warn(e.getMessage(), e);
					throw e;
				}
			});
			db.parse(inputStream);
			isXML = true;
		} catch (SAXException saxException) {
			// copy the input into a temporary file and check it again from there
			FileOutputStream fileOutputStream = null;
			// The streams are closed and the file deleted in finally even when copying fails. An
			// IOException during the copy yields false.
			FileInputStream fileInputStream = null;
			File tmpFile = null;
			try {
				InputStream inputStream = handler.getInputAsNewStream();
				tmpFile = TmpFileUtils.createTempFile("inputStream", ".tmp");
				fileOutputStream = new FileOutputStream(tmpFile);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
					fileOutputStream.write(buffer, 0, read);
				}
				fileOutputStream.flush();
				fileInputStream = new FileInputStream(tmpFile);
				isXML = Utils.checkXml(fileInputStream);
			} catch (IOException e1) {
				isXML = false;
			} finally {
				try {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
				}
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
				}
				if (tmpFile != null)
					tmpFile.delete();
			}
		} catch (ParserConfigurationException | IOException ex) {
			// An unsupported parser feature ends the check with false, without trying the
			// temporary-file check.
			isXML = false;
		}
		return isXML;
	}

}
