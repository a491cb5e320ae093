/*
 * Resolves the locale of the request being handled and looks up localized strings for it.
 * getCurrentLocale checks these in order: the current ActionHandler's _lang, an open-service
 * session's "lang", the JSTL session locale attribute, and then the request's own locale. It
 * returns the JVM default when there is no handler or no request. getString then swaps any locale
 * outside the supported list for Locale.CHINA. It reads the key from a ResourceBundle whose base
 * name comes from the servlet context's JSTL localization parameter, or from LOCALIZATION when
 * that is unavailable.
 */
package pax.actionhandler.basic;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.open.MyOpenService;
import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.taglib.html.TagUtil;

public class Bundle {

	private static Logger logger = Logger.getLogger(Bundle.class);

	/**
	 * Base name used when the servlet context gives no localization parameter or reading it
	 * throws.
	 */
	public static String LOCALIZATION = "resources.pax.appstore";

	/**
	 * Locale strings, in Locale.toString form, that getString accepts as they are; matching is
	 * exact and case-sensitive, so "en_us" or plain "en" count as unsupported.
	 */
	private static String[] support_LANGS = { "en_US", "zh_CN", "ja_JP",
			"ko_KR", "java_JAVA", "zh_HK", "zh_TW" };

	/**
	 * Only a two-part value such as "zh_CN" becomes a Locale; "en", "zh_Hant_TW" or "" all fall
	 * back to the JVM default.
	 */
	private static Locale str2Locale(String langc) {
		String[] lc = langc.split("_");
		if (lc.length == 2) {
			Locale local = new Locale(lc[0], lc[1]);
			return local;
		}
		return Locale.getDefault();
	}

	public static String getParamById(String type, String id) {
		String p = SystemKit.getParamById(type, id);
		return TagUtil.getBundleString(p);
	}

	public static Locale getCurrentLocale() {
		Locale locale = null;
		ActionHandler ah = ActionHandler.currentActionHandler();
		if (ah == null) {
			logger.info("ah is null return default");
			return Locale.getDefault();
		}
		// A language set explicitly on the handler wins over every session or request setting.
		if (ah != null && ah._lang != null) {
			return str2Locale(ah._lang);
		}
		// Open-service calls carry their language in the service session rather than in the HTTP
		// session.
		if (ah != null && MyOpenService.class.isInstance(ah)) {
			logger.info("ah is myopenservice");
			MyOpenService mo = (MyOpenService) ah;
			BizObject session = mo.getOpenServiceSession();
			if (session != null) {
				logger.info("myopenservice lang is " + session.getString("lang"));
				return str2Locale(session.getString("lang"));
			}
		}
		if (ActionHandler.currentRequest() == null) {
			logger.info("ah current request  is null return default");
			return Locale.getDefault();
		}
		// The JSTL fmt session attribute holds a Locale chosen for this session, and it is
		// preferred over the locale the browser sends.
		if (ActionHandler.currentRequest().getSession() != null) {
			locale = (Locale) ActionHandler.currentRequest().getSession()
					.getAttribute("javax.servlet.jsp.jstl.fmt.locale.session");
		}
		if (locale == null) {
			locale = ActionHandler.currentRequest().getLocale();
		} else if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	public static String getString(String key) {
		Locale locale = getCurrentLocale();
		return getString(key, locale);
	}

	private static boolean existsLang(String lang) {
		for (String tlang : support_LANGS) {
			if (lang.equals(tlang)) {
				return true;
			}
		}
		return false;
	}

	public static String getString(String key, Locale locale) {
		if (key == null) {
			return "key is null!!!!";
		}
		logger.info("key is " + key + "  locale is " + locale);
		// Example: a browser locale of fr_FR is not in support_LANGS, so the lookup uses zh_CN
		// instead.
		if (!existsLang(locale.toString())) {
			locale = Locale.CHINA;
		}
		String localization = "";
		// Reading the parameter can throw, for example a NullPointerException while
		// Global._servletContext is unset outside a container; the default base name is used then.
		try {
			localization = Global._servletContext
					.getInitParameter("javax.servlet.jsp.jstl.fmt.localizationContext");
		} catch (Exception e) {
			localization = LOCALIZATION;
		}
		if (StringUtils.isBlank(localization)) {
			localization = LOCALIZATION;
		}
		ResourceBundle rb = ResourceBundle.getBundle(localization, locale);
		// Returned for a missing key, so a page shows the key and locale instead of failing; key
		// "app.title" in zh_CN gives "-未知key-app.title  zh_CN".
		String text = "-未知key-" + key + "  "+locale;
		if (rb == null) {
			logger.info("exception: 未知 key " + key + "  " + locale);
			return text;
		}
		try {
			text = rb.getString(key);
		} catch (MissingResourceException e) {
			logger.info("missing resource ,  exception: 未知 key " + key + "  " + locale);
		}
		return text;
	}

	/**
	 * Prints the sentinel text that getString returns for a null key.
	 */
	public static void main(String[] args) {
		System.out.println(Bundle.getString(null));
	}

}
