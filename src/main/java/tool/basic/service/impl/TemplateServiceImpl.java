/*
 * Reads template rows through QueryFactory and writes them through the current ActionHandler
 * session.
 */
package tool.basic.service.impl;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

import sand.actionhandler.system.ActionHandler;

import tool.basic.service.TemplateService;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class TemplateServiceImpl implements TemplateService {

	@Override
	public BizObject getById(String id) throws SQLException {
		return new QueryFactory("template").getByID(id);
	}

	@Override
	public String addOrUpdate(BizObject template) throws SQLException {
		// The returned ID is read from the object after the session call, not passed in
		// separately.
		ActionHandler.currentSession().addOrUpdate(template);
		return template.getId();
	}

	@Override
	public void delete(String id) throws SQLException {
		// Blank IDs return without a delete; otherwise only the ID is set on the object handed to
		// the session.
		if (StringUtils.isBlank(id))
			return;
		BizObject biz = new BizObject("template");
		biz.setID(id);
		ActionHandler.currentSession().delete(biz);
	}
}
