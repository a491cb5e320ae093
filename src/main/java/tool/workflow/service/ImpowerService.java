package tool.workflow.service;

import java.sql.SQLException;

/**
 * Users acting for others: rows of impower_fl, where user_id hands its jobs of a bill type to
 * authorized_user_id while status is 1 (FlowContext.IMPOWER_STATUS_*).
 */
public interface ImpowerService {

	public static final String TABLE_NAME = "impower_fl";

	/** Ids of the users who authorized this user for the bill type (blank: any bill type). */
	public String[] queryImpowerUseridsByAuthorizedUserId(String authorizedUserId, String billType) throws SQLException;
}
