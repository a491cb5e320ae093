/*
 * Tests the LDAP handlers and LdapAdmin against an in-memory directory that LdapStub starts on
 * port 389 under dc=test,dc=local, and tests the licence records handlers, all as the "system"
 * session. Setup adds user li, replaces ldap_server with the single row ls1 for that directory,
 * and resets license and re_license_fun to licence lic1 with one function. The directory is shut
 * down after the class. Licensed calls set Global.have_full_license and reset it in finally, and
 * results are read from the last request's attributes or from the response.
 */
package sand.actionhandler.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import sand.basic.Global;
import sand.depot.servlet.system.AppHarness;
import sand.ldap.LdapAdmin;
import stub.ldap.LdapStub;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * LDAP servers and users (basic.LdapAH, against the LDAP stand-in on 127.0.0.1:389) and the licence records editor
 * (basic.LicenseAH, its licensed jobs begun behind the licence by this test).
 */
public class LdapLicenseTest {
	/**
	 * User entries sit at uid=<name>,ou=Users under this root.
	 */
	private static final String ROOT = "dc=test,dc=local";

	private static InMemoryDirectoryServer ldap;

	private static MockHttpSession session;

	@BeforeClass
	public static void start() throws Exception {
		// Port 389 and this root match the ls1 row inserted below, so the handlers reach this
		// server.
		ldap = LdapStub.start(389, ROOT, "<ldap-admin-password>");
		// li carries the same three object classes that ldapUser sends, so showUser can list all
		// three.
		ldap.add("dn: uid=li,ou=Users," + ROOT, "objectClass: inetOrgPerson", "objectClass: posixAccount",
				"objectClass: radiusprofile", "uid: li", "cn: Li", "sn: L", "uidNumber: 1", "gidNumber: 1",
				"homeDirectory: /home/li");
		AppHarness.sql("delete from ldap_server", "insert into ldap_server(id,ip,root) values('ls1','127.0.0.1','" + ROOT + "')",
				"delete from re_license_fun", "delete from license",
				"insert into license(licenseid,licensename,home_plugins,pub_key) values('lic1','标准版','home_plugin_log','KEY-1')",
				"insert into re_license_fun(id,licenseid,functionid) values('rl1','lic1','licensesave')");
		session = AppHarness.login("system");
	}

	@AfterClass
	public static void stop() {
		ldap.shutDown(true);
	}

	/**
	 * Reads from the latest call's request only, so it must follow the call whose attributes it
	 * checks.
	 */
	private static Object attr(String name) {
		return AppHarness.last.getAttribute(name);
	}

	private static MockHttpServletResponse ldapUser(String... params) throws Exception {
		// The 8 extra slots hold four name/value pairs: serverid ls1, and objectClass repeated for
		// the three classes every saved user needs. The caller's pairs follow.
		String[] p = new String[params.length + 8];
		System.arraycopy(new String[] { "serverid", "ls1", "LDAP_USER$objectClass", "inetOrgPerson", "LDAP_USER$objectClass",
				"posixAccount", "LDAP_USER$objectClass", "radiusprofile" }, 0, p, 0, 8);
		System.arraycopy(params, 0, p, 8, params.length);
		return AppHarness.call("basic.LdapAH.saveUser", session, p);
	}

	@Test
	public void listServer() throws Exception {
		assertEquals("/template/basic/ldap/server_list.jsp", AppHarness.call("basic.LdapAH.listServer", session).getForwardedUrl());
		assertEquals(ROOT, ((List<BizObject>) attr("objList")).get(0).getString("root"));
	}

	@Test
	public void showServer() throws Exception {
		AppHarness.call("basic.LdapAH.showServer", session, "serverid", "ls1");
		assertEquals("127.0.0.1", ((BizObject) attr("obj")).getString("ip"));
	}

	@Test
	public void saveServerThenDelServer() throws Exception {
		AppHarness.call("basic.LdapAH.saveServer", session, "LDAP_SERVER$ip", "127.0.0.2", "LDAP_SERVER$root", "dc=x");
		String id = ((BizObject) attr("obj")).getId();
		assertEquals("dc=x", new QueryFactory("ldap_server").getByID(id).getString("root"));
		AppHarness.call("basic.LdapAH.delServer", session, "serverid", id);
		assertNull(new QueryFactory("ldap_server").getByID(id));
	}

	@Test
	public void listUserFiltersByName() throws Exception {
		AppHarness.call("basic.LdapAH.listUser", session, "serverid", "ls1", "username", "i");
		assertEquals("li", ((List<BizObject>) attr("objList")).get(0).getString("uid"));
		// A name carrying filter syntax must match nothing, so the input is taken as a literal
		// name, not as part of the search filter.
		AppHarness.call("basic.LdapAH.listUser", session, "serverid", "ls1", "username", "*)(uid=li");
		assertTrue(((List<BizObject>) attr("objList")).isEmpty());
	}

