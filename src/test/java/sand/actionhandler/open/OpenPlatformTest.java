/*
 * Exercises the open platform as a signed app client, and its app and service admin pages as a
 * browser. App holds a random d_key for 3DES and a UUID s_key for MD5 signing. It sends both
 * RSA-encrypted at signIn, and each later call adds its token and a sign over reqType and all
 * params. The tests read response codes and the token record kept in CacheService. start seeds
 * app-t, version 2.0, with a channel hw, clears services and downloaders, and starts the harness.
 * One test puts a real HTTP server in front of the harness so that ServiceClient can talk to it.
 */
package sand.actionhandler.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.sun.net.httpserver.HttpServer;

import pax.service.CacheService;
import sand.basic.Global;
import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.encrypt.TripleDES;
import tool.md5.MD5sign;

/**
 * The open platform as an app uses it: a client that holds the platform's public key, makes its d_key and s_key,
 * sends them RSA-encrypted at signIn, 3DES-encrypts the timestamp and passwords, and MD5-signs every call.
 */
public class OpenPlatformTest {

	/** The client: its keys and its token. */
	static class App {
		/**
		 * dKey is the first 24 of a UUID's 32 hex characters, the 24-byte key length 3DES takes;
		 * sKey is a whole UUID and serves as the sign secret; token stays null until signIn.
		 */
		String dKey = UUID.randomUUID().toString().replace("-", "").substring(0, 24), sKey = UUID.randomUUID().toString(), token;

		/**
		 * Uses ServiceClient's own rsa, the same encryption the download node applies.
		 */
		static String rsa(String text) throws Exception {
			return ServiceClient.rsa(text);
		}

		/** Calls reqType with the params, the token and the sign over all of them. */
		JSONObject call(String reqType, String... params) throws Exception {
			// params are flat name/value pairs; the token, when present, is both sent and signed.
			List<String> all = new ArrayList<String>(Arrays.asList(params));
			if (token != null)
				all.addAll(Arrays.asList("token", token));
			// The sign covers reqType plus every pair, keyed by name, and it is appended after the
			// map is built, so it never signs itself.
			Map<String, String> m = new HashMap<String, String>();
			m.put("reqType", reqType);
			for (int i = 0; i < all.size(); i += 2)
				m.put(all.get(i), all.get(i + 1));
			all.addAll(Arrays.asList("sign", MD5sign.BuildMysign(m, sKey, "UTF-8")));
			// No session is passed, as an app call carries none; the body is parsed as JSON.
			return new JSONObject(AppHarness.call(reqType, null, all.toArray(new String[0])).getContentAsString());
		}

		JSONObject signIn() throws Exception {
			// The timestamp is the current time in milliseconds, 3DES-encrypted with dKey, which
			// reaches the server only inside the RSA-encrypted d_key.
			JSONObject j = call("open.MyOpenService.signIn", "clientid", "c1", "appid", "app-t", "app_os", "android", "lang", "zh_CN",
					"d_key", rsa(dKey), "s_key", rsa(sKey), "timestamp", TripleDES.encryptThreeDESECB("" + System.currentTimeMillis(), dKey));
			// With no token in the reply, the field stays null and later calls go without one.
			token = j.optString("token", null);
			return j;
		}

		String des(String text) throws Exception {
			return TripleDES.encryptThreeDESECB(text, dKey);
		}
	}

	/** A page request as the browser sends it; returns the request, whose attributes the page shows. */
	static MockHttpServletRequest page(String reqType, MockHttpSession session, String... params) throws Exception {
		// Stores the forward URL as the "forward" attribute, so callers check page and data on one
		// object.
		MockHttpServletResponse res = AppHarness.post(reqType, session, params);
		AppHarness.last.setAttribute("forward", res.getForwardedUrl());
		return AppHarness.last;
	}

	static App signedIn() throws Exception {
		App app = new App();
		// "0000" is the code these tests expect from each successful call.
		assertEquals("0000", app.signIn().getString("respcode"));
		return app;
	}

	@BeforeClass
	public static void start() throws Exception {
		// app_channel.appid holds the appinfo row id ai-t, not the app-t appid string.
		AppHarness.sql("delete from app_channel where appid in ('ai-t','ai-new')", "delete from appinfo where id in ('ai-t') or appid='app-new'",
				"delete from app_service", "delete from downloader",
				"insert into appinfo(id,appid,version,whatsnew,clienturl) values('ai-t','app-t','2.0','修复','http://127.0.0.1/a.apk')",
				"insert into app_channel(id,appid,channel_no,version,apk_url) values('ac-t','ai-t','hw','2.1','http://127.0.0.1/hw.apk')");
		AppHarness.start();
	}

