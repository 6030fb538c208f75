/*
 * Finds an unpacked EPUB's package and navigation files and turns the NCX navPoints into Chapter
 * objects. container.xml is searched for anywhere under rootDir, its rootfile full-path gives the
 * OPF, and the OPF manifest item with id ncx gives the NCX href. readManifest must run before
 * getNavPoints, since getNavPoints needs opfPath and ncxHref and returns null while either is
 * unset. getNavPoints also sets baseDir, from which each chapter's filePath is built.
 */
package com.lorrazo.epub;

import android.util.Log;

import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents an EPUB book.
 */
public final class EpubBook {
	/**
	 * The base directory of this book. Contents of this book are relative to
	 * this directory.
	 */
	String baseDir = null;
	/**
	 * The title of this book.
	 */
	String title = null;
	/**
	 * The reference to an NCX file within this book.
	 */
	String ncxHref = null;
	/**
	 * The path to the opf file of this book.
	 */
	String opfPath = null;
	/**
	 * The root directory of this book.
	 */
	String rootDir;

	/**
	 * Constructs a new <code>EpubBook</code> instance using the specified root
	 * directory.
	 * 
	 * @param epubDir
	 *            The root directory of the book.
	 */
	public EpubBook(String epubDir) {
		// A trailing slash lets relative paths be appended directly, as readManifest does with the
		// OPF path.
		if (epubDir.endsWith("/"))
			rootDir = epubDir;
		else
			rootDir = epubDir + "/";

		XLog.getLog().debug("epub: " + epubDir);
	}

