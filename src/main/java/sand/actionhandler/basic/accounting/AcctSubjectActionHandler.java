/*
 * Serves listing, showing, saving and deleting of accounting subject categories (acct_subject).
 * Each write runs in its own transaction on getJdo(). After the commit it removes the
 * "acct_subject" cache, so cached lists of categories are reloaded. Services come from the Spring
 * web context on first use.
 */
package sand.actionhandler.basic.accounting;

import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.SystemKit;

import tool.basic.service.AcctSubjectService;

public class AcctSubjectActionHandler extends ActionHandler {
    private AcctSubjectService acctSubjectService;

    public AcctSubjectActionHandler(HttpServletRequest req, HttpServletResponse res) {
        super(req, res);
        _objType = "acct_subject";//业务对象类型
        _moduleId = "basic";//业务模块名称
    }

    public void list() throws SQLException, ServletException {
        pushLocation("记账类别设置列表", "/basic.accounting.AcctSubjectActionHandler.list");
        StringBuilder sql = new StringBuilder("");
        // When isvalid is "1", the list is limited to rows whose isvalid is '1' or null, so a null
        // value counts as valid. Any other value lists all rows.
        if (getParameter("isvalid").equals("1")) {
            sql.append("(isvalid='").append("1").append("' or isvalid is null)");
        }
        // The filter is set only when a condition was built, so an empty string is never passed as
        // a filter.
        if (StringUtils.isNotBlank(sql.toString())) {
            super.setHardcoreFilter(sql.toString());
        }
        super.listObj();
        _nextUrl = "/template/basic/accounting/list.jsp";
    }

    public void show() throws SQLException {
        pushLocation("记账类别设置", "/basic.accounting.AcctSubjectActionHandler.show?objId=" + _objId);
        _request.setAttribute("obj", getAcctSubjectService().getById(_objId));
        _nextUrl = "/template/basic/accounting/edit.jsp";
    }

    public void save() throws SQLException {
        getJdo().beginTrans();
        String id = getAcctSubjectService().addOrUpdate(getBizObjectFromMap("acct_subject"));
        getJdo().commit();
        // The cache is dropped only after a successful commit. An exception from the service skips
        // the removal.
        SystemKit.removeCache("acct_subject");
        _tipInfo = "保存科目类别成功！";
        _request.setAttribute("nextUrl", "/basic.accounting.AcctSubjectActionHandler.show?objId=" + id);
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    public void delete() throws SQLException {
        getJdo().beginTrans();
        getAcctSubjectService().delete(_objId);
        getJdo().commit();
        SystemKit.removeCache("acct_subject");
        _tipInfo = "删除科目类别成功！";
        _request.setAttribute("nextUrl", "/basic.accounting.AcctSubjectActionHandler.list");
        _request.setAttribute("msg_type", "SUCCESS");
        _nextUrl = _msgUrl;
    }

    /**
     * The service is resolved lazily by bean name and kept for the lifetime of this handler
     * instance.
     */
    public AcctSubjectService getAcctSubjectService() {
        if (acctSubjectService == null) {
            acctSubjectService = (AcctSubjectService) WebApplicationContextUtils.getWebApplicationContext(_context)
                    .getBean("acctSubjectService");
        }
        return acctSubjectService;
    }

}
