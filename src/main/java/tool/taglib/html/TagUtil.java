/*
 * Resolves display names written as ${key} into resource-bundle text and returns any other name,
 * blank or null, unchanged. The overloads differ only in how the locale is chosen.
 */
package tool.taglib.html;

import java.util.Locale;

import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.actionhandler.basic.Bundle;

public class TagUtil {
	private static Logger logger = Logger.getLogger(TagUtil.class);
	
	/**
	 * Reads the locale from the page attribute named after the JSTL session locale key. E.g.
	 * "${menu.save}" looks up key "menu.save", using the default bundle when no locale is stored.
	 */
	public static String getBundleString(String showname, PageContext pageContext) {		
		Locale locale = (Locale)pageContext.getAttribute("javax.servlet.jsp.jstl.fmt.locale.session");
		if (StringUtils.isNotBlank(showname)){
			if (showname.startsWith("${") && showname.endsWith("}")) {
			    String key = showname.substring(2, showname.length()-1);
			    if (locale != null) {
				showname =  Bundle.getString(key, locale);
			    } else {
				showname = Bundle.getString(key);
			    }
			}
			
		}
		return showname;
	}
	
	/**
	 * Passes the given locale straight to Bundle, null included.
	 */
	public static String getBundleString(String showname, Locale locale){
		if (StringUtils.isNotBlank(showname) && showname.startsWith("${") && showname.endsWith("}")) {
			String key = showname.substring(2, showname.length()-1);
			showname = Bundle.getString(key, locale);
		}
		return showname;
	}
	
	public static String getBundleString(String showname) {
		if (StringUtils.isNotBlank(showname) && showname.startsWith("${") && showname.endsWith("}")) {
			String key = showname.substring(2, showname.length()-1);
			showname = Bundle.getString(key);
		}
		return showname;
	}
}
