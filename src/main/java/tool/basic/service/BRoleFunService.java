/*
 * Declares the role-function link operations: deletion by one or several roles, adding links from
 * function IDs or from a list, listing links by role, an existence check of a function against
 * several roles, and copying links between roles.
 */
package tool.basic.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * 角色功能权限(re_b_role_function)
 */
public interface BRoleFunService {

	public void deleteBRoleFunByBRole(String b_role_id) throws SQLException;

	public void deleteBRoleFunByBRoles(String[] b_role_ids) throws SQLException;

	public <T extends Serializable> void addBRoleFun(String b_role_id, String[] funIds) throws SQLException;

	public <T extends Serializable> void addBRoleFun(String b_role_id, List<T> funs) throws SQLException;

	public List<BizObject> queryBRoleFunsByRoles(String[] b_roles) throws SQLException;

	public List<BizObject> queryBRolefunsByRole(String b_role) throws SQLException;

	public boolean validateExsitBRoleFun(String fun_id, String[] b_roles) throws SQLException;

	public void copyBRoleFun(String old_b_role_id, String new_b_role_id) throws SQLException;
}
