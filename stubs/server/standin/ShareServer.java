// Stands in for the Sina Weibo, Tencent Weibo and Facebook APIs (and Twitter's tweet page) under /share/: sign-in pages, tokens, one account each, statuses in memory.
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * URL layout (under url-share, http://127.0.0.1:18080/share/):
 * <pre>
 * weibo/oauth2/authorize?client_id&amp;redirect_uri   sign-in page; its Approve link is weibo/oauth2/approve with the same query,
 * weibo/oauth2/approve?...[&amp;deny=1]             which redirects (302) to redirect_uri?code=... (or ?error=access_denied)
 * weibo/oauth2/access_token (POST code)          {access_token, expires_in, uid}
 * weibo/2/account/get_uid.json, users/show.json, statuses/user_timeline.json, statuses/repost_timeline.json,
 * comments/show.json, statuses/count.json, statuses/update.json, statuses/upload.json (pic: base64),
 * statuses/repost.json, comments/create.json     Weibo API 2 answers; a bad token is error 21301, a repeated text 20019
 * tencent/oauth2/authorize, tencent/oauth2/approve   as Weibo's, redirecting to redirect_uri#access_token=..&amp;expires_in=..&amp;openid=..&amp;openkey=..
 * tencent/api/user/info, user/other_info, statuses/broadcast_timeline, statuses/user_timeline, statuses/users_timeline,
 * t/add, t/re_add, t/comment, t/re_list, t/re_count   {ret, msg, data} answers; a bad token is ret 3
 * facebook/feed (POST title, text, link, image, photo, caption), twitter/intent/tweet?text=   record a post
 * pic/&lt;id&gt;                                       the picture uploaded with status id
 * callback                                       the default sign-in callback page (the app's AuthDialog catches it first)
 * </pre>
 */
public final class ShareServer {

	/** A status, forward or comment as posted (or seeded); posted holds the request's parameters. */
	public static final class Status {
		public final String service, id, type, text, reid;
		public final long time = System.currentTimeMillis();
		public final Map<String, String> posted;
		String pic;
		byte[] picture;

		Status(String service, String type, String text, String reid, Map<String, String> posted) {
			this.service = service;
			this.id = String.valueOf(nextId++);
			this.type = type;
			this.text = text;
			this.reid = reid;
			this.posted = posted;
		}

		/** The picture's URL, or null. */
		public String pic() {
			return pic;
		}
	}

	public static final String WEIBO_UID = "1234567890", TENCENT_NAME = "xpsdemo", TENCENT_OPENID = "A0B1C2D3E4F5";
	static final String HOME = StandInServer.BASE + "/share/";
	private static long nextId = 3001;
	private static final List<Status> statuses = new CopyOnWriteArrayList<>();
	private static final Map<String, String> codes = new ConcurrentHashMap<>();
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

	static {
		seed();
	}

	public static void register(StandInServer server) {
		server.createContext("/share/", ShareServer::handle);
	}

	/** Everything posted to every service, oldest first (after one seeded status with one comment on Weibo and on Tencent). */
	public static List<Status> statuses() {
		return statuses;
	}

	/** Forgets what was posted and the tokens given out. */
	public static synchronized void clear() {
		statuses.clear();
		codes.clear();
		tokens.clear();
		seed();
	}

	private static void seed() {
		for (String service : new String[] {"weibo", "tencent"}) {
			Status status = add(new Status(service, "post", "Welcome to the XPS demo account on " + service + ".", null, Map.of()));
			status.pic = StandInServer.BASE + "/img/" + service + "-welcome.png";
			add(new Status(service, "comment", "Glad to be here.", status.id, Map.of()));
		}
	}

	static synchronized void handle(StandInServer.Exchange ex) throws Exception {
		String path = ex.path.substring("/share/".length());
		Map<String, String> params = new LinkedHashMap<>(ex.params);
		if ("POST".equals(ex.method)) {
			params.putAll(form(new String(ex.body, StandardCharsets.UTF_8)));
		}
		if (path.equals("callback")) {
			ex.reply("text/html; charset=utf-8", "<html><body><p>Signed in.</p></body></html>");
		} else if (path.matches("(weibo|tencent)/oauth2/authorize")) {
			String service = path.substring(0, path.indexOf('/')), query = ex.params.entrySet().stream()
					.map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).reduce((a, b) -> a + "&" + b).orElse("");
			ex.reply("text/html; charset=utf-8", "<html><head><title>Sign in</title></head><body><h1>" + service + " (stand-in)</h1><p>Allow "
					+ StandInServer.xml(String.valueOf(params.get("client_id"))) + " to use your account?</p><p><a id=\"approve\" href=\"approve?"
					+ StandInServer.xml(query) + "\">Approve</a> <a id=\"deny\" href=\"approve?" + StandInServer.xml(query) + "&amp;deny=1\">Deny</a></p></body></html>");
		} else if (path.matches("(weibo|tencent)/oauth2/approve")) {
			approve(ex, path.substring(0, path.indexOf('/')), params);
		} else if (path.equals("weibo/oauth2/access_token")) {
			// Only the code and client_id are checked, and each code works once; Weibo's
			// access_token also requires client_secret, grant_type and the redirect_uri that was
			// used to get the code.
			String clientId = codes.remove(String.valueOf(params.get("code")));
			if (clientId == null || !clientId.equals(params.get("client_id"))) {
				weiboError(ex, 400, 21325, "invalid_grant");
				return;
			}
			ex.reply("application/json", obj("access_token", token("weibo", clientId), "expires_in", 86400, "uid", WEIBO_UID));
		} else if (path.startsWith("weibo/2/")) {
			weibo(ex, path.substring("weibo/2/".length()).replace(".json", ""), params);
		} else if (path.startsWith("tencent/api/")) {
			tencent(ex, path.substring("tencent/api/".length()), params);
		} else if (path.equals("facebook/feed")) {
			// The fields are recorded as posted, with no token check, and the text is read from
			// text; Facebook's Graph API feed requires an access token and takes the text as
			// message.
			Status status = add(new Status("facebook", "post", params.get("text"), null, params));
			ex.reply("application/json", obj("id", status.id));
		} else if (path.equals("twitter/intent/tweet")) {
			// The tweet is recorded as soon as the page is opened; Twitter's intent page only
			// fills in a tweet for the user to confirm.
			add(new Status("twitter", "post", params.get("text"), null, params));
			ex.reply("text/html; charset=utf-8", "<html><body><p>Your tweet was posted.</p></body></html>");
		} else if (path.startsWith("pic/") && find(path.substring(4)) != null && find(path.substring(4)).picture != null) {
			ex.reply(200, "image/png", find(path.substring(4)).picture);
		} else {
			throw new java.nio.file.NoSuchFileException(ex.path);
		}
	}

	/** The Approve (or Deny) link of the sign-in page: Weibo gets a code in the query, Tencent a token in the fragment. */
	static void approve(StandInServer.Exchange ex, String service, Map<String, String> params) {
		String redirect = params.get("redirect_uri"), clientId = params.get("client_id");
		if (redirect == null || clientId == null) {
			ex.reply(400, "text/plain", "redirect_uri and client_id are needed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String location;
		if (params.containsKey("deny")) {
			location = redirect + ("weibo".equals(service) ? (redirect.contains("?") ? "&" : "?") : "#") + "error=access_denied&error_code=21330";
		} else if ("weibo".equals(service)) {
			String code = UUID.randomUUID().toString().replace("-", "");
			codes.put(code, clientId);
			// response_type is ignored and state is not passed back; Weibo returns a given state
			// in the callback's query.
			location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
		} else {
			// A token is put in the fragment whatever response_type asks for; Tencent's OAuth2
			// also offers a code in the query.
			location = redirect + "#access_token=" + token("tencent", clientId) + "&expires_in=86400&openid=" + TENCENT_OPENID
					+ "&openkey=" + UUID.randomUUID().toString().replace("-", "");
		}
		ex.replyHeaders.put("Location", location);
		ex.reply(302, "text/html", ("<a href=\"" + StandInServer.xml(location) + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
	}

	// ---- Weibo API 2

	static void weibo(StandInServer.Exchange ex, String api, Map<String, String> params) {
		String token = params.get("access_token");
		String auth = ex.header("Authorization");
		if (token == null && auth != null && auth.startsWith("OAuth2 ")) {
			token = auth.substring(7);
		}
		// Tokens never expire here, although expires_in says 86400 seconds; Weibo refuses a token
		// once it has expired.
		String[] owner = token == null ? null : tokens.get(token);
		if (owner == null || !"weibo".equals(owner[0])) {
			weiboError(ex, 403, 21301, "auth faild!");
			return;
		}
		String id = params.get("id"), text;
		Status target = id == null ? null : find(id);
		switch (api) {
		case "account/get_uid":
			ex.reply("application/json", obj("uid", Long.parseLong(WEIBO_UID)));
			return;
		case "users/show":
			if (!WEIBO_UID.equals(params.get("uid")) && !"XPS Demo".equals(params.get("screen_name"))) {
				weiboError(ex, 400, 20003, "User does not exists!");
				return;
			}
			ex.reply("application/json", weiboUser());
			return;
		case "statuses/user_timeline": {
			if (params.containsKey("uid") && !WEIBO_UID.equals(params.get("uid"))) {
				weiboError(ex, 400, 20003, "User does not exists!");
				return;
			}
			List<Status> list = timeline("weibo");
			int total = list.size(), count = Integer.parseInt(params.getOrDefault("count", "20"));
			if (params.containsKey("max_id")) {
				long max = Long.parseLong(params.get("max_id"));
				list.removeIf(s -> Long.parseLong(s.id) > max);
			}
			int from = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * count;
			list = list.subList(Math.min(from, list.size()), Math.min(from + count, list.size()));
			ex.reply("application/json", "{\"statuses\":" + array(list, s -> weiboStatus(s, true)) + ",\"total_number\":" + total + "}");
			return;
		}
		case "statuses/repost_timeline":
		case "comments/show":
			if (target == null) {
				weiboError(ex, 400, 20101, "target weibo does not exist!");
				return;
			}
			boolean comments = api.startsWith("comments");
			// count and page are ignored, so every reply comes back in one page; Weibo pages these
			// lists by count and page.
			List<Status> list = replies(target, comments ? "comment" : "forward");
			ex.reply("application/json", "{\"" + (comments ? "comments" : "reposts") + "\":" + array(list, s -> weiboStatus(s, true))
					+ ",\"total_number\":" + list.size() + "}");
			return;
		case "statuses/count": {
			List<String> counts = new ArrayList<>();
			for (String one : String.valueOf(params.get("ids")).split(",")) {
				Status s = find(one);
				if (s != null) {
					counts.add(obj("id", Long.parseLong(s.id), "reposts", replies(s, "forward").size(), "comments", replies(s, "comment").size()));
				}
			}
			ex.reply("application/json", "[" + String.join(",", counts) + "]");
			return;
		}
		case "statuses/update":
		case "statuses/upload":
			text = params.get("status");
			if (text == null || text.isEmpty()) {
				weiboError(ex, 400, 20008, "content is null!");
				return;
			}
			List<Status> mine = timeline("weibo");
			if (!mine.isEmpty() && text.equals(mine.get(0).text)) {
				weiboError(ex, 400, 20019, "repeat content!");
				return;
			}
			Status status = add(new Status("weibo", "post", text, null, params));
			if (params.get("pic") != null) {
				// pic arrives as a base64 form field, as Weibo.request in this program sends it;
				// Weibo's statuses/upload takes it as a binary part of a multipart/form-data
				// request.
				status.picture = Base64.getDecoder().decode(params.get("pic"));
				status.pic = HOME + "pic/" + status.id;
			}
			ex.reply("application/json", weiboStatus(status, true));
			return;
		case "statuses/repost":
		case "comments/create":
			if (target == null) {
				weiboError(ex, 400, 20101, "target weibo does not exist!");
				return;
			}
			boolean comment = api.startsWith("comments");
			// A missing comment or status is stored as empty text; Weibo's comments/create rejects
			// a request with no comment.
			Status reply = add(new Status("weibo", comment ? "comment" : "forward", params.getOrDefault(comment ? "comment" : "status", ""), id, params));
			ex.reply("application/json", weiboStatus(reply, true));
			return;
		default:
			weiboError(ex, 400, 10014, "unknown api: " + api);
		}
	}

	static String weiboUser() {
		return obj("id", Long.parseLong(WEIBO_UID), "idstr", WEIBO_UID, "screen_name", "XPS Demo", "name", "XPS Demo",
				"profile_image_url", StandInServer.BASE + "/img/weibo-user.png", "description", "The stand-in's Weibo account.",
				"statuses_count", timeline("weibo").size());
	}

	/** A status as Weibo writes it; a forward carries its target as retweeted_status, a comment as status. */
	static String weiboStatus(Status s, boolean withTarget) {
		Status target = withTarget && s.reid != null ? find(s.reid) : null;
		return obj("id", Long.parseLong(s.id), "idstr", s.id,
				"created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(s.time)),
				"text", s.text, "source", "<a href=\"" + HOME + "\" rel=\"nofollow\">XPS</a>",
				"reposts_count", replies(s, "forward").size(), "comments_count", replies(s, "comment").size(),
				"thumbnail_pic", s.pic, "bmiddle_pic", s.pic, "original_pic", s.pic, "user", raw(weiboUser()),
				"comment".equals(s.type) ? "status" : "retweeted_status", target == null ? null : raw(weiboStatus(target, false)));
	}

	static void weiboError(StandInServer.Exchange ex, int status, int code, String message) {
		ex.reply(status, "application/json", obj("error", message, "error_code", code, "request", ex.path).getBytes(StandardCharsets.UTF_8));
	}

	// ---- Tencent open API

	static void tencent(StandInServer.Exchange ex, String api, Map<String, String> params) {
		// Only access_token and openid are checked; Tencent's open API also requires
		// oauth_consumer_key, clientip, oauth_version and scope on each call.
		String[] owner = tokens.get(String.valueOf(params.get("access_token")));
		if (owner == null || !"tencent".equals(owner[0]) || !TENCENT_OPENID.equals(params.get("openid"))) {
			ex.reply("application/json", obj("ret", 3, "errcode", 36, "msg", "check token error", "data", null));
			return;
		}
		String reid = params.get("reid"), content = params.get("content");
		switch (api) {
		case "user/info":
			tencentData(ex, tencentUser());
			return;
		case "user/other_info":
			if (!TENCENT_NAME.equals(params.get("name")) && !TENCENT_OPENID.equals(params.get("fopenid"))) {
				ex.reply("application/json", obj("ret", 1, "errcode", 0, "msg", "user not exist", "data", null));
				return;
			}
			tencentData(ex, tencentUser());
			return;
		case "statuses/broadcast_timeline":
		case "statuses/user_timeline":
		case "statuses/users_timeline": {
			List<Status> list = timeline("tencent");
			int total = list.size(), count = Integer.parseInt(params.getOrDefault("reqnum", "20"));
			String lastid = params.get("lastid");
			if ("1".equals(params.get("pageflag")) && lastid != null) {
				// Paging happens only for pageflag 1 with a lastid, and starts after lastid;
				// pagetime, which Tencent's timelines read together with lastid, is ignored.
				int at = list.indexOf(find(lastid));
				list = list.subList(at + 1, list.size());
			}
			boolean more = list.size() > count;
			list = list.subList(0, Math.min(count, list.size()));
			tencentData(ex, "{\"info\":" + array(list, s -> tencentStatus(s, true)) + ",\"totalnum\":" + total + ",\"hasnext\":" + (more ? 0 : 1) + "}");
			return;
		}
		case "t/add":
		case "t/re_add":
		case "t/comment":
			if (api.equals("t/add") ? content == null || content.isEmpty() : reid == null || find(reid) == null) {
				ex.reply("application/json", obj("ret", 1, "errcode", 0, "msg", "param error", "data", null));
				return;
			}
			Status status = add(new Status("tencent", api.equals("t/add") ? "post" : api.equals("t/re_add") ? "forward" : "comment",
					content == null ? "" : content, api.equals("t/add") ? null : reid, params));
			tencentData(ex, obj("id", status.id, "time", status.time / 1000));
			return;
		case "t/re_list": {
			Status root = find(String.valueOf(params.get("rootid")));
			String flag = params.getOrDefault("flag", "2");
			List<Status> list = new ArrayList<>();
			if (root != null) {
				for (Status s : statuses) {
					if (root.id.equals(s.reid) && ("2".equals(flag) || s.type.equals("0".equals(flag) ? "forward" : "comment"))) {
						list.add(0, s);
					}
				}
			}
			// reqnum and pageflag are ignored, so every reply comes back at once and is reported
			// as the last page.
			tencentData(ex, "{\"info\":" + array(list, s -> tencentStatus(s, false)) + ",\"totalnum\":" + list.size() + ",\"hasnext\":1}");
			return;
		}
		case "t/re_count": {
			StringBuilder counts = new StringBuilder();
			for (String id : String.valueOf(params.get("ids")).split(",")) {
				Status s = find(id);
				if (s != null) {
					counts.append(counts.length() > 0 ? "," : "").append(StandInServer.json(id)).append(':')
							.append(obj("count", replies(s, "forward").size(), "mcount", replies(s, "comment").size()));
				}
			}
			tencentData(ex, "{" + counts + "}");
			return;
		}
		default:
			ex.reply("application/json", obj("ret", 1, "errcode", 0, "msg", "unknown api: " + api, "data", null));
		}
	}

	static String tencentUser() {
		return obj("name", TENCENT_NAME, "openid", TENCENT_OPENID, "nick", "XPS Demo", "head", StandInServer.BASE + "/img/tencent-user.png",
				"introduction", "The stand-in's Tencent Weibo account.", "tweetnum", timeline("tencent").size());
	}

	/** A status as Tencent writes it; a forward or comment carries its target as source. */
	static String tencentStatus(Status s, boolean withTarget) {
		Status target = withTarget && s.reid != null ? find(s.reid) : null;
		return obj("id", s.id, "text", s.text, "origtext", s.text, "from", "XPS", "timestamp", s.time / 1000, "name", TENCENT_NAME,
				"nick", "XPS Demo", "head", StandInServer.BASE + "/img/tencent-user.png",
				"image", s.pic == null ? null : raw("[" + StandInServer.json(s.pic) + "]"),
				"source", target == null ? null : raw(tencentStatus(target, false)),
				"count", replies(s, "forward").size(), "mcount", replies(s, "comment").size(),
				"type", "post".equals(s.type) ? 1 : "forward".equals(s.type) ? 2 : 7);
	}

	static void tencentData(StandInServer.Exchange ex, String data) {
		ex.reply("application/json", "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":" + data + "}");
	}

	// ---- state and JSON

	static Status add(Status status) {
		statuses.add(status);
		return status;
	}

	static Status find(String id) {
		for (Status s : statuses) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	/** The account's posts and forwards on a service, newest first. */
	static List<Status> timeline(String service) {
		List<Status> list = new ArrayList<>();
		for (Status s : statuses) {
			if (service.equals(s.service) && !"comment".equals(s.type)) {
				list.add(0, s);
			}
		}
		return list;
	}

	/** The forwards or comments of a status, newest first. */
	static List<Status> replies(Status target, String type) {
		List<Status> list = new ArrayList<>();
		for (Status s : statuses) {
			if (target.id.equals(s.reid) && type.equals(s.type)) {
				list.add(0, s);
			}
		}
		return list;
	}

	static String token(String service, String clientId) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, new String[] {service, clientId});
		return token;
	}

	static Map<String, String> form(String body) throws Exception {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** A JSON text put into obj() as it is. */
	static final class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}
	}

	static Raw raw(String json) {
		return new Raw(json);
	}

	/** {"name": value, ...}: strings quoted, numbers as they are, Raw inserted, null left out. */
	static String obj(Object... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			if (value == null && !"data".equals(pairs[i])) {
				continue;
			}
			sb.append(sb.length() > 1 ? "," : "").append(StandInServer.json(pairs[i].toString())).append(':')
					.append(value instanceof Raw ? ((Raw) value).json : value instanceof String ? StandInServer.json((String) value) : String.valueOf(value));
		}
		return sb.append('}').toString();
	}

	static String array(List<Status> list, java.util.function.Function<Status, String> json) {
		List<String> items = new ArrayList<>();
		for (Status s : list) {
			items.add(json.apply(s));
		}
		return "[" + String.join(",", items) + "]";
	}
}
