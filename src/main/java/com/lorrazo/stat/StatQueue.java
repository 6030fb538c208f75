/*
 * Buffers statistics records in memory, mirrors the buffer to a file and posts it as one XML
 * document from a background thread. Each enqueue appends a record, rewrites the file and, in
 * realtime mode or on a forced trigger, starts or wakes the worker. The worker takes the buffer,
 * posts it, and on success rewrites the file from what is left; on failure it puts the batch back
 * at the front. Records taken for sending stay on disk until that rewrite, so a crash mid-post
 * does not lose them.
 */
package com.lorrazo.stat;

import android.content.Context;

import com.lorrazo.xlib.http.XConnection;
import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 统计事件队列
 */
public final class StatQueue implements Runnable {

	/**
	 * 待提交的事件队列
	 */
	private ArrayList<StatRecord> pending;

	/**
	 * 已开始但暂未结束的事件,hashKey＝>StatRecord
	 */
	private HashMap<Integer, StatRecord> openEvents;

	/**
	 * 数据文件路径
	 */
	private String filePath = null;

	/**
	 * 统计配置
	 */
	private StatConfig config = null;

	/**
	 * 发送线程
	 */
	private Thread worker = null;

	/**
	 * Restores records left in the file by a previous run, so they go out with the next post.
	 */
	public StatQueue(Context context, StatConfig config) {
		XHttpParams.getInstance().init(context);

		this.config = config;
		// The file name is fixed, so every queue in the process reads and overwrites the same
		// file.
		this.filePath = context.getFilesDir().getPath() + File.separator
				+ "xpsstat.dat";
		this.pending = new ArrayList<StatRecord>();
		this.openEvents = new HashMap<Integer, StatRecord>(8);

		// 加载之前保存的数据
		loadFromFile();
	}

	/**
	 * 记录一个事件
	 * 
	 * @param eventName
	 *            事件名称
	 * @param eventLabel
	 *            事件类型描述
	 * @param eventData
	 *            事件自定义数值
	 * @param duration
	 *            事件进行时长
	 */
	public final void recordEvent(String eventName, String eventLabel,
			String eventData, int duration) {
		StatRecord record = new StatRecord();
		record.type = "Event";
		record.name = eventName;
		record.label = eventLabel;
		record.data = eventData;
		record.time = new java.util.Date();
		record.duration = duration;
		this.enqueue(record);
	}

	/**
	 * 标志开始一个事件
	 * 
	 * @param code
	 *            事件标识
	 * @param eventName
	 *            事件名称
	 * @param eventLabel
	 *            事件类型描述
	 * @param eventData
	 *            事件自定义数值
	 */
	public final void startEvent(int code, String eventName, String eventLabel,
			String eventData) {
		StatRecord record = new StatRecord();
		record.type = "Event";
		record.name = eventName;
		record.label = eventLabel;
		record.data = eventData;
		record.time = new java.util.Date();
		// A second start with the same code replaces the earlier open record without enqueuing it.
		this.openEvents.put(code, record);
	}

	/**
	 * 标志结束一个启动过的事件
	 * 
	 * @param code
	 *            事件标识
	 */
	public final void endEvent(int code) {
		// Unknown or already ended codes are ignored.
		StatRecord record = this.openEvents.remove(code);
		if (null != record) {
			if (null != record.time) {
				// The millisecond difference is cast to int before dividing, so an event started
				// 5500 ms ago gets duration 5.
				record.duration = (int) (System.currentTimeMillis() - record.time
						.getTime()) / 1000;
			}
			this.enqueue(record);
		}
	}

	/**
	 * 强制结束所有未关闭的事件
	 */
	public final void endAllEvents() {
		if (this.openEvents.size() > 0) {
			ArrayList<StatRecord> records = new ArrayList<StatRecord>(
					this.openEvents.values());

			for (StatRecord record : records) {
				if (null != record.time) {
					record.duration = (int) (System.currentTimeMillis() - record.time
							.getTime()) / 1000;
				}
				this.enqueue(record);
			}
			this.openEvents.clear();
		}
	}

	/**
	 * 记录一个错误
	 * 
	 * @param code
	 *            错误编码
	 * @param message
	 *            错误消息
	 */
	public final void recordError(int code, String message) {
		StatRecord record = new StatRecord();
		record.type = "Error";
		record.name = String.valueOf(code);
		record.label = message;
		record.time = new java.util.Date();
		record.duration = 0;
		this.enqueue(record);
	}

	/**
	 * 记录APP会话
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 */
	public final void recordAppSession(long start, long end) {

		StatRecord record = new StatRecord();
		record.type = "App";
		record.name = this.config.getAppDesc();

		// Example: start 10000 and end 75000 give duration 65 seconds; an end at or before the
		// start keeps the start time with duration 0; a start of 0, as SessionTimer.end sends
		// without a session, stamps the current time.
		if (start > 0 && end > start) {
			record.time = new java.util.Date(start);
			record.duration = (int) ((end - start) / 1000);
		} else if (start > 0) {
			record.time = new java.util.Date(start);
			record.duration = 0;
		} else {
			record.time = new java.util.Date();
			record.duration = 0;
		}

		this.enqueue(record);
	}

	/**
	 * 触发一次强制提交
	 */
	public final void triggerPost() {
		// Forced, so a worker is started or woken even when realtime is off.
		this.ensureWorker(true);
	}

