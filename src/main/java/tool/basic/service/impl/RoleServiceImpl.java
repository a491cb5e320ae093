/*
 * Maintains roles in b_role together with their role-user links and role-function settings. Saves
 * go through the current ActionHandler session. Bulk deletes and id lookups build SQL text over
 * TABLE_FULL_NAME, with quotes doubled by escapeQuotes, and type lookups use a QueryFactory
 * filter. Deleting a role clears its role users and role-function rows before the role row, and
 * turns any SQLException into a ControllableException.
 */
package tool.basic.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;

import tool.basic.BasicContext;
import tool.basic.PublicUtils;
import tool.basic.service.BRoleFunService;
import tool.basic.service.BRoleService;
import tool.basic.service.RoleService;
import tool.basic.service.RoleUserService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * 角色操作工具。
 * <p><b>Filename:<b> RoleServiceImpl.java
 * 
 */
public class RoleServiceImpl implements RoleService{
	@Resource(name = "bRoleService")
	private BRoleService bRoleService;
	@Resource(name = "roleUserService")
	private RoleUserService roleUserService;
	@Resource(name = "bRoleFunService")
	private BRoleFunService bRoleFunService;
	@Override
	public String addOrUpdateRole(String id, String name, String type, String isvalid) throws SQLException {
		BizObject biz = new BizObject("b_role");
    	biz.setID(id);
    	biz.set("name", name);
    	// A blank type leaves the field unset on the object rather than writing an empty value.
    	if(StringUtils.isNotBlank(type))
    		biz.set("type", type);
    	biz.set("isvalid", isvalid);
    	ActionHandler.currentSession().addOrUpdate(biz);
		return biz.getId();
	}
	@Override
	public String addOrUpdateRole(BizObject role) throws SQLException {
		// The object type and isvalid='1' are forced whatever the caller passed, so this overload
		// always saves an active b_role row.
		role.resetObjType("b_role");
		role.set("isvalid", "1");
		ActionHandler.currentSession().addOrUpdate(role);
		return role.getId();
	}
	/**
	 * 通过单据类型新增单据一般角色信息，并用于继承
	 * @param billType 
	 * @return 
	 */
	@Override
	public List<BizObject> addGeneralRoleByBillType(String billType) throws SQLException{
		List<BizObject> objList = bRoleService.queryGeneralRolesByBillType(billType);
		String old = "";
		for (BizObject biz : objList) {
			// The source id must be kept before the id is cleared. The copy below pairs it with
			// the id read back after addOrUpdate, so the save has to come first.
			old = biz.getId();
			biz.setID("");
			biz.set("isvalid", "0");
			biz.set("type", "0");
			ActionHandler.currentSession().addOrUpdate(biz);
			//同时复制当前角色的角色功能权限配置
			bRoleFunService.copyBRoleFun(old, biz.getId());
		}
		// The returned list holds the same objects, now carrying the new rows' ids with isvalid
		// and type set to '0'; an empty source list writes nothing.
		return objList;
	}
	/**
	 * 删除角色，同时删除角色用户，角色功能关联
	 */
	@Override
	public void deleteRole(String id){
		try {
			// A blank id returns quietly; otherwise dependents go first, then the b_role row.
			if(StringUtils.isBlank(id))
				return ;
			//删除角色用户
			roleUserService.deleteRoleUsersByRoleId(id);
			//删除角色功能权限配置
			bRoleFunService.deleteBRoleFunByBRole(id);
			//删除角色信息
			BizObject biz = new BizObject("b_role");
			biz.setID(id);
			ActionHandler.currentSession().delete(biz);
		} catch (SQLException e) {
			e.printStackTrace();
			// An SQLException from any of the three steps surfaces as this ControllableException,
			// whose message says the role is linked to other documents; the stack trace is only
			// printed.
			throw new ControllableException("当前角色已关联到其它单据，不能删除！");
		}
	}
	/**
	 * 删除角色，同时删除角色用户，角色功能关联
	 */
	@Override
	public void deleteRole(String[] ids){
		try {
			// An empty array returns before any delete is issued.
			if(ids.length <=0)
				return ;
			//删除角色用户
			roleUserService.deleteRoleUsersByRoles(ids);
			//删除角色功能权限配置
			bRoleFunService.deleteBRoleFunByBRoles(ids);
			//删除角色信息
			StringBuilder sql = new StringBuilder("delete from ").append(TABLE_FULL_NAME).append(" where id in ").append(PublicUtils.AssembleInConditions(escapeQuotes(ids)));
			QueryFactory.executeUpdateSQL(sql.toString());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ControllableException("当前角色已关联到其它单据，不能删除！");
		}
	}
	@Override
	public <T extends Serializable> List<T> queryRolesByRoleIds(String[] roleIds) throws SQLException{
		StringBuilder sql = new StringBuilder("select * from ");
		sql.append(TABLE_FULL_NAME).append(" where id in ").append(PublicUtils.AssembleInConditions(escapeQuotes(roleIds)));
		// Rows come back as raw query results typed to the caller's T, and no isvalid filter
		// applies here, unlike queryRolesByType.
		return QueryFactory.rawExecuteQuerySQL(sql.toString(), null);
	}
	/**
	 * Doubles every single quote so a value stays inside its SQL string literal, e.g. a'b becomes
	 * a''b; a null array gives null.
	 */
	private static String[] escapeQuotes(String[] values) {
		if (values == null)
			return null;
		String[] escaped = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			escaped[i] = StringUtils.replace(values[i], "'", "''");
		}
		return escaped;
	}
	/**
	 * 通过角色类型获取角色信息
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	@Override
	public<T extends Serializable> List<T> queryRolesByType(String type) throws SQLException {
		// An empty sub_type fails the isNotBlank check below, so only type and validity filter the
		// rows.
		return queryRolesByType(type, "");
	}
	@Override
	public<T extends Serializable> List<T> queryRolesByType(String type,String sub_type) throws SQLException {
		QueryFactory qf = new QueryFactory("b_role");
		StringBuilder sql = new StringBuilder("");
		// 单引号转义，防止拼接的条件被注入
		sql.append("type='").append(StringUtils.replace(type, "'", "''")).append("' and (isvalid is null or isvalid='' or isvalid='").append(BasicContext.IS_VALID_YES).append("')");
		if(StringUtils.isNotBlank(sub_type)){
			sql.append(" and sub_type='").append(StringUtils.replace(sub_type, "'", "''")).append("'");
		}
		qf.setHardcoreFilter(sql.toString());
		return qf.query();
	}
	@Override
	public BizObject getById(String id) throws SQLException {
		QueryFactory qf = new QueryFactory("b_role");
		return qf.getByID(id);
	}
}
