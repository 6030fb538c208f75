/*
 * Registers the stored push id with the server. When the service is open, it sends a GET to the
 * configured bind URL with the push id appended as push-username, trying at most three times and
 * stopping at the first zero result. If every try fails, the error is logged and the stored push
 * id is cleared.
 */
package com.lorrazo.xps.activity;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.util.XLog;

final class PushBindTask implements Runnable {

    final PushCallActivity activity;

    PushBindTask(PushCallActivity activity){
        this.activity = activity;
    }

    public final void run() {
        if (XPSService.getInstance().isOpened()) {
            XPSConfig config = XPSService.getInstance().getConfig();
            XConnection con = new XConnection();
            int trytime = 3;
            // The URL is rebuilt from config on each pass.
            for (int i = 0; i < trytime; i++) {
                StringBuffer url = new StringBuffer(256);
                url.append(config.getStrConfig("url-push-bind"));
                // Uses & when the configured URL already carries a query string and ? otherwise,
                // so the parameter always joins correctly.
                if (url.indexOf("?") > 0)
                    url.append('&');
                else
                    url.append('?');
                url.append("push-username=").append(
                        config.getStrConfig("push-id"));
                con.doGet(url.toString(), null);
                if (con.result == 0)
                    break;
            }
            // con.result holds the last try's outcome, so a nonzero value here means all three
            // tries failed.
            if (con.result != 0) {
                XLog.getLog().debug(
                        "push bind error: " + con.result + " code="
                                + con.httpCode);
                XLog.getLog().debug(con.message);
                config.setConfig("push-id", "");
            } else {
                XLog.getLog().debug("push bind OK.");
            }
        }
    }

}
