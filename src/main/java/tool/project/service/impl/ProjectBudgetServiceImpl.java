/*
 * Reads, lists, saves and deletes project budget lines, reading through QueryFactory and writing
 * through the current ActionHandler session.
 */
package tool.project.service.impl;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.project.service.ProjectBudgetService;

public class ProjectBudgetServiceImpl implements ProjectBudgetService {

	@Override
	public BizObject getById(String id) throws SQLException {
		// A blank id returns null without a query.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return QueryFactory.getInstance(TABLE_NAME).getByID(id);
	}

	@Override
	public List<BizObject> queryBudgetsByAccountingId(String accountingId) throws SQLException {
		// Passes QueryFactory a budget object that holds only accounting_id, with createdate as
		// the order-by column.
		BizObject budget = new BizObject(TABLE_NAME);
		budget.set("accounting_id", accountingId);
		QueryFactory qf = new QueryFactory(budget);
		qf.setOrderBy("createdate");
		return qf.query(budget);
	}

	@Override
	public String addOrUpdateProjectBudget(BizObject budget) throws SQLException {
		ActionHandler.currentSession().addOrUpdate(budget);
		// The id is read after the save, so the caller gets whatever id the budget holds at that
		// point.
		return budget.getId();
	}

	@Override
	public void deleteProjectBudget(String id) throws SQLException {
		// Loads the row before deleting it, so delete receives the loaded object; a blank id
		// passes null to delete.
		ActionHandler.currentSession().delete(getById(id));
	}
}
