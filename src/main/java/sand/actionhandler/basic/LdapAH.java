/*
 * Manages LDAP server records, stored as "ldap_server" business objects, and the user entries on a
 * chosen server through LdapAdmin. initial() fills the userid and serverid fields from request
 * parameters, and the other actions read those fields. Each action sets request attributes and
 * sets _nextUrl to choose the JSP that renders the result. Save and delete actions end by calling
 * the matching show or list action, so the page reflects the change.
 */
package sand.actionhandler.basic;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.ldap.LdapAdmin;

import tool.dao.BizObject;

public class LdapAH extends ActionHandler{
	private  static Logger logger = Logger.getLogger(LdapAH.class);
	private String userid;
	private String serverid;
	public LdapAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
	}
	public void listServer() throws SQLException{
		BizObject ldap_server = this.getBizObjectFromMap("ldap_server");
		if(ldap_server == null)
			ldap_server = new BizObject("ldap_server");
		List sv = ldap_server.getQF().mquery(ldap_server);
		this.setAttribute("objList", sv);
		_nextUrl = "/template/basic/ldap/server_list.jsp";
	}
	public void showServer() throws SQLException{
		logger.info("_objid " +this._objId);
		BizObject ls = new BizObject("ldap_server");
		// Loads by the serverid field, not by the _objId logged above.
		ls.setID(this.serverid);
		ls.refresh();
		this.setAttribute("obj", ls);
		_nextUrl = "/template/basic/ldap/server_oper.jsp";
	}
	public void saveServer() throws SQLException{
		BizObject ls = this.getBizObjectFromMap("ldap_server");
		this.getJdo().addOrUpdate(ls);
		// Taking the id from the saved object lets showServer reload the record just stored,
		// including one that was newly inserted.
		this.serverid = ls.getId();
		showServer();
	}
	public void delServer() throws SQLException{
		BizObject ls = new BizObject("ldap_server");
		ls.setID(serverid);
		this.getJdo().delete(ls);
		this.listServer(); 
	}
	public void listUser() throws SQLException, NamingException{
		String serverid = this.getParameter("serverid");
		LdapAdmin lda = new LdapAdmin(serverid);
		String username = getParameter("username");
		// A blank name matches every uid. Otherwise filter characters are escaped before wrapping,
		// so "a*b" becomes "*a\2ab*": the user's asterisk matches literally and only the outer
		// ones act as wildcards.
		if(StringUtils.isBlank(username)){
			username = "*";
		}else{
			// escape LDAP filter special characters before wrapping in wildcards
			username = "*" + username.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28")
					.replace(")", "\\29").replace("\0", "\\00") + "*";
		}
		List users = lda.searchInformation("", "(uid="+username+")");
		this.setAttribute("objList", users );
		this.setAttribute("serverid", serverid);
		lda.close();
		_nextUrl = "/template/basic/ldap/user_list.jsp";
	}
	@Override
	public void initial() {
		super.initial();
		// Only blank fields are filled, so a value that is already set is kept.
		if(StringUtils.isBlank(this.userid))
			this.userid = this.getParameter("userid");
		if(StringUtils.isBlank(this.serverid))
			this.serverid = this.getParameter("serverid");
	}
	/**
	 * Splits dot-separated class names, or falls back to LdapAdmin.objclass when blank, then pads
	 * the list with empty strings to at least three entries. For example, "top.person" gives [top,
	 * person, ""]. The copy into an ArrayList is what allows it to grow.
	 */
	public List<String> getObjectClassList(String values){
		String[] vv = new String[]{};
		if(StringUtils.isNotBlank(values)){
			vv = values.split("\\.");
			logger.info("vv size " + vv.length);
		}else{
			vv = LdapAdmin.objclass;
		}
		List<String> list = new ArrayList<String>(Arrays.asList(vv));
		if(list == null)
			list = new ArrayList<String>();
		while(list.size() < 3){
			list.add("");
		}
		return list;
	}
	public void showUser() throws SQLException, NamingException{
		LdapAdmin lda = new LdapAdmin(serverid);
		BizObject b = lda.getUser(userid);
		if(b == null){
			b = new BizObject("ldap_user");
		}
		String values = b.getString("objectClass");
		List v = this.getObjectClassList(values);
		b.set("objectClass", v);
		// Clears the password before the object is placed on the page.
		b.set("userPassword", "");
		lda.close();
		this.setAttribute("obj", b);
		this.setAttribute("serverid", serverid);
		_nextUrl = "/template/basic/ldap/user_oper.jsp";
	}
	public void saveUser() throws SQLException, NamingException{
		BizObject user = this.getBizObjectFromMap("ldap_user");
		LdapAdmin lda = new LdapAdmin(this.serverid);
		this.userid = user.getString("uid");
		logger.info("user is " + user);
		// Whether the uid already exists decides between adding and modifying.
		if(lda.getUser(this.userid) == null){
			logger.info("add user");
			try{
				lda.addUser(user);
			}catch(NamingException e){
				// Closes here because the close after the branch is skipped when the exception is
				// rethrown.
				lda.close();
				e.printStackTrace();
				throw e;
			}
		}else{
			logger.info("update user");
			lda.modifyUser(user);
		}
		lda.close();
		this.showUser();
	}
	public void delUser() throws Exception{
		LdapAdmin lda = new LdapAdmin(this.serverid);
		// Rereads userid from the request. listUser reads serverid from the request itself.
		userid = this.getParameter("userid");
		lda.remove(userid);
		lda.close();
		this.listUser();
	}
	
}
