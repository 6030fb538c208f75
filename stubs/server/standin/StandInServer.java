// Stands in for the XPS content server (and the push server) on 127.0.0.1, serving the sample app in stubs/data.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A plain HTTP/1.1 server on a ServerSocket rather than com.sun.net.httpserver, which writes header names
 * as "Xps-usertoken" while the client looks "XPS-Usertoken" up by its exact name (XPSDataProcessor:187,899).
 * Contexts are matched as HttpServer matches them: the longest path prefix wins.
 */
public final class StandInServer {

	public static final int PORT = Integer.getInteger("standin.port", 18080);
	public static final String BASE = "http://127.0.0.1:" + PORT;
	static final Path DATA = Paths.get("stubs", "data");

	/** Handles the requests of one context. */
	public interface Handler {
		void handle(Exchange ex) throws Exception;
	}

	/** One request as received, and the reply to it. */
	public static final class Exchange {
		public final String method, path;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public byte[] body = new byte[0];
		int status = 200;
		final Map<String, String> replyHeaders = new LinkedHashMap<>();
		byte[] reply = new byte[0];

		Exchange(String method, URI uri) throws IOException {
			this.method = method;
			path = uri.getPath();
			if (uri.getRawQuery() != null) {
				for (String pair : uri.getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		public String header(String name) {
			return headers.get(name);
		}

		void reply(int status, String type, byte[] body) {
			this.status = status;
			replyHeaders.put("Content-Type", type);
			reply = body;
		}

		void reply(String type, String text) {
			reply(200, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A posted form: XPS-Action, the user of XPS-Usertoken, and each field (its attributes as "field@attribute"). */
	public static final class Post {
		public final String action, user;
		public final Map<String, String> fields;

		Post(String action, String user, Map<String, String> fields) {
			this.action = action;
			this.user = user;
			this.fields = fields;
		}
	}

	/** A submitted statistics item: <item type date duration>name|label|data</item>. */
	public static final class Stat {
		public final String app, type, date, name, label, data;
		public final int duration;

		Stat(String app, Element item) {
			String[] text = item.getTextContent().split("\\|", 3);
			this.app = app;
			type = item.getAttribute("type");
			date = item.getAttribute("date");
			duration = Integer.parseInt(item.getAttribute("duration"));
			name = text[0];
			label = text.length > 1 ? text[1] : null;
			data = text.length > 2 ? text[2] : null;
		}
	}

	private static StandInServer instance;
	private static final List<Exchange> requests = new CopyOnWriteArrayList<>();
	private static final List<Post> posts = new CopyOnWriteArrayList<>();
	private static final List<Stat> statistics = new CopyOnWriteArrayList<>();
	private static final Map<String, List<Stat>> putStatistics = new ConcurrentHashMap<>();
	private static final Map<String, Boolean> pushBindings = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> pushQueue = new ConcurrentHashMap<>();
	private static final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
	private static final Map<String, List<String>> comments = new ConcurrentHashMap<>();
	private static int pushCount;

	private final Map<String, Handler> contexts = new ConcurrentHashMap<>();
	private final ServerSocket socket;
	private final Thread acceptThread;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-request");
		t.setDaemon(true);
		return t;
	});

	private StandInServer() throws IOException {
		createContext("/conf", StandInServer::config);
		createContext("/ui/", files("ui", false));
		createContext("/feed/", StandInServer::feed);
		createContext("/form/", files("forms", false));
		createContext("/post", StandInServer::post);
		createContext("/comment", StandInServer::comment);
		createContext("/stat", StandInServer::statistics);
		createContext("/article/", StandInServer::article);
		createContext("/files/", files("files", true));
		createContext("/img/", StandInServer::image);
		createContext("/media/", StandInServer::media);
		createContext("/push/poll", StandInServer::pushPoll);
		createContext("/push/bind", StandInServer::pushBind);
		AdServer.register(this);
		ShareServer.register(this);
		WeatherServer.register(this);
		BookCatalog.register(this);
		LiveServer.register(this);
		socket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		acceptThread = new Thread(this::accept, "standin");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Starts the server once per JVM (class loader); later calls return the running one. */
	public static synchronized StandInServer start() throws IOException {
		if (instance == null) {
			instance = new StandInServer();
		}
		return instance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in XPS content server on " + BASE + " (data: " + DATA.toAbsolutePath() + ")");
		instance.acceptThread.join();
	}

	public void createContext(String path, Handler handler) {
		contexts.put(path, handler);
	}

	// What the client sent and what the server recorded, for the tests.
	public static List<Exchange> requests() { return requests; }
	public static List<Post> posts() { return posts; }
	public static List<Stat> statistics() { return statistics; }
	/** Push ids bound by url-push-bind: true when bound, false after push-close. */
	public static Map<String, Boolean> pushBindings() { return pushBindings; }

	/** For tests: the app version the config reply reports instead of the data file's, or null. */
	public static volatile String version;

	public static void clear() {
		version = null;
		requests.clear();
		posts.clear();
		statistics.clear();
		putStatistics.clear();
		pushBindings.clear();
		pushQueue.clear();
		comments.clear();
		ShareServer.clear();
	}

	/** Queues a push message for the app (its group); its next poll of url-push gets it, once. */
	public static synchronized void queuePush(String group, String target, String title, String content) {
		String json = "{\"group\":" + json(group) + ",\"notifyid\":" + (++pushCount) + ",\"target\":" + json(target)
				+ ",\"title\":" + json(title) + ",\"content\":" + json(content) + ",\"pubdate\":" + json(now()) + "}";
		pushQueue.computeIfAbsent(group, k -> new ArrayList<>()).add(json);
	}

	// ---- contexts

	/** GET url-conf: conf.xml, whose <conf> gets an outline (guid, pubdate, link, bannerlink, issecret) per channel of ui/channel.xml. */
	static void config(Exchange ex) throws Exception {
		if (!signed(ex, true)) return;
		StringBuilder outlines = new StringBuilder();
		NodeList list = parse(text("ui/channel.xml").getBytes(StandardCharsets.UTF_8)).getElementsByTagName("outline");
		for (int i = 0; i < list.getLength(); i++) {
			Element outline = (Element) list.item(i);
			outlines.append("\t\t<outline");
			for (String name : new String[] {"guid", "pubdate", "link", "bannerlink", "issecret"}) {
				if (outline.hasAttribute(name)) {
					outlines.append(' ').append(name).append("=\"").append(xml(outline.getAttribute(name))).append('"');
				}
			}
			outlines.append("/>\n");
		}
		String conf = text("conf.xml").replace("<conf>", "<conf>\n" + outlines);
		ex.reply("text/xml; charset=utf-8", version == null ? conf : conf.replaceFirst("<version>[^<]*<", "<version>" + version + "<"));
	}

	/** GET a channel's link: the items of feeds/<name>.xml; keyword= searches title, summary and description, curpage= pages by the file's pagesize. */
	static void feed(Exchange ex) throws Exception {
		if (!signed(ex, true)) return;
		Document doc = parse(text("feeds/" + name(ex) + ".xml").getBytes(StandardCharsets.UTF_8));
		String keyword = ex.params.get("keyword");
		List<Element> items = new ArrayList<>();
		NodeList list = doc.getElementsByTagName("item");
		for (int i = 0; i < list.getLength(); i++) {
			Element item = (Element) list.item(i);
			String text = (field(item, "title") + " " + field(item, "summary") + " " + field(item, "description").replaceAll("<[^>]*>", "")).toLowerCase();
			if (keyword == null || text.contains(keyword.toLowerCase())) {
				items.add(item);
			}
		}
		String pageSize = doc.getDocumentElement().getAttribute("pagesize");
		if (!pageSize.isEmpty()) {
			int size = Integer.parseInt(pageSize), page = Integer.parseInt(ex.params.getOrDefault("curpage", "1"));
			items = items.subList(Math.min((page - 1) * size, items.size()), Math.min(page * size, items.size()));
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xps>\n");
		for (Element item : items) {
			sb.append("<item>");
			for (Node field = item.getFirstChild(); field != null; field = field.getNextSibling()) {
				if (field instanceof Element) {
					sb.append('<').append(field.getNodeName()).append('>').append(xml(field.getTextContent()))
							.append("</").append(field.getNodeName()).append('>');
				}
			}
			sb.append("</item>\n");
		}
		ex.reply("text/xml; charset=utf-8", sb.append("</xps>\n").toString());
	}

	/** GET /article/<feed>/<guid>: an item of a feed as a web page. */
	static void article(Exchange ex) throws Exception {
		String[] names = name(ex).split("/", 2);
		NodeList list = parse(text("feeds/" + names[0] + ".xml").getBytes(StandardCharsets.UTF_8)).getElementsByTagName("item");
		for (int i = 0; i < list.getLength(); i++) {
			Element item = (Element) list.item(i);
			if (names.length > 1 && names[1].equals(field(item, "guid"))) {
				String title = xml(field(item, "title"));
				ex.reply("text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
						+ field(item, "description") + "</body></html>");
				return;
			}
		}
		throw new NoSuchFileException(ex.path);
	}

	/** POST url-post or a form's url: <xps><post><field ...>value</field>...</post></xps> is recorded; XPS-Action "login" checks users.txt. */
	static void post(Exchange ex) throws Exception {
		if (!signed(ex, true)) return;
		NodeList list = parse(ex.body).getElementsByTagName("post");
		if (list.getLength() == 0) {
			error(ex, 400, 104, "No <post> in the request.");
			return;
		}
		Map<String, String> fields = new LinkedHashMap<>();
		for (Node field = list.item(0).getFirstChild(); field != null; field = field.getNextSibling()) {
			if (field instanceof Element) {
				fields.put(field.getNodeName(), field.getTextContent());
				NamedNodeMap attributes = field.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					fields.put(field.getNodeName() + "@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
				}
			}
		}
		String action = ex.header("XPS-Action"), token = ex.header("XPS-Usertoken");
		posts.add(new Post(action, token == null ? null : tokenUsers.get(token), fields));
		if ("login".equals(action)) {
			// the password field is posted as <password encode="MD5" name="">md5 hex</password>
			String user = fields.get("username"), password = fields.get("password");
			if (password != null && !"MD5".equalsIgnoreCase(fields.get("password@encode"))) {
				password = md5(password.getBytes(StandardCharsets.UTF_8));
			}
			String md5 = user == null ? null : table("users.txt").get(user);
			if (md5 == null || !md5.equalsIgnoreCase(password)) {
				error(ex, 403, 202, "Wrong user name or password.");
				return;
			}
			token = UUID.randomUUID().toString().replace("-", "");
			tokenUsers.put(token, user);
			ex.replyHeaders.put("XPS-Usertoken", token);
		}
		ex.reply("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xps><item><guid>post-" + posts.size()
				+ "</guid><title>Thank you, your post was received.</title><pubdate>" + now() + "</pubdate></item></xps>\n");
	}

	/** A channel's commenturl: GET ?link= is the page of the comments on the link; the comment form's POST is recorded as url-post's, its comment under the link. */
	static void comment(Exchange ex) throws Exception {
		String link = ex.params.getOrDefault("link", "");
		if ("POST".equals(ex.method)) {
			post(ex);
			if (ex.status == 200) {
				comments.computeIfAbsent(link, k -> new CopyOnWriteArrayList<>()).add(posts.get(posts.size() - 1).fields.get("comment"));
			}
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><title>Comments</title></head><body><h1>Comments</h1>\n");
		for (String text : comments.getOrDefault(link, List.of())) {
			page.append("<p>").append(xml(text)).append("</p>\n");
		}
		ex.reply("text/html; charset=utf-8", page.append("</body></html>\n").toString());
	}

	/** POST url-statistics: put-statistics (<xps><statistics><item .../>...) holds the items of the app, submit-statistics records them. */
	static void statistics(Exchange ex) throws Exception {
		if (!signed(ex, true)) return;
		String action = ex.header("XPS-Action"), app = app(ex);
		if ("put-statistics".equals(action)) {
			NodeList list = parse(ex.body).getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); i++) {
				putStatistics.computeIfAbsent(app, k -> new CopyOnWriteArrayList<>()).add(new Stat(app, (Element) list.item(i)));
			}
		} else if ("submit-statistics".equals(action)) {
			List<Stat> put = putStatistics.remove(app);
			if (put != null) {
				statistics.addAll(put);
			}
		} else {
			error(ex, 400, 104, "Unknown action: " + action);
			return;
		}
		ex.reply("text/xml", "<xps/>");
	}

	/** GET url-push (unsigned, as push.http.HttpThread sends it): a JSON array of the messages queued for the app of XPS-KEY. */
	static synchronized void pushPoll(Exchange ex) {
		List<String> messages = pushQueue.remove(String.valueOf(app(ex)));
		ex.reply("application/json", "[" + (messages == null ? "" : String.join(",", messages)) + "]");
	}

	/** GET url-push-bind?push-username=<push id>[&push-close=true]. */
	static void pushBind(Exchange ex) throws Exception {
		if (!signed(ex, true)) return;
		String pushId = ex.params.get("push-username");
		if (pushId == null) {
			error(ex, 400, 104, "No push-username.");
			return;
		}
		pushBindings.put(pushId, !"true".equals(ex.params.get("push-close")));
		ex.reply("text/xml", "<xps/>");
	}

	/** GET /img/<name>.png: a 48x48 PNG of one colour, picked from the name. */
	static void image(Exchange ex) throws Exception {
		if (!signed(ex, false)) return;
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name(ex).hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int i = 0; i < 48 * 48; i++) {
			image.setRGB(i % 48, i / 48, rgb);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.replyHeaders.put("Cache-Control", "max-age=600");
		ex.reply(200, "image/png", png.toByteArray());
	}

	/** GET /media/<name>.wav: one second of silence; /media/<name>.m3u8: an empty video playlist. */
	static void media(Exchange ex) throws Exception {
		if (!signed(ex, false)) return;
		ex.replyHeaders.put("Cache-Control", "max-age=600");
		if (ex.path.endsWith(".m3u8")) {
			ex.reply("application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-ENDLIST\n");
		} else if (ex.path.endsWith(".wav")) {
			ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
			wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
			while (wav.hasRemaining()) {
				wav.put((byte) 128);
			}
			ex.reply(200, "audio/wav", wav.array());
		} else {
			throw new NoSuchFileException(ex.path);
		}
	}

	/** Files of stubs/data/<dir>; X.zip or X.epub is zipped from the folder X when there is no such file. Assets are cached and signed only when XPS-KEY is sent. */
	static Handler files(String dir, boolean asset) {
		return ex -> {
			if (!signed(ex, !asset)) return;
			String name = name(ex);
			Path file = DATA.resolve(dir).resolve(name);
			Path folder = Paths.get(file.toString().replaceFirst("\\.(zip|epub)$", ""));
			byte[] body;
			if (name.contains("..")) {
				throw new NoSuchFileException(name);
			} else if (Files.isRegularFile(file)) {
				body = name.matches(".*\\.(xml|htm|html)$") ? text(DATA.relativize(file).toString()).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file);
			} else if (!folder.equals(file) && Files.isDirectory(folder)) {
				body = zip(folder);
			} else {
				throw new NoSuchFileException(name);
			}
			if (asset) {
				ex.replyHeaders.put("Cache-Control", "max-age=600");
			}
			String ext = name.substring(name.lastIndexOf('.') + 1);
			ex.reply(200, Map.of("xml", "text/xml; charset=utf-8", "htm", "text/html; charset=utf-8", "zip", "application/zip",
					"epub", "application/epub+zip", "pdf", "application/pdf").getOrDefault(ext, "application/octet-stream"), body);
		};
	}

	// ---- headers, signing and errors

	/** The app (group) of XPS-KEY, which is "yyyyMMddHHmmss-<appid or group>[-<user id>]". */
	static String app(Exchange ex) {
		String[] key = String.valueOf(ex.header("XPS-KEY")).split("-");
		return key.length > 1 ? key[1] : null;
	}

	/** Where the app's passcode is set, XPS-SIGN must be md5(passcode + KEY + path) for a GET and md5(passcode + KEY + body) for a POST (XHttpParams.setHeaders). */
	static boolean signed(Exchange ex, boolean required) throws IOException {
		String key = ex.header("XPS-KEY");
		if (key == null && !required) {
			return true;
		}
		String passcode = table("apps.txt").get(String.valueOf(app(ex)));
		if (passcode == null) {
			error(ex, 403, 202, "Unknown app: " + app(ex));
			return false;
		}
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		signed.write((passcode + key).getBytes(StandardCharsets.UTF_8));
		signed.write("POST".equals(ex.method) ? ex.body : ex.path.getBytes(StandardCharsets.UTF_8));
		if (!passcode.isEmpty() && !md5(signed.toByteArray()).equalsIgnoreCase(String.valueOf(ex.header("XPS-SIGN")))) {
			error(ex, 403, 202, "Wrong signature.");
			return false;
		}
		return true;
	}

	/** XPS-Error: <code> and <error id="code">message</error>; 104 is "request failed", 202 "auth failed". */
	static void error(Exchange ex, int status, int code, String message) {
		ex.replyHeaders.clear();
		ex.replyHeaders.put("XPS-Error", String.valueOf(code));
		ex.reply(status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xps><error id=\"" + code + "\">"
				+ xml(message) + "</error></xps>\n").getBytes(StandardCharsets.UTF_8));
	}

	// ---- data files

	/** A text file of stubs/data with {base} replaced by this server's address. */
	static String text(String name) throws IOException {
		return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8).replace("{base}", BASE);
	}

	/** "name value" lines of a file of stubs/data; # starts a comment. */
	static Map<String, String> table(String name) throws IOException {
		Map<String, String> table = new LinkedHashMap<>();
		for (String line : text(name).split("\n")) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+", 2);
			if (!words[0].isEmpty()) {
				table.put(words[0], words.length > 1 ? words[1] : "");
			}
		}
		return table;
	}

