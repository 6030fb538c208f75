/*
 * Runs each submitted task on a newly started thread, without pooling.
 */
package com.lorrazo.xps.activity;

import java.util.concurrent.Executor;

final class ThreadExecutor implements Executor {
	@Override
    public final void execute(Runnable r) {
		new Thread(r).start();
	}
}