	@Test
	public void signInKeepsTokenInRedisAndExitEndsIt() throws Exception {
		App app = signedIn();
		BizObject t = (BizObject) CacheService.getInstance().getObj(app.token);
		assertEquals(app.dKey, t.getString("d_key"));
		assertEquals(app.sKey, t.getString("s_key"));
		// After exit, the token's record is gone, and the same token gets the code that a missing
		// token gets below.
		assertEquals("0000", app.call("open.MyOpenService.exit").getString("respcode"));
		assertNull(CacheService.getInstance().getObj(app.token));
		assertEquals("8003", app.call("open.MyOpenService.getVersion").getString("respcode"));
	}

	@Test
	public void badSignAndKeysAreRefused() throws Exception {
		App app = new App();
		// A wrong sKey gives "0012", keys that are not this client's RSA ciphertext give "0009",
		// and missing params give "0001".
		app.sKey = "other";
		JSONObject j = app.call("open.MyOpenService.signIn", "clientid", "c1", "appid", "app-t", "d_key", App.rsa(app.dKey), "s_key",
				App.rsa("s"), "timestamp", app.des("1"));
		assertEquals("0012", j.getString("respcode"));
		assertEquals("0009", app.call("open.MyOpenService.signIn", "clientid", "c1", "appid", "app-t", "d_key", "eA==", "s_key", "eA==")
				.getString("respcode"));
		assertEquals("0001", app.call("open.MyOpenService.signIn", "clientid", "c1").getString("respcode"));
		app = signedIn();
		// Once signed in, changing only the local sKey makes the sign mismatch, so each call is
		// checked against the s_key stored with the token.
		app.sKey = "other";
		assertEquals("0012", app.call("open.MyOpenService.getVersion").getString("respcode"));
	}

	@Test
	public void unknownOrMissingTokenIsRefused() throws Exception {
		App app = new App();
		assertEquals("8003", app.call("open.MyOpenService.getVersion").getString("respcode"));
		app.token = "no-such-token";
		JSONObject j = app.call("open.MyOpenService.getVersion");
		assertEquals("8003", j.getString("respcode"));
		assertEquals("token失效", j.getString("respmsg"));
	}

	@Test
	public void authorizeLogsUserInForToken() throws Exception {
		App app = signedIn();
		// deal answers "8000" until authorize succeeds; the password travels 3DES-encrypted with
		// dKey, and a wrong one gives "8002".
		assertEquals("8000", app.call("open.MyOpenService.deal").getString("respcode"));
		assertEquals("8002", app.call("open.MyOpenService.authorize", "username", "system", "password", app.des("bad")).getString("respcode"));
		assertEquals("0000", app.call("open.MyOpenService.authorize", "username", "system", "password", app.des("sand")).getString("respcode"));
		// A successful authorize writes the user id and the user object into the token's cached
		// record.
		BizObject t = (BizObject) CacheService.getInstance().getObj(app.token);
		assertEquals("system", t.getString("userid"));
		assertEquals("system", ((BizObject) t.get("curuser")).getString("loginname"));
		assertEquals("0000", app.call("open.MyOpenService.deal").getString("respcode"));
		assertEquals("0000", app.call("open.MyOpenService.deal2").getString("respcode"));
	}

	@Test
	public void getVersionReadsAppAndChannel() throws Exception {
		App app = signedIn();
		JSONObject j = app.call("open.MyOpenService.getVersion");
		assertEquals("2.0", j.getString("appversion"));
		assertEquals("修复", j.getString("whatsnew"));
		assertEquals("http://127.0.0.1/a.apk", j.getString("url"));
		j = app.call("open.MyOpenService.getVersion", "channel", "hw");
		assertEquals("2.1", j.getString("appversion"));
		assertEquals("http://127.0.0.1/hw.apk", j.getString("url"));
		assertEquals("8007", app.call("open.MyOpenService.getVersion", "channel", "none").getString("respcode"));
	}

