package tool.basic.service;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Accounting bills (basic.accounting); their lines are re_project_budget_pj rows.
 */
public interface AccountingService {

	public <T extends Serializable> String addOrUpdate(T accounting) throws SQLException;

	public <T extends Serializable> String update(T accounting, String status) throws SQLException;

	public <T extends Serializable> String addOrUpdateDetail(T detail) throws SQLException;

	public void delete(String id) throws SQLException;

	/** Deletes a line, and the bill with its last line. */
	public void deleteDetail(String detailId, String objId) throws SQLException;

	public void queryDetailsByAccountingId(String accountingId) throws SQLException;

	/**
	 * Callers choose T. A mismatched type fails only where the caller uses the result.
	 */
	public <T extends Serializable> T getById(String id) throws SQLException;
}
