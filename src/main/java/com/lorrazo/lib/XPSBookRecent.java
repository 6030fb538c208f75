/*
 * Keeps a single shared list of recently viewed book ids, newest first, persisted to
 * "bookrecent.dat" under the private store path as an int count followed by that many ints. Every
 * add or remove rewrites the whole file, and getRecents resolves ids to books, dropping and saving
 * away ids whose book no longer resolves.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * 最近浏览的书籍列表，使用单例模式实现
 * 
 * 
 */

public class XPSBookRecent {

	/**
	 * Created lazily under the class lock; the first call reads the file, so the XPSService config
	 * must already be available.
	 */
	private static XPSBookRecent instance=null;
	
	/**
	 * Newest first; addBookId keeps each id at most once by removing it before inserting at the
	 * front.
	 */
	private ArrayList<Integer> bookIds;

	public static synchronized XPSBookRecent getInstance()
	{
		if(instance==null)
			instance=new XPSBookRecent();
		return instance;
	}
	
	private XPSBookRecent()
	{
		loadBookIds();
	}
	
	/**
	 * 获取最近浏览的书籍
	 * @return 最近浏览的书籍
	 */
	public List<XPSBook> getRecents()
	{
		// An empty list yields null rather than an empty list.
		if(bookIds.size()>0)
		{
		    ArrayList<XPSBook> result=new ArrayList<XPSBook>(bookIds.size());
		    ArrayList<Integer> removeIds=new ArrayList<Integer>(4);
		    
		    for(Integer bookId:bookIds)
		    {
		    	XPSBook book=XPSBook.getBook(bookId);
		    	if(book!=null)
		    	{
		    		// Each returned book has its parent id reset to 0.
		    		book.setParentId(0);
		    		result.add(book);
		    	}
		    	else
		    	{//记录删除
		    		removeIds.add(bookId);
		    	}
		    }
		    
		    // Ids whose book lookup returned null are dropped and the file is rewritten.
		    if(removeIds.size()>0)
		    {
		    	bookIds.removeAll(removeIds);
		    	saveBookIds();
		    }
		    
		    return result;
		}
		
		return null;
	}
	
	
	
	/**
	 * 增加浏览过的书籍
	 * @param bookId 书籍ID
	 */
	public void addBookId(int bookId)
	{
		// Boxing makes remove(Object) delete by value; remove(int) would delete by index instead.
		Integer b=new Integer(bookId);
		bookIds.remove(b);
		bookIds.add(0, b);
		saveBookIds();
	}
	
	/**
	 * 移除已经浏览过的
	 * @param bookId
	 */
	public void removeBookId(int bookId) {
		// Removing an absent id changes nothing, but the file is still rewritten.
		Integer b=new Integer(bookId);
		bookIds.remove(b);
		saveBookIds();
	}
	
	/**
	 * 读取曾经浏览过的书籍
	 */
	private void loadBookIds()
	{
		FileInputStream fis=null;
		// The list is reset first, so a missing or unreadable file leaves it empty or holding only
		// the ids read before the error.
		bookIds=new ArrayList<Integer>(8);
		
		StringBuilder filePath=new StringBuilder(256);
		filePath.append(XPSService.getInstance().getConfig().getPrivateStorePath());
		filePath.append("bookrecent.dat");
		
	    try
	    {
		   File file=new File(filePath.toString());
		   if(file.exists())
		   {
		      fis=new FileInputStream(file);  
		      ObjectInputStream ois=new ObjectInputStream(fis);
		      // A count of zero or less reads no ids.
		      int size=ois.readInt();
		      if(size>0)
		      {
		    	 for(int i=0;i<size;i++)
		         {
		      	    Integer bookId=ois.readInt();
		      	    {
		      		   bookIds.add(bookId);
		      	    }
		         }
		       }
		       ois.close();
		       fis.close();
		    }
	    }
	    catch(Exception e)
	    {
	    	// Read errors are only logged; any ids read before the error stay in the list.
	    	XLog.getLog().error("XPSBookRecent.save error:",e);
	    }
	    finally
	    {
	    	if(fis!=null)
	    	{
	    	  try {
			    fis.close();
		      } 
	    	  catch (IOException e) 
		      {}
	    	}
	    }
	}
	
	/**
	 * 存储曾经浏览过的书籍
	 */
	private void saveBookIds()
	{
		  StringBuilder filePath=new StringBuilder(256);
		  filePath.append(XPSService.getInstance().getConfig().getPrivateStorePath());
		  filePath.append("bookrecent.dat");
		  
		  FileOutputStream fos=null;
		  try
		  {
			   
		       fos=new FileOutputStream(filePath.toString());
		       ObjectOutputStream oos=new  ObjectOutputStream(fos);
		       
		       // Writes the count first, matching the order loadBookIds reads.
		       oos.writeInt(bookIds.size());
		     
		       for(Integer bookId:bookIds)
		       {
		    	   oos.writeInt(bookId);
		       }
		       
		       oos.flush();
		       oos.close();
		       fos.close();
		  }
		  catch(Exception e)
		  {
			  // Write errors are only logged, so the in-memory list can differ from the file.
			  XLog.getLog().error("XPSBookRecent.save error:",e);
		  } 
		  finally
		  {
			  if(fos!=null)
			  {
			     try {
				    fos.close();
			      } 
			     catch (IOException e) 
			     {}
			  }
		  }
	}
	
}
