/*
 * Stores one record's column values in a backing HashMap keyed by lower-case column names, and
 * exposes them through the Map and DBObject interfaces and a set of typed getters. Writes go
 * through set, which lowercases the key, and then set_value, which converts any java.util.Date to
 * Timestamp and, while no table name is set, adds unseen keys to the columns array. Most typed
 * getters read through getString, which turns a missing value into "" and a nested BizObject into
 * its id, and then parse that text. Some overloads fall back to a default on empty text and others
 * throw. The map must be assigned through initialMap or setMap before any Map method runs, because
 * those methods use it directly.
 */
package tool.dao;

import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import pax.util.Jsons;
import pax.util.Strings;

import sand.actionhandler.open.OpenError;

public abstract class AbstractSysObj implements Map, Serializable, Cloneable, DBObject {
	static Logger logger = Logger.getLogger(AbstractSysObj.class);
	/**
	 * When true, getIDColumn refuses to return a blank id column.
	 */
	protected boolean Editable = true;
	/**
	 * When true, toString writes null values as "" instead of skipping them; toJsonString sets it
	 * and never clears it.
	 */
	protected boolean isJsonObj = false;

	public boolean isJsonObj() {
		return isJsonObj;
	}

	public void setJsonObj(boolean isJsonObj) {
		this.isJsonObj = isJsonObj;
	}

	protected boolean compareEdge = true;

	public boolean isCompareEdge() {
		return compareEdge;
	}

	public void setCompareEdge(boolean compareEdge) {
		this.compareEdge = compareEdge;
	}

	/**
	 * Only setQuerable and isQuerable touch this flag here, so it is never set to false in this
	 * class.
	 */
	protected boolean Querable = true;

	private boolean expired = false;

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isEditable() {
		return Editable;
	}

	public void setEditable() {
		Editable = true;
	}

	public void setNoEditable() {
		Editable = false;
	}

	public void setQuerable() {
		Querable = true;
	}

	public abstract AbstractSysObj duplicate();

	public boolean isQuerable() {
		return Querable;
	}

	/**
	 * initialColumns lowercases PREFIX, IDCOLUMN and ORDERBY; set_value only grows columns while
	 * TABLENAME is null or empty.
	 */
	protected String TABLENAME;
	protected String SCHEMANAME;
	protected String NAME;
	protected String PREFIX;
	protected String IDCOLUMN;
	protected String ORDERBY;
	protected String[] columns;
	/**
	 * Backing store for every Map method and getter; it is null until initialMap or setMap assigns
	 * it.
	 */
	protected Map map;

	public String getSchemaName() {
		return SCHEMANAME;
	}

	public void setSchemaName(String schemaname) {
		this.SCHEMANAME = schemaname;
	}

	public void setMap(Map map) {
		this.map = map;
	}

	public abstract AbstractSysObj cloneNewObj();

	public abstract int getJdbcType(String param);

	public abstract String getJavaType(String param);

	protected String hardcoreFilter = " 1=1 ";
	/**
	 * Range bounds for queries, created lazily by setMinValue and setMaxValue; null means that no
	 * bound has been set.
	 */
	Map minVmap;
	Map maxVmap;

	public String getTableName() {
		return TABLENAME;
	}

	public void setTableName(String tn) {
		this.TABLENAME = tn;
	}

	public String getPrefix() {
		return PREFIX;
	}

	public String getName() {
		return NAME;
	}

	public void setName(String name) {
		this.NAME = name;
	}

	/**
	 * Throws the OpenError database exception when the id column is blank on an editable object; a
	 * non-editable object may get back null or blank.
	 */
	public String getIDColumn() {
		if (Strings.isBlank(IDCOLUMN) && isEditable()) {
			throw OpenError.ERROR_DATABASE.getOpenException();

		}
		return IDCOLUMN;
	}

	public String getOrderBy() {
		return ORDERBY;
	}

	public String[] getColumns() {
		return columns;
	}

