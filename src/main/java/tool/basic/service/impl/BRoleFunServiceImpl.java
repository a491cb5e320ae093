/*
 * Keeps the links between roles and functions in re_b_role_function. It deletes links for one or
 * many roles, adds links from function ids or function objects, tests whether a function is linked
 * to any of a set of roles, and copies one role's links to another. Single-row writes go through
 * the current ActionHandler session. The multi-role delete and lookups build their IN list with
 * PublicUtils.AssembleInConditions.
 */
package tool.basic.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import sand.actionhandler.system.ActionHandler;

import tool.basic.PublicUtils;
import tool.basic.service.BRoleFunService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class BRoleFunServiceImpl implements BRoleFunService {

	@Override
	public void deleteBRoleFunByBRole(String b_role_id) throws SQLException {
		// resetObjType points the session at re_b_role_function before the field-keyed delete of
		// every link with this b_role_id.
		ActionHandler.currentSession().resetObjType("re_b_role_function");
		ActionHandler.currentSession().delete("b_role_id", b_role_id);
	}

	@Override
	public void deleteBRoleFunByBRoles(String[] b_role_ids) throws SQLException {
		// A null or empty array does nothing, so no IN clause is ever built from an empty list.
		if (b_role_ids != null && b_role_ids.length > 0) {
			StringBuilder sql = new StringBuilder("delete from ");
			sql.append("basic.re_b_role_function").append(" where b_role_id in ").append(PublicUtils.AssembleInConditions(b_role_ids));
			QueryFactory.executeUpdateSQL(sql.toString());
		}
	}

	@Override
	public <T extends Serializable> void addBRoleFun(String b_role_id, String[] funIds) throws SQLException {
		// Writes one link per id, passing the current employee to addOrUpdate. Repeated ids and
		// links that already exist are not checked here.
		for (String fun : funIds) {
			BizObject reRoleFunction = new BizObject("re_b_role_function");
			reRoleFunction.set("b_role_id", b_role_id);
			reRoleFunction.set("function_id", fun);
			ActionHandler.currentSession().addOrUpdate(reRoleFunction, ActionHandler.currentEmployee().getEmployee());
		}
	}

	@Override
	public <T extends Serializable> void addBRoleFun(String b_role_id,
			List<T> funs) throws SQLException {
		// The cast is unchecked, so each element must be a BizObject or the loop fails with
		// ClassCastException.
		for (BizObject fun : (List<BizObject>) funs) {
			BizObject reRoleFunction = new BizObject("re_b_role_function");
			reRoleFunction.set("b_role_id", b_role_id);
			reRoleFunction.set("function_id", fun.getID());
			ActionHandler.currentSession().addOrUpdate(reRoleFunction, ActionHandler.currentEmployee().getEmployee());
		}
		
	}

	@Override
	public List<BizObject> queryBRoleFunsByRoles(String[] b_roles) throws SQLException {
		// Returns null rather than an empty list for null or empty input, so callers must check
		// for null.
		if (b_roles != null && b_roles.length > 0) {
			QueryFactory qf = new QueryFactory("re_b_role_function");
			qf.setHardcoreFilter("b_role_id in "+PublicUtils.AssembleInConditions(b_roles));
			return qf.query();
		}
		return null;
	}

	@Override
	public List<BizObject> queryBRolefunsByRole(String b_role) throws SQLException {
		QueryFactory qf = new QueryFactory("re_b_role_function");
		return qf.query("b_role_id", b_role);
	}

	@Override
	public boolean validateExsitBRoleFun(String fun_id, String[] b_roles)
			throws SQLException {
		// True only when at least one link to fun_id exists among the given roles. With no roles,
		// the result is false without a query.
		if (b_roles != null && b_roles.length > 0) {
			QueryFactory qf = new QueryFactory("re_b_role_function");
			qf.setHardcoreFilter("b_role_id in "+PublicUtils.AssembleInConditions(b_roles));
			List<BizObject> list = qf.query("function_id", fun_id);
			if (list.size() > 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public void copyBRoleFun(String old_b_role_id, String new_b_role_id)
			throws SQLException {
		List<BizObject> bRoleFunList = this.queryBRolefunsByRole(old_b_role_id);
		// Clearing the id makes add create new rows for the new role; the old role's links are
		// left in place.
		for (BizObject biz : bRoleFunList) {
			biz.setID("");
			biz.set("b_role_id", new_b_role_id);
			ActionHandler.currentSession().add(biz);
		}
	}

}
