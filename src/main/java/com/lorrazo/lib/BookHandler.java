/*
 * Collects feed entries into XPSBook objects during a SAX parse. Each entry start tag opens a new
 * book, and link tags inside it set the cover, thumbnail and EPUB download URLs from their
 * attributes. Closing title, name, updated and content tags copy the text gathered since the last
 * start tag. A closing entry adds the book to books and clears it, so elements outside entries are
 * ignored.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.xlib.dataservice.XDataUtil;

import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class BookHandler extends DefaultHandler {
	final XPSOPDSParser parser;
			XPSBook book;
			ArrayList<XPSBook> books;
			StringBuilder text;
	BookHandler(XPSOPDSParser owner){
		super();
		parser = owner;
	}
	/**
	 * Must run before parsing, because startElement reads text without a null check and endElement
	 * adds to books.
	 */
	public void reset(){
		book = null;
		books = new ArrayList<XPSBook>(16);
		text = new StringBuilder(64);
	}

    // external entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Answering every entity lookup with an empty source makes a referenced DTD or entity add
        // no text.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException{
        super.characters(ch, start, length);
        // The text is appended across calls because one text node may arrive in several pieces.
        if (text != null) text.append(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        if (localName.equals("entry")){
        	book = new XPSBook();
        }
        else if (book!=null && "link".equals(localName) && attributes!=null && attributes.getLength()>0){
        	String type = attributes.getValue("type");
        	String href = attributes.getValue("href");
        	String rl = attributes.getValue("rel");
        	if ("http://opds-spec.org/cover".equals(rl)) book.coverUrl = href;
        	else if ("http://opds-spec.org/thumbnail".equals(rl)) book.setIconUrl(href);
        	if ("application/epub+zip".equals(type)){
        		String preF = href;
        		// An href without a scheme separator is treated as relative: a fixed host is put
        		// before it and the result goes through XPSBookcase.shucang.
        		if (preF.toLowerCase().indexOf("://")<0) preF = XPSBookcase.shucang("http://www.shucang.org"+preF);
        		book.link = preF;
        	}
        }
        // Text is reset at every start tag, so an end tag sees only the text after the most recent
        // start tag. A buffer that has grown past 64 is replaced rather than kept.
        if (text.capacity()>64){
        	text = null;
        	text = new StringBuilder(64);
        }
        else if (text.length()>0)
        	text.delete(0, text.length());
    }

    @Override
     public void endElement(String uri, String localName, String name)
          throws SAXException {
    	super.endElement(uri, localName, name);
        if (book!=null){
        	if ("entry".equals(localName) && book!=null){
        		books.add(book);
        		book = null;
        	}
        	else if ("title".equals(localName)) book.title = text.toString();
        	else if ("name".equals(localName)){
        		// When the author text begins with the fixed three-character prefix, those three
        		// characters are dropped.
        		if (text.indexOf("作者：")==0)
        			book.author = text.toString().substring(3);
        		else
        			book.author = text.toString();
        	}
        	else if ("updated".equals(localName)) book.updateTime = XDataUtil.getInstance().stringToDate(text.toString());
        	else if ("content".equals(localName)) book.summary = text.toString().trim();
        }
     }
}