	@Test
	public void showUserSplitsObjectClassesAndHidesPassword() throws Exception {
		AppHarness.call("basic.LdapAH.showUser", session, "serverid", "ls1", "userid", "li");
		BizObject user = (BizObject) attr("obj");
		assertEquals("[inetOrgPerson, posixAccount, radiusprofile]", user.getObject("objectClass").toString());
		// The stored password comes back as an empty string.
		assertEquals("", user.getString("userPassword"));
	}

	@Test
	public void saveUserAddsThenChangesThenDelUserRemoves() throws Exception {
		// The first save creates wang with a password. The second save of the same uid, without a
		// password but with mail, changes that entry, and obj shows the mail.
		ldapUser("LDAP_USER$uid", "wang", "LDAP_USER$cn", "Wang", "LDAP_USER$sn", "W", "LDAP_USER$userPassword", "pw",
				"LDAP_USER$uidNumber", "2", "LDAP_USER$gidNumber", "2", "LDAP_USER$homeDirectory", "/home/wang");
		assertEquals("Wang", ldap.getEntry("uid=wang,ou=Users," + ROOT).getAttributeValue("cn"));
		ldapUser("LDAP_USER$uid", "wang", "LDAP_USER$cn", "Wang", "LDAP_USER$sn", "W", "LDAP_USER$mail", "w@test.local",
				"LDAP_USER$uidNumber", "2", "LDAP_USER$gidNumber", "2", "LDAP_USER$homeDirectory", "/home/wang");
		assertEquals("w@test.local", ((BizObject) attr("obj")).getString("mail"));
		AppHarness.call("basic.LdapAH.delUser", session, "serverid", "ls1", "userid", "wang");
		assertNull(ldap.getEntry("uid=wang,ou=Users," + ROOT));
	}

	@Test
	public void authOfUserLeavesAdminBind() throws Exception {
		// Between the user binds done by auth, lda.add runs twice. Both new entries record
		// cn=admin as their creator, so a user's auth does not leave the connection bound as that
		// user. authold answers "1" for the right password.
		ldap.add("dn: uid=zhou,ou=Users," + ROOT, "objectClass: inetOrgPerson", "uid: zhou", "cn: Zhou", "sn: Z", "userPassword: pw1");
		LdapAdmin lda = new LdapAdmin("ls1");
		try {
			assertTrue(lda.auth("zhou", "pw1"));
			lda.add("qian");
			assertFalse(lda.auth("zhou", "wrong"));
			assertEquals("1", lda.authold("zhou", "pw1"));
			lda.add("sun");
		} finally {
			lda.close();
		}
		assertEquals("cn=admin," + ROOT, ldap.getEntry("uid=qian,ou=Users," + ROOT).getAttributeValue("creatorsName"));
		assertEquals("cn=admin," + ROOT, ldap.getEntry("uid=sun,ou=Users," + ROOT).getAttributeValue("creatorsName"));
	}

	/** add gives each account its own uid and gid numbers and home, and fails on a name already taken. */
	@Test
	public void addGivesEachUserOwnNumbersAndRefusesATakenName() throws Exception {
		// The third add reuses zhao and must throw NameAlreadyBoundException. The two created
		// entries must differ in uidNumber and gidNumber, and each gets /home/<name>.
		LdapAdmin lda = new LdapAdmin("ls1");
		try {
			lda.add("zhao");
			lda.add("wu");
			assertThrows(NameAlreadyBoundException.class, () -> lda.add("zhao"));
		} finally {
			lda.close();
		}
		Entry zhao = ldap.getEntry("uid=zhao,ou=Users," + ROOT), wu = ldap.getEntry("uid=wu,ou=Users," + ROOT);
		assertEquals("/home/wu", wu.getAttributeValue("homeDirectory"));
		assertNotEquals(zhao.getAttributeValue("uidNumber"), wu.getAttributeValue("uidNumber"));
		assertNotEquals(zhao.getAttributeValue("gidNumber"), wu.getAttributeValue("gidNumber"));
	}

	/** A search on a dropped connection fails to the caller, and the user page shows the error. */
	@Test
	public void searchFailureReachesCallerAndPage() throws Exception {
		// The connection is opened before the shutdown, so getUser fails on a live object. The
		// finally block restarts listening so tests that run later still reach the server.
		LdapAdmin lda = new LdapAdmin("ls1");
		ldap.shutDown(true);
		try {
			assertThrows(NamingException.class, () -> lda.getUser("li"));
			assertTrue(AppHarness.call("basic.LdapAH.showUser", session, "serverid", "ls1", "userid", "li").getForwardedUrl().startsWith("/template/basic/msg.jsp"));
		} finally {
			lda.close();
			ldap.startListening();
		}
	}

