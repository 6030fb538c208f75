/*
 * Reads a whole text file into a single Chapter with play order 1, storing the content through
 * setText so getText returns it unchanged instead of reading filePath.
 */
package com.lorrazo.epub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class ChapterLoader {

	public static ArrayList<Chapter> loadChapters(String rootPath) {
		// Stays null when rootPath does not exist; if reading fails the list is returned empty.
		ArrayList<Chapter> navPoints = null;
		if (new File(rootPath).exists()) {
			navPoints = new ArrayList<Chapter>();
			Chapter np = new Chapter("", 1, "", null);
			FileReader fr = null;
			BufferedReader reader = null;
			try {
				fr = new FileReader(rootPath);
				reader = new BufferedReader(fr);
				StringBuffer buf = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine drops the terminators, so every line ending, CRLF included, becomes
					// a single newline.
					buf.append(line + "\n");
				}
				np.setText(buf.toString());
				navPoints.add(np);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return navPoints;
	}
}
