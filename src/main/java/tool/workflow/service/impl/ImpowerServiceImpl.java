/*
 * Finds the users who have delegated approval to a given user. It queries impower rows that name
 * that user as authorized and carry the active impower status, then returns their user_id values
 * in query order.
 */
package tool.workflow.service.impl;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.FlowContext;
import tool.workflow.service.ImpowerService;

public class ImpowerServiceImpl implements ImpowerService {

	@Override
	public String[] queryImpowerUseridsByAuthorizedUserId(String authorizedUserId, String billType) throws SQLException {
		BizObject impower = new BizObject(TABLE_NAME);
		impower.set("authorized_user_id", authorizedUserId);
		impower.set("status", FlowContext.IMPOWER_STATUS_IMPOWER);
		// A row with a blank bill type authorizes every bill type.
		if (StringUtils.isNotBlank(billType)) {
			// When billType is blank the filter is dropped, so rows of every type match.
			impower.set("bill_type", new String[] { billType, "is null", "" });
		}
		List<BizObject> list = new QueryFactory(impower).query(impower);
		String[] ids = new String[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).getString("user_id");
		}
		return ids;
	}
}