	/**
	 * Each key is cast to String, so a non-String key added through putAll throws
	 * ClassCastException here.
	 */
	public String[] getKeys() {
		Object[] b = keySet().toArray();
		String[] a = new String[b.length];
		for (int i = 0; i < b.length; i++) {
			a[i] = (String) b[i];
		}
		return a;
	}

	public void setColumns(String[] cols) {
		this.columns = cols;
	}

	public Map getMap() {
		return map;
	}

	public String getHardcoreFilter() {
		return hardcoreFilter;
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * Once any setMinValue or setMaxValue call has created a bound map, this returns false even
	 * when no values are set.
	 */
	public boolean isQueryParamEmpty() {
		return map.isEmpty() && minVmap == null && maxVmap == null;
	}

	/**
	 * Checks the declared columns, not the map, so a column with no value returns true. Only the
	 * argument is lowercased, which relies on initialColumns having lowercased the columns;
	 * columns must be non-null.
	 */
	public boolean containsKey(Object key) {
		boolean flag = false;
		String col = (String) key;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(col.toLowerCase())) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	/**
	 * Keys stored here are lowercased, but remove and putAll use keys as given, so a key "Name"
	 * added through putAll is never found by getObject, which looks up "name".
	 */
	public Object put(Object key, Object value) {
		String param = key.toString().toLowerCase();
		return map.put(param, value);
	}

	public Object remove(Object key) {
		return map.remove(key);
	}

	public void putAll(Map t) {
		map.putAll(t);

	}

	public Set keySet() {
		return map.keySet();
	}

	public Collection values() {
		return map.values();
	}

	public Set entrySet() {
		return map.entrySet();
	}

	/**
	 * The default applies when the value is null, blank after trimming, or a BizObject whose id
	 * column is unset.
	 */
	public String getString(String param, String defaultvalue) {
		if (getString(param).equals("")) {
			return defaultvalue;
		}
		return getString(param);
	}

	/**
	 * A null param or an unassigned map raises NullPointerException inside the try, which is
	 * logged and returned as "".
	 */
	public String getString(String param) {
		try {
			Object o = getObject(param);
			if (BizObject.class.isInstance(o)) {
				AbstractSysObj a = (AbstractSysObj) o;
				if (a.IDCOLUMN != null && !a.IDCOLUMN.equals("")) {
					return a.getId();
				} else {
					return "";
				}
			} else if (o == null) {
				return "";
			} else {
				return o.toString().trim();
			}
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
			logger.error("", e);
			return "";
		}

	}

	public Object getObject(String param) {
		return map.get(param.toLowerCase());
	}

	public Object getObjectAccurate(String param) {// 精确取值，无小写处理
		return map.get(param);
	}

	/**
	 * A missing or empty value yields 0; non-numeric text throws.
	 */
	public int getIntegerValue(String param) {
		return getInt(param, 0);
	}

	/**
	 * query Object format of boolean must be java.lang.Boolean or null
	 * 
	 * @param param
	 * @return
	 * @exception NullPointerException
	 */
	public boolean getBoolean(String param) {
		// Unboxing throws NullPointerException for a missing value and ClassCastException for a
		// stored String such as "true".
		Object o = getObject(param);
		return (Boolean) o;
	}

	/**
	 * A File opens a new FileInputStream, which the caller must close; a missing file throws
	 * FileNotFoundException. byte[] is wrapped, and any other value, null included, gives null.
	 */
	public InputStream getInputStream(String param) throws Exception {
		InputStream value = null;
		try {
			Object obj = getObject(param);
			if (File.class.isInstance(obj)) {
				File f = (File) obj;
				value = new FileInputStream(f);
				logger.info(" f  size is " + f.length());

			} else if (byte[].class.isInstance(obj)) {
				value = new ByteArrayInputStream((byte[]) obj);
			}

			return value;
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * This only casts the stored value, so a stored File or byte[] throws ClassCastException;
	 * getInputStream handles those.
	 */
	public InputStream getBinaryStream(String param) throws Exception {
		try {
			return (InputStream) getObject(param);
		} catch (Exception e) {
			throw e;
		}

	}

	public byte[] getBytes(String param) {
		return (byte[]) getObject(param);

	}

	public File getFileObject(String param) throws Exception {
		try {
			return (File) getObject(param);
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * No default here: an empty value throws NumberFormatException.
	 */
	public long getLongValue(String param) {
		return getLong(param);
	}

	/**
	 * The default applies only when the value reads as empty. For example, " 42 " is trimmed by
	 * getString and gives 42, "" gives i, and "4x" rethrows.
	 */
	public long getLongValue(String param, long i) {
		try {
			return getLong(param);
		} catch (NumberFormatException e) {
			if (!"".equals(getString(param))) {
				throw e;
			} else {
				return i;
			}
		}
	}

	public int getInt(String param, int i) {
		try {
			return getIntegerValue(param, i);
		} catch (NumberFormatException e) {
			throw e;
		}
	}

	/**
	 * null object 或者空字符串返回 i
	 * 
	 * @param param
	 * @param i
	 * @return
	 * @throws NumberFormatException
	 */
	public int getIntegerValue(String param, int i) throws NumberFormatException {
		// Every failure is logged first. A missing value reads as "", parseInt("") throws, and i
		// is returned; "12a" is not empty and rethrows.
		try {

			return getInteger(param);
		} catch (NumberFormatException e) {
			logger.error("" + e.getMessage());
			if (!"".equals(getString(param))) {
				logger.error(e);
				throw e;
			} else {
				return i;
			}
		}
	}

	public Integer getInteger(String param) {
		Integer result = null;
		try {
			result = new Integer(Integer.parseInt(getString(param)));
		} catch (NumberFormatException e) {
			throw e;
		}
		return result;
	}

	/**
	 * Unlike getLongValue(param, i), any parse failure returns l, including non-empty text such as
	 * "abc".
	 */
	public Long getLong(String param, long l) {
		Long result = null;
		try {
			result = new Long(Long.parseLong(getString(param)));
		} catch (NumberFormatException e) {
			return l;
		}
		return result;
	}

	public Long getLong(String param) {
		Long result = null;
		try {
			result = new Long(Long.parseLong(getString(param)));
		} catch (NumberFormatException e) {
			throw e;
		}
		return result;
	}

	/**
	 * Reads the first character of the trimmed text; an empty value throws
	 * StringIndexOutOfBoundsException.
	 */
	public char getChar(String param) {
		char result = 0;
		try {
			result = getString(param).charAt(0);
		} catch (NumberFormatException e) {
			throw e;
		}
		return result;
	}

	/**
	 * An empty value gives null rather than zero; other text is parsed exactly or throws
	 * NumberFormatException.
	 */
	public BigDecimal getBigDecimal(String param) {
		BigDecimal result = new BigDecimal("0.00");
		if (getString(param).equals("")) {
			return null;
		}
		try {
			result = new BigDecimal(getString(param));
		} catch (NumberFormatException e) {
			throw e;
		}
		return result;
	}

	/**
	 * The fallback goes through the double's decimal string, so a default of 0.1 becomes exactly
	 * 0.1 rather than the long binary expansion that new BigDecimal(0.1) would give.
	 */
	public BigDecimal getBigDecimal(String param, double bd) {
		BigDecimal result = new BigDecimal(0.0);
		try {
			result = new BigDecimal(getString(param));
		} catch (NumberFormatException e) {

			result = new BigDecimal(bd + "");
		}
		return result;
	}

	/**
	 * The default applies only when the value is empty; non-numeric text rethrows.
	 */
	public double getDouble(String param, double def) {
		double result = 0;
		try {
			result = Double.parseDouble(getString(param));
		} catch (NumberFormatException e) {
			if (!"".equals(getString(param))) {

				throw e;
			} else {
				result = def;
			}
		}
		return result;
	}

	public Double getDouble(String param) {
		Double result = null;
		try {
			result = new Double(Double.parseDouble(getString(param)));
		} catch (NumberFormatException e) {
			throw e;
		}
		return result;
	}

	public Timestamp getTimestamp(String param) {
		param = param.toLowerCase();
		Object obj = getObject(param);

		if (obj != null) {
			return (Timestamp) obj;
		} else {
			return null;
		}
	}

	/**
	 * Calls a no-argument timestampValue method on the stored object by reflection; any failure,
	 * such as a missing value or missing method, yields null.
	 */
	public Timestamp getOracleTimestamp(String param) {
		try {
			Object value = getObject(param);// oracle.sql.TIMESTAMP
			Class clz = value.getClass();
			Method method = clz.getMethod("timestampValue", null);
			Timestamp time = (Timestamp) method.invoke(value, null);

			return time;

		} catch (Exception e) {
		}

		return null;
	}

	public Time getTime(String param) {
		param = param.toLowerCase();
		Object obj = getObject(param);
		if (obj != null) {
			return (Time) obj;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when getDate finds no value; otherwise a Calendar in the default time zone set
	 * to that instant.
	 */
	public Calendar getCalendar(String param) {
		Calendar result = Calendar.getInstance();
		if (getDate(param) != null) {
			result.setTime(getDate(param));
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * A stored "" counts as absent. A Timestamp is converted to java.sql.Date with the same
	 * milliseconds, and any non-date type throws RuntimeException.
	 */
	public Date getDate(String param) {
		param = param.toLowerCase();
		Object obj = getObject(param);
		if (obj == null) {
			return null;
		}
		if ("".equals(obj)) {
			return null;
		}
		if (Timestamp.class.isInstance(obj)) {
			Timestamp timeS = getTimestamp(param);
			return new Date(timeS.getTime());

		} else if (Date.class.isInstance(obj)) {
			return (Date) obj;
		} else if (java.util.Date.class.isInstance(obj)) {
			return new Date(((java.util.Date) obj).getTime());
		}

		throw new java.lang.RuntimeException("it is not a Date Object here " + obj.getClass() + "." + obj);
	}

	/**
	 * An empty pattern falls back to date plus hours and minutes; a missing date gives "".
	 */
	public String getFormatedDate(String param, String formatstring) {

		SimpleDateFormat sdf = new SimpleDateFormat();
		if (formatstring.equals("")) {
			formatstring = "yyyy-MM-dd HH:mm";
		}
		sdf.applyPattern(formatstring);
		Date date = getDate(param);
		if (date != null) {
			return sdf.format(date);
		} else {
			return "";
		}
	}

	public String getFormatedDate(String param) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		String formatstring = "yyyy-MM-dd";
		sdf.applyPattern(formatstring);
		Date date = getDate(param);
		if (date != null) {
			return sdf.format(date);
		} else {
			return "";
		}
	}

	/**
	 * The key is stored exactly as given; set is the entry point that lowercases it. With no table
	 * name, a new key is appended to a copied array; for example, columns {"a"} and set_value("b",
	 * x) give {"a", "b"}.
	 */
	public void set_value(String param, Object o) {

		if (TABLENAME == null || this.getTableName().equals("")) {
			if (columns != null) {
				boolean exist = false;
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].equals(param)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					String[] cols = new String[columns.length + 1];
					for (int i = 0; i < columns.length; i++) {
						cols[i] = columns[i];
					}
					cols[columns.length] = param;
					columns = cols;
				}
			} else {
				columns = new String[] { param };
			}
		}
		// java.sql.Date, java.sql.Time and Timestamp all extend java.util.Date, so any date value
		// stored here becomes a Timestamp.
		if (java.util.Date.class.isInstance(o)) {
			o = new Timestamp(((java.util.Date) o).getTime());
		}
		map.put(param, o);

	}

	public void set(String param, Object o) {
		param = param.toLowerCase();
		set_value(param, o);
	}

	/**
	 * Uses IDCOLUMN as the key directly; if it is null, the HashMap stores the value under the
	 * null key.
	 */
	public void setID(String o) {
		map.put(this.IDCOLUMN, o);
	}

	public void setID(int o) {
		map.put(this.IDCOLUMN, o);
	}

	public String getID() {
		return getString(this.IDCOLUMN);
	}

	/**
	 * Unlike getID, this fails fast with the table name when no id column has been set.
	 */
	public String getId() {
		if (this.IDCOLUMN == null) {
			throw new RuntimeException(this.TABLENAME + "'s ID COLUMN not be initialed");
		} else {
			if (!Editable) {

			}
		}
		return getString(this.IDCOLUMN);
	}

	public void clear() {
		map.clear();
	}

	/**
	 * Lowercases the array in place and swaps the id column into the last slot. For example,
	 * {"ID", "name", "age"} with IDCOLUMN "Id" becomes {"id", "name", "age"}; "age" is not "id",
	 * so index 0 swaps to give {"age", "name", "id"}. columns must be non-null.
	 */
	protected void initialColumns(String[] columns) {
		if (PREFIX != null) {
			PREFIX = PREFIX.toLowerCase();
		}
		if (IDCOLUMN != null) {
			IDCOLUMN = IDCOLUMN.toLowerCase();
		}
		if (ORDERBY != null) {
			ORDERBY = ORDERBY.toLowerCase();
		}
		int len = columns.length;
		for (int j = 0; j < len; j++) {
			columns[j] = columns[j].toLowerCase();
		}
		if (len > 0 && !columns[len - 1].equals(IDCOLUMN)) {
			for (int i = 0; i < len - 1; i++) {
				if (columns[i].equals(IDCOLUMN)) {
					// 将ID字段放到最后一个
					columns[i] = columns[len - 1];
					columns[len - 1] = IDCOLUMN;
				}
			}
		}
	}

	/**
	 * Any values held before are discarded, because a fresh empty HashMap replaces the map.
	 */
	protected void initialMap(String[] columns) {
		initialColumns(columns);

		map = new HashMap();
	}

	/**
	 * Re-runs initialColumns on the current array, so columns must already be set.
	 */
	public void setIDColumn(String idcol) {
		IDCOLUMN = idcol;
		initialColumns(columns);
	}

	public void setOrderBy(String ob) {
		ORDERBY = ob;
	}

	public void setHardcoreFilter(String ob) {
		hardcoreFilter = ob;
	}

	public boolean validate() {
		return true;
	}

	/**
	 * Based on the map alone, so objects that equals accepts always share a hash code.
	 */
	public int hashCode() {
		return map.hashCode();
	}

	public boolean equals(Object obj) {
		try {
			if (!(obj instanceof AbstractSysObj)) {
				return false;
			}
			AbstractSysObj ao = (AbstractSysObj) obj;

			// The table name is compared only when this object has one; a null table name here
			// matches any other table name.
			if (this.getTableName() != null && !this.getTableName().equals(ao.getTableName())) {
				return false;
			}
			if (!this.getMap().equals(ao.getMap())) {
				return false;

			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * A null columns array accepts any field, and the match ignores case, unlike containsKey.
	 */
	public boolean haveColumn(String field) {
		if (this.columns == null) {
			return true;
		}
		for (int i = 0; i < this.columns.length; i++) {
			if (columns[i].equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}

	public String toString2() {
		return super.toString();
	}

	public String toJsonString() {
		isJsonObj = true;
		return toString();
	}

	/**
	 * Builds a JSON-like string by hand. Nested BizObjects and Lists are written through their own
	 * toString, Maps through Jsons, and everything else as a JSON string through Jsons, escaped.
	 */
	public String toString() {

		if (this == null || map == null) {
			return "map is empty  " + super.toString();
		}
		String returnStr = "";
		returnStr = returnStr + "{";
		// Keys come out in HashMap order, so field order in the output is not stable.
		Iterator it = map.keySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj != null) {
				String key = obj.toString();
				// skipped null values do not count, so no stray comma is written
				if (this.getObjectAccurate(key) == null && !isJsonObj) {
					continue;
				}
				if (i != 0 ) {
					returnStr +=  ",";
				}
				String ret="";
				// A nested BizObject is written through its own toString, without quotes, giving
				// nested object text.
				if (this.getObject(key) != null && BizObject.class.isInstance(this.getObjectAccurate(key))) {
					ret = this.getObjectAccurate(key).toString();
					returnStr += "\"" + key + "\""+":" +ret;
				} else if (this.getObjectAccurate(key) == null) {
					if (isJsonObj) {
						returnStr += "\"" + key + "\"" + ":" + "\"\"";

					}
				} else if (List.class.isInstance(this.getObjectAccurate(key))) {
					ret = this.getObjectAccurate(key).toString();

					returnStr +=  "\"" + key + "\""+":" +   ret+"";

				} else if (Map.class.isInstance(this.getObjectAccurate(key))) {
					returnStr += "\"" + key + "\""+":" +   Jsons.toJson(this.getObjectAccurate(key));
				} else {
					// Scalars go through Jsons as strings, so the number 5 is written as "5".
					ret = this.getObjectAccurate(key).toString();
					returnStr += "\"" + key + "\""+":" + Jsons.toJson(ret);

				}
			}
			i++;
		}
		returnStr = returnStr + "}";
		return returnStr;

	}

	/**
	 * Debug text rather than XML. It lists every key, null values included, and shows a nested
	 * BizObject by its name and id.
	 */
	public String toStringXml() {
		if (this == null || map == null) {
			return "map is empty  " + super.toString();
		}
		String returnStr = "";
		returnStr = "\n\n TABLE.name(" + TABLENAME + ")";
		returnStr = returnStr + " " + super.toString() + "\n{";
		Iterator it = map.keySet().iterator();

		while (it.hasNext()) {
			Object obj = it.next();
			if (obj != null) {
				String key = obj.toString();
				returnStr = returnStr + "\n   name[" + key + "],";
				if (this.getObject(key) != null && BizObject.class.isInstance(this.getObject(key))) {
					returnStr = returnStr + "  value[BizObject(" + ((BizObject) this.getObject(key)).getName() + ")."
							+ this.getString(key) + "]";
				} else {
					returnStr = returnStr + "  value[" + this.getObject(key) + "]";
				}
			}
		}
		returnStr = returnStr + "\n}";
		return returnStr;

	}

	/**
	 * Keys are lowercased here and in the setters, so bound lookups ignore case.
	 */
	public Object getMinValue(String key) {
		if (minVmap != null) {
			return minVmap.get(key.toLowerCase());
		} else {
			return null;
		}
	}

	public void setMinValue(String key, Object value) {
		if (minVmap == null) {
			minVmap = new HashMap();
		}
		minVmap.put(key.toLowerCase(), value);
	}

	public Object getMaxValue(String key) {
		if (maxVmap != null) {
			return maxVmap.get(key.toLowerCase());
		} else {
			return null;
		}
	}

	public void setMaxValue(String key, Object value) {
		if (maxVmap == null) {
			maxVmap = new HashMap();
		}
		maxVmap.put(key.toLowerCase(), value);
	}

	/**
	 * * 去掉为空的筛选条件
	 */
	public void clearEmptyParam() {
		// Removes each declared column whose value reads as "": null, whitespace-only, or a
		// BizObject without an id column. columns must be non-null.
		String[] cols = this.getColumns();
		for (int i = 0; i < cols.length; i++) {
			if (this.getString(cols[i]).equals("")) {
				this.remove(cols[i]);
			}
		}
	}

	/**
	 * Prints a string with one entity removed, the Jsons form of a plain map, and a BizObject
	 * whose nested empty list appears as [] through List.toString.
	 */
	public static void main(String[] args) {
		 String s="&lsquo;000000199001010000";
		 String s1=StringEscapeUtils.escapeHtml4(s);
		 s1=s.replaceAll("&lsquo;", "");
		 System.out.println(s1);
		BizObject m = new BizObject();
		m.set("a", "a");
		m.set("b", "b");
		Map m2 = new HashMap();
		m2.put("a", "a");
		m2.put("b", "b");

		System.out.println(Jsons.toJson(m2));
		List<BizObject> v = new ArrayList<BizObject>();
		m.set("data", v);

		System.out.println(m);

	}

}
