/*
 * Tracks app sessions across screen pause and resume calls and hands each finished session to
 * StatQueue as a start/end pair. A depth counter follows how many screens are active, and when it
 * drops to zero the pause time is noted. A resume more than 30 seconds after that pause closes the
 * old session at the pause time and opens a new one.
 */
package com.lorrazo.stat;

/**
 * 会话计时器
 */
public final class SessionTimer {

	/**
	 * 当前会话开始时间，0表示当前无会话
	 */
	private long startTime = 0;

	/**
	 * 当前激活的界面层级
	 */
	private int depth = 0;

	/**
	 * 当前暂停会话的时间
	 */
	private long pauseTime = 0;

	private StatQueue stat;

	/**
	 * 初始化会话计时器
	 * 
	 * @param stat
	 *            会话记录统计客户端
	 */
	public SessionTimer(StatQueue stat) {
		this.stat = stat;
	}

	/**
	 * 标识APP开始
	 */
	public final void begin() {

		// A session left paused is closed at its pause time, not now, so idle time in the
		// background is not counted.
		if (0 != this.pauseTime && 0 != this.startTime) {
			this.stat.recordAppSession(this.startTime, this.pauseTime);
		}

		this.depth = 0;
		this.pauseTime = 0;
		this.startTime = System.currentTimeMillis();
		this.stat.triggerPost();
	}

	/**
	 * 标识APP结束
	 */
	public final void end() {

		if (this.startTime > 0) {
			this.stat.recordAppSession(this.startTime,
					System.currentTimeMillis());
		} else {
			this.stat.recordAppSession(0, 0);
		}
		this.startTime = 0;
	}

	/**
	 * 暂停一个界面的会话
	 * 
	 */
	public final void pause() {
		this.depth--;
		if (this.depth <= 0) {
			this.pauseTime = System.currentTimeMillis();
		}
	}

	/**
	 * 恢复一个界面的会话
	 */
	public final void resume() {

		this.depth++;
		if (1 == this.depth) {
			if (0 == this.startTime) {
				// begin() resets depth to 0, so this increment restores the 1 that this resume
				// already counted.
				this.begin();
				this.depth++;
			} else if (this.pauseTime > 0) {
				long interval = System.currentTimeMillis() - this.pauseTime;
				if (interval > 30 * 1000) {
					// 若已超过30秒则重算
					this.begin();
					this.depth++;
				}
			}
		}
	}
}
