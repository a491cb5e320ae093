/*
 * Renders a group of HTML radio inputs for a JSP page, one for each entry of the source that
 * doStartTag picks by the type attribute. The source is one of three: a list found under the
 * listValue name, the rows of a business table, or a SystemKit picklist. doStartTag first resolves
 * the current value, either as literal text or as an "object.property" read from an object it
 * finds. Each source then marks as checked the entries whose id equals that value. All markup is
 * built as one string and written before the body, and doEndTag adds nothing.
 */
package tool.taglib.html;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public class RadioTag extends BasicHTMLTag {
  static Logger logger = Logger.getLogger(RadioTag.class);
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

  /**
   * Only the exact text "false" makes listOptions read the uncached picklist; any other text uses
   * the cached one.
   */
  private String cacheable = "true";
  private String defaultText = "...";
  /**
   * Id to check when the resolved value is empty; the empty default matches only entries whose id
   * is itself empty.
   */
  private String defaultValue = "";
  private String required, listValue;
  /**
   * "true" forces the last entry of a table or picklist to be checked when no earlier entry was;
   * any other text, including the empty default, leaves this off.
   */
  private String mustCheck = "";

  public String getTable() {
    return table;
  }

  public void setMustCheck(String text) {
    mustCheck = text;
  }

  public String getMustCheck() {
    return mustCheck;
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
   * escapeHtml4 leaves the apostrophe as it is, so it is turned into &#39; here because the
   * generated values sit inside single-quoted attributes; e.g. O'Neil becomes O&#39;Neil. Null
   * input returns null.
   */
  private static String html(String s) {
    String escaped = StringEscapeUtils.escapeHtml4(s);

    return escaped == null ? null : escaped.replace("'", "&#39;");
  }

  /**
   * Expects tableName as "Object.property" and builds one radio per row returned by a query on a
   * fresh BizObject of that name, using the row id as the value. Any other number of dot parts
   * yields an empty string, and so does a failed query, whose exception is ignored.
   */
  private String getOptionsForTable(String tableName, String value) {
    String table = tableName;
    String result = "";

    StringTokenizer token = new StringTokenizer(table, ".");

    if (token.countTokens() == 2) {
      String objName = token.nextToken();
      // The property is lower-cased before lookup, e.g. "Dept.Name" reads the field "name".
      String objProperty = token.nextToken().toLowerCase();
      BizObject dic = new BizObject(objName);
      QueryFactory dicQF = new QueryFactory(dic);
      List v = new ArrayList();

      try {
        v = dicQF.query();
      } catch (Exception e) {
      }

      String select = "";
      // Records whether any earlier entry was checked, so mustCheck forces only the last one when
      // nothing matched; e.g. with ids a, b, c and mustCheck "true", value "x" checks c, while
      // value "b" checks only b.
      boolean checked = false;

      for (int i = 0; i < v.size(); i++) {
        dic = (BizObject) v.get(i);

        // With no current value, the entry whose id matches defaultValue is checked; otherwise a
        // match on value checks it, and mustCheck checks the last entry when none did.
        if (value.equals("")
            && dic.getString("id").equals(getDefaultValue())) {
          select = "checked";
        } else {
          select = "";

          if (value.equals(dic.getString("id"))) {
            select = "checked";
          } else if (getMustCheck().equals("true") && (i == (v.size() - 1)) && !checked) {
            select = "checked";
          }
        }
        checked = checked || select.equals("checked");

        result = result + "<label><input type=radio name="
            + getName() + " " + select + " value='" + html(dic.getString("id"))
            + "' style='margin-right:3px'>" + html(dic.getString(objProperty))
            + "</label>";
      }
    }

    return result;
  }

  /**
   * Used when type is empty, taking the table attribute as the "Object.property" source.
   */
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
        

        // A null value attribute counts as empty, so only defaultValue or mustCheck can check an
        // entry from a table or picklist.
        if (getValue() == null) {
          bizInfo = "";
        } else {
          bizInfo = getValue().toString();
        }

      // A value like "order.status" splits into two tokens: the object found under "order"
      // supplies its "status" field, and if no object is found the literal "order.status" becomes
      // the value. Values with any other number of dot parts are used as they are.
      StringTokenizer token = new StringTokenizer(bizInfo, ".");

      String required = this.getRequired();
      String options = "";

      if (required != null && required.equalsIgnoreCase("true")) {
        options = "";
      }

      String value = "";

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

      // An empty type or "list" uses the listValue list or the table attribute. Any other type
      // names a table when it has two dot parts (e.g. "Dept.name") and a picklist id otherwise
      // (e.g. "colors").
      if ((type == null) || type.equals("")
          || type.equals("list")) {
        if (type != null && type.equals("list")) {
          // The list is looked up by the listValue name, and a missing list renders no radios.
          // These entries get no defaultValue or mustCheck handling and no base-class attributes.
          List v = (List) findObj(listValue);
          String select = "";

          if (v == null) {
          } else {
            for (int i = 0; i < v.size(); i++) {
              BizObject dic = (BizObject) v.get(i);

              if (value.equals(dic.getString("id"))) {
                select = "checked";
              } else {
                select = "";
              }

              showtype = getShowtype();
              // A non-empty showtype labels each radio with the entry's name field; otherwise the
              // id itself is shown as the label.
              if ((showtype != null) && !(showtype.equals(""))) {
                options = options
                    + "<label><input type='radio' " + select + " name='"
                    + getName()
                    + "' value='"
                    + html(dic.getString("id"))
                    + "' style='margin-right:3px'/>"
                    + html(dic.getString("name")) + "</label>";
              } else {
                options = options
                    + "<label><input type='radio' " + select + " name='"
                    + getName()
                    + "' value='"
                    + html(dic.getString("id"))
                    + "' style='margin-right:3px'/>"
                    + html(dic.getString("id")) + "</label>";
              }
            }
          }
        } else {
          options = options + getOptionsForTable(value);
        }
      } else {
        StringTokenizer tok = new StringTokenizer(type, ".");

        if (tok.countTokens() == 2) {
          options = options + getOptionsForTable(type, value);
        } else {
          options = options + listOptions(type, value);
        }
      }

      String output = options;
      // Only the radios are written, with no wrapping element around the group.
      pageContext.getOut().write(output);
    } catch (Exception e) {
      logger.error(JDO.getStackTrace(e));
      e.printStackTrace();
    }

    return Tag.EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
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
   * Builds radios for picklist type. With cascade "true", each entry is first tried as a picklist
   * of its own: a non-empty result is wrapped in an optgroup labelled with the entry's
   * untranslated name, while an empty one makes the entry a plain radio. Each recursive call keeps
   * its own checked flag, so mustCheck applies separately to the last entry of each nested list.
   * On an exception, the radios built so far are returned.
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
      boolean checked = false;

      for (int i = 0; i < v.size(); i++) {
        dic = (BizObject) v.get(i);

        // Under cascade, an entry whose id equals its own list's id would recurse without end, so
        // the whole result is replaced by this message. Only this direct self-reference is
        // detected.
        if (type.equals(dic.getString("id"))) {
          logger.error("find dead loop " + type + "  "
              + dic.getString("id"));

          return "find dead loop " + type + "  "
              + dic.getString("id");
        }

        String showname = dic.getString("name");

        // Names written as ${key} are replaced by bundle text for the default locale.
        showname = TagUtil.getBundleString(showname);

        if ((getCascade() != null) && (getCascade().equals("true"))) {
          // entries with children of their own become a group
          String cas = listOptions(dic.getString("id"),
              value);

          if (!(cas.trim().equals(""))) {
            _result = _result + "<optgroup label='"
                + html(dic.getString("name")) + "'>";
            _result = _result + cas;
            _result = _result + "</optgroup>";
          } else {
            if (value.equals("")
                && dic.getString("id").equals(getDefaultValue())) {
              select = "checked";
            } else {
              select = "";

              if (value.equals(dic.getString("id"))) {
                select = "checked";
              } else if (getMustCheck().equals("true")
                  && (i == (v.size() - 1)) && !checked) {
                select = "checked";
              }
            }
            checked = checked || select.equals("checked");

            // Leaf radios also carry the base-class input, style and event attributes plus
            // otherhtml, which the table and list sources do not add.
            _result = _result + "<label><input type='radio' "
                + select + " name='" + getName() + "' value='"
                + html(dic.getString("id")) + "' "
                + this.prepareInputField() + this.prepareStyles() + " "
                + this.prepareEventHandlers() + " " + this.otherhtml
                + " style='margin-right:3px'/>" + html(showname)
                + "</label>";
          }
        } else {
          if (value.equals("")
              && dic.getString("id").equals(getDefaultValue())) {
            select = "checked";
          } else {
            select = "";

            if (value.equals(dic.getString("id"))) {
              select = "checked";
            } else if (getMustCheck().equals("true")
                && (i == (v.size() - 1)) && !checked) {
              select = "checked";
            }
          }
          checked = checked || select.equals("checked");

          _result = _result + "<label><input type='radio' " + select
              + " name='" + getName() + "' value='"
              + html(dic.getString("id")) + "' " + this.prepareInputField()
              + this.prepareStyles() + " "
              + this.prepareEventHandlers() + " " + this.otherhtml
              + " style='margin-right:3px'/>" + html(showname)
              + "</label>";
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

  public String getListValue() {
    return listValue;
  }

  public void setListValue(String listValue) {
    this.listValue = listValue;
  }

  public String getShowtype() {
    return showtype;
  }

  public void setShowtype(String showtype) {
    this.showtype = showtype;
  }
}
