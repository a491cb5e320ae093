/*
 * Contract for list lookup by example object, page and key, object lookup by ID, and three removal
 * hooks; SandCacheFlue stores nothing.
 */
package tool.dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 业务对象缓存
 */
public interface BizCache {
	public List getlist(BizObject aso, PageVariable pv, String key) throws SQLException;

	public BizObject getObj(String id) throws SQLException;

	public void removeObj(BizObject aso);

	public void removeList(BizObject aso);

	public void removeAllObj(BizObject aso);
}
