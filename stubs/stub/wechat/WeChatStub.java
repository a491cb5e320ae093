// Stands in for the WeChat public-platform API that WebChatKit calls (access token, menu, media and news upload, mass
// send, user info, web OAuth) for the one account in the settings (wechat_appid, wechat_secret), on the port of wechat_api.
// The WeChat client's user is named by the cookie wxuser; the stand-in gives that user an openid for the account.
package stub.wechat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import sand.basic.GlobalConfig;

/**
 * Serves an in-memory imitation of the WeChat public-platform API over plain HTTP on 127.0.0.1.
 * handle sends /connect/oauth2/authorize to authorize, which issues a cookie-based redirect, and
 * sends every other path to api, which checks appid and secret or a live access token and keeps
 * tokens, codes, users, media, news and the menu in maps.
 */
public class WeChatStub implements HttpHandler {
	private static final ObjectMapper JSON = new ObjectMapper();
	private final String appid = GlobalConfig.readProperty("wechat_appid", "");
	private final String secret = GlobalConfig.readProperty("wechat_secret", "");
	private final Map<String, Long> tokens = new ConcurrentHashMap<>(); // access_token -> expiry
	private final Map<String, String> codes = new ConcurrentHashMap<>(); // OAuth code -> openid
	private final Map<String, ObjectNode> users = new ConcurrentHashMap<>(); // openid -> user info
	private final Map<String, String> media = new ConcurrentHashMap<>(); // media_id -> type
	private final Map<String, JsonNode> news = new ConcurrentHashMap<>(); // media_id -> articles
	private final AtomicLong msgIds = new AtomicLong(1000);
	private volatile JsonNode menu;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new WeChatStub());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("wechat stand-in on 127.0.0.1:" + port);
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			String[] p = kv.split("=", 2);
			q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		Object out;
		try {
			out = path.equals("/connect/oauth2/authorize") ? authorize(ex, q) : api(ex, path, q, body);
		} catch (JsonProcessingException e) {
			out = err(47001, "data format error");
		}
		if (out == null)
			return;
		send(ex, 200, "application/json; charset=utf-8", out.toString());
	}

	private Object api(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws JsonProcessingException {
		long now = System.currentTimeMillis();
		if (path.equals("/cgi-bin/token") || path.equals("/sns/oauth2/access_token")) {
			if (!appid.equals(q.get("appid")))
				return err(40013, "invalid appid");
			if (!secret.equals(q.get("secret")))
				return err(40125, "invalid appsecret");
			if (path.equals("/cgi-bin/token")) {
				if (!"client_credential".equals(q.get("grant_type")))
					return err(40002, "invalid grant_type");
				String token = UUID.randomUUID().toString().replace("-", "");
				// Each issued token stays valid until its own expiry, unlike WeChat, where
				// fetching a new token retires the previous one after a short overlap.
				tokens.put(token, now + 7200000);
				return JSON.createObjectNode().put("access_token", token).put("expires_in", 7200);
			}
			// grant_type is not checked on this path, unlike WeChat, which requires
			// authorization_code.
			String openid = codes.remove(q.getOrDefault("code", ""));
			if (openid == null)
				return err(40029, "invalid code");
			// The reply has no refresh_token and its scope is always snsapi_base whatever
			// authorize was asked, unlike WeChat, which returns a refresh_token and the requested
			// scope.
			return JSON.createObjectNode().put("access_token", UUID.randomUUID().toString()).put("expires_in", 7200)
					.put("openid", openid).put("scope", "snsapi_base");
		}
		Long expiry = tokens.get(q.getOrDefault("access_token", ""));
		if (expiry == null || expiry < now)
			return err(40001, "invalid credential, access_token is invalid or not latest");
		String json = new String(body, StandardCharsets.UTF_8);
		switch (path) {
		case "/cgi-bin/menu/create":
			JsonNode m = JSON.readTree(json);
			JsonNode buttons = m.path("button");
			// Only click and view buttons pass, and neither the number of sub_buttons nor the byte
			// length of names is checked, unlike WeChat, which accepts more button types and
			// limits both.
			if (buttons.size() == 0 || buttons.size() > 3)
				return err(40016, "invalid button size");
			for (JsonNode b : buttons) {
				JsonNode subs = b.path("sub_button");
				for (JsonNode s : subs.size() == 0 ? java.util.List.of(b) : subs) {
					if (s.path("name").asText().isEmpty())
						return err(40018, "invalid button name size");
					String type = s.path("type").asText();
					if (!(type.equals("click") && !s.path("key").asText().isEmpty()
							|| type.equals("view") && s.path("url").asText().matches("https?://.+")))
						return err(40017, "invalid button type");
				}
			}
			menu = m;
			return err(0, "ok");
		case "/cgi-bin/menu/get":
			return menu == null ? err(46003, "menu no exist") : JSON.createObjectNode().set("menu", menu);
		case "/cgi-bin/media/upload":
			String type = q.getOrDefault("type", "");
			if (!type.matches("image|voice|video|thumb"))
				return err(40004, "invalid media type");
			byte[] file = part(ex.getRequestHeaders().getFirst("Content-Type"), body);
			if (file == null || file.length == 0)
				return err(41005, "media data missing");
			String head = new String(file, 0, Math.min(4, file.length), StandardCharsets.ISO_8859_1);
			if (type.matches("image|thumb") && !(head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8")
					|| head.startsWith("GIF8") || head.startsWith("BM")))
				return err(40005, "invalid file type");
			// Media ids never expire here and file size is not checked, while WeChat keeps
			// temporary media for three days and caps its size.
			return JSON.createObjectNode().put("type", type).put("media_id", store(media, type)).put("created_at", now / 1000);
		case "/cgi-bin/media/uploadnews":
			JsonNode n = JSON.readTree(json);
			JsonNode articles = n.path("articles");
			if (articles.size() == 0 || articles.size() > 8)
				return err(45008, "article size out of limit");
			for (JsonNode a : articles) {
				if (!media.containsKey(a.path("thumb_media_id").asText()))
					return err(40007, "invalid media_id");
				if (a.path("title").asText().isEmpty() || a.path("content").asText().isEmpty())
					return err(44003, "empty news data");
			}
			return JSON.createObjectNode().put("type", "news").put("media_id", store(news, n)).put("created_at", now / 1000);
		case "/cgi-bin/message/mass/sendall":
			JsonNode s = JSON.readTree(json);
			JsonNode filter = s.path("filter");
			if (!filter.path("is_to_all").asBoolean() && filter.path("group_id").asText().isEmpty())
				return err(40050, "invalid group id");
			// Only mpnews is accepted, unlike WeChat, whose mass send also takes text, image,
			// voice and other message types.
			if (!s.path("msgtype").asText().equals("mpnews"))
				return err(40008, "invalid message type");
			if (!news.containsKey(s.path("mpnews").path("media_id").asText()))
				return err(40007, "invalid media_id");
			long id = msgIds.incrementAndGet();
			return err(0, "send job submission success").put("msg_id", id).put("msg_data_id", id);
		case "/cgi-bin/user/info":
			ObjectNode u = users.get(q.getOrDefault("openid", ""));
			return u == null ? err(40003, "invalid openid") : u;
		default:
			return err(48001, "api unauthorized");
		}
	}

	/** Web OAuth: the client's user (cookie wxuser) is sent back to redirect_uri with a one-time code. */
	private Object authorize(HttpExchange ex, Map<String, String> q) throws IOException {
		String redirect = q.getOrDefault("redirect_uri", "");
		if (!appid.equals(q.get("appid")))
			return err(40013, "invalid appid");
		if (!redirect.matches("https?://.+") || !"code".equals(q.get("response_type")))
			return err(10003, "redirect_uri参数错误");
		String wxuser = null;
		for (String c : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
			for (String kv : c.split(";\\s*"))
				if (kv.startsWith("wxuser="))
					wxuser = URLDecoder.decode(kv.substring(7), StandardCharsets.UTF_8);
		if (wxuser == null || wxuser.isEmpty()) {
			send(ex, 403, "text/plain; charset=utf-8", "请在微信客户端打开链接");
			return null;
		}
		String openid = openid(wxuser);
		final String name = wxuser;
		users.computeIfAbsent(openid, o -> {
			System.out.println("wechat user " + name + " has openid " + o);
			return JSON.createObjectNode().put("subscribe", 1).put("openid", o).put("nickname", name).put("sex", 0)
					.put("language", "zh_CN").put("subscribe_time", System.currentTimeMillis() / 1000).put("groupid", 0);
		});
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, openid);
		ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
				+ URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
		ex.sendResponseHeaders(302, -1);
		ex.close();
		return null;
	}

	/** The openid of a WeChat user for this account: "o" and 27 URL-safe characters of SHA-1(appid, user). */
	private String openid(String wxuser) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest((appid + "/" + wxuser).getBytes(StandardCharsets.UTF_8));
			return "o" + Base64.getUrlEncoder().withoutPadding().encodeToString(d);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The content of the multipart part named media, or null. */
	private static byte[] part(String contentType, byte[] body) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0)
			return null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + contentType.substring(b + 9).replace("\"", "").trim();
		for (String p : text.split(java.util.regex.Pattern.quote(delim))) {
			int h = p.indexOf("\r\n\r\n");
			if (h > 0 && p.substring(0, h).contains("name=\"media\"") && p.endsWith("\r\n"))
				return p.substring(h + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static <T> String store(Map<String, T> m, T v) {
		String id = UUID.randomUUID().toString().replace("-", "");
		m.put(id, v);
		return id;
	}

	private static ObjectNode err(int code, String msg) {
		return JSON.createObjectNode().put("errcode", code).put("errmsg", msg);
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
