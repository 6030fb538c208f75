// Stands in for the ad server (url-ads; AdLoadTask, ActionRunnable): the ads of stubs/data/ads/<unitid>.json, and the show and click reports.
package standin;

import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer.Exchange;

public final class AdServer {

	private static final List<Exchange> shows = new CopyOnWriteArrayList<>();
	private static final List<Exchange> clicks = new CopyOnWriteArrayList<>();

	static void register(StandInServer server) {
		server.createContext("/ad/get.do", AdServer::get);
		server.createContext("/ad/show.do", ex -> report(ex, shows));
		server.createContext("/ad/click.do", ex -> report(ex, clicks));
	}

	// The reports received (params unitid and adid), for the tests.
	public static List<Exchange> shows() { return shows; }
	public static List<Exchange> clicks() { return clicks; }

	public static void clear() {
		shows.clear();
		clicks.clear();
	}

	/** GET get.do?unitid=&size=...: the unit's ad file as it is; an unknown unit gets XPS-Result: false and {"error":{"code","message"}}. */
	static void get(Exchange ex) throws Exception {
		if (!StandInServer.signed(ex, true)) return;
		String unit = ex.params.getOrDefault("unitid", "");
		try {
			if (!unit.matches("[\\w-]+")) {
				throw new NoSuchFileException(unit);
			}
			ex.reply("application/json; charset=utf-8", StandInServer.text("ads/" + unit + ".json"));
		} catch (NoSuchFileException e) {
			ex.replyHeaders.put("XPS-Result", "false");
			ex.reply("application/json; charset=utf-8", "{\"error\":{\"code\":1,\"message\":" + StandInServer.json("No ad for unit " + unit + ".") + "}}");
		}
	}

	/** POST show.do or click.do?unitid=&adid=. */
	static void report(Exchange ex, List<Exchange> list) throws Exception {
		if (!StandInServer.signed(ex, true)) return;
		list.add(ex);
		ex.replyHeaders.put("XPS-Result", "true");
		ex.reply("application/json; charset=utf-8", "{}");
	}
}
