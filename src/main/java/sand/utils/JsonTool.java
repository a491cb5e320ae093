/*
 * Converts JSON text parsed with org.json into BizObject trees: each object key becomes a
 * BizObject entry, arrays become java.util.List values, and other values are stored as the parser
 * returned them. The entry points parse a string and hand the JSONObject to one of two recursive
 * fillers. toBiz uses fillBiz, which together with toBizList turns nested arrays and objects back
 * into text and parses them again. toBizObject and toBizObjectList use fillBizObject, which passes
 * the already parsed nested values down; its arrays still go through toBizList, so object elements
 * of arrays on either path end up in toBiz and fillBiz. The older toBizObj and
 * toBizObjectWithDatas expand only a top-level "datas" array and catch parse errors, while the
 * toBiz, toBizObject and list methods let JSONException reach the caller.
 */
package sand.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.dao.BizObject;

public class JsonTool {
	
	/**
	 * Records the input text when a JSONException occurs in toBizObjectWithDatas, toBiz or
	 * toBizObject; toBiz logs the full exception, toBizObject only its message.
	 */
	static Logger logger = Logger.getLogger(JsonTool.class);
	
	/**
	 * Copies each top-level key of a JSON object into a BizObject. Only the key "datas" is treated
	 * specially: the text of its value is parsed by toBizObjectWithDatas into a list of flat
	 * BizObjects. Other values, nested objects and arrays included, are stored as the org.json
	 * instances. A parse error is printed and the BizObject built so far is returned, so malformed
	 * input gives a partial or empty result rather than an exception.
	 */
	@Deprecated
	public static BizObject toBizObj(String json){
		BizObject biz = new BizObject("");
		
		
		try {
			JSONObject dataJson = new JSONObject(json);
			Iterator it = dataJson.keys();
			
			String key = "";
			while(it.hasNext()){
				key = (String) it.next();
				// If "datas" holds an object or a plain string instead of an array,
				// toBizObjectWithDatas fails to parse that text and the key gets an empty list.
				if(key.equals("datas")){
					biz.set(key, toBizObjectWithDatas(dataJson.get(key).toString()));					
				}else{
					biz.set(key, dataJson.get(key));
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		return biz;
		
	}
	
	
	/**
	 * Parses a JSON array whose elements must all be objects and turns each one into a BizObject
	 * holding that object's values one level deep; nested arrays or objects stay org.json
	 * instances. On a parse error or a non-object element, the input and the exception are logged
	 * and the objects converted before it are returned. For example, [{"a":1},5] yields a list
	 * with one BizObject.
	 */
	public static List<BizObject> toBizObjectWithDatas(String json){
		BizObject biz = null;
		List<BizObject> datas = new ArrayList<BizObject>();
		try {
			JSONArray array = new JSONArray(json);
			for(int i =0;i <array.length();i++){
				Iterator it = array.getJSONObject(i).keys();
				// A new BizObject is created for every element, so each list entry holds only its
				// own element's keys.
				biz = new BizObject("");
				String key ="";
				while(it.hasNext()){
					key = (String) it.next();
					biz.set(key, array.getJSONObject(i).get(key));
				}
				datas.add(biz);
			}
		} catch (JSONException e) {
			logger.info("sql is " + json);
			logger.info("error when parse sql :" , e);
			e.printStackTrace();
		}
		
		return datas;
	}
	

	/**
	 * Parses the text as a JSON object and converts it with fillBiz; unlike the one-argument
	 * overload, it logs nothing before a JSONException reaches the caller.
	 */
	public static BizObject toBiz(String result,boolean casesense) throws JSONException{	
		JSONObject jb = new JSONObject(result);
		return fillBiz(jb);
	}
	
	/**
	 * Parses with the rules of fillBiz; the input is logged and the exception
	 * rethrown so the caller still sees the failure.
	 */
	public static BizObject toBiz(String result) throws JSONException{		
		JSONObject jb = null;
		try {
			jb = new JSONObject(result);
			return fillBiz(jb);
		} catch (JSONException e) {
			logger.info("json string  is " + result);
			logger.error("json error ", e);
			throw e;
		}			
		
	}
	
	/**
	 * Parses the text as a JSON object and converts it with fillBizObject, which hands parsed
	 * nested values down directly instead of re-parsing their text the way fillBiz does. On
	 * failure, the input and only the exception message are logged before the exception is
	 * rethrown.
	 */
	public static BizObject toBizObject(String result) throws JSONException{

		JSONObject jb = null;
		try {
			jb = new JSONObject(result);
			return fillBizObject(jb);
		} catch (JSONException e) {
			logger.info("result is " + result);
			logger.error(e.getMessage());
			throw e;
		}
	}
	

	/**
	 * 转换JSONArray为List，如果JSONArray中是JSONObject，则将JSONObject转换为BizObject
	 * @param array
	 * @return
	 * @throws JSONException
	 */
	public static List toBizObjectList(JSONArray array) throws JSONException{
		List datas = new ArrayList();
		for(int i =0;i < array.length();i++){
			String tmps = array.getString(i);
			Object item = array.get(i);
			// Like toBizList, this dispatches on the parsed element type, so primitives are kept
			// as they are instead of being forced through object parsing.
			if(JSONArray.class.isInstance(item)){
				// Recursion keeps the nesting depth: [[1,2],[3]] becomes a list holding the lists
				// [1,2] and [3].
				List tmp = toBizObjectList((JSONArray)item);
				datas.add(tmp);
			}else if(JSONObject.class.isInstance(item)){
				// Nested objects go through fillBizObject, whose array branch calls toBizList, so
				// arrays deeper inside those objects become lists of BizObjects, lists and values.
				BizObject bizObj = fillBizObject((JSONObject)item);
				datas.add(bizObj);
			}else{
				// Any other element, such as a number, string or JSON null, is added exactly as
				// array.get returned it.
				datas.add(item);
			}
		}		
		return datas;
	}
	
	
	/**
	 * Converts each array element by its parsed type: a nested array becomes a nested list, an
	 * object a BizObject, and a number or string (even one that looks like JSON) is kept as it is.
	 */
	public static List toBizList(JSONArray array) throws JSONException{
		List datas = new ArrayList();
		for(int i =0;i < array.length();i++){
			String tmps = array.getString(i);
			if(JSONArray.class.isInstance(array.get(i))){
				// The nested array is re-parsed from its text tmps by the String overload, which
				// leads back into this method, so deeper levels are converted by the same rules.
				List tmp = toBizList(tmps);
				datas.add(tmp);
			}else if(JSONObject.class.isInstance(array.get(i))){
				// Object elements go through toBiz and therefore fillBiz. A parse failure there is
				// logged by toBiz and then propagates out of this loop, and the elements collected
				// so far are discarded.
				BizObject bizObj = toBiz(tmps);
				datas.add(bizObj);
			}else{
				datas.add(array.get(i));
			}
		}		
		return datas;
	}
	
	/**
	 * The text must be a JSON array; object text such as "{}" makes the JSONArray constructor
	 * throw a JSONException, which reaches the caller.
	 */
	public static List toBizList(String strarray) throws JSONException{
		JSONArray array = new JSONArray(strarray);
		return toBizList(array);
	}
	
	/**
	 * Reports whether the text parses as a JSON object. Array text such as "[1]" also returns
	 * false, and the stack trace of each failure is printed.
	 */
	public static boolean isValidJson(String jsonString) {
        try {
            new JSONObject(jsonString);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

    }
	
	
	// Nested JSON arrays and objects are converted recursively; strings stay as they are
	private static BizObject fillBiz(JSONObject jsonObj) throws JSONException{
		
		BizObject biz = new BizObject();
		
		Iterator it = jsonObj.keys();

		// Keys are visited in the order of the parsed JSONObject's iterator, which need not match
		// their order in the text.
		while(it.hasNext()){
			String key = it.next().toString();
			Object obj = jsonObj.get(key);
			
			// getString renders any value as text; a nested array or object is told by the parsed
			// type, so a plain string value such as "[a]" stays a string.
			String value = jsonObj.getString(key);
			
			if(value != null){
				if(JSONArray.class.isInstance(obj)){
					// The array's text goes to toBizList(String), which parses it again. For
					// example, "tags":[{"x":"1"},"y"] stores a list holding one BizObject with x
					// set to "1", followed by the string "y".
					List list = toBizList(value);
					biz.set_value(key,list);
				
				}else if(JSONObject.class.isInstance(obj)){		
					// The nested object is rebuilt from its text and converted by this same
					// method, so object nesting maps to BizObject nesting at any depth.
					biz.set_value(key,fillBiz(new JSONObject(value)));
				}else{
					// Other values, including numbers and booleans, are stored as get returned
					// them rather than as the text held in value.
					biz.set_value(key, jsonObj.get(key));
				}
			}
		}	
		return biz;
	}
	
	
	
	
	/**
	 * Performs the same key-by-key conversion as fillBiz but passes the parsed nested JSONArray or
	 * JSONObject straight down, so no text is re-parsed at this level.
	 */
	private static BizObject fillBizObject(JSONObject jsonObj) throws JSONException{
		
		BizObject biz = new BizObject();
		
		Iterator it = jsonObj.keys();

		while(it.hasNext()){
			String key = it.next().toString();
			Object obj = jsonObj.get(key);
			// Writes the runtime class of every value to standard output, one line per key, on
			// every call including the recursive ones.
			System.out.println("obj type is " + obj.getClass());
			if(JSONArray.class.isInstance(obj)){
				// Arrays under an object key are converted with toBizList, which keeps numbers and
				// strings among the elements as they are.
				List list = toBizList((JSONArray)obj);
				biz.set_value(key, list);
			}else if(JSONObject.class.isInstance(obj)) {
	            // Nested objects recurse here with the already parsed instance, so their keys are
	            // converted by the same rules.
	            biz.set_value(key, fillBizObject((JSONObject)obj));
	        }else{
	        	biz.set_value(key,obj);
	        }			
		}
		
		return biz;
	}
	


	/**
	 * Sample run of toBizObject. The "snk":[{}] entry goes through toBizList and then toBiz("{}"),
	 * so it becomes a list holding one empty BizObject; the string values are stored unchanged.
	 */
	public static void main2(String[] args){
		
		
		String s = "{\"sp_boot\":\"02[CD]\",\"exsn\":\"H5A75257BEO1UB000000000000000000\",\"is_success\":\"1\",\"type\":\"0\",\"mg_head_firmware\":\"\",\"snk\":[{}],\"sp_monitor\":\"PayDroid_5.1.1_Aquarius_sp_V3.05\",\"print_firmware\":\"221\",\"id\":\"9518e8d3c7044da286ab577dc374bc75\",\"ter_name\":\"A920\",\"csn\":\"\"}";
				
		try {
			BizObject b = JsonTool.toBizObject(s);
			
			System.out.println(b);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Exercises toBiz on nested responses and prints the resulting BizObjects; any JSONException
	 * is thrown out of main.
	 */
	public static void main(String[] args) throws JSONException{
		
		String s = "{\"respcode\":\"0000\",\"totalpage\":\"9\",\"datas\":[{\"modifydate\":\"2015-02-02 17:03:35.0\",\"memo\":\"手机充值\",\"status\":\"10\","
				+ "\"tran_from\":\"\",\"trantype\":\"phone\",\"createdate\":\"2015-02-02 17:03:35.0\",\"fee_type\":\"\",\"acct_no\":\"00000000000000002568\","
				+ "\"card_no\":\"\",\"currency\":\"CNY\",\"creator\":\"\",\"id\":\"9a440a59074a42a383eda2f24bc53f7c\"," + 
				"\"amount\":\"-100\",\"modifier\":\"\",\"time\":\"2015-02-02 17:03:35.0\",\"zw_serial\":\"10011743\",\"respcode\":\"0000\","
				+ "\"tranno\":\"1502020000000021\",\"refund\":{\"modifydate\":\"2015-02-02 17:21:55.0\",\"memo\":\"手机充值退款\",\"status\":\"00\","
				+ "\"trantype\":\"refund\",\"createdate\":\"2015-02-02 17:21:55.0\",\"acct_no\":\"00000000000000002568\",\"currency\":\"CNY\","
				+ "\"id\":\"48b3e46d0add47cd942b46fd71f67fea\",\"amount\":\"100\",\"time\":\"2015-02-02 17:21:55.0\",\"zw_serial\":\"10011746\",\"respcode\":\"0000\","
				+ "\"tranno\":\"1502020000000023\",\"customid\":\"857a58ba8c5b41ceb5b8b146a5544535\",\"serial\":\"PHO150202000028\"},\"re_tranno\":\"\","
				+ "\"customid\":\"e0d0798ee5b34ffb9f1c5d6ccae700ee\",\"errmsg\":\"\",\"serial\":\"PHO150202000028\"}]}";
		
		// Under "datas", toBiz stores objlist as a list of two BizObjects and obj as one
		// BizObject. objlist1, an array of two one-element arrays, becomes a list of two lists,
		// each holding one BizObject. respmsg and respcode stay strings.
		s = "{\n" + 
				"    \"datas\": {\n" + 
				"        \"objlist\": [\n" + 
				"            {\n" + 
				"                \"app_name\": \"BluetoothCommon\",\n" + 
				"                \"plantaskbatch_id\": \"6cc4338dc0dc4c5fb516347085e7ee46\",\n" + 
				"                \"app_version\": \"1.1\",\n" + 
				"                \"sort_num\": \"2\",\n" + 
				"                \"id\": \"f9ec37c148d24774ba65618e838bef69\",\n" + 
				"                \"type\": \"1\",\n" + 
				"                \"app_id\": \"722c15af45694384892736dcbec400b4\"\n" + 
				"            },\n" + 
				"            {\n" + 
				"                \"app_name\": \"Blibli.com\",\n" + 
				"                \"plantaskbatch_id\": \"6cc4338dc0dc4c5fb516347085e7ee46\",\n" + 
				"                \"app_version\": \"3.6.6\",\n" + 
				"                \"sort_num\": \"2\",\n" + 
				"                \"id\": \"daad26e60ca74fcc998c9789f011111c\",\n" + 
				"                \"type\": \"1\",\n" + 
				"                \"app_id\": \"112105973ffd4376b79c2c841261e611\"\n" + 
				"            }\n" + 
				"        ],\n" + 
				"        \"obj\": {\n" + 
				"            \"creator\": \"13681f3d73c8467bbc11d151e65523f9\",\n" + 
				"            \"batchno\": \"0000001144\",\n" + 
				"            \"flag\": \"1\",\n" + 
				"            \"param_count\": \"0\",\n" + 
				"            \"modifier\": \"13681f3d73c8467bbc11d151e65523f9\",\n" + 
				"            \"createdate\": \"2017-05-11 10:21:30.0\",\n" + 
				"            \"triggertype\": \"1\",\n" + 
				"            \"ter_count\": \"4\",\n" + 
				"            \"modifydate\": \"2017-05-11 10:21:30.0\",\n" + 
				"            \"name\": \"ddddd\",\n" + 
				"            \"batch_type\": \"0\",\n" + 
				"            \"id\": \"6cc4338dc0dc4c5fb516347085e7ee46\",\n" + 
				"            \"status\": \"0\",\n" + 
				"            \"username\": \"system\"\n" + 
				"        },\n" + 
				"        \"objlist1\": [\n" + 
				"            [\n" + 
				"                {\n" + 
				"                    \"type_name\": \"D800\",\n" + 
				"                    \"ter_code\": \"200003492\",\n" + 
				"                    \"app_version\": \"1.1\",\n" + 
				"                    \"modifier\": \"13681f3d73c8467bbc11d151e65523f9\",\n" + 
				"                    \"batch_status\": \"0\",\n" + 
				"                    \"createdate\": \"2017-05-11 10:21:30.0\",\n" + 
				"                    \"type\": \"1\",\n" + 
				"                    \"ter_id\": \"6922f38c410541e4a54c64b8ca29849c\",\n" + 
				"                    \"plantaskbatch_id\": \"6cc4338dc0dc4c5fb516347085e7ee46\",\n" + 
				"                    \"modifydate\": \"2017-05-11 10:21:30.0\",\n" + 
				"                    \"install_flag\": \"1\",\n" + 
				"                    \"id\": \"22d303e6d3cc45a0aa4f4c0a8dcb90cd\",\n" + 
				"                    \"app_versionid\": \"f9ec37c148d24774ba65618e838bef69\",\n" + 
				"                    \"app_id\": \"722c15af45694384892736dcbec400b4\",\n" + 
				"                    \"creator\": \"13681f3d73c8467bbc11d151e65523f9\",\n" + 
				"                    \"term_sn\": \"0600002613\",\n" + 
				"                    \"version_flag\": \"1\",\n" + 
				"                    \"app_name\": \"BluetoothCommon\",\n" + 
				"                    \"batch_name\": \"ddddd\",\n" + 
				"                    \"sort_num\": \"2\",\n" + 
				"                    \"inst_name\": \"交通银行\",\n" + 
				"                    \"status\": \"1\"\n" + 
				"                }\n" + 
				"            ],\n" + 
				"            [\n" + 
				"                {\n" + 
				"                    \"type_name\": \"D800\",\n" + 
				"                    \"ter_code\": \"200003492\",\n" + 
				"                    \"app_version\": \"3.6.6\",\n" + 
				"                    \"modifier\": \"13681f3d73c8467bbc11d151e65523f9\",\n" + 
				"                    \"batch_status\": \"0\",\n" + 
				"                    \"createdate\": \"2017-05-11 10:21:30.0\",\n" + 
				"                    \"type\": \"1\",\n" + 
				"                    \"ter_id\": \"6922f38c410541e4a54c64b8ca29849c\",\n" + 
				"                    \"plantaskbatch_id\": \"6cc4338dc0dc4c5fb516347085e7ee46\",\n" + 
				"                    \"modifydate\": \"2017-05-11 10:21:30.0\",\n" + 
				"                    \"install_flag\": \"1\",\n" + 
				"                    \"id\": \"2b5c74f773274d7c848fa176c969f706\",\n" + 
				"                    \"app_versionid\": \"daad26e60ca74fcc998c9789f011111c\",\n" + 
				"                    \"app_id\": \"112105973ffd4376b79c2c841261e611\",\n" + 
				"                    \"creator\": \"13681f3d73c8467bbc11d151e65523f9\",\n" + 
				"                    \"term_sn\": \"0600002613\",\n" + 
				"                    \"version_flag\": \"1\",\n" + 
				"                    \"app_name\": \"Blibli.com\",\n" + 
				"                    \"batch_name\": \"ddddd\",\n" + 
				"                    \"sort_num\": \"2\",\n" + 
				"                    \"inst_name\": \"交通银行\",\n" + 
				"                    \"status\": \"1\"\n" + 
				"                }\n" + 
				"            ]\n" + 
				"        ]\n" + 
				"    },\n" + 
				"    \"respmsg\": \"交易成功\",\n" + 
				"    \"respcode\": \"0000\"\n" + 
				"}";
		// toBiz logs the input and the exception on a parse failure, and then the exception ends
		// main.
		BizObject b = JsonTool.toBiz(s);
		
		System.out.println(b);
		
		s = "{\n" + 
				"\t\"cmd\": 2301,\n" + 
				"\t\"cont\": \"{\\\"datas\\\":[{\\\"app_name\\\":\\\"汇付天下\\\",\\\"param_info\\\":{\\\"消费撤销开关_传统交易\\\":\\\"Y\\\",\\\"预拨号\\\":\\\"Y\\\",\\\"撤销退货类交易输入主管密码\\\":\\\"Y\\\",\\\"非接快速业务标识\\\":\\\"N\\\",\\\"empAccount\\\":\\\"testsh\\\",\\\"主密钥索引\\\":\\\"1\\\",\\\"预授权完成请求开关_传统交易\\\":\\\"N\\\",\\\"是否支持脱机交易\\\":\\\"Y\\\",\\\"结算后自动签退\\\":\\\"Y\\\",\\\"冲正重发次数\\\":\\\"3\\\",\\\"自动获取IP_LAN\\\":\\\"N\\\",\\\"外置非接设置\\\":\\\"N\\\",\\\"免签标识\\\":\\\"N\\\",\\\"DNS2_LAN\\\":\\\"0.0.0.0\\\",\\\"电话号码3_MODEM\\\":\\\"00000000\\\",\\\"SSL主密钥索引\\\":\\\"10\\\",\\\"外线号码_MODEM\\\":\\\"0\\\",\\\"通讯超时时间\\\":\\\"30\\\",\\\"电子现金消费\\\":\\\"Y\\\",\\\"主管密码\\\":\\\"123456\\\",\\\"主密钥接收端口\\\":\\\"COM1\\\",\\\"商户简称\\\":\\\"dassssssssssssdsqwerewrwerwerwerwerwerwerwerwerwer\\\",\\\"域名_移动网络\\\":null,\\\"退货开关_传统交易\\\":\\\"Y\\\",\\\"消费开关_传统交易\\\":\\\"Y\\\",\\\"本地IP_LAN\\\":\\\"172.16.10.125\\\",\\\"拨号电平_MODEM\\\":\\\"1\\\",\\\"签购单字体选择\\\":\\\"小\\\",\\\"BCTC测试用\\\":\\\"N\\\",\\\"磁道加密设置\\\":\\\"Y\\\",\\\"主机备份地址_移动网络\\\":\\\"0.0.0.0\\\",\\\"主机备份端口_移动网络\\\":\\\"0\\\",\\\"双音拨号单一号码保持时间_MODEM\\\":\\\"100\\\",\\\"扫码撤销_扫码交易\\\":\\\"N\\\",\\\"指定账户圈存开关_电子现金\\\":\\\"Y\\\",\\\"BIN表C标识\\\":\\\"N\\\",\\\"拨外线时等待时间_MODEM\\\":\\\"10\\\",\\\"国密二期\\\":\\\"N\\\",\\\"devsId\\\":\\\"10917260000008046\\\",\\\"非接设备串口号\\\":\\\"PINPAD\\\",\\\"双免金额\\\":\\\"30000\\\",\\\"支持小费\\\":\\\"N\\\",\\\"地区代码\\\":\\\"0000\\\",\\\"摘机到拨号的等待时间_MODEM\\\":\\\"40\\\",\\\"结算打印明细提示\\\":\\\"Y\\\",\\\"CDCVM标识\\\":\\\"N\\\",\\\"扫码消费_扫码交易\\\":\\\"Y\\\",\\\"签名重发次数\\\":\\\"3\\\",\\\"重拨次数_MODEM\\\":\\\"3\\\",\\\"密码键盘选择\\\":\\\"内置\\\",\\\"memberId\\\":\\\"3100036000000441\\\",\\\"批次号\\\":\\\"2\\\",\\\"非接免密开关\\\":\\\"N\\\",\\\"英文商户名\\\":\\\"ums\\\",\\\"扫码退货_扫码交易\\\":\\\"N\\\",\\\"闪卡当笔重刷处理时间\\\":\\\"10\\\",\\\"子网掩码_LAN\\\":\\\"255.255.255.0\\\",\\\"离线上送次数\\\":\\\"3\\\",\\\"外置非接波特率\\\":\\\"9600\\\",\\\"主机端口_移动网络\\\":\\\"8998\\\",\\\"无线是否为长连接_移动网络\\\":\\\"N\\\",\\\"双音拨号两个号码之间的间隔时间_MODEM\\\":\\\"10\\\",\\\"预授权完成通知开关_传统交易\\\":\\\"N\\\",\\\"打印凭单联数\\\":\\\"2\\\",\\\"闪卡记录可处理时间\\\":\\\"60\\\",\\\"签名板选择\\\":\\\"内置\\\",\\\"最大交易笔数\\\":\\\"500\\\",\\\"强制下载黑名单\\\":\\\"N\\\",\\\"系统管理员密码\\\":\\\"88888888\\\",\\\"非指定账户圈存开关_电子现金\\\":\\\"Y\\\",\\\"clearTransDate\\\":\\\"20170927\\\",\\\"自动上送累计笔数\\\":\\\"10\\\",\\\"小费比例\\\":\\\"5\\\",\\\"bucketName\\\":\\\"spos-log\\\",\\\"中文商户名\\\":\\\"dassssssssssssdsqwerewrwerwerwerwerwerwerwerwerwer\\\",\\\"商户号\\\":\\\"823100059980005\\\",\\\"DNS1_LAN\\\":\\\"0.0.0.0\\\",\\\"当前年份\\\":null,\\\"预授权撤销输密\\\":\\\"Y\\\",\\\"离线上送方式\\\":\\\"联机前\\\",\\\"预授权开关_传统交易\\\":\\\"N\\\",\\\"account\\\":\\\"01\\\",\\\"允许手输卡号\\\":\\\"Y\\\",\\\"收单行打印中文\\\":\\\"Y\\\",\\\"主机IP_LAN\\\":\\\"203.0.113.10\\\",\\\"外线设置_MODEM\\\":\\\"Y\\\",\\\"现金充值撤销开关_电子现金\\\":\\\"Y\\\",\\\"子应用名称\\\":null,\\\"非接交易通道开关\\\":\\\"N\\\",\\\"factor\\\":\\\"<FACTOR>\\\",\\\"流水号\\\":\\\"33\\\",\\\"shareSessionId\\\":\\\"<SESSION_ID>\\\",\\\"内置扫码摄像头选择\\\":\\\"REAR\\\",\\\"现金充值开关_电子现金\\\":\\\"Y\\\",\\\"异步通讯方式_MODEM\\\":\\\"1\\\",\\\"签购单打印英文\\\":\\\"N\\\",\\\"验证方式_移动网络\\\":null,\\\"免签限额\\\":\\\"30000\\\",\\\"接收超时立即冲正\\\":\\\"Y\\\",\\\"预授权完成撤销开关_传统交易\\\":\\\"N\\\",\\\"接入号码_移动网络\\\":\\\"8888888\\\",\\\"电话号码1_MODEM\\\":\\\"4000000000\\\",\\\"外置扫码\\\":\\\"N\\\",\\\"结算调整开关_传统交易\\\":\\\"N\\\",\\\"预授权撤销开关_传统交易\\\":\\\"N\\\",\\\"服务热线\\\":\\\"12222222\\\",\\\"检测拨号音_MODEM\\\":\\\"Y\\\",\\\"APN_移动网络\\\":\\\"\\\",\\\"预授权完成撤销输密\\\":\\\"Y\\\",\\\"商行代码\\\":null,\\\"主机地址_移动网络\\\":\\\"203.0.113.11\\\",\\\"longitude\\\":\\\"121.4246\\\",\\\"音频_拨号脉冲_MODEM\\\":\\\"双音多频\\\",\\\"收单后台SSL方式\\\":\\\"不启用SSL\\\",\\\"用户密码_移动网络\\\":\\\"\\\",\\\"通讯超时_MODEM\\\":\\\"2\\\",\\\"外置非接设置选择\\\":\\\"SP20\\\",\\\"打印机灰度\\\":\\\"120\\\",\\\"终端号\\\":\\\"10000002\\\",\\\"外线延时_MODEM\\\":\\\"2\\\",\\\"TPDU\\\":\\\"6005010000\\\",\\\"预授权完成(请求)输密\\\":\\\"Y\\\",\\\"IC卡导主密钥索引\\\":\\\"2\\\",\\\"收单后台通讯方式\\\":\\\"WIFI\\\",\\\"主机备份端口_LAN\\\":\\\"0\\\",\\\"网关_LAN\\\":\\\"172.16.10.1\\\",\\\"双免标记\\\":\\\"Y\\\",\\\"latitude\\\":\\\"31.183923\\\",\\\"发卡行打印中文\\\":\\\"Y\\\",\\\"外置扫码选择\\\":\\\"S200\\\",\\\"消费撤销输密\\\":\\\"Y\\\",\\\"主机备份IP_LAN\\\":\\\"0.0.0.0\\\",\\\"余额查询开关_传统交易\\\":\\\"N\\\",\\\"重发次数\\\":\\\"3\\\",\\\"支持电子签名\\\":\\\"Y\\\",\\\"签购单抬头选择\\\":\\\"打LOGO\\\",\\\"sim卡密码_移动网络\\\":null,\\\"预授权完成撤销刷卡\\\":\\\"Y\\\",\\\"最大退货金额\\\":\\\"20000\\\",\\\"离线结算开关_传统交易\\\":\\\"N\\\",\\\"BIN表B标识\\\":\\\"N\\\",\\\"非接快速业务（QPS）免密限额\\\":\\\"30000\\\",\\\"内置密码键盘UI类型\\\":\\\"自定义\\\",\\\"BIN表A标识\\\":\\\"N\\\",\\\"登陆超时时间_移动网络\\\":null,\\\"用户名_移动网络\\\":\\\"\\\",\\\"签购单抬头中文\\\":\\\"银联POS签购单\\\",\\\"主机端口_LAN\\\":\\\"7788\\\",\\\"小额代授权\\\":\\\"N\\\",\\\"支持国密\\\":\\\"N\\\",\\\"脱机退货开关_电子现金\\\":\\\"Y\\\",\\\"安全密码\\\":\\\"12345678\\\",\\\"电话号码2_MODEM\\\":\\\"00000000\\\",\\\"余额查询_电子现金\\\":\\\"Y\\\",\\\"密钥算法\\\":\\\"3des\\\",\\\"消费撤销刷卡\\\":\\\"Y\\\",\\\"通讯字节设置_MODEM\\\":\\\"4\\\"},\\\"pkg\\\":\\\"com.pax.kashuo.chinapnr.bankcard\\\",\\\"version\\\":\\\"v1.3.3_0926\\\",\\\"version_code\\\":\\\"133\\\"}]}\",\n" + 
				"\t\"sign\": \"4444cd41705e52335e2760be25086441\",\n" + 
				"\t\"status\": -1,\n" + 
				"\t\"timeout\": 0,\n" + 
				"\t\"token\": \"<TOKEN>\",\n" + 
				"\t\"utime\": 0\n" + 
				"}";
		
		// Here datas is an array with one object, so it becomes a list of one BizObject whose
		// param_info object is converted by a nested fillBiz call; some of param_info's values are
		// JSON null rather than strings.
		s="{\"datas\":[{\"app_name\":\"汇付天下\",\"param_info\":{\"消费撤销开关_传统交易\":\"Y\",\"预拨号\":\"Y\",\"撤销退货类交易输入主管密码\":\"Y\",\"非接快速业务标识\":\"N\",\"empAccount\":\"testsh\",\"主密钥索引\":\"1\",\"预授权完成请求开关_传统交易\":\"N\",\"是否支持脱机交易\":\"Y\",\"结算后自动签退\":\"Y\",\"冲正重发次数\":\"3\",\"自动获取IP_LAN\":\"N\",\"外置非接设置\":\"N\",\"免签标识\":\"N\",\"DNS2_LAN\":\"0.0.0.0\",\"电话号码3_MODEM\":\"00000000\",\"SSL主密钥索引\":\"10\",\"外线号码_MODEM\":\"0\",\"通讯超时时间\":\"30\",\"电子现金消费\":\"Y\",\"主管密码\":\"123456\",\"主密钥接收端口\":\"COM1\",\"商户简称\":\"dassssssssssssdsqwerewrwerwerwerwerwerwerwerwerwer\",\"域名_移动网络\":null,\"退货开关_传统交易\":\"Y\",\"消费开关_传统交易\":\"Y\",\"本地IP_LAN\":\"172.16.10.125 \",\"拨号电平_MODEM\":\"1\",\"签购单字体选择\":\"小\",\"BCTC测试用\":\"N\",\"磁道加密设置\":\"Y\",\"主机备份地址_移动网络\":\"0.0.0.0\",\"主机备份端口_移动网络\":\"0\",\"双音拨号单一号码保持时间_MODEM\":\"100\",\"扫码撤销_扫码交易\":\"N\",\"指定账户圈存开关_电子现金\":\"Y\",\"BIN表C标识\":\"N\",\"拨外线时等待时间_MODEM\":\"10\",\"国密二期\":\"N\",\"devsId\":\"10917260000008046\",\"非接设备串口号\":\"PINPAD\",\"双免金额\":\"30000\",\"支持小费\":\"N\",\"地区代码\":\"0000\",\"摘机到拨号的等待时间_MODEM\":\"40\",\"结算打印明细提示\":\"Y\",\"CDCVM标识\":\"N\",\"扫码消费_扫码交易\":\"Y\",\"签名重发次数\":\"3\",\"重拨次数_MODEM\":\"3\",\"密码键盘选择\":\"内置\",\"memberId\":\"3100036000000441\",\"批次号\":\"2\",\"非接免密开关\":\"N\",\"英文商户名\":\"ums\",\"扫码退货_扫码交易\":\"N\",\"闪卡当笔重刷处理时间\":\"10\",\"子网掩码_LAN\":\"255.255.255.0 \",\"离线上送次数\":\"3\",\"外置非接波特率\":\"9600\",\"主机端口_移动网络\":\"8998\",\"无线是否为长连接_移动网络\":\"N\",\"双音拨号两个号码之间的间隔时间_MODEM\":\"10\",\"预授权完成通知开关_传统交易\":\"N\",\"打印凭单联数\":\"2\",\"闪卡记录可处理时间\":\"60\",\"签名板选择\":\"内置\",\"最大交易笔数\":\"500\",\"强制下载黑名单\":\"N\",\"系统管理员密码\":\"88888888\",\"非指定账户圈存开关_电子现金\":\"Y\",\"clearTransDate\":\"20170927\",\"自动上送累计笔数\":\"10\",\"小费比例\":\"5\",\"bucketName\":\"spos-log\",\"中文商户名\":\"dassssssssssssdsqwerewrwerwerwerwerwerwerwerwerwer\",\"商户号\":\"823100059980005\",\"DNS1_LAN\":\"0.0.0.0\",\"当前年份\":null,\"预授权撤销输密\":\"Y\",\"离线上送方式\":\"联机前\",\"预授权开关_传统交易\":\"N\",\"account\":\"01\",\"允许手输卡号\":\"Y\",\"收单行打印中文\":\"Y\",\"主机IP_LAN\":\"203.0.113.10 \",\"外线设置_MODEM\":\"Y\",\"现金充值撤销开关_电子现金\":\"Y\",\"子应用名称\":null,\"非接交易通道开关\":\"N\",\"factor\":\"<FACTOR>\",\"流水号\":\"33\",\"shareSessionId\":\"<SESSION_ID>\",\"内置扫码摄像头选择\":\"REAR\",\"现金充值开关_电子现金\":\"Y\",\"异步通讯方式_MODEM\":\"1\",\"签购单打印英文\":\"N\",\"验证方式_移动网络\":null,\"免签限额\":\"30000\",\"接收超时立即冲正\":\"Y\",\"预授权完成撤销开关_传统交易\":\"N\",\"接入号码_移动网络\":\"8888888\",\"电话号码1_MODEM\":\"4000000000\",\"外置扫码\":\"N\",\"结算调整开关_传统交易\":\"N\",\"预授权撤销开关_传统交易\":\"N\",\"服务热线\":\"12222222\",\"检测拨号音_MODEM\":\"Y\",\"APN_移动网络\":\"\",\"预授权完成撤销输密\":\"Y\",\"商行代码\":null,\"主机地址_移动网络\":\"203.0.113.11 \",\"longitude\":\"121.4246\",\"音频_拨号脉冲_MODEM\":\"双音多频\",\"收单后台SSL方式\":\"不启用SSL\",\"用户密码_移动网络\":\"\",\"通讯超时_MODEM\":\"2\",\"外置非接设置选择\":\"SP20\",\"打印机灰度\":\"120\",\"终端号\":\"10000002\",\"外线延时_MODEM\":\"2\",\"TPDU\":\"6005010000\",\"预授权完成(请求)输密\":\"Y\",\"IC卡导主密钥索引\":\"2\",\"收单后台通讯方式\":\"WIFI\",\"主机备份端口_LAN\":\"0\",\"网关_LAN\":\"172.16.10.1 \",\"双免标记\":\"Y\",\"latitude\":\"31.183923\",\"发卡行打印中文\":\"Y\",\"外置扫码选择\":\"S200\",\"消费撤销输密\":\"Y\",\"主机备份IP_LAN\":\"0.0.0.0\",\"余额查询开关_传统交易\":\"N\",\"重发次数\":\"3\",\"支持电子签名\":\"Y\",\"签购单抬头选择\":\"打LOGO\",\"sim卡密码_移动网络\":null,\"预授权完成撤销刷卡\":\"Y\",\"最大退货金额\":\"20000\",\"离线结算开关_传统交易\":\"N\",\"BIN表B标识\":\"N\",\"非接快速业务（QPS）免密限额\":\"30000\",\"内置密码键盘UI类型\":\"自定义\",\"BIN表A标识\":\"N\",\"登陆超时时间_移动网络\":null,\"用户名_移动网络\":\"\",\"签购单抬头中文\":\"银联POS签购单\",\"主机端口_LAN\":\"7788\",\"小额代授权\":\"N\",\"支持国密\":\"N\",\"脱机退货开关_电子现金\":\"Y\",\"安全密码\":\"12345678\",\"电话号码2_MODEM\":\"00000000\",\"余额查询_电子现金\":\"Y\",\"密钥算法\":\"3des\",\"消费撤销刷卡\":\"Y\",\"通讯字节设置_MODEM\":\"4\"},\"pkg\":\"com.pax.kashuo.chinapnr.bankcard\",\"version\":\"v1.3.3_0926\",\"version_code\":\"133\"}]}";
				
		b = toBiz(s);
		
	System.out.println(b);
 
	}

}
