/*
 * Loads dictionary pick lists and caches them in two static maps keyed by the type string. Rows
 * come from the v_dictionary view, or from ServiceClient when Global.database_enable is "no", and
 * are returned as lists, id-to-name maps or HTML option tags. getCachePickList and getCachePickMap
 * fill cacheListMap and cacheMap on the first request for a type, and the remove methods drop
 * entries so the next request reloads them. Other helpers build BizObjects or Spring prototype
 * beans from request parameters whose names are split on "$", page an in-memory list into a
 * PageVariable, and check nextUrl values. The cache maps are plain HashMaps, and only clearMap is
 * synchronized.
 */
package sand.depot.tool.system;

import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.springframework.context.ApplicationContext;

import sand.actionhandler.open.ServiceClient;
import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;

import tool.dao.BizObject;
import tool.dao.InitialConn;
import tool.dao.JDO;
import tool.dao.NoSuchTableException;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.taglib.html.TagUtil;

public class SystemKit {
	/**
	 * Logger for dictionary loading and for the one-character cache-hit markers.
	 */
	static  Logger logger  = Logger.getLogger("CACHE");

	private static Logger errorlogger = Logger.getLogger(SystemKit.class);

	/**
	 * Trimmed type spec mapped to the List<BizObject> as loaded; callers only ever get translated
	 * copies of these objects.
	 */
	public static Map<String,Object> cacheListMap ;
    /**
     * Trimmed type mapped to its id-to-name Map; getCachePickMap hands out this same instance.
     */
    public static  Map<String,Object> cacheMap;
    /**
     * Built once by getKeyWords and never reset by any remove method.
     */
    public static  List<String> keywords;
	public SystemKit() {}
	public static void removePickListCache() {
	    clearMap(cacheListMap);
	}

	/**
	 * Accepts null and clears in place, holding the SystemKit.class lock; the other mutators of
	 * the cache maps do not take this lock.
	 */
	protected static synchronized void clearMap(Map map){
	    if (map==null) return;
	    else map.clear();
	}

	public static void removePickMapCache() {
	    clearMap(cacheMap);
	}

	/**
	 * Removes only the exact key; getCachePickMap stores trimmed keys, so a type passed here with
	 * surrounding spaces matches nothing.
	 */
	public static void removePickMapCache(String type) {
	   if (cacheMap!=null)
	       cacheMap.remove(type);
	}
	
	/**
	 * Exact-key removal from both caches; a spec such as "gender:m" is a separate key from
	 * "gender" and stays.
	 */
	public static void removeCache(String key) {
		errorlogger.info("remove cache ...."+key);
	   if (cacheListMap!=null)
	       cacheListMap.remove(key);
	   if (cacheMap!=null)
		   cacheMap.remove(key);
	}

	
	
	/**
	 * Substring match on cache keys: key "dept" removes "dept", "dept:m" and "subdept:m:5".
	 * Matching keys are gathered first and removed afterwards, so the key set is not changed while
	 * it is being iterated.
	 */
	public static void removeRelateCache(String key) {
		errorlogger.info("remove cache ...."+key);
		List<String> list ;
	   if (cacheListMap!=null){
		   list = new ArrayList<String>();
		   for( String k : cacheListMap.keySet()){
			   if( k.contains(key)){
				   list.add(k);
			   }
		   }
		   for( String k : list ){
			   cacheListMap.remove(k);
		   }
	   }
	   
	   // A fresh list for the second map, so keys from cacheListMap are not removed again here.
	   list = new ArrayList<String>();
	   if (cacheMap!=null){
		   for( String k : cacheMap.keySet()){
			   if( k.contains(key)){
				   list.add(k);
			   }
		   }
		   for( String k : list ){
			   cacheMap.remove(k);
		   }
	   }
	}
	
	
	/**
	 * Parses a spec "dicId[:qryType[:max]]". For example, "gender:m:5" gives dicId "gender", query
	 * type "m" and at most 5 rows, while plain "gender" gives type "c" and max -1, meaning no
	 * limit. A spec with four or more parts is passed on whole as the dicId.
	 */
	public static List<BizObject> getNoCachePickList(String type)
			throws SQLException {
		// In remote mode the whole spec goes to ServiceClient unparsed, and only the id column
		// name is set on each returned object.
		if(Global.database_enable.equals("no")){
			List<BizObject> v  = ServiceClient.getInstance().getPickList(type);
			//设置主键名称
			for(BizObject b : v){
				b.setIDColumn("id");
			}
			return v ;
		}
		
		int max = -1;
		String type1 = type;
		String qryType = "c";
		String[] args = type1.split(":");
		if (args.length == 3) {
			// A non-numeric third part throws NumberFormatException to the caller.
			max = Integer.parseInt(args[2]);
			qryType = args[1];
			type1 = args[0];
		}
		if (args.length == 2) {
			qryType = args[1];
			type1 = args[0];
		}

		return getNoCachePickList(type1, qryType, max);
	}

