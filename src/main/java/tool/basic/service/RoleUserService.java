/*
 * Declares role-user link operations: deleting all links of one or several roles, listing a role's
 * users, narrowing role IDs to those a user holds, saving a single link, and listing the users of
 * several roles at once.
 */
package tool.basic.service;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * 角色与人员关系(re_b_role_user)
 */
public interface RoleUserService {

	public void deleteRoleUsersByRoleId(String roleId) throws SQLException;

	public void deleteRoleUsersByRoles(String[] roleIds) throws SQLException;

	/**
	 * roleIds中用户所拥有的角色
	 */
	public String[] queryRolesByRoleIdsWithUserId(String[] roleIds, String userId) throws SQLException;

	public List<BizObject> getRoleUsersListByRoleId(String roleId) throws SQLException;

	/**
	 * 新建或者保存角色人员;用户为空时不保存,返回空串
	 */
	public String addOrUpdateRoleUser(String id, String roleId, String userId) throws SQLException;

	/**
	 * 一组角色的全部角色人员
	 */
	public List<BizObject> getUsersListByRoleLists(List<BizObject> roles) throws SQLException;
}
