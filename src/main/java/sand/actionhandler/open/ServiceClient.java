/*
 * Calls a remote platform with HTTP form posts and handles two kinds of re-authentication behind
 * the caller's back. execute posts once with the current token and signing key. If the reply code
 * asks for a new token or a new session, it runs signIn or login and posts one more time. The
 * token and key pair is replaced as a whole new array, so readers see a matching token and key.
 * signIn compares array identity so it does not sign in again after another thread already has.
 * All instances share one pooled HTTP client, while each instance keeps its own base URL, cookie
 * store and signed pair.
 */
package sand.actionhandler.open;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

import pax.util.RSA;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.basic.GlobalConfig;
import sand.utils.JsonTool;

import tool.dao.BizObject;
import tool.dao.UidGenerator;
import tool.encrypt.DES;

/**
 * 远程平台服务客户端:以 POST {地址}/GeneralHandleSvt?reqType=pkg.Class.method 调用平台(本应用的另一部署),
 * 参数为表单字段(UTF-8),应答JSON转为BizObject(data为BizObject,list为List&lt;BizObject&gt;)。
 * 地址取配置 platform_url;命名实例取 &lt;name&gt;_url,未配置时用 platform_url。
 * 平台答 8003(token失效)时以app身份签到(open.MyOpenService.signIn),此后每次调用带 token 和 sign;
 * 答 8005(session失效)时以配置的用户经SSO(basic.SSoAH)登录,此后带该session的cookie。两者都在重试一次前做。
 */
public class ServiceClient {

	static Logger logger = Logger.getLogger(ServiceClient.class);

	/**
	 * Name whose url setting, platform_url, is also the fallback for every other name.
	 */
	public static final String DEFAULT_NAME = "platform";

	public static final String DEFAULT_URL = "http://127.0.0.1:18080";

	/**
	 * 本应用在平台上的appid
	 */
	public static String appid = GlobalConfig.readProperty("platform_appid", "");

	/**
	 * 经SSO登录平台的用户、密码,及平台的SSO密钥(平台字典项 system_core/system_key)
	 */
	private static final String user = GlobalConfig.readProperty("platform_user", ""),
			password = GlobalConfig.readProperty("platform_password", ""),
			ssoKey = GlobalConfig.readProperty("platform_sso_key", "");

	/**
	 * Shared helper that encrypts the sign-in timestamp and computes request signatures.
	 */
	private static final OpenServiceKit kit = new OpenServiceKit();

	/**
	 * Clients cached by name; each is created on first lookup and then reused.
	 */
	private static final Map<String, ServiceClient> instances = new ConcurrentHashMap<String, ServiceClient>();

