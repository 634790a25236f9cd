package it.sellatec.ellips.capi.xml;

import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.xml.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resolves the Reference URIs of an XML signature. Same-document URIs ("" and "#id") go to the
 * JDK's dereferencer. Any other URI names a detached document: it is matched by name with the
 * documents given to this dereferencer, fetched with the HttpsClient when it is an http(s)
 * address, or else taken from the EventHandlerSelector. A fragment ("doc.xml#id") selects the
 * element with that Id in the named XML document.
 */
public class InternalUriDereferencer implements URIDereferencer {

	private final HttpsClient client;
	private final EventHandlerSelector handlerSelector;
	private final DocumentBuilder documentBuilder;
	private InputHandler document = null;
	private final List<InputHandler> documents = new ArrayList<>();

	/**
	 * @param client          the client for http(s) URIs, null for no remote documents
	 * @param handlerSelector supplies the detached content, may be null
	 * @param documentBuilder parses XML documents a fragment URI points into, may be null
	 */
	public InternalUriDereferencer(HttpsClient client, EventHandlerSelector handlerSelector,
			DocumentBuilder documentBuilder) {
		this.client = client;
		this.handlerSelector = handlerSelector;
		this.documentBuilder = documentBuilder;
	}

	/**
	 * @param document the document that holds the signatures
	 */
	public void setDocument(InputHandler document) {
		this.document = document;
	}

	/**
	 * Adds a detached document; a document already added is not added again.
	 */
	public void addDocument(InputHandler document) {
		if (document != null && !documents.contains(document))
			documents.add(document);
	}

	@Override
	public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
		String uri = uriReference.getURI();
		if (uri == null || uri.isEmpty() || uri.startsWith("#"))
			return XMLUtils.getXMLSignatureFactoryInstance().getURIDereferencer().dereference(uriReference,
					context);

		int hash = uri.indexOf('#');
		String location = hash < 0 ? uri : uri.substring(0, hash);
		try {
			InputStream in = open(location);
			if (in == null)
				throw new URIReferenceException("Unable to dereference " + uri);
			if (hash < 0)
				return new OctetStreamData(in, uri, null);
			return new DOMSubTreeData(findElementById(in, uri.substring(hash + 1), uri), true);
		} catch (URIReferenceException e) {
			throw e;
		} catch (Exception e) {
			throw new URIReferenceException("Unable to dereference " + uri, e);
		}
	}

	private InputStream open(String location) throws Exception {
		for (InputHandler handler : documents) {
			if (hasName(handler, location))
				return handler.getInputAsNewStream();
		}
		if (document != null && hasName(document, location))
			return document.getInputAsNewStream();
		if (client != null && (location.startsWith("http://") || location.startsWith("https://")))
			return client.getInputStream(new URL(location), null);
		if (handlerSelector != null) {
			InputHandler handler = handlerSelector.selectHandler();
			if (handler != null)
				return handler.getInputAsNewStream();
		}
		return null;
	}

	/**
	 * True when the last path segment of the location, percent-decoded, is the handler's name.
	 */
	private static boolean hasName(InputHandler handler, String location) {
		String name = handler.getName();
		if (name == null)
			return false;
		String path = location;
		try {
			String decoded = new URI(location).getPath();
			if (decoded != null)
				path = decoded;
		} catch (URISyntaxException e) {
			// not a URI: compare the text as it is
		}
		return name.equals(path.substring(path.lastIndexOf('/') + 1));
	}

	private Element findElementById(InputStream in, String id, String uri) throws Exception {
		if (documentBuilder == null)
			throw new URIReferenceException("No XML parser to dereference " + uri);
		Document xml = documentBuilder.parse(in);
		NodeList elements = xml.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (id.equals(element.getAttribute("Id")) || id.equals(element.getAttribute("ID"))
					|| id.equals(element.getAttribute("id")))
				return element;
		}
		throw new URIReferenceException("No element with Id " + id + " in " + uri);
	}
}
