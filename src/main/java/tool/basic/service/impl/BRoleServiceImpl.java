/*
 * Keeps re_bill_role links between bills and b_role rows, reading with QueryFactory or raw SQL and
 * writing through the current ActionHandler session. Both general-link queries test for a null
 * bill_id and for an empty one, so links stored either way count as general.
 */
package tool.basic.service.impl;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.BRoleService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class BRoleServiceImpl implements BRoleService {

	@Override
	public List<BizObject> queryGeneralRolesByBillType(String billType) throws SQLException {
		// The bill type is bound as a parameter; the subquery picks the general links of that type
		// and the outer query returns their b_role rows.
		return QueryFactory.executeQuerySQL("select * from basic.b_role where id in (select b_role_id from basic.re_bill_role"
				+ " where bill_type=? and (bill_id is null or bill_id=''))", new Object[] { billType });
	}

	@Override
	public String[] queryRoleIdsByBillId(String billId) throws SQLException {
		// One array entry per link row in query order, so a role linked twice to the bill appears
		// twice.
		List<BizObject> list = new QueryFactory("re_bill_role").query("bill_id", billId);
		String[] ids = new String[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).getString("b_role_id");
		}
		return ids;
	}

	@Override
	public List<BizObject> queryAllGeneralReRoles() throws SQLException {
		QueryFactory qf = new QueryFactory("re_bill_role");
		qf.setHardcoreFilter("(bill_id is null or bill_id='')");
		qf.setOrderBy("bill_type");
		return qf.query();
	}

	@Override
	public String addOrUpdateBillRole(String id, String billId, String billType, String bRoleId) throws SQLException {
		// The row is built from the four arguments alone, without loading any stored row, and its
		// ID is read back after the session call.
		BizObject biz = new BizObject("re_bill_role");
		biz.setID(id);
		biz.set("bill_id", billId);
		biz.set("bill_type", billType);
		biz.set("b_role_id", bRoleId);
		ActionHandler.currentSession().addOrUpdate(biz);
		return biz.getId();
	}

	@Override
	public void deleteBillRoleById(String id) throws SQLException {
		// 空ID不删除:JDO.delete按其它字段匹配第一条
		if (StringUtils.isBlank(id))
			return;
		BizObject biz = new BizObject("re_bill_role");
		biz.setID(id);
		ActionHandler.currentSession().delete(biz);
	}
}
