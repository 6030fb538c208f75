/*
 * Persists data objects in one SQLite database file, x.db, inside the folder given to init,
 * mapping each object to a lowercased table and its attributes to string columns. A caller runs
 * init, then open for an existing file or create to build it with the shared idset, xurlcache and
 * xstatistic tables plus caller DDL, and then loads, saves and deletes objects. Column names per
 * table are cached in columnCache after the first lookup. Only one transaction is tracked at a
 * time, so inner callers such as genId, saveDatas and deleteData commit only when they started it.
 * New objects may carry negative temporary ids, which saveData swaps for real idset ids and
 * remembers so children pointing at a temporary parent can be resolved.
 */
package com.lorrazo.xlib.dataservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 数据存储类
 *
 */
public class XStore {
	
	/** 
	 * 记录是新数据 
	 */
	  
	public static final int FLAG_NEW = 0x0001;
	/** 
	 * 记录属性数据，按dataid更新已有的记录。
	 */
	public static final int FLAG_ATTRIBUTES = 0x0002;
	/** 
	 * 记录子数据对象，同时保存子数据列表。
	 */
	public static final int FLAG_CHILDS = 0x0010;
				
	/**
	 * Set by init to the folder plus x.db; the folder string is concatenated directly, so it needs
	 * a trailing separator for the file to land inside it. Every path-based method reads it, so
	 * init must run first.
	 */
	String dbPath = null;
	/**
	 * Absolute cache folder from the service config; file-like columns are stored relative to it
	 * behind a ":/" marker.
	 */
	String cachePath = null;
	/**
	 * Null until open or create succeeds, and reset to null by close.
	 */
	SQLiteDatabase database = null;
	
	/**
	 * Decremented before each use, so the first temporary id is -2, then -3; all temporary ids are
	 * negative, which is how saveData recognises them.
	 */
	int tmpIdSeed = -1;
	/**
	 * Set only by transaction(); commit and rollback act only while it is true.
	 */
	boolean inTransaction = false;
	/**
	 * Temporary id to the real id given at insert; created lazily on the first mapping and only
	 * ever added to.
	 */
	HashMap<Integer,Integer> tmpIds;
	/**
	 * Lowercased table name to its lowercased column list. open seeds every existing table with a
	 * null value, so containsKey tells whether a table exists while a null value means its columns
	 * have not been read yet.
	 */
	HashMap<String,ArrayList<String>> columnCache = null;
	
	public XStore() {
		columnCache = new HashMap<String, ArrayList<String>>(4);
	}
	
	/**
	 * Creates the folder when absent before deriving the database path; the cache path comes from
	 * the shared XDataService configuration.
	 */
	public void init(String folder) {
		File file = new File(folder);
		if(!file.exists()) {
			file.mkdirs();
		}
		dbPath = folder + "x.db";
		XLog.getLog().info("Store in: " + dbPath);
		cachePath = XDataService.getInstance().getConfig().getCachePath();
	}

	/**
	 * 是否存在数据存储文件
	 * @return 
	 */
	public boolean exists() {
		// An open handle counts as existing without checking the disk.
		if(database != null) {
			return true;
		} else {
			return (new File(dbPath)).exists();
		}
	}
	
	/**
	 * 获取数据空间大小
	 * @return
	 */
	public long getSize() {		
		// Returns the database file's byte length, or 0 before the file has been created.
		File file = new File(dbPath);
		if(file.exists()) {
			return file.length();
		} else {
			return 0;
		}
	}
	
	/**
	 * 数据存储是否已打开
	 * @return
	 */
	public boolean isOpen() {
		return (database==null ? false : database.isOpen());
	}
	