	/**
	 * One pooled client for all instances: 5 s connect and pool-wait timeouts, a 30 s read
	 * timeout, up to 200 connections in total and 50 per host.
	 */
	private static final CloseableHttpClient httpClient = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000)
					.setSocketTimeout(30000).build())
			.setMaxConnTotal(200).setMaxConnPerRoute(50).build();

	private final String url;

	/** 平台上的HTTP session(SSO登录后) */
	private final BasicCookieStore cookies = new BasicCookieStore();

	/** 签到所得 {token, s_key} */
	private volatile String[] signed = new String[2];

	private ServiceClient(String url) {
		this.url = url;
	}

	public static ServiceClient getInstance() {
		return getInstance(DEFAULT_NAME);
	}

	public static ServiceClient getInstance(String name) {
		if (name == null || name.trim().equals("")) {
			name = DEFAULT_NAME;
		}
		ServiceClient sc = instances.get(name);
		if (sc == null) {
			String base = GlobalConfig.readProperty(DEFAULT_NAME + "_url", DEFAULT_URL);
			if (!name.equals(DEFAULT_NAME)) {
				base = GlobalConfig.readProperty(name + "_url", base);
			}
			// Strips every trailing slash so the path appended in send does not begin with a
			// double slash.
			while (base.endsWith("/")) {
				base = base.substring(0, base.length() - 1);
			}
			logger.info("service client " + name + " url is " + base);
			sc = new ServiceClient(base);
			instances.put(name, sc);
		}
		return sc;
	}

	/**
	 * 取平台的下拉列表(平台的 basic.UtilsAH.picklist,应答的 listdata)
	 */
	public List<BizObject> getPickList(String type) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("type", type);
		// An error reply has no listdata, so it falls to the else branch and the caller gets an
		// empty list.
		BizObject t = execute("basic.UtilsAH.picklist", m);
		Object list = t.getObject("listdata");
		List<BizObject> result = new ArrayList<BizObject>();
		// Items that are not BizObject are skipped without a log entry.
		if (list instanceof List) {
			for (Object o : (List) list) {
				if (o instanceof BizObject) {
					result.add((BizObject) o);
				}
			}
		} else {
			logger.error("获取下拉列表失败 " + type + " : " + t);
		}
		return result;
	}

	/**
	 * 调用平台服务;通讯失败返回 respcode 9999,应答不是JSON返回 respcode 0011。
	 * 答 8003 先签到、答 8005 先登录,成功则重试一次。
	 */
	public BizObject execute(String reqType, Map params) {
		// One snapshot of the pair, so the token and key come from the same sign-in and signIn can
		// tell whether they are stale.
		String[] sg = signed;
		BizObject t = post(reqType, params, sg[0], sg[1]);
		String code = t.getString("respcode");
		// Short-circuit evaluation: signIn runs only on 8003 and login only on 8005. If
		// re-authentication fails, the first reply is returned unchanged.
		if ((code.equals("8003") && signIn(sg)) || (code.equals("8005") && login())) {
			// Reread after re-authentication; after a login the pair is unchanged and only the
			// cookies differ.
			sg = signed;
			t = post(reqType, params, sg[0], sg[1]);
		}
		return t;
	}

	/**
	 * 以app身份签到:d_key、s_key用平台公钥加密,时间戳用d_key做3DES,参数用s_key签名
	 */
	private synchronized boolean signIn(String[] old) {
		// Any successful sign-in replaces the array, so an identity mismatch means the caller can
		// retry with the newer pair.
		if (signed != old) {
			return true; // 别的线程已重新签到
		}
		// d is the first 24 characters of a dash-free UUID, the length of a 3DES key; s is a full
		// UUID used as the signing key.
		String d = UidGenerator.getUUId().replace("-", "").substring(0, 24), s = UidGenerator.getUUId();
		Map<String, String> m = new HashMap<String, String>();
		m.put("clientid", ActionHandler.SERVERNAME);
		m.put("appid", appid);
		try {
			m.put("d_key", rsa(d));
			m.put("s_key", rsa(s));
		} catch (Exception e) {
			logger.error("平台签到加密失败", e);
			return false;
		}
		// The timestamp is the current time in milliseconds as decimal text, encrypted with d.
		m.put("timestamp", kit.encrypt(d, "" + System.currentTimeMillis()));
		// Signed with the new s and no token, since none exists yet; the platform receives s
		// inside the encrypted s_key.
		BizObject t = post("open.MyOpenService.signIn", m, null, s);
		if (!t.getString("respcode").equals("0000")) {
			logger.error("平台签到失败 " + t);
			return false;
		}
		// A new array is published, so threads still holding the old one keep a matching pair.
		signed = new String[] { t.getString("token"), s };
		return true;
	}

	/**
	 * 以 platform_user 经SSO登录:authorize(密码DES加密)得token,ssoLogin 写入session,cookie留在本实例
	 */
	private synchronized boolean login() {
		// The method is synchronized, so concurrent callers log in one after another, each doing a
		// full login.
		Map<String, String> m = new HashMap<String, String>();
		m.put("username", user);
		try {
			m.put("password", DES.encrypt(password, ssoKey));
		} catch (Exception e) {
			logger.error("平台登录加密失败", e);
			return false;
		}
		// authorize is signed with the SSO key, and its reply reports the result in code rather
		// than respcode.
		BizObject t = post("basic.SSoAH.authorize", m, null, ssoKey);
		if (!t.getString("code").equals("0000")) {
			logger.error("平台登录失败 " + t);
			return false;
		}
		m.clear();
		m.put("token", t.getString("token"));
		// Only transport success is checked for ssoLogin, not its reply. The session cookie it
		// sets lands in this instance's store because calls outside open.* use that store.
		return send("basic.SSoAH.ssoLogin", m, null, ssoKey) != null;
	}

	/**
	 * 平台公钥(由 open_service_pri_key 导出)加密,Base64
	 */
	static String rsa(String text) throws Exception {
		// Rebuilds the public key from the modulus and public exponent held in the CRT private
		// key, then encrypts the UTF-8 bytes of the text.
		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) RSA.Str2PrivateKey(Global.open_service_pri_key);
		return Base64.getEncoder().encodeToString(RSA.PublicEncrypt(KeyFactory.getInstance("RSA")
				.generatePublic(new RSAPublicKeySpec(pri.getModulus(), pri.getPublicExponent())), text.getBytes(StandardCharsets.UTF_8)));
	}

	private BizObject post(String reqType, Map params, String token, String key) {
		// Turns a null from send into the communicate error and unparsable text into the bad-JSON
		// error, so execute gets a BizObject to read respcode from.
		String body = send(reqType, params, token, key);
		if (body == null) {
			return OpenError.ERROR_COMMUNICATE.toBiz();
		}
		try {
			return JsonTool.toBiz(body.trim());
		} catch (JSONException e) {
			logger.error("平台服务 " + reqType + " 应答不是JSON: " + body);
			return OpenError.ERROR_BADJSON.toBiz();
		}
	}

	/**
	 * 发出请求:有token则带上,有key则对全部参数(含reqType)签名;返回应答,通讯失败返回null
	 */
	private String send(String reqType, Map params, String token, String key) {
		String target = url + "/GeneralHandleSvt?reqType=" + reqType;
		logger.info("call " + target);
		HttpPost post = new HttpPost(target);
		// Null keys are dropped and null values are sent as empty strings; the same map also feeds
		// the signature.
		Map<String, String> form = new HashMap<String, String>();
		if (params != null) {
			Iterator it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() == null) {
					continue;
				}
				Object v = e.getValue();
				form.put(e.getKey().toString(), v == null ? "" : v.toString());
			}
		}
		// The token is added before signing, so the signature covers it.
		if (token != null) {
			form.put("token", token);
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : form.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		// reqType goes into the signed map after the pairs were built, so it is signed but sent
		// only in the URL, not as a form field.
		if (key != null) {
			form.put("reqType", reqType);
			pairs.add(new BasicNameValuePair("sign", kit.calSign(form, key)));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		// 开放服务(open.*)把HTTP session缩短为1秒(MyOpenService.initial),不带登录所得的session
		HttpClientContext context = HttpClientContext.create();
		// Calls outside open.* share this instance's cookie store and so reuse the session from
		// login; open.* calls get an empty store used once.
		context.setCookieStore(reqType.startsWith("open.") ? new BasicCookieStore() : cookies);
		try (CloseableHttpResponse response = httpClient.execute(post, context)) {
			int status = response.getStatusLine().getStatusCode();
			// The body is read even for an error status, which consumes the entity before the
			// response closes.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status != 200) {
				logger.error("平台服务 " + reqType + " 返回状态 " + status);
				return null;
			}
			return body;
		} catch (Exception e) {
			logger.error("平台服务 " + reqType + " 调用失败", e);
			return null;
		}
	}
}
