/*
 * Builds nested maps from the content of an xps element, one per skin element, and files each in
 * skinTable under the skin's id attribute. Each element inside a skin becomes a map stored in its
 * parent's map under its lowercased tag name; an item element is keyed by its name attribute
 * instead. itemStack holds the chain of open maps, so endElement can return to the parent.
 * skinTable is never created here, so skins are only collected when the caller has set it.
 */
package com.lorrazo.lib;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SkinHandler extends DefaultHandler {
	HashMap<String, Object> skinMap;
	HashMap<String, Object> skinTable;
	boolean inXps;
	ArrayList<HashMap<String, Object>> itemStack;
	StringBuilder textBuffer;
	HashMap<String, Object> currentItem;
	
	final XPSXmlParser parser;
	SkinHandler(XPSXmlParser p) {
		parser = p;
	}
	
	public void reset() {
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// textBuffer stays null until an xps element starts, so text before that is dropped.
		if (length > 0 && textBuffer != null) {
			textBuffer.append(ch, start, length);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equals("xps")) {
			inXps = true;
			textBuffer = new StringBuilder(64);
		} else if (inXps) {
			// Clearing at every start tag leaves only the text that follows the most recent start
			// tag, which is a leaf element's own text.
			if (textBuffer.length() > 0) {
				textBuffer.delete(0, textBuffer.length());
			}
			if (skinTable != null && localName.equals("skin")) {
				skinMap = new HashMap<String, Object>();
				if (attributes != null) {
					skinMap.putAll(parser.toMap(attributes));
				}
				itemStack = new ArrayList<HashMap<String, Object>>(3);
				currentItem = skinMap;
			} else if (skinMap != null && localName.equals("item")) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				if (attributes != null) {
					item.putAll(parser.toMap(attributes));
				}
				itemStack.add(item);
				// An item needs a name attribute; its lowercased value is the key in the parent
				// map.
				currentItem.put(((String)item.get("name")).toLowerCase(), item);
				currentItem = item;
			} else if (skinMap != null) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				if (attributes != null && attributes.getLength() > 0) {
					item.putAll(parser.toMap(attributes));
				}
				// Set after the attributes are copied, so the tag name overrides any name
				// attribute.
				item.put("name", localName.toLowerCase());
				itemStack.add(item);
				currentItem.put((String)item.get("name"), item);
				currentItem = item;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		do {
			if (inXps == false || localName == null) {
				break;
			}
			
			if (localName.equals("skin")) {
				// A finished skin is stored under its id attribute, and all per-skin state is
				// cleared.
				skinTable.put((String)skinMap.get("id"), skinMap);
				skinMap = null;
				itemStack = null;
				currentItem = null;
				break;
			}
			
			// Any end tag other than item that does not match the open element's name is ignored.
			if (!localName.equals("item") && (currentItem == null || !(localName.toLowerCase().equals(currentItem.get("name"))))) {
				break;
			}
			
			if (itemStack != null) {
				itemStack.remove(itemStack.size() - 1);
				
				HashMap<String, Object> item = currentItem;
				if (itemStack.size() > 0) {
					currentItem = itemStack.get(itemStack.size() - 1);
				} else {
					currentItem = skinMap;
				}
				
				// A size below 2 means the map holds only its name, with no attributes or
				// children. For example, <color>red</color> turns the parent's "color" entry into
				// the string "red", and an empty leaf is removed.
				if (item != null && item.size() < 2 && currentItem != null) {
					if (textBuffer != null && textBuffer.length() > 0) {
						currentItem.put(((String)item.get("name")).toLowerCase(), textBuffer.toString());
						// A buffer that grew past 64 chars is replaced rather than cleared.
						if (textBuffer.capacity() > 64) {
							textBuffer = null;
							textBuffer = new StringBuilder(64);
						} else if (textBuffer.length() > 0) {
							textBuffer.delete(0, textBuffer.length());
						}
					} else {
						currentItem.remove(item.get("name"));
					}
				}
			}
		} while (false);
	}

}
