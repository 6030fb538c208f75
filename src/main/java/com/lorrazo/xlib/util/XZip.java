/*
 * Extracts every entry of a zip archive under a base folder, creating that folder and any parent
 * folders of entries. Each entry's canonical path is checked with isInside, and entries resolving
 * outside the base are skipped. Returns true once all entries are processed, and false when the
 * file is missing, the archive has no entries, or any exception occurs, which is logged through
 * XLog.getLog(); earlier entries stay extracted in that case.
 */
package com.lorrazo.xlib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class XZip {
	
	public static boolean unzipFileTo(String file, String basePath) {
		File f = new File(file);
		if (f.exists()) {
			ZipFile zf = null;
			try {
				zf = new ZipFile(f);
				// An archive with no entries returns false without creating the base folder.
				if (zf.size() > 0) {
					f = new File(basePath);
					
					if (!f.exists()) {
						f.mkdirs();
					}
					
	                String rootPath = f.getPath();
	                final File baseDir = f;
					
					ZipEntry entry;
					Enumeration<?> enumeration = zf.entries();

					final int BUFFER = 1024 * 10;
					byte buffer[] = new byte[BUFFER];
					
					while (enumeration.hasMoreElements()) {
						entry = (ZipEntry) enumeration.nextElement();
						if (entry != null) {
							String fileName = entry.getName();
							
							 if (entry.isDirectory()) {
		                            File dir = new File(rootPath + File.separator + fileName);
		                            if (isInside(baseDir, dir)) {
		                                   dir.mkdirs();
		                            }
		                            continue;
		                     }

		                     // An entry such as "../x.txt" resolves above the base folder and is
		                     // skipped; an IOException from isInside ends the whole extraction
		                     // through the outer catch.
		                     if (!isInside(baseDir, new File(rootPath + File.separator + fileName))) {
		                            continue;
		                     }
		
		                     // create the parent folders of the entry
		                     if (fileName.indexOf('/') > 0) {
		                            int p = fileName.lastIndexOf('/');
		                            fileName = fileName.replace('/', File.separatorChar);
		                            new File(rootPath + File.separator + fileName.substring(0, p)).mkdirs();
		                     }

							f = new File(rootPath + File.separator + fileName);
							
                            FileOutputStream outputStream = null;
                            InputStream inputStream = null;

                            try {
                            	outputStream = new FileOutputStream(f);
                  	
                                inputStream = zf.getInputStream(entry);
                                int len = 0;
                                while ((len = inputStream.read(buffer)) > 0) {
                                	outputStream.write(buffer, 0, len);
                                }

                                inputStream.close();
                                outputStream.flush();
                                outputStream.close();
                                // The modification time is applied after closing, so the entry's
                                // stored time is kept on the extracted file.
                                f.setLastModified(entry.getTime());
                            } finally {
                                    try {
                                    	if (inputStream != null) {
	                                             inputStream.close();
                                    	}
                                        if (outputStream != null)
                                                    outputStream.close();
                                 } catch (Exception e) {}
                         }
						}
					}
					return true; // unzip success
				}
			} catch (Exception e) {
				XLog.getLog().error("XZip.upzipFileTo:", e);
			} finally {
				try {
					if (zf != null) {
						zf.close();
					}
                 } catch (Exception e) {}
			}
		}
		return false; // no file or not a zip file
	}

	/**
	 * Canonical paths resolve "." and ".." before comparing; appending the separator keeps
	 * "/data/base2" from counting as inside "/data/base", and the base itself counts as inside.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
}