	/**
	 * Depth-first search in listFiles order with a case-insensitive name match. The first file
	 * found wins, including one inside a subdirectory listed before a direct match. Returns null
	 * for null arguments or a missing directory.
	 */
	private File findFile(String fileName, String dir) {
		if (fileName == null || dir == null)
			return null;

		File file = null;
		File directory = new File(dir);
		if (!directory.exists())
			return file;
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				file = findFile(fileName, files[i].getPath());
			else if (files[i].isFile()) {
				if (files[i].getName().equalsIgnoreCase(fileName))
					file = files[i];
			}
			if (file != null)
				break;
		}
		return file;
	}

	private String getOpfPath() {
		Document doc = parseDocument(findFile("container.xml", rootDir));
		String opfName = null;
		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName("rootfile");
			if (nodes == null)
				return null;

			// The loop does not stop at a match, so with several rootfile elements the last one's
			// full-path is used.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.TEXT_NODE)
					continue;

				NamedNodeMap attrs = node.getAttributes();
				if (attrs == null)
					return null;

				Node attr = attrs.getNamedItem("full-path");
				opfName = attr.getNodeValue();
			}
		}

		return opfName;
	}

	/**
	 * Returns null when the file is null, absent or fails to parse; the failure is only logged.
	 */
	private static Document parseDocument(File file) {
		if (file == null || !file.exists())
			return null;

		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dBuilder = dbf.newDocumentBuilder();
			doc = dBuilder.parse(file);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.e("tag", "dBuilderparse", e);
		} catch (SAXException e) {
			e.printStackTrace();
			Log.e("tag", "SAXException", e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("tag", "IOException", e);
		}

		return doc;
	}

	/**
	 * Locates the OPF file and reads the NCX reference from its manifest.
	 */
	public final void readManifest() {
		// The full-path is relative to the book root, so it is joined with rootDir here.
		opfPath = rootDir + getOpfPath();
		File opfFile = new File(opfPath);
		if (!opfFile.exists())
			return;

		Document doc;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dBuilder = dbf.newDocumentBuilder();
			doc = dBuilder.parse(opfFile);
			NodeList nodes = doc.getElementsByTagName("manifest");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.TEXT_NODE)
					continue;

				NodeList nodelist = node.getChildNodes();
				for (int j = 0; j < nodelist.getLength(); j++) {
					Node childNode = nodelist.item(j);
					if (childNode.getNodeType() == Node.TEXT_NODE)
						continue;

					NamedNodeMap attribute = childNode.getAttributes();
					if (attribute == null)
						continue;

					if (attribute.getNamedItem("id") != null) {
						Node id = attribute.getNamedItem("id");
						if (id.getNodeValue().equals("ncx")) {
							ncxHref = attribute.getNamedItem("href")
									.getNodeValue();
							System.out.println(ncxHref);
							// This break leaves only the inner loop, so each manifest element
							// keeps its first ncx item and a later manifest overwrites an earlier
							// one.
							break;
						}
					}
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.e("tag", "dBuilderparse", e);
		} catch (SAXException e) {
			e.printStackTrace();
			Log.e("tag", "SAXException", e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("tag", "IOException", e);
		}
	}

	/**
	 * Reads the nav-points from this book.
	 * 
	 * @return A list of the nav-points in this book.
	 */
	public final ArrayList<Chapter> getNavPoints() {
		String ncxFile = null;
		if (opfPath != null && ncxHref != null) {
			// baseDir is the OPF's directory with its trailing separator, e.g.
			// /books/a/OEBPS/content.opf gives /books/a/OEBPS/. Both the NCX href and every
			// content src are resolved against it.
			int lastSepPos = opfPath.lastIndexOf(File.separator);
			baseDir = opfPath.substring(0, lastSepPos + 1);
			ncxFile = baseDir + ncxHref;
		}
		if (ncxFile == null)
			return null;

		File ncxFile1 = new File(ncxFile);
		if (!ncxFile1.exists())
			return null;

		Document doc = parseDocument(ncxFile1);
		if (doc == null)
			return null;

		// getElementsByTagName lists navPoints in document order across all depths, so nested
		// entries follow their parent in the result.
		NodeList nodes = doc.getElementsByTagName("navPoint");
		if (nodes == null)
			return null;

		ArrayList<Chapter> navPoints = new ArrayList<Chapter>();
		// A node that is skipped adds the previously read chapter again
		Chapter chapter = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.TEXT_NODE && node.hasChildNodes()) {
				NamedNodeMap attrs = node.getAttributes();
				if (attrs == null)
					return navPoints;

				String id = attrs.getNamedItem("id").getNodeValue();
				int playOrder = Integer.parseInt(attrs
						.getNamedItem("playOrder").getNodeValue());
				String text = getNodeText(node, "navLabel/text".split("/"));
				Node contentNode = findNode(node,
						new String[] { "content" });
				NamedNodeMap attrs1 = contentNode.getAttributes();
				String contentSrc = null;
				if (attrs1 != null)
					contentSrc = attrs1.getNamedItem("src").getNodeValue();
				chapter = new Chapter(id, playOrder, text, contentSrc);
				chapter.filePath = baseDir + contentSrc;
			}
			navPoints.add(chapter);
		}
		return navPoints;
	}

	/**
	 * Walks path one element name per level, taking the last matching child element at each level
	 * because children are scanned from the end. Returns null as soon as a level has no match. For
	 * navLabel/text it goes from the navPoint to its navLabel, then to that label's text child.
	 */
	private static Node findNode(Node start, String[] path) {
		if (start == null || path == null)
			return null;

		boolean found = false;
		Node current = start;
		for (int i = 0, n = path.length; i < n; i++) {
			NodeList children = current.getChildNodes();
			if (children == null)
				return null;

			found = false;
			for (int j = children.getLength() - 1; j >= 0; j--) {
				if (children.item(j).getNodeName().equals(path[i])
						&& children.item(j).getNodeType() == Node.ELEMENT_NODE) {
					current = children.item(j);
					found = true;
					break;
				}
			}

			if (!found)
				break;
		}

		return (found && current != null) ? current : null;
	}

	/**
	 * Joins the node's own value and all direct text and CDATA children in order. An element with
	 * no text children yields an empty string, while a missing path yields null.
	 */
	private static String getNodeText(Node start, String[] path) {
		StringBuffer nodeText = new StringBuffer();
		Node node = findNode(start, path);
		if (node == null)
			return null;

		NodeList nodes = node.getChildNodes();
		ArrayList<Node> textNodes = new ArrayList<Node>();
		for (int i = 0, n = nodes.getLength(); i < n; i++) {
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.TEXT_NODE
					|| child.getNodeType() == Node.CDATA_SECTION_NODE) {
				textNodes.add(child);
			}
		}
		if (node.getNodeValue() != null)
			nodeText.append(node.getNodeValue());
		if (textNodes.size() > 0) {
			for (int i = 0; i < textNodes.size(); i++) {
				nodeText.append(textNodes.get(i).getNodeValue());
			}
		}
		return nodeText.toString();
	}
}
