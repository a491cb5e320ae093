/*
 * Mutable, serializable bean that describes one column: its name, remark, default value,
 * nullability and type codes, size, and primary, unique and foreign key flags.
 */
package tool.dao.util;

import java.io.Serializable;

/**
 * 字段信息:由SingletonStructure从数据库元数据读出
 */
public class ObjectProperty implements Serializable {

	/**
	 * The value is fixed at 1, so a serialized form still reads after fields are added or removed,
	 * and any missing field keeps its default.
	 */
	private static final long serialVersionUID = 1L;

	private String fieldname;

	private String remark;

	private String defaultValue;

	/**
	 * The flag is an int code rather than a boolean, and like every setter here it stores the
	 * value unchecked.
	 */
	private int isNull;

	/**
	 * Holds an int code for the column type; a JDBC type code can be passed to
	 * SQLTypeMapping.getJavaType to get a Java class name.
	 */
	private int type;

	private int size;

	/**
	 * The pk, uni and fk flags are independent, and nothing here stops them being combined.
	 */
	private boolean pk;

	private boolean uni;

	private boolean fk;

	private String fkTable;

	private boolean virtual;

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getIsNull() {
		return isNull;
	}

	public void setIsNull(int isNull) {
		this.isNull = isNull;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public boolean isUni() {
		return uni;
	}

	public void setUni(boolean uni) {
		this.uni = uni;
	}

	public boolean isFk() {
		return fk;
	}

	public void setFk(boolean fk) {
		this.fk = fk;
	}

	public String getFkTable() {
		return fkTable;
	}

	public void setFkTable(String fkTable) {
		this.fkTable = fkTable;
	}

	public boolean isVirtual() {
		return virtual;
	}
}