	static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String field(Element item, String name) {
		NodeList list = item.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent() : "";
	}

	/** The zip of a folder; an EPUB's "mimetype" goes first and uncompressed. */
	static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			files.sort((a, b) -> Boolean.compare(!a.endsWith("mimetype"), !b.endsWith("mimetype")));
			for (Path file : files) {
				byte[] content = Files.readAllBytes(file);
				ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
				if (file.endsWith("mimetype")) {
					CRC32 crc = new CRC32();
					crc.update(content);
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(content.length);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(content);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	// ---- helpers

	/** The request path after its context, e.g. "news" for /feed/news. */
	static String name(Exchange ex) {
		return ex.path.substring(ex.path.indexOf('/', 1) + 1);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String md5(byte[] bytes) throws IOException {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String json(String text) {
		return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	// ---- HTTP

	private void accept() {
		try {
			while (true) {
				Socket connection = socket.accept();
				pool.execute(() -> serve(connection));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads one request, hands it to its context and writes the reply; the connection is then closed. */
	private void serve(Socket connection) {
		try (Socket s = connection) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] requestLine = readLine(in).split(" ");
			if (requestLine.length < 2) {
				return;
			}
			Exchange ex = new Exchange(requestLine[0], new URI(requestLine[1]));
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				ex.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(ex.header("Expect"))) {
				s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			ex.body = in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("Content-Length", "0")));
			requests.add(ex);
			handle(ex);
			write(s.getOutputStream(), ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handle(Exchange ex) throws IOException {
		String context = null;
		for (String path : contexts.keySet()) {
			if (ex.path.startsWith(path) && (context == null || path.length() > context.length())) {
				context = path;
			}
		}
		try {
			if (context == null) {
				throw new NoSuchFileException(ex.path);
			}
			contexts.get(context).handle(ex);
		} catch (NoSuchFileException e) {
			error(ex, 404, 104, "Not found: " + ex.path);
		} catch (Exception e) {
			error(ex, 500, 104, e.toString());
		}
		ex.replyHeaders.putIfAbsent("XPS-Error", "0");
		if ("GET".equals(ex.method) && ex.status == 200) {
			// the client keeps the ETag and sends it back as If-None-Match
			String etag = "\"" + md5(ex.reply) + "\"";
			ex.replyHeaders.put("ETag", etag);
			if (etag.equals(ex.header("If-None-Match"))) {
				ex.status = 304;
				ex.reply = new byte[0];
			}
		}
	}

	private static void write(OutputStream out, Exchange ex) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(ex.status).append(' ')
				.append(Map.of(200, "OK", 304, "Not Modified", 400, "Bad Request", 403, "Forbidden", 404, "Not Found").getOrDefault(ex.status, "Error"))
				.append("\r\n");
		ex.replyHeaders.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
		head.append("Content-Length: ").append(ex.reply.length).append("\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(ex.reply);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
