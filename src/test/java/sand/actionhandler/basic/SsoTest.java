/*
 * Drives the SSO action handler through AppHarness as a client would. Every request sends its
 * name/value pairs plus an MD5 sign over them and reqType, keyed with KEY. Passwords travel
 * DES-encrypted with the first 8 bytes of KEY and hex-encoded. authorize returns a token, and the
 * other calls (autoLogin, ssoLogin, exit and the card queries) take that token. Setup recreates a
 * dedicated lockout user and clears the card and account rows the tests insert. Tests that change
 * Global state or the cached system_core settings restore them in finally blocks.
 */
package sand.actionhandler.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import sand.basic.Global;
import sand.depot.business.system.Employee;
import sand.depot.servlet.system.AppHarness;
import tool.dao.BizObject;

/**
 * Login through SSO as an app or portal does it: DES password and MD5 sign keyed with system_core/system_key.
 */
public class SsoTest {
	/**
	 * Used both as the MD5 sign key and, cut to 8 bytes, as the DES key, so it must match the
	 * server's key.
	 */
	static final String KEY = "localsignkey0001";

	@BeforeClass
	public static void start() throws Exception {
		// Clears that user's password error counter and recreates it with an MD5 password and
		// status '0', so the lockout test starts from zero failures with a known password.
		AppHarness.sql("delete from pwd_err_times where no='u-ssolock'",
				"delete from employee where loginname='ssolock'",
				"insert into employee(userid,loginname,username,password,pwdtype,status) values('u-ssolock','ssolock','锁定','"
						+ tool.md5.Md5Encrypt.md5("right1", "UTF-8") + "','md5','0')",
				"delete from easypay_acc_bankcard where account_id='acc-sso'", "delete from easypay_account where id='acc-sso'",
				"delete from card where memberid='system'");
		AppHarness.start();
	}

	static String des(String text) throws Exception {
		// ECB with PKCS5 padding: a 6-character password pads to one 8-byte block, which gives 16
		// hex characters.
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// Arrays.copyOf keeps the first 8 bytes of the 16-byte key, as a DES key has 8 bytes.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(KEY.getBytes("UTF-8"), 8), "DES"));
		return Hex.encodeHexString(c.doFinal(text.getBytes("UTF-8")));
	}

	/** Calls basic.SSoAH.method with the params and their sign, as the client does. */
	static MockHttpServletResponse sso(String method, MockHttpSession session, String... params) throws Exception {
		// params must come as name/value pairs; the signed map holds those pairs and reqType, but
		// never sign itself.
		java.util.Map<String, String> m = new java.util.HashMap<String, String>();
		m.put("reqType", "basic.SSoAH." + method);
		for (int i = 0; i < params.length; i += 2)
			m.put(params[i], params[i + 1]);
		// The pairs are sent unchanged with sign appended; reqType is not added here because
		// AppHarness.call takes the handler method separately.
		List<String> all = new ArrayList<String>(Arrays.asList(params));
		all.add("sign");
		all.add(tool.md5.MD5sign.BuildMysign(m, KEY, "UTF-8"));
		return AppHarness.call("basic.SSoAH." + method, session, all.toArray(new String[0]));
	}

	static JSONObject json(MockHttpServletResponse res) throws Exception {
		return new JSONObject(res.getContentAsString());
	}

	static String token(String user, String password) throws Exception {
		JSONObject j = json(sso("authorize", null, "username", user, "password", des(password)));
		// A successful authorize reports in "code", while the refusals checked below report in
		// "respcode".
		assertEquals("0000", j.getString("code"));
		return j.getString("token");
	}

	@Test
	public void authorizeThenAutoLoginGivesProfile() throws Exception {
		String token = token("system", "sand");
		JSONObject p = json(sso("autoLogin", null, "token", token));
		assertEquals("00", p.getString("code"));
		assertEquals("system", p.getString("loginname"));
	}

