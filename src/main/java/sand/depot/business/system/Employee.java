/*
 * Wraps one employee row together with the roles, function ids and ordered module ids loaded for
 * it, and answers permission checks by combining those lists with the global license flags.
 * refreshById fills the role, function and module lists from the re_User_role, re_fun_role,
 * function and module tables. canDo, checkCanDo, isRole and isAdmin read those lists, so they need
 * refreshById or the setters to run first. Static helpers handle login: preUser normalises the
 * login name, isValidUserDes finds the row by several columns and applies an error-count limit,
 * and isPasswdCorrect compares the candidate against DES, MD5 or SHA-1 stored forms. save and
 * delete write through the _jdo and _user fields inherited from BusinessModel, and further static
 * queries count friend and team links.
 */
package sand.depot.business.system;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.business.BusinessModel;
import sand.depot.business.errpwd.ErrPwd;
import sand.depot.tool.system.PermissionException;
import sand.depot.tool.system.SystemKit;

import tool.crypto.Crypto;
import tool.crypto.MD5Tool;
import tool.dao.BizObject;
import tool.dao.IdDBGenerator;
import tool.dao.JDO;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.dao.util.Encoder;
import tool.encrypt.Sha1Encrypt;

public class Employee extends BusinessModel implements Serializable {

	/**
	 * Failure code and message pairs for login; isValidUserDes and isValidUser return message text
	 * or VALID, never these int codes.
	 */
	public static final int NOVALID = 0;
	public static final String ERROR_NOVALID = "错误的用户名或密码";
	
	/**
	 * Success value returned by isPasswdCorrect, isValidUserDes and isValidUser; isPasswdCorrect
	 * returns "0" on failure.
	 */
	public static final String VALID = "1";

	//员工状态
	public static final String STATUS_NORMAL = "0";
	/**
	 * Values of the employee status column: the login lookup filters on status '0', isValidUserDes
	 * maps "1" to ERROR_FIRED, and delete writes the literal "2".
	 */
	public static final String STATUS_REGISTE = "1";
	public static final String STATUS_DEL = "2";

	public static final int UNKNOWHOST = 2;
	public static final String ERROR_UNKNOWHOST = "域服务器无法访问";
	public static final int NOBUND = 3;
	public static final String ERROR_NOBUND = "用户未绑定";
	public static final int UNKNOW = 4;
	public static final String ERROR_UNKNOW = "未知错误";
	public static final int FIRED = 5;
	public static final String ERROR_FIRED = "用户还未激活";
	public static final int APPLY = 7;
	public static final String ERROR_APPLY = "用户还未通过审核";
	public static final String ERROR_MAX = "系统已到达最大同时在线数";
	public static final int BACK = 9;
	public static final String ERROR_TYPE = "用户没有登录此系统的权利";
	public static final int VALIDCODE = 10;
	public static final String ERROR_VALIDCODE = "验证码不符";
	public static final int NOUSER = 11;
	public static final String ERROR_NOUSER = "无此用户";
	
	
	public static final int KEHU=6;
	public static final String ERROR_KEHU = "是客户";
	public static final String INIT_PASSWD="ff916f4a57061ad4";
	private static Logger logger = LoggerFactory.getLogger(Employee.class);
	/**
	 * The wrapped employee row; most instance methods read or write it without a null check.
	 */
	private BizObject _employee = null;
	/**
	 * setToken_key copies the previous value into old_token_key, so recoverToken_key can undo
	 * exactly one change: after set("a") then set("b"), recovering gives "a", and the value before
	 * "a" is gone.
	 */
	private String token_key = "";
    private String ssoToken = "";

    public String getSSoToken() {
        return ssoToken;
    }

    public void setSSoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    private String old_token_key = "";

	public String getToken_key() {
		return token_key;
	}
	
	public String sessionId="";

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Restores the value held before the last setToken_key; old_token_key is left as is, so
	 * calling this again gives the same result.
	 */
	public void recoverToken_key() {
		logger.info("recover token " + old_token_key);
		token_key = old_token_key;
	}

	public void setToken_key(String token_key) {
		old_token_key = this.token_key;
		this.token_key = token_key;
	}

