/*
 * Reads re_grade_rate through QueryFactory and writes single rows through the current
 * ActionHandler session.
 */
package tool.basic.service.impl;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.GradeRateService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class GradeRateServiceImpl implements GradeRateService {

	@Override
	public List<BizObject> queryGradeRateByStatus(String status) throws SQLException {
		QueryFactory qf = new QueryFactory("re_grade_rate");
		// The ordering is set before the branch, so both the full list and the status-filtered
		// list come back sorted by grade.
		qf.setOrderBy("grade");
		if (StringUtils.isBlank(status))
			return qf.query();
		return qf.query("status", status);
	}

	@Override
	public String addOrUpdateGradeRate(BizObject gradeRate) throws SQLException {
		ActionHandler.currentSession().addOrUpdate(gradeRate);
		return gradeRate.getId();
	}

	@Override
	public void deleteGradeRate(String id) throws SQLException {
		// A blank ID deletes nothing; otherwise a bare row carrying only the ID goes to the
		// session.
		if (StringUtils.isBlank(id))
			return;
		BizObject biz = new BizObject("re_grade_rate");
		biz.setID(id);
		ActionHandler.currentSession().delete(biz);
	}
}
