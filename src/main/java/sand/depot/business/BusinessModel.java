/*
 * Abstract base for business objects that holds the acting user and a database session and leaves
 * load, save and delete to subclasses.
 */
package sand.depot.business;

import java.io.Serializable;
import java.sql.SQLException;

import tool.dao.BizObject;
import tool.dao.JDO;

/**
 * 业务模型:当前用户与数据库会话
 */
public abstract class BusinessModel implements Serializable {

	protected BizObject _user;

	/**
	 * Transient, so the session is not serialised and is null after deserialisation.
	 */
	protected transient JDO _jdo;

	public BusinessModel() {
	}

	public BusinessModel(BizObject user, JDO jdo) {
		_user = user;
		_jdo = jdo;
	}

	public abstract void refreshById(String id) throws SQLException;

	public abstract void save() throws SQLException;

	public abstract void delete() throws SQLException;
}
