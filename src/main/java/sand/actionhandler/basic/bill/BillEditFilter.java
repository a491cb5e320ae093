/*
 * Decides whether the current user may perform one function (_funId) on the bill named by the
 * request's bill_id parameter, and throws PermissionException when not. doFilter tries three
 * grants in turn: a bill role the user holds that carries the function, then a function attached
 * to the bill itself, then the employee's own rights. Services come lazily from the Spring web
 * context and are cached on the filter instance.
 */
package sand.actionhandler.basic.bill;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.actionhandler.system.MethodFilter;
import sand.depot.business.system.Employee;
import sand.depot.tool.system.PermissionException;

import tool.basic.service.BRoleFunService;
import tool.basic.service.BRoleService;
import tool.basic.service.BillFunService;
import tool.basic.service.RoleUserService;

public class BillEditFilter implements MethodFilter {

	/**
	 * Function id being checked; it stays empty when the no-argument constructor is used.
	 */
	String _funId = "";

	private RoleUserService roleUserService;

	private BRoleService bRoleService;

	private BRoleFunService bRoleFunService;

	private BillFunService billFunService;

	public BillEditFilter() {
	}

	public BillEditFilter(String funId) {
		super();
		this._funId = funId;
	}

	Logger logger = Logger.getLogger(BillEditFilter.class);

	/**
	 * Set at the start of doFilter and read by validateCanDo, so validateCanDo depends on doFilter
	 * having run first.
	 */
	protected Employee _employee = null;

	@Override
	public void doFilter() throws SQLException {
		_employee = getCurEmployee();
		System.out.println("功能点:" + _funId);
		String bill_id = ActionHandler.currentActionHandler().getParameter("bill_id");
		// Role ids linked to the bill are paired with the current employee's id, which yields the
		// role ids the permission lookup is asked about.
		String[] roles = getBRoleService().queryRoleIdsByBillId(bill_id);
		String[] role_ids = getRoleUserService().queryRolesByRoleIdsWithUserId(roles,
				ActionHandler.currentEmployee().getEmployee().getId());
		// bill role permission first, then bill function, then the employee's own rights
		boolean b = getBRoleFunService().validateExsitBRoleFun(_funId, role_ids);
		// This check runs only when no bill role granted the function.
		if (!b) {
			b = getBillFunService().validateExsit(bill_id, _funId);
		}
		if (!b) {
			// This is the final check, and it either throws or returns. If doFilter returns
			// normally, access is granted.
			validateCanDo(_funId);
		}
		logger.info("恭喜您有权限进入操作！" + _funId);
	}

	/**
	 * A null employee means there is no session or no employee attribute, and it is refused the
	 * same way as a failed canDo.
	 */
	protected void validateCanDo(String funcId) {
		if (_employee == null) {
			throw new PermissionException("对不起,您没有权限");
		} else if (_employee != null && !_employee.canDo(funcId)) {
			logger.info("why " + ActionHandler.currentEmployee().getEmployee().getString("username") + " can't " + funcId);
			throw new PermissionException("对不起,您没有权限 " + funcId);
		}
	}

	/**
	 * getSession(false) never creates a session, so an anonymous request yields null. The
	 * "employee" attribute is preferred, with "employee2" as the fallback, and the cast fails if
	 * the attribute holds another type.
	 */
	protected Employee getCurEmployee() {
		Employee employee = null;
		if (ActionHandler.currentRequest().getSession(false) == null) {
			return null;
		}
		Object userObj = ActionHandler.currentRequest().getSession(false).getAttribute("employee");
		if (userObj == null) {
			userObj = ActionHandler.currentRequest().getSession(false).getAttribute("employee2");
		}
		employee = (Employee) userObj;
		return employee;
	}

	/**
	 * Fetched on first use and reused for the life of this filter; the same pattern applies to the
	 * other service getters.
	 */
	public RoleUserService getRoleUserService() {
		if (roleUserService == null) {
			roleUserService = (RoleUserService) WebApplicationContextUtils
					.getWebApplicationContext(ActionHandler._context).getBean("roleUserService");
		}
		return roleUserService;
	}

	public BRoleService getBRoleService() {
		if (bRoleService == null) {
			bRoleService = (BRoleService) WebApplicationContextUtils.getWebApplicationContext(ActionHandler._context)
					.getBean("bRoleService");
		}
		return bRoleService;
	}

	public BRoleFunService getBRoleFunService() {
		if (bRoleFunService == null) {
			bRoleFunService = (BRoleFunService) WebApplicationContextUtils
					.getWebApplicationContext(ActionHandler._context).getBean("bRoleFunService");
		}
		return bRoleFunService;
	}

	public BillFunService getBillFunService() {
		if (billFunService == null) {
			billFunService = (BillFunService) WebApplicationContextUtils
					.getWebApplicationContext(ActionHandler._context).getBean("billFunService");
		}
		return billFunService;
	}

}
