/*
 * Reads acct_subject through QueryFactory and writes through the current request's ActionHandler
 * session.
 */
package tool.basic.service.impl;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.AcctSubjectService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class AcctSubjectServiceImpl implements AcctSubjectService {

	@Override
	public BizObject getById(String id) throws SQLException {
		return new QueryFactory("acct_subject").getByID(id);
	}

	@Override
	public String addOrUpdate(BizObject subject) throws SQLException {
		// The ID is read after the session call, so for a new row it is whatever ID the object
		// holds once addOrUpdate returns.
		ActionHandler.currentSession().addOrUpdate(subject);
		return subject.getId();
	}

	@Override
	public void delete(String id) throws SQLException {
		// A blank ID deletes nothing; otherwise a bare object carrying only the ID is passed to
		// the session.
		if (StringUtils.isBlank(id))
			return;
		BizObject biz = new BizObject("acct_subject");
		biz.setID(id);
		ActionHandler.currentSession().delete(biz);
	}
}
