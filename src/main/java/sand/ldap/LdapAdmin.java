/*
 * Manages user entries in an LDAP directory through JNDI: a constructor binds an admin LdapContext
 * to a server and root DN, and later methods create, change, delete, search and authenticate uid
 * entries under "ou=Users," plus that root. Most directory methods go through the shared ctx
 * field, so a constructor must have bound it before they run, and close should come last. Entries
 * travel as BizObject records: getAttrs turns a record into attributes for addUser and modifyUser,
 * and searchInformation turns search results back into records, which getUser and add build on.
 * User authentication opens a separate short-lived context bound as that user.
 */
package sand.ldap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;

public class LdapAdmin {
	/**
	 * Set only by init; if the admin bind fails, init just prints the error and this stays null,
	 * so methods that use it fail on first use.
	 */
	private LdapContext ctx = null;

	private static Logger logger = Logger.getLogger(LdapAdmin.class);

	/**
	 * Defaults that init overwrites for server, root and base; account and password are read only
	 * inside init to form the admin bind.
	 */
	String server = "192.168.36.70";
	String account = "admin";
	String password = "<ldap-admin-password>";
	String root =  "dc=corp,dc=example";
	String base = "ou=Users,dc=corp,dc=example";
	/**
	 * Attribute names getAttrs copies from a BizObject when the record holds a non-empty value for
	 * them.
	 */
	public static final String[] attrs = {"uid", "sn", "userPassword",
	"loginShell", "uidNumber", "gidNumber", "mail", "dialupAccess",
	"objectClass", "gecos", "cn", "homeDirectory","description"};
	
	/**
	 * Object classes main assigns when a fetched record has no objectClass value.
	 */
	public static final String []  objclass = {"inetOrgPerson", "posixAccount", "radiusprofile"};
	
	

	public LdapAdmin(String server, String root) {
		
		this.init(server, root);
		System.out.println("ctx is " + ctx);

	}

	/**
	 * Server and root come from cached system parameters in the "system_core" group; init
	 * recomputes base from the root anyway.
	 */
	public LdapAdmin() {
		server = SystemKit.getCacheParamById("system_core", "ldap_server");
		root = SystemKit.getCacheParamById("system_core", "ldap_dc");
		System.out.print("root is " + root);
		base = "ou=Users," + root;
		this.init(server, root);
		System.out.println("ctx is " + ctx);

	}