	HttpSession session = null;

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	/**
	 * Rank is one plus the count of employees whose udascore is greater than this user's, with
	 * single quotes doubled so the score fits in the SQL literal. Trend compares the new rank with
	 * the stored ranking: larger gives 1, smaller gives 0, equal gives 2. Example: stored ranking
	 * 5 and three higher scores give rank 4, which is smaller, so trend 0. The new rank is then
	 * stored and the row updated through the current session.
	 */
	public static void getRank(BizObject user) throws SQLException {
		String field = "udascore";
		String sql = "select (count(*)+1) as rank from basic.employee where  " + field + ">'"
				+ StringUtils.replace(user.getString(field), "'", "''") + "'";
		BizObject b = QueryFactory.executeQuerySQL(sql).get(0);
		if (b.getInt("rank", 0) > user.getInt("ranking", 0)) {
			user.set("trend", 1);
		} else if (b.getInt("rank", 0) < user.getInt("ranking", 0)) {
			user.set("trend", 0);
		} else {
			user.set("trend", 2);
		}
		
		user.set("ranking", b.getString("rank"));
		ActionHandler.currentSession().update(user);
	}

	/**
	 * Linear scan of _roles by id; _roles is only filled by refreshById or setRoles, so it must be
	 * set before this is called.
	 */
	public boolean isRole(String roleid) {

		for (int i = 0; i < _roles.size(); i++) {
			BizObject role = _roles.get(i);
			if (role.getId().equals(roleid))
				return true;
		}
		return false;
	}

	/**
	 * Same scan as isRole, fixed to the role id ROLE_ADMIN_ALL.
	 */
	public boolean isAdmin() {

		for (int i = 0; i < _roles.size(); i++) {
			BizObject role = _roles.get(i);
			if (role.getId().equals("ROLE_ADMIN_ALL"))
				return true;
		}
		return false;
	}

	/**
	 * _roles and _functions are filled by refreshById; _functions may hold the same id more than
	 * once when two roles share a function.
	 */
	private List<BizObject> _roles;
	public HashMap repParams = null;
	private List<String> _functions;
	private List _departments;

	public List<BizObject> getRoles() {
		return _roles;
	}

	public List<String> getFunctions() {
		return _functions;
	}

	public void setFunctions(List<String> functions) {
		_functions = functions;
	}

	/**
	 * Module ids in module priority order; refreshById appends to this list instead of replacing
	 * it.
	 */
	private List<String> _module = new ArrayList<String>();

	/**
	 * Keys under which refreshUserInfo stores counts on the wrapped row; MY_ALL refreshes all
	 * four.
	 */
	public static final String MY_ALL = "myall";
	public static final String MY_FRIENDS = "myfriends";
	public static final String MY_TEAMS = "myteams";
	public static final String MY_FRIENDAPPLYS = "myfriendapplys";
	public static final String MY_TEAMINVITES = "myteaminvites";
	public static final String myessayCnt = "myessayCnt";
	public static final String friendessayCnt = "friendessayCnt";
	public static final String repaseCnt = "repaseCnt";
	public static final String mysendCnt = "mysendCnt";
	public static final String readCnt = "readCnt";
	public static final String myrcvCnt = "myrcvCnt";
	public static final String mybuyCnt = "mybuyCnt";
	public static final String myprepareCnt = "myprepareCnt";
	public static final String shopCnt = "shopCnt";
	public static final String DTASKCNT = "dtaskcnt";

	public List<String> get_module() {
		return _module;
	}

	/**
	 * Each key that matches stores the size of the matching query result on _employee; the paged
	 * queries get PageVariable(-1). An unknown key changes nothing.
	 */
	public void refreshUserInfo(String whichinfo) throws SQLException {
		if (whichinfo.equals(MY_FRIENDS) || whichinfo.equals(MY_ALL))
			_employee.set(MY_FRIENDS, getOneFriends(_employee.getId(), new PageVariable(-1)).size());
		if (whichinfo.equals(MY_TEAMS) || whichinfo.equals(MY_ALL))
			_employee.set(MY_TEAMS, getOneTeams(_employee.getId(), new PageVariable(-1)).size());
		if (whichinfo.equals(MY_FRIENDAPPLYS) || whichinfo.equals(MY_ALL))
			_employee.set(MY_FRIENDAPPLYS, getOneFriendApplys(_employee.getId()).size());
		if (whichinfo.equals(MY_TEAMINVITES) || whichinfo.equals(MY_ALL))
			_employee.set(MY_TEAMINVITES, getOneTeamInvites(_employee.getId()).size());
	}

	/**
	 * re_friend rows for userid with Integer state 1; getOneFriendApplys queries the same table
	 * with state 0.
	 */
	public static List<BizObject> getOneFriends(String userid, PageVariable pv) throws SQLException {
		BizObject refriend = new BizObject("re_friend");
		refriend.set("userid", userid);
		refriend.set("state", Integer.valueOf(1));
		List<BizObject> v = refriend.getQF().query(refriend, pv);
		return v;
	}

