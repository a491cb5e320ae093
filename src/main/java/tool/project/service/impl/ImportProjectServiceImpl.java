/*
 * Imports a project schedule file, read with MPXJ, into business records for a given project.
 * Tasks below each top-level task are walked depth-first: tasks with children become phase_pj rows
 * and leaf tasks become testtask_qa rows. A second pass then turns predecessor links into
 * task_join_ta rows. A map from each task's unique ID to its stored record ID is shared by both
 * passes, so every task must be added before any relation is. All rows go to the current handler
 * session.
 */
package tool.project.service.impl;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.mpxj.MPXJException;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;
import net.sf.mpxj.reader.UniversalProjectReader;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.project.service.ImportProjectService;
import tool.project.service.ProjectPhaseService;

public class ImportProjectServiceImpl implements ImportProjectService {
	
	@Resource(name="projectPhaseService")
	private ProjectPhaseService projectPhaseService;
	
	@Override
	public void importMpp(File f, String project_id) throws SQLException, MPXJException {
		listHierarchy(new UniversalProjectReader().read(f), project_id);
	}
	
	private void listHierarchy(ProjectFile file, String project_id) throws NumberFormatException, SQLException {
		Map<Integer, String> map = new HashMap<Integer, String>();
		
	    // Top-level tasks are not stored themselves; only their descendants are added, so they
	    // never enter the map.
	    for (Task task : file.getChildTasks())
	    {
	       listHierarchy(task, file, project_id, map);
	    }
	    // Runs only after every task is mapped, so both ends of a link can be resolved. A link to
	    // an unmapped task stores a null ID.
	    for (Task task : file.getAllTasks())
	    {
	    	addRelation(task, file, project_id, map);
	    }
	}
	
	
	private void listHierarchy(Task task, ProjectFile file, String project_id, Map<Integer, String> map)
			throws NumberFormatException, SQLException
	{
		for (Task child : task.getChildTasks())
		{
			// The parent is added before recursing, so its record ID is in the map when its leaf
			// children look up phase_id.
			addTask(child, file, project_id, map);
			
			listHierarchy(child, file, project_id, map);
		}
	}
	
	private void addTask(Task task, ProjectFile project, String project_id, Map<Integer, String> map) throws NumberFormatException, SQLException {
		
		BizObject biz = null;
		
		// Any task with children is stored as a phase; only childless tasks become work items.
		if(task.getChildTasks().size() > 0) {
			biz = new BizObject("phase_pj");
			biz.set("project_id", project_id);
			biz.set("name", task.getName());
			
			biz.set("plan_start_date", task.getStart());
			biz.set("plan_end_date", task.getFinish());
			// The duration's numeric value is scaled by the cached hours-per-day parameter, e.g. 3
			// with a parameter of 8 gives 24.
			biz.set("plan_hour", task.getDuration().getDuration() * Double.parseDouble(SystemKit.getCacheParamById("workhour", "dayhour")));
			biz.set("description", "阶段编号：" + task.getUniqueID() + ",完成度：" + task.getPercentageWorkComplete() + ",备注：" + task.getNotes().trim());
			
			List assignResource = task.getResourceAssignments();
			String str = "";
			// Each assignment overwrites str, so the principal is the last non-null resource name.
			for (int i = 0; i < assignResource.size(); i++)
			{
				ResourceAssignment asig = (ResourceAssignment) assignResource.get(i);
				net.sf.mpxj.Resource rs = asig.getResource();
				if (rs != null) {
					str = rs.getName();
				}
			}
			biz.set("principal", str);
		} else {
			biz = new BizObject("testtask_qa");
			biz.set("project_id", project_id);
			// A parent with unique ID 0 falls back to the project's default phase. Otherwise the
			// parent phase's stored ID comes from the map.
			biz.set("phase_id", task.getParentTask().getUniqueID() == 0 ? projectPhaseService.getDefaultPhaseId(project_id) : map.get(task.getParentTask().getUniqueID()));
			biz.set("task_no", task.getUniqueID());
			biz.set("name", task.getName());
			biz.set("task_type", 0);
			biz.set("plan_start_date", task.getStart());
			biz.set("plan_end_date", task.getFinish());
			biz.set("plan_hour", task.getDuration().getDuration() * Double.parseDouble(SystemKit.getCacheParamById("workhour", "dayhour")));
			biz.set("submit_user", ActionHandler.currentEmployee().getEmployee().getId());
			biz.set("sumbit_date", new Date());
			biz.set("milestone", task.getMilestone() ? "1" : "0");
			biz.set("task_class", 1);
			biz.set("complete", task.getPercentageComplete());
			biz.set("curdept_id", ActionHandler.currentEmployee().getEmployee().getString("deptid"));
			biz.set("businessType", 2);
			biz.set("description", task.getNotes().trim());
			
			String str = "";
			int i = 0;
			// Names are comma-joined by position, so an assignment with no resource still adds a
			// separator, e.g. "A,,B".
			for (ResourceAssignment assignment : task.getResourceAssignments())
			{
				if(i > 0)
					str += ",";
				net.sf.mpxj.Resource rs = assignment.getResource();
				if (rs != null) {
					str += rs.getName();
				}
				i++;
			}
			biz.set("executor", str);
		}
		ActionHandler.currentSession().add(biz);
		// Keyed by the MPXJ unique ID for later phase and relation lookups.
		map.put(task.getUniqueID(), biz.getId());
	}
	
	
	private void addRelation(Task task, ProjectFile project, String project_id, Map<Integer, String> map) throws SQLException {
		List<Relation> r = task.getPredecessors();
		if (r == null || r.isEmpty())
			return;

		for (Relation relation : r)
		{
			BizObject biz = new BizObject("task_join_ta");
			biz.set("task_id", map.get(task.getUniqueID()));
			// The relation's target task is the predecessor, stored as the parent. The lag keeps
			// its raw numeric value with no unit conversion.
			biz.set("parent_task_id", map.get(relation.getTargetTask().getUniqueID()));
			biz.set("join_hour", relation.getLag().getDuration());
			biz.set("remark", relation.getType());
			ActionHandler.currentSession().add(biz);
		}
	}
}
