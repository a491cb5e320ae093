/*
 * Web actions for editing translation entries stored in the bundle table, with one row per lang
 * and item pair holding a value. initial fixes the working locale before an action runs. list,
 * getNext and getPrevious then page through that language's rows ordered by item, and rownum
 * carries the position between requests. save stores an entry and adds an empty row for the same
 * item in each other pick-list language. exp writes each language's rows to a properties file
 * beside the bundles that Bundle reads, and imp loads an uploaded properties file into one
 * language.
 */
package pax.actionhandler.basic;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;
import sand.annotation.CandoCheck;
import sand.basic.FileConfig;
import sand.depot.tool.system.InfoException;
import sand.depot.tool.system.SystemKit;

import tool.dao.AbstractSysObj;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

public class BundleAH extends ActionHandler {
	static Logger logger = Logger.getLogger(BundleAH.class);

	public BundleAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
	}

	public void showImp() {
		_nextUrl = "/template/lang/upload.jsp";
	}

	/**
	 * Working language for this request; the initial value only stands until initial runs.
	 */
	String locale = "en_US";

	/**
	 * An empty locale parameter means the caller's current locale is used, for example "zh_CN"
	 * taken from the session.
	 */
	public void initial() {
		super.initial();
		if (this.getParameter("locale").equals("")) {
			locale = Bundle.getCurrentLocale().toString();
		} else {
			locale = this.getParameter("locale");
		}
		// the locale is put into SQL text, so keep only locale name characters
		locale = locale.replaceAll("[^A-Za-z0-9_\\-]", "");

		this.setAttribute("locale", locale);
	}

	/**
	 * Each row gets rownum = npage * pagesize + i; for example npage 2, pagesize 20 and the third
	 * row (i = 2) give 42. getNext and getPrevious use that number as the limit offset.
	 */
	public void list() throws SQLException {
		PageVariable pv = this.preparePageVar();
		super.setHardcoreFilter("lang = '" + locale + "'");
		super.setOrderBy("item");
		super.listObj("bundle");
		List<BizObject> v = (List<BizObject>) _request.getAttribute("objList");
		int i = 0;
		for (BizObject b : v) {
			b.set("rownum", pv.npage * pv.getPagesize() + i);
			i++;
		}
		_nextUrl = "/template/lang/list.jsp";
	}

	/**
	 * Moves to the row after the given position using MySQL-style "limit offset, 1", so index 5
	 * becomes offset 6. When no row exists there, getPrevious(6) steps back to offset 5, so paging
	 * past the end shows the last row again.
	 */
	public BizObject getNext(int index) throws SQLException {
		index++;
		String sql = "select * from bundle where lang='" + locale
				+ "' order by item limit " + index + " , " + 1;
		BizObject b = new BizObject("bundle");
		b.getQF();
		b = QueryFactory.getOne(sql);
		if (b == null) {
			return getPrevious(index);
		}
		b.set("rownum", index);
		// default_value is the text the resource bundles give for this item in the current locale,
		// shown next to the stored value.
		b.set("default_value", Bundle.getString(b.getString("item")));
		return b;
	}

	/**
	 * Offset 0 stays 0, so moving back from the first row shows that row again.
	 */
	public BizObject getPrevious(int index) throws SQLException {
		if (index > 0) {
			index--;
		}
		String sql = "select * from bundle where lang='" + locale
				+ "' order by item limit " + index + " , " + 1;
		BizObject b = new BizObject("bundle");
		b.getQF();
		b = QueryFactory.getOne(sql);
		b.set("rownum", index);
		b.set("default_value", Bundle.getString(b.getString("item")));
		return b;
	}

	/**
	 * The posted entry is saved before moving, so edits are kept while paging; its rownum decides
	 * which row comes next.
	 */
	public void showN() throws SQLException {
		BizObject bundle = getBizObjectFromMap("bundle");
		this.save();
		BizObject b = getNext(bundle.getInt("rownum", 0));
		this.setAttribute("obj", b);
		_nextUrl = "/template/lang/Oper.jsp";

	}
	public void showP() throws SQLException {
		BizObject bundle = getBizObjectFromMap("bundle");
		this.save();
		BizObject b = getPrevious(bundle.getInt("rownum", 0));
		this.setAttribute("obj", b);
		_nextUrl = "/template/lang/Oper.jsp";

	}
	/**
	 * Opens an entry by id; an unknown id gives a new entry preset to the current locale. rownum
	 * comes from the request so paging can carry on from this entry.
	 */
	public void show() throws SQLException {
		String objType = "bundle";
		QueryFactory objQF = new QueryFactory(objType);
		AbstractSysObj obj = objQF.getByID(_objId);
		logger.info("locale is "+Locale.getDefault().toString());
		if (obj == null) {
			obj = new BizObject(objType);
			obj.set("lang",Bundle.getCurrentLocale());
		}
		logger.info("default lang "+Locale.getDefault());
		obj.set("default_value", Bundle.getString(obj.getString("item")));

		obj.set("rownum", getIntParameter("rownum", 0));
		logger.info("show obj "+obj);
		this._request.setAttribute("obj", obj);

		logger.info("qry obj is "+getBizObjectFromMap("bundle"));
		this._request.setAttribute("qryObj", getBizObjectFromMap("bundle"));

		_nextUrl = "/template/lang/Oper.jsp";
	}

	public void showNew() {
		_nextUrl = "/template/lang/Oper.jsp";
	}
	@Ajax
	public BizObject showit_ajax() throws SQLException {
		return OpenError.SUCCESS.toBiz(showit());
	}

	/**
	 * Id and value are cleared before the search, so the posted lang and item pick the row. A
	 * match keeps the posted rownum, while no match shows the posted fields with rownum 0.
	 */
	public BizObject showit() throws SQLException {
		BizObject b = this.getBizObjectFromMap("bundle");
		int rownum = b.getInt("rownum", 0);
		b.setID(null);
		b.set("value", null);
		logger.info("b "+b);
		BizObject b2 = b.getQF().getOne(b);
		logger.info("b2 "+b2);
		if (b2 != null) {
			b2.set("default_value", Bundle.getString(b2.getString("item")));
			b2.set("rownum", rownum);
			this.setAttribute("obj", b2);
		} else {
			b.set("default_value", Bundle.getString(b.getString("item")));
			b.set("rownum", 0);
			this.setAttribute("obj", b);
		}
		_nextUrl = "/template/lang/Oper.jsp";
		return (BizObject) _request.getAttribute("obj");
	}

	@CandoCheck("i18n.edit")
	public void del() throws SQLException {
		super.delete("bundle", _objId);
		// Re-lists the same language after the delete, so the page shows the remaining rows.
		list();
	}

	@Ajax
	@CandoCheck("i18n.edit")
	public String del_ajax() throws SQLException {
		super.delete("bundle", _objId);
		list();
		return OpenError.SUCCESS.getJson();
	}

	@Ajax
	@CandoCheck("i18n.edit")
	public BizObject save_ajax() throws SQLException {
		BizObject bundle = this.save();
		BizObject b = OpenError.SUCCESS.toBiz(bundle);
		return b;
	}

	@CandoCheck("i18n.edit")
	public BizObject save() throws SQLException {
		// bundle holds the entry being saved; bb holds the list filter, which is only passed on to
		// the redirect.
		BizObject bundle = getBizObjectFromMap("bundle");
		BizObject cc = getBizObjectFromMap("bb");

		if (bundle.getString("lang").equals("")) {
			throw new InfoException("请选择语言");
		}
		logger.info(bundle);
		// When getOne already finds a row for the posted fields, nothing is written and only a log
		// line records it.
		if (bundle.getQF().getOne(bundle) == null) {
			super.addOrUpdate(bundle);
		} else {
			logger.info("键值已存在");
		}
		// Each other pick-list language gets a row for the same item with no value, unless one
		// already exists, so the item appears when editing that language.
		List<BizObject> lv = SystemKit.getNoCachePickList("language");
		for (BizObject bb : lv) {
			String lang = bb.getString("id");
			if (lang.equals(bundle.getString("lang"))) {
				logger.info(lang + " continue");
				continue;
			}
			BizObject nb = new BizObject("bundle");
			nb.set("lang", lang);
			nb.set("item", bundle.getString("item"));
			if (nb.getQF().getOne(nb) == null) {
				super.add(nb);
			}
			logger.info("add nb " + nb);
		}
		// The message page redirects to show for the saved id and carries the filter item and
		// value from bb, so the search is kept.
		_objId = bundle.getID();
		_tipInfo = "保存成功";
		_request.setAttribute("nextUrl", "/basic.BundleAH.show?objId="
				+ bundle.getID() + "&bundle$item=" + cc.getString("item")
				+ "&bundle$value=" + cc.getString("value"));
		_request.setAttribute("msg_type", "SUCCESS");
		_nextUrl = _msgUrl;
		return bundle;
	}

	@Ajax
	@CandoCheck("i18n.imp")
	public String exp() throws SQLException {
		// For each pick-list language, its rows are written as item=value pairs to
		// appstore_<lang>.properties, which is created when absent. The one filter object is
		// reused across languages, with only lang changed on each pass.
		String appname = "appstore";
		List<BizObject> lv = SystemKit.getNoCachePickList("language");
		BizObject bundle = new BizObject("bundle");
		for (BizObject b : lv) {
			String lang = b.getString("id");
	 
			bundle.set("lang", lang);
			List<BizObject> iv = bundle.getQF().query(bundle);
			logger.info(lang + " iv size is " + iv.size());
			// the folder Bundle loads resources/pax from (WEB-INF/classes in a war)
			String path = Bundle.class.getResource("/resources/pax/").getPath() + appname + "_" + lang
					+ ".properties";
			logger.info("path is " + path);
			File f = new File(path);
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			// If an item occurs more than once, the value read last is the one written.
			Map<String, String> map = new HashMap<String, String>();
			FileConfig fc = new FileConfig(f);
			for (BizObject item : iv) {
				logger.info("write " + item.getString("item") + " "
						+ item.getString("value"));
				map.put(item.getString("item"), item.getString("value"));
			}
			fc.writeAllProperty(map);

		}
		return OpenError.SUCCESS.getJson();
	}

	@Ajax
	@CandoCheck("i18n.imp")
	public String imp() throws SQLException {
		// Each key in the uploaded file updates the row for that item and the locale parameter, or
		// adds a row when none exists.
		if (this.getUploadFile() == null) {
			return OpenError.ERROR_NOFILE.getJson();
		}
		FileConfig fc = new FileConfig(this.getUploadFile());
		Map<String, String> map = fc.readAll();
		BizObject b = new BizObject("bundle");
		String locale = this.getParameter("locale");
		for (String key : map.keySet()) {
			System.out.println("key= " + key + " and value= " + map.get(key)
					+ " locale " + locale);
			b.set("item", key);
			b.set("lang", locale);
			// The same object is reused for every key, so id and value are cleared before each
			// lookup and only item and lang are matched.
			b.setID(null);
			b.set("value", null);
			BizObject c = b.getQF().getOne(b);
			if (c != null) {
				c.set("value", map.get(key));
				this.getJdo().update(c);
			} else {
				b.set("value", map.get(key));
				this.getJdo().add(b);
			}
		}

		return OpenError.SUCCESS.getJson();
	}

	/**
	 * Prints the forms a Locale takes as a string and the classpath root, for checking by hand.
	 */
	public static void main(String[] args) {
		System.out.println(Locale.US.toString());
		System.out.println(Locale.ENGLISH.toString());
		System.out.println(Locale.getDefault().toString());
		System.out.println(Locale.getDefault().getLanguage() + "_"
				+ Locale.getDefault().getCountry());
		System.out.println(Locale.getDefault().getDisplayName());

		System.out.println("3:"
				+ ClassLoader.getSystemResource("").getPath());
	}

}