	/**
	 * Selects v_dictionary rows whose dicId equals type, ordered by odb, with a page size of
	 * MAX_LIST_SIZE. "m" uses mquery and any other value uses query.
	 */
	public static List getNoCachePickList(String type, String qrytype, int num)
			throws SQLException {
		QueryFactory dicQF = new QueryFactory("v_dictionary");
		BizObject dic = new BizObject("v_dictionary");
		dic.setIDColumn("id");
		dic.setOrderBy("odb");
		dicQF.setOrderBy("odb");
		dic.set("dicId", type);
		List v = null;
		PageVariable pv = new PageVariable();
		pv.setPagesize(MAX_LIST_SIZE);
		if (qrytype.equals("m"))
			v = dicQF.mquery(dic, pv);
		else{
			v = dicQF.query(dic, pv);
		}
		//设置主键名称(视图没有主键)
		for (Object b : v) {
			((BizObject) b).setIDColumn("id");
		}

		// Removes the element at index num until only num remain: with 8 rows and num 5, indexes
		// 5, 5 and 5 are removed. A num of zero or less keeps every row.
		if (num > 0) {
			while (v.size() > num) {
				v.remove(num);
			}
		}
		return v;
	}

	/**
	 * Builds an id-to-name map from the same dictionary rows. A HashMap does not keep the odb
	 * order, and a duplicate id keeps the later row's name.
	 */
	public static Map getNoCachePickMap(String type) {
		
		if(Global.database_enable.equals("no")){
			List<BizObject> v  = ServiceClient.getInstance().getPickList(type);
			Map map = new HashMap();
			Iterator it = v.iterator() ;
			while(it .hasNext() ){
				BizObject  bo = (BizObject)it .next();
				logger.info(bo) ;
				map.put(bo.getString("id"), bo.getString("name"));
			}
			return map ;
		}
		
		
		QueryFactory dicQF = new QueryFactory("v_dictionary");
		BizObject dic = new BizObject("v_dictionary");
		dic.setIDColumn("id");
		dicQF.setOrderBy("odb");

		dic.set("dicId", type);
		List<BizObject>  v = null;
		try {
			v = dicQF.query(dic);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Map map = new HashMap();
		Iterator it = v.iterator() ;
		while(it .hasNext() ){
			BizObject  bo = (BizObject)it .next();
			logger.info(bo) ;
			map.put(bo.getString("id"), bo.getString("name"));
		}

		return map;
	}
   
	/**
	 * Reverse lookup from a name to its id. It compares against the bundle-translated names that
	 * getCachePickList returns. The first match wins, and "" means no match.
	 */
	public static String getCacheParam(String type , String name ) throws SQLException{
		List<BizObject> objList = getCachePickList(type);
		for(BizObject biz :objList ){
			if(biz.getString("name").equals(name)){
				return biz.getId() ;
			}
		}
		return "" ;
	}

	/**
	 * Builds the list once from the "politeforbidden" and then the "crabforbidden" dictionaries,
	 * using translated names. The list is assigned before loading, so after an SQLException the
	 * partial list is kept and is not retried.
	 */
	public static List<String> getKeyWords() {

		if (keywords == null) {
			keywords = new ArrayList<String>(); // 关键字词库
			try {
				List v1 = getCachePickList("politeforbidden");
				for (int i = 0; i < v1.size(); i++) {
					BizObject dic = (BizObject) v1.get(i);
					keywords.add(dic.getString("name"));
				}
				List v2 = getCachePickList("crabforbidden");
				for (int i = 0; i < v2.size(); i++) {
					BizObject dic = (BizObject) v2.get(i);
					keywords.add(dic.getString("name"));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return keywords;

	}
	/**
	 * Trims the spec, loads it on a miss, then returns new duplicates whose name has been passed
	 * through TagUtil.getBundleString. Callers can change the returned objects without touching
	 * the cached ones, and the translation runs again on every call.
	 */
	public static List getCachePickList(String type) throws SQLException {
		List<BizObject> v = null;
		type = type.trim();
        if (cacheListMap ==null){
            cacheListMap = new HashMap<String,Object>();
        }
        // The full spec is the key, so "gender" and "gender:m:5" are cached separately.
        if (cacheListMap.get(type) == null) {
			v = getNoCachePickList(type);
            cacheListMap.put(type, v);
        }else{
            logger.debug("<");
            v =(List) cacheListMap.get(type);
        }
        List newv = new ArrayList();
        
        
        //逐个复制缓存中的对象，并替换显示名称
        for(BizObject b: v){
        	String showname ;
        	BizObject db= b.duplicate();
        	showname = b.getString("name");
        	showname = TagUtil.getBundleString( showname );
        	db.set("name", showname);
        	newv.add(db);
        }
        return newv ;
    }
   

	/**
	 * Unlike the list cache, it returns the cached map itself with untranslated names, so changes
	 * a caller makes to it change the cache.
	 */
	public static Map getCachePickMap(String type) {
		if (cacheMap ==null){
            cacheMap = new HashMap<String,Object>();
        }
	    type = type.trim();
        if (cacheMap.get(type) == null) {
           Map m = getNoCachePickMap(type);
           cacheMap.put(type, m);
           return m ;
        }else{
            logger.debug(">");
            return  (Map)cacheMap.get(type);
        }
	}

	/**
	 * 输入数据字典类（Dictionary）的ID，输出其列表选项标签；
	 * <br><b>常用方法</b>：SystemKit.listOptions("gender","1");
	 *
	 * @param type  输入数据字典的类别名（dicId）
	 * @param value 字典缺省项名
	 * @return Pick List(标签文本）
	 */
	public static String listOptions(String type, String value)
			throws SQLException {
		// A null value becomes "", so no option is marked unless some id is "". For ids 1 and 2
		// with value "1" the result is "<option selected value='1'>…</option><option
		// value='2'>…</option>", with the names translated.
		if (type == null)
			throw new RuntimeException("the type you want to picklist is null");
		if (value == null)
			value = "";
		String result = "";
		List v = getCachePickList(type);
		String select = "";
		for (int i = 0; i < v.size(); i++) {
			BizObject dic = (BizObject) v.get(i);
			if (value.equals(dic.getString("id")))
				select = "selected";
			else
				select = "";
			result += "<option " + select + " value='" + dic.getString("id")
					+ "'>" + dic.getString("name") + "</option>";
		}
		return result;

	}

	// p_Id对应ID的中文描述就即使得到param_name;
	public static Map getMultiParam(String p_TableName, String p_Id) {
		// BizObject is returned through the Map type. Because the return sits in finally, the
		// RuntimeException for null arguments is swallowed and the caller gets an empty BizObject.
		BizObject bizO = new BizObject();
		try {
			// 参数不能为空
			if (p_TableName == null || p_Id == null) {
				throw new RuntimeException("Exception:  Param p_TableName or p_Id is null p_Name: *"
									+ p_TableName + "*,p_Id: *" + p_Id + "*");
			}
			bizO = new BizObject(p_TableName);
			QueryFactory qryFact = new QueryFactory(bizO);
			bizO = qryFact.getByID(p_Id);
		} catch (Exception e) {
			logger.info(JDO.getStackTrace(e));
			e.printStackTrace();
		} finally {
			return bizO;
		}

	}

	/*
	 * <br><b>常用方法</b>：SystemKit.getParam("param_name");
	 * @param p_ParamName
	 * p_ParamName:VNorParam 表中PName字段
	 * 返回的就是NorParam表中相应记录，这个方法适合用于查询下拉选项框
	 */

	public static Map getParam(String p_ParamName) {
		// Null names throw here before the try, so this case reaches the caller, unlike failures
		// inside the try.
		Map params = new LinkedHashMap();
		if (p_ParamName == null) {
			throw new RuntimeException("Exception:  Param p_ParamName is null！！！");
		}
		try {

			// Rows of V_NORMAL_PARAM with this Name, ordered by Desc; the LinkedHashMap keeps that
			// order as Value mapped to Desc.
			BizObject vnorParam = new BizObject("V_NORMAL_PARAM");
			QueryFactory qryFactory = new QueryFactory(vnorParam);
			vnorParam.set("Name", p_ParamName);
			vnorParam.setOrderBy("Desc");

			List arrLst = new ArrayList();

			arrLst = qryFactory.query(vnorParam);
			int size = arrLst.size();
			for (int i = 0; i < size; i++) {
				BizObject rsult = (BizObject) arrLst.get(i);
				params.put(rsult.getString("Value"), rsult.getString("Desc"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The return in finally discards any exception, so a failed query yields an empty or
			// partly filled map.
			return params;
		}

	}

	// p_Id对应ID的中文描述就即使得到param_name;

	public static String getCacheParamById(String  type, String p_Id) {
		// 从缓存的pickMap中取ID对应的名称
		Map m = getCachePickMap( type);
		// p_Id must be non-null because it is trimmed; an unknown id returns null.
		return (String)m.get( p_Id.trim());
	}
	  public static String getParamById(String  type, String p_Id) {
		  return getCacheParamById(type,p_Id);
	  }
	
	/*
		*功能:将请求参数组装成一个BIZOBJECT
		*请求参数的NAME属性为:TABLENAME,REQMANNER,REQVALUE
		*TABLENAME为组装成要查询的biz对象的名字,
		*REQMANNER为组装成biz对象的属性,
		*REQVALUE为组装成biz对象属性所对应的值,
	*/


	public static BizObject buildQueryBizObject(HttpServletRequest req) throws ServletException, IOException { 			
		 // Pairs reqManner[i] with reqValue[i] and skips empty field names. Any failure, including
		 // a length mismatch or missing parameters, makes the method return null.
		 BizObject bizObj;
		 BizObject returnValue=null;
		 try{
			  String tableName   	= req.getParameter("tableName");
			  String reqManner[] 	= req.getParameterValues("reqManner");
			  String reqValue[] = req.getParameterValues("reqValue"); 
		 
			// 参数不能为空
			if (tableName == null || reqManner == null
					|| reqValue == null
					|| reqManner.length != reqValue.length) {
				throw new RuntimeException("Exception:  Param tableName or reqManner or reqValue null or reqManner.length!=reqValue.length tableName: *"
									+ tableName
									+ "*,reqManner: *"
									+ reqManner
									+ "*,reqValue: *"
									+ reqValue
									+ "*");
			}
			bizObj = new BizObject(tableName);
			for(int i=0; i< reqManner.length ;i++)
			{
			  if(!reqManner[i].equals("")) bizObj.set(reqManner[i],reqValue[i]) ;
			}
		 }catch(Exception e)
		 { 
			  e.printStackTrace(); 
			  return returnValue;
		 }catch(Throwable e)
		 {
			  return returnValue;
		 }
		 returnValue= bizObj;
		 return returnValue;
	}


	/**
	 * Page size passed with each v_dictionary query.
	 */
	public static final int MAX_LIST_SIZE = 400;

	// 直接来自数据库的SQL方式从数据库查询一个列表
	public static Map getParam(String p_RtnId, String p_RtnDesc,
							   String p_TblName, Map p_ConMap) {
		// Builds SQL text directly. Condition values have each ' doubled, and column and table
		// names go in as given. With table T, columns id and name, and conditions {status: A}, the
		// SQL is "select distinct id,T.name from T where 1=1  and status = 'A'  order by T.name".
		// Values are read back by p_RtnId and p_RtnDesc.
		Map params = new LinkedHashMap();
		try {
			if (p_TblName == null || p_RtnId == null || p_RtnDesc == null) {
				throw new RuntimeException("SystemKit.getParam(str,str,str): input param is null,"
									+ "p_TblName: *" + p_TblName
									+ "*,p_RtnId: *" + p_RtnId
									+ "*,p_RtnDesc: *" + p_RtnDesc
									+ "*");
			}
			if (p_ConMap == null) {
				p_ConMap = new LinkedHashMap();
			}

			// "1=1" lets every condition be appended the same way with " and "; a null or empty
			// condition map gives no filter.
			String whereClause = " where 1=1 ";
			Iterator iter = p_ConMap.keySet().iterator();
			while (iter.hasNext()) {
				String colName = iter.next().toString();
				whereClause += (" and " + colName + " = '" + p_ConMap.get(colName).toString().replace("'", "''") + "' ");
			}
			String sql = "select distinct " + p_RtnId + "," + p_TblName + "." + p_RtnDesc + " from " + p_TblName + whereClause + " order by " + p_TblName + "." + p_RtnDesc;
			List arrLst = new ArrayList();
			arrLst = QueryFactory.executeQuerySQL(sql);
			int size = arrLst.size();
			for (int i = 0; i < size; i++) {
				BizObject rsult = (BizObject) arrLst.get(i);
				params.put(rsult.getString(p_RtnId), rsult.getString(p_RtnDesc));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return params;
		}
	}
	//与上面功能一样，不同的是可以查询二进制值
	public static Map getBlobParam(String p_RtnId, String p_RtnDesc,
							   String p_TblName, Map p_ConMap) {
		// Same as getParam but without distinct or order by, so map order follows the row order
		// the database returns.
		Map params = new LinkedHashMap();
		try {
			if (p_TblName == null || p_RtnId == null || p_RtnDesc == null) {
				throw new RuntimeException("SystemKit.getParam(str,str,str): input param is null,"
									+ "p_TblName: *" + p_TblName
									+ "*,p_RtnId: *" + p_RtnId
									+ "*,p_RtnDesc: *" + p_RtnDesc
									+ "*");
			}
			if (p_ConMap == null) {
				p_ConMap = new LinkedHashMap();
			}

			String whereClause = " where 1=1 ";
			Iterator iter = p_ConMap.keySet().iterator();
			while (iter.hasNext()) {
				String colName = iter.next().toString();
				whereClause += (" and " + colName + " = '" + p_ConMap.get(colName).toString().replace("'", "''") + "' ");
			}
			String sql = "select " + p_RtnId + "," + p_TblName + "." + p_RtnDesc + " from " + p_TblName + whereClause;
			List arrLst = new ArrayList();
			arrLst = QueryFactory.executeQuerySQL(sql);
			int size = arrLst.size();
			for (int i = 0; i < size; i++) {
				BizObject rsult = (BizObject) arrLst.get(i);
				params.put(rsult.getString(p_RtnId), rsult.getString(p_RtnDesc));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return params;
		}
	}

	/**
	 * Reads parts in stream order and skips file parts. Names of the form "TABLE$field" or
	 * "OBJ$TABLE$field" are grouped into BizObjects keyed by the upper-cased object name, and
	 * names with any other token count are ignored. StringTokenizer drops empty tokens, so a
	 * leading "$" does not change the count.
	 */
	public static Map buildBizObject(MultipartParser mp) throws ServletException, IOException {
		Map map = new LinkedHashMap();
		Part part;
		String value = null;
		while ((part = mp.readNextPart()) != null) {
			String name = part.getName();
			if (part.isParam()) {
				ParamPart paramPart = (ParamPart) part;
				value = paramPart.getStringValue();
			} else {
				continue;//文件不是对象的字段,下一个part读取时跳过其内容
			}
			StringTokenizer token = new StringTokenizer(name, "$");
			if (token.countTokens() == 2) {
				// Two tokens: the object name is upper-cased and the property lower-cased, and an
				// unknown table falls back to an untyped BizObject.
				String objName = token.nextToken().toUpperCase();
				String objProperty = token.nextToken().toLowerCase();
				BizObject bizObj;
				if (map.get(objName) == null) {
					//===========获得新BizON
					try {
						bizObj = new BizObject(objName);
					} catch (NoSuchTableException e) {
						bizObj = new BizObject();
					}
					map.put(objName, bizObj);
				} else {
					bizObj = (BizObject) map.get(objName);
				}
				// An empty value never overwrites a field that already has a value, but a later
				// non-empty value does.
				if (bizObj.get(objProperty) == null || !value.equals("")) {
					logger.info("set " + objProperty + " : " + bizObj.get(objProperty));
					bizObj.set(objProperty, value);
				} else {
					logger.info("not set" + objProperty + " : " + bizObj.get(objProperty));
				}
			} else if (token.countTokens() == 3) {
				// Three tokens keep the property's case. The type "NULL" gives an untyped
				// BizObject, and reusing an object name with a different table throws.
				String objName = token.nextToken();
				String objType = token.nextToken().toUpperCase();
				String objProperty = token.nextToken();
				objName = objName.toUpperCase();
				BizObject bizObj;
				if (map.get(objName) == null) {
					//===========获得新BizON
					if (objType.equals("NULL")) {
						bizObj = new BizObject();
					} else {
						bizObj = new BizObject(objType);
					}
					map.put(objName, bizObj);
				} else {
					bizObj = (BizObject) map.get(objName);
					if (bizObj.getName() != null && bizObj.getName().equalsIgnoreCase(objType) == false) {
						throw new RuntimeException("相同对象名 :" + objName + " " + "却拥有不同 表名:" + objType
										+ " " + bizObj.getName());
					}
				}
				if (bizObj.get(objProperty) == null || !value.equals("")) {
					bizObj.set(objProperty, value);
				}
			}
		}
		return map;
	}

	/**
	 * 请求参数nextUrl只接受本应用内的地址:以/开头的页面或action路径,不含//、.开头的段和\,也不进WEB-INF、META-INF(ActionHandler和msg.jsp用)
	 */
	public static boolean isAppUrl(String url) {
		String path = url == null ? "" : url.split("[?#]", 2)[0];
		return path.matches("/|(/[\\w\\-][\\w\\-.]*)+/?") && !path.toUpperCase().matches("/(WEB|META)-INF(/.*)?");
	}

	/**
	 * 传递一个属性名称，获得该属性在这个pojo里的类型(目前为了提高速度，只测试了integer，date，string)
	 * @param pojoClass  对象 的Class
	 * @param objProperty  属性名称
	 * @return
	 */
	public static Class getParamClass(Class pojoClass, String objProperty) {
		// Looks only at fields declared on pojoClass itself, not on superclasses; returns null
		// when no field has that exact name.
		Field[] fields = pojoClass.getDeclaredFields();
		Class paramClass = null;
		for (int i = 0; i < fields.length; i++) {
			if (objProperty.equals(fields[i].getName())) {
				paramClass = fields[i].getType();
				break;
			}
		}
	
		return paramClass;
	}


	/**
	 * 本工具是针对内存中一个临时存放大数据量数据计数做分页的
	 * 方法：
	 * 1.根据page参数中的npage,psize取出List v内相应部分数据返回，
	 * 2.调整并写入page中的各种参数
	 * 
	 * @param originv
	 * @param page
	 * @return List
	 */
	public static List page( List originv, PageVariable page){
		// Example: 25 rows, psize 10 and npage 2 give index 20 and copy 5 rows, so totalpage is
		// (25+9)/10 = 3, the records shown are 21 to 25, hasPreviousPage is true and hasNextPage
		// is false. If npage is past the end the list is empty, for example startrecord 51 and
		// endrecord 50.
		if( originv==null) return new ArrayList();
		page.rowcount = originv.size() ;
		List v = new ArrayList();
		// A negative npage becomes the first page, and a negative psize becomes 100000, which
		// effectively puts everything on one page.
		if( page.npage < 0 )page.npage=0;
		if( page.getPsize()<0) page.setPsize( 100000) ;
		int index = page.npage * page.getPsize();
		int i = 0;
		for(;i<page.getPsize() && index<originv.size();index++,i++){
			v.add(originv.get(index));
		}
		page.totalpage = (page.rowcount+page.getPsize()-1)/page.getPsize();
		page.startrecord=page.getPsize()*page.npage + 1;
		page.endrecord=page.getPsize()*page.npage + v.size();
		if(page.npage>0){
			page.hasPreviousPage=true;
		}else{
			page.hasPreviousPage = false;
		}
		if(page.npage<page.totalpage-1){
			page.hasNextPage =true;
		}else{
			page.hasNextPage = false;
		}
		
		return v;
	}
	

	/**
	 * 将请求参数组装成一个pojo
	 *请求参数的NAME属性为:$SpringBeanName$fieldName
	 *把分解出来 的FiledName取出来，然后自动获取该字段在pojo中所对应的数据类型
	 *把该类型的值根据请求参数的VALUE进行组装。
	 */
	public static Map buildPojo(Request req, ApplicationContext factory ) throws ServletException, IOException ,
			ClassNotFoundException, InstantiationException,
			NoSuchMethodException, InvocationTargetException, IllegalAccessException{
		// Names are "bean$field" or "bean$TYPE$field", where bean is a Spring bean id. The field
		// type comes from getParamClass, and the setter and getter are found through
		// getMethodName. Values are only set on prototype beans. For the first parameter of a
		// bean, a new instance is fetched again and stored under the upper-cased bean name, and
		// later parameters for that bean reuse it.
		Map pojomap = new LinkedHashMap();
		for(Enumeration paramNames = req.getParameterNames(); paramNames.hasMoreElements();)
		{
			String name = paramNames.nextElement().toString();
			String value[] = req.getParameterValues(name);
			StringTokenizer token = new StringTokenizer(name, "$");

			String objName = "";//JAVA BEAN的id 或 表的名字
			String objType = "";//bizobject的名字
			String objProperty = "";//bizobject的属性
			Object pojo = null;//对象
			Class pojoClass = null;//对象的类
			Class paramClass = "".getClass();//对象属性的类型
			Method set = null;
			Method get = null;

			// Names without "$" parts are not bean fields and are skipped.
			if(token.countTokens() < 2)
			{
				continue ;
			}
			//名字如果为:$ProjectContants$commonTemplateInfo
			if(token.countTokens() ==2)
			{
				objName = token.nextToken();//$前
				objProperty = token.nextToken();//$后
				pojo = factory.getBean( objName);
				pojoClass = pojo.getClass();
				paramClass = getParamClass(pojoClass,objProperty);
				set = pojoClass.getMethod(getMethodName("set",objProperty),new Class[]{paramClass});
				get = pojoClass.getMethod(getMethodName("get",objProperty),new Class[]{});
			}
			//名字如果为:$BizObject$ProjectContants$commonTemplateInfo
			else if(token.countTokens() == 3)
			{
				objName = token.nextToken();//第一个$前
				objType = token.nextToken().toUpperCase();//第一个$后
				objProperty = token.nextToken();//第二个$后
				pojo = factory.getBean( objName );
				pojoClass = pojo.getClass();
				Field fields[] = pojoClass.getDeclaredFields();
				logger.info("*****************  "+fields.length );
				paramClass= getParamClass(pojoClass,objProperty);
				set = pojoClass.getMethod(getMethodName("set",objProperty),new Class[]{paramClass});
				get = pojoClass.getMethod(getMethodName("get",objProperty),new Class[]{});


			}

			// Singletons are skipped only after their methods have been looked up, so a missing
			// setter still throws for them.
			if(!factory.isPrototype(objName))
				continue;//只给每次新建的bean(prototype)设值,共用的单例不随请求改动
			if(pojomap.get(objName.toUpperCase())==null)
			{//第一次循环,生成POJO对象
				if(!objType.equals("NULL"))
				{//表ORM
					try{
						pojo = factory.getBean( objName );
					}catch(NoSuchTableException e)
					{
						logger.info("the Table "+objName+" is not exist!");
					}
				}
				pojomap.put(objName.toUpperCase(),pojo);
			}else{
				pojo = pojomap.get(objName.toUpperCase());
			}

			// A single value is converted and does not overwrite a non-null getter result with "".
			// Several values are passed to the setter as the raw String[].
			if(value.length == 1)
			{
				logger.info("value "+value[0]);
				Object o = getObjectToSet( paramClass, value);
				if(  get.invoke( pojo,null )!= null && value[0].equals("") ){
					//如果本次get出来不为空，而设值为空
					continue ;
				}else{
					set.invoke(pojo,new Object[]{o});
				}

			}else{
				set.invoke(pojo,new Object[]{value});
			}
		}

	return pojomap;
	}

	/**
	 * Integer fields are parsed, and a bad number throws ControllableException. Date fields choose
	 * a pattern from the number of ":" tokens and space-separated tokens: "10:30" gives 2 and 1,
	 * so "HH:mm" is used, and "10:30:15" gives "HH:mm:ss". A day followed by a time adds "HH:mm"
	 * or "HH:mm:ss" after "yyyy-MM-dd ". Array types get the whole array, and any other type gets
	 * the first value.
	 */
	public static Object getObjectToSet( Class paramClass , String value[]){
		Object o=null ;
		if( paramClass.equals( Integer.class) ){ //integer类型
			try{
				o = Integer.parseInt( value[0] );
			}catch( NumberFormatException e){
				e.printStackTrace();
				throw new ControllableException( "字段解析错误, " +value[0]+ " 应该为数字" );
			}
		}else if( paramClass.equals(Date.class) ){
			String format = "yyyy-MM-dd ";
			StringTokenizer token = new StringTokenizer(value[0], ":") ;
			StringTokenizer token1 = new StringTokenizer(value[0], " ") ;
			logger.info( "new value is "+value[0]);
				if(value[0].indexOf(":")>=0){
					//yyyy-MM-dd HH:mm
					if( token.countTokens()==2 && token1.countTokens()==2){
						format=format+"HH:mm";
					}
					//yyyy-MM-dd HH:mm:ss
					if( token.countTokens()==3 && token1.countTokens()==2){
						format=format+"HH:mm:ss";
					}
					//HH:mm
					if( token.countTokens()==2 && token1.countTokens()==1){
						format="HH:mm";
					}
					//HH:mm:ss
					if( token.countTokens()==3 && token1.countTokens()==1){
						format="HH:mm:ss";
					}
				}
			try{
				logger.info( "format "+format);
				 SimpleDateFormat sdf = new SimpleDateFormat(format);
				 o= sdf.parse(value[0]);

			} catch (ParseException e) {
				System.out.println("$ERROR$: when parsing "+value[0]+" as date: "+e);
				throw new ControllableException( "字段解析错误, " +value[0]+ " 应该为日期" );
			}
		}else{
        	o = paramClass.isArray() ? value : value[0];
		}

		return o;
	}



	/**
	 * 将请求参数组装成一个BIZOBJECT
	 *请求参数的NAME属性为:TABLENAME$FIELDNAME 或 OBJNAME$TABLENAME$FIELDNAME
	 *把该字段的值根据请求参数的VALUE进行组装。
	 */
	public static Map buildBizObject(Request req) throws ServletException, IOException
	{
		// Names come from req, but values are read through the current ActionHandler. The grouping
		// rules match the multipart version, and several values are stored as the String[].
		Map map = new LinkedHashMap();
		for(Enumeration paramNames = req.getParameterNames(); paramNames.hasMoreElements();)
		{
			String name = paramNames.nextElement().toString();
			String value[] = ActionHandler.currentActionHandler().getParameterValues(name);
			StringTokenizer token = new StringTokenizer(name, "$");
			if(token.countTokens() ==2)//名字如果为:$NAME$PASSWD
			{
				String objName = 	token.nextToken().toUpperCase();//$前面可以看任表名(VUSER)
				String objProperty = 	token.nextToken().toLowerCase();//$后为字段名
				BizObject bizObj;
				if(map.get(objName) == null)
				{
					//===========获得新BizObject
					try{
						bizObj = new BizObject(objName);
					}catch(NoSuchTableException e)
					{
						errorlogger.info("the Table "+objName+" is not exist!");
						bizObj = new BizObject();
					}
					map.put(objName,bizObj);
				}else{
					bizObj = (BizObject)map.get(objName);
				}
				if(value.length == 1)
				{
					// A single empty value is skipped when the field already holds a value.
					if( bizObj.get(objProperty)!= null && value[0].equals("")) {
					    //如果本次get出来不为空，而设值为空
						continue ;
					}else{
						bizObj.set(objProperty,value[0]);
					}
				}else{
					bizObj.set(objProperty,value);
				}


			}else if(token.countTokens() == 3){//如果自定义了表名
				String objName = 	token.nextToken();//第一个$前
				String objType = 	token.nextToken().toUpperCase();//第一个$后
				String objProperty = 	token.nextToken();//第二个$后
				objName = objName.toUpperCase();
				BizObject bizObj;
				if(map.get(objName) == null)
				{
					//===========获得新BizON
					if(objType.equals("NULL"))
					{//不匹配表ORM
						bizObj = new BizObject();
					}else{//表ORM
						bizObj = new BizObject(objType);
					}
					map.put(objName,bizObj);
				}else{
					bizObj = (BizObject)map.get(objName);
					// An object first created with type NULL has no name, so any later table type
					// is accepted and the name stays null.
					if(bizObj.getName()==null){
						//如果原来就是空的，说明只有JavaBean，没有表，现在才加上TABLE
					}else if (bizObj.getName().equalsIgnoreCase(objType)==false){
						throw new RuntimeException("相同对象名 :"+objName+" "+"却拥有不同 表名:"+objType+" "+bizObj.getName());
					}

				}
				if(value.length == 1)
				{
					if( bizObj.get(objProperty)!= null && value[0].equals("")) {
					    //如果本次get出来不为空，而设值为空
						continue ;
					}else{
						bizObj.set(objProperty,value[0]);
					}
				}else{
					bizObj.set(objProperty,value);
				}
			}
		}
	return map;
	}



	 /**
	  * Upper-cases the first letter and adds the prefix: ("set", "name") gives "setName". An empty
	  * column name throws StringIndexOutOfBoundsException.
	  */
	 private static String getMethodName(String flag, String columName){
                        String pre = columName.substring(0, 1).toUpperCase();
                        String next = columName.substring(1, columName.length());
                        StringBuffer methodName = new StringBuffer();
                        methodName.append(flag);
                        methodName.append(pre);
                        methodName.append(next);
                        return new String(methodName);

      }

	/**
	 * Connects to the database, configures log4j from log4jcf.xml, writes lines to two named
	 * loggers, and prints the department options with id "1" selected.
	 */
	public static void main(String args[])
	{
		InitialConn.initial();
		DOMConfigurator.configure("log4jcf.xml");
		System.out.println("aa");
		  Logger logger1 = Logger.getLogger("alpha.logger");
		  logger1.info("fuck");
		  logger1.info("shit");
		  System.out.println("bb");
		  logger1 = Logger.getLogger("beta.logger");
		  logger1.info("beta");
		  logger1.info("shit");
		try{
			System.out.println(SystemKit.listOptions("department","1"));
		}catch(Exception e)
		{e.printStackTrace();}
	}


}
