/*
 * Renders an HTML select element for a JSP page. doStartTag writes the opening tag with the
 * base-class attributes, an optional placeholder option and the options. doEndTag writes the
 * closing tag and the script add-on, so both must run for the markup to be complete. Options come
 * from a listValue list, the rows of business tables or SystemKit picklists, chosen by type, and
 * an option is selected when its id equals the resolved current value. listValue is filled by
 * either setter from JSON text or, failing that, from an object found by name.
 */
package tool.taglib.html;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

import sand.depot.tool.system.SystemKit;
import sand.utils.JsonTool;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public class SelectTag extends BasicHTMLTag {
  static Logger logger = Logger.getLogger(SelectTag.class);
  String table;
  BizObject bizobj;
  String id;
  private String type, cascade;
  private String showtype;

  public String getCascade() {
    return cascade;
  }

  public void setCascade(String cascade) {
    this.cascade = cascade;
  }

  private String cacheable = "true";
  private String defaultText = "...";
  private String defaultValue = "";
  private String required;
  /**
   * Parsed list used when type is "list"; a blank or null argument to a setter leaves the previous
   * content in place.
   */
  private Object listValue;

  public String getTable() {
    return table;
  }

  public void setDefaultText(String text) {
    defaultText = text;
  }

  public String getDefaultText() {
    return defaultText;
  }

  public void setDefaultValue(String value) {
    defaultValue = value;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setTable(String table) {
    this.table = table;
  }

  /**
   * Also escapes the apostrophe, which escapeHtml4 leaves alone, because option values sit in
   * single-quoted attributes.
   */
  private static String html(String s) {
    String escaped = StringEscapeUtils.escapeHtml4(s);

    return escaped == null ? null : escaped.replace("'", "&#39;");
  }

  /**
   * For "Object.property", builds one option per queried row, matching value against getID() and
   * labelling with the lower-cased property. A null name returns a prompt text that ends up inside
   * the select, and a failed query is logged and gives no options.
   */
  private String getOptionsForTable(String tableName, String value) {
    String table = tableName;
    String result = "";

    if (table == null) {
      return "请填写select tag的type";
    }

    StringTokenizer token = new StringTokenizer(table, ".");

    if (token.countTokens() == 2) {
      String objName = token.nextToken();
      String objProperty = token.nextToken().toLowerCase();
      BizObject dic = new BizObject(objName);
      QueryFactory dicQF = new QueryFactory(dic);
      List v = new ArrayList();

      try {
        v = dicQF.query();
      } catch (Exception e) {
        logger.error("", e);
      }

      String select = "";

      for (int i = 0; i < v.size(); i++) {
        dic = (BizObject) v.get(i);

        if (value.equals(dic.getID())) {
          select = "selected";
        } else {
          select = "";
        }

        result = result + "<option " + select + " value='"
            + html(dic.getID()) + "'>" + html(dic.getString(objProperty))
            + "</option>";
      }
    }

    return result;
  }

  private String getOptionsForTable(String value) {
    table = getTable();

    return getOptionsForTable(table, value);
  }

  public String getSelectName() {
    return getName();
  }

  public String getScriptAddOn() {
    String result = "";

    return result;
  }

  public int doStartTag() throws JspException {
    super.ch = "'";

    try {


      String bizInfo;


      if (getValue() == null) {
        bizInfo = "";
      } else {
        bizInfo = getValue().toString();
      }

      StringTokenizer token = new StringTokenizer(bizInfo, ".");

      String required = this.getRequired();
      // The placeholder puts defaultValue and defaultText into the markup unescaped. Setting
      // required to "true" drops it, so the browser shows the first real option when none is
      // selected.
      String options = "<option value='" + defaultValue + "'>" + defaultText + "</option>";

      if (required != null && required.equalsIgnoreCase("true")) {
        options = "";
      }

      String value = "";

      // "obj.prop" reads prop from the object found under obj and falls back to the literal text
      // when no object is found.
      if (token.countTokens() == 2) {
        String objName = token.nextToken();
        String objProperty = token.nextToken().toLowerCase();
        BizObject bizObj = (BizObject) findObj(objName);

        if (bizObj != null) {
          value = bizObj.getString(objProperty);
        } else {
          value = bizInfo;
        }
      } else {
        value = bizInfo;
      }

      type = getType();

      if ((type == null) || type.equals("")
          || type.equals("list")) {
        if (type != null && type.equals("list")) {
          // Reads the list set through setListValue; a null list leaves only the placeholder.
          List v = (List) listValue;
          logger.info("v is " + v);
          String select = "";

          if (v == null) {
          } else {
            for (int i = 0; i < v.size(); i++) {
              BizObject dic = (BizObject) v.get(i);

              if (value.equals(dic.getString("id"))) {
                select = "selected";
              } else {
                select = "";
              }
              showtype = getShowtype();
              // showtype names the field used as the label, e.g. "title" shows
              // dic.getString("title"); when empty, the name field is used.
              if ((showtype != null) && !(showtype.equals(""))) {
                options = options
                    + "<option " + select + " value='"
                    + html(dic.getString("id")) + "'>"
                    + html(dic.getString(showtype)) + "</option>";
              } else {
                options = options
                    + "<option " + select + " value='"
                    + html(dic.getString("id")) + "'>"
                    + html(dic.getString("name")) + "</option>";
              }
            }
          }
        } else {
          options = options + getOptionsForTable(value);
        }
      } else {
        // several sources may be given, separated by commas
        String[] types = type.split(",");

        // E.g. type "Dept.name,colors" appends every option from the Dept table labelled by name,
        // then the colors picklist. Each part is matched against the same value.
        for (String t : types) {
          StringTokenizer tok = new StringTokenizer(t, ".");

          if (tok.countTokens() == 2) {
            options = options + getOptionsForTable(t, value);
          } else {
            options = options + listOptions(t, value);
          }
        }
      }


      // Base-class helpers add the input, style and event attributes, and otherhtml is appended
      // verbatim.
      String output = "<select name='" + getSelectName() + "' "
          + this.prepareInputField() + this.prepareStyles() + " "
          + this.prepareEventHandlers() + " " + this.otherhtml + " >";
      output = output + options;
      pageContext.getOut().write(output);
    } catch (Exception e) {
      logger.error(JDO.getStackTrace(e));
      e.printStackTrace();
    }

    return Tag.EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    try {
      String output = "</select>";
      pageContext.getOut().write(output);
      // getScriptAddOn returns an empty string, so only the closing tag reaches the page.
      pageContext.getOut().write(getScriptAddOn());
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(JDO.getStackTrace(e));
    }

    return Tag.EVAL_PAGE;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getRequired() {
    return required;
  }

  /**
   * Builds options for picklist type from the cached or uncached list, chosen by cacheable. There
   * is no defaultValue or mustCheck handling here: an option is selected only when its id equals
   * value. With cascade "true", each entry whose odb is not "1" is tried as a picklist of its own,
   * and a non-empty result is wrapped in an optgroup labelled with the raw name. Exceptions return
   * the options built so far.
   */
  public String listOptions(String type, String value) {
    String _result = "";

    if (type == null) {
      throw new RuntimeException("the type you want to picklist is null");
    }

    if (value == null) {
      value = "";
    }

    List v = new ArrayList();

    try {
      if (cacheable.equals("false")) {
        v = SystemKit.getNoCachePickList(type);
      } else {
        v = SystemKit.getCachePickList(type);
      }

      BizObject dic = null;
      String select = "";

      for (int i = 0; i < v.size(); i++) {
        dic = (BizObject) v.get(i);

        // Under cascade, a direct self-reference would recurse without end, so the whole result
        // becomes this message.
        if (type.equals(dic.getString("id"))) {
          logger.error("find dead loop " + type + "  "
              + dic.getId());

          return "find dead loop " + type + "  " + dic.getId();
        }

        String showname = dic.getString("name");

        // Bundle text uses the locale stored on the page and falls back to the default bundle.
        showname = TagUtil.getBundleString(showname, pageContext);

        // Entries whose "odb" field is "1" are never expanded as nested groups. A missing odb
        // value reads as "" and is expanded.
        if ((getCascade() != null) && (getCascade().equals("true"))
            && !(dic.getString("odb").equals("1"))) {
          String cas = listOptions(dic.getString("id"),
              value);
          logger.info(i + "  " + dic.getString("id") + "  -" + cas
              + "-");

          if (!(cas.trim().equals(""))) {
            _result = _result + "<optgroup label='"
                + html(dic.getString("name")) + "'>";
            _result = _result + cas;
            _result = _result + "</optgroup>";
          } else {
            if (value.equals(dic.getString("id"))) {
              select = "selected";
            } else {
              select = "";
            }

            _result = _result + "<option " + select
                + " value='" + html(dic.getString("id")) + "'>"
                + html(showname) + "</option>";
          }
        } else {
          if (value.equals(dic.getString("id"))) {
            select = "selected";
          } else {
            select = "";
          }

          _result = _result + "<option " + select + " value='"
              + html(dic.getString("id")) + "'>" + html(showname)
              + "</option>";
        }
      }

      return _result;
    } catch (Exception e) {
      logger.info(JDO.getStackTrace(e));
      e.printStackTrace();
    }

    return _result;
  }

  public void setRequired(String required) {
    this.required = required;
  }

  public String getCacheable() {
    return cacheable;
  }

  public void setCacheable(String cacheable) {
    this.cacheable = cacheable;
  }

  public Object getListValue() {
    return listValue;
  }

  /**
   * Tries the text as a JSON list of business objects; text that is not valid JSON is taken as the
   * name of an object to find, e.g. "deptList". Blank text leaves listValue unchanged.
   */
  public void setListValue(String listVal) throws JspException {
    if (StringUtils.isBlank(listVal)) {
      return;
    }

    try {
      listValue = JsonTool.toBizList(listVal);
    } catch (JSONException e) {
      logger.info("list value is " + listVal);
      listValue = super.findObj(listVal);
    }
  }

  /**
   * Works from listVal.toString(): JSON text is parsed, and otherwise the string is used as a
   * lookup name. Null is logged and leaves listValue unchanged.
   */
  public void setListValue(Object listVal) throws JspException {
    logger.info("listVal " + listVal);

    try {
      if (listVal == null) {
        logger.info("list value is null !!!!");

        return;
      }

      listValue = JsonTool.toBizList(listVal.toString());
    } catch (JSONException e) {
      listValue = super.findObj(listVal.toString());
      e.printStackTrace();
    }
  }

  public String getShowtype() {
    return showtype;
  }

  public void setShowtype(String showtype) {
    this.showtype = showtype;
  }
}
