/*
 * SAX handler that reads only what lies inside an <xps> element. The first child of xps becomes
 * the current section (currentTag). In server and client sections, attributes and element text
 * become entries of outputMap. In conf and opml sections, outline elements become XPSChannel
 * entries appended to dataArray; a stack of open outlines supplies their parent ids. ui-file and
 * file elements fill lists stored in outputMap, and form attributes go to formList. reset must run
 * before parsing. Any of outputMap, dataArray or formList may be left null to skip that output.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ConfigHandler extends DefaultHandler {
	/**
	 * Gets "element-attribute" keys from attributes, element names mapped to their text, and the
	 * "ui-files" list.
	 */
	HashMap<String, Object> outputMap;
	XDataArray<IXData> dataArray;
	String currentTag;
	StringBuilder textBuffer;
	boolean inXps;
	
	/**
	 * Outlines that are still open; the last entry is the parent of the next nested outline.
	 */
	ArrayList<XPSChannel> channelStack;
	ArrayList<HashMap<String, String>> uiFileList;
	ArrayList<HashMap<String, String>> formList;
	
	final XPSXmlParser parser;
	
	ConfigHandler(XPSXmlParser p) {
		parser = p;
	}
	
	public void reset() {
		inXps = false;
		currentTag = null;
		textBuffer = new StringBuilder(64);
		channelStack = new ArrayList<XPSChannel>(4);
		uiFileList = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (inXps && currentTag != null) {
			textBuffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		do {
			if (inXps == false || currentTag == null) {
				break;
			}
			
			// Closing the section element ends the section, so the next sibling under xps starts a
			// new one.
			if (currentTag.equals(localName)) {
				currentTag = null;
				break;
			}
			if (currentTag.equals("server") || currentTag.equals("client")) {
				// The buffer is cleared at every start tag, so only text after the latest start
				// tag is stored, and only if non-empty.
				if (outputMap != null && textBuffer.length() > 0) {
					outputMap.put(localName, textBuffer.toString());
				}
				break;
			}
			
			if (localName == null || (currentTag.equals("conf") == false && currentTag.equals("opml") == false)) {
				break;
			}
			
			if (localName.equals("outline")) {
				if (dataArray != null) {
					if (channelStack.size() > 0) {
						// Closing an outline pops it, so following siblings get the outer outline
						// as their parent.
						channelStack.remove(channelStack.size() - 1);
					}
				}
			} else if (localName.equals("ui-file")) {
				// Once ui-file closes, later file elements are no longer collected.
				uiFileList = null;
			}
		} while (false);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (currentTag == null && localName.equals("xps")) {
			inXps = true;
			return;
		}
		if (inXps == false) {
			return;
		}
		do {
			// the first element inside <xps> opens a section
			if (currentTag == null) {
				currentTag = localName;
				break;
			}
			
			if (currentTag.equals("server") || currentTag.equals("client")) {
				// properties
				if (outputMap != null) {
	    			if (attributes != null && attributes.getLength() > 0) {
	    				int n = attributes.getLength();
	    				for (int i = 0; i < n; i++) {
	    					// Example: <host port="80"/> in a server section stores "host-port"
	    					// mapped to "80".
	    					String key = localName + "-" + attributes.getLocalName(i);
	    					outputMap.put(key, attributes.getValue(i));
	    				}
	    			}
				}
				break;
			}
			if (currentTag.equals("conf") || currentTag.equals("opml")) {
				// channels:
				if (localName.equals("outline")) {
					if (dataArray != null) {
						if (attributes != null && attributes.getLength() > 0) {
							XPSChannel channel = new XPSChannel(-9999);
							channel.setAttributes(parser.toMap(attributes));
							// seq is the channel's 1-based position in dataArray.
							channel.setSeq(dataArray.size() + 1);
							dataArray.add(channel);
							if (channelStack.size() > 0) {
								// Nested outlines take the data id of the enclosing outline;
								// top-level outlines get parent id 1.
								channel.setParentId(channelStack.get(channelStack.size() - 1).getDataId());
							} else {
								channel.setParentId(1);
							}
							channelStack.add(channel);
						}
					}
					break;
				}
				// ui-file
				if (localName.equals("ui-file")) {
					if (outputMap != null) {
						uiFileList = new ArrayList<HashMap<String, String>>(4);
						outputMap.put("ui-files", uiFileList);
					}
					break;
				}
				
				// form
				if (localName.equals("form")) {
					if (formList != null) {
						formList.add(parser.toMap(attributes));
					}
					break;
				}

				// file elements count only between a ui-file start and end, and only when
				// outputMap was supplied.
				if (uiFileList != null) {
					if (localName.equals("file")) {
						uiFileList.add(parser.toMap(attributes));
						break;
					}
				}
			}
		} while (false);
		
		// A buffer grown past 64 chars is replaced to free its memory; otherwise it is emptied.
		if (textBuffer.capacity() > 64) {
			textBuffer = null;
			textBuffer = new StringBuilder(64);
		} else if (textBuffer.length() > 0) {
			textBuffer.delete(0, textBuffer.length());
		}
	}
}
