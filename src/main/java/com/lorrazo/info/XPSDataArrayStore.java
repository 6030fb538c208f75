/*
 * Keeps a list of XPSData items that is saved to and loaded from one file with Java object
 * serialization. The file holds an int count followed by that many objects, which save writes and
 * load reads back in the same order.
 */
package com.lorrazo.info;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class XPSDataArrayStore<T extends XPSData> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
	private String filePath;

	
	public XPSDataArrayStore(String strFileName,Context context){
		// A bare file name is placed in a "data" folder under the app's files directory; any name
		// that contains a path separator is used as a full path.
		if(strFileName.indexOf(File.separator) < 0)
			filePath = new StringBuilder(256).append(
				context.getFilesDir().getPath()).append(File.separatorChar).append("data").
				append(File.separatorChar).append(strFileName).toString();
		else
			filePath = strFileName;
	}
	public boolean load(){
		boolean bRet = false;
		File file = new File(filePath);
		if(!file.exists())
			return false;
		ObjectInputStream ois = null ;
	    try {
	       ois = new ObjectInputStream(new FileInputStream(file));
	       int nsize = ois.readInt();
	       // The stored count drives the loop, so a file whose objects do not match the count
	       // fails with an exception and load returns false.
	       while(nsize-- > 0){
	    	   // Read items are appended to whatever the list already holds; after a failure, the
	    	   // items read so far stay in the list.
	    	   add((T)ois.readObject());
	       }
	       bRet = true;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	       try {
	          if (ois != null) {
	             ois.close();
	          }
	       } catch (IOException e) {
	       }
	    }
	    return bRet;
	}
	
	public boolean save(){
		ObjectOutputStream oos = null ;
	    boolean bRet = false;
	    try {
	       // Passing false as the append flag truncates any earlier file, so each save rewrites
	       // the whole list.
	       oos = new ObjectOutputStream(new FileOutputStream(filePath,false));
	       oos.writeInt(size());//must write the count of objects before write they
	       for(XPSData xpsdata : this){
	    	   oos.writeObject(xpsdata);
	       }
	       oos.flush();
	       bRet = true;
	    } catch (Exception e) {
	       e.printStackTrace();
	    } finally {
	       try {
	          if (oos != null) {
	             oos.close();
	          }
	       } catch (IOException e) {
	       }
	    }
	    return bRet;
	}
}
