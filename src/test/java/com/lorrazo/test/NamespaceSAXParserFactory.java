package com.lorrazo.test;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/** The host's SAX factory as Android's: namespace aware, so that parsers get localName. */
public class NamespaceSAXParserFactory extends SAXParserFactory {
	/**
	 * newDefaultInstance skips the factory lookup, so a lookup that yields this class cannot build
	 * it again and recurse.
	 */
	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public NamespaceSAXParserFactory() {
		// Only the delegate is made namespace aware. setNamespaceAware is not overridden, so
		// calling it on this wrapper never reaches the delegate's parsers.
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return factory.newSAXParser();
	}

	/**
	 * Features go straight to the delegate, so they apply to every parser newSAXParser returns.
	 */
	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