	@Test
	public void showLicenseMarksPluginsAndFunctions() throws Exception {
		// showLicense is a licensed call.
		Global.have_full_license = true;
		try {
			AppHarness.call("basic.LicenseAH.showLicense", session, "objId", "lic1");
		} finally {
			Global.have_full_license = false;
		}
		assertEquals("KEY-1", ((BizObject) attr("obj")).getString("pub_key"));
		// Only home_plugin_log, the plugin lic1 lists, is marked checked. In the "system" function
		// group, only licensesave, the one function linked to lic1, carries its id as creator.
		for (BizObject p : (List<BizObject>) attr("plugins"))
			assertEquals(p.getId().equals("home_plugin_log") ? "checked" : "", p.getString("checked"));
		for (BizObject f : (List<BizObject>) ((Map) attr("funcview")).get("system"))
			assertEquals(f.getId().equals("licensesave") ? "licensesave" : "", f.getString("creator"));
	}

	@Test
	public void saveNewLicenseKeepsFunctionsAndPlugins() throws Exception {
		Global.have_full_license = true;
		try {
			// Empty objId and LicenseID make this a new licence. Its two functions come in under
			// the f1 and f2 prefixes, and home_plugins is sent twice, which is expected to be
			// saved as a comma-joined list in the given order along with two function rows.
			MockHttpServletResponse res = AppHarness.rest("POST", "/basic.LicenseAH.save", session, "objId", "", "License$LicenseID", "",
					"License$licensename", "专业版", "f1$function$functionid", "license_list", "f2$function$functionid",
					"license_show", "home_plugins", "home_plugin_task", "home_plugins", "home_plugin_log");
			assertTrue(res.getForwardedUrl().contains("新建角色成功"));
			// the message page shows the handler's tip as built and the buttons it sets (new, back to the list, go on editing)
			assertTrue(String.valueOf(AppHarness.last.getAttribute("buttons")).contains("/basic.LicenseAH.listLicense"));
			// Reads the message page from the webapp with the query string stripped. The tip is
			// escaped only when tipInfo is empty, and the buttons are written out as they are.
			String msg = FileUtils.readFileToString(new File("src/main/webapp" + res.getForwardedUrl().replaceAll("\\?.*", "")), "UTF-8");
			assertTrue(msg, msg.contains("<c:out value=\"${tip}\" escapeXml=\"${empty requestScope.tipInfo}\"/></div>${requestScope.buttons}"));
		} finally {
			Global.have_full_license = false;
		}
		BizObject lic = new QueryFactory("license").query("licensename", "专业版").get(0);
		assertEquals("home_plugin_task,home_plugin_log", lic.getString("home_plugins"));
		assertEquals(2, new QueryFactory("re_license_fun").query("licenseid", lic.getId()).size());
	}

	@Test
	public void delLicenseRemovesItAndItsFunctions() throws Exception {
		AppHarness.sql("insert into license(licenseid,licensename) values('lic9','删')",
				"insert into re_license_fun(id,licenseid,functionid) values('rl9','lic9','license_list')");
		// Unlicensed, delLicense forwards to a page naming License and leaves the row. Licensed,
		// it removes the licence and its function rows.
		assertTrue(AppHarness.call("basic.LicenseAH.delLicense", session, "objId", "lic9").getForwardedUrl().contains("License"));
		assertEquals(1, new QueryFactory("license").query("licenseid", "lic9").size());
		Global.have_full_license = true;
		try {
			AppHarness.call("basic.LicenseAH.delLicense", session, "objId", "lic9");
		} finally {
			Global.have_full_license = false;
		}
		assertNull(new QueryFactory("license").getByID("lic9"));
		assertTrue(new QueryFactory("re_license_fun").query("licenseid", "lic9").isEmpty());
	}

	@Test
	public void getPubKeySendsKeyFile() throws Exception {
		// The licence's pub_key is sent as the body of a key.dat attachment.
		MockHttpServletResponse res = AppHarness.call("basic.LicenseAH.getPubKey", session, "objId", "lic1");
		assertEquals("attachment; filename=\"key.dat\"", res.getHeader("Content-Disposition"));
		assertEquals("KEY-1", res.getContentAsString());
	}

	@Test
	public void testForwardsToIndexOnce() throws Exception {
		// The forward to index.jsp must leave the status at 200.
		MockHttpServletResponse res = AppHarness.call("basic.LicenseAH.test", session);
		assertEquals("index.jsp", res.getForwardedUrl());
		assertEquals(200, res.getStatus());
	}
}
