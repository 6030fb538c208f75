/*
 * Replaces the process-wide default uncaught exception handler with one shared instance that, on a
 * crash, gathers package, build and memory details into a key/value map, writes them with the
 * stack trace and its causes to a timestamped file on external storage, and then kills the
 * process. init must run before any crash so the Context used for package info and the debug flag
 * is set. addInfo lets callers put their own entries into the same map, which is written out
 * alongside the collected details.
 */
package com.lorrazo.xlib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 异常捕获类
 */
public class XCrashHandler implements Thread.UncaughtExceptionHandler  {
	public static final String TAG = "XCrashHandler";
	//系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler  defaultHandler;
	//CrashHandler实例
	private static XCrashHandler instance = new XCrashHandler();
	//程序的Context对象
	Context context;
	//用来存储设备信息和异常信息
	private Map<String, String> extraInfo  = new HashMap<String, String>();
	//用于格式化日期,作为日志文件名的一部分
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());

	/**
	 * Private so the eagerly created static instance is the only one.
	 */
	private XCrashHandler() {
	}

	/**
	 * 获取CrashHandler实例 ,单例模式
	 */
	public static XCrashHandler getInstance() {
		return instance;
	}

	/**
	 * 初始化
	 * @param context 上下文
	 */
	public void init(Context context) {
		this.context = context;
		// The previous default handler is saved before this one is installed so uncaughtException
		// can hand off to it.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	/**
	 * 添加调试信息
	 * @param key   键
	 * @param value 数值
	 */
	public void addInfo(String key, String value) {
		if (value == null) {
			// A null value removes the key, so an entry can be withdrawn before a crash is
			// reported.
			extraInfo.remove(key);
		} else {
			extraInfo.put(key, value);
		}
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A false result from handleCrash with a saved handler defers to that handler; otherwise
		// the thread sleeps three seconds, then the process is killed and exits with status 1.
		if (!handleCrash(ex) && defaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// Sleep一会后结束程序
			try { Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * 自定义错误处理函数
	 * @param ex 异常
	 * @return true:表示异常处理结束
	 */
	private boolean handleCrash(Throwable ex) {
		if (ex != null) {
			// A CrashReportThread is started with this handler first; device collection and file
			// saving then run on the crashing thread.
			new CrashReportThread(this).start();

			// 收集设备参数信息
			collectDeviceInfo(context);

			// 保存日志文件
			saveCrashLog(ex);
		}
		return true;
	}

	/**
	 * 收集设备参数信息
	 */
	private void collectDeviceInfo(Context context) {
		// 获取应用程序包信息
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = (pi.versionName == null) ? "null" : pi.versionName;
				String versionCode = new StringBuilder().append(pi.versionCode).toString();
				extraInfo.put("package", pi.packageName);
				extraInfo.put("versionName", versionName);
				extraInfo.put("versionCode", versionCode);
			}
			
			// 获取系统硬件配置信息
			ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
			if (am != null) {
				int fw = android.os.Build.VERSION.SDK_INT;
				
				extraInfo.put("SDK_INT", String.valueOf(fw));
				extraInfo.put("SDK", String.valueOf(android.os.Build.VERSION.RELEASE));
				
				// The memory class is recorded only when SDK_INT is 5 or higher.
				if (fw >= 5) {
					extraInfo.put("MemoryClass", String.valueOf(am.getMemoryClass()));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "an error occured when collect package info", e);
		}
		
		// 反射机制
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				// Each declared field of Build is read as a static value; a field that is null or
				// unreadable throws, is logged and skipped without ending the loop.
				field.setAccessible(true);
				extraInfo.put(field.getName(), field.get(null).toString());
				Log.d(TAG, field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e(TAG, "an error occured when collect crash info", e);
			}
		}
		
		// 获取系统内存分配信息
		Runtime rt = Runtime.getRuntime();
		extraInfo.put("TotalMemory", String.valueOf(rt.totalMemory()));
		extraInfo.put("FreeMemory", String.valueOf(rt.freeMemory()));
		extraInfo.put("MinimumHeapSize", String.valueOf(VMRuntime.getRuntime().getMinimumHeapSize()));
	}

	/**
	 * 保存错误信息到文件中
	 * @param ex 异常
	 * @return 文件名称(失败时为null)
	 */
	private String saveCrashLog(Throwable ex) {
		// 日志缓存
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Entries are written as key=value lines in HashMap order, followed by the stack
			// traces.
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Each cause is printed as its own trace after the top-level one, so a chain with two
		// causes yields three traces.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());

		// 保存文件  
		String filename = null;
		try {
			long timestamp = System.currentTimeMillis();
			// Name takes the form crash-yyyy-MM-dd-HH-mm-ss-millis.log; the millisecond suffix
			// keeps two crashes in the same second apart.
			filename = "crash-" + dateFormat.format(new Date()) + "-" + timestamp + ".log";
			// 日志文件存放路径
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Writing happens only when external storage is mounted; otherwise no file is
				// written but the filename is still returned.
				File dir = Environment.getExternalStorageDirectory();
				String path = dir.getAbsolutePath() + "/acmesoft/crash/";
				dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(path + filename);
				fos.write(sb.toString().getBytes());
				fos.flush();
				fos.close();
			}
			
			// When the application's flags test as debugging, the whole report also goes to the
			// log.
			boolean isDebugging = (0 != (2 & context.getApplicationInfo().flags));
			if (isDebugging) {
				// 调试状态,打印日志
				Log.e(TAG, sb.toString());
			}
			
		} catch (Exception e) {
			Log.e(TAG, "an error occured while writing file...", e);
			// Any failure while naming, writing or checking flags makes the result null.
			filename = null;
		}
		return filename;	
	}
}
