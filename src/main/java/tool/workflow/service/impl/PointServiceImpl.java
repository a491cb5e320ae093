/*
 * Manages workflow points stored in point_fl, with lookups, validation and edits for one flow.
 * Most queries see only enabled points whose prepare flag is null, empty or PREPARE_ADD, so points
 * marked deleted are hidden. While a flow is enabled, addOrUpdate tags points with prepare "1" and
 * delete tags them with prepare "2" instead of removing them. disposePrepare later turns those
 * tags into real state. Link-based checks and the upstream walk go through flowLinkService, and
 * every write clears three cache keys built from the flow id.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.SystemKit;

import tool.basic.service.RoleService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.FlowContext;
import tool.workflow.FlowContextEnum;
import tool.workflow.ReturnMsg;
import tool.workflow.service.FlowLinkService;
import tool.workflow.service.FlowService;
import tool.workflow.service.PointRoleService;
import tool.workflow.service.PointService;
import tool.workflow.service.PointUserService;

public class PointServiceImpl implements PointService{

	@Resource(name = "flowLinkService")
	private FlowLinkService flowLinkService;
	
	@Resource(name = "flowService")
	private FlowService flowService;
	
	@Resource(name = "pointUserService")
	private PointUserService pointUserService;
	
	@Resource(name = "pointRoleService")
	private PointRoleService pointRoleService;
	
	@Resource(name ="roleService")
	private RoleService roleService;
	
	//转义SQL字符串中的单引号
	private static String sqlValue(String value) {
		// Doubling single quotes lets the value sit inside a quoted SQL literal in the hardcoded
		// filters; a null value passes through and the concatenation then produces the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	//根据id查询节点
	@Override
	public BizObject getById(String id) throws SQLException {
		return QueryFactory.getInstance("point_fl").getByID(id);
	}
	
	//查找流程的开始节点
	@Override
	public BizObject getStartPointByFlowId(String flowId) throws SQLException {
		QueryFactory qf = new QueryFactory("point_fl");
		//查找有效的开始节点，不包括标记删除的
		qf.setHardcoreFilter("flow_id='" + sqlValue(flowId) + "' and symbol in ('" + FlowContext.POINT_SYMBOL_START + "','"
		+ FlowContext.POINT_SYMBOL_STARTANDEND + "') " + " and enable='" + FlowContext.ENABLE_YES
		+ "' and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD + "')");
		List<BizObject> list =  qf.query();
		// Exactly one match is required, so zero start points and several start points both throw
		// ControllableException with the WFCODE_0001 message.
		if(list != null && list.size() == 1){
			return list.get(0);
		}else{
			throw new ControllableException(ReturnMsg.WFCODE_0001.getMsg());
		}
		
	}

	//查找流程的开始节点预制
	@Override
	public BizObject getStartPointWithPrepareByFlowId(String flowId) throws SQLException {
		QueryFactory qf = new QueryFactory("point_fl");
		// Uses the same filter as getStartPointByFlowId, so newly added points still in prepare
		// state are included and points marked deleted are not.
		qf.setHardcoreFilter("flow_id='" + sqlValue(flowId) + "' and symbol in ('" + FlowContext.POINT_SYMBOL_START + "','"
				+ FlowContext.POINT_SYMBOL_STARTANDEND + "') " + " and enable='" + FlowContext.ENABLE_YES
				+ "' and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD + "')");
			List<BizObject> list =  qf.query();
			if(list != null && list.size() == 1){
				return list.get(0);
			}else{
				throw new ControllableException(ReturnMsg.WFCODE_0001.getMsg());
			}
	}
	
	//根据流程id流程对应的所有节点列表
	@Override
	public List<BizObject> queryPointsByFlowId(String flowId) throws SQLException {
		//查找所有有效节点，不包括标记删除的
		QueryFactory qf = new QueryFactory("point_fl");
		qf.setHardcoreFilter("flow_id='" + sqlValue(flowId) + "' and enable='" + FlowContext.ENABLE_YES + "' "
				+ "and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD + "')");
		// Newest points come first.
		qf.setOrderBy("createdate desc");
		List<BizObject> list =  qf.query();
		return list;
	}
	//查看流程使用的
	@Override
	public List<BizObject> queryPointsByFlowIdForView(String flowId) throws SQLException {
		// An empty sub_type is handed on to the role lookup in getRoles.
		return this.queryPointsByFlowIdForView(flowId,"");
	}
	//根据流程id流程对应的所有节点列表
	@Override
	public List<BizObject> queryPointsByFlowIdForView(String flowId,String sub_type) throws SQLException {
		List<BizObject> list = this.queryPointsByFlowId(flowId);
		List<BizObject> rolesList = null;
		for(BizObject biz : list){
			//set text
			this.setText(biz);
			//设置角色，并设置已经被选中的角色
			biz.set("roles", this.getRoles(biz.getId(),sub_type));
			biz.set("users", pointUserService.getAllUsersByPointId(biz.getId()));
			rolesList = pointRoleService.getAllRolesByPointId(biz.getId());
			// role_amt counts only the roles bound to this point, not the full role list stored
			// under roles; a null result counts as 0.
			biz.set("role_amt", rolesList!=null?rolesList.size():0);
		}
		return list;
	}

	@Override
	public boolean isStartPoint(String pointId) throws SQLException{
		BizObject point = this.getById(pointId);
		// Symbol "0" or "2" counts as a start point; "2" also counts as an end in isEndPoint, so
		// one point can be both.
		if(point.getString("symbol").equals("0")||
				point.getString("symbol").equals("2")){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isEndPoint(String pointId) throws SQLException {
		BizObject point = this.getById(pointId);
		// Symbol "1" or "2" counts as an end point.
		if(point.getString("symbol").equals("1")||
				point.getString("symbol").equals("2")){
			return true;
		}
		return false;
	}
	/**
	 * 验证节点的正确性
	 * @param flowId
	 * @return
	 * @throws SQLException
	 */
	@Override
	public boolean validatePoint(String flowId) throws SQLException {
		QueryFactory qf = new QueryFactory("point_fl");
		//验证是否只有一个开始节点
		qf.setHardcoreFilter("(symbol='" + FlowContext.POINT_SYMBOL_START + "' or symbol='"
				+ FlowContext.POINT_SYMBOL_STARTANDEND + "') and flow_id='" + sqlValue(flowId)
				+ "' and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD
				+ "') and enable='" + FlowContext.ENABLE_YES + "'");
		List<BizObject> list = qf.query();
		// Zero start points and several start points both fail; the same QueryFactory is then
		// reused with an end-point filter.
		if (list.size() != 1) {
			return false;
		}
		// 验证是否只有一个结束节点
		qf.setHardcoreFilter("(symbol='" + FlowContext.POINT_SYMBOL_END + "' or symbol='"
				+ FlowContext.POINT_SYMBOL_STARTANDEND + "') and flow_id='" + sqlValue(flowId)
				+ "' and (prepare is null or prepare='' or prepare='" + FlowContext.PREPARE_ADD
				+ "') and enable='" + FlowContext.ENABLE_YES + "'");
		list = qf.query();
		if (list.size() != 1) {
			return false;
		}
		// 节点个数和连接线
		if (!validatePointCnt(flowId)) {
			return false;
		}
		// 不验证 用户 角色
		return true;
	}
	
	@Override
	public boolean validatePointUsersOrRoles(String flowId) throws SQLException{
		List<BizObject> list = this.queryPointsByFlowId(flowId);
		List<BizObject> users = new ArrayList<BizObject>();
		List<BizObject> roles = new ArrayList<BizObject>();
		for(BizObject biz : list){
			// Points whose manger_status is "1" are exempt; every other point needs at least one
			// enabled user binding or role binding, and the first point with neither makes the
			// whole check fail.
			if(!biz.getString("manger_status").equals("1")){
				users = pointUserService.getAllPointUsersByPointId(biz.getId());
				roles = pointRoleService.getAllPointRolesByPointId(biz.getId());
				if((users == null || users.size() <=0) && (roles == null || roles.size() <= 0)){
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 根据flowId pointId 获取所有上流节点列表
	 * @param flowId
	 * @param pointId
	 * @param billId
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public List<BizObject> getAllPrePointsListByNextPointId(String flowId, String pointId,String billId) throws SQLException{
		//获取pointId 对应的BizObject
		BizObject point = this.getById(pointId);
		// Walks links backwards level by level from the given point. list keeps every predecessor
		// in the order found, and nothing removes repeats, so a point reached along two paths is
		// added twice. For example, C has predecessor B and B has predecessor start point A: pass
		// one gives [B], pass two gives [B, A], and pass three skips A.
		List<BizObject> curPoints = new ArrayList<BizObject>();
		curPoints.add(point);
		List<BizObject> list = new ArrayList<BizObject>();
		List<BizObject> list2 = new ArrayList<BizObject>();
		//获取当前点
		while(true)
		{
			// A start point is not expanded; the other points in curPoints still are.
			for(BizObject biz : curPoints){
				if(biz.getString("symbol").equals("0")
						||biz.getString("symbol").equals("2")){
					continue;
				}	
				List<BizObject> pre = this.flowLinkService.getUsePrePoints(biz.getId(),billId);
				list.addAll(pre);
				list2.addAll(pre);
			}
			// curPoints is refilled from list2, which gathers the predecessors of every point of
			// this pass, and list2 is emptied for the next pass.
			curPoints.removeAll(curPoints);
			curPoints.addAll(list2);
			list2.removeAll(list2);
			// The loop ends only after a pass finds no predecessors, so every backward path must
			// reach a start point or a point with no predecessors.
			if(curPoints.size() <= 0){
				break;
			}
		}
		return list;
	}
	/**
	 * 根据flowId pointId 返回所有上流节点Id
	 * @param flowId
	 * @param pointId
	 * @param billId
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public String[] getAllPrePointIdsByNextPointId(String flowId, String pointId,String billId) throws SQLException{
		List<BizObject> list = this.getAllPrePointsListByNextPointId(flowId, pointId, billId);
		// Ids keep the traversal order, with nearer predecessors first.
		String[] str = new String[list.size()];
		for(int i = 0;i < list.size();i++){
			str[i] = list.get(i).getId();
		}
		return str;
	}
	
	/**
	 * 获取所有预制节点
	 * @param flowId 流程id
	 * @return List
	 * @throws SQLException
	 * @param <T>
	 */
	public <T extends Serializable> List<T> getPreparePointsByFlowId(String flowId)throws SQLException{
		QueryFactory qf = new QueryFactory("point_fl");
		// Matches any non-empty prepare value, so both staged additions and points marked deleted
		// are returned, whatever their enable value.
		qf.setHardcoreFilter("flow_id='" + sqlValue(flowId) + "' and prepare is not null and prepare!=''");
		return qf.query();
	}
	/**
	 * 新增或者更新节点
	 * @param BizObject p 节点对象
	 * @return String 更新或保存后节点id
	 * @throws SQLException
	 */
	@Override
	public <T extends Serializable> String addOrUpdate(T p) throws SQLException {
		BizObject point = (BizObject)p;
		//新增时默认为生效
		if (StringUtils.isBlank(point.getId())) {
			point.set("enable", "1");
		}
		//查找流程
		BizObject flow = flowService.getById(point.getString("flow_id"));
		
		// On an enabled flow, new points and updated points alike are tagged prepare "1" and stay
		// tagged until disposePrepare clears the flag.
		if (flow.getString("enable").equals("1")) {
			point.set("prepare", "1");
		}
		ActionHandler.currentSession().addOrUpdate(point);
		// The three cache keys derived from the flow id are dropped after the write; delete clears
		// the same three.
		SystemKit.removeCache("flow" + point.getString("flow_id"));
		SystemKit.removeCache("sflow" + point.getString("flow_id"));
		SystemKit.removeCache("eflow" + point.getString("flow_id"));
		return point.getId();
	}
	
	/**
	 * 删除节点
	 * 当流程已启用时，标识为删除状态，否则直接删除
	 * @param String id 节点id
	 * @param String flowId 流程id
	 * @return boolean
	 * @throws SQLException
	 */
	@Override
	public boolean delete(String id,String flowId) throws SQLException {
		BizObject flow = flowService.getById(flowId);
		BizObject point = new BizObject("point_fl");
		point.setID(id);
		// Only a blank enable value on the flow removes the row outright; any other value takes
		// the marking branch.
		if (StringUtils.isBlank(flow.getString("enable"))) {
			ActionHandler.currentSession().delete(point);
		} else {
			point.set("prepare", "2");
			ActionHandler.currentSession().update(point);
			// 刷新
			point.refresh();
			flowLinkService.deleteByPointId(point.getId(), point.getString("enable"), point.getString("prepare"));
		}
		SystemKit.removeCache("flow" + flowId);
		SystemKit.removeCache("sflow" + flowId);
		SystemKit.removeCache("eflow" + flowId);
		return true;
	}
	
	/**
	 * 删除所有节点
	 * @param String flowId
	 * @return void
	 * @throws SQLException
	 */
	@Override
	public void deleteByFlowId(String flowId) throws SQLException {
		BizObject biz = new BizObject("point_fl");
		biz.set("flow_id", flowId);
		ActionHandler.currentSession().delete(biz);
	}
	
	/**
	 * 处理修改
	 * 将标记为删除的点，设置失效
	 * 每个点去掉prepare标识
	 * @param flowId
	 * @throws SQLException
	 */
	@Override
	public void disposePrepare(String flowId) throws SQLException {
		List<BizObject> list = this.getPreparePointsByFlowId(flowId);//获取流程所有   预制节点
		for(BizObject biz : list){
			// Points marked "2" become disabled, and every prepared point loses its flag, so
			// staged additions become ordinary points that the filters above still match.
			if(biz.getString("prepare").equals("2")){
				biz.set("enable", "0");
			}
			biz.set("prepare", "");
			ActionHandler.currentSession().update(biz);
		}
	}
	
	@Override
	public boolean validateManagerPoint(String pointId) throws SQLException {
		BizObject point = this.getById(pointId);
		// Returns true only when manger_status is "1".
		if(point.getString("manger_status").equals("1")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 根据流程id，获取流程所有节点个数，包括预制中的数据
	 * @param flowId
	 * @return
	 * @throws SQLException 
	 */
	private int getAllPointWithPrepareCntByFlowId(String flowId) throws SQLException{
		
		// Uses the same visibility filter as queryPointsByFlowId but returns only the count of
		// rows.
		QueryFactory qf = new QueryFactory("point_fl");
		//只能获取没有删除数据，但是包括断开状态的节点
		qf.setHardcoreFilter("flow_id='" + sqlValue(flowId) + "' and (prepare is null or prepare='' or prepare='"
				+ FlowContext.PREPARE_ADD + "') and enable='" + FlowContext.ENABLE_YES + "'");
		
		return qf.query().size();
	}
	
	/**
	 * 验证节点个数，思路为：
	 * 先查找流程开始节点，再根据开始节点，查找流程所有节点和连接线，得到节点个数
	 * 直接查找流程所有点，得到流程所有节点个数，两者个数相等，说明无孤立节点
	 * @param flowId 流程id
	 * @return boolean
	 * @throws SQLException
	 */
	private boolean validatePointCnt(String flowId) throws SQLException{
		// Gets the points reachable from the start point over the flow's links, including prepared
		// ones.
		List<String> strs = this.flowLinkService.getNextAllPointsWithPrepare(
				this.getStartPointByFlowId(flowId).getId(),
				this.flowLinkService.getAllFlowLinksByFlowId(flowId));
		//该流程所有节点个数
		int cnt = this.getAllPointWithPrepareCntByFlowId(flowId);
		//对比两者是否相等
		if(cnt != (strs.size() + 1)){
			return false;
		}else{
			return true;
		}
	}
	/***
	 * 查询角色列表 checkeds属性为已选择的角色
	 * @param pointId
	 * @param sub_type
	 * @return
	 * @throws SQLException
	 */
	public List<BizObject> getRoles(String pointId,String sub_type) throws SQLException{
		// Loads roles of type "1" for sub_type and marks each role bound to the point by setting
		// checkeds to its own id; unbound roles are left without checkeds.
		List<BizObject> list = roleService.queryRolesByType("1",sub_type);
		List<BizObject> p_roles = pointRoleService.getAllRolesByPointId(pointId);
		List<String> p_roles_s = new ArrayList<String>();
		for(BizObject biz : p_roles){
			p_roles_s.add(biz.getId());
		}
		for(BizObject biz : list){
			if(p_roles_s.contains(biz.getId())){
				biz.set("checkeds",biz.getId());
			}
		}
		return list;
	}
	public void setText(BizObject biz) throws SQLException{
		// Each label is found by a key built from a prefix plus the field value; for example,
		// symbol "1" looks up POINT_SYMBOL_1. go_status holds another point's id, and that point's
		// name is shown.
		biz.set("symbol_text", FlowContextEnum.getFlowContextReturnMsgEnum("POINT_SYMBOL_" + biz.getString("symbol")).getMsg());
		if(StringUtils.isNotBlank(biz.getString("go_status"))){
			biz.set("go_status_text", this.getById(biz.getString("go_status")).getString("name"));
		}
		biz.set("point_jointly_text", FlowContextEnum.getFlowContextReturnMsgEnum("POINT_JOINTLY_" + biz.getString("point_jointly")).getMsg());
		biz.set("signal_rule_text", FlowContextEnum.getFlowContextReturnMsgEnum("POINT_AUDIT_RULE_" + biz.getString("signal_rule")).getMsg());
	}
}
