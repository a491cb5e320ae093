/*
 * Three small JSON endpoints. getVersion waits a short random delay and returns fixed version
 * strings with a fresh UUID. qryCount returns the row count of the keyword table, and
 * updateKeyword writes a running counter into one fixed keyword row.
 */
package pax.actionhandler.pos;

import java.sql.SQLException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.Cache;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

@AccessControl("no")
public class ysservice extends ActionHandler {

	public ysservice(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
	}

	@Ajax
	public BizObject getVersion() throws InterruptedException {
		// Math.random is in [0, 1), so after the int cast truncates, the delay runs from 50 to 199
		// ms; for example, 0.5 gives 125.
		int random = (int) (50 + Math.random() * 150);
		Thread.sleep(random);
		BizObject b = OpenError.SUCCESS.toBiz();
		b.set("apk", "1.34");
		b.set("version", "8.3");
		b.set("sha2", UUID.randomUUID());
		return b;
	}

	@Ajax
	@Cache(1)
	public BizObject qryCount() throws InterruptedException, SQLException {
		String sql = "select count(*) from keyword";
		BizObject o = QueryFactory.getOne(sql);
		BizObject b = OpenError.SUCCESS.toBiz(o);
		return b;
	}

	/**
	 * Static, so every handler instance shares it; each updateKeyword call stores the current
	 * value and then adds one, giving 0, 1, 2 on successive calls.
	 */
	static int count = 0;

	@Ajax
	@Cache(1)
	public BizObject updateKeyword() throws InterruptedException, SQLException {
		BizObject keyword = new BizObject("keyword");
		keyword = keyword.getQF().getByID(
				"02bbfa7b-1b66-4b39-aa87-0775d466a5ad");
		keyword.set("count", count);
		count++;
		this.getJdo().update(keyword);
		BizObject b = OpenError.SUCCESS.toBiz();
		return b;
	}

}
