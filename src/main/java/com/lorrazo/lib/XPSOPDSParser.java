/*
 * Parses a feed stream into a list of books, using a new SAX parser and BookHandler on each call.
 * Any exception is logged, and the method then returns null instead of a partial list.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XPSOPDSParser {


	public XPSOPDSParser(){
	}
	
	public ArrayList<XPSBook> parse(InputStream in){
		ArrayList<XPSBook> info = null;
        SAXParserFactory spf = SAXParserFactory.newInstance();  
        try {  
            SAXParser parser = spf.newSAXParser();  
            BookHandler handler = new BookHandler(this);   
            handler.reset();
            parser.parse(in, handler);
            info = handler.books;
        } catch (Exception e) {  
            XLog.getLog().error("XPSOPDSParser.parse", e);  
        }  
        return info;
	}

}
