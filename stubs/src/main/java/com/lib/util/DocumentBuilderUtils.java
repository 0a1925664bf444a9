// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DocumentBuilderUtils {
	private static Logger logger = Logger.getLogger(DocumentBuilderUtils.class.getName());

	private DocumentBuilderUtils() {
	}

	/**
	 * Parses the XML at url into a DOM Document. Malformed XML throws SAXException; IO and
	 * parser set-up failures are thrown unchecked.
	 */
	public static Document loadDocument(URL url) throws SAXException {
		if (url == null) {
			throw new UnCheckedException("No URL given to load an XML document from");
		}
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(in, url.toExternalForm());
		} catch (IOException e) {
			logger.error("Couldn't read XML document: " + url, e);
			throw new UnCheckedException("Couldn't read XML document: " + url, e);
		} catch (ParserConfigurationException e) {
			logger.error("XML parser configuration failed", e);
			throw new UnCheckedException("XML parser configuration failed", e);
		}
	}
}
