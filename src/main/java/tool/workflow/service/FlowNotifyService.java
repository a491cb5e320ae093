/*
 * Declares listing, adding, replacing and deleting a flow's notify rows, with deletion by id, by
 * object list or by flow id.
 */
package tool.workflow.service;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * Users notified at the start or end of a flow: rows of flow_notify_fl.
 */
public interface FlowNotifyService {

	public static final String TABLE_NAME = "flow_notify_fl";

	public List<BizObject> getNotifyUsersListByFlowId( String flowId, String notifyType ) throws SQLException;

	public List<BizObject> queryNotifysByFlowId( String flowId ) throws SQLException;

	/**
	 * usersList is a raw List, so the compiler checks no element type.
	 */
	public void addOrUpdateNotifys( String flowId, List usersList, String notify_type ) throws SQLException;

	public <T extends Serializable> void addOrUpdateNotify( T notify, String notify_type ) throws SQLException;

	public void delete( String id ) throws SQLException;

	/**
	 * deletes is overloaded: a List argument selects this form, and a String flow id selects the
	 * next one.
	 */
	public <T extends Serializable> void deletes( List<T> notifys ) throws SQLException;

	public void deletes( String flowId ) throws SQLException;

}
