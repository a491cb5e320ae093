/*
 * Declares reads of bill-role links by bill type or by bill ID, and the saving and deleting of
 * single links; addOrUpdateBillRole returns the link's ID.
 */
package tool.basic.service;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * 单据与角色关系(re_bill_role)。bill_id为空的关系是单据类型的一般角色。
 */
public interface BRoleService {

	/**
	 * 单据类型的一般角色(b_role)
	 */
	public List<BizObject> queryGeneralRolesByBillType(String billType) throws SQLException;

	/**
	 * 单据所关联的角色ID
	 */
	public String[] queryRoleIdsByBillId(String billId) throws SQLException;

	/**
	 * 所有一般角色关系(re_bill_role)
	 */
	public List<BizObject> queryAllGeneralReRoles() throws SQLException;

	/**
	 * 新建或者保存单据与角色关系
	 */
	public String addOrUpdateBillRole(String id, String billId, String billType, String bRoleId) throws SQLException;

	public void deleteBillRoleById(String id) throws SQLException;
}
