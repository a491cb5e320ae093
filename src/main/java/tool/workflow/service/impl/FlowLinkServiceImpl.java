/*
 * Maintains the links between points of a flow. A live link has enable set and an empty prepare.
 * While the flow is enabled, additions get prepare "1" and deletions get prepare "2". Runtime
 * routing (getUseNextPoint, getUsePrePoints, getPrePoints) sees only live links. The flow-wide
 * queries and the reachability walk also accept FlowContext.PREPARE_ADD. disposePrepare commits
 * the staged edits, and validateLink uses the reachability walk to reject cycles.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ErrorException;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.FlowContext;
import tool.workflow.ReturnMsg;
import tool.workflow.service.ConditionService;
import tool.workflow.service.FlowLinkService;
import tool.workflow.service.FlowService;
import tool.workflow.service.PointService;

public class FlowLinkServiceImpl implements FlowLinkService {
	
	/**
	 * Injected by bean name: flowService supplies the flow's enable flag, conditionService
	 * evaluates and commits link conditions, and pointService resolves point names for display.
	 */
	@Resource( name = "flowService" )
	private FlowService flowService;
	@Resource( name = "conditionService" )
	private ConditionService conditionService;
	@Resource( name = "pointService" )
	private PointService pointService;

	@Override
	public List<BizObject> getUseNextPoint( String prePointId, String billId ) throws SQLException {
		// getCurFlowLinkByPrePointId returns null when the point has no live outgoing links, hence
		// the null check. For example, with two outgoing links of which only one has conditions
		// true for the bill, the result holds one point.
		List<BizObject> curFlowLinkList = getCurFlowLinkByPrePointId( prePointId );
		List<BizObject> list = new ArrayList<BizObject>();
		if( curFlowLinkList != null ) {
			for( BizObject biz : curFlowLinkList ) {
				if( conditionService.validateConditionsByFlowLinkId( 
						biz.getId(),
						billId ) ) {								
					list.add( biz.getBizObj("next_point_id") );		
				}
			}
		}
		return list;
	}
	
	@Override
	public List<BizObject> getPrePoints( String pointId ) throws SQLException {
		// Unlike getUsePrePoints, every live incoming link counts, whatever its conditions.
		List<BizObject> curFlowLinkList = getFlowLinksByNextPointId( pointId );
		List<BizObject> list = new ArrayList<BizObject>();
		if( curFlowLinkList != null ) {
			for( BizObject biz : curFlowLinkList ) {
				list.add( biz.getBizObj( "pre_point_id" ) );
			}
		}
		return list;
	}
	
	@Override
	public List<BizObject> getUsePrePoints( String pointId, String billId ) throws SQLException {
		// Each live incoming link adds its pre point only when conditionService accepts the link's
		// conditions for the bill.
		List<BizObject> curFlowLinkList = getFlowLinksByNextPointId( pointId );
		List<BizObject> list = new ArrayList<BizObject>();
		if( curFlowLinkList != null ) {
			for( BizObject biz : curFlowLinkList ) {
				if( conditionService.validateConditionsByFlowLinkId( 
						biz.getId(),
						billId ) )
				list.add( biz.getBizObj( "pre_point_id" ) );
			}
		}
		return list;
	}

	@Override
	public <T extends Serializable> List<String> getNextAllPointsWithPrepare( String prePointId, List<T> linksList )
			throws SQLException {
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		// Includes links staged as additions (prepare = PREPARE_ADD) but leaves out links staged
		// for deletion.
		qf.setHardcoreFilter( "pre_point_id='" + StringEscapeUtils.escapeSql( prePointId ) + "' and enable='"+ FlowContext.ENABLE_YES + "' " + 
				"and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD + "')");
		List<BizObject> curFlowLinkList = qf.query();
		List<String> list = new ArrayList<String>();
		// linksList is shared across the whole recursion, so marking a link's record as "1" there
		// stops it being followed twice and ends the walk on cycles. The continue only leaves the
		// inner loop; the check after it skips an already-visited link.
		for( BizObject curFlowLink : curFlowLinkList ) {
			//links already visited are marked with record=1 so cycles are not followed again
			for( BizObject biz : (List<BizObject>)linksList ) {
				if( biz.getId().equals(curFlowLink.getId()) ) {
					if( biz.getString("record").equals( "1" ) ) {
						curFlowLink.set( "record", 1 );
						continue;
					}
					biz.set( "record", 1 );
				}
			}
			if( curFlowLink.getString("record").equals( "1" ) ) {
				continue;
			}
			// The result is every point reachable from prePointId, without duplicates, in
			// depth-first discovery order.
			if( !list.contains(curFlowLink.getString("next_point_id") )) {
				list.add( curFlowLink.getString("next_point_id") );
			}
			if( curFlowLink != null ) {
				// Recurses from the next point with the same linksList, so the visit marks carry
				// through.
				List<String> strs = getNextAllPointsWithPrepare( curFlowLink.getString("next_point_id"), linksList );
				for( String s : strs ) {
					if( !list.contains(s) ) {
						list.add(s);
					}
				}
			}		
		}
		return list;
	}

	@Override
	public List<BizObject> getCurFlowLinkByPrePointId( String pointId )
			throws SQLException {
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		// Live outgoing links only. Returns null instead of an empty list.
		qf.setHardcoreFilter( "pre_point_id='" + StringEscapeUtils.escapeSql( pointId ) + "' and enable='"+ FlowContext.ENABLE_YES + "' and (prepare is null or prepare='')" );
		List<BizObject> list = qf.query();
		if( list != null && list.size() != 0 ) {
			return list;
		}
		return null;
	}
	
	private List<BizObject> getFlowLinksByNextPointId( String pointId ) 
			throws SQLException {
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		// Live incoming links only, with the same null-on-empty rule as
		// getCurFlowLinkByPrePointId.
		qf.setHardcoreFilter( "next_point_id='" + StringEscapeUtils.escapeSql( pointId ) + "' and enable='"+ FlowContext.ENABLE_YES + "' " +
				"and (prepare is null or prepare='')" );
		List<BizObject> list = qf.query();
		if( list != null && list.size() != 0 ) {
			return list;
		}
		return null;
	}

	@Override
	public List<BizObject> getPrePointsByNextPointId( String pointId )
			throws SQLException {
		// Returns an empty list when there are no incoming links, unlike
		// getFlowLinksByNextPointId.
		List<BizObject> prePointsList = new ArrayList<BizObject>();
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		qf.setHardcoreFilter( "next_point_id='" + StringEscapeUtils.escapeSql( pointId ) + "' and enable='"+ FlowContext.ENABLE_YES + "' " +
				" and (prepare is null or prepare='')");
		List<BizObject> list = qf.query();
		for( BizObject biz : list ) {
			prePointsList.add( biz.getBizObj("pre_point_id") );
		}
		return prePointsList;
	}

	@Override
	public List<BizObject> getAllFlowLinksByFlowId( String flowId ) throws SQLException {
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		// All enabled links of the flow, live or staged as additions. validateLink passes this
		// list as the shared visit list.
		qf.setHardcoreFilter( "flow_id='"+ StringEscapeUtils.escapeSql( flowId ) + "' and enable='"+ FlowContext.ENABLE_YES +"' " +
		 "and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD + "')");
		return qf.query();
	}

	@Override
	public List<BizObject> getAllFlowLinksByFlowIdForView( String flowId ) throws SQLException {
		// Adds pre_point_id_text and next_point_id_text to each link for display.
		List<BizObject> list = getAllFlowLinksByFlowId( flowId );
		for( BizObject biz : list ) {
			setText( biz );
		}
		return list;
	}

	@Override
	public String addOrUpdate( String id, String link_name, String flow_Id,
			String pre_point_id, String next_point_id ) throws SQLException {
		BizObject link = new BizObject( TABLE_NAME );
		link.setID( id );
		// A blank id means a new link. It is refused with WFCODE_0004 when a live or staged-added
		// link already joins the same two points. Otherwise it starts enabled.
		if( StringUtils.isBlank( id ) ) {
			//若是新增的话判断是否已存在该连接
			if(  validateExist( pre_point_id, next_point_id ) ) {
				throw new ErrorException( ReturnMsg.WFCODE_0004.getMsg() );
			}
			link.set( "enable", "1" );
		}
		//判断流程是否启用
		BizObject flow = flowService.getById( flow_Id );
		// When the flow's enable is "1", the link is saved with prepare "1", staged until
		// disposePrepare. This applies to updates as well as additions.
		if( flow.getString("enable").equals("1")) {
			link.set( "prepare", "1" );
		}
		link.set( "name", link_name );
		link.set( "flow_id", flow_Id );
		link.set( "pre_point_id", pre_point_id );
		link.set( "next_point_id", next_point_id );
		ActionHandler.currentSession().addOrUpdate( link );
		return link.getId();
	}
	
	@Override
	public <T extends Serializable> String addOrUpdate( T links ) throws SQLException {
		// Same staging rule as the other overload, applied to a caller-built object. No duplicate
		// check is made here.
		BizObject link = (BizObject)links;
		if( StringUtils.isBlank( link.getId() ) ) {
			link.set( "enable" , "1" );
		}
		
		BizObject flow = flowService.getById( link.getString("flow_id") );
		if( flow.getString("enable").equals("1")) {
			link.set( "prepare", "1" );
		}
		ActionHandler.currentSession().addOrUpdate( link );
		
		return link.getId();
	}


	@Override
	public void delete( String id, String flowId ) throws SQLException {
		BizObject flow = flowService.getById( flowId );
		BizObject link = new BizObject( TABLE_NAME );
		link.setID( id );
		// A flow with blank enable has its link removed outright. Otherwise the link is marked
		// prepare "2" and stays live until disposePrepare disables it.
		if( StringUtils.isBlank( flow.getString("enable") ) ) {
			ActionHandler.currentSession().delete( link );
		}else {
			link.set( "prepare", "2" );
			ActionHandler.currentSession().update( link );
		}
		
	}

	@Override
	public void deleteByPointId( String pointId, String enable, String prepare ) throws SQLException {
		// Writes the given enable and prepare values onto every enabled link that starts or ends
		// at the point.
		List<BizObject> list = getAllFlowLinksByPointId( pointId );
		for( BizObject biz : list ) {
			biz.set( "enable", enable );
			biz.set( "prepare", prepare );
			ActionHandler.currentSession().update( biz );
		}
	}
	

	@Override
	public void disposePrepare( String flowId ) throws SQLException {
		// Staged links are committed first. Prepare "2" becomes enable "0", and every staged link
		// gets an empty prepare. For example, a link with prepare "1" becomes live and one with
		// prepare "2" becomes disabled.
		List<BizObject> list = getPrepareFlowLinksByFlowId( flowId );
		for( BizObject biz : list ) {
			if( biz.getString( "prepare" ).equals( "2" ) ) {
				biz.set( "enable", "0" );
			}
			biz.set( "prepare", "" );
			ActionHandler.currentSession().update( biz );
		}
		// Conditions are committed afterwards for every link of the flow, including disabled ones.
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		qf.setHardcoreFilter( "flow_id='"+ StringEscapeUtils.escapeSql( flowId ) + "'" );
		list = qf.query();
		for( BizObject biz : list ) {
			conditionService.disposePrepare( biz.getId() );
		}
	}

	public List<BizObject> getPrepareFlowLinksByFlowId( String flowId ) throws SQLException {
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		// Enabled links with any non-empty prepare value, meaning both staged additions and staged
		// deletions.
		qf.setHardcoreFilter( "flow_id='"+ StringEscapeUtils.escapeSql( flowId ) + "' and enable='"+ FlowContext.ENABLE_YES +"' " +
		"and prepare is not null and prepare!=''");
		return qf.query();
	}
	
	public List<BizObject> getAllFlowLinksByPointId( String pointId ) throws SQLException {
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		// Matches links on either side of the point.
		qf.setHardcoreFilter( "(pre_point_id='"+ StringEscapeUtils.escapeSql( pointId ) + "' or next_point_id='" + StringEscapeUtils.escapeSql( pointId ) + "') and " +
		"enable='"+ FlowContext.ENABLE_YES +"' " );
		return qf.query();
	}
	
	public boolean validateExist( String pre_point_id, String next_point_id ) throws SQLException {
		QueryFactory qf = new QueryFactory( TABLE_NAME );
		// The duplicate check looks only at the two point ids, over live links and staged
		// additions.
		qf.setHardcoreFilter( "pre_point_id='"+ StringEscapeUtils.escapeSql( pre_point_id ) + "' and next_point_id='" + StringEscapeUtils.escapeSql( next_point_id ) + "' "+
		" and enable='"+ FlowContext.ENABLE_YES +"' and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD + "')" );
		List list = qf.query();
		if( list.size() >= 1 ) {
			return true;
		}
		return false;
	}

	@Override
	public boolean validateLink( String pointId, String flowId )
			throws SQLException {
		//首先获取这个节点的下一链接节点，包括了启用节点
		List<String> list = getNextAllPointsWithPrepare( pointId, getAllFlowLinksByFlowId( flowId ) );
		//若此时节点包括了本身
		if( list.contains( pointId )  ) {
			return false;
		}
		//若没有包括此节点继续获取该节点下的所有链接进行验证
		//没有分支时需初始化为true
		boolean b = true;
		for( String s : list ) {
			b =  validateLink( s, flowId );
			if( !b ) {
				return b;
			}
		}
		return true;
	}
	
	public void setText( BizObject biz ) throws SQLException {
		// Looks up both endpoints through pointService and copies their name columns into the
		// *_text fields.
		biz.set( "pre_point_id_text", pointService.getById( biz.getString("pre_point_id")).getString("name"));
		biz.set( "next_point_id_text", pointService.getById( biz.getString("next_point_id")).getString("name"));
	}

}
