/*
 * Runnable that calls the launch activity's startService when run.
 */
package com.lorrazo.xps.activity;

final class LaunchDelayedTask implements Runnable {
    final Launch launch;

    LaunchDelayedTask(Launch launch) {
        this.launch = launch;
    }

    public final void run() {
        launch.startService();
    }
}
