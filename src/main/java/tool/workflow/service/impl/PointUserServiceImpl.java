/*
 * Keeps the user bindings of workflow points in re_point_user_fl. getAllPointUsersByPointId reads
 * the enabled bindings of a point, getAllUsersByPointId turns them into user objects, and editUser
 * brings the stored bindings in line with a submitted list.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.workflow.service.PointUserService;

public class PointUserServiceImpl implements PointUserService{

	@Override
	public List<BizObject> getAllUsersByPointId(String pointId) throws SQLException{
		List<BizObject> pointUserList = this.getAllPointUsersByPointId(pointId);
		List<BizObject> userList = new ArrayList<BizObject>();
		for(BizObject biz : pointUserList){
			// Each binding's user_id field is resolved to its object through getBizObj.
			userList.add(biz.getBizObj("user_id"));
		}
		
		return userList;
	}
	
	@Override
	public List<BizObject> getAllPointUsersByPointId(String pointId) throws SQLException{
		QueryFactory qf = new QueryFactory("re_point_user_fl");
		// Query by example: only rows with this point_id and enable "1" match.
		BizObject user = new BizObject("re_point_user_fl");
		user.set("point_id", pointId);
		user.set("enable", "1");
		return qf.query(user);
	}
	
	@Override
	public <T extends Serializable> void editUser(List<T> users_view,String pointId ) throws SQLException{
		// Stored bindings whose user_id is missing from the submitted list are deleted, and
		// submitted user_ids not yet stored are added as enabled bindings. For example, stored {a,
		// b} and submitted {b, c} deletes a, adds c and leaves b alone.
		List<BizObject> p_users = this.getAllPointUsersByPointId(pointId);
		List<String> users_view_s = new ArrayList<String>();
		List<String> p_users_s = new ArrayList<String>();
		for(BizObject biz : (List<BizObject>)users_view){
			users_view_s.add(biz.getString("user_id"));
		}
		for(BizObject p_user : p_users){
			p_users_s.add(p_user.getString("user_id"));
			if(!users_view_s.contains(p_user.getString("user_id"))){
				ActionHandler.currentSession().delete(p_user);
			}
		}
		for(BizObject user_view : (List<BizObject>)users_view){
			// p_users_s holds only the bindings that existed before this call, so a new user_id
			// listed twice in users_view is added twice.
			if(!p_users_s.contains(user_view.getString("user_id"))){
				BizObject biz = new BizObject("re_point_user_fl");
				biz.set("point_id", pointId);
				biz.set("user_id",user_view.getString("user_id"));
				biz.set("enable", "1");
				ActionHandler.currentSession().add(biz);
			}
		}
	}
}
