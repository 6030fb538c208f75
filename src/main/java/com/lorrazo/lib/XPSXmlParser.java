/*
 * Runs SAX parsing for config and skin XML. Each parse method creates a new parser and handler,
 * resets the handler, attaches the caller's output containers, and returns true only if parsing
 * ends without an exception, which is logged. The handlers call toMap to turn element attributes
 * into maps.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;

public class XPSXmlParser {

    /**
     * When true, the forms-and-channels parseConfig replaces CRLF with a character reference, so
     * line breaks survive XML attribute normalization, which turns literal newlines into spaces.
     */
    public boolean mAttributeNewLineChar = false;

    /**
     * Keys are lowercased with the default locale; a later attribute overwrites an earlier one
     * with the same lowercased name.
     */
    final HashMap<String, String> toMap(Attributes attributes) {
    	final int LEN = attributes.getLength();
    	final HashMap<String, String> attrs = new HashMap<String, String>(LEN);
    	for (int i = 0; i < LEN; i++) {
    		attrs.put(attributes.getLocalName(i).toLowerCase(), attributes.getValue(i));
    	}
    	
    	return attrs;
    }

    /**
     * Collects server/client properties and ui-file lists into map and outline channels into
     * channels; forms are not collected. The stream is not closed here.
     */
    public boolean parseConfig(final InputStream in, final HashMap<String, Object> map, XDataArray<IXData> channels) {
    	boolean ret = false;
    	XLog.getLog().debug("parseConfig...");
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    try {
		    SAXParser parser = factory.newSAXParser();
		    ConfigHandler handler = new ConfigHandler(this);
		    handler.reset();
		    handler.outputMap = map;
		    handler.dataArray = channels;
		    parser.parse(in, handler);
		    ret = true;
		    XLog.getLog().debug("parseConfig OK.");
	    } catch (Exception e) {
	    	XLog.getLog().error("XPSXmlParser.parseConfig", e);
	    }
    
	    return ret;
    }

    /**
     * With outputMap null, properties and ui-file lists are skipped; outline channels and form
     * attributes are collected.
     */
    public boolean parseConfig(InputStream in, XDataArray<IXData> channels, ArrayList<HashMap<String, String>> forms) {
        boolean ret = false;
        XLog.getLog().debug("parseConfig...");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = factory.newSAXParser();
            ConfigHandler handler = new ConfigHandler(this);
            handler.reset();
            handler.outputMap = null;
            handler.formList = forms;
            handler.dataArray = channels;

            if (mAttributeNewLineChar) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[10240];
                // Reads the whole stream into memory, stopping when read returns -1 or 0.
                for (int len = 0; len >= 0;) {
                    len = in.read(buffer);
                    if (len > 0) {
                        out.write(buffer, 0, len);
                    } else {
                        break;
                    }
                }

                byte[] inBuff = out.toByteArray();
                // Decodes as UTF-8 and replaces every CRLF pair in the whole document, not only in
                // attributes; lone LF characters stay as they are.
                inBuff = new String(inBuff, "UTF-8").replace("\r\n", "&#x0A;").getBytes("UTF-8");
                in = new ByteArrayInputStream(inBuff);
            }

            parser.parse(in, handler);
            ret = true;
            XLog.getLog().debug("parseConfig OK.");
        } catch (Exception e) {
            XLog.getLog().error("XPSXmlParser.parseConfig", e);
        }

        return ret;
    }

    /**
     * Opens the file at xmlPath and fills skin through a SkinHandler; the stream is closed in
     * finally, whether parsing succeeds or not.
     */
    public boolean parseSkin(String xmlPath, final HashMap<String, Object> skin) {
    	boolean ret = false;
    	FileInputStream in = null;
    	XLog.getLog().debug("parseConfig...");
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    try {
		    SAXParser parser = factory.newSAXParser();
		    SkinHandler handler = new SkinHandler(this);
		    handler.reset();
		    handler.skinTable = skin;
		    in = new FileInputStream(xmlPath);
		    parser.parse(in, handler);
		    ret = true;
		    XLog.getLog().debug("parseConfig OK.");
	    } catch (Exception e) {
	    	XLog.getLog().error("XPSXmlParser.parseSkin", e);
	    } finally {
	    	if (in != null) {
	    		try {
					in.close();
				} catch (IOException e) {
				}
	    	}
	    }

	    return ret;
    }
}
