/*
 * Holds one license record and the function records linked to it through re_license_fun, and
 * loads, saves and deletes both together through the inherited JDO session.
 */
package sand.depot.business.system;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import sand.depot.business.BusinessModel;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

/**
 * License记录及其包含的功能(re_license_fun)
 */
public class License extends BusinessModel {
	private static Logger logger = Logger.getLogger(License.class);

	private BizObject _license;

	private List<BizObject> _functions = new ArrayList<BizObject>();

	public License(BizObject user, JDO jdo) {
		super(user, jdo);
	}

	public BizObject getLicense() {
		return _license;
	}

	public void setLicense(BizObject license) {
		_license = license;
	}

	public List<BizObject> getFunctions() {
		return _functions;
	}

	public void setFunctions(List functions) {
		_functions = functions;
	}

	public void refreshById(String id) throws SQLException {
		_license = new QueryFactory("license").getByID(id);
		// An unknown id yields an empty license object rather than null.
		if (_license == null) {
			_license = new BizObject("license");
		}
		_functions = new ArrayList<BizObject>();
		List<BizObject> links = new QueryFactory("re_license_fun").query("licenseid", id);
		for (BizObject link : links) {
			// Link rows for which getBizObj gives no function record are skipped.
			BizObject f = link.getBizObj("functionid");
			if (f != null)
				_functions.add(f);
		}
	}

	/**
	 * 保存License,并以当前功能列表替换其功能
	 */
	public void save() throws SQLException {
		// The license is written before its links, and all old links are deleted before new ones
		// are added, so the stored set ends up matching _functions.
		_jdo.resetObjType(_license);
		_jdo.addOrUpdate(_license, _user);
		_jdo.resetObjType("re_license_fun");
		_jdo.delete("licenseid", _license.getId());
		for (BizObject f : _functions) {
			// Functions with an empty id are not linked.
			if (f.getID().equals(""))
				continue;
			BizObject link = new BizObject("re_license_fun");
			link.set("licenseid", _license.getId());
			link.set("functionid", f.getID());
			_jdo.add(link, _user);
		}
		logger.info("license " + _license.getId() + " functions " + _functions.size());
	}

	public void delete() throws SQLException {
		// Links are removed before the license row itself.
		_jdo.resetObjType("re_license_fun");
		_jdo.delete("licenseid", _license.getId());
		_jdo.resetObjType(_license);
		_jdo.delete(_license);
	}
}
