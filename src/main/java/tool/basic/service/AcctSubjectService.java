/*
 * Declares loading, saving and deleting single acct_subject rows by ID; addOrUpdate returns the
 * saved row's ID.
 */
package tool.basic.service;

import java.sql.SQLException;

import tool.dao.BizObject;

/**
 * 记账科目类别(acct_subject)
 */
public interface AcctSubjectService {

	public BizObject getById(String id) throws SQLException;

	public String addOrUpdate(BizObject subject) throws SQLException;

	public void delete(String id) throws SQLException;
}
