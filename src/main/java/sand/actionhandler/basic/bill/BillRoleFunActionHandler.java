/*
 * Edits which functions a bill role holds. show loads every function record, marks the ones the
 * role already has and groups them by moduleId for the permission page. save replaces the role's
 * function set with the posted one. It then redirects back to show with the same objId, type and
 * b_role_id, so the page reopens on the role just edited.
 */
package sand.actionhandler.basic.bill;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.BRoleFunService;
import tool.basic.service.RoleService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class BillRoleFunActionHandler extends ActionHandler {

	private BRoleFunService bRoleFunService;

	private RoleService roleService;

	public BillRoleFunActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "re_b_role_function";
		_moduleId = "basic";
	}

	/**
	 * Delete-then-add inside one transaction means the posted set becomes the whole set. Posting
	 * no functions clears every function from the role.
	 */
	public void save() throws SQLException {
		List<BizObject> funs = getBizObjectWithType("function");
		getJdo().beginTrans();
		getBRoleFunService().deleteBRoleFunByBRole(getParameter("b_role_id"));
		getBRoleFunService().addBRoleFun(getParameter("b_role_id"), funs);
		getJdo().commit();
		_tipInfo = "设置权限成功！";
		_request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.bill.BillRoleFunActionHandler.show&objId="
				+ getParameter("objId") + "&type=" + getParameter("type") + "&b_role_id="
				+ getParameter("b_role_id"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
	}

	public void show() throws SQLException {
		// Type "0" builds breadcrumbs from the bill role screens. Any other value builds them from
		// the project list and project role screens.
		if (getParameter("type").equals("0")) {
			pushLocation("表单角色设置", "/basic.bill.BillRoleActionHandler.listBillRole");
			pushLocation("角色权限设置", "/basic.bill.BillRoleFunActionHandler.show?objId=" + getParameter("objId")
					+ "&type=" + getParameter("type") + "&b_role_id=" + getParameter("b_role_id"));
		} else {
			pushLocation("项目列表", "/project.ProjectActionHandler.listProject");
			pushLocation("项目角色", "/project.ProjectRoleActionHandler.listProjectRole?objId=" + getParameter("objId"),
					"");
			pushLocation("角色权限设置", "/basic.bill.BillRoleFunActionHandler.show?objId=" + getParameter("objId")
					+ "&type=" + getParameter("type") + "&b_role_id=" + getParameter("b_role_id"), "");
		}
		QueryFactory qf = new QueryFactory("function");
		List<BizObject> funcs = qf.query();
		List<BizObject> b_funs = getBRoleFunService().queryBRolefunsByRole(getParameter("b_role_id"));
		// Only the function ids are kept, so each function below can be tested against the role's
		// holdings.
		List<String> b_funs_s = new ArrayList<String>();
		for (BizObject biz : b_funs) {
			b_funs_s.add(biz.getString("function_id"));
		}
		// group functions by module, marking the ones the role already has
		HashMap<String, List> modules = new HashMap<String, List>();
		for (BizObject fun : funcs) {
			// A held function is marked by setting checkedValue to its own id. Functions the role
			// lacks carry no checkedValue.
			if (b_funs_s.contains(fun.getId()))
				fun.set("checkedValue", fun.getId());
			// Functions are grouped into one list per moduleId, with a new list created the first
			// time a module appears. A null moduleId forms its own group, because HashMap accepts
			// a null key.
			String moduleId = fun.getString("moduleId");
			if (modules.containsKey(moduleId)) {
				List v = modules.get(moduleId);
				v.add(fun);
			} else {
				List v = new ArrayList();
				v.add(fun);
				modules.put(moduleId, v);
			}
		}
		_request.setAttribute("funcview", modules);
		_request.setAttribute("type", getParameter("type"));
		// obj is the role named by b_role_id, while id echoes objId for the page.
		_request.setAttribute("obj", getRoleService().getById(getParameter("b_role_id")));
		_request.setAttribute("id", getParameter("objId"));
		_nextUrl = "/template/basic/bill_role/bill_role_fun.jsp";
	}

	/**
	 * Fetched from the Spring web context on first use and cached for this handler, like
	 * getRoleService.
	 */
	public BRoleFunService getBRoleFunService() {
		if (bRoleFunService == null) {
			bRoleFunService = (BRoleFunService) WebApplicationContextUtils
					.getWebApplicationContext(ActionHandler._context).getBean("bRoleFunService");
		}
		return bRoleFunService;
	}

	public RoleService getRoleService() {
		if (roleService == null) {
			roleService = (RoleService) WebApplicationContextUtils.getWebApplicationContext(ActionHandler._context)
					.getBean("roleService");
		}
		return roleService;
	}
}
