package zalmeno.validator.xades;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.SignerInfoDataParser;
import zalmeno.validator.xades.bean.XadesSignerInfoData;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the signer data of an XML signature: a document whose root is a ds:Signature.
 */
public class XadesSignerInfoDataParser implements SignerInfoDataParser {

	@Override
	public SignerInfoData parse(byte[] signature) {
		if (signature == null || signature.length == 0 || signature[0] != '<')
			return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(signature)).getDocumentElement();
			if (!XMLSignature.XMLNS.equals(root.getNamespaceURI()) || !"Signature".equals(root.getLocalName()))
				return null;
			// the first one in document order is the signature's own, in its SignedInfo
			NodeList methods = root.getElementsByTagNameNS(XMLSignature.XMLNS, "CanonicalizationMethod");
			return methods.getLength() == 0 ? null
					: new XadesSignerInfoData(((Element) methods.item(0)).getAttribute("Algorithm"));
		} catch (Exception e) {
			return null;
		}
	}
}
