/*
 * Client for the WeChat official-account HTTP API, plus the XML format used by its push messages.
 * Outbound calls go through get, post and call, which prepend the configured base URL and use one
 * shared HTTP client. A non-200 status or an I/O error becomes the communicate error. toBiz
 * converts JSON replies into BizObject. Most API methods fetch a new access token on each call
 * through getAccessToken rather than keeping one. read parses an incoming push into a flat
 * BizObject, and render writes a reply BizObject back out as XML.
 */
package sand.actionhandler.open;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import sand.basic.GlobalConfig;
import sand.utils.JsonTool;

import tool.dao.BizObject;
import tool.encrypt.Sha1Encrypt;

/**
 * 微信公众平台接口。接口地址取配置 wechat_api(默认 http://127.0.0.1:18081),路径同微信官方接口(/cgi-bin/...、/sns/...)。
 */
public class WebChatKit {

	static Logger logger = Logger.getLogger(WebChatKit.class);

	private static final String DEFAULT_API = "http://127.0.0.1:18081";

	/**
	 * Shared client with 5 s connect and pool-wait timeouts and a 30 s read timeout.
	 */
	private static final CloseableHttpClient httpClient = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000)
					.setSocketTimeout(30000).build())
			.build();

	/**
	 * 回复消息的元素名(BizObject的键是小写)
	 */
	private static final String[] XML_NAMES = { "ToUserName", "FromUserName", "CreateTime", "MsgType", "Content", "MediaId",
			"Image", "Voice", "Video", "Music", "Title", "Description", "MusicUrl", "HQMusicUrl", "ThumbMediaId",
			"ArticleCount", "Articles", "PicUrl", "Url" };

	/**
	 * Reread on every call; trailing slashes are stripped so that each API path starting with /
	 * joins cleanly.
	 */
	static String api() {
		String v = GlobalConfig.readProperty("wechat_api", DEFAULT_API);
		while (v.endsWith("/")) {
			v = v.substring(0, v.length() - 1);
		}
		return v;
	}

	/**
	 * Null becomes empty, so a missing parameter is sent as key= rather than the text null.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	public static String getAccessToken(String appid, String secret) {
		BizObject b = toBiz(get("/cgi-bin/token?grant_type=client_credential&appid=" + enc(appid) + "&secret=" + enc(secret)));
		String token = b.getString("access_token");
		// An error reply carries no access_token; its errmsg is put into the exception message.
		if (token.equals("")) {
			logger.error("获取access_token失败 " + b);
			throw OpenError.ERROR_COMMUNICATE.getOpenException("获取access_token失败 " + b.getString("errmsg"));
		}
		return token;
	}

	public static String getMenu(String token) {
		return get("/cgi-bin/menu/get?access_token=" + enc(token));
	}

	public static String createMenu(String menuJson, String appid, String secret) {
		// The menu JSON is posted unchanged and the raw reply text is returned.
		return post("/cgi-bin/menu/create?access_token=" + enc(getAccessToken(appid, secret)), menuJson);
	}

	/**
	 * 上传图片,返回media_id
	 */
	public static String createMedia(File file, String appid, String secret) throws IOException {
		if (file == null) {
			throw new OpenServiceException(OpenError.ERROR_NOFILE);
		}
		// Builds a single-part multipart body by hand: a random boundary, a part header for the
		// field media, the whole file read into memory, then the closing boundary.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Double quotes are removed from the file name so it cannot end the quoted filename
		// parameter early.
		String head = "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"media\"; filename=\"" + file.getName().replace("\"", "") + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n";
		body.write(head.getBytes(StandardCharsets.UTF_8));
		body.write(Files.readAllBytes(file.toPath()));
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpPost post = new HttpPost(api() + "/cgi-bin/media/upload?access_token=" + enc(getAccessToken(appid, secret)) + "&type=image");
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		entity.setContentType("multipart/form-data; boundary=" + boundary);
		post.setEntity(entity);
		// The reply must carry media_id; otherwise mediaId throws with the API's errmsg.
		return mediaId(toBiz(call(post)));
	}

	/**
	 * 上传图文素材,返回media_id
	 */
	public static String createArticles(String json, String appid, String secret) {
		return mediaId(toBiz(post("/cgi-bin/media/uploadnews?access_token=" + enc(getAccessToken(appid, secret)), json)));
	}

	public static String sendAll(String json, String appid, String secret) {
		return post("/cgi-bin/message/mass/sendall?access_token=" + enc(getAccessToken(appid, secret)), json);
	}

	public static BizObject getUserInfo(String openid, String appid, String secret) {
		return toBiz(get("/cgi-bin/user/info?access_token=" + enc(getAccessToken(appid, secret)) + "&openid=" + enc(openid)
				+ "&lang=zh_CN"));
	}

	/**
	 * 网页授权:用code换openid
	 */
	public static BizObject getOpenId(String code, String appid, String secret) {
		// This endpoint takes appid and secret directly and needs no access token.
		return toBiz(get("/sns/oauth2/access_token?appid=" + enc(appid) + "&secret=" + enc(secret) + "&code=" + enc(code)
				+ "&grant_type=authorization_code"));
	}

	/**
	 * 读取微信推送的xml消息,元素名转小写作键;没有消息或格式错误时返回null
	 */
	public static BizObject read(HttpServletRequest request) {
		try {
			InputStream in = request.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The whole body is buffered first so an empty request can be detected before parsing.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			if (out.size() == 0) {
				return null;
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE fails to parse and ends up as null below; entity
			// references are not expanded and secure-processing limits apply.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setExpandEntityReferences(false);
			DocumentBuilder db = f.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors but rethrows fatal ones, and
			// it replaces the default handler's printing to stderr.
			db.setErrorHandler(new DefaultHandler());
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
			BizObject msg = new BizObject();
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			// Only direct child elements of the root are copied, name to text content; a nested
			// element is flattened into its combined text.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					msg.set(node.getNodeName(), node.getTextContent());
				}
			}
			return msg;
		} catch (Exception e) {
			logger.error("读取微信消息失败", e);
			return null;
		}
	}

	/**
	 * 回复消息转为微信xml
	 */
	public static String render(BizObject msg) {
		// Elements come out in the map's iteration order, with names restored to WeChat's casing
		// through xmlName.
		StringBuilder sb = new StringBuilder("<xml>");
		appendElements(sb, msg);
		sb.append("</xml>");
		return sb.toString();
	}

	private static void appendElements(StringBuilder sb, Map m) {
		Iterator it = m.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			// Lower-case keys map back to the expected names, e.g. tousername becomes ToUserName;
			// keys not in XML_NAMES are written as they are.
			String name = xmlName(String.valueOf(e.getKey()));
			Object v = e.getValue();
			sb.append('<').append(name).append('>');
			if (v instanceof Map) {
				appendElements(sb, (Map) v);
			} else if (v instanceof List) {
				for (Object o : (List) v) {
					sb.append("<item>");
					if (o instanceof Map) {
						appendElements(sb, (Map) o);
					} else {
						appendValue(sb, o);
					}
					sb.append("</item>");
				}
			} else {
				appendValue(sb, v);
			}
			sb.append("</").append(name).append('>');
		}
	}

	private static void appendValue(StringBuilder sb, Object v) {
		// A null value leaves the element empty, e.g. <Content></Content>.
		if (v == null) {
			return;
		}
		// Numbers are written bare, as for CreateTime; everything else goes into CDATA.
		if (v instanceof Number) {
			sb.append(v);
		} else {
			// A ]]> inside the text is split across two CDATA sections so it cannot end the first
			// one: a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
			sb.append("<![CDATA[").append(v.toString().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
		}
	}

	private static String xmlName(String key) {
		for (String n : XML_NAMES) {
			// Matches ignoring case; the first equal name in the array wins.
			if (n.equalsIgnoreCase(key)) {
				return n;
			}
		}
		return key;
	}

	/**
	 * Joins with no separator and skips nulls, e.g. {a, null, b} gives ab.
	 */
	public static String ArrayToString(String[] arr) {
		StringBuilder sb = new StringBuilder();
		for (String s : arr) {
			if (s != null) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * SHA1,小写十六进制
	 */
	public static String SHA1Encode(String s) {
		return Sha1Encrypt.Encrypt(s, "SHA-1");
	}

	private static String mediaId(BizObject b) {
		String id = b.getString("media_id");
		if (id.equals("")) {
			logger.error("上传失败 " + b);
			throw OpenError.ERROR_COMMUNICATE.getOpenException("上传失败 " + b.getString("errmsg"));
		}
		return id;
	}

	/**
	 * A parse failure becomes ERROR_BADJSON; the text that failed is not logged here.
	 */
	private static BizObject toBiz(String json) {
		try {
			return JsonTool.toBiz(json);
		} catch (JSONException e) {
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
	}

	private static String get(String path) {
		return call(new HttpGet(api() + path));
	}

	private static String post(String path, String json) {
		HttpPost post = new HttpPost(api() + path);
		// A null body is sent as an empty JSON entity.
		post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
		return call(post);
	}

	private static String call(HttpRequestBase req) {
		// Only the path is logged, so query parameters such as access_token and secret stay out of
		// the log.
		logger.info("wechat api " + req.getURI().getPath());
		try (CloseableHttpResponse response = httpClient.execute(req)) {
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// A non-200 reply logs its body and becomes a communicate error carrying the status.
			if (status != 200) {
				logger.error("wechat api " + req.getURI().getPath() + " status " + status + " " + body);
				throw OpenError.ERROR_COMMUNICATE.getOpenException("http " + status);
			}
			return body;
		} catch (IOException e) {
			logger.error("wechat api " + req.getURI().getPath() + " 调用失败", e);
			throw OpenError.ERROR_COMMUNICATE.getOpenException(e.getMessage());
		}
	}
}
