/*
 * Stores and queries flow cases in flow_case_fl, one record per run of a flow on a bill. The
 * status column holds the current point id while the case runs, and a final status when it ends.
 * Writes go through the request's ActionHandler session. Queries build filters on bill_id or
 * flow_id with values passed through StringEscapeUtils.escapeSql.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.FlowContext;
import tool.workflow.ReturnMsg;
import tool.workflow.service.FlowCaseService;

public class FlowCaseServiceImpl implements FlowCaseService {
	
	Logger logger = Logger.getLogger(FlowCaseServiceImpl.class);

	@Override
	public String addFlowCase( String name, String billId, String billType,
			String flowId, String userId, String deptId, String pointId, String importance ) throws SQLException {
		// The status starts as the entry point id and the start date is the current time. The
		// returned id is the one the record holds after the session saves it.
		BizObject flowCase = new BizObject( "flow_case_fl" );
		flowCase.set( "name", name );
		flowCase.set( "flow_id", flowId );
		flowCase.set( "bill_id", billId );
		flowCase.set( "bill_type", billType );
		flowCase.set( "start_user_id", userId );
		flowCase.set( "start_dept_id", deptId );
		flowCase.set( "start_date", new Date() );
		flowCase.set( "important", importance );
		flowCase.set( "status", pointId );	
		ActionHandler.currentSession().addOrUpdate( flowCase );
		return flowCase.getId();
	}

	@Override
	public void endFlowCase( String id, String status ) throws SQLException {
		// Only the id, status and end_date are set, so the record is addressed by id alone.
		BizObject flowCase = new BizObject("flow_case_fl");
		flowCase.setID(id);
		flowCase.set( "status", status );	
		flowCase.set("end_date", new Date());
		ActionHandler.currentSession().addOrUpdate(flowCase);
	}

	@Override
	public void updateFlowCase( String id, String pointId )
			throws SQLException {
		// Moves a running case to another point by writing that point's id into status.
		BizObject flowCase = new BizObject("flow_case_fl");
		flowCase.setID(id);
		flowCase.set( "status", pointId );
		ActionHandler.currentSession().addOrUpdate(flowCase);

	}

	@Override
	public <T extends Serializable> void updateFlowCase( T flowCase ) throws SQLException {
		// Validate.notNull throws IllegalArgumentException with the WFCODE_0005 message when given
		// null. A non-BizObject argument fails the cast.
		Validate.notNull( flowCase, ReturnMsg.WFCODE_0005.getMsg() );
		BizObject biz = (BizObject) flowCase;
		ActionHandler.currentSession().update( biz );		
	}
	
	@Override
	public boolean isAllAuditedByBillId(String billId) throws SQLException {
		QueryFactory qf = new QueryFactory( "flow_case_fl" );
		// A case is still open when its status is neither FLOWCASE_STATUS_CANCEL nor
		// FLOWCASE_STATUS_END. For example, a bill with one ended case and one case sitting at a
		// point returns false. A bill with no cases returns true.
		qf.setHardcoreFilter( "bill_id='" + StringEscapeUtils.escapeSql( billId ) + "' and status not in ('" + FlowContext.FLOWCASE_STATUS_CANCEL + "','" + FlowContext.FLOWCASE_STATUS_END + "')" );
		List<BizObject> list = qf.query();
		if( list != null && list.size() > 0 ) {
			return false;
		}
		return true;
	}
	
	@Override
	public int getFlowCaseCntByBillId(String billId) throws SQLException {
		
		//获取FlowCase
		QueryFactory qf = new QueryFactory( "flow_case_fl" );
		// Counts every case of the bill, including ended and cancelled ones.
		qf.setHardcoreFilter( "bill_id='" + StringEscapeUtils.escapeSql( billId ) + "'" );
		return qf.query().size();
	}
	
	@Override
	public String queryFlowCaseIdByBillIdForNew( String billId ) throws SQLException{
		QueryFactory qf = new QueryFactory( "flow_case_fl" );
		qf.setHardcoreFilter( "bill_id='" + StringEscapeUtils.escapeSql( billId ) + "'" );
		// Newest case first, so the first element is the latest start. The result is an empty
		// string when the bill has none.
		qf.setOrderBy("start_date desc");

		List<BizObject> list = qf.query();
		if( list != null && list.size() > 0 ) {
			return list.get(0).getId();
		}
		
		return "";
	}
	
	@Override
	public BizObject queryFlowCaseByBillIdForNew( String billId ) throws SQLException{
		QueryFactory qf = new QueryFactory( "flow_case_fl" );
		qf.setHardcoreFilter( "bill_id='" + StringEscapeUtils.escapeSql( billId ) + "'" );
        qf.setOrderBy("start_date desc");
		List<BizObject> list = qf.query();
		// Same ordering as queryFlowCaseIdByBillIdForNew, but returns the whole record, or null
		// when there is no case.
		if( list != null && list.size() > 0 ) {
			return list.get(0);
		}
		
		return null;
	}
	

	@Override
	public boolean validateExsitFlowCaseByFlowId( String flowId ) throws SQLException {
		QueryFactory qf = new QueryFactory( "flow_case_fl" );
		qf.setHardcoreFilter( "flow_id='" + StringEscapeUtils.escapeSql( flowId ) + "'" );
		List list = qf.query();
		
		// True when any case, in any status, references the flow.
		if( list.size() > 0 ) {
			return true;
		}
		
		return false;
	}

}
