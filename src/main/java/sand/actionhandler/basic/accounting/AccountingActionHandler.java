/*
 * Serves the web pages and Ajax calls for accounting bills. It lists, shows, saves and submits
 * bills, attaches budget detail rows to them, marks details as reimbursed, and moves bills through
 * the approval workflow. Each write action opens a transaction on getJdo(), calls one or more
 * lazily resolved Spring services, and commits. It then puts a tip text and a nextUrl request
 * attribute in place and forwards to _msgUrl. As a WorkFlowService it also gets workflow callbacks
 * that set the bill status. Whether a flow is required comes from the single-entry "is_audit" pick
 * list.
 */
package sand.actionhandler.basic.accounting;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;
import sand.depot.tool.system.ErrorException;
import sand.depot.tool.system.SystemKit;

import tool.basic.service.AccountingService;
import tool.dao.BizObject;
import tool.project.service.ProjectBudgetService;
import tool.project.service.ProjectService;
import tool.workflow.service.WorkFlowEngineService;
import tool.workflow.service.WorkFlowService;

public class AccountingActionHandler extends ActionHandler implements WorkFlowService {
    /**
     * The service fields start out null and are filled on first use by their getters, so code must
     * always read them through the getters.
     */
    private ProjectService projectService;

    private WorkFlowEngineService workFlowEngineService;

    private AccountingService accountingService;

    private ProjectBudgetService projectBudgetService;

    public AccountingActionHandler(HttpServletRequest req, HttpServletResponse res) {
        super(req, res);
        _objType = "accounting";//业务对象类型
        _moduleId = "basic";//业务模块名称
    }


    /**
     * 记账列表
     *
     * @throws SQLException 数据获取异常
     */
    public void list() throws SQLException {
        pushLocation("记账列表", "/basic.accounting.AccountingActionHandler.list");
        String no = getParameter("accounting$no");
        String status = getParameter("accounting$status");
        // The filter is a subquery over basic.accounting, because the listed rows are budget
        // details and not bills. For example, no="A1" with a blank status gives "accounting_id in
        // (select id from basic.accounting where no like '%A1%')".
        StringBuilder sql = new StringBuilder("accounting_id in ");
        sql.append("(");
        sql.append("select id from basic.accounting where ");
        if (StringUtils.isNotBlank(no)) {
            // Single quotes are doubled so the value stays inside the SQL string literal.
            sql.append("no like '%" + no.replace("'", "''") + "%'");
        }
        if (StringUtils.isNotBlank(status)) {
            // The " and " is needed only when the number condition was already appended before it.
            if (StringUtils.isNotBlank(no)) {
                sql.append(" and ");
            }
            sql.append("status='" + status.replace("'", "''") + "'");
        }
        sql.append(")");
        // The filter is applied only when at least one criterion is given. With neither, the text
        // would end in "where )".
        if (StringUtils.isNotBlank(no) || StringUtils.isNotBlank(status)) {
            super.setHardcoreFilter(sql.toString());
        }
        // Lists re_project_budget_pj rows, not accounting rows. The hardcore filter set above
        // limits them to details of matching bills.
        super.listObj("re_project_budget_pj");
        // listObj leaves its result in the "objList" request attribute. The loop reads it back
        // from there to enrich each row.
        List<BizObject> objList = (List<BizObject>) _request.getAttribute("objList");
        for (BizObject o : objList) {
            // Detail rows without an accounting bill get no audit_status. The page must cope with
            // that attribute being absent.
            if (StringUtils.isNotBlank(o.getString("accounting_id"))) {
                //审核状态
                o.set("audit_status", getWorkFlowEngineService().getAuditStatus(o.getString("accounting_id")));
            }
        }
        _nextUrl = "/template/basic/accounting/accounting_list.jsp";
    }

    /**
     * 记账信息显示
     *
     * @throws SQLException 数据获取异常
     */
    public void show() throws SQLException {
        pushLocation("记账列表", "/basic.accounting.AccountingActionHandler.list");
        pushLocation("记账信息", "/basic.accounting.AccountingActionHandler.show?objId=" + _objId);
        _request.setAttribute("obj", getById(_objId));
        // is_audit tells the page whether a flow must be picked before saving. getIsAudit throws
        // if the pick list is misconfigured.
        _request.setAttribute("is_audit", getIsAudit());
        // A blank _objId means a new bill, so there are no detail rows to load.
        if (StringUtils.isNotBlank(_objId)) {
            List<BizObject> objList = getProjectBudgetService().queryBudgetsByAccountingId(_objId);
            _request.setAttribute("objList", objList);
        }
        _nextUrl = "/template/basic/accounting/accounting_edit.jsp";
    }

