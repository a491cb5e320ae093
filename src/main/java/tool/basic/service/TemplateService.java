/*
 * Declares loading, saving and deleting single template rows by ID; addOrUpdate returns the row's
 * ID.
 */
package tool.basic.service;

import java.sql.SQLException;

import tool.dao.BizObject;

/**
 * 项目及任务模板(template),bill_type 1 项目,0 任务
 */
public interface TemplateService {

	public BizObject getById(String id) throws SQLException;

	public String addOrUpdate(BizObject template) throws SQLException;

	public void delete(String id) throws SQLException;
}