	@Test
	public void platformLoginLetsUserReachDeal3() throws Exception {
		App app = signedIn();
		assertEquals("8000", app.call("open.PlatformService.deal3").getString("respcode"));
		// The chinese param is sent percent-encoded; after login, deal3 answers "2001" instead of
		// "8000".
		assertEquals("0000", app.call("open.PlatformService.login", "username", "system", "password", app.des("sand"), "chinese", "%E4%B8%AD")
				.getString("respcode"));
		assertEquals("system", ((BizObject) ((BizObject) CacheService.getInstance().getObj(app.token)).get("curuser")).getString("loginname"));
		assertEquals("2001", app.call("open.PlatformService.deal3").getString("respcode"));
	}

	@Test
	public void dispatchMapFollowsDownloaderRows() throws Exception {
		App app = signedIn();
		// With no downloader rows the call gives "0021"; after one row is inserted, the stale
		// "gone" entry is dropped and the map holds only node1 as "address,c_max".
		assertEquals("0021", app.call("open.PlatformService.getRedisDispatchMap").getString("respcode"));
		AppHarness.sql("insert into downloader(id,name,address,c_max) values('dl-1','node1','127.0.0.1:8080',20)");
		CacheService.getInstance().set("redis_dispatch_map.tomcat", Map.of("gone", "127.0.0.1:1,1"));
		JSONObject j = app.call("open.PlatformService.getRedisDispatchMap");
		assertEquals("0000", j.getString("respcode"));
		assertEquals("tomcat", j.getString("servername"));
		assertEquals(Map.of("node1", "127.0.0.1:8080,20"), CacheService.getInstance().getMap("redis_dispatch_map.tomcat"));
	}

