/*
 * Declares adding and removing single bill-function links, a check that a link exists, and a
 * lookup of the bill IDs linked to a function within a bill type.
 */
package tool.basic.service;

import java.sql.SQLException;

/**
 * 单据功能权限(re_bill_function)
 */
public interface BillFunService {

	public void addBillFun(String bill_id, String fun_id, String bill_type) throws SQLException;

	public void deleteBillFun(String bill_id, String fun_id) throws SQLException;

	public boolean validateExsit(String bill_id, String fun_id) throws SQLException;

	public String[] queryBillIdsByFunId(String fun_id, String bill_type) throws SQLException;
}
