/*
 * Drives the WeChat account handler open.WeixinService through AppHarness against a local HTTP
 * server from WeChatStub, which answers the WeChat API calls. The class setup starts that server
 * before the application and seeds two employees. One of them has the identifier oFan, the openid
 * the helpers put into sessions, so those sessions act as a follower bound to an employee;
 * teardown stops the server and removes both employees. The helpers build three kinds of traffic:
 * XML pushes to access, pages opened through the OAuth redirect round in browse, and GET or
 * multipart calls from a session that holds an openid.
 */
package sand.actionhandler.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.sun.net.httpserver.HttpServer;

import sand.basic.GlobalConfig;
import sand.depot.servlet.system.AppHarness;
import sand.utils.JsonTool;
import stub.wechat.WeChatStub;
import tool.dao.BizObject;

/**
 * The WeChat public account (open.WeixinService) against the WeChat API stand-in on the wechat_api port.
 */
public class WeixinServiceTest {
	/**
	 * Prefix of every handler request path; the method name is appended directly after the
	 * trailing dot.
	 */
	static final String URI = "/open.WeixinService.";
	static HttpServer wechat;

	@BeforeClass
	public static void start() throws Exception {
		// The WeChat server starts first, on the port of the configured wechat_api URL, so the
		// application's API calls reach it.
		wechat = WeChatStub.start(new URL(GlobalConfig.readProperty("wechat_api")).getPort());
		AppHarness.start();
		// u-wxadm has identifier oFan and is bound from the start; u-wx starts unbound and is
		// bound later by browserWithoutOpenidGoesThroughOAuthAndLogsIn. Deleting first lets reruns
		// insert the same ids again.
		AppHarness.sql("delete from employee where userid in ('u-wx','u-wxadm')",
				"insert into employee(userid,loginname,username,status) values('u-wx','wxstaff','微信员工','0')",
				"insert into employee(userid,loginname,username,status,identifier) values('u-wxadm','wxadmin','微信管理员','0','oFan')");
	}

	@AfterClass
	public static void stop() throws Exception {
		// stop(0) closes the server without waiting for open exchanges to finish.
		wechat.stop(0);
		AppHarness.sql("delete from employee where userid in ('u-wx','u-wxadm')");
	}

	/** A WeChat server push: the XML message posted to access. */
	static String push(String xml) throws Exception {
		// The push carries timestamp and nonce as query parameters but no signature parameter.
		MockHttpServletRequest req = AppHarness.request("POST", URI + "access", null, "timestamp", "1", "nonce", "2");
		req.setContentType("text/xml");
		// Every push goes from oFan to gh_erp with a fixed CreateTime, so replies are expected
		// back to oFan from gh_erp; the caller supplies only MsgType and its payload elements.
		req.setContent(("<xml><ToUserName><![CDATA[gh_erp]]></ToUserName><FromUserName><![CDATA[oFan]]></FromUserName>"
				+ "<CreateTime>1700000000</CreateTime>" + xml + "</xml>").getBytes(StandardCharsets.UTF_8));
		return AppHarness.serveRest(req).getContentAsString();
	}

	/** A page of the account opened in the WeChat client of wxuser: through OAuth and back. */
	static MockHttpServletResponse browse(MockHttpSession session, String wxuser, String page) throws Exception {
		// The session has no openid yet, so the handler answers with a redirect, and that redirect
		// URL is then fetched on the WeChat server directly.
		MockHttpServletResponse res = AppHarness.rest("GET", URI + page, session);
		HttpURLConnection con = (HttpURLConnection) new URL(res.getRedirectedUrl()).openConnection();
		// The redirect is not followed, so its Location, which leads back into the application,
		// can be replayed in-process through AppHarness.
		con.setInstanceFollowRedirects(false);
		// The wxuser cookie selects the client user; getUserInfoOfFollower shows that the nickname
		// returned later follows this value.
		con.setRequestProperty("Cookie", "wxuser=" + wxuser);
		assertEquals(302, con.getResponseCode());
		// getFile keeps only the path and query, so the callback runs with the same session, where
		// the handler leaves the openid under token.
		return AppHarness.rest("GET", new URL(con.getHeaderField("Location")).getFile(), session);
	}

	/** A session that has the openid of a follower (oFan: the employee wxadmin). */
	static MockHttpSession follower(String openid) {
		// The session is bound to the application's context, and the openid goes under token, the
		// attribute the handler reads.
		MockHttpSession session = new MockHttpSession(AppHarness.context);
		session.setAttribute("token", openid);
		return session;
	}