	/**
	 * 将新的统计记录加入到待发送队列
	 * 
	 * @param record
	 *            新的统计记录
	 */
	private void enqueue(StatRecord record) {

		// 将新增的事件加入到队列
		updateQueue(1, record, null);

		// 尝试激活发送线程
		this.ensureWorker(false);
	}

	/**
	 * 加载之前存储的内容
	 */
	private void loadFromFile() {
		FileInputStream input = null;
		ObjectInputStream objInput = null;

		try {
			if (new File(this.filePath).exists()) {
				input = new FileInputStream(this.filePath);

				objInput = new ObjectInputStream(input);

				// The layout is an int count followed by that many serialized records, matching
				// what updateQueue writes; on any error the records read so far stay in the queue.
				int count = objInput.readInt();
				for (int i = 0; i < count; i++) {
					Object r = objInput.readObject();
					this.pending.add((StatRecord) r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 更新待处理队列,本操作应该尽可能短的时间内完成
	 * 
	 * @param mode
	 *            操作模式,1：加入到队列,2：取出队列内容并清空,3：提交失败后重新加入队列(records为null时只更新文件)
	 * @param record
	 *            新的统计事件
	 */
	private synchronized ArrayList<StatRecord> updateQueue(int mode,
			StatRecord record, ArrayList<StatRecord> records) {
		ArrayList<StatRecord> pendingRecords = null;

		// Modes 1 and 3 change the list and then rewrite the whole file; mode 2 only copies and
		// empties the list, leaving the file as it was.
		if (2 != mode) {
			if (1 == mode) {
				this.pending.add(record);
			} else if (null != records) {
				// 需要将内容恢复会队列
				this.pending.addAll(0, records);
			}

			FileOutputStream fos = null;
			ObjectOutputStream dos = null;
			try {
				// Opening the stream truncates the file, so after a successful write it holds
				// exactly the current list, even when that list is empty.
				fos = new FileOutputStream(this.filePath);
				dos = new ObjectOutputStream(fos);

				int count = pending.size();
				dos.writeInt(count);

				for (int i = 0; i < count; i++) {
					dos.writeObject(pending.get(i));
				}

				dos.flush();
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}

		} else if (2 == mode) {
			if (this.pending.size() > 0) {
				pendingRecords = new ArrayList<StatRecord>(this.pending);
				this.pending.clear();
			}

		}

		return pendingRecords;
	}

	/**
	 * 确保发送线程已激活
	 */
	private synchronized void ensureWorker(boolean force) {
		// Without force and with realtime off nothing happens; records wait for the next
		// triggerPost.
		if (force || this.config.isRealtime()) {
			if (null == this.worker) {
				this.worker = new Thread(this);
				this.worker.start();
			} else {
				try {
					// Wakes a realtime worker sleeping in run's wait on the same thread object.
					synchronized (this.worker) {
						this.worker.notify();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 发送记录线程
	 */
	@Override
	public final void run() {
		ArrayList<StatRecord> records = null;
		while (true) {
			// Takes the whole pending list at once, so records enqueued during the post go out in
			// the next round.
			records = updateQueue(2, null, null);
			if (null != records && records.size() > 0) {
				int sendCount = records.size();
				XLog.getLog().debug("Post statistics ...");
				ByteArrayOutputStream bao = new ByteArrayOutputStream(4096);
				// Content Head
				try {
					// The body is one XML document wrapping an item element per record.
					String header = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><statistics>";
					bao.write(header.getBytes("UTF-8"));

					for (int i = 0; i < sendCount; i++) {
						StatRecord record = records.get(i);
						record.writeXml(bao);
					}
					String footer = "</statistics></xps>";
					bao.write(footer.getBytes("UTF-8"));

					bao.flush();
					bao.close();

				} catch (Exception e) {
					XLog.getLog().error("XPSStat.post error: ", e);
				}

				// Sign settings are read from config on every post, so setSignKey and setSignPass
				// take effect without restarting.
				XHttpParams.getInstance().setSign(this.config.getSignKey(),
						this.config.getSignPass());
				XConnection con = new XConnection();

				String url = this.config.getUrl();
				// Sends the batch with the put-statistics action; a result of 0 means it was
				// accepted, after which a submit-statistics call with no body is made.
				con.doPost(url, "put-statistics", bao.toByteArray());
				if (con.result == 0) {
					XLog.getLog().debug(
							"Post statistics OK. Clear Statistics:" + sendCount);
					con.doPost(url, "submit-statistics", null);
					this.updateQueue(3, null, null); // 已提交的记录不再留在文件中
					XLog.getLog().info("XPStat post ok.");
				} else {
					// 将未发送成功的内容重新加入到发送队列
					this.updateQueue(3, null, records);
				}
				records = null;
			}

			// Without realtime the worker sends once and exits, so each triggerPost starts a new
			// thread.
			if (!this.config.isRealtime()) {
				break;
			} else {
				// 进入睡眠，等待再唤醒
				try {
					synchronized (this.worker) {
						this.worker.wait();
					}
				} catch (InterruptedException e) {
					this.worker = null;
					break;
				}
			}
		}
		// Clearing the field lets the next ensureWorker call create a fresh thread.
		this.worker = null;
	}

}
