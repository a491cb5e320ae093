/*
 * Handles web actions for license records, which the page labels call roles: listing, showing,
 * saving and deleting them, downloading a license's public key, and recording which home plugins a
 * license shows. initial() copies the objId request parameter into a field, and the action methods
 * then load a License by that id through the handler's JDO session. Display actions put data on
 * the request and set _nextUrl to a JSP. save reports success by throwing SuccessException after
 * it sets a buttons attribute. Home plugin choices are stored as a comma-joined id string in the
 * license row's home_plugins column; save_home_plugins writes it and current_license_plugins reads
 * it back.
 */
package sand.actionhandler.basic;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import pax.model.RsaKey;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.CandoCheck;
import sand.basic.Global;
import sand.depot.business.system.License;
import sand.depot.tool.system.SuccessException;

import tool.basic.Utility;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class LicenseAH extends ActionHandler {
	private Logger logger = Logger.getLogger(this.getClass());

	public LicenseAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "license";
		_moduleId = "system";
	}

	@CandoCheck("licensesave")
	public void delLicense() throws ServletException, SQLException {
		// Loads the license named by objId and deletes it, then builds the list page within the
		// same request by calling listLicense.
		License license = new License(this._curuser, this.getJdo());
		license.refreshById(this.objId);
		license.delete();
		this.listLicense();
	}

	/**
	 * Id of the license this request acts on. It stays empty when the request has no objId
	 * parameter, and current_license_plugins then returns the plugin list unchanged.
	 */
	String objId = "";

	@Override
	protected void initial() {
		pushLocation("角色列表", "/basic.LicenseAH.listLicense");
		if (_request.getParameter("objId") != null) {
			objId = _request.getParameter("objId");
		}
	}

	public void getPubKey() throws IOException, SQLException {
		License license = new License(this._curuser, this.getJdo());
		license.refreshById(this.objId);
		// Set because this method writes the response body itself.
		this._dispatched = true;
		_response.setCharacterEncoding("utf-8");
		_response.setHeader("Content-Transfer-Encoding", "binary");
		_response.addHeader("Content-Disposition", "attachment; filename=\"key.dat\"");
		// Sends the stored pub_key column text as a download named key.dat.
		_response.getWriter().append(license.getLicense().getString("pub_key"));
		_response.getWriter().close();
	}

	@CandoCheck("license_show")
	public void showLicense() throws ServletException, SQLException {
		this.pushLocation("角色编辑", "/basic.LicenseAH.showLicense?objId=" + this.objId);
		List<BizObject> plugins = Utility.get_configs("home_plugin");
		// Plugins come back with checked set on those the license already lists.
		_request.setAttribute("plugins", current_license_plugins(plugins, objId));

		License license = new License(this._curuser, this.getJdo());
		license.refreshById(this.objId);
		_request.setAttribute("obj", license.getLicense());
		List<BizObject> myFunctions = license.getFunctions();
		List myFunctionIds = new ArrayList();
		for (BizObject b : myFunctions) {
			myFunctionIds.add(b.getId());
		}
		QueryFactory qf = new QueryFactory("module");
		List<BizObject> modules = qf.query();

		QueryFactory funcQF = new QueryFactory("function");
		BizObject function = new BizObject("function");
		// Functions sort by odb when the function table has that column, and by createdate
		// otherwise.
		if (function.haveColumn("odb"))
			funcQF.setOrderBy("odb");
		else
			funcQF.setOrderBy("createdate");

		HashMap modulesMap = new HashMap();
		for (BizObject module : modules) {
			// Runs one query per module, reusing funcQF and its ordering.
			List<BizObject> funcs = funcQF.query("moduleid", module.getID());
			logger.info("sql is " + funcQF.getSql());
			for (BizObject func : funcs) {
				logger.info(" name " + func.getString("functionname") + "   " + func.getString("odb"));
				// A function the license holds gets creator set to its own id, which is how the
				// view can tell it is assigned. For example, function 7 in myFunctionIds gets
				// creator 7, while the other functions keep their stored creator.
				if (myFunctionIds.contains(func.getId())) {
					func.set("creator", func.getID());
				}
			}
			// funcview maps each module id to its ordered function list.
			modulesMap.put(module.getID(), funcs);
		}
		_request.setAttribute("funcview", modulesMap);
		this._nextUrl = "/template/basic/licenseOper.jsp";
	}

	@CandoCheck("license_list")
	public void listLicense() throws ServletException, SQLException {
		super.listObj();
		this._nextUrl = "/template/basic/licenseList.jsp";
	}

	@CandoCheck("licensesave")
	public void save() throws ServletException, SQLException {
		String obj_id = getParameter("objId");
		String obj_name = this.getParameter("License$licensename");
		// The transaction covers saving the license row and its function list together, up to the
		// commit below.
		this.getJdo().beginTrans();
		BizObject r = this.getBizObjectFromMap("license");
		List v = this.getBizObjectWithType("function");
		License license = new License(this._curuser, this.getJdo());
		logger.info("add license v " + v.size());
		license.setFunctions(v);
		license.setLicense(r);
		license.save();
		this.objId = license.getLicense().getID();
		_tipInfo = "操作成功";
		this.getJdo().commit();
		// Runs after the commit and goes through ActionHandler.currentSession(), so the plugin
		// update is not part of that transaction.
		this.save_home_plugins(this.objId, this.getParameters("home_plugins"));

		String buttons = "<input onclick='window.location.href=\"/basic.LicenseAH.showLicense\"' type='button' class='w100' value='创建新角色' />"
				+ "<input onclick='window.location.href=\"/basic.LicenseAH.listLicense\"' type='button' class='w100' value='返回角色列表' />"
				+ "<input onclick='window.location.href=\"/basic.LicenseAH.showLicense?objId=" + this.objId + "\"'"
				+ " type='button' class='w100' value='继续修改' />";

		_request.setAttribute("buttons", buttons);
		
		// Success is signalled by throwing, not by setting _nextUrl. An empty objId parameter
		// picks the 新建 wording and any other value picks 修改, followed by the submitted license
		// name.
		throw new SuccessException((obj_id.equals("") ? "新建" : "修改") + "角色成功，角色名称：" + obj_name);

	}

	public List<BizObject> current_license_plugins(List<BizObject> result, String license_id) throws SQLException {
		License license = new License(this._curuser, this.getJdo());
		// An empty id means a new license, which has no saved plugins to mark.
		if ("".equals(license_id))
			return result;

		license.refreshById(license_id);
		// The trailing comma lets the last id match like the others. For example, home_plugins
		// "3,12" becomes "3,12,", and plugin id 12 then finds "12,".
		String home_plugin = license.getLicense().getString("home_plugins") + ",";

		for (BizObject biz : result) {
			if (home_plugin.indexOf(biz.getId() + ",") > -1) {
				biz.set("checked", "checked");
			}
		}
		return result;
	}

	public void save_home_plugins(String licenseid, String[] select_plugins) throws ServletException, SQLException {

		String home_plugins = "";
		// A null or empty selection stores an empty string, which clears the license's plugins.
		if (select_plugins != null && select_plugins.length > 0) {
			home_plugins = StringUtils.join(select_plugins, ",");
		}

		// 保存home_plugin
		QueryFactory qf = new QueryFactory("license");
		// Doubling each single quote keeps licenseid inside one SQL string literal.
		qf.setHardcoreFilter("licenseid='" + StringUtils.replace(licenseid, "'", "''") + "'");
		List<BizObject> list = qf.query();
		// When no row matches, nothing is written.
		if (list.size() > 0) {
			BizObject obj = list.get(0);
			obj.set("home_plugins", home_plugins);
			ActionHandler.currentSession().update(obj);
		}
	}

	public void test() {
		try {
			_dispatched = true;
			// Any failure during the forward is printed and not rethrown.
			_request.getRequestDispatcher("index.jsp").forward(_request, _response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void rsa() {
		// Loads Global.root_server_pri_key into both key slots of a new RsaKey, then encodes the
		// symbol string with the platform default charset.
		RsaKey root_rsakey = new RsaKey();
		root_rsakey.loadPriKey(Global.root_server_pri_key);
		root_rsakey.loadPubKey(Global.root_server_pri_key);

		String sfactor = "\u2248\u2261\u2260\uff1d\u2264\u2265\uff1c\uff1e\u226e\u226f\u2237\u00b1\uff0b\uff0d\u00d7\u00f7\uff0f\u222b\u222e\u221d\u221e\u2227\u2228\u2211\u220f\u222a\u2229\u2208\u2235\u2234\u22a5\u2016\u2220\u2312\u2299\u224c\u223d\u221a\u2032\u3003\uff04\uffe1\uffe5\u2030\uff05\u2103\u00a4\uffe0\u00a7\u2116\u2606\u2605\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u203b\u2192\u2190\u2191\u2193\u3013\uff03\uff06\uff20\uff3c\uff3e\uff3f\u2299\u25cf\u25cb\u2460\u2295\u25ce\u0398\u2299\u00a4\u32a3\u2582 \u2583 \u2584 \u2585 \u2586 \u2587 \u2588 \u2588 \u25a0 \u2593 \u56de \u25a1 \u3013\u2261 \u255d\u255a\u2554 \u2557\u256c \u2550 \u2553 \u2569 \u2520 \u2528\u252f \u2537\u250f \u2513\u2517 \u251b\u2533\u22a5\u300e\u300f\u250c\u2640\u25c6\u25c7\u25e3\u25e2\u25e5\u25b2\u25bc\u25b3\u25bd\u22bf";
		
		
		byte[] sfactorBytes = "\u2248\u2261\u2260\uff1d\u2264\u2265\uff1c\uff1e\u226e\u226f\u2237\u00b1\uff0b\uff0d\u00d7\u00f7\uff0f\u222b\u222e\u221d\u221e\u2227\u2228\u2211\u220f\u222a\u2229\u2208\u2235\u2234\u22a5\u2016\u2220\u2312\u2299\u224c\u223d\u221a\u2032\u3003\uff04\uffe1\uffe5\u2030\uff05\u2103\u00a4\uffe0\u00a7\u2116\u2606\u2605\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u203b\u2192\u2190\u2191\u2193\u3013\uff03\uff06\uff20\uff3c\uff3e\uff3f\u2299\u25cf\u25cb\u2460\u2295\u25ce\u0398\u2299\u00a4\u32a3\u2582 \u2583 \u2584 \u2585 \u2586 \u2587 \u2588 \u2588 \u25a0 \u2593 \u56de \u25a1 \u3013\u2261 \u255d\u255a\u2554 \u2557\u256c \u2550 \u2553 \u2569 \u2520 \u2528\u252f \u2537\u250f \u2513\u2517 \u251b\u2533\u22a5\u300e\u300f\u250c\u2640\u25c6\u25c7\u25e3\u25e2\u25e5\u25b2\u25bc\u25b3\u25bd\u22bf"
				.getBytes();
	}

	public static void main(String[] args) {
		
		String sfactor = "\u2248\u2261\u2260\uff1d\u2264\u2265\uff1c\uff1e\u226e\u226f\u2237\u00b1\uff0b\uff0d\u00d7\u00f7\uff0f\u222b\u222e\u221d\u221e\u2227\u2228\u2211\u220f\u222a\u2229\u2208\u2235\u2234\u22a5\u2016\u2220\u2312\u2299\u224c\u223d\u221a\u2032\u3003\uff04\uffe1\uffe5\u2030\uff05\u2103\u00a4\uffe0\u00a7\u2116\u2606\u2605\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u203b\u2192\u2190\u2191\u2193\u3013\uff03\uff06\uff20\uff3c\uff3e\uff3f\u2299\u25cf\u25cb\u2460\u2295\u25ce\u0398\u2299\u00a4\u32a3\u2582 \u2583 \u2584 \u2585 \u2586 \u2587 \u2588 \u2588 \u25a0 \u2593 \u56de \u25a1 \u3013\u2261 \u255d\u255a\u2554 \u2557\u256c \u2550 \u2553 \u2569 \u2520 \u2528\u252f \u2537\u250f \u2513\u2517 \u251b\u2533\u22a5\u300e\u300f\u250c\u2640\u25c6\u25c7\u25e3\u25e2\u25e5\u25b2\u25bc\u25b3\u25bd\u22bf";
		// getBytes() uses the platform default charset, so the printed Base64 text depends on the
		// JVM's encoding setting.
		System.out.println( Base64.encodeBase64String(sfactor.getBytes()));
	}

}
