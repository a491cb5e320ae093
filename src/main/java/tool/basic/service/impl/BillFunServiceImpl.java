/*
 * Links bills to functions in basic.re_bill_function and finds the bills the current employee may
 * use for a function. addBillFun calls validateExsit first, so a bill and function pair is
 * inserted only when no matching row is found. queryBillIdsByFunId joins the bill-role,
 * role-function and role-user tables and binds the current employee's id. Statements made on the
 * session's connection are closed in finally blocks, while the connection itself stays open.
 */
package tool.basic.service.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.BillFunService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class BillFunServiceImpl implements BillFunService {

	@Override
	public void addBillFun(String bill_id, String fun_id, String bill_type)
			throws SQLException {
		// Check-then-insert: the pair is written only when the query finds no existing row.
		if (!this.validateExsit(bill_id, fun_id)) {
			BizObject biz = new BizObject("re_bill_function");
			biz.set("bill_id", bill_id);
			biz.set("function_id", fun_id);
			biz.set("bill_type", bill_type);
			ActionHandler.currentSession().addOrUpdate(biz);
		}
	}

	@Override
	public void deleteBillFun(String bill_id, String fun_id) throws SQLException {
		StringBuilder sql = new StringBuilder("delete from ");
		sql.append("basic.re_bill_function").append(" where bill_id=? and function_id=?");
		// The statement is closed in finally even if executeUpdate throws; the connection belongs
		// to the session and is not closed.
		PreparedStatement ps = ActionHandler.currentSession().getCon().prepareStatement(sql.toString());
		try {
			ps.setString(1, bill_id);
			ps.setString(2, fun_id);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	@Override
	public boolean validateExsit(String bill_id, String fun_id)
			throws SQLException {
		// The ids are bound as positional parameters in the order bill_id, function_id.
		List<BizObject> list = QueryFactory.executeQuerySQL("select * from basic.re_bill_function where bill_id=? and function_id=?",
				new Object[] { bill_id, fun_id });
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public String[] queryBillIdsByFunId(String fun_id, String bill_type) throws SQLException {
		StringBuilder sql = new StringBuilder("select br.bill_id bill_id from basic.re_bill_role br ,basic.re_b_role_function rf ,basic.re_b_role_user ru where ");
		// A bill matches only when one role links it to the user and to the function. A bill
		// reachable through two such roles appears twice.
		sql.append("br.b_role_id=ru.b_role_id and br.b_role_id=rf.b_role_id and br.bill_type=? and ru.user_id=? and rf.function_id=?");
		List<String> list = new ArrayList<String>();
		PreparedStatement ps = ActionHandler.currentSession().getCon().prepareStatement(sql.toString());
		try {
			ps.setString(1, bill_type);
			ps.setString(2, ActionHandler.currentEmployee().getEmployee().getId());
			ps.setString(3, fun_id);
			ResultSet rs = ps.executeQuery();
			try {
				while (rs.next()) {
					String billId = rs.getString("bill_id");
					// A null bill_id becomes "", so the returned array never holds null.
					list.add(billId == null ? "" : billId);
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
		// Copies the list into an array. When no rows match, the result is an empty array, not
		// null.
		String[] billIds = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			billIds[i] = list.get(i);
		}
		return billIds;
	}
}
