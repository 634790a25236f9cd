package it.sellatec.ellips.capi.xml.utils;

import javax.xml.crypto.dsig.XMLSignatureFactory;

/**
 * XML signature helpers.
 */
public class XMLUtils {

	/**
	 * @return the JDK's DOM XML signature factory
	 */
	public static XMLSignatureFactory getXMLSignatureFactoryInstance() {
		return XMLSignatureFactory.getInstance("DOM");
	}
}
