/*
 * Static helpers for pages: trimming strings, building HTML radio, select and button markup from
 * comma-separated lists, and reading configuration from the "item" and "dictionary" tables through
 * QueryFactory. The HTML builders join their inputs into the markup as given. config supplies the
 * colour lists used by state_color, which wraps a word in a coloured span. Dates are formatted
 * with a fixed pattern, and a small reflection demo lists this class's methods and calls bb.
 */
package tool.basic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class Utility {
		
		/**
		 * 去掉字符串末尾特定的字符串
		 * @param str 原字符串
		 * @param cutstr 需要去掉的字符串，默认为'，'可以不传送
		 * @return
		 */
		public static String cut_end_str(String str,String cutstr){
			// Only one trailing occurrence is removed, so "a,b,," becomes "a,b,".
			if(str.endsWith(cutstr)){
				str=str.substring(0,str.length()-cutstr.length());
			}
			return str;
		}
		
		/**
		 * 去掉字符串末尾特定的字符串
		 * @param str 原字符串
		 * @return
		 */
		public static String cut_end_str(String str){
			return cut_end_str(str,",");
		}

		/**
		 * 生成下拉列表
		 * @param arr
		 * @param other
		 * @param defvalue
		 * @return
		 */
		public static String make_select(String arr,String other,String defvalue){
			// other is inserted into the opening tag as given, to carry attributes such as name or
			// class.
			String select="<select "+other+">";
			String[] arrs=arr.split(",");
			for (String rs:arrs){
				// Each option equal to defvalue is marked selected. No value attribute is written,
				// so the submitted value is the option text.
				select = select+(rs.equals(defvalue)?"<option selected=\"selected\">"+rs+"</option>":"<option>"+rs+"</option>");
			}
			select = select+"</select>";
			
			return select;
			
		}

	/**
	 * key is true only on the first pass, so the first button is always written with checked,
	 * whether or not it matches defvalue. A later entry equal to defvalue is written with checked
	 * too.
	 */
	public static String make_radio(String arr, String other, String defvalue) {
		String[] arrs = arr.split(",");
		String radio = "";
		boolean key = true;
		for (String rs : arrs) {
			radio = radio
					+ (rs.equals(defvalue) ? "<label><input type='radio' "
							+ other + " value=\"" + rs
							+ "\" checked=\"checked\" />" + rs + "</label>"
							: "<label><input "
									+ (key ? "checked='checked'" : "")
									+ " type='radio' " + other + " value=\""
									+ rs + "\" />" + rs + "</label> ");
			key = false;
		}
		return radio;
	}
		
		/**
		 * 生成下拉列表
		 * @param arr
		 * @param other
		 * @param defvalue
		 * @param max 长度超过max使用下拉列表
		 * @return
		 */
		public static String make_select_or_radio(String arr,String other,String defvalue,int max){
			String[] arrs=arr.split(",");
			// A select is used only when there are strictly more items than max. With max 4,
			// "a,b,c,d,e" has 5 items and gives a select, while four items give radios.
			if (arrs.length>max){
				return make_select(arr,other,defvalue);
			}
			return make_radio(arr,other,defvalue);
		}
		
		/**
		 * Same rule as the overload above, with max fixed at 4.
		 */
		public static String make_select_or_radio(String arr,String other,String defvalue){
			String[] arrs=arr.split(",");
			if (arrs.length>4){
				return make_select(arr,other,defvalue);
			}
			return make_radio(arr,other,defvalue);
		}
		
		
		
		
		/**
		* 批量生成按钮
		 * @param arr
		 * @return
		 */
		public static String make_buttons(String arr){
			String[] arrs=arr.split(",");
			String result="";
			for (String rs : arrs) {
				// 每项格式为 "按钮名|链接"
				String[] button=rs.split("\\|");
				String href = button.length > 1 ? button[1] : "";
				result+="<input type='button' value='"+button[0]+"' "
						+ "class='post_bt' onclick='location.href=\""+href+"\"' /> &nbsp; ";
			}
			return result;
		}
		
		/**
		* 如果没有数据，在列表中打印提示语句
		 * @param objList
		 * @param rows
		 * @param msg
		 * @return
		 */
		public static String print_norow(BizObject objList,String rows,String msg){
			// rows becomes the colspan, so the message cell spans the whole table row.
			if(objList.size()==0){
				return "<tr><td colspan='"+rows+"'>"+msg+"</td></tr>";
			}
			return "";
		}
		
		public static String print_norow(BizObject objList,String rows){
			return print_norow(objList,rows,"暂时无任何记录");
		}
		
		/**
		 * 从item表获取系统配置信息
		 * @param ikey
		 * @return
		 */
		public static String config(String ikey){
			// ikey is compared with LIKE, so % and _ in it act as wildcards. When several rows
			// match, the first returned row wins.
			QueryFactory qf = new QueryFactory("item"); // 利用实体和实体名构造查询工厂实例
			qf.setHardcoreFilter(" ikey LIKE '"+ikey+"' ");
			try {
				List<BizObject> result = qf.query();
				if (result.size()==0){
					return "";
				}
				return result.get(0).getString("name");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return "";
		}
		
		/**
		* 获取字典数据集
		 * @param category
		 * @return
		 * @throws SQLException
		 */
		public static List<BizObject> get_configs(String category) throws SQLException{
			QueryFactory qf = new QueryFactory("dictionary"); // 利用实体和实体名构造查询工厂实例
			// Two-step lookup: first the dictionary row whose id equals category, then the item
			// rows whose dicid is that row's id. An unknown category returns the empty first
			// result.
			List<BizObject> result = qf.query("id", category);
			if (result.size()==0){
				return result;
			}
			qf = new QueryFactory("item");
			result = qf.query("dicid", result.get(0).getId());
			return result;
		}
		
		
		/**
		* 日期格式转换，格式为 yyyy-MM-dd HH:mm
		 * @param date
		 * @return
		 */
		public static String getFormatedDate(Date date){
			// formatstring is empty here, so the pattern applied is always yyyy-MM-dd HH:mm. A
			// null date yields "".
			String formatstring = "";
			SimpleDateFormat sdf = new SimpleDateFormat();
			
			
			if (formatstring.equals("")){
				formatstring = "yyyy-MM-dd HH:mm";
			}
			
			
			sdf.applyPattern(formatstring);
			
			if (date!=null){
				return sdf.format(date);
			}
			
			return "";
		}
		
		/**
		* 获取状态颜色
		 * @param str
		 * @return
		 * @throws SQLException
		 */
		public static String state_color(String str) throws SQLException{
			// The configured list is wrapped in commas and searched for str followed by a comma;
			// for example, config "done,ok" becomes ",done,ok," and "ok" is found. Green is tested
			// first, so a word in both lists shows green.
			String word_color_green=","+config("word_color_green")+",";
			if (word_color_green.indexOf(str+",")>-1){
				return "<span style='color:#090'>"+str+"</span>";
			}
			
			String word_color_red="," + config("word_color_red") + ",";
			if (word_color_red.indexOf(str+",")>-1){
				return "<span style='color:#ff0000'>"+str+"</span>";
			}

			return str;
		}
		
		
		
		// 反射调用函数 入口
		public String aa(){
			// Prints the name of each method this class declares, then calls bb on a new instance
			// through the public no-arg constructor. Any reflection failure is printed, and the
			// fixed message is still returned.
			try {
	            Class cls = Class.forName("tool.basic.Utility");  
	            Class partypes[] = new Class[0];  
	            Method[] methods= cls.getDeclaredMethods();
	            for (Method m : methods) {
					System.out.println("方法名:"+m.getName());
					
				}
	            Method meth = cls.getMethod("bb",partypes);  
	            Class par[] = null;  
	            Constructor ct = cls.getConstructor(par);  
	            Object arglist[] = new Object[]{};  
	             
	            meth.invoke(ct.newInstance(null), arglist);  
	           
	        } catch (Exception e) {  
	             e.printStackTrace();     
	             System.err.println(e);  
	        }
			return "已调用了 aa";
		}
		public void bb(){
			System.out.println("打印");
		}

		public static void main(String[] args) {
			Utility u = new Utility();
			System.out.println(u.aa());
		}
		
		public static Boolean is_id(String str){
			// Accepts only 36-character strings with a hyphen at index 8, the layout of UUID text.
			// The other characters are not checked.
			if (str.length()==36 && str.indexOf("-")==8){
				return true;
			}
			return false;
		}


		
	}