	/**
	 * re_team_user rows with state given as the string "1", while getOneTeamInvites passes Integer
	 * 2.
	 */
	public static List<BizObject> getOneTeams(String userid, PageVariable pv) throws SQLException {
		BizObject reteam = new BizObject("re_team_user");
		reteam.set("userid", userid);
		reteam.set("state", "1");
		List<BizObject> v = reteam.getQF().query(reteam, pv);
		return v;
	}

	public static List<BizObject> getOneFriendApplys(String userid) throws SQLException {
		BizObject refriend = new BizObject("re_friend");
		refriend.set("userid", userid);
		refriend.set("state", Integer.valueOf(0));
		logger.info("re_friend is " + refriend);
		List<BizObject> v = refriend.getQF().query(refriend);
		return v;
	}
	
	/**
	 * Up to six employees ordered by the named column descending, limited to rows where that
	 * column is at least 0.
	 */
	public static List<BizObject> getUsersBy(String what) throws SQLException{
		BizObject ee = new BizObject("employee");
		ee.setOrderBy(what +" desc");
		ee.setMinValue(what, 0);
		List v = ee.getQF().query(ee,new PageVariable(6));
		return v;
	}

	public static List<BizObject> getOneTeamInvites(String userid) throws SQLException {
		BizObject reteam = new BizObject("re_team_user");
		reteam.set("userid", userid);
		reteam.set("state", Integer.valueOf(2));
		List<BizObject> v = reteam.getQF().query(reteam);
		return v;
	}

	/**
	 * Loads the row by id, then for each role link adds the role object and walks that role's
	 * re_fun_role entries. A function id counts only if the function table returns a row for it;
	 * then its moduleid is collected and the id added to _functions. Ids with no row are logged
	 * and not granted. _functions is reset at the start, but _module is only appended to.
	 */
	public void refreshById(String id) throws SQLException {
		_functions = new ArrayList<String>();
		QueryFactory qf = new QueryFactory("employee");
		BizObject function = new BizObject("function");
		QueryFactory funQF = function.getQF();
		// Set before any query so that, when the function table has a status column, only rows
		// whose status is null grant a function.
		if (function.haveColumn("status"))
			funQF.setHardcoreFilter(" status is null ");

		_employee = qf.getByID(id);
		qf = new QueryFactory("re_User_role");
		List reUserRoles = qf.query("userid", id);
		List<BizObject> roles = new ArrayList<BizObject>();
		String fun = "";
		String moduleid = "";
		List<String> module = new ArrayList<String>();
		for (int i = 0; i < reUserRoles.size(); i++) {
			BizObject reUserRole = (BizObject) reUserRoles.get(i);
			roles.add(reUserRole.getBizObj("roleid"));
			QueryFactory reQF = new QueryFactory("re_fun_role");
			List v = reQF.query("roleid", reUserRole.getString("roleid"));
			for (int j = 0; j < v.size(); j++) {
				BizObject re = (BizObject) v.get(j);
				fun = re.getString("functionid");

				List vv = funQF.query("functionid", fun);
				if (vv.size() > 0) {
					moduleid = ((BizObject) vv.get(0)).getString("moduleid");
					module.add(moduleid);
					_functions.add(fun);
				} else {
					logger.info("not module sql is " + funQF.getSql() + " " + fun);
				}
			}
		}
		// Order matters: removeRepeat loses the input order, and adjustOrder then puts the ids
		// back in module priority order.
		module = removeRepeat(module);
		module = adjustOrder(module);
		_module.addAll(module);
		_roles = roles;

	}

	public List get_departments() {
		return _departments;
	}