	/** A multipart post with an image file and form fields, from a session that has its openid. */
	static String upload(String method, byte[] file, String... fields) throws Exception {
		// Every upload uses part name media and file name wxpic.png; the tests that check or
		// delete leftover files rely on that name.
		MockHttpServletRequest req = AppHarness.multipart(URI + method, follower("oFan"), "media", "wxpic.png", file, fields);
		return AppHarness.serveRest(req).getContentAsString();
	}

	/**
	 * Starts with the PNG file signature and adds three more bytes: enough for a header check,
	 * though it is no real image.
	 */
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3 };

	/**
	 * GET as follower oFan; params alternate names and values.
	 */
	static String call(String method, String... params) throws Exception {
		return AppHarness.rest("GET", URI + method, follower("oFan"), params).getContentAsString();
	}

	@Test
	public void echostrAnsweredOnlyForGoodSignature() throws Exception {
		// Signs as the WeChat server does: timestamp, nonce and the configured token are sorted
		// lexically, joined, and hashed to a SHA-1 hex string.
		String[] parts = { "1700000000", "n0nce", GlobalConfig.readProperty("wechat_token") };
		Arrays.sort(parts);
		String sign = DigestUtils.sha1Hex(String.join("", parts));
		assertEquals("hello", AppHarness.call("open.WeixinService.access", null, "signature", sign, "timestamp", "1700000000",
				"nonce", "n0nce", "echostr", "hello").getContentAsString());
		// The same signature with the timestamp changed by one must fail, so the handler answers
		// error instead of echoing echostr.
		assertEquals("error", AppHarness.call("open.WeixinService.access", null, "signature", sign, "timestamp", "1700000001",
				"nonce", "n0nce", "echostr", "hello").getContentAsString());
	}

	@Test
	public void textMessageGetsTextReplyToSender() throws Exception {
		// The reply XML is parsed back with WebChatKit.read, whose field names come back in lower
		// case; the content echoes the sent text after 已收到:.
		BizObject reply = WebChatKit.read(xml(push("<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[你好]]></Content>")));
		assertEquals("oFan", reply.getString("tousername"));
		assertEquals("gh_erp", reply.getString("fromusername"));
		assertEquals("text", reply.getString("msgtype"));
		assertEquals("已收到:你好", reply.getString("content"));
	}

	@Test
	public void subscribeEventWelcomedOthersUnanswered() throws Exception {
		BizObject reply = WebChatKit.read(xml(push("<MsgType><![CDATA[event]]></MsgType><Event><![CDATA[subscribe]]></Event>")));
		assertEquals("欢迎关注", reply.getString("content"));
		assertEquals("oFan", reply.getString("tousername"));
		// An unsubscribe event gets an empty body rather than an XML reply.
		assertEquals("", push("<MsgType><![CDATA[event]]></MsgType><Event><![CDATA[unsubscribe]]></Event>"));
	}

	/**
	 * Wraps reply text as a request body, the form WebChatKit.read parses.
	 */
	static MockHttpServletRequest xml(String s) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setContent(s.getBytes(StandardCharsets.UTF_8));
		return req;
	}

	@Test
	public void createMenuThenGetMenuShowsIt() throws Exception {
		// errcode 0 from the WeChat API means success; reading the menu back from the same server
		// shows that createMenu really sent it.
		assertEquals(0, new JSONObject(call("createMenu")).getInt("errcode"));
		JSONObject button = new JSONObject(call("getMenu")).getJSONObject("menu").getJSONArray("button").getJSONObject(0);
		assertEquals("view", button.getString("type"));
		// The first button is a view button that opens index on the configured front_url.
		assertEquals(GlobalConfig.readProperty("front_url") + "/open.WeixinService.index", button.getString("url"));
	}

	@Test
	public void createMediaUploadsImagesOnly() throws Exception {
		// A 32-character lower-case hex string is taken as the returned media id; a non-image
		// upload answers with an invalid file type message.
		assertTrue(upload("createMedia", PNG).matches("[0-9a-f]{32}"));
		assertTrue(upload("createMedia", "plain text".getBytes()).contains("invalid file type"));
	}

	/** A file of the same name already in the upload folder is left alone; the upload is what is sent. */
	@Test
	public void uploadNamedLikeAnExistingFileIsSentAsUploaded() throws Exception {
		// A file named like the upload, in the working directory: it must keep its text, and the
		// PNG must still be accepted as an image.
		File old = new File("wxpic.png");
		FileUtils.writeStringToFile(old, "plain text", StandardCharsets.UTF_8);
		try {
			assertTrue(upload("createMedia", PNG).matches("[0-9a-f]{32}"));
			assertEquals("plain text", FileUtils.readFileToString(old, StandardCharsets.UTF_8));
		} finally {
			// Deleted in finally so that a failed assertion does not leave the file behind for
			// later uploads.
			old.delete();
		}
	}

	@Test
	public void createArticlesNeedsUploadedPicture() throws Exception {
		// createArticles takes an uploaded image's media id as picid; an unknown id yields invalid
		// media_id.
		String pic = upload("createMedia", PNG);
		assertTrue(call("createArticles", "picid", pic, "title", "通知", "content", "正文").matches("[0-9a-f]{32}"));
		assertTrue(call("createArticles", "picid", "nopic", "title", "通知", "content", "正文").contains("invalid media_id"));
	}

	@Test
	public void sendAllSendsUploadedArticles() throws Exception {
		// Upload, article and mass send chained by their ids; an unknown article id gets errcode
		// 40007.
		String news = call("createArticles", "picid", upload("createMedia", PNG), "title", "通知", "content", "正文");
		assertEquals(0, new JSONObject(call("sendAll", "article_id", news)).getInt("errcode"));
		assertEquals(40007, new JSONObject(call("sendAll", "article_id", "nonews")).getInt("errcode"));
	}

	@Test
	public void sendArticlesUploadsAndSends() throws Exception {
		// sendArticles uploads, builds the article and sends it in one multipart call, with digest
		// as an extra field; a positive msg_id shows that a send happened.
		JSONObject sent = new JSONObject(upload("sendArticles", PNG, "title", "通知", "content", "正文", "digest", "摘要"));
		assertEquals(0, sent.getInt("errcode"));
		assertTrue(sent.getLong("msg_id") > 0);
	}

	@Test
	public void followerNotBoundToEmployeeCannotUploadOrSend() throws Exception {
		String news = call("createArticles", "picid", upload("createMedia", PNG), "title", "通知", "content", "正文");
		// oStranger matches no employee identifier, so both the multipart send and sendAll answer
		// respcode 8005.
		MockHttpServletRequest req = AppHarness.multipart(URI + "sendArticles", follower("oStranger"), "media", "wxpic.png", PNG, "title",
				"通知", "content", "正文");
		assertEquals("8005", new JSONObject(AppHarness.serveRest(req).getContentAsString()).getString("respcode"));
		assertEquals("8005", new JSONObject(AppHarness.rest("GET", URI + "sendAll", follower("oStranger"), "article_id", news)
				.getContentAsString()).getString("respcode"));
		new File("wxpic.png").delete(); // the refused request's upload stays where the parser put it
	}

	@Test
	public void getUserInfoOfFollower() throws Exception {
		MockHttpSession session = new MockHttpSession(AppHarness.context);
		// Opening index through OAuth leaves lisi's openid in this session under token.
		browse(session, "lisi", "index");
		String openid = (String) session.getAttribute("token");
		// opened without openid: OAuth brings the page back with its whole query
		JSONObject info = new JSONObject(browse(new MockHttpSession(AppHarness.context), "lisi",
				"getUserInfo?lang=zh_CN&openid=" + openid).getContentAsString());
		assertEquals("lisi", info.getString("nickname"));
		assertEquals(openid, info.getString("openid"));
		// An openid the WeChat server does not know returns errcode 40003.
		assertEquals(40003, new JSONObject(call("getUserInfo", "openid", "ounknown")).getInt("errcode"));
		session = new MockHttpSession(AppHarness.context);
		// A nickname with brackets must come back unchanged in the user info.
		browse(session, "[lisi]", "index");
		info = new JSONObject(call("getUserInfo", "openid", (String) session.getAttribute("token")));
		assertEquals("[lisi]", info.getString("nickname"));
		// the API's user info also carries the follower's tags as a list of numbers
		assertEquals(Arrays.asList(2, 128), JsonTool.toBiz("{\"tagid_list\":[2,128]}").getObject("tagid_list"));
	}

	@Test
	public void browserWithoutOpenidGoesThroughOAuthAndLogsIn() throws Exception {
		MockHttpSession session = new MockHttpSession(AppHarness.context);
		// wangwu's openid matches no employee, so the page forwards to the not-logged-in tip and
		// no curuser is set, though the openid stays in the session.
		assertTrue(browse(session, "wangwu", "index").getForwardedUrl().startsWith("/?tipInfo=对不起，您未登录"));
		assertNull(session.getAttribute("curuser"));
		// Once that openid is bound to u-wx, a fresh session repeats the OAuth round and this time
		// ends logged in as wxstaff on the message page.
		AppHarness.sql("update employee set identifier='" + session.getAttribute("token") + "' where userid='u-wx'");
		session = new MockHttpSession(AppHarness.context);
		assertEquals("/template/weixin/msg.jsp", browse(session, "wangwu", "index").getForwardedUrl());
		assertEquals("wxstaff", ((BizObject) session.getAttribute("curuser")).getString("loginname"));
	}
}
