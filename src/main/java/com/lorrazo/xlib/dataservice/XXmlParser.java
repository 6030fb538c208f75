/*
 * Parses an XML stream with SAX into IXData objects, or into an error id and text. parseDatas runs
 * any DefaultHandler over the stream. XDataHandler picks out elements whose local name equals its
 * tag. Depending on its mode, it builds one data item per match, either from the match's child
 * element texts or from the match's own attributes, and in the attribute modes links nested
 * matches by parent id. XErrorHandler reads the first error element's id and text. Handlers keep
 * their state across parses, and XDataHandler's datas list only grows, so results from two streams
 * mix unless a new handler is used for each.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XXmlParser {

	public static final int MODE_ELEMENT = 1;
	public static final int MODE_ATTRIBUTE = 2;
	// parse only one node's text
	public static final int MODE_ATTRIBUTE_TEXT = 3;
	/**
	 * Key under which MODE_ATTRIBUTE_TEXT stores a target element's text among its data
	 * attributes.
	 */
	public static final String TEXT_NODE_NAME = "@text";

	/**
	 * Maps attribute local names, lowercased, to their values, so names that differ only by case
	 * collide and the later one wins. An element without attributes gives an empty map, not null.
	 */
	static HashMap<String, String> attributesToMap(Attributes attributes) {
		final int len = attributes.getLength();
		final HashMap<String, String> map = new HashMap<String, String>(len);
		for (int i = 0; i < len; ++i)
			map.put(attributes.getLocalName(i).toLowerCase(), attributes.getValue(i));
		return map;
	}

	/**
	 * Returns true only when the whole parse ends without an exception. Any failure, including one
	 * thrown by the handler, is logged and gives false, and whatever the handler collected before
	 * the failure stays in it.
	 */
	public boolean parseDatas(InputStream stream, DefaultHandler handler) {
		boolean result = false;
		XLog.getLog().debug("parseDatas...");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			try {
				// do not resolve external entities
				XMLReader reader = parser.getXMLReader();
				// External entities are switched off before parsing so the document cannot pull in
				// outside content. A parser that lacks these features throws, which is ignored,
				// and parsing goes on.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}
			parser.parse(stream, handler);
			XLog.getLog().debug("parseDatas OK.");
			result = true;
		} catch (Exception e) {
			XLog.getLog().error("XXmlParser.parseDatas", e);
		}
		return result;
	}

	// 只搜索Handler需要的数据，不管层次
	public static class XDataHandler extends DefaultHandler {

		/**
		 * Instantiated through its no-argument constructor for each item; it must implement
		 * IXData, or addData logs the cast failure and returns null.
		 */
		Class<?> dataClass;
		// MODE_ELEMENT: parser nodes
		// MODE_ATTRIBUTE: parse attributes
		// MODE_ATTRIBUTE_TEXT: parse only one node's text, mode=3
		int mode;
		/**
		 * Local name that marks a target element. Matching is case-sensitive, unlike the
		 * lowercased keys put into the attribute maps.
		 */
		String tagName;
		/**
		 * Text gathered inside a target. In MODE_ELEMENT it is emptied at each child start tag; in
		 * MODE_ATTRIBUTE_TEXT it is emptied after the target ends.
		 */
		StringBuilder textBuffer;
		/**
		 * Child-name to child-text map of the target being read in MODE_ELEMENT; it is null
		 * outside a target.
		 */
		HashMap<String, String> currentAttributes;
		ArrayList<IXData> datas;
		/**
		 * Data items pushed at target start tags in the attribute modes; the top entry supplies
		 * the parent id of the next item.
		 */
		ArrayList<IXData> parentStack;
		/**
		 * Set at a target start tag and cleared at the next end tag that carries the target's
		 * name.
		 */
		boolean inTarget;
		int bufferSize = 64;
		// other nodes content, only support one node
		HashMap<String, HashMap<String, String>> otherNodes;

		public XDataHandler(int mode, String tagName, Class<?> dataClass) {
			this.mode = mode;
			this.tagName = tagName;
			this.dataClass = dataClass;
			inTarget = false;
			textBuffer = new StringBuilder(bufferSize);
			currentAttributes = null;
			datas = new ArrayList<IXData>();
			parentStack = new ArrayList<IXData>(3);
		}
		
		/**
		 * @param others "msg,desc" etc.
		 */
		public void setParseOthreNode(String others) {
			// Example: "msg,desc" registers msg and desc, each mapped to null until a matching
			// element is seen outside a target; a later match replaces the earlier one.
			// StringTokenizer skips empty tokens. Passing null turns the feature off.
			if (others != null) {
				otherNodes = new HashMap<String, HashMap<String, String>>();
				StringTokenizer tokenizer = new StringTokenizer(others, ",");
				while (tokenizer.hasMoreTokens())
					otherNodes.put(tokenizer.nextToken(), null);
			} else
				otherNodes = null;
		}
		
		/**
		 * Gives null for a name that is not requested or not yet seen. It needs an earlier
		 * setParseOthreNode call with a non-null list, or the null map throws.
		 */
		public HashMap<String, String> getOtherNodes(String nodeName) {
			return otherNodes.get(nodeName);
		}

		public ArrayList<IXData> getDatas() {
			return datas;
		}

		/**
		 * Null attribs create nothing. The item is added to datas before it gets a temporary id
		 * from the store. If instantiation or a setter throws, the error is logged and null is
		 * returned.
		 */
		private IXData addData(HashMap<String, String> attribs) {
			if (attribs != null) {
				try {
					IXData data = (IXData) dataClass.newInstance();
					data.setAttributes(attribs);
					datas.add(data);
					data.setDataId(XDataService.getInstance().getStore().genTmpId());
					return data;
				} catch (Exception e) {
					XLog.getLog().error("XDataHandler.addData error: ", e);
				}
			}
			return null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Only text inside a target is kept, including whitespace between its children.
			if (inTarget && (textBuffer != null))
				textBuffer.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			if (inTarget) {
				// End of the target itself. MODE_ELEMENT turns the collected child texts into one
				// item, while the attribute modes pop the item pushed at its start tag.
				if (tagName.equals(localName)) {
					inTarget = false;
					if (MODE_ELEMENT == mode) {
						addData(currentAttributes);
						currentAttributes = null;
					} else if (parentStack.size() > 0) {
						// In MODE_ATTRIBUTE_TEXT, non-empty text is handed to setAttributes as a
						// one-entry map keyed TEXT_NODE_NAME on the popped item, and the buffer is
						// cleared for the next target.
						if (MODE_ATTRIBUTE_TEXT == mode && (textBuffer != null) && (textBuffer.length() > 0)) {
							IXData data = parentStack.remove(parentStack.size() - 1);
							HashMap<String, String> attrs = new HashMap<String, String>(1);
							attrs.put(XXmlParser.TEXT_NODE_NAME, textBuffer.toString());
							textBuffer.delete(0, textBuffer.length());
							data.setAttributes(attrs);
						} else
							parentStack.remove(parentStack.size() - 1);
					}
				} else if (MODE_ELEMENT == mode && currentAttributes != null && textBuffer != null) {
					// End of a child in MODE_ELEMENT: for example, <Name>Bob</Name> inside the
					// target stores name=Bob, with the key lowercased and a repeated child name
					// overwriting the earlier text.
					currentAttributes.put(localName.toLowerCase(), textBuffer.toString());
				}
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// Outside a target, other elements are only checked against otherNodes and are
			// otherwise ignored.
			if (!inTarget) {
				if (tagName.equals(localName))
					inTarget = true;
				else
				{
					if (otherNodes!= null && otherNodes.containsKey(localName)) {
						otherNodes.put(localName, XXmlParser.attributesToMap(attributes));
					}
					return;
				}
			}
			// The attribute modes create the item at the start tag, from its XML attributes, so
			// that following targets can use it as their parent.
			if (tagName.equals(localName)) {
				if (MODE_ELEMENT != mode) {
					IXData data = addData(XXmlParser.attributesToMap(attributes));
					// An item becomes a child of the item on top of parentStack, or gets parent id
					// 0 when the stack is empty.
					if (data != null) {
						// add parent
						if (parentStack.size() > 0)
							data.setParentId(parentStack.get(parentStack.size() - 1).getDataId());
						else
							data.setParentId(0);
						parentStack.add(data);
					}
				} else
					currentAttributes = new HashMap<String, String>();
			} else if (MODE_ELEMENT == mode) {
				// clear old text value
				if (textBuffer.capacity() > bufferSize) {
					// A buffer that grew past its initial 64 chars is replaced rather than emptied
					// so a large text does not keep its memory; a smaller one is just cleared.
					textBuffer = null;
					textBuffer = new StringBuilder(bufferSize);
				} else if (textBuffer.length() > 0)
					textBuffer.delete(0, textBuffer.length());
			}
		}

	}

	/**
	 * Collects the first error element's id and text. The id attribute must be a decimal integer,
	 * or the parse fails.
	 */
	public static class XErrorHandler extends DefaultHandler {

		boolean inError = false;
		int errorId = 0;
		/**
		 * Never cleared, so text from later error elements is appended after the earlier text.
		 */
		StringBuilder errorText = new StringBuilder(64);

		public String getErrorText() {
			return errorText.toString();
		}

		public int getErrorId() {
			return errorId;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (inError && (errorText != null))
				errorText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Any end tag stops collection, so text that follows a nested child of error is lost.
			if (inError)
				inError = false;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (!inError && "error".equals(localName)) {
				inError = true;
				if (attributes != null) {
					String id = attributes.getValue("id");
					// A non-numeric id throws NumberFormatException out of the parse, and
					// parseDatas then returns false.
					if (id != null)
						errorId = Integer.parseInt(id);
				}
			}
		}

	}

}
