/*
 * Holds one row as a value map, typed by a table name whose columns, primary key and schema come
 * from SingletonStructure. initialType does the typing for the constructor and resetObjType; with
 * no name, or before the structure loads, the object stays a free map without column info.
 * QueryFactory serves refresh and foreign-key lookups.
 */
package tool.dao;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.BSONObject;

import tool.dao.util.ObjectProperty;
import tool.dao.util.SQLTypeMapping;

/**
 * 业务对象:一行数据。按表名从SingletonStructure取得字段信息,无表名时为自由对象
 */
public class BizObject extends AbstractSysObj implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Maps column name to ObjectProperty and is null for untyped objects; getBizObj and
	 * getJdbcType look up lowercased names in it.
	 */
	public Map colsInfo;

	/**
	 * When false, getBizObj returns null for foreign keys instead of querying the referenced
	 * table.
	 */
	private boolean nestenable = true;

	private boolean partial = false;

	public BizObject() {
		map = new HashMap();
	}

	public BizObject(String name) {
		map = new HashMap();
		initialType(name);
	}

	/**
	 * 按表名设置表结构;未知表名时colsInfo和columns为null
	 */
	private void initialType(String name) {
		// Every type field is cleared first, so retyping through resetObjType keeps nothing from
		// the previous table.
		colsInfo = null;
		columns = null;
		IDCOLUMN = null;
		SCHEMANAME = null;
		Editable = true;
		if (name == null || name.trim().equals("")) {
			NAME = "";
			TABLENAME = null;
			return;
		}
		NAME = name.trim().toLowerCase();
		TABLENAME = NAME;
		if (!SingletonStructure.isInitialed() || !SingletonStructure.getInstance().existTable(NAME)) {
			return;
		}
		SingletonStructure ss = SingletonStructure.getInstance();
		colsInfo = ss.getDBInfo(NAME);
		SCHEMANAME = ss.getSchemaName(NAME);
		// The schema prefix is added only outside the main schema: a table in another schema s
		// gets TABLENAME s.name.
		if (SCHEMANAME != null && !SCHEMANAME.equals(SingletonStructure.getMAIN_SCHEMA())) {
			TABLENAME = SCHEMANAME + "." + NAME;
		}
		IDCOLUMN = ss.getPrimaryKeyField(NAME);
		columns = (String[]) colsInfo.keySet().toArray(new String[0]);
		initialColumns(columns);
		// Without a primary key column the object is marked not editable.
		if (IDCOLUMN == null || IDCOLUMN.equals("")) {
			setNoEditable();
		}
	}

	/**
	 * 改变对象类型,保留已有的值
	 */
	public void resetObjType(String type) {
		// The value map is saved and put back, so retyping keeps the values whatever initialType
		// and initialColumns do to it.
		Map old = map;
		initialType(type);
		map = old;
	}

	public QueryFactory getQF() {
		return new QueryFactory(this);
	}

	/**
	 * 取得外键指向的对象;值本身已是BizObject时直接返回
	 */
	public BizObject getBizObj(String col) {
		Object o = getObject(col);
		if (o instanceof BizObject) {
			return (BizObject) o;
		}
		if (o == null || o.toString().equals("") || colsInfo == null) {
			return null;
		}
		ObjectProperty op = (ObjectProperty) colsInfo.get(col.toLowerCase());
		if (op == null || !op.isFk() || !nestenable) {
			return null;
		}
		try {
			// Each call runs a new query with the stored value as the ID; SQLException is rethrown
			// as RuntimeException.
			return new BizObject(op.getFkTable()).getQF().getByID(o.toString());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 按ID重新从数据库读取
	 */
	public void refresh() throws SQLException {
		BizObject b = getQF().getByID(getId());
		if (b != null) {
			// Merges rather than replaces: fields absent from the stored row keep their values,
			// and a missing row changes nothing.
			map.putAll(b.getMap());
		}
	}

	public void setNestenable(boolean nestenable) {
		this.nestenable = nestenable;
	}

	public BizObject duplicate() {
		BizObject b = cloneNewObj();
		// Values are copied by reference, so nested objects are shared with the original.
		b.map.putAll(map);
		if (minVmap != null) {
			b.minVmap = new HashMap(minVmap);
		}
		if (maxVmap != null) {
			b.maxVmap = new HashMap(maxVmap);
		}
		return b;
	}

	public BizObject cloneNewObj() {
		BizObject b = new BizObject();
		b.NAME = NAME;
		b.TABLENAME = TABLENAME;
		b.SCHEMANAME = SCHEMANAME;
		b.PREFIX = PREFIX;
		b.IDCOLUMN = IDCOLUMN;
		b.ORDERBY = ORDERBY;
		b.hardcoreFilter = hardcoreFilter;
		// The columns array is cloned, but colsInfo is shared by both objects.
		b.columns = columns == null ? null : columns.clone();
		b.colsInfo = colsInfo;
		b.Editable = Editable;
		b.Querable = Querable;
		b.compareEdge = compareEdge;
		b.isJsonObj = isJsonObj;
		b.nestenable = nestenable;
		return b;
	}

	public int getJdbcType(String param) {
		ObjectProperty op = colsInfo == null || param == null ? null : (ObjectProperty) colsInfo.get(param.toLowerCase());
		// Untyped objects and unknown columns report VARCHAR.
		return op == null ? Types.VARCHAR : op.getType();
	}

	public String getJavaType(String param) {
		return SQLTypeMapping.getJavaType(getJdbcType(param));
	}

	public Object get(Object key) {
		return key == null ? null : getObject(key.toString());
	}

	public Object get(String key) {
		return getObject(key);
	}

	public Object put(String key, Object v) {
		// The cast selects the put(Object, Object) overload; without it this method would call
		// itself.
		return put((Object) key, v);
	}

	public void putAll(BSONObject o) {
		for (String k : o.keySet()) {
			put(k, o.get(k));
		}
	}

	public Map toMap() {
		// Returns a copy, so changes to it do not reach this object.
		return new LinkedHashMap(map);
	}

	public Object removeField(String key) {
		// removeField and containsField lowercase the key before touching the map.
		return map.remove(key.toLowerCase());
	}

	public boolean containsKey(String key) {
		return containsField(key);
	}

	public boolean containsField(String key) {
		return map.containsKey(key.toLowerCase());
	}

	public void markAsPartialObject() {
		partial = true;
	}

	public boolean isPartialObject() {
		return partial;
	}
}
