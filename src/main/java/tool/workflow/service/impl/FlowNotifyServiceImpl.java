/*
 * Manages flow_notify_fl rows, each naming a user to notify for a flow and a notify type. Reads
 * turn rows into user objects or add display text. Writes retarget caller-supplied BizObjects to
 * flow_notify_fl and save or delete them through the ActionHandler session.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringEscapeUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.UserService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.FlowContextEnum;
import tool.workflow.service.FlowNotifyService;

public class FlowNotifyServiceImpl implements FlowNotifyService {

	@Resource( name = "userService" )
	private UserService userService;
	
	@Override
	public List<BizObject> getNotifyUsersListByFlowId( String flowId, String notifyType ) throws SQLException {
		// The filter holds both values escaped with escapeSql.
		StringBuilder sql = new StringBuilder( "flow_id='" );
		sql.append( StringEscapeUtils.escapeSql( flowId ) );
		sql.append( "' and notify_type='" );
		sql.append( StringEscapeUtils.escapeSql( notifyType ) );
		sql.append( "'" );
		QueryFactory qf = new QueryFactory( "flow_notify_fl" );
		qf.setHardcoreFilter( sql.toString() );
		List<BizObject> notifys = qf.query();
		List<BizObject> users = new ArrayList<BizObject>();
		// Each notify row contributes the user object referenced by notify_user_id. Rows naming
		// the same user give repeated entries.
		for( BizObject biz : notifys ){
			users.add( biz.getBizObj( "notify_user_id" ) );
		}
		return users;
	}

	@Override
	public List<BizObject> queryNotifysByFlowId( String flowId ) throws SQLException {
		QueryFactory qf = new QueryFactory( "flow_notify_fl" );
		qf.setHardcoreFilter( "flow_id='" + StringEscapeUtils.escapeSql( flowId ) + "'");
		List<BizObject> list = qf.query();
		for( BizObject biz : list ) {
			setText( biz );
		}
		return list;
	}
	
	@Override
	public void addOrUpdateNotifys( String flowId, List usersList, String notify_type ) throws SQLException {
		// The raw list is treated as BizObjects. Each gets the flow id and type, then is saved
		// with addOrUpdate, which updates records that carry an id.
		List<BizObject> notifys = usersList;
		for( BizObject biz : notifys ) {
			biz.set( "flow_id", flowId );
			biz.set( "notify_type", notify_type );
			ActionHandler.currentSession().addOrUpdate( biz );
		}
	}
	
	@Override
	public <T extends Serializable> void addOrUpdateNotify( T notify, String notify_type ) throws SQLException {
		BizObject biz = (BizObject)notify;
		// Resetting the object type lets a BizObject of another type be saved as a notify row.
		biz.resetObjType( "flow_notify_fl" );
		biz.set( "notify_type", notify_type );
		ActionHandler.currentSession().addOrUpdate( biz );
	}
	
	@Override
	public void delete( String id ) throws SQLException {
		BizObject biz = new BizObject( "flow_notify_fl" );
		biz.setID( id );
		ActionHandler.currentSession().delete( biz );
	}

	@Override
	public <T extends Serializable> void deletes( List<T> notifys ) throws SQLException {
		List<BizObject> list = (List<BizObject>)notifys;
		for( BizObject biz : list ) {
			// Retargets each object to flow_notify_fl so the delete acts on notify rows.
			biz.resetObjType( "flow_notify_fl" );
			ActionHandler.currentSession().delete( biz );
		}
	}

	@Override
	public void deletes( String flowId ) throws SQLException {
		BizObject biz = new BizObject( "flow_notify_fl" );
		biz.set( "flow_id", flowId );
		ActionHandler.currentSession().delete( biz );
	}
	
	public void setText( BizObject biz ) throws SQLException {
		// The username comes from userService. The type text comes from FlowContextEnum under the
		// key "FLOWNOTIFY_TYPE_" plus notify_type, so a type of "1" looks up FLOWNOTIFY_TYPE_1.
		biz.set( "notify_user_id_text", ((BizObject)userService.getById( biz.getString("notify_user_id"))).getString("username"));
		biz.set( "notify_type_text", FlowContextEnum.getFlowContextReturnMsgEnum( "FLOWNOTIFY_TYPE_"+ biz.getString("notify_type") ).getMsg() );
	}

}
