package tool.project.service;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * Budget lines of projects (re_project_budget_pj); an accounting bill's lines carry its accounting_id.
 */
public interface ProjectBudgetService {

	public static final String TABLE_NAME = "re_project_budget_pj";

	public BizObject getById(String id) throws SQLException;

	/**
	 * Lines of one accounting bill, ordered by createdate.
	 */
	public List<BizObject> queryBudgetsByAccountingId(String accountingId) throws SQLException;

	/**
	 * Returns the id of the saved line.
	 */
	public String addOrUpdateProjectBudget(BizObject budget) throws SQLException;

	public void deleteProjectBudget(String id) throws SQLException;
}
