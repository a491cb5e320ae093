/*
 * Keeps the links between workflow points and roles in re_point_role_fl, where only rows with
 * enable "1" count. Every lookup starts from getAllPointRolesByPointId, and the other getters map
 * its rows to role objects or role id strings. editRole brings a point's links in line with a
 * given list by deleting and adding rows through the current session.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.service.PointRoleService;

/**
 * 节点角色关系表Service
 * @objectName re_point_role_fl
 */
public class PointRoleServiceImpl implements PointRoleService {


	  @Override
	  public List<BizObject> getAllRolesByPointId(String pointId) throws SQLException {
			List<BizObject> roleList=getAllPointRolesByPointId(pointId);
			List<BizObject> list=new ArrayList<BizObject>();
		  	for(BizObject biz:roleList){
				list.add(biz.getBizObj("role_id"));
			}
			return list;
	  }
	
	  /**
	   * The array holds one role_id per active link, in query order, and is empty when the point
	   * has no links.
	   */
	  @Override
	  public String[] getAllRolesIdByPointId(String pointId) throws SQLException {
		  	List<BizObject> roleList=getAllPointRolesByPointId(pointId);
		  	String[] strs = new String[roleList.size()];
		  	for(int i=0;i<roleList.size();i++){
		  		strs[i]= roleList.get(i).getString("role_id");
		  	}
		  	return strs;
	  }
	  
	  @Override
	  public List<BizObject> getAllPointRolesByPointId(String pointId) throws SQLException {
		  	QueryFactory qf=new QueryFactory("re_point_role_fl");
		  	BizObject role=new BizObject("re_point_role_fl");
		  	role.set("point_id", pointId);
		  	role.set("enable","1");
		  	return qf.query(role);
	  }
	  
	  
	  /**
	   * Existing rows whose id is not among the given objects' ids are deleted. Then, for each
	   * given object whose id matches no existing row's id, a new enabled row is added with
	   * role_id set from that object's id. The given list must hold BizObjects.
	   */
	  @Override
	  public <T extends Serializable> void editRole( List<T> roles_view, String pointId) throws SQLException {
		  List<BizObject> p_roles=getAllPointRolesByPointId(pointId);
		  List<String> roles_view_s=new ArrayList<String>(); 
		  List<String> p_roles_s=new ArrayList<String>();
		  
		  for(BizObject role:(List<BizObject>)roles_view){
			  roles_view_s.add(role.getId());
		  }
		  for(BizObject p_role:p_roles){
			  p_roles_s.add(p_role.getId());
			  if(!roles_view_s.contains(p_role.getId())){
				  ActionHandler.currentSession().delete(p_role);
			  }
		  }
		  for(BizObject role_view:(List<BizObject>)roles_view){
			  if(!p_roles_s.contains(role_view.getId())){
				  BizObject biz=new BizObject("re_point_role_fl");
				  biz.set("point_id",pointId);
				  biz.set("role_id",role_view.getId());
				  biz.set("enable","1");
				  ActionHandler.currentSession().add(biz);
			  }
		  }
	  }

}
