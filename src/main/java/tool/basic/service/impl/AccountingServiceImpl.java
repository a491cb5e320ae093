/*
 * Writes "accounting" bill records through the request's ActionHandler session. addOrUpdate reads
 * the stored row first: an existing bill keeps its stored number, a new bill without a number gets
 * an "ac" number generated from basic.accounting, and a new bill without a status starts as a
 * draft. deleteDetail removes one budget line through ProjectBudgetService and then calls delete
 * on the bill once no lines remain. delete lets only drafts through.
 */
package tool.basic.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.BillNoGenerator;
import sand.depot.tool.system.ErrorException;

import tool.basic.BasicContext;
import tool.basic.service.AccountingService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.project.service.ProjectBudgetService;

public class AccountingServiceImpl implements AccountingService {

	/**
	 * Injected by bean name; in this class it is used only by deleteDetail.
	 */
	@Resource(name="projectBudgetService")
	private ProjectBudgetService projectBudgetService;
	
	@Override
	public <T extends Serializable> String addOrUpdate(T accounting) throws SQLException {
		BizObject acct = (BizObject) accounting;
		/**
		 * 已有的记账单保留原单号;新单入库时如果单号为不空,不需要添加单号
		 * */ 
		BizObject stored = getById(acct.getId());
		// The stored number overrides any number the caller put on the object.
		if(stored != null){
			acct.set("no", stored.getString("no"));
		}else if(StringUtils.isBlank(acct.getString("no"))){
			// The number is generated on the session's own connection, the same one the
			// addOrUpdate below goes through.
			acct.set("no", BillNoGenerator.getYearFourBillNoByMySQL2("ac","basic.accounting","no",ActionHandler.currentSession().getCon()));
		}
		// The draft default applies only when both the id and the status are blank.
		if(StringUtils.isBlank(acct.getId()) && StringUtils.isBlank(acct.getString("status"))){
			acct.set("status", BasicContext.ACCOUNTING_STATUS_DRAFT);
		}
		ActionHandler.currentSession().addOrUpdate(acct);
		return acct.getId();
	}

	@Override
	public <T extends Serializable> String update(T accounting,String status) throws SQLException {
		BizObject acct = (BizObject) accounting;
		// The status is written as given, with no check on which transitions are allowed.
		acct.set("status", status);
		ActionHandler.currentSession().addOrUpdate(acct);
		return acct.getId();
	}
	
	@Override
	public <T extends Serializable> String addOrUpdateDetail(T detail) throws SQLException {
		return null;
	}

	@Override
	public void delete(String id) throws SQLException {
		// Loads the row by id. Only a record whose status is draft is deleted; any other status
		// throws ErrorException with the not-found message.
		BizObject accounting = new BizObject("accounting");
		accounting.setID(id);
		accounting.refresh();
		if(accounting==null || !accounting.getString("status").equals(BasicContext.ACCOUNTING_STATUS_DRAFT)){
			throw new ErrorException("当前要删除的记账单不存在,请重新操作!");
		}
		ActionHandler.currentSession().delete(accounting);
	}

	@Override
	public void deleteDetail(String detail_id, String objId) throws SQLException {
		// The line is deleted before the remaining lines are counted, so removing the last one
		// gives an empty list and triggers delete(objId). That call throws unless the bill is
		// still a draft.
		projectBudgetService.deleteProjectBudget(detail_id);
		List<BizObject> list = projectBudgetService.queryBudgetsByAccountingId(objId);
		if (list == null || list.size() <= 0) {
			delete(objId);
		}

	}
	
	
	@Override
	public void queryDetailsByAccountingId(String accounting_id) throws SQLException{
	}
	
	@Override
	public BizObject getById(String id) throws SQLException {
		return QueryFactory.getInstance("accounting").getByID(id);
	}
}
