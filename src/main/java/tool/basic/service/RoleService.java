package tool.basic.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

public interface RoleService {
	
	/**
	 * TABLE_NAME is the bare name for entity queries; TABLE_FULL_NAME adds the basic schema for
	 * raw SQL. Both must name the same table.
	 */
	String TABLE_NAME = "b_role";
	
	String TABLE_FULL_NAME = "basic.b_role";

    /**
     * 新建或者保存角色
     * @param id
     * @param name
     * @param type
     * @param isvalid
     * @return
     * @throws SQLException
     */
    public String addOrUpdateRole(String id, String name, String type, String isvalid) throws SQLException;

    /**
     * 新建或者保存角色
     * @param role
     * @return
     * @throws SQLException
     */
    public String addOrUpdateRole(BizObject role) throws SQLException;
    
    /**
     * 通过单据类型获取所有普通类型的角色
     * @param billType
     * @return
     * @throws SQLException
     */
    public <T extends Serializable>  List<T> addGeneralRoleByBillType(String billType) throws SQLException;

    /**
     * 删除角色
     * @param roleId
     */
    public void deleteRole(String roleId);

    /**
     * 批量删除角色
     * @param roleIds
     */
    public void deleteRole(String[] roleIds);


    /**
     * 查询所有角色列表
     * @param roleIds
     * @return
     * @throws SQLException
     */
    public <T extends Serializable> List<T> queryRolesByRoleIds(String[] roleIds) throws SQLException;

    /**
     * 查询所有角色列表，不分页
     * @param type
     * @return
     * @throws SQLException
     */
    public <T extends Serializable>  List<T> queryRolesByType(String type) throws SQLException;
    
    public <T extends Serializable>  List<T> queryRolesByType(String type,String sub_type) throws SQLException;

    /**
     * T is inferred from the assignment target; with erased generics, a wrong target type fails
     * with ClassCastException only at the call site.
     */
    public <T extends Serializable> T getById(String id) throws  SQLException;

}