	/** ServiceClient as the download node uses it, over HTTP: it signs in as an app on 8003 and logs in through SSO on 8005. */
	@Test
	public void serviceClientTakesPickListAndDispatchMap() throws Exception {
		// Maps a session id to its MockHttpSession, so a request's JSESSIONID cookie finds its
		// harness session again.
		Map<String, HttpSession> sessions = new HashMap<String, HttpSession>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			List<String> form = new ArrayList<String>();
			// Splits the URL-encoded body into the flat name/value list the harness takes; the
			// limit 2 keeps any '=' inside a value.
			for (String kv : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&"))
				for (String v : kv.split("=", 2))
					form.add(URLDecoder.decode(v, "UTF-8"));
			// A missing header becomes "null", which finds no session, so the harness starts a new
			// one; the pattern keeps only the text after JSESSIONID=.
			String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).replaceAll(".*JSESSIONID=", "");
			MockHttpServletRequest req = AppHarness.request("POST", ex.getRequestURI().toString(), (MockHttpSession) sessions.get(cookie),
					form.toArray(new String[0]));
			MockHttpServletResponse res;
			try {
				// The handler may throw only IOException, so a failure from the harness is
				// wrapped.
				res = AppHarness.serve(req);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			HttpSession session = req.getSession(false);
			// Set-Cookie is sent only the first time a session id is stored, when put returns
			// null.
			if (session != null && sessions.put(session.getId(), session) == null)
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.getId() + "; Path=/");
			ex.sendResponseHeaders(200, res.getContentAsByteArray().length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(res.getContentAsByteArray());
			}
		});
		http.start();
		// Port 0 lets the system pick a free port; main_url is set before
		// ServiceClient.getInstance("main") runs below.
		System.setProperty("main_url", "http://127.0.0.1:" + http.getAddress().getPort());
		AppHarness.sql("insert into downloader(id,name,address,c_max) values('dl-sc','node9','127.0.0.1:8089',5)");
		try {
			ServiceClient sc = ServiceClient.getInstance("main");
			List<BizObject> nodes = sc.getPickList("downloaders");
			assertEquals("dog", nodes.get(0).getString("id"));
			assertEquals("http://127.0.0.1:8081", nodes.get(0).getString("name"));
			BizObject t = sc.execute("open.PlatformService.getRedisDispatchMap", null);
			assertEquals("0000", t.getString("respcode"));
			assertEquals("127.0.0.1:8089,5", CacheService.getInstance().getMap("redis_dispatch_map.tomcat").get("node9"));
		} finally {
			http.stop(0);
			System.clearProperty("main_url");
			AppHarness.sql("delete from downloader where id='dl-sc'");
			CacheService.getInstance().del("redis_dispatch_map.tomcat");
		}
	}

	@Test
	public void testTimeOutAnswersAfterThirtySeconds() throws Exception {
		App app = signedIn();
		long t = System.currentTimeMillis();
		// Calls the harness directly to get the raw body; the sign covers only reqType and token,
		// the only params sent.
		assertEquals("{'overtime':'1'}", AppHarness.call("open.PlmOpenService.testTimeOut", null, "token", app.token, "sign",
				MD5sign.BuildMysign(Map.of("reqType", "open.PlmOpenService.testTimeOut", "token", app.token), app.sKey, "UTF-8")).getContentAsString());
		assertTrue(System.currentTimeMillis() - t >= 30000);
	}

	@Test
	public void appAdminStaysBehindLicence() throws Exception {
		// Global.have_full_license is false here, so the list forwards to the licence message.
		MockHttpServletResponse res = AppHarness.call("open.AppAdminAH.list", AppHarness.login("system"));
		assertTrue(res.getForwardedUrl().endsWith("对不起,您购买的License不包含此功能"));
	}

	@Test
	public void appAdminKeepsAppsAndChannels() throws Exception {
		MockHttpSession s = AppHarness.login("system");
		// The flag is static and shared, so it is reset in finally to keep the licence test above
		// valid.
		Global.have_full_license = true;
		try {
			// show without an objId offers a new app with a generated key pair, longer than 1000
			// and 300 characters.
			MockHttpServletRequest req = page("open.AppAdminAH.show", s);
			assertEquals("/template/basic/appOper.jsp", req.getAttribute("forward"));
			BizObject obj = (BizObject) req.getAttribute("obj");
			String pri = obj.getString("private_key");
			assertTrue(pri.length() > 1000 && obj.getString("public_key").length() > 300);

			page("open.AppAdminAH.save", s, "APPINFO$appid", "app-new", "APPINFO$version", "1.0", "APPINFO$private_key", pri,
					"APPINFO$public_key", obj.getString("public_key"));
			BizObject app = new BizObject("appinfo");
			app.set("appid", "app-new");
			// getOne finds the saved row by its appid.
			app = app.getQF().getOne(app);
			assertEquals(pri, app.getString("private_key"));
			// The second save carries the id, so it updates the version and adds a channel whose
			// appid is the appinfo row id.
			req = page("open.AppAdminAH.save", s, "APPINFO$id", app.getId(), "APPINFO$appid", "app-new", "APPINFO$version", "1.1",
					"APP_CHANNEL$appid", app.getId(), "APP_CHANNEL$channel_no", "mi", "APP_CHANNEL$version", "1.2");
			assertEquals("1.1", new QueryFactory("appinfo").getByID(app.getId()).getString("version"));
			List<?> channels = (List<?>) req.getAttribute("channels");
			assertEquals("mi", ((BizObject) channels.get(0)).getString("channel_no"));

			// delChannel answers with the parent app and its now empty channel list.
			req = page("open.AppAdminAH.delChannel", s, "objId", ((BizObject) channels.get(0)).getId());
			assertEquals(0, ((List<?>) req.getAttribute("channels")).size());
			assertEquals(app.getId(), ((BizObject) req.getAttribute("obj")).getId());

			req = page("open.AppAdminAH.list", s);
			assertEquals("/template/basic/appList.jsp", req.getAttribute("forward"));
			// At least app-t and app-new are listed.
			assertTrue(((List<?>) req.getAttribute("objList")).size() >= 2);
			page("open.AppAdminAH.delete", s, "objId", app.getId());
			assertNull(new QueryFactory("appinfo").getByID(app.getId()));
		} finally {
			Global.have_full_license = false;
		}
	}

	@Test
	public void appServiceKeepsServices() throws Exception {
		MockHttpSession s = AppHarness.login("system");
		MockHttpServletRequest req = page("open.AppServiceAH.save", s, "APP_SERVICE$appid", "app-t", "APP_SERVICE$service",
				"open.MyOpenService.getVersion", "APP_SERVICE$servicename", "版本");
		assertEquals("/template/basic/appservice/appServiceOper.jsp", req.getAttribute("forward"));
		String id = ((BizObject) req.getAttribute("obj")).getId();
		assertEquals("版本", new QueryFactory("app_service").getByID(id).getString("servicename"));
		req = page("open.AppServiceAH.list", s);
		assertEquals("/template/basic/appservice/appServiceList.jsp", req.getAttribute("forward"));
		// One row, because start cleared app_service.
		assertEquals(1, ((List<?>) req.getAttribute("objList")).size());
		// A save without service and servicename forwards to a message asking for them.
		assertTrue(((String) page("open.AppServiceAH.save", s, "APP_SERVICE$appid", "app-t").getAttribute("forward")).contains("请填写"));
		page("open.AppServiceAH.delete", s, "objId", id);
		assertNull(new QueryFactory("app_service").getByID(id));
	}
}
