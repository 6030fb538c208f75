/*
 * Saves a list or a string-keyed map to a file under the private store path using Java
 * serialization. A list file holds an int count and then that many objects. A map file holds the
 * count and then pairs of a UTF key and an object, so each file must be read with the loader that
 * matches its saver. Every method opens and closes its own stream and reports success as a
 * boolean, logging any failure.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class XFileStore {
	private String filePath ;
	
	public XFileStore(String file) {
		filePath = XDataService.getInstance().getConfig().getPrivateStorePath() + file ;
	}
	
	/**
	 * Appends to items rather than replacing them. Returns false when the file is missing or
	 * reading fails, and objects read before a failure stay in the list. The cast to T is
	 * unchecked, so a wrong type only fails where the caller uses the element.
	 */
	public <T> boolean loadFromFile(List<T> items) {
		boolean loadResult = false ;
		
		File file = new File(filePath) ;
		if ( file.exists()) {
			ObjectInputStream iStor = null ;
			try {
				iStor = new ObjectInputStream(new FileInputStream(file)) ;
				int count = iStor.readInt() ;
				while (count > 0) {
					items.add((T)iStor.readObject()) ;
					count-- ;
				}
				loadResult = true ;
			} catch (Exception e) {
				XLog.getLog().error("loadFromFile " + filePath, e) ;
				
				// Nulling after the close stops the finally block from closing the stream a second
				// time.
				if ( iStor != null ) {
					try {
						iStor.close() ;
					} catch (IOException e1) {
					}
					iStor = null ;
				}
			} finally {
				if ( iStor != null ) {
					try {
						iStor.close() ;
					} catch (IOException e1) {
					}
					iStor = null ;
				}
			}
		}
		
		return loadResult ;
	}
	
	/**
	 * Truncates and rewrites the whole file. An item that is not Serializable makes the write
	 * fail, leaving a partly written file and returning false.
	 */
	public <T> boolean saveToFile(List<T> items) {
		boolean saveResult = false ;
		ObjectOutputStream oStor = null;
		try {
			oStor = new ObjectOutputStream(new FileOutputStream(filePath, false)) ;
			oStor.writeInt(items.size()) ;
			for ( T item : items) {
				oStor.writeObject(item) ;
			}
			oStor.flush() ;
			
			saveResult = true ;
		} catch (Exception e) {
			XLog.getLog().error("saveToFile " + filePath, e) ;
		} finally {
			if ( oStor != null ) {
				try {
					oStor.close() ;
				} catch (IOException e1) {
				}
				oStor = null ;
			}
		}
		
		return saveResult ;
	}	
	
	/**
	 * Reads in the same order saveToFile writes: for each of count entries, the key first and then
	 * its object.
	 */
	public <T> boolean loadFromFile(HashMap<String, T> items) {
		boolean loadResult = false ;
		
		File file = new File(filePath) ;
		if ( file.exists()) {
			ObjectInputStream iStor = null ;
			try {
				iStor = new ObjectInputStream(new FileInputStream(file)) ;
				int count = iStor.readInt() ;
				while (count > 0) {
					items.put(iStor.readUTF(), (T)iStor.readObject()) ;
					count-- ;
				}
				loadResult = true ;
			} catch (Exception e) {
				XLog.getLog().error("loadFromFile " + filePath, e) ;
				
				if ( iStor != null ) {
					try {
						iStor.close() ;
					} catch (IOException e1) {
					}
					iStor = null ;
				}
			} finally {
				if ( iStor != null ) {
					try {
						iStor.close() ;
					} catch (IOException e1) {
					}
					iStor = null ;
				}
			}
		}
		
		return loadResult ;
	}
	
	public <T> boolean saveToFile(HashMap<String, T> items) {
		boolean saveResult = false ;
		ObjectOutputStream oStor = null;
		try {
			oStor = new ObjectOutputStream(new FileOutputStream(filePath, false)) ;
			oStor.writeInt(items.size()) ;
			String key = null ;
			for ( Iterator<String> itor = items.keySet().iterator() ; itor.hasNext() ; ) {
				key = itor.next() ;
				oStor.writeUTF(key) ;
				oStor.writeObject(items.get(key)) ;
			}			
			oStor.flush() ;
			
			saveResult = true ;
		} catch (Exception e) {
			XLog.getLog().error("saveToFile " + filePath, e) ;
		} finally {
			if ( oStor != null ) {
				try {
					oStor.close() ;
				} catch (IOException e1) {
				}
				oStor = null ;
			}
		}
		
		return saveResult ;
	}	
}