	/**
	 * 打开数据存储
	 * @param version 指定数据版本
	 * @return 0-成功, 别的-失败
	 */
	public int open(int version) {
		// Does nothing when a handle is already held, so repeated calls just report the current
		// state.
		if(database==null) {
			try {
				// A missing file is not created here; create does that, and this call returns
				// 77824.
				if(!(new File(dbPath)).exists()) {
					return 77824;
				}
				database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
				// A positive version must equal the stored user version, otherwise the handle is
				// closed and 65541 returned; a version of 0 or below skips the check.
				if(version > 0 && version != database.getVersion()) {
					close();
					return 65541;
				}
				Cursor cursor = null;
				try {
					// Seeds columnCache with each table name, lowercased and mapped to null;
					// getColumns fills the columns later and deleteData uses the keys to test
					// whether a child's table exists.
					cursor = database.rawQuery("select name from sqlite_master where type='table'", null);
					if(cursor!=null && cursor.moveToFirst()) {
						while(!cursor.isAfterLast()) {
							columnCache.put(cursor.getString(0).toLowerCase(), null);
							cursor.moveToNext();
						}
					}
				} catch(Exception err) {
					XLog.getLog().error("XStore.loadData error: ", err);
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
			} catch(Exception err) {
				// 打开失败时由下面的isOpen()返回错误码
			}
		}
		// Reports 0 only when a usable handle is now held; exceptions swallowed above surface here
		// as 77824.
		return (isOpen()?0:77824);
	}
	
	/**
	 * 关闭数据存储
	 */
	public void close() {
		// Clearing the field lets a later open or create start over.
		if(isOpen()) {
			database.close();
			database = null;
		}
	}

	/**
	 * 创建表
	 * @param version 数据版本
	 * @param ddlList 创建用的sql列表
	 * @return
	 */
	public boolean create(int version, ArrayList<String> ddlList) {
		// Opens or creates the file and runs every statement in one transaction, so on any failure
		// the whole file is removed rather than left half built.
		boolean ret = false;
		try {
			database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			database.beginTransaction();
			//创建通用表
			database.execSQL("CREATE TABLE idset (name TEXT PRIMARY KEY, value INTEGER)");
			database.execSQL("CREATE TABLE xurlcache (dataid INTEGER, guid TEXT PRIMARY KEY, etag TEXT, timeout TEXT, file TEXT, filetime TEXT)");
			// The xstatistic statement is appended to the caller's list, so that list grows by one
			// entry on every call.
			ddlList.add("CREATE TABLE xstatistic (dataid INTEGER PRIMARY KEY, type TEXT, begindate TEXT, duration INTEGER, event TEXT, label1 TEXT, label2 TEXT, label3 TEXT)");
			//创建数据表
			for(String sql : ddlList) {
				database.execSQL(sql);
			}
			//设置版本号
			if(version > 0) {
				// A non-positive version leaves SQLite's default user version of 0, so a later
				// open with a positive version will not match.
				database.setVersion(version);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			ret = true;
			XLog.getLog().debug("Create Store OK!");
		} catch(Throwable err) {
			XLog.getLog().error("XStore.create", err);
			// The transaction is ended without being marked successful, then the file is deleted
			// so no partial store stays on disk.
			database.endTransaction();
			File file = new File(dbPath);
			if(file.exists()) {
				file.delete();
			}
		}
		
		return ret;
	}
	
	/**
	 * 清除数据存储
	 */
	public void clear() {
		// Removes the file only; close an open handle first, as this method does not touch
		// database.
		File file = new File(dbPath);
		if(file.exists()) {
			file.delete();
		}
	}
	
	/**
	 *  复制文件
	 * @param srcFile 源文件
	 * @param desFile 目标文件
	 * @return
	 */
	public static boolean copyFile(String srcFile, String desFile) {
		// Copies in 4096-byte chunks until read reports no more data; true only when every chunk
		// was written, and both streams are closed in all cases with close errors ignored.
		boolean result = false;		
		FileInputStream fr = null;
		FileOutputStream fw = null;
		byte[] tmp = new byte[4096];
		int count;
		try {
			fr = new FileInputStream(srcFile);
			fw = new FileOutputStream(desFile);
			
			while( (count = fr.read(tmp)) > 0) {
				fw.write(tmp, 0, count);
				fw.flush();
			}
			result = true;
		} catch(Exception err) {
			XLog.getLog().error("copyFile error: %@", err);
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
				if (fr != null) {
					fr.close();
				}
			} catch (Exception err) {
			}
		}
		return result;
	}

	/**
	 *  移动文件
	 * @param srcFile 源文件
	 * @param desFile 目标文件
	 * @return
	 */
	public static boolean moveFile(String srcFile, String desFile) {
		// A copy followed by deleting the source; a missing source or a failed copy returns false
		// and keeps the source.
		boolean result = false;	
		File file = new File(srcFile);
		if(file.exists()) {
			if(copyFile(srcFile, desFile)) {
				file.delete();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns true only to the caller that actually began a transaction; false tells a nested
	 * caller to neither commit nor roll back, leaving the outer owner in control.
	 */
	public boolean transaction() {
		if(inTransaction || database==null) {
			return false;
		} else {
			inTransaction = true;
			database.beginTransaction();
			return true;
		}
	}

	public boolean commit() {
		if(inTransaction && database!=null) {
			// Marking success before endTransaction is what makes SQLite keep the changes;
			// rollback skips this step so they are discarded.
			database.setTransactionSuccessful();
			database.endTransaction();
			inTransaction = false;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean rollback() {
		if(inTransaction && database!=null) {
			database.endTransaction();
			inTransaction = false;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 执行SQL
	 * @param sql
	 * @return 0-成功, 别的-失败
	 */
	public int execSQL(String sql) {
		// Runs a statement without bind arguments; failures are logged and reported as 77824
		// instead of being thrown.
		int result = 77824;
		try {
			database.execSQL(sql);
			result = 0;
		} catch(Exception err) {
			XLog.getLog().error("execSQL: " + sql, err);
		}
		return result;
	}
	
	/**
	 * 获取指定表的ID增长序列
	 * @param table 表名
	 * @return
	 */
	public int genId(String table) {
		// Increments the table's counter in idset and reads it back, inside its own transaction
		// when none is active. For a table with no row yet the update changes nothing, the query
		// finds nothing, and a row with value 100 is inserted, so the first id is 100 and the next
		// call returns 101.
		int result = -1;
		if(database != null) {
			boolean isTran = transaction();
			try {
				String sql = "UPDATE idset SET value=1+value WHERE name='" + table + "'";
				database.execSQL(sql);
				synchronized (sql) {
					result = -1;
					// Reads back the value just incremented; an empty cursor leaves -1, meaning
					// the table has no counter row yet.
					Cursor c = database.query("idset", new String[] {"value"}, "name=?", new String[]{table}, null, null, null);
					if(c != null) {
						c.moveToFirst();
						result = (!c.isAfterLast() ? c.getInt(0) : -1);
						c.close();
					}
				}
				
				if(-1 == result) {
					result = 100;
					ContentValues values = new ContentValues(2);
					values.put("name", table);
					values.put("value", result);
					// insert returns the new rowid or -1 on error; anything below 1 is treated as
					// failure.
					long id = database.insert("idset", null, values);
					if(id<1) {
						result = -1;
					}
				}
				if(isTran) {
					commit();
				}
			} catch(Exception err) {
				// After rolling back its own transaction the exception is swallowed, so the caller
				// sees it only through the returned value and the log line below.
				if(isTran) {
					rollback();
				}
			} 
		}

		if(result <= 0) {
			XLog.getLog().error("genId error: " + result);
		}
		return result;
	}
	
	/**
	 * 获取临时的ID
	 * @return
	 */
	public int genTmpId() {
		// Ids come from a per-instance counter, so they are unique only within this XStore.
		tmpIdSeed--;
		return tmpIdSeed;
	}
	
	/**
	 * Records the real id an object received so children still holding the temporary parent id can
	 * be rewritten through getIdByTmpId.
	 */
	public void setIdByTmpId(int id, int tmpId) {
		if(tmpIds==null) {
			tmpIds = new HashMap<Integer, Integer>(8);
		}
		tmpIds.put(new Integer(tmpId), new Integer(id));
	}
	
	/**
	 * Returns the mapped real id when known, otherwise echoes the input, so an unknown temporary
	 * id stays negative.
	 */
	public int getIdByTmpId(int tmpId) {
		
		Integer id = null;
		if(tmpIds != null) {
			id = (Integer)tmpIds.get(new Integer(tmpId));
			if(id != null) {
				tmpId = id;
			}
		}
		
		return tmpId;
	}
	
	/**
	 * Uses the object's table name, or its class name when that is null, keeps the part after the
	 * last dot and lowercases it: pkg.sub.Book gives book. A name with no dot, or a dot only at
	 * index 0, is just lowercased.
	 */
	public String getTable(IXData data) {
		String table = data.getTableName();
		if(table==null) {
			table = data.getClass().getName();
		}
		int idx = table.lastIndexOf('.');
		return (idx > 0 ? table.substring(idx + 1).toLowerCase() : table.toLowerCase());
	}

	/**
	 * Same rule applied to the class name alone, so any table name the objects report is ignored.
	 */
	public String getTable(Class<?> cl) {
		String table = cl.getName();
		int idx = table.lastIndexOf('.');
		return (idx > 0 ? table.substring(idx + 1).toLowerCase() : table.toLowerCase());
	}

	/**
	 * Reads a table's lowercased column names once, with a SELECT that matches no rows, then
	 * serves them from columnCache. When columns is given, each name is added to it with a null
	 * value, giving callers an attribute map for getAttributes to fill.
	 */
	public List<String> getColumns(String table, HashMap<String,String> columns) {
		ArrayList<String> columnNames = columnCache.get(table);
		if(columnNames==null) {
			Cursor c = null;
			try {
				StringBuilder sql = new StringBuilder(256);
				sql.append("SELECT * FROM ").append(table).append(" WHERE 1=0");
				c = database.rawQuery(sql.toString(), null);
				if(c!=null && c.getColumnCount()>0) {
					int count = c.getColumnCount();
					columnNames = new ArrayList<String>(count); 
					for(int i=0; i < count; i++) {
						String col = c.getColumnName(i).toLowerCase();
						columnNames.add(col);
					}
				}
			} catch(Exception err) {
				XLog.getLog().error("XStore.getColumns error: ", err);
				// On a query error null is returned and nothing is cached, so the next call tries
				// again.
				return null;
			} finally {
				if(c != null) {
					c.close();
				}
			}
			columnCache.put(table, columnNames);
		}
		if(columns != null) {
			for(String col : columnNames) {
				columns.put(col, null);
			}
		}
		return columnNames;
	}
	
	/**
	 * Copies the current cursor row into attr as strings keyed by column name. Columns named icon
	 * or ending in file or path are file references: with cachePath "/c/", a stored ":/img/a.png"
	 * becomes "/c/img/a.png", reversing putColumn.
	 */
	private void readAttributes(HashMap<String,String> attr, Cursor c) {
		int count = c.getColumnCount();
		for(int i=0; i < count; i++) {
			String col = c.getColumnName(i);
			//File column
			if("icon".equals(col) || col.endsWith("file") || col.endsWith("path")) {
				String str = c.getString(i);
				if(str!=null && str.startsWith(":/")) {
					str = cachePath + str.substring(2);
				}
				attr.put(col, str);
			} else {
				attr.put(col, c.getString(i));
			}
		}
	}
	
	/**
	 * Inverse of readAttributes for one column: with cachePath "/c/", a file-like value
	 * "/c/img/a.png" is stored as ":/img/a.png", so stored paths do not depend on the absolute
	 * cache location. A missing attribute is put as null.
	 */
	private void putColumn(HashMap<String,String> attr, ContentValues values, String col) {
		//File column
		if("icon".equals(col) || col.endsWith("file") || col.endsWith("path")) {
			String str = (String)attr.get(col);
			if(str!=null && str.startsWith(cachePath)) {
				str = ":/" + str.substring(cachePath.length());
			}
			values.put(col, str);
		} else {
			values.put(col, (String) attr.get(col));
		}		
	}
	
	/**
	 * 装载数据对象属性。<br>
	 * 数据对象的guid和dataid可以只有一个
	 * 
	 * @param data 数据对象
	 * @return 0-成功, 别的-失败
	 */
	public int loadData(IXData data) {
		return loadData(data, null);
	}

	/**
	 * 装载数据对象属性
	 * @param data 数据对象
	 * @param columns 指定要选择读取的列（英文逗号分隔）
	 * @return
	 */
	public int loadData(IXData data, String columns) {
		// Selects by dataid when it is nonzero; otherwise by guid as a bound argument, narrowed by
		// parentid when that is nonzero. Only the first matching row is applied, and no match
		// still returns 0 with data untouched.
		Cursor c = null;
		int ret = 0;

		if(isOpen()) {
			try {
				StringBuilder sql = new StringBuilder(256);
				String[] args = null;
				if(columns!=null) {
					sql.append("SELECT ").append(columns).append(" FROM ");
				} else {
					sql.append("SELECT * FROM ");
				}
				sql.append(getTable(data));
				if(data.getDataId() == 0) {
					sql.append(" WHERE ");
					if(data.getParentId() != 0) {
						sql.append("parentid" + "=" + data.getParentId());
						sql.append(" AND ");
					}
					sql.append("guid").append("=?");
					args = new String[] { String.valueOf(data.getGuid()) };
				} else {
					sql.append(" WHERE ").append("dataid" + "=" + data.getDataId());
				}
				c = database.rawQuery(sql.toString(), args);	
			} catch (Exception err) {
				XLog.getLog().error("XStore.loadData error: ", err);
				ret = 77824;
			} 
			// A failed query leaves c null, so this is skipped and the 77824 set above is
			// returned.
			if(c!=null && c.moveToFirst()) {				
				int count = c.getColumnCount();
				HashMap<String, String> attr = new HashMap<String, String>(count);
				readAttributes(attr, c);
				data.setAttributes(attr);
			}
			if(c != null) {
				c.close();
			}
		} else {
			ret = 77824;
		}
		return ret;
	}
	
	/**
	 * 装载数据对象属性
	 * @param data 数据对象
	 * @param columns 指定要选择读取的列（英文逗号分隔）
	 * @param condition 数据对象的条件（WHERE之后的SQL）
	 * @return
	 */
	public int loadData(IXData data, String columns, String condition) {
		// condition is placed verbatim after WHERE with no bind arguments; as above only the first
		// row is applied and no match still returns 0.
		Cursor c = null;
		int ret = 0;
		if(isOpen()) {
			try {
				StringBuilder sql = new StringBuilder(256);
				if(columns!=null) {
					sql.append("SELECT ").append(columns).append(" FROM ");
				} else {
					sql.append("SELECT * FROM ");
				}
				sql.append(getTable(data)).append(" WHERE ").append(condition);
				c = database.rawQuery(sql.toString(), null);
			} catch (Exception err) {
				XLog.getLog().error("XStore.loadData error: ", err);
				ret = 77824;
			} 
			if(c!=null && c.moveToFirst()) {				
				int count = c.getColumnCount();
				HashMap<String, String> attr = new HashMap<String, String>(count);
				readAttributes(attr, c);
				data.setAttributes(attr);
			}
			if(c != null) {
				c.close();
			}
		} else {
			ret = 77824;
		}
		return ret;
	}
	
	/**
	 * 装载所有数据对象
	 * @param cl 数据对象类
	 * @param parentId 父数据对象ID
	 * @param result 结果对象
	 * @return
	 */
	public int loadDatas(Class<?> cl, int parentId, List<IXData> result) {
		return loadDatas(cl, parentId, null, 0, result);
	}
	
	/**
	 * 装载所有数据对象
	 * @param cl 数据对象类
	 * @param parentId 父数据对象ID
	 * @param columns 不读取的列（英文逗号分隔）
	 * @param limit 最多返回的数量
	 * @param result 结果对象
	 * @return
	 */
	public int loadDatas(Class<?> cl, int parentId, String columns, int limit, List<IXData> result) {
		// Here columns lists names to exclude: the SELECT is built from every cached table column
		// not named there. For "cover,body" on a table with dataid, title and cover, the query
		// becomes SELECT dataid,title FROM that table. Tokens are lowercased but not trimmed, so a
		// space after a comma keeps that column.
		Cursor c = null;
		int count;
		int ret = 0;	
		if(!isOpen()) {
			ret = 77824;
			return ret;
		}
		
		try {
			StringBuilder sql = new StringBuilder(256);
			if(columns!=null) {
				sql.append("SELECT ");
				List<String> selColumns = new ArrayList<String>();
				StringTokenizer tokens = new StringTokenizer(columns.toLowerCase(), ",");
				while(tokens.hasMoreTokens()) {
					selColumns.add(tokens.nextToken());
				}
				List<String> columnList = getColumns(getTable(cl), null);
				boolean isFirst = true;
				for(String col : columnList) {
					if(!selColumns.contains(col)) {
						if(isFirst) {
							isFirst = false;
						} else {
							sql.append(',');
						}
						sql.append(col);
					}
				}
				sql.append(" FROM ");
				
			} else {
				sql.append("SELECT * FROM ");
			}
			sql.append(getTable(cl));
			// A parentId of 0 applies no parent filter, so every row of the table is read.
			if(parentId != 0) {
				sql.append(" WHERE " + "parentid" + "=" + parentId);
			}
			//如果定义了序列则按序列排序
			if(limit > 0) {
				List<String> columnList = getColumns(getTable(cl), null);
				if(columnList != null && columnList.contains("seq")) {
					sql.append(" ORDER BY " + "seq");
				}
				sql.append(" LIMIT " + limit);
			}
			c = database.rawQuery(sql.toString(), null);	
		} catch (Exception err) {
			XLog.getLog().error("XStore.loadDatas error: ", err);
			ret = 77824;
		} 
		
		IXData data;
		if(c!=null && c.moveToFirst()) {				
			count = c.getColumnCount();
			while(!c.isAfterLast()) {
				try {
					// Each row becomes a fresh instance from the no-argument constructor; if that
					// fails the loop stops, keeping the objects already added to result.
					data = (IXData)cl.newInstance();
				} catch(Exception err) {
					XLog.getLog().error("XStore.loadDatas error: ", err);
					break;
				}
				result.add(data);
				HashMap<String, String> attr = new HashMap<String, String>(count);
				readAttributes(attr, c);
				data.setAttributes(attr);
				c.moveToNext();
			}				
		}
		if(c != null) {
			c.close();
		}
		return ret;		
	}

	/**
	 * 装载所有数据对象
	 * @param cl 数据对象类
	 * @param condition 数据对象的条件（WHERE之后的SQL）
	 * @param result 结果对象
	 * @return
	 */
	public int loadDatas(Class<?> cl, String condition, List<IXData> result) {
		// Like the parentId variant but with a caller-written condition; null reads the whole
		// table. Rows are appended to result, which is not cleared first.
		Cursor c = null;
		int count;
		int ret = 0;
		if(!isOpen()) {
			ret = 77824;
			return ret;
		}
		
		
		try {
			StringBuilder sql = new StringBuilder(256);
			sql.append("SELECT * FROM ").append(getTable(cl));
			if(condition != null) {
				sql.append(" WHERE ").append(condition);
			}
			c = database.rawQuery(sql.toString(), null);	
		} catch (Exception err) {
			XLog.getLog().error("XStore.loadDatas error: ", err);
			ret = 77824;
		} 
		
		IXData data;
		if(c!=null && c.moveToFirst()) {				
			count = c.getColumnCount();
			while(!c.isAfterLast()) {
				try {
					data = (IXData)cl.newInstance();
				} catch(Exception err) {
					XLog.getLog().error("XStore.loadDatas error: ", err);
					break;
				}
				result.add(data);
				HashMap<String, String> attr = new HashMap<String, String>(count);
				readAttributes(attr, c);
				data.setAttributes(attr);
				c.moveToNext();
			}				
		}
		if(c != null) {
			c.close();
		}
		return ret;		
	}
	
	/**
	 * 获取指定条件的数据对象个数
	 * @param cl 数据对象类
	 * @param condition 数据对象的条件（WHERE之后的SQL）
	 * @return 数据对象个数
	 */
	public int getDataCount(Class<?> cl, String condition) {
		// A null or empty condition counts all rows; 77824 is returned only when building or
		// running the query throws.
		Cursor c = null;
		int ret;
		try {
			StringBuilder sql = new StringBuilder(256);
			sql.append("SELECT COUNT(*) FROM ");
			sql.append(getTable(cl));
			if(condition != null && condition.length() > 0) {
				sql.append(" WHERE " + condition);
			}
		
			c = database.rawQuery(sql.toString(), null);
			ret = 0;
		} catch (Exception err) {
			XLog.getLog().error("XStore.getDataCount error", err);
			ret = 77824;
		} 
		
		if(c != null && c.moveToFirst()) {				
			ret = c.getInt(0);
		}
		if(c != null) {
			c.close();
		}		
		return ret;
	}
	
	/**
	 * 保存数据对象
	 * @param data 数据对象
	 * @param flag 存储标识，FLAG_NEW或FLAG_ATTRIBUTES，可再组合FLAG_CHILDS
	 * @return 0-成功, 别的-失败
	 */
	public int saveData(IXData data, int flag) {
		int ret;
		HashMap<String, String> attr;
		ContentValues values;
		List<String> columns;
		int count;
		
		String table = getTable(data);
		// FLAG_NEW is tested first, so a flag holding both FLAG_NEW and FLAG_ATTRIBUTES inserts.
		if(FLAG_NEW == (flag & FLAG_NEW)) {
			// A negative, temporary dataid is replaced by genId and the old value recorded so
			// children pointing at it can find the new id; a dataid of 0 or above is inserted as
			// it is.
			if(data.getDataId() < 0) {
				int id = data.getDataId();
				data.setDataId(genId(table));
				setIdByTmpId(data.getDataId(), id);
			}
			if(data.getParentId() < 0) {
				data.setParentId(getIdByTmpId(data.getParentId()));
			}
			attr = new HashMap<String, String>();
			// attr starts with every column mapped to null and getAttributes fills what the object
			// knows; every column then goes into values, so unset ones are written as null.
			columns = getColumns(table, attr);
			data.getAttributes(attr);
			count = attr.size();
			values = new ContentValues(count);
			for(String col : columns) {
				putColumn(attr, values, col);
			}
			try {
				if(database.insert(table, null, values) > 0) {
					ret = 0;
				} else {
					ret = 77824;
					XLog.getLog().error("XStore saveData insert error!");
				}
			} catch(Exception err) {
				ret = 77824;
				XLog.getLog().error("XStore saveData insert error: ", err);
			}
		} else if(FLAG_ATTRIBUTES == (flag & FLAG_ATTRIBUTES)) {
			if(data.getParentId() < 0) {
				data.setParentId(getIdByTmpId(data.getParentId()));
			}

			attr = new HashMap<String, String>();
			columns = getColumns(table, attr);
			data.getAttributes(attr);
			count = attr.size();
			values = new ContentValues(count);
			for(String col : columns) {
				putColumn(attr, values, col);
			}
			try {
				// Success needs exactly one updated row; no row with this dataid counts as
				// failure.
				if(1 == database.update(table, values, "dataid" + "=" + data.getDataId(), null))  {
					ret = 0;
				} else {
					ret = 77824;
					XLog.getLog().error("XStore saveData update error!");
				}
			} catch(Exception err) {
				ret = 77824;
				XLog.getLog().error("XStore saveData update error: ", err);
			}
		} else {
			ret = 77824;
		}
		// With FLAG_CHILDS the children's save result replaces the parent's, and a null child list
		// gives 0; the object must implement IXDataWithChilds or the cast throws.
		if(FLAG_CHILDS == (flag & FLAG_CHILDS)) {
			XDataArray<IXData> childs = ((IXDataWithChilds)data).getChilds();
			if(childs != null) {
				ret = saveDatas(childs);
			} else {
				ret = 0;
			}
		} else if(ret != 0) {
			XLog.getLog().error(String.format("XStore saveData %s %d error: %d", table, data.getDataId(), ret ));
		}
		 
		return ret;
	}
	
	/**
	 * 保存一组数据
	 * @param datas 数据列表
	 * @return 0-成功, 别的-失败
	 */
	public int saveDatas(List<? extends IXData> datas) {
		// Dispatches on each update flag: 0 skipped, 2 deleted, 4 only seq written, 3 attributes
		// updated, any other value inserted. Everything runs in one transaction when none is
		// active.
		IXData data;
		int ret = 0;
		int i;
		if(datas!=null && datas.size() > 0) {
			boolean isTransaction = transaction();
			for(i=0; i < datas.size(); i++) {
				data = datas.get(i);
				// 更新标识：0-无修改, 2-删除, 4-只更新序列, 3-更新属性, 其它-新增
				if(data.getUpdateFlag() == 0) {
					continue;
				} else if(2 == data.getUpdateFlag()) {
					ret = deleteData(data);
				} else if(4 == data.getUpdateFlag()) {
					ret = saveDataFields(data, "seq");
				} else {
					int flags = FLAG_NEW;
					if(3 == data.getUpdateFlag()) {
						flags = FLAG_ATTRIBUTES;
					}
					ret = saveData(data, flags);
				}
				// The first failure stops the loop. If this call owns the transaction it rolls
				// back and sets i to 0 so the cleanup loop below touches nothing; under an outer
				// transaction i stays at the failing index, so earlier objects are still marked as
				// saved.
				if(ret != 0) {
					String err = String.format(
							"XStore saveDatas %d(%d) error: %d", 
							data.getUpdateFlag(), data.getDataId(), ret );
					XLog.getLog().debug(err);
					if(isTransaction) {
						rollback();
						isTransaction = false;
						i = 0;
					}
					break;
				}
			}
			if(isTransaction) {
				commit();
			}
			//修改后，同步在缓存中更新状态
			for(i=i-1; i >=0; i--) {
				if(2 == datas.get(i).getUpdateFlag()) {
					datas.remove(i);
				} else {
					datas.get(i).setUpdateFlag(0);
				}
			}
		}
		return ret;
	}

	/** 只更新个别字段信息
	 * 
	 * @param data
	 * @param columns 要更新的字段名称列表（逗号分隔）
	 * @return
	 */
	public int saveDataFields(IXData data, String columns) {
		// Writes only the named columns that exist in the table, matched after lowercasing;
		// unknown names are dropped and, when none remain, nothing is written and 0 returned. An
		// empty list gives 77824.
		String table = getTable(data);
		HashMap<String, String> tableColumns = new HashMap<String, String>();
		getColumns(table, tableColumns);
		StringTokenizer tokens = new StringTokenizer(columns.toLowerCase(), ",");
		if(tokens.countTokens() <= 0) {
			return 77824;
		}
		String col;
		HashMap<String, String> attr = new HashMap<String, String>(tokens.countTokens());
		while(tokens.hasMoreTokens()) {
			col = tokens.nextToken();
			if(tableColumns.containsKey(col)) {
				// Values here are always null from getColumns; the keys tell getAttributes which
				// fields to fill, and any it leaves unset are written as null.
				attr.put(col, tableColumns.get(col));
			}
		}
		if(attr.size()>0) {
			data.getAttributes(attr);
			int count = attr.size();
			ContentValues values = new ContentValues(count);
			for(Iterator<?> it = attr.keySet().iterator(); it.hasNext(); ) {
				col = (String)it.next();
				putColumn(attr, values, col);
			}
			try {
				// As in saveData, exactly one row must match the dataid.
				if(1 == database.update(table, values, "dataid" + "=" + data.getDataId(), null))  {
					return 0;
				} else {
					return 77824;
				}
			} catch(Exception err) {
				XLog.getLog().error("XStore saveDataFields error: ", err);
				return 77824;
			}
		} else {
			return 0;
		}
	}

	/** 用自定义的条件只更新个别字段信息
	 * 
	 * @param data
	 * @param columns 要更新的字段名称列表（逗号分隔）
	 * @param condition 更新条件（WHERE之后的SQL）
	 * @return
	 */
	public int updateDataFields(IXData data, String columns, String condition) {
		// Same column selection as saveDataFields, but rows are chosen by the caller's condition,
		// and success is reported only when exactly one row changed.
		String table = getTable(data);
		HashMap<String, String> tableColumns = new HashMap<String, String>();
		getColumns(table, tableColumns);
		StringTokenizer tokens = new StringTokenizer(columns.toLowerCase(), ",");
		if(tokens.countTokens() <= 0) {
			return 77824;
		}
		String col;
		HashMap<String, String> attr = new HashMap<String, String>(tokens.countTokens());
		while(tokens.hasMoreTokens()) {
			col = tokens.nextToken();
			if(tableColumns.containsKey(col)) {
				attr.put(col, tableColumns.get(col));
			}
		}
		if(attr.size()>0) {
			data.getAttributes(attr);
			int count = attr.size();
			ContentValues values = new ContentValues(count);
			for(Iterator<?> it = attr.keySet().iterator(); it.hasNext(); ) {
				col = (String)it.next();
				putColumn(attr, values, col);
			}
			try {
				if(1 == database.update(table, values, condition, null))  {
					return 0;
				} else {
					return 77824;
				}
			} catch(Exception err) {
				XLog.getLog().error("XStore updateDataFields error: ", err);
				return 77824;
			}
		} else {
			return 0;
		}
	}
	
	/**
	 * Accepts names starting with prefix; prefix must be set before use, since accept reads it
	 * directly.
	 */
	public static class  FilePrefixFilter implements FilenameFilter {
		public String prefix;
		public boolean accept(File dir, String filename) {
			return filename.startsWith(prefix);
		}
	};

	
	/**
	 * 删除数据对象
	 * @param data 数据对象
	 * @return 0-成功, 别的-失败
	 */
	public int deleteData(IXData data) {
		// Removes the object's row by dataid and, only when exactly one row went, its cached files
		// and then its listed deleted children, recursively.
		XLog.getLog().debug("XStore.deleteData" + data.getDataType() + data.getDataId());
		
		boolean withChilds = data instanceof IXDataWithChilds;
		List<IXData> deleteChilds = null;
		if(withChilds) {
			deleteChilds = ((IXDataWithChilds)data).getDeleteChilds();
		}
		//删除当前数据对象
		int ret = 
		(1 == database.delete(getTable(data), "dataid" + "=" + data.getDataId(), null) ? 
				0 : 77824 );
		if(ret == 0) {
			//删除缓存路径中的相关文件
			String cacheFdr = XDataUtil.getDataCacheFdr(data);
			String cacheFile = XDataUtil.getDataCacheFileName(data, -1);
			File fdr = new File(cacheFdr);
			FilePrefixFilter filter = new FilePrefixFilter();
			filter.prefix = cacheFile;
			File files[] = fdr.listFiles(filter);
			if(files != null) {
				for(File f : files) {
					if(f.isDirectory()) {
						XDataUtil.deleteFolder(f, true);
					} else {
						f.delete();
					}
				}
			}
			//删除所有子数据对象
			if(deleteChilds != null && deleteChilds.size() > 0) {
				IXData child;
				// Child deletes share one transaction unless an outer one is active, as when this
				// runs from saveDatas.
				boolean isTransaction = transaction();
				for(Iterator<IXData> it=deleteChilds.iterator(); it.hasNext(); ) {
					child = it.next();
					// Children whose table was not found at open are skipped; the children's own
					// results are not checked.
					if(columnCache.containsKey(getTable(child))) {
						deleteData(child);
					}
				}
				if(isTransaction) {
					commit();
				}	
			}
			//删除子数据的缓存目录
			if(withChilds) {
				// The folder named by the cache folder plus the dataid goes through File.delete,
				// which removes a directory only when it is empty.
				File fdr2 = new File(cacheFdr + data.getDataId());
				if(fdr2.exists()) {
					fdr2.delete();
				}
			}
		}
		return ret;
	}
	
	/**
	 * 删除一组数据对象
	 * @param cl 数据对象类
	 * @param condition 条件语句
	 * @return 0-成功, 别的-失败
	 */
	public int deleteDatas(Class<?> cl, String condition) {
		// Builds DELETE with the caller's condition appended verbatim, and null deletes every row;
		// unlike deleteData, cached files are left alone. Returns 0 whenever execSQL does not
		// throw, even when no row matched.
		int ret = 0;
		try {
			StringBuilder sql = new StringBuilder(256);
			sql.append("DELETE FROM ");
			sql.append(getTable(cl));
			if(condition != null) {
				sql.append(" WHERE ").append(condition);
			}
			database.execSQL(sql.toString());
			
		} catch(Exception err) {
			ret = 77824;
			XLog.getLog().error("XStore.deleteDatas error: ", err);
		}
		return ret;
	}
}
