/*
 * Implements BizCache with no storage: list and object reads go straight to QueryFactory's raw
 * methods, and init, shutdown and every remove method do nothing.
 */
package tool.cache;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizCache;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

/**
 * 查询缓存。缓存未开启(QRYCACHEABLE/BIZCACHEABLE均为false),直接查询数据库
 */
public class SandCacheFlue implements BizCache {

	public static String PRINT_TABLENAME = "";

	private QueryFactory qf;

	public SandCacheFlue() {
	}

	/**
	 * The instance methods other than getlist(sql, pv) use qf, so they need this constructor; the
	 * no-argument one leaves qf null.
	 */
	public SandCacheFlue(QueryFactory qf) {
		this.qf = qf;
	}

	public static void init() {
	}

	public static void shutdown() {
	}

	public List getlist(String sql, PageVariable pv) throws SQLException {
		return QueryFactory.rawExecuteQuerySQL(sql, pv);
	}

	public List getlist(BizObject aso, PageVariable pv, String key) throws SQLException {
		// Key "m" selects rawMQuery; a null page variable picks the unpaged overload.
		if ("m".equals(key)) {
			return pv == null ? qf.rawMQuery(aso) : qf.rawMQuery(aso, pv);
		}
		return pv == null ? qf.rawQuery(aso) : qf.rawQuery(aso, pv);
	}

	public BizObject getObj(String id) throws SQLException {
		return qf.rawGetByID(id);
	}

	public void removeObj(BizObject aso) {
	}

	public void removeList(BizObject aso) {
	}

	public void removeAllObj(BizObject aso) {
	}
}