	@Test
	public void ssoLoginWritesSessionAndExitEndsIt() throws Exception {
		String token = token("system", "sand");
		// The session is bound to the harness context so ssoLogin can store curuser and employee
		// in it.
		MockHttpSession session = new MockHttpSession(AppHarness.context);
		MockHttpServletResponse res = sso("ssoLogin", session, "token", token, "url", "/index.jsp");
		// The url parameter becomes the forward target after login.
		assertEquals("/index.jsp", res.getForwardedUrl());
		assertEquals("system", ((BizObject) session.getAttribute("curuser")).getString("loginname"));
		assertTrue(session.getAttribute("employee") instanceof Employee);
		String userid = ((BizObject) session.getAttribute("curuser")).getId();
		assertTrue(Global.isUserOnline(userid));

		// Other handlers called with the same session show that the login is accepted beyond
		// SSoAH.
		JSONObject list = json(AppHarness.call("basic.UtilsAH.picklist", session, "type", "sex"));
		assertEquals("0000", list.getString("respcode"));
		assertEquals("男", list.getJSONArray("listdata").getJSONObject(0).getString("name"));
		assertEquals("success", AppHarness.call("basic.UtilsAH.fillBillNo", session).getContentAsString());
		assertEquals("success", AppHarness.call("basic.UtilsAH.writeBillNo", session).getContentAsString());

		// exit gets only the token and no session, yet it drops the token, invalidates the session
		// logged in with it and marks the user offline.
		assertEquals("0000", json(sso("exit", null, "token", token)).getString("code"));
		assertNull(Global.SSoCenter.get(token));
		assertTrue(session.isInvalid());
		assertFalse(Global.isUserOnline(userid));
		// A fresh session that never logged in is forwarded to a URL starting with "/?" instead of
		// getting the list.
		MockHttpServletResponse after = AppHarness.call("basic.PaxLogAH.list", new MockHttpSession(AppHarness.context));
		assertTrue(after.getForwardedUrl().startsWith("/?"));
	}

	@Test
	public void loginLoadsRolesAndFunctionsThatStayBehindLicence() throws Exception {
		// The backticks quote the table name function, which is a keyword in SQL.
		AppHarness.sql("delete from re_fun_role where id='rf-sso'", "delete from re_user_role where id='ur-sso'", "delete from role where roleid='r-sso'",
				"delete from `function` where functionid='f-sso'",
				"insert into role(roleid,rolename) values('r-sso','测试')", "insert into `function`(functionid,functionname,moduleid) values('f-sso','测试','m1')",
				"insert into re_user_role(id,userid,roleid) values('ur-sso','u-ssolock','r-sso')",
				"insert into re_fun_role(id,roleid,functionid) values('rf-sso','r-sso','f-sso')");
		MockHttpSession session = new MockHttpSession(AppHarness.context);
		sso("ssoLogin", session, "token", token("ssolock", "right1"), "url", "/");
		Employee emp = (Employee) session.getAttribute("employee");
		assertEquals(Arrays.asList("f-sso"), emp.getFunctions());
		assertEquals("r-sso", emp.getRoles().get(0).getId());
		// The role's function is loaded but not usable until have_license is set and the function
		// is listed in Global.functions; both are reset in finally.
		assertFalse(emp.canDo("f-sso"));
		Global.have_license = true;
		Global.functions.put("f-sso", "f-sso");
		try {
			assertTrue(emp.canDo("f-sso"));
			assertFalse(emp.canDo("other"));
		} finally {
			Global.have_license = false;
			Global.functions.clear();
		}
	}

	@Test
	public void badSignIsRefused() throws Exception {
		MockHttpServletResponse res = AppHarness.call("basic.SSoAH.autoLogin", null, "token", "x", "sign", "bad");
		assertEquals("8001", json(res).getString("code"));
	}

