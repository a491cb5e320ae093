/*
 * Finds a project's default phase by project_id and is_default "1", and adds one through the
 * current session when none exists.
 */
package tool.project.service.impl;

import java.sql.SQLException;
import java.util.List;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.project.service.ProjectPhaseService;

public class ProjectPhaseServiceImpl implements ProjectPhaseService {

	@Override
	public String getDefaultPhaseId(String projectId) throws SQLException {
		BizObject phase = new BizObject(TABLE_NAME);
		phase.set("project_id", projectId);
		phase.set("is_default", "1");
		List<BizObject> list = new QueryFactory(phase).query(phase);
		if (!list.isEmpty()) {
			// When several rows match, the first one returned is used.
			return list.get(0).getId();
		}
		// The same object still carries project_id and is_default, so the added row matches this
		// lookup on the next call.
		phase.set("name", "默认阶段");
		ActionHandler.currentSession().add(phase);
		return phase.getId();
	}
}
