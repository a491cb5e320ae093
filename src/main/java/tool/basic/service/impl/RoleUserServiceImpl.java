/*
 * Keeps re_b_role_user links between roles and users. The multi-role methods build IN lists of
 * placeholders with marks and bind each role ID, so no ID text is put into the SQL. Reads go
 * through QueryFactory; writes go through the current ActionHandler session or its connection.
 */
package tool.basic.service.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.RoleUserService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class RoleUserServiceImpl implements RoleUserService {

	@Override
	public void deleteRoleUsersByRoleId(String roleId) throws SQLException {
		// A null roleId binds SQL NULL, and b_role_id in (NULL) matches no row, so nothing is
		// deleted.
		deleteRoleUsersByRoles(new String[] { roleId });
	}

	@Override
	public void deleteRoleUsersByRoles(String[] roleIds) throws SQLException {
		if (roleIds == null || roleIds.length == 0)
			return;
		// The statement runs on the session's own connection and is closed in finally even when
		// binding or executing fails.
		PreparedStatement ps = ActionHandler.currentSession().getCon()
				.prepareStatement("delete from basic.re_b_role_user where b_role_id in " + marks(roleIds.length));
		try {
			for (int i = 0; i < roleIds.length; i++)
				ps.setString(i + 1, roleIds[i]);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public String[] queryRolesByRoleIdsWithUserId(String[] roleIds, String userId) throws SQLException {
		if (roleIds == null || roleIds.length == 0)
			return new String[0];
		// Bind order must follow the SQL: the role IDs for the IN list first, then userId for the
		// last placeholder.
		List<Object> params = new ArrayList<Object>(Arrays.asList(roleIds));
		params.add(userId);
		List<BizObject> list = QueryFactory.executeQuerySQL("select * from basic.re_b_role_user where b_role_id in "
				+ marks(roleIds.length) + " and user_id=?", params);
		String[] ids = new String[list.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = list.get(i).getString("b_role_id");
		return ids;
	}

	@Override
	public List<BizObject> getRoleUsersListByRoleId(String roleId) throws SQLException {
		return new QueryFactory("re_b_role_user").query("b_role_id", roleId);
	}

	@Override
	public String addOrUpdateRoleUser(String id, String roleId, String userId) throws SQLException {
		if (StringUtils.isBlank(userId))
			return "";
		BizObject biz = new BizObject("re_b_role_user");
		biz.setID(id);
		biz.set("b_role_id", roleId);
		biz.set("user_id", userId);
		ActionHandler.currentSession().addOrUpdate(biz);
		return biz.getId();
	}

	@Override
	public List<BizObject> getUsersListByRoleLists(List<BizObject> roles) throws SQLException {
		if (roles == null || roles.isEmpty())
			return new ArrayList<BizObject>();
		List<Object> params = new ArrayList<Object>();
		for (BizObject role : roles)
			params.add(role.getId());
		return QueryFactory.executeQuerySQL("select * from basic.re_b_role_user where b_role_id in " + marks(params.size()),
				params);
	}

	/** (?,?,...) */
	private static String marks(int n) {
		// marks(3) gives (?,?,?); marks(1) and marks(0) both give (?), which is why every caller
		// returns early on an empty array or list.
		StringBuilder sb = new StringBuilder("(?");
		for (int i = 1; i < n; i++)
			sb.append(",?");
		return sb.append(')').toString();
	}
}