	@Test
	public void wrongPasswordCountsTowardDailyLockout() throws Exception {
		// Five wrong passwords each answer 8002; the sixth attempt, with the right password, is
		// still refused until the error-count row is deleted.
		for (int i = 0; i < 5; i++) {
			JSONObject j = json(sso("authorize", null, "username", "ssolock", "password", des("wrong")));
			assertEquals("8002", j.getString("respcode"));
		}
		JSONObject locked = json(sso("authorize", null, "username", "ssolock", "password", des("right1")));
		assertEquals("8002", locked.getString("respcode"));
		AppHarness.sql("delete from pwd_err_times where no='u-ssolock'");
		assertEquals("0000", json(sso("authorize", null, "username", "ssolock", "password", des("right1"))).getString("code"));
	}

	@Test
	public void expiredTokenIsRefused() throws Exception {
		String token = token("system", "sand");
		String v = Global.SSoCenter.get(token);
		// The stored value keeps its part before '.' and gets a timestamp 101 minutes back
		// (6,060,000 ms); autoLogin then refuses it with 8003 and removes the token.
		Global.SSoCenter.put(token, v.substring(0, v.indexOf('.')) + "." + (System.currentTimeMillis() - 101 * 60000L));
		assertEquals("8003", json(sso("autoLogin", null, "token", token)).getString("respcode"));
		assertNull(Global.SSoCenter.get(token));
	}

	@Test
	public void cardsSignAndMessage() throws Exception {
		String token = token("system", "sand");
		AppHarness.sql("insert into easypay_account(id,memberid) values('acc-sso','system')",
				"insert into easypay_acc_bankcard(id,account_id,cardno) values('bc-sso','acc-sso','6222000011112222')",
				"insert into card(id,memberid,cardno,remove) values('card-sso','system','RY001','0')");
		JSONObject bank = json(sso("getBankCards", null, "token", token));
		assertEquals("6222000011112222", bank.getJSONArray("data").getJSONObject(0).getString("cardno"));
		JSONObject ry = json(sso("getRYCards", null, "token", token));
		assertEquals("RY001", ry.getJSONArray("data").getJSONObject(0).getString("cardno"));
		String sign = sso("getSignqjdble", null, "a", "1").getContentAsString();
		// 32 characters is the length of an MD5 digest in hex.
		assertEquals(32, sign.length());
		assertEquals("{\"code\":\"0000\"}", sso("sendMessage", null, "serialNo", "1").getContentAsString());
		assertNotNull(token);
	}

	@Test
	public void cardsAnswerTokenRefusalOrNoCards() throws Exception {
		// An unknown token answers 8003 in "code", while a valid user with no card rows gets "00"
		// and an empty data array.
		assertEquals("8003", json(sso("getBankCards", null, "token", "nosuch")).getString("code"));
		assertEquals("8003", json(sso("getRYCards", null, "token", "nosuch")).getString("code"));
		JSONObject bank = json(sso("getBankCards", null, "token", token("ssolock", "right1")));
		assertEquals("00", bank.getString("code"));
		assertEquals(0, bank.getJSONArray("data").length());
	}

	@Test
	public void loginWithNoActiveEmployeeCreatesAdminWithPasswordOfSetting() throws Exception {
		// The cached settings map is changed in place, and the old admin_password is put back in
		// finally.
		java.util.Map core = sand.depot.tool.system.SystemKit.getCachePickMap("system_core");
		Object password = core.put("admin_password", "first1");
		// With every active employee set to status '9' and the system user renamed, no active
		// employee named system exists; the first authorize is refused, but the second one with
		// the same password succeeds.
		AppHarness.sql("update employee set status='9' where status='0'", "update employee set loginname='system~' where userid='system'");
		try {
			assertEquals("8002", json(sso("authorize", null, "username", "system", "password", des("first1"))).getString("respcode"));
			assertNotNull(token("system", "first1"));
		} finally {
			core.put("admin_password", password);
			// Removes any employee named system other than the original row, then restores its
			// login name and the statuses.
			AppHarness.sql("delete from employee where loginname='system' and userid<>'system'", "update employee set loginname='system' where userid='system'",
					"update employee set status='0' where status='9'");
		}
	}
}