    /**
     * 保存记账单
     *
     * @throws SQLException 操作数据出错
     */
    public void save() throws SQLException {
        // The transaction starts before validation. A failed flow check throws before commit is
        // reached.
        getJdo().beginTrans();
        BizObject accounting = getBizObjectFromMap("accounting");
        if (!validateFlowId(accounting.getString("flow_id"))) {
            throw new ErrorException("流程不能为空,请重新操作!");
        }
        // addOrUpdate returns the bill id, new or existing. That id is used for the redirect back
        // to show.
        _objId = getAccountingService().addOrUpdate(accounting);
        getJdo().commit();
        _tipInfo = "保存记账内容成功！";
        _request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.accounting.AccountingActionHandler.show&objId=" + _objId);
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    /**
     * 新增
     *
     * @throws SQLException 操作数据出错
     */
    @Ajax
    public String add() throws SQLException {
        //开启事务
        getJdo().beginTrans();
        // The bill and its one budget detail are written in the same transaction. The detail is
        // linked by the returned id and starts unreimbursed (is_rm "0"). The id is returned to the
        // Ajax caller.
        String accounting_id = getAccountingService().addOrUpdate(getBizObjectFromMap("accounting"));
        BizObject project_budget = getBizObjectFromMap("re_project_budget_pj");
        project_budget.set("is_rm", "0");
        project_budget.set("accounting_id", accounting_id);
        getProjectBudgetService().addOrUpdateProjectBudget(project_budget);
        //提交事务
        getJdo().commit();
        return accounting_id;
    }

    public void showAdd() throws SQLException {
        // detailId may be blank or unknown. In that case an empty detail is used, so the edit page
        // always gets a budget object.
        BizObject budget = getProjectBudgetService().getById(getParameter("detailId"));
        if (budget == null) {
            budget = new BizObject("re_project_budget_pj");
        }
        // A blank budget_class defaults to "0". This applies both to new details and to stored
        // ones with no class.
        if (StringUtils.isBlank(budget.getString("budget_class"))) {
            budget.set("budget_class", "0");
        }
        _request.setAttribute("budget", budget);
        _nextUrl = "/template/basic/accounting/detail_edit.jsp";
    }

    /**
     * 删除明细
     *
     * @throws SQLException 操作数据出错
     */
    public void deleteDetail() throws SQLException {
        getJdo().beginTrans();
        // Both the detail id and the owning bill id are passed to the service.
        getAccountingService().deleteDetail(getParameter("detailId"), getParameter("objId"));
        //提交事务
        getJdo().commit();
        _tipInfo = "删除记账内容成功！";
        _request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.accounting.AccountingActionHandler.list");
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    /**
     * 记账信息查看
     *
     * @throws SQLException 数据获取异常
     */
    public void view() throws SQLException {
        pushLocation("记账列表", "/basic.accounting.AccountingActionHandler.list");
        pushLocation("记账信息", "/basic.accounting.AccountingActionHandler.view?objId=" + _objId + "&detailId=" + getParameter("detailId"));
        String detailId = getParameter("detailId");
        String objId = getParameter("objId");
        // With an objId, the whole bill is shown with all its details. Without one, a single
        // budget detail is shown inside its project's breadcrumb path and project view page.
        if (StringUtils.isNotBlank(objId)) {
            _request.setAttribute("obj", getById(_objId));
            List<BizObject> objList = getProjectBudgetService().queryBudgetsByAccountingId(_objId);
            _request.setAttribute("objList", objList);
            _nextUrl = "/template/basic/accounting/accounting_view.jsp";
        } else {
            BizObject budget = getProjectBudgetService().getById(detailId);
            pushLocation("项目列表", "/project.ProjectActionHandler.listProject");
            // The project id is passed both as objId and as bill_id to the project budget pages.
            pushLocation("项目预算", "/project.ProjectBudgetActionHandler.listProjectBudget?objId=" + budget.getString("project_id") + "&bill_id=" + budget.getString("project_id"));
            pushLocation("项目预算查看", "/project.ProjectBudgetActionHandler.view?objId=" + budget.getString("project_id") + "&p_budgetId=" + detailId + "&bill_id=" + budget.getString("project_id"), "");
            _request.setAttribute("obj", getProjectService().getById(budget.getString("project_id")));
            _request.setAttribute("budget", budget);
            _nextUrl = "/template/project/projectbudget/view.jsp";
        }
    }

    public void showRm() throws SQLException {
        pushLocation("记账列表", "/basic.accounting.AccountingActionHandler.list");
        pushLocation("记账信息", "/basic.accounting.AccountingActionHandler.showRm?detailId=" + getParameter("detailId"));
        _request.setAttribute("budget", getProjectBudgetService().getById(getParameter("detailId")));
        _nextUrl = "/template/basic/accounting/rm_edit.jsp";
    }

    public void rm() throws SQLException {
        // Marks the submitted detail as reimbursed. rm_date is stamped with the current time and
        // is_rm is set to "1", the opposite of the "0" set in add. The row is written directly
        // through getJdo() rather than through a service.
        BizObject biz = getBizObjectFromMap("re_project_budget_pj");
        getJdo().beginTrans();
        biz.set("rm_date", new Date());
        biz.set("is_rm", "1");
        getJdo().update(biz);
        getJdo().commit();
        clearQueryParam();
        _tipInfo = "报销记账成功！";
        _request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.accounting.AccountingActionHandler.list");
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    /**
     * 是否需要审核
     */
    private String getIsAudit() throws SQLException {
        // The pick list must hold exactly one entry, and that entry's id is the flag. Zero or
        // several entries throw instead of guessing.
        List<BizObject> list = SystemKit.getCachePickList("is_audit");
        if (list.size() != 1) {
            throw new ErrorException("审核标志设置错误,请联系系统管理员!");
        }
        return list.get(0).getId();
    }

    private boolean validateFlowId(String flow_id) throws SQLException {
        String is_audit = getIsAudit();
        // Returns false only when auditing is on ("1") and no flow is chosen. For example,
        // is_audit "0" with flow_id "" returns true, and is_audit "1" with flow_id "" returns
        // false.
        if (is_audit.equals("1") && StringUtils.isBlank(flow_id)) {
            return false;
        }
        return true;
    }

    /**
     * 申请
     *
     * @throws java.sql.SQLException
     */
    public void refer() throws SQLException {
        getJdo().beginTrans();
        BizObject accounting = getBizObjectFromMap("accounting");
        // Status "1" is set before saving. afterAuditPass later sets "2" and afterCancel sets "3".
        accounting.set("status", "1");
        if (!validateFlowId(accounting.getString("flow_id"))) {
            throw new ErrorException("流程不能为空,请重新操作!");
        }
        getAccountingService().addOrUpdate(accounting);
        //提交流程
        if (StringUtils.isNotBlank(accounting.getString("flow_id"))) {
            getWorkFlowEngineService().startWorkFlow(accounting.getId(), accounting.getString("no"), "accounting",
                    accounting.getString("flow_id"), ActionHandler.currentEmployee().getEmployee().getId(), accounting.getString("importance"));
        }
        getJdo().commit();
        _tipInfo = "提交记账单成功！";
        _request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=basic.accounting.AccountingActionHandler.list");
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    public void backSave() throws SQLException {
        // 开始事务
        getJdo().beginTrans();

        BizObject accounting = getBizObjectFromMap("accounting");
        // 添加或者更新记账单
        _objId = getAccountingService().addOrUpdate(accounting);

        // 提交事务
        getJdo().commit();

        _tipInfo = "保存记账内容成功！";
        // Goes back to the audit page of the same job, not to show, so the user can keep
        // processing the job.
        _request.setAttribute("nextUrl", "/basic.accounting.AccountingActionHandler.showJob?job_id=" + getParameter("job_id"));
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }


    /**
     * 根据流程对指定job的业务对象进行处理
     *
     * @throws java.sql.SQLException 数据库操作出错
     */
    public void dispose() throws SQLException {
        // 开始事务
        getJdo().beginTrans();

        // dispose and back differ only in this flag: "1" here and "0" in back. Both pass the
        // reviewer's idea text from job_fl$idea.
        getWorkFlowEngineService().engineWorkFlow(getParameter("job_id"), "1", getParameter("job_fl$idea"));

        // 提交事务
        getJdo().commit();

        _tipInfo = "成功处理！";
        _request.setAttribute("nextUrl", "/workflow.JobActionHandler.listReturnMyToDo?objId=" + getParameter("job_id"));
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    /**
     * back : 退回
     *
     * @throws SQLException 数据获取异常
     */
    public void back() throws SQLException {
        // 开始事务
        getJdo().beginTrans();

        getWorkFlowEngineService().engineWorkFlow(getParameter("job_id"), "0", getParameter("job_fl$idea"));

        // 提交事务
        getJdo().commit();

        _tipInfo = "成功处理！";
        _request.setAttribute("nextUrl", "/workflow.JobActionHandler.listReturnMyToDo?objId=" + getParameter("job_id"));
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    /**
     * redo : 重新提交
     *
     * @throws SQLException 数据获取异常
     */
    public void redo() throws SQLException {
        //开启事务
        getJdo().beginTrans();

        // Resubmits the job and passes the bill's importance from the form along with the idea
        // text.
        getWorkFlowEngineService().redo(getParameter("job_id"), getParameter("job_fl$idea"),
                getParameter("accounting$importance"));

        // 提交事务
        getJdo().commit();

        _tipInfo = "成功提交！";
        _request.setAttribute("nextUrl", "/workflow.JobActionHandler.listReturnMyToDo?objId=" + getParameter("job_id"));
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;

    }

    /**
     * cancel : 关闭工作流
     *
     * @throws SQLException 数据获取异常
     */
    public void cancel() throws SQLException {
        getJdo().beginTrans();
        getWorkFlowEngineService().cancelWorkFlow(getParameter("job_id"), getParameter("job_fl$idea"));
        getJdo().commit();
        _tipInfo = "关闭成功！";
        // Unlike dispose, back and redo, this redirect goes through /GeneralHandleSvt.
        _request.setAttribute("nextUrl", "/GeneralHandleSvt?reqType=workflow.JobActionHandler.listReturnMyToDo" + "&objId=" + getParameter("job_id"));
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterAuditPass(String billId) throws SQLException {
        // Workflow callback for a passed audit. It reloads the bill and has the service store
        // status "2". The deny, reject, start and redo callbacks below leave the bill unchanged.
        BizObject accounting = (BizObject) getById(billId);
        getAccountingService().update(accounting, "2");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterAuditDeny(String billId) throws SQLException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterCancel(String billId) throws SQLException {
        // Workflow callback for a cancelled flow, which stores status "3" on the bill.
        BizObject accounting = (BizObject) getById(billId);
        getAccountingService().update(accounting, "3");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterReject(String billId) throws SQLException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeStart(String billId) throws SQLException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterRedo(String billId) throws SQLException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T extends Serializable> T getById(String billId) throws SQLException {
        // The generic return type is inferred at the call site. Callers here cast the result to
        // BizObject.
        return getAccountingService().getById(billId);
    }//----------------- 当前登陆人的待办事宜 -------------------

    @Override
    public void showJob() throws SQLException {
        //根据当前用户得到相应类型
        String type = getWorkFlowEngineService().showJob(getParameter("job_id"));
        BizObject bill = (BizObject) getWorkFlowEngineService().getBill(getParameter("job_id"));
        _request.setAttribute("obj", bill);
        // Detail rows, idea history and the is_audit flag are loaded so the audit page shows the
        // same data as the edit page.
        List<BizObject> objList = getProjectBudgetService().queryBudgetsByAccountingId(bill.getId());
        _request.setAttribute("objList", objList);
        _request.setAttribute("job_id", getParameter("job_id"));
        _request.setAttribute("ideaList", getWorkFlowEngineService().getAllJobIdeaList(getParameter("job_id")));
        _request.setAttribute("type", type);
        _request.setAttribute("is_audit", getIsAudit());
        _nextUrl = "/template/basic/accounting/accounting_audit.jsp";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void doView() throws SQLException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toDoView() throws SQLException {

    }

    /**
     * @return 返回 projectService。
     */
    public ProjectService getProjectService() {
        // Each getter looks up its bean by name in the web application context once per handler
        // instance. A missing bean fails on first use.
        if (projectService == null) {
            projectService = (ProjectService) WebApplicationContextUtils.getWebApplicationContext(_context).getBean(
                    "projectService");
        }
        return projectService;
    }

    /**
     * @return 返回 workFlowEngineService。
     */
    public WorkFlowEngineService getWorkFlowEngineService() {
        if (workFlowEngineService == null) {
            workFlowEngineService = (WorkFlowEngineService) WebApplicationContextUtils.getWebApplicationContext(_context).getBean(
                    "workFlowEngineService");
        }
        return workFlowEngineService;
    }

    public AccountingService getAccountingService() {
        if (accountingService == null) {
            accountingService = (AccountingService) WebApplicationContextUtils.getWebApplicationContext(_context)
                    .getBean("accountingService");
        }
        return accountingService;
    }

    public ProjectBudgetService getProjectBudgetService() {
        if (projectBudgetService == null) {
            projectBudgetService = (ProjectBudgetService) WebApplicationContextUtils.getWebApplicationContext(_context)
                    .getBean("projectBudgetService");
        }
        return projectBudgetService;
    }

}
