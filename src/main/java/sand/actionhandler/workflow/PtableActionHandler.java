/*
 * Maintains the table-tree types kept in re_ptable_stable_fl, where a parent row groups child
 * table types linked through parent_id. list loads each parent together with its children for
 * table_list.jsp. The Ajax methods add a parent, write a parent together with one child, delete a
 * parent with its children, or delete a single row, each inside one getJdo() transaction.
 */
package sand.actionhandler.workflow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;

import tool.dao.BizObject;
import tool.workflow.service.PtableService;

/**
 * 表树类型管理类
 */
public class PtableActionHandler extends ActionHandler {

	/**
	 * Cached service bean, null until getPtableService first runs.
	 */
	private PtableService ptableService ;
	
	public PtableActionHandler(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "re_ptable_stable_fl";
		_moduleId = "workflow";
	}
	
	/**
	 * 初始化加载所有表树类型列表
	 * @throws SQLException 
	 */
	public void list() throws SQLException{
		List<BizObject> list = this.getPtableService().queryAllPtables();
		// One extra query per parent fills its "list" attribute with the rows found by that
		// parent's id.
		for(BizObject biz : list){
			//每个表树类型所对应的子表类型
			biz.set("list", this.getPtableService().queryAllRePtableStables(biz.getId()));
		}
		_request.setAttribute("objList", list);
		_nextUrl = "/template/workflow/table_list.jsp";
	}
	
	/**
	 * 新增父表树类型
	 * @return
	 * @throws SQLException 
	 */
	@Ajax
	public String add() throws SQLException{
		getJdo().beginTrans();
	    BizObject biz = new BizObject("re_ptable_stable_fl");
    	biz.set("tname", this.getParameter("name"));
    	biz.set("remark", this.getParameter("premark"));
    	// Only tname and remark are set, so no id is sent. A blank returned id is reported as
    	// "no"; otherwise the id itself is the reply.
    	String id =this.getPtableService().addOrUpdatePtable(biz);
    	getJdo().commit();
    	if(StringUtils.isBlank(id)){
    		return "no";
    	}
    	
		return id;
	}
	
	/**
	 * 新增(单一、组合)
	 * @return
	 * @throws SQLException 
	 */
	@Ajax
	public String addRe() throws SQLException{
		getJdo().beginTrans();
		
		//新增父表树类型
		 BizObject pbiz = new BizObject("re_ptable_stable_fl");
		 // The parent row is written under the id given in parent_id, together with the submitted
		 // pname and premark.
		 pbiz.set("id",this.getParameter("parent_id"));
	     pbiz.set("tname", this.getParameter("pname"));
	     pbiz.set("remark", this.getParameter("premark"));
	     this.getPtableService().addOrUpdatePtable(pbiz);
	     
	     String stname = this.getParameter("stname");
		
		 //新增子表树类型的表类型
		 BizObject biz = new BizObject("re_ptable_stable_fl");
		 // A child is written only when stname is not blank, using sid as its id and parent_id to
		 // link it to the parent above.
		 if(StringUtils.isNotBlank(stname)){
	        biz.set("id", this.getParameter("sid"));
	        biz.set("parent_id", this.getParameter("parent_id"));
	        biz.set("remark", this.getParameter("sremark"));
	        biz.set("tname", this.getParameter("stname"));
		    biz = this.getPtableService().addRePtableStable(biz);
		 }
		 getJdo().commit();
		 // biz is null only if addRePtableStable returned null. With a blank stname it stays the
		 // new, unsaved object, so the reply is "[]".
		 if(biz == null){
			 return "no";
		 }
		 List<BizObject> list = new ArrayList<BizObject>();
		 if(StringUtils.isNotBlank(stname)){
		   list.add(biz);
		 }
		 
		 // The reply is the list's toString with every "workflow." substring removed.
		 return list.toString().replace("workflow.", "");
	}
	
	/**
	 * 删除父表树类型及子类型
	 * @return
	 * @throws SQLException
	 */
	@Ajax
	public String delete() throws SQLException{
		getJdo().beginTrans();
	    BizObject biz = new BizObject("re_ptable_stable_fl");
	    biz.setID(this.getParameter("pid"));
	    //删除父表树类型及下面子表类型
	    this.getPtableService().deleteRe(this.getParameter("pid"));
	    getJdo().delete(biz);
	    getJdo().commit();
		return "ok";
	}
	
	/**
	 * 删除子表类型
	 * @return
	 * @throws SQLException 
	 */
	@Ajax
	public String deleteStable() throws SQLException{
		getJdo().beginTrans();
	    BizObject biz = new BizObject("re_ptable_stable_fl");
	    biz.setID(this.getParameter("sid"));
	    // Removes the single row whose id is sid.
	    getJdo().delete(biz);
	    getJdo().commit();
		return "ok";
	}
	
	
	public PtableService getPtableService() {
		// On first use, looks up the bean named ptableService in the web application context of
		// _context, then caches it.
		if(ptableService==null){
			ptableService = (PtableService)WebApplicationContextUtils.getWebApplicationContext(_context).getBean("ptableService");
		}
		return ptableService;
	}

	

}
