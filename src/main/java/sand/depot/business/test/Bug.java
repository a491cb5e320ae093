/*
 * Creates bug records and the link rows that tie a bug to requirement details, test details and
 * tasks. Each write goes through ActionHandler.currentSession(), so every call needs a current
 * session. The string constants are the codes this class stores in bug columns such as status,
 * newbug and disstatus. addBugTask and delBugTask move a bug's disstatus between the dispatched
 * and not dispatched codes.
 */
package sand.depot.business.test;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.BusinessModel;
import sand.depot.tool.system.BillNoGenerator;

import tool.dao.BizObject;

public class Bug extends BusinessModel {

	public static final String BUG_STATUS_WAIT = "0";
	public static final String BUG_STATUS_EDIT = "1";
	public static final String BUG_STATUS_END = "2";
	
	public static final String BUG_NEW = "0";
	public static final String BUG_OLD = "1";
	
	public static final String BUG_TYPE_M = "0";
	public static final String BUG_TYPE_A = "1";
	
	public static final String BUG_DISSTATUS_DIS = "1";
	public static final String BUG_DISSTATUS_NODIS = "0";
	
	public static final String BUG_RELATE_TYPE_PROJECT = "0";
	public static final String BUG_RELATE_TYPE_TASK = "1";
	public static final String BUG_RELATE_TYPE_TEST = "2";
	
	
	public void refreshById(String id) throws SQLException {
		
	}

	public void save() throws SQLException {
		
	}
	
	public void delete() throws SQLException {
		
	}
	
	public BizObject addBug(BizObject bug) throws SQLException{
		
		// A bug_no that is already supplied is kept. Otherwise a number is drawn with prefix BUG
		// from the bug_no column of the bug table, using the session's connection.
		if(StringUtils.isBlank(bug.getString("bug_no"))){
			String numbers = BillNoGenerator.getYearFourBillNoByMySQL2("BUG", SystemParam.TABLE_ALL_NAME_BUG, "bug_no", ActionHandler.currentSession().getCon());
			bug.set("bug_no", numbers);			
		}
		// The status is set to waiting on every call, even when the bug already had a number.
		bug.set("status", BUG_STATUS_WAIT);//待处理
		ActionHandler.currentSession().addOrUpdate(bug);	
		return bug;	
	}
	
	public void saveBugRequire(BizObject bug,BizObject requireDetail,String testcase_id,String test_id ) throws SQLException{
		
		BizObject reRequireBug = new BizObject("re_bug_require_qa");
		reRequireBug.set("bug_id", bug.getID());
		
		// Both ids come from the requirement detail row: its requireid column and its own id.
		reRequireBug.set("require_id", requireDetail.getString("requireid"));
		reRequireBug.set("requiredetail_id", requireDetail.getString("id"));

		reRequireBug.set("testcase_id",testcase_id);
		reRequireBug.set("test_id",test_id);//如果是打回bug则有test_id
		ActionHandler.currentSession().add(reRequireBug);
	}
	
	public void saveBugTest(BizObject bug,BizObject testDetail,String testcase_id) throws SQLException{
		BizObject reTestBug = new BizObject("re_bug_test_qa");
		reTestBug.set("bug_id", bug.getID());
		// The test id comes from the detail's testtask_id column.
		reTestBug.set("test_id", testDetail.getString("testtask_id"));
		reTestBug.set("testdetail_id", testDetail.getString("id"));
		reTestBug.set("testcase_id",testcase_id);
		ActionHandler.currentSession().add(reTestBug);
	}
	
	public void addBugTest(BizObject bug,String testId,String testDetialId) throws SQLException{
		BizObject reTestBug = new BizObject("re_bug_test_qa");
		reTestBug.set("bug_id", bug.getID());
		reTestBug.set("test_id", testId);
		reTestBug.set("testdetail_id", testDetialId);
		// Links made here carry the old-bug code in newbug.
		reTestBug.set("newbug", BUG_OLD);
		ActionHandler.currentSession().add(reTestBug);
	}
	
	public void addBugTask(BizObject bug,String taskId,String executantId) throws SQLException{
		BizObject reBugTask = new BizObject("re_bug_task_ta");
		reBugTask.set("executant_id", executantId);
		reBugTask.set("taskId", taskId);
		reBugTask.set("bug_id", bug.getID());
		ActionHandler.currentSession().add(reBugTask);
		// Adding a task link marks the bug dispatched and writes that change at once.
		bug.set("disstatus", BUG_DISSTATUS_DIS);
		ActionHandler.currentSession().update(bug);
	}
	
	public void updateBugTask(String reId,String executantId) throws SQLException{
		BizObject reBugTask = new BizObject("re_bug_task_ta");
		// Only ID and executant_id are set on this object before the update.
		reBugTask.set("ID", reId);
		reBugTask.set("executant_id", executantId);
		ActionHandler.currentSession().update(reBugTask);
	}
	
	public void delBugTask(String reId) throws SQLException{
		BizObject reBugTask = new BizObject("re_bug_task_ta");
		reBugTask.set("ID", reId);
		// refresh loads the link row by ID, so its bug_id can then be followed to the bug record.
		reBugTask.refresh();

		BizObject bug = reBugTask.getBizObj("bug_id");
		// Reverts the bug to not dispatched. This method writes only the bug.
		bug.set("disstatus", BUG_DISSTATUS_NODIS);
		ActionHandler.currentSession().update(bug);
	}

	public void delBugTaskExecutant(BizObject reBugTask) throws SQLException{
		reBugTask.refresh();
		// After reloading the row, the executant is cleared by storing an empty string.
		reBugTask.set("executant_id", "");
		ActionHandler.currentSession().update(reBugTask);
	}
	
	
	public void getOldNoCaseBug(String testId){
			
	}
	
	public void getOldNoCaseBug(){
		
	}	
	
}
