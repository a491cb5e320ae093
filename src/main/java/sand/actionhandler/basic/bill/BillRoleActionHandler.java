/*
 * Web actions for bill roles and the users assigned to them. listRole shows roles of one type with
 * their users. Ajax add and delete create or remove a role. save writes a whole posted set of
 * roles and role-user links. The bill-role methods link bill types to roles. Page actions put data
 * on the request and set _nextUrl. Save and delete pages route through _msgUrl, with a nextUrl
 * attribute pointing back at the matching list.
 */
package sand.actionhandler.basic.bill;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;

import tool.basic.service.BRoleService;
import tool.basic.service.RoleService;
import tool.basic.service.RoleUserService;
import tool.dao.BizObject;

public class BillRoleActionHandler extends ActionHandler {

	private RoleService roleService;

	private RoleUserService roleUserService;

	private BRoleService bRoleService;

	Logger logger = Logger.getLogger(BillRoleActionHandler.class);

	public BillRoleActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "b_role";
		_moduleId = "basic";
	}

	/**
	 * The type parameter picks the roles, and each role gets its user list attached under "users"
	 * before rendering.
	 */
	public void listRole() throws SQLException {
		List<BizObject> list = getRoleService().queryRolesByType(getParameter("type"));
		for (BizObject biz : list) {
			biz.set("users", getRoleUserService().getRoleUsersListByRoleId(biz.getId()));
		}
		_request.setAttribute("objList", list);
		_request.setAttribute("type", getParameter("type"));
		_nextUrl = "/template/basic/bill_role/bill_role_list.jsp";
	}

	@Ajax
	public String add() throws SQLException {
		try {
			getJdo().beginTrans();
			String id = getRoleService().addOrUpdateRole("", getParameter("name"), getParameter("bill_role_type"), "1");
			getJdo().commit();
			return id;
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug(e);
			return "no";
		}
	}

	@Ajax
	public String delete() throws SQLException {
		// Role-user links are removed before the role itself, inside one transaction. On failure
		// it rolls back and returns the exception text instead of "ok".
		try {
			getJdo().beginTrans();
			getRoleUserService().deleteRoleUsersByRoleId(getParameter("objId"));
			getRoleService().deleteRole(getParameter("objId"));
			getJdo().commit();
		} catch (Exception e) {
			e.printStackTrace();
			getJdo().rollback();
			return e.toString();
		}
		return "ok";
	}

	/**
	 * Posted b_role objects are renamed, and posted re_b_role links are upserted with their ids
	 * collected. All stored links of the posted roles are then loaded, and any link whose id was
	 * not posted is deleted. For example, if a role stores links x and y and the form posts only
	 * x, then y is deleted. The upserts must come first so that new link ids are in re_roles_s
	 * before the comparison.
	 */
	public void save() throws SQLException {
		getJdo().beginTrans();
		List<BizObject> roleList = getBizObjectWithType("b_role");
		List<BizObject> re_role_list = getBizObjectWithType("re_b_role");
		List<String> re_roles_s = new ArrayList<String>();
		for (BizObject biz : roleList) {
			getRoleService().addOrUpdateRole(biz.getId(), biz.getString("name"), null, "1");
		}
		for (BizObject biz : re_role_list) {
			String id = getRoleUserService().addOrUpdateRoleUser(biz.getString("id"), biz.getString("role_id"),
					biz.getString("user_id"));
			re_roles_s.add(id);
		}
		List<BizObject> list = getRoleUserService().getUsersListByRoleLists(roleList);
		for (BizObject biz : list) {
			if (!re_roles_s.contains(biz.getId()))
				ActionHandler.currentSession().delete(biz);
		}
		getJdo().commit();
		_tipInfo = "保存角色与人员成功！";
		// Redirects to listRole with the same type, so the user returns to the list they edited.
		_request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.bill.BillRoleActionHandler.listRole&type="
				+ getParameter("type"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	public void listBillRole() throws SQLException {
		// Adds a breadcrumb entry before rendering the bill-to-role list.
		pushLocation("表单角色设置", "/basic.bill.BillRoleActionHandler.listBillRole");
		List<BizObject> list = getBRoleService().queryAllGeneralReRoles();
		_request.setAttribute("objList", list);
		_nextUrl = "/template/basic/bill_role/re_bill_role_list.jsp";
	}

	public void saveBillRole() throws SQLException {
		// Links a bill type to a role. The posted id is handed to addOrUpdateBillRole, and an
		// empty string is passed as the second argument.
		getBRoleService().addOrUpdateBillRole(getParameter("id"), "", getParameter("bill_type"),
				getParameter("b_role_id"));
		_tipInfo = "保存表单与角色关系成功！";
		_request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.bill.BillRoleActionHandler.listBillRole");
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	public void deleteReBillRole() throws SQLException {
		// Removes one bill-to-role link by its id, then returns to listBillRole through the
		// message page.
		getBRoleService().deleteBillRoleById(getParameter("objId"));
		_tipInfo = "删除表单与角色关系成功！";
		_request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.bill.BillRoleActionHandler.listBillRole");
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	/**
	 * Fetched from the Spring web context on first use and cached on this handler, like the other
	 * two service getters.
	 */
	public RoleService getRoleService() {
		if (roleService == null) {
			roleService = (RoleService) WebApplicationContextUtils.getWebApplicationContext(ActionHandler._context)
					.getBean("roleService");
		}
		return roleService;
	}

	public RoleUserService getRoleUserService() {
		if (roleUserService == null) {
			roleUserService = (RoleUserService) WebApplicationContextUtils
					.getWebApplicationContext(ActionHandler._context).getBean("roleUserService");
		}
		return roleUserService;
	}

	public BRoleService getBRoleService() {
		if (bRoleService == null) {
			bRoleService = (BRoleService) WebApplicationContextUtils.getWebApplicationContext(ActionHandler._context)
					.getBean("bRoleService");
		}
		return bRoleService;
	}
}