	/**
	 * Returns the entries of list that match a moduleid in the module table, ordered by that
	 * table's priority; ids missing from the table are dropped, and an id repeated in list appears
	 * once per repeat. Example: list [B, A] with priorities A before B gives [A, B].
	 */
	public List<String> adjustOrder(List<String> list) throws SQLException {
		QueryFactory modQF = new QueryFactory("module");
		modQF.setOrderBy("priority");
		String str = "";
		List<BizObject> modules = modQF.query();
		List<String> module = new ArrayList<String>();
		List<String> moduleIds = new ArrayList<String>();
		for (int k = 0; k < modules.size(); k++) {
			str = modules.get(k).getString("moduleid");
			moduleIds.add(str);
		}
		for (int i = 0; i < moduleIds.size(); i++) {
			str = moduleIds.get(i);
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).equals(str))
					module.add(str);
			}
		}
		return module;
	}

	/**
	 * Removes duplicates through Hashtable keys, so the result follows hash order, not input
	 * order; a null entry makes Hashtable.put throw.
	 */
	public List<String> removeRepeat(List<String> list) {
		Iterator<String> it1 = list.iterator();
		Hashtable<String, String> ht = new Hashtable<String, String>();
		while (it1.hasNext()) {
			String obj = it1.next();
			ht.put(obj, obj);
		}
		Iterator<String> it2 = ht.keySet().iterator();
		list = new ArrayList<String>();
		while (it2.hasNext()) {
			list.add(it2.next());
		}
		return list;
	}

	/**
	 * Sets only the row; roles and functions stay null until refreshById or the setters run.
	 */
	public Employee(BizObject user) {
		_employee = user;

	}

	/**
	 * Takes the acting user's row from the current request's employee, when one exists, and uses
	 * the current session as _jdo, so save and delete run in that session.
	 */
	public Employee() {
		if (ActionHandler.currentEmployee() != null)
			_user = ActionHandler.currentEmployee()._employee;
		_jdo = ActionHandler.currentSession();

	}

	public Employee(BizObject user, JDO jdo) {
		super(user, jdo);

	}

	byte _ctrId = 1;

	/**
	 * Matches by doorid only: collects every doorid in v and checks whether set's doorid is among
	 * them; other fields are ignored.
	 */
	private static boolean contains(List v, BizObject set) {
		List<Integer> v1 = new ArrayList<Integer>();
		for (int i = 0; i < v.size(); i++) {
			BizObject a = (BizObject) v.get(i);
			v1.add(a.getInteger("doorid"));
		}
		return v1.contains(set.getInteger("doorid"));
	}

	/**
	 * Allowed only when the license covers funId (have_license with funId in Global.functions, or
	 * have_full_license) and the function is in _functions or the login name is "system". So
	 * "system" passes the role check but not the license check.
	 */
	public boolean canDo(String funId) {
		if ((Global.have_license && Global.functions.containsKey(funId))||Global.have_full_license) {

			if (!_functions.contains(funId) && !_employee.getString("loginname").equals("system"))
				return false;
			logger.info("can do " + funId + "  " + _functions.size());
			return true;
		} else {
 
			return false;
		}

	}

	/**
	 * Same rule as canDo, but throws PermissionException, with one message when the license lacks
	 * the function and another when the user's roles lack it.
	 */
	public void checkCanDo(String funId) {
		logger.info("funid is " + funId);
		if ((Global.have_license && Global.functions.containsKey(funId))||Global.have_full_license) {

			if (!_functions.contains(funId) && !_employee.getString("loginname").equals("system")) {
				logger.info(_employee.getString("loginname") + " can not do " + funId);
				logger.info("cando list :");
				for (String f : _functions) {
					logger.info(f);
				}
				throw new PermissionException("对不起,您没有权限");
			}

		} else {
			logger.info(" can't  do  " + funId + "   " + Global.have_license + "   " + Global.have_full_license);
			
			throw new PermissionException("对不起,您购买的License不包含此功能");
		}

	}

	public BizObject getEmployee() {
		return _employee;
	}

	/**
	 * Decrypts the stored Password column with Crypto.deDes, the counterpart of the des call that
	 * save uses.
	 */
	public String getPasswd() {
		Crypto crypto = new Crypto();
		return crypto.deDes(_employee.getString("Password"));
	}

	public void setEmployee(BizObject employee) {
		_employee = employee;
	}

	public void setRoles(List<BizObject> roles) {
		_roles = roles;
	}

	/* 本方法修功为逻辑删除，将已删除的状态置于2 */
	public void delete() throws SQLException {
		try {
			// Logical delete in one transaction: status becomes "2", scrap "0", the card number
			// moves to cardno2, and cardno and num are emptied. On any exception the transaction
			// is rolled back and the exception rethrown.
			_jdo.beginTrans();

			System.out.println("删除delete");
			_employee.set("status", "2");
			_employee.set("scrap", "0");

			String cardno = _employee.getString("cardno");
			_employee.set("cardno2", cardno);
			_employee.set("cardno", "");
			_employee.set("num", "");
			_employee.set("stoptime", new Date());
			_jdo.update(_employee);

			_jdo.commit();
		} catch (Exception e) {
			logger.error("", e);
			e.printStackTrace();
			_jdo.rollback();
			throw e;
		}
	}

	/**
	 * Treats the row as existing when the employee table has a row whose userid equals this row's
	 * id.
	 */
	public boolean isExist() throws SQLException {
		boolean isExist = false;
		QueryFactory userQF = new QueryFactory("employee");
		if (userQF.query("userid", this.getEmployee().getId()).size() > 0)
			isExist = true;
		return isExist;
	}

	/**
	 * New rows get a DES-encrypted password: the given one, else the system_core orgin_password
	 * parameter, else the literal "password". For existing rows a non-empty password is encrypted
	 * again, so callers must supply plain text; an empty one is removed so the stored value stays.
	 * The row is then added or updated as the acting _user.
	 */
	public void save() throws SQLException {
		logger.info("is exit " + this.isExist());
		Crypto crypto = new Crypto();
		if (!isExist()) {
			logger.info("new employee");
			if (!_employee.getString("password").equals("")) {
				_employee.set("password", crypto.des(_employee.getString("password")));
			} else {
				String originpass = SystemKit.getCacheParamById("system_core", "orgin_password");
				if (originpass != null && !originpass.equals("")) {
					_employee.set("password", crypto.des(originpass));// 默认初始密码为orgin_password
				} else {
					_employee.set("password", crypto.des("password"));// 默认初始密码为password
				}
			}

		} else if (isExist()) {
			if (!_employee.getString("password").equals("")) {
				logger.info("password set");
				_employee.set("password", crypto.des(_employee.getString("password")));
			} else
				_employee.remove("password");
		}
		logger.info("employee is " + _employee);

		_jdo.addOrUpdate(_employee, _user);

		logger.info("sql is " + _jdo.getSql());
		// Role links are rebuilt only when _roles is non-null: all re_user_role rows for this user
		// are deleted and each role re-added, so an empty list removes every link, while null
		// keeps the existing ones.
		if (_roles != null && _roles.size() >= 0) {
			// Points the shared _jdo at re_user_role before the delete by userid.
			_jdo.resetObjType("re_user_role");
			_jdo.delete("userid", _employee.getID());
			for (int i = 0; i < _roles.size(); i++) {
				this.addRole(_roles.get(i));
			}

		}

	}

	/**
	 * @param userid
	 * @return int （-1:不是朋友，否则为关系的state）
	 * @throws java.sql.SQLException
	 */
	public int isMyFriend(String userid) throws SQLException {
		// Looks for re_friend rows whose friendid is this employee and returns the state of the
		// one whose userid matches; -1 when none does.
		BizObject re = new BizObject("re_friend");
		re.set("friendid", _employee.getId());
		List<BizObject> friends = re.getQF().query(re);
		logger.info("re is " + re + "  " + friends.size());
		for (BizObject b : friends) {
			if (b.getString("userid").equals(userid))
				return b.getInt("state", 0);
		}

		return -1;

	}

	public BizObject Mvnforum(BizObject b) throws SQLException
	{
    	// Builds, but does not save, a MVNFORUMMEMBER row with a new sequence id and fixed
    	// defaults; name and both emails come from b's LOGINNAME.
    	BizObject mvnemp = new BizObject("MVNFORUMMEMBER");
		QueryFactory qfitem = new QueryFactory("item");
		BizObject item = null;
		Crypto crypto = new Crypto();
		mvnemp.set("memberid", IdDBGenerator.getInstance().getSequenceId("1"));

		mvnemp.set("membervotetotalstars", Integer.valueOf(0));
		mvnemp.set("memberwarncount", Integer.valueOf(0));
		mvnemp.set("memberpassword", Encoder.getMD5_Base64("sand"));
		mvnemp.set("memberpasswordexpiredate", new Timestamp(System.currentTimeMillis()));
		mvnemp.set("membercreationdate", new Timestamp(System.currentTimeMillis()));
		mvnemp.set("membermodifieddate", new Timestamp(System.currentTimeMillis()));
		// Gender comes from the item whose id is this employee's sex value, not b's: "男" gives 1,
		// "女" gives 0, and any other name keeps the default 1.
		item = qfitem.getByID(_employee.getString("sex"));
		mvnemp.set("membergender", Integer.valueOf(1));
		logger.info("item" + item);
		if (item.getString("name").equals("男"))
		{
			mvnemp.set("membergender", Integer.valueOf(1));
		}
		else if (item.getString("name").equals("女"))
		{
			mvnemp.set("membergender", Integer.valueOf(0));
		}
		mvnemp.set("memberpostsperpage", Integer.valueOf(10));
		mvnemp.set("memberfirstemail", b.getString("LOGINNAME") + "@mail.example");
		mvnemp.set("memberstatus", Integer.valueOf(0));

		mvnemp.set("membername", b.getString("LOGINNAME"));
		mvnemp.set("membermessagecount", Integer.valueOf(0));
		mvnemp.set("membertimezone", Integer.valueOf(0));
		mvnemp.set("membermessageoption", Integer.valueOf(0));
		mvnemp.set("membervotecount", Integer.valueOf(0));
		mvnemp.set("memberemailvisible", Integer.valueOf(1));
		mvnemp.set("memberbirthday", new Timestamp(System.currentTimeMillis()));
		mvnemp.set("membernamevisible", Integer.valueOf(1));
		mvnemp.set("memberrewardpoints", Integer.valueOf(0));
		mvnemp.set("memberpostcount", Integer.valueOf(0));
		mvnemp.set("memberfirstip", "127.0.0.1");
		mvnemp.set("memberexpiredate", new Timestamp(System.currentTimeMillis()));
		mvnemp.set("memberlastip", "127.0.0.1");
		mvnemp.set("memberoption", Integer.valueOf(0));
		mvnemp.set("MEMBERVIEWCOUNT", Integer.valueOf(0));
		mvnemp.set("MEMBERLASTLOGON", new Timestamp(System.currentTimeMillis()));
		mvnemp.set("memberemail", b.getString("LOGINNAME") + "@mail.example");
		
		return mvnemp;
		
	}
	
	/**
	 * _functions must already be set by refreshById or setFunctions.
	 */
	public void addFunction(String function) {
		_functions.add(function);

	}

	/**
	 * Adds or updates one link row for this user; a role with an empty id is skipped without
	 * error.
	 */
	public void addRole(BizObject role) throws SQLException {
		BizObject reUserRole = new BizObject("re_user_role");
		if (!role.getId().equals("")) {
			reUserRole.set("roleid", role.getID());
			reUserRole.set("userid", _employee.getID());
			_jdo.addOrUpdate(reUserRole, _user);

		}

	}

	/**
	 * password is the stored encrypted value and originpass the plain candidate; the candidate is
	 * DES-encrypted and compared, and isPasswdCorrect passes them in that order.
	 */
	public static boolean isValidPassWord(String password, String originpass) {
		Crypto crypto = new Crypto();
		logger.info("valid " + crypto.des(originpass).equals(password));
		if (crypto.des(originpass).equals(password)) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the UTF-8 MD5 of the candidate with the stored value; this is the form
	 * isValidUserDes writes for the generated "system" row.
	 */
	public static boolean isValidPassWordMD5(String password, String originpass) {

		if (MD5Tool.md5(originpass, "UTF8").equals(password)) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the SHA-1 of customerid joined to the candidate with the stored value; customerid
	 * "C1" with candidate "pw" hashes "C1pw".
	 */
	public static boolean isValidPassWordWLZF(String customerid, String password, String originpass) {

		logger.info("customerid is  " + customerid);
		if (Sha1Encrypt.Encrypt(customerid + originpass, "SHA-1").equals(password)) {

			return true;
		}
		return false;
	}

	/**
	 * 登录名为空时依次取 telno/email/identifier
	 * 
	 * @param biz
	 */
	private static void preUser(BizObject biz) {

		if (biz == null)
			return;
		if (StringUtils.isNotBlank(biz.getString("loginname"))) {
			if (biz.getString("loginname").contains("@"))
				biz.set("loginname", biz.getString("loginname").toLowerCase());
			return;

		}
		if (StringUtils.isNotBlank(biz.getString("telno")))
			biz.set("loginname", biz.getString("telno"));
		else
			if (StringUtils.isNotBlank(biz.getString("email")))
			biz.set("loginname", biz.getString("email").toLowerCase());
		else
			biz.set("loginname", biz.getString("identifier"));
	}

	/**
	 * Returns VALID, ERROR_NOUSER, ERROR_FIRED, ERROR_NOVALID, the "0" from isPasswdCorrect, or a
	 * remaining-attempts message. On success p_User is rewritten from the database.
	 */
	public static String isValidUserDes(BizObject p_User) throws SQLException {
		preUser(p_User);
		String result = ERROR_NOVALID;
		if (p_User == null)
			return result;
		BizObject bizObject = new BizObject("EMPLOYEE");
		bizObject.clear();
		bizObject.set("loginname", p_User.getString("loginname"));
		QueryFactory queryFactory = new QueryFactory(bizObject);
		// Set once on queryFactory, which every fallback lookup and the admin check below reuse.
		queryFactory.setHardcoreFilter(" status='0' ");

		List<BizObject> queryResult = queryFactory.query(bizObject);
		String logincol = "loginname";

		String loginname = p_User.getString("loginname");
		logger.info("login sql is " + queryFactory.getSql() + "    ");
		logger.info(logincol + "  " + p_User.getString("loginname") + "  " + queryResult.size());

		logger.info("return " + queryResult.size());

		// Each later column is tried only while the match count is not exactly one and the table
		// has that column, so two rows sharing a loginname also fall through to telno, email and
		// identifier. logincol records which column matched.
		if (queryResult.size() != 1 && bizObject.haveColumn("telno")) {
			bizObject.clear();
			bizObject.set("telno", p_User.getString("loginname"));
			queryResult = queryFactory.query(bizObject);
			logincol = "telno";
			logger.info("login sql is " + queryFactory.getSql());

			logger.info(logincol + "  " + p_User.getString("loginname") + "  " + queryResult.size());
		}
		if (queryResult.size() != 1 && bizObject.haveColumn("email")) {
			bizObject.clear();
			bizObject.set("email", p_User.getString("loginname"));
			queryResult = queryFactory.query(bizObject);
			logincol = "email";
			logger.info("login sql is " + queryFactory.getSql());

			logger.info(logincol + "  " + p_User.getString("loginname") + "  " + queryResult.size());
		}
		if (queryResult.size() != 1 && bizObject.haveColumn("identifier")) {
			bizObject.clear();
			bizObject.set("identifier", p_User.getString("loginname"));
			queryResult = queryFactory.query(bizObject);
			logincol = "identifier";
			logger.info(logincol + "  " + p_User.getString("loginname") + "  " + queryResult.size());
		}
		// The name "system" is exempt from ERROR_NOUSER so it can reach the admin setup branch.
		if (queryResult.size() != 1 && !loginname.equals("system"))
			return ERROR_NOUSER;
		if (queryResult.size() == 1) {

			BizObject biz_User = queryResult.get(0);

			logger.info("user is " + biz_User);
			logger.info("status is " + biz_User.getString("status"));

			if (biz_User.getString("status").equals("1")) {// 用户未激活
				return ERROR_FIRED;

			}

			// A non-blank login_pwd_errtimes turns on the ErrPwd limit, and a non-numeric value
			// falls back to 5. A failure records an error and reports times minus the count: with
			// a limit of 5 and 2 errors counted, 3 remain. Once verifyTimes refuses, the password
			// is not checked.
			String login_pwd_errtimes = SystemKit.getCacheParamById("system_core", "login_pwd_errtimes");
			if (StringUtils.isNotBlank(login_pwd_errtimes)) {
				int times = 5;
				if (NumberUtils.isNumber(login_pwd_errtimes)) {
					times = NumberUtils.toInt(login_pwd_errtimes);
				}
				ErrPwd errpwd = new ErrPwd();
				if (errpwd.verifyTimes(biz_User.getID() + "", errpwd.TYPE_LOGIN, times)) {
					result = isPasswdCorrect(biz_User, p_User.getString("password"));
					if (VALID.equals(result)) {
						// On success p_User takes the row's id and is refreshed; showname is
						// username when set, else the matched column's value. The password field
						// is removed and the object made non-editable.
						p_User.setID(biz_User.getId());
						p_User.refresh();
						if (!p_User.getString("username").equals(""))
							p_User.set("showname", p_User.getString("username"));
						else
							p_User.set("showname", p_User.getString(logincol));
						p_User.remove("password");// 用户密码域置空
						p_User.setNoEditable();// 修改无效

					} else {
						errpwd.addErrTimes(biz_User.getID() + "", "login", errpwd.TYPE_LOGIN, "登录密码错误");
						result = "密码错误,今天剩余错误的次数" + (times - errpwd.cntTimes(biz_User.getID() + "", errpwd.TYPE_LOGIN))
								+ "次!";
					}
				} else {
					result = "密码错误,今天剩余错误次数为0次,请明天再试!";
				}

			} else {
				result = isPasswdCorrect(biz_User, p_User.getString("password"));
				if (VALID.equals(result)) {
					p_User.setID(biz_User.getId());
					p_User.refresh();
					if (!p_User.getString("username").equals(""))
						p_User.set("showname", p_User.getString("username"));
					else
						p_User.set("showname", p_User.getString(logincol));
					p_User.remove("password");// 用户密码域置空
					p_User.setNoEditable();// 修改无效

				}
			}

		} else {// 初始化管理员
			// Reached only for "system" when the lookup failed. If queryFactory.query() returns no
			// rows and admin_password is set, a "system" row with an MD5 password and pwdtype md5
			// is added. This call still returns ERROR_NOVALID; only a later login can match the
			// new row.
			queryResult = queryFactory.query();
			String adminpass = SystemKit.getCacheParamById("system_core", "admin_password");
			if (queryResult.size() == 0 && StringUtils.isNotBlank(adminpass)) {
				bizObject.set("loginname", "system");
				bizObject.set("username", "system");

				bizObject.set("pwdtype", "md5");

				bizObject.set("status", 0);
				bizObject.set("password", MD5Tool.md5(adminpass, "UTF8"));
				ActionHandler.currentSession().add(bizObject);
			}
		}
		logger.info("result is " + result);

		return result;
	}

	// return password is correct
	public static String isPasswdCorrect(BizObject employee, String password) throws SQLException {
		// pwdtype "wlzf" needs an easypay_account row for this member with a non-blank customerid
		// and is checked by SHA-1; any other type tries DES first, then MD5. Returns VALID or "0".
		String result = "0";
		/* 判断密码是否正确 */
		if (employee.getString("pwdtype").equals("wlzf")) {
			BizObject payacc = new BizObject("easypay_account");
			payacc.set("memberid", employee.getId());

			payacc = payacc.getQF().getOne(payacc);
logger.info("wlzf .........................");
logger.info(String.valueOf(payacc));
			if (payacc == null || payacc.getString("customerid").equals("")) {

				return "0";
			}
			if (isValidPassWordWLZF(payacc.getString("customerid"), employee.getString("Password"), password)) {

				result = VALID;
			}

		} else {// 非wlzf用户登录

			if (isValidPassWord(employee.getString("Password"), password)) {
				result = VALID;

			}
			if (!VALID.equals(result)) {
				if (isValidPassWordMD5(employee.getString("Password"), password)) {

					result = VALID;
				}

			}
		}

		return result;
	}

	/**
	 * Prints results of the crypto helpers for fixed inputs and builds an Employee with the
	 * no-argument constructor.
	 */
	public static void main(String[] args) {
		System.out.println(new Crypto().deDes("e035fd29e710ff88"));
		System.out.println(Encoder.getMD5_Base64("sand"));
		System.out.println(new Crypto().des("plm"));
		System.out.println(MD5Tool.md5("sand", "UTF8"));
		new Employee();
	}

	/**
	 * Uses the first loginname match without preUser, the status filter or error limits, and sets
	 * p_User's id before the password check, so it is set even when the check fails. It compares
	 * the decrypted stored password with p_User's Password. Its admin setup stores a DES password
	 * and no pwdtype.
	 */
	public static String isValidUser(BizObject p_User) throws SQLException {
		String result = ERROR_NOVALID;

		BizObject bizObject = new BizObject("EMPLOYEE");
		bizObject.clear();
		bizObject.set("loginname", p_User.getString("loginname"));
		QueryFactory queryFactory = new QueryFactory(bizObject);
		List<BizObject> queryResult = queryFactory.query(bizObject);

		if (queryResult.size() > 0) {
			BizObject biz_User = queryResult.get(0);
			p_User.setID(biz_User.getId());
			Crypto crypto = new Crypto();
			if (crypto.deDes(biz_User.getString("Password")).equals(p_User.getString("Password"))) {
				result = VALID;
			}

		} else {// 初始化管理员
			queryResult = queryFactory.query();
			String adminpass = SystemKit.getCacheParamById("system_core", "admin_password");
			if (queryResult.size() == 0 && StringUtils.isNotBlank(adminpass)) {
				bizObject.set("loginname", "system");
				bizObject.set("username", "system");
				Crypto crypto = new Crypto();
				bizObject.set("password", crypto.des(adminpass));
				ActionHandler.currentSession().add(bizObject);
			}
		}
		return result;

	}
	
	public String toString()
	{
		// Appends the token key after the base class's string.
		return super.toString()+"."+token_key;
	}
	
	// 显示名称
		public static String getShowName(BizObject user){
			// First non-blank of showname, loginname, username, email and telno, in that order; ""
			// for null or when all are blank.
			if (user != null){
				if (StringUtils.isNotBlank(user.getString("showname"))){
					return user.getString("showname");
				}else if (StringUtils.isNotBlank(user.getString("loginname"))){
					return user.getString("loginname");	
				}else if (StringUtils.isNotBlank(user.getString("username"))){
					return user.getString("username");
				}else if (StringUtils.isNotBlank(user.getString("email"))){
					return user.getString("email");
				}else if (StringUtils.isNotBlank(user.getString("telno"))){
					return user.getString("telno");
				}
			}
			return "";
		}

}