	/**
	 * Builds a simple-auth environment on port 389 and binds as "cn=" + account + "," + root; for
	 * root "dc=corp,dc=example" the principal is cn=admin,dc=corp,dc=example and base becomes
	 * ou=Users,dc=corp,dc=example.
	 */
	private void init(String server, String root) {
		this.server = server;
		this.root = root;
		this.base = "ou=Users," + root;
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + server + ":389/");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env
				.put(Context.SECURITY_PRINCIPAL, "cn=" + account + "," + root);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// 初始化上下文
			ctx = new InitialLdapContext(env, null);
			System.out.println("认证成功");
			// 上下文初始化成功后，即可使用它进行查找等操作
		} catch (AuthenticationException e) {
			// 认证失败
			e.printStackTrace();
			System.out.println("认证失败");

		} catch (Exception e) {
			// 其他错误
			e.printStackTrace();
			System.out.println("认证出错：" + e);
		}
	}

	/**
	 * Binds a throwaway context as the user, built from server and base rather than ctx, and
	 * returns "1" on success or a failure message otherwise.
	 */
	public String authold(String username, String password) {

		// An empty password is refused up front because an LDAP simple bind with a name but no
		// password can be accepted by a server as an unauthenticated bind.
		if (password == null || password.isEmpty()) {
			System.out.println("认证失败");
			return "认证失败";
		}
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + server + ":389/");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Rdn.escapeValue escapes DN special characters, so a username such as "a,b" becomes
		// "a\,b" and stays one RDN value.
		env.put(Context.SECURITY_PRINCIPAL, "uid=" + Rdn.escapeValue(username) + "," + base);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// 初始化上下文
			new InitialLdapContext(env, null).close();
			System.out.println("认证成功");
			return "1";
		} catch (AuthenticationException e) {
			// 认证失败
			e.printStackTrace();
			System.out.println("认证失败");
			return "认证失败";
		} catch (Exception e) {
			// 其他错误
			e.printStackTrace();
			System.out.println("认证出错：" + e);
			return e.getMessage();

		}
	}

	/**
	 * 搜索人员
	 */

	public void search() throws Exception {
		// Searches a fixed uid under a fixed base, regardless of root, printing only the first
		// value of each returned attribute.
		String uid = "zhangsan";
		// 查找用户的filter
		String filter = "(&(objectClass=top)(objectClass=organizationalPerson)(uid="
				+ uid + "))";
		String[] attrPersonArray = { "uid", "userPassword", "displayName",
				"cn", "sn", "mail", "description", };

		SearchControls searchControls = new SearchControls();
		// 搜索范围
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// 只搜索指定的字段
		searchControls.setReturningAttributes(attrPersonArray);
		NamingEnumeration<SearchResult> answer = ctx.search("cn=users,dc=cas,dc=mydc", filter
				.toString(), searchControls);
		while (answer.hasMore()) {
			SearchResult result = answer.next();
			NamingEnumeration<? extends Attribute> attrs = result
					.getAttributes().getAll();
			while (attrs.hasMore()) {
				Attribute attr = attrs.next();
				System.out.println(attr.getID() + "=" + attr.get());
			}
			System.out.println("============");
		}
	}


	/**
	 * 修改人员
	 */

	public boolean modify() throws Exception {
		// Replaces the mail attribute on a fixed DN; it returns true whenever modifyAttributes
		// does not throw.
		boolean result = true;
		String uid = "zhangsan";
		// 旧的用户DN
		String userDN = new StringBuilder().append("uid=").append(uid).append(
				",").append("cn=users,dc=cas,dc=mydc").toString();
		Attributes attrs = new BasicAttributes(true);
		attrs.put("mail", "zhangsan@mail.example");
		ctx.modifyAttributes(userDN, DirContext.REPLACE_ATTRIBUTE, attrs);
		return result;
	}

	/**
	 * 删除人员
	 *
	 * @param uid
	 *            人员的登陆账号
	 */
	public void remove(String uid) throws Exception {
		// Deletes the single entry uid=<escaped uid>,ou=Users,<root>.
		String userDN = new StringBuilder().append("uid=").append(Rdn.escapeValue(uid)).append(
				",").append("ou=Users").append(",").append(root).toString();
		ctx.destroySubcontext(userDN);
	}

	/**
	 * 创建人员
	 */

	public void addUser2() throws Exception {
		// Attributes
		Attributes attrs = new BasicAttributes(true);
		Attribute objclass = new BasicAttribute("objectclass");
		String[] attrObjectClassPerson = { "inetOrgPerson",
				"organizationalPerson", "person", "top", };
		// 对字符串排序
		Arrays.sort(attrObjectClassPerson);
		for (String ocp : attrObjectClassPerson) {
			objclass.add(ocp);
		}
		attrs.put(objclass);
		String uid = "zhangsan";
		String userDN = new StringBuilder().append("uid=").append(uid).append(
				",").append("cn=users,dc=cas,dc=mydc").toString();
				// 属性CN
		attrs.put("cn", uid);
		// 属性SN
		attrs.put("sn", uid);
		// 属性displayName
		attrs.put("displayName", "张三");
		// 属性mail
		attrs.put("mail", "abc@mail.example");
		// 属性description
		attrs.put("description", "");
		// The password is stored as UTF-8 bytes, making the attribute value a byte array rather
		// than a string.
		attrs.put("userPassword", "<user-password>".getBytes("UTF-8") );
		ctx.createSubcontext(userDN, attrs);
	}
	
	/**
	 * REPLACE_ATTRIBUTE rewrites each attribute getAttrs returns, including objectClass and ou,
	 * and leaves attributes not present in the record untouched.
	 */
	public void modifyUser(BizObject user) throws NamingException{
		  String userid = user.getString("uid");
		  logger.info("userid is " + userid);
		  BasicAttributes attrs = getAttrs(user);
	      ctx.modifyAttributes(new StringBuilder().append("uid=").append(Rdn.escapeValue(userid)).append(
			",").append("ou=Users").append(",").append(root).toString(),DirContext.REPLACE_ATTRIBUTE,attrs);
	}
	
    public BasicAttributes getAttrs(BizObject user){
    	 BasicAttributes attrs = new BasicAttributes();
	  	 BasicAttribute objclassSet = new BasicAttribute("objectClass");
	  	 String objs[] = {""};
	  	 // objectclass may be set either as a String[] or as a single string
	  	 if(objs.getClass().isInstance(user.getObject("objectclass"))){
	  		objs = (String[])user.getObject("objectclass");
	  	 }
	  	 else{
	  		objs[0] = user.getString("objectclass");
	  	 }
	  	// Blanking objectClass makes the loop below skip it, because "objectClass" is in
	  	// LdapAdmin.attrs, so the multi-valued attribute built here is not replaced by a single
	  	// string.
	  	user.set("objectClass", "");
	  	 for(String s:objs){
	  		logger.info("objectclass " + s);
	  		// Blank names are skipped, so a record with no objectclass yields an objectClass
	  		// attribute with no values.
	  		if(StringUtils.isNotBlank(s))
		  	 objclassSet.add(s);
	  	 }
	  	 attrs.put(objclassSet);
	  	attrs.put("ou", "Users");
	  	 for(String s:LdapAdmin.attrs){
	  		 if(!user.getString(s).equals("")){
	  	       attrs.put(s,user.getString(s));
	  	       // printable masks userPassword in this output.
	  	       System.out.println("put " + s + " value " + printable(s, user.getString(s)));
	  		 }
	  	 }
	  	
	  	logger.info("ctx is " + ctx);
	  	return attrs; 
   	
    }

	/**
	 * Creates the entry at uid=<escaped uid>,ou=Users,<root> with the attributes getAttrs builds
	 * from the record.
	 */
	public void addUser(BizObject user) throws NamingException{
		  String userid = user.getString("uid");
		  logger.info("userid is " + userid);
		  BasicAttributes attrs = getAttrs(user);

	      //set attributes for the user we're creating
	      ctx.createSubcontext(new StringBuilder().append("uid=").append(Rdn.escapeValue(userid)).append(
			",").append("ou=Users").append(",").append(root).toString(),attrs);

	}
	
	public void delete() {
		try {
			// Removes a fixed DN; any failure is only printed.
			ctx.destroySubcontext("ou=hi,dc=example,dc=com");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception in delete():" + e);
		}
	}


	/**
	 * Loads the ldap_server row with this id and binds using its ip and root columns; refresh can
	 * throw SQLException.
	 */
	public LdapAdmin(String serverid) throws SQLException {
		logger.info("serverid is " + serverid);
		BizObject lserver = new BizObject("ldap_server");
		lserver.setID(serverid);
		lserver.refresh();
		this.init(lserver.getString("ip"), lserver.getString("root"));

	}

	/**
	 * Creates a minimal entry for the username with matching uidNumber and gidNumber and a
	 * /home/<username> home directory.
	 */
	public void add(String username) throws NamingException {
		try {
			BasicAttributes attrs = new BasicAttributes();
			BasicAttribute objclassSet = new BasicAttribute("objectClass");
			objclassSet.add("inetOrgPerson");
			objclassSet.add("posixAccount");
			objclassSet.add("radiusprofile");
			attrs.put(objclassSet);
			attrs.put("ou", "Users");

			attrs.put("sn", username);
			attrs.put("cn", username);
			// The new number is one above the largest existing uidNumber, with 12345 as the floor:
			// existing 12345 and 12400 give 12401, and no entries give 12345.
			long number = 12345;
			for (BizObject u : searchInformation("", "(uidNumber=*)"))
				number = Math.max(number, Long.parseLong(u.getString("uidNumber")) + 1);
			attrs.put("uidNumber", number + "");
			attrs.put("gidNumber", number + "");

			attrs.put("homeDirectory", "/home/" + username);
			ctx.createSubcontext("uid=" + Rdn.escapeValue(username) + "," + "ou=Users" + ","
					+ root, attrs);
		} catch (Exception e) {
			logger.error("", e);
			e.printStackTrace();
			System.out.println("Exception in add():" + e);
			// Logs and prints the error, then rethrows it so the caller still sees the failure.
			throw e;
		}
	}

	public void close() {
		if (ctx != null)
			try {
				ctx.close();
			} catch (NamingException e) {
				System.out.println("NamingException in close():" + e);
			}
	}

	
	/**
	 * Returns true only if a bind with the user's DN and password succeeds; a null username, a
	 * null or empty password, or any NamingException gives false.
	 */
	public boolean auth(String username, String password) {
		if (username == null || password == null || password.isEmpty()) {
			return false;
		}
		String userDn = "uid=" + Rdn.escapeValue(username) + "," + this.base;
		try {

			// Cloning the admin environment keeps the factory, URL and auth type, and only the
			// principal and credentials are swapped for the user's.
			Hashtable env = (Hashtable) ctx.getEnvironment().clone();
			env.put(Context.SECURITY_PRINCIPAL, userDn);
			env.put(Context.SECURITY_CREDENTIALS, password);
			new InitialLdapContext(env, null).close();
			return true;
		} catch (javax.naming.AuthenticationException e) {
			e.printStackTrace();
		} catch (NamingException e) {

			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Replaces userPassword with pwd as a plain string; true on success, false after a
	 * NamingException.
	 */
	public boolean updatePwd(String usr, String pwd) {
		boolean success = false;
		try {
			ModificationItem[] modificationItem = new ModificationItem[1];
			modificationItem[0] = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
							"userPassword", pwd));
			ctx.modifyAttributes("uid=" + Rdn.escapeValue(usr) + "," + this.base,
					modificationItem);
			return true;
		} catch (NamingException ex) {
			ex.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Same replacement as updatePwd, but the new password is read from the record's "userPasswd"
	 * field.
	 */
	public boolean update(BizObject user) {
	boolean success = false;
	String usr = user.getString("uid");
	String pwd = user.getString("userPasswd");
		try {
			ModificationItem[] modificationItem = new ModificationItem[1];
			modificationItem[0] = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
							"userPassword", pwd));
			ctx.modifyAttributes("uid=" + Rdn.escapeValue(usr) + "," + this.base,
					modificationItem);
			return true;
		} catch (NamingException ex) {
			ex.printStackTrace();
		}

		return success;
	}

	public BizObject getUser(String uid) throws NamingException {
		logger.info("get user " + uid);
		// Filter escaping keeps a uid such as "*" from matching every entry; the first match of
		// the subtree search is returned, or null when none match.
		List<BizObject> v = this.searchInformation("", "(uid=" + escapeFilterValue(uid) + ")");
		if (v.size() > 0) {
			return v.get(0);
		}
		return null;
	}

	/**
	 * Escapes a value for use inside an LDAP search filter.
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Hides password values in console output.
	 */
	private static String printable(String attrType, String value) {
		// Matches userPassword in any letter case, since attribute IDs from the server may differ
		// in case.
		if ("userPassword".equalsIgnoreCase(attrType)) {
			return "******";
		}
		return value;
	}

	/**
	 * Scope "base" maps to OBJECT_SCOPE, "one" to ONELEVEL_SCOPE, and anything else to
	 * SUBTREE_SCOPE; the search always starts at base.
	 */
	public List<BizObject> searchInformation(String scope, String filter) throws NamingException {
		SearchControls sc = new SearchControls();
		if (scope.equals("base")) {
			sc.setSearchScope(SearchControls.OBJECT_SCOPE);
		} else if (scope.equals("one")) {
			sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		} else {
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		}
		List v = new ArrayList();
		NamingEnumeration ne = null;

		try {
			ne = ctx.search(this.base, filter, sc);
			logger.info("filter is " + filter);
			// Use the NamingEnumeration object to cycle through
			// the result set.
			while (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();

				String name = sr.getName();
				System.out.println("name : " + name);
				// Result names are relative to base, so the base entry itself has an empty name
				// and is skipped.
				if (StringUtils.isBlank(name))
					continue;

				BizObject b = new BizObject("ldap_user");
				System.out.println();

				if (this.base != null && !this.base.equals("")) {
					System.out.println("entry: " + name + "," + this.base);
				} else {
					System.out.println("entry: " + name);
				}
				// The record's "entry" field is the full DN, rebuilt as relative name plus ","
				// plus base.
				b.set("entry",name + "," + this.base);
				Attributes at = sr.getAttributes();
				NamingEnumeration ane = at.getAll();
				// objectclass,uid,sn,usrPassword,loginshell,uidnumber,gidnumer,homeDirectory
				while (ane.hasMore()) {
					String value = "";
					Attribute attr = (Attribute) ane.next();
					String attrType = attr.getID();
					NamingEnumeration values = attr.getAll();
					// Read each value of the current 'attrType' attribute,
					// joining multiple values with '.'.
					while (values.hasMore()) {
						Object oneVal = values.nextElement();

						// Value is a String object
						String onestr = "";
						if (oneVal instanceof String) {

							System.out.println(attrType + ": "
											+ printable(attrType, (String) oneVal));
							onestr = oneVal.toString();

						} else {
							// Value is a byte[] object
							System.out.println("oneVal is " + oneVal);
							System.out.println(attrType + ": "
									+ printable(attrType, new String((byte[]) oneVal)));
							// Byte-array values, such as a stored userPassword, are decoded with
							// the platform default charset.
							onestr = new String((byte[]) oneVal);
						}
						// Multiple values are joined with '.', so objectClass values inetOrgPerson
						// and posixAccount become "inetOrgPerson.posixAccount", which main splits
						// back apart.
						if (value.equals("")) {
							value += onestr;
						} else {
							value += "." + onestr;
						}
					}
					b.set(attrType, value);

				}
				v.add(b);
			}
		} catch (Exception nex) {
			System.err.println("Error: " + nex.getMessage());
			nex.printStackTrace();
			// Errors are printed and rethrown, so callers never get a partial list.
			throw nex;
		}
		return v;
	}

	/**
	 * Replaces sn on "uid=demouser" relative to the context's empty name; failures are only
	 * printed.
	 */
	public void edit() {
		try {
			String account = "demouser";
			String sn = "demouser sn";
			ModificationItem[] modificationItem = new ModificationItem[1];
			modificationItem[0] = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute("sn", sn));
			ctx.modifyAttributes("uid=" + account, modificationItem);
		} catch (Exception e) {
			System.out.println("Exception in edit():" + e);

		}
	}

	public static void main(String[] args) throws NamingException{
		LdapAdmin lda = new LdapAdmin("192.168.36.90", "dc=branch,dc=example");
			BizObject b = lda.getUser("testuser");
			System.out.println(b);
			b.set("uid","sampleuser");
			b.set("userPassword","<user-password>");
			String values  = b.getString("objectClass");
			if(StringUtils.isNotBlank(values)){
				// Reverses the '.' joining done by searchInformation, turning the string back into
				// an array that getAttrs accepts.
				String vv[] = values.split("\\.");
				b.set("objectClass", vv);
				logger.info("vv size " + vv.length);
			}
			else{
				b.set("objectclass", objclass);
			}
			b.set("loginShell", "/home/sampleuser");
		 lda.searchInformation("", "(uid=*wang*)");
		  lda.close();
	}
}
