/*
 * Builds document numbers from a caller's prefix, a two-digit-year date stamp and a zero-padded
 * serial. Serials come from one of three sources. The first is a Redis INCR counter keyed by
 * prefix and date. The second is a "billNo" table row keyed by bill type and date that stores the
 * next serial, read and then written back through a session. The third is the largest value
 * already stored in a target table's column, parsed and incremented. The padding helpers left-fill
 * serials with zeros to a fixed width and throw a RuntimeException when a serial is wider, and
 * caljiaoyan derives a single check digit from a serial's digits.
 */
package sand.depot.tool.system;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.util.RedisLock;

import redis.clients.jedis.Jedis;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.job.BaseJob;

import tool.cache.RedisCache;
import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public class BillNoGenerator 
{

	/** 将所有生成redis生成订单的标识 **/
	public static final String REDIS_SN_NEW_KEYS = ActionHandler.SERVERNAME+".redis.sn.new.keys";
	
	private static Logger logger = Logger.getLogger(BillNoGenerator.class);
	
	/** 年月日格式 */
	public static final String Format_YearMonthDate = "YYMMDD";
	
	/** 年月格式 */
	public static final String Format_YearMonth = "YYMM";

	/** 外包 **/
	public static final String manufacture_outsource = "TS";

	/** 氧化 **/
	public static final String manufacture_burn = "XP";


	/** QT **/
	public static final String manufacture_qt = "QT";

	/* 获取年月日期的订单号 */
	private static String getCurDateString ()
	{
		
		// Builds the six-character yymmdd stamp; for example month 3 and day 7 become "03" and
		// "07", appended after the last two digits of the year.
		String currYear = Calendar.getInstance().get(Calendar.YEAR) + "";
		
		// substring(2) keeps the last two digits of the four-digit year.
		currYear = currYear.substring(2);
		
		// Calendar.MONTH counts from 0, so 1 is added to get the usual month number.
		String currMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
		
		if (currMonth.length() < 2)
			currMonth = "0" + currMonth;
		
		String currDay = Calendar.getInstance().get(Calendar.DATE) + "";
		
		if (currDay.length() < 2)
			currDay = "0" + currDay;
		
		return currYear + currMonth + currDay;
	}//getCurDateString() end
	
	/**
	 * Two-digit year only; used by getYearFourBillNoByMySQL2, whose serials therefore run for a
	 * whole year.
	 */
	private static String getCurYearString ()
	{
		
		String currYear = Calendar.getInstance().get(Calendar.YEAR) + "";
		
		currYear = currYear.substring(2);
		
		return currYear;
	}
	
	/* 获取年月的订单号 */
	private static String getCurYearMonthString ()
	{
		// Four-character yymm stamp used by the year-month methods, so their serials restart each
		// month.
		String currYear = Calendar.getInstance().get(Calendar.YEAR) + "";
		
		currYear = currYear.substring(2);
		
		String currMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
		
		if (currMonth.length() < 2)
			currMonth = "0" + currMonth;
		
		return currYear+currMonth;
	}
	
	/**
	 * 年月日顺序号
	 * @param tableName
	 * @param columname
	 * @param beginIndex
	 * @param endIndex
	 * @param format
	 * @return
	 * @throws SQLException 
	 */
	public static String getYearMonthDateNoString2(String tableName,String columname,int beginIndex,int endIndex,String format) throws SQLException{
		
		// Computes the next serial from the rows already in tableName: rows whose column contains
		// the stamp are ordered descending on the substr expression, and the first row's
		// characters beginIndex-1 up to endIndex (Java indexes) are parsed and incremented. For
		// example, with beginIndex 7, endIndex 9 and a top value "240315041", substring(6,9) gives
		// "041", so the result is "240315" plus "042". The returned string is the stamp plus the
		// serial, with no prefix.
		String YMStr="";
		
		if(format.equals(Format_YearMonth)){
			YMStr=getCurYearMonthString();
		}else if(format.equals(Format_YearMonthDate)){
			YMStr=getCurDateString();
		}else{
			throw new ControllableException("格式字段只可以传入YYMMDD（年月日） ，YYMM（年月） 两种格式");
		}
		
		String serialNo = "";
		
		QueryFactory QF=new QueryFactory(tableName);
		QF.setHardcoreFilter(columname+" like '%"+YMStr+"%' and "+columname+" is not null");
		//查询出xxxx00111的"001".
		String orderby="substr("+columname+","+beginIndex+","+endIndex+") desc";
		
		QF.setOrderBy(orderby);
		//查询出最大一条
		List<BizObject> v=QF.query();
		if(v.size()>0){
			BizObject bj=v.get(0);
			// If the top row's column is empty, serialNo stays "" and new Integer("") throws a
			// NumberFormatException.
			if(!bj.getString(columname).equals("")){
				serialNo = bj.getString(columname).substring(beginIndex-1, endIndex);
			}
			serialNo = new Integer(serialNo).intValue() + 1 + "";
			// The serial fills positions beginIndex..endIndex, so it is padded to that width.
			serialNo=checkFormat(serialNo,endIndex-beginIndex+1);
			
		}else{
			// No matching rows starts the sequence at 1, padded to the same width, e.g. "001" for
			// a width of 3.
			serialNo="1";
			//如果不足指定格式，那就补全，再返回
			serialNo=checkFormat(serialNo,endIndex-beginIndex+1);
			
		}
		
		return YMStr+serialNo;
		
	}
	/**
	 * Same calculation as getYearMonthDateNoString2, but the filter also drops values starting
	 * with the XP or TS prefixes and values equal to "QT" exactly (that clause has no wildcard),
	 * so those numbering series do not affect this one.
	 */
	public static String getManuYearMonthDateNoString2(String tableName, String columname, int beginIndex, int endIndex, String format) throws SQLException
	{
		String YMStr="";
		if(format.equals(Format_YearMonth)){
			YMStr=getCurYearMonthString();
		}else if(format.equals(Format_YearMonthDate)){
			YMStr=getCurDateString();
		}else{
			throw new ControllableException("格式字段只可以传入YYMMDD（年月日） ，YYMM（年月） 两种格式");
		}
		
		String serialNo = "";
		
		QueryFactory qf = new QueryFactory(tableName);
		qf.setHardcoreFilter(columname+" like '%"+YMStr+"%' and "+columname+" is not null and " + columname + " not like '" + manufacture_burn + "%' and "+ columname+ " not like '" + manufacture_outsource  + "%' and " +columname+" not like '" + manufacture_qt + "'");		
		String orderby="substr("+columname+","+beginIndex+","+endIndex+") desc";
		
		qf.setOrderBy(orderby);
		List<BizObject> v=qf.query();

		if(v.size()>0){
			BizObject bj=v.get(0);
			if(!bj.getString(columname).equals("")){
				serialNo = bj.getString(columname).substring(beginIndex-1, endIndex);
			}
			serialNo = new Integer(serialNo).intValue() + 1 + "";
			serialNo=checkFormat(serialNo,endIndex-beginIndex+1);
			
		}else{
			serialNo="1";
			//如果不足指定格式，那就补全，再返回
			serialNo=checkFormat(serialNo,endIndex-beginIndex+1);
			
		}
		
		return YMStr+serialNo;
		
	}

	
	//TODO 应该抽取成一份。
	
	public static String getManuYearMonthDateNoString2(String prefix,String tableName, String columname, int beginIndex, int endIndex, String format) throws SQLException
	{
		// Matches values containing prefix followed by the stamp, but returns only stamp plus
		// serial; beginIndex and endIndex count from the start of the stored value, which includes
		// the prefix, so the caller must account for the prefix length.
		String YMStr="";
		if(format.equals(Format_YearMonth)){
			YMStr=getCurYearMonthString();
		}else if(format.equals(Format_YearMonthDate)){
			YMStr=getCurDateString();
		}else{
			throw new ControllableException("格式字段只可以传入YYMMDD（年月日） ，YYMM（年月） 两种格式");
		}
		
		String serialNo = "";
		
		QueryFactory qf = new QueryFactory(tableName);
		qf.setHardcoreFilter(columname+" like '%"+prefix+YMStr+"%' and "+columname+" is not null ");		
		String orderby="substr("+columname+","+beginIndex+","+endIndex+") desc";
		
		qf.setOrderBy(orderby);
		List<BizObject> v=qf.query();
		logger.info("这个好像不正确呀"+qf.getSql());

		if(v.size()>0){
			BizObject bj=v.get(0);
			if(!bj.getString(columname).equals("")){
				serialNo = bj.getString(columname).substring(beginIndex-1, endIndex);
			}
			serialNo = new Integer(serialNo).intValue() + 1 + "";
			serialNo=checkFormat(serialNo,endIndex-beginIndex+1);
			
		}else{
			serialNo="1";
			//如果不足指定格式，那就补全，再返回
			serialNo=checkFormat(serialNo,endIndex-beginIndex+1);
			
		}
		
		return YMStr+serialNo;
		
	}
	
	/**
	 * 不足指定位补0
	 * @param no
	 * @param k
	 * @return
	 */
	private static String checkFormat(String no,int k){
		// Left-pads with zeros to exactly k characters; "42" with k 4 runs the loop twice and
		// gives "0042", while a value already k long passes through unchanged.
		if(no.length()>k){
			// A serial that has grown wider than k is rejected rather than truncated, so the
			// caller gets a RuntimeException once a series runs past its width.
			throw new RuntimeException("serialNo size overflow : "+no+" > "+k);
		}
		
		String str="";
		for(int i=0;i<=k-no.length()-1;i++){
			str=str.concat("0");
		}
		no=str+no;
		logger.info("return billno: "+no);
		return no;
	}
	
	/* 获取指定长度的订单号 */
	/**
	 * 
	 * @param prefix 
	 * @param len 
	 * @return
	 */
	public static String getFlowNo2(String prefix, int len)
	{
		// Uses the Redis counter with the fixed date "000000", so this series never restarts by
		// date and grows across days.
		String billType = prefix;
		return billType + getRedisFlowNo(prefix,null, len);
	}
	
	/* 获取指定长度的订单号 */
	/**
	 * 
	 * @param prefix 
	 * @param len 
	 * @param jiaoyan 是否追加校验码
	 * @return
	 */
	public static String getFlowNo2(String prefix, int len, boolean jiaoyan) throws SQLException
	{
		// Reads the billNo row for this type with dateString "000000", returns the serial stored
		// there and writes back that value plus one. With no row, the first number returned is "1"
		// padded to len and the new row stores 2. A SQLException is logged and rethrown, so no
		// number is returned when the read or write fails.
		String billType = prefix;
		
		String serialNo = "";
		String newSerialNo = "";
		
		BizObject billNo = new BizObject ("billNo");
		QueryFactory serialQF = new QueryFactory (billNo);
		billNo.set ("billType", billType);
		billNo.set ("dateString", "000000");
		
		List v = new ArrayList ();			
		try 
		{
			v = serialQF.query (billNo);				
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				serialNo = billNo.getString ("serialNo");
			}
			else	//说明数据库中找不到billNo记录
			{
				serialNo = checkFormat ("1", len);
			}
			
			// The stored value is the returned one plus one, padded to len, so the next call
			// returns it directly without recomputing.
			newSerialNo = new Integer(serialNo).intValue() + 1 + "";
			newSerialNo = checkFormat(newSerialNo,len);
			billNo.set ("serialNo", newSerialNo);
			// v.size() tells whether a row was found: none found means the row is added, otherwise
			// the fetched row is updated in place.
			if (v.size() == 0)
			{
				BaseJob.currentSession().add (billNo);
			}
			else
			{
				BaseJob.currentSession().update (billNo);
			}
						
		} 
		catch (SQLException e) 
		{
			e.printStackTrace ();
			logger.error(JDO.getStackTrace(e) );
			throw e;
		}
		// When requested, one check digit is appended. The serial's digits are copied in reverse
		// so that ret[0] is its last digit, which caljiaoyan weights by 2.
		if(jiaoyan){
			//校验码生成操作
			
			int lenth=serialNo.length();
			int[] ret=new int[lenth];
			for (int i = 0; i < serialNo.length(); i++) {
				String a = serialNo.substring(i, i + 1);
				ret[lenth-1-i]=Integer.parseInt(a);
			}
			int o=caljiaoyan(ret);
			
			return billType + serialNo+o;
		}
		return billType + serialNo;
	}
	
	/**
	 * Looks up the billNo row for the type and date string. With no row, it adds one carrying only
	 * those two fields and returns "1" padded to len. A SQLException is printed and the padded
	 * default is returned.
	 */
	private static String getDbFlowNo(String billType,String datestr, int len) {
		BizObject billNo = new BizObject ("billNo");
		QueryFactory serialQF = new QueryFactory (billNo);
		billNo.set ("billType", billType);
		billNo.set ("dateString", datestr);
		BizObject thebillNo = null ;
		
		String serialNo = checkFormat ("1", len);					
		try {
			thebillNo = serialQF.getOne(billNo);				
			if (thebillNo != null) {
				serialNo = thebillNo.getString ("serialNo");
				if(StringUtils.isBlank(serialNo)){
					thebillNo.set ("serialNo", serialNo);
					logger.info("update......"+thebillNo);
					BaseJob.currentSession().update(thebillNo);
				}
							
			}else{
				logger.info("add .........."+billNo);//插入第一笔
				BaseJob.currentSession().add (billNo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return serialNo;
		
	}
	
	/**
	 * 
	 * @param prefix
	 * @param datestr
	 * @param len
	 * @return
	 */
	public static String getRedisFlowNo(String prefix, String datestr,  int len) {
		// Redis INCR is atomic and creates a missing key at 1, so concurrent callers in any
		// process sharing this Redis each get a distinct value. The key has the form
		// "billno.<prefix>.<date>", and a blank date falls back to "000000", giving one undated
		// counter per prefix.
		Jedis jedis = RedisCache.getInstance().getJedis();
		if (StringUtils.isBlank(datestr)) {
			datestr = "000000";
		}
		try {
			String key = "billno." + prefix + "." + datestr;
			if (!jedis.exists(key)) {
				//将新key放入特定SET中
				jedis.sadd(REDIS_SN_NEW_KEYS, new String[]{key});
			}
			Long l = jedis.incr(key);
			// checkFormat throws once the counter exceeds len digits (for len 4, the 10000th
			// call), and the counter has already been incremented by then.
			return checkFormat(l+"", len);
		} finally {
			if(jedis!= null) jedis.close();
		}    
    }
	
	//根据单号计算校验码
	public static int calXiaoYanMa(String serialNo){
		int lenth=serialNo.length();
		int[] ret=new int[lenth];
		for (int i = 0; i < serialNo.length(); i++) {
			String a = serialNo.substring(i, i + 1);
			ret[lenth-1-i]=Integer.parseInt(a);
		}
		int o=caljiaoyan(ret);
		return o;
	}
	
	/* 获取指定长度的订单号 */
	/**
	 * @param billType 
	 * @param len 
	 * @return
	 */
	public synchronized static String getSerialNo2(String billType, int len) 
	{
		// Both methods are static synchronized on the class, so the nested call re-enters the same
		// lock, and calls share one lock with getSerialNo and getBillNo3.
		return getSerialNo3(billType, len, ActionHandler.currentSession());

	}
	
	static BillNoGenerator _bng=null;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; the
	 * check-then-assign is not synchronized.
	 */
	public static BillNoGenerator getInstance(){
		if(_bng==null)
			_bng=new BillNoGenerator();
		return _bng;
	}
	
	/**
	 * getSerialNo sets this to 0 after every database write and increments it just before
	 * returning, so the value it logs is always 0.
	 */
	static int click=0;
	
	/* 获取指定长度的订单号 */
	/**
	 * @param billType 
	 * @param len 
	 * @return
	 * @throws SQLException 
	 */
	public static synchronized String getSerialNo(String billType,int len) throws SQLException {	
		
		// The billNoMap entry holds the next serial to hand out, keyed by type and date. The
		// database row gets that next serial on every call, so after a restart numbering goes on
		// from there and no issued serial is handed out again.
		String serialNo = "";
		String newSerialNo = "";
		
		// The key includes today's yymmdd, so the first call on a new day misses the map and reads
		// or creates that day's row. A row with a blank serial, or no row at all, starts at
		// "0001". For example, a stored "0007" with len 4 returns "0007" and records "8" both in
		// the map and in the row.
		String curdate = getCurDateString ();
		String key = billType + "."+curdate;
	
		serialNo = Global.billNoMap.get(key);
		
		if(StringUtils.isBlank(serialNo)){//如果没有，再去数据库里面查找
		
		BizObject billNo = new BizObject ("billNo");
		QueryFactory serialQF = new QueryFactory (billNo);
		billNo.set ("billType", billType);
		billNo.set ("dateString",curdate);
		
		BizObject thebillNo =  serialQF.getOne (billNo);
		
		if (thebillNo != null)
		{
			serialNo = thebillNo.getString ("serialNo");
			if(StringUtils.isBlank(serialNo)){//判断是否存在这么个序号
				serialNo = "0001";//开始从1累加
				 thebillNo.set ("serialNo", serialNo);
				 logger.info("update......"+thebillNo);
				BaseJob.currentSession().update (thebillNo);
			}
			
			}
		else	//说明数据库中找不到billNo记录
		{
			serialNo = "0001";//开始从1累加				
			billNo.set ("serialNo", serialNo);
			logger.info("add .........."+billNo);
			BaseJob.currentSession().add (billNo);
		}
		
		}
				
		// The next value is kept unpadded both in the map and in the row; it is padded only when
		// it is handed out later.
		newSerialNo = new Integer(serialNo).intValue() + 1 + "";
		serialNo = checkFormat (serialNo, len);
		
		Global.billNoMap.put(key, newSerialNo);
		//每次取号都把下一个单号存到数据库中，重启后不会重复发号
		{
			// The row is fetched again because the first lookup runs only on a cache miss; its id
			// is needed so that the update hits the existing row instead of adding a duplicate.
			BizObject billNo = new BizObject ("billNo");
			QueryFactory serialQF = new QueryFactory (billNo);
			billNo.set ("billType", billType);
			billNo.set ("dateString",curdate);
			
			BizObject thebillNo =  serialQF.getOne (billNo);
			
			billNo.set ("serialNo", newSerialNo);
			if (thebillNo != null){
				billNo.setID(thebillNo.getId());//要定义id 更新 语句才会对应where 
				logger.info("update "+billNo);
				BaseJob.currentSession().update (billNo);
			}else{
				logger.info("add "+billNo);
				BaseJob.currentSession().add (billNo);
			}
			
			click=0;
		}

		logger.info("return serial : " + serialNo);
		logger.info("click is "+click);
		click++;
		return serialNo;
	}

	/* 获取指定长度的订单号 */ 
	/**
	 * @param billType 
	 * @param len 
	 * @param jdo 
	 * @return
	 */
	public static synchronized String getSerialNo3(String billType, int len, JDO jdo) 
	{
		// Works on the billNo row for the type and today's yymmdd. It returns the stored serial
		// padded to len and writes back the next value padded to len, through the given jdo. With
		// no row and len 6, it returns "000001" and adds a row holding "000002". A SQLException is
		// logged and not rethrown, so the serial computed up to that point is still returned.
		logger.info("jdo is "+jdo);
		String serialNo = "";
		String newSerialNo = "";
		
		BizObject billNo = new BizObject ("billNo");
		QueryFactory serialQF = new QueryFactory (billNo);
		billNo.set ("billType", billType);
		billNo.set ("dateString", getCurDateString ());
		
		List v = new ArrayList ();			
		String defaultSerial = "";
		for(int i=0;i<len;i++){
			defaultSerial += "0";
		}
		try 
		{
			v = serialQF.query (billNo);
			logger.info("v size is "+v.size());
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				serialNo = billNo.getString ("serialNo");
			}
			else	//说明数据库中找不到billNo记录
			{
				// An empty result and a blank stored serial both start from "0001". The stored
				// next value is padded to len, as the returned one is.
				serialNo = "0001";				
			}
			
			if(serialNo.equals("")){
				serialNo = "0001";
			}
			
			// The stored serial must be numeric; any non-digit text makes new Integer throw a
			// NumberFormatException, which is not caught here.
			newSerialNo = new Integer(serialNo).intValue() + 1 + "";
			serialNo = checkFormat(serialNo, len);
			newSerialNo = checkFormat(newSerialNo, len);
			
			billNo.set ("serialNo", newSerialNo);
			logger.info("new serial no is "+newSerialNo);
			if (v.size() == 0)
			 {
				logger.info("add .....");
				jdo.add(billNo);
			 }
			else
			{
				logger.info("update .....");
				jdo.update(billNo);
			}	
						
		} 
		catch (SQLException e) 
		{
			e.printStackTrace ();
			logger.error("", e);
		}

		logger.info("return serial : " + serialNo);
		return serialNo;
	}
	
	/* 获取指定长度的订单号 */
	/**
	 * @param prefix 
	 * @param i 
	 * @return
	 * @throws SQLException 
	 */
	public synchronized static String getBillNo3(String prefix, int i) throws SQLException
	{
		// Prefix, then today's yymmdd, then a database-backed serial of width i from getSerialNo3.
		String billType = prefix;
		String serialNo = getSerialNo2(billType, i);
		
		return billType + getCurDateString()+ serialNo;
	}
	
	/* 获取指定长度的订单号 */
	/**
	 * 
	 * @param prefix 
	 * @param i 
	 * @return
	 * @throws SQLException 
	 */
	public static String getBillNo(String prefix, int i) throws SQLException
	{
		// Daily Redis series: the date is part of the counter key, so each prefix restarts at 1
		// each day. For example, the third call of the day for prefix "PO" with i 4 returns "PO",
		// the stamp, and "0003".
		String billType = prefix;
		String datestr = getCurDateString();
		String serialNo = getRedisFlowNo(billType,datestr,i);
		
		return billType + datestr+ serialNo;
	}
	
	/**
	 * Same as getBillNo(prefix, 4): the 10000th number of a day for one prefix throws from
	 * checkFormat.
	 */
	public static String getBillNo(String prefix) throws SQLException {
		String billType = prefix;
		String datestr = getCurDateString();
		String serialNo = getRedisFlowNo(billType,datestr,4);
		
		return billType + datestr+ serialNo;
	}
	
	/* 获取4位的订单号 */
	public static String getBillNo2(String prefix) throws SQLException
	{
		// Uses the in-memory-map series from getSerialNo with width 4, so it does not share
		// numbers with the Redis-based getBillNo.
		String billType = prefix;
		String serialNo = getSerialNo(billType, 4);
		return billType + getCurDateString() + serialNo;
	}
	
	/* 获取年月格式的的订单号 */
	public static String getYearMonthBillNo2(String prefix,String tableName,String param)
	{
		String billType = prefix;
		String serialNo = "";
		
		BizObject billNo = new BizObject (tableName);
		// Only values starting with prefix plus the current yymm are considered, and the first row
		// of the result, in the order given by the third argument, is taken as the latest number.
		QueryFactory serialQF = new QueryFactory ("select * from "+tableName+" where "+param+" like '"+prefix+getCurYearMonthString()+"%'", "select * from "+tableName+" where "+param+" like '"+prefix+getCurYearMonthString()+"%'", param+" desc");
		List v = new ArrayList ();			
		try 
		{
			v = serialQF.query ();
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				if(!billNo.getString(param).equals("")){
					// Only the last two characters are treated as the serial, so the 100th number
					// in a month overflows checkTwoFormat. The LIKE matches this month's numbers
					// only, so each month starts again from 01.
					serialNo = Integer.parseInt(billNo.getString(param).substring(billNo.getString(param).length()-2,billNo.getString(param).length()))+1 + "";
				}else{
					serialNo = "01";
				}
			}
			else	//说明数据库中找不到billNo记录
			{
				serialNo = "01";				
			}
			serialNo = checkTwoFormat (serialNo);
						
		} catch (Exception e) 
		{
			e.printStackTrace ();
			// Any failure, including a NumberFormatException from a non-numeric tail and the
			// RuntimeException from checkTwoFormat on overflow, is rethrown as a
			// ControllableException carrying the original message.
			throw new ControllableException(e.getMessage());
		}

		return billType + getCurYearMonthString() + serialNo;
	}
	public static String getYearMonthTwoBillNo2(String prefix, String tableName, String param) {
		return getYearMonthTwoBillNo2(prefix, tableName, param, null);
	}
	/**
	 * Two-digit monthly serial. The newest number is taken from the string-descending order of the
	 * column, the last two characters are parsed and then incremented. A caller-supplied
	 * connection is used when it is non-null, and the shared query path is used otherwise. For
	 * example, a top value ending in "12" gives "13".
	 */
	public static String getYearMonthTwoBillNo2(String prefix, String tableName, String param, Connection con){
		String billType = prefix;
		String serialNo = "";
		
		String dates = getCurYearMonthString();
		String str = prefix+dates;
		
		BizObject billNo = new BizObject (tableName);
		String sql = "select * from "+tableName+" where "+param+" like '"+str+"%' order by "+param+" desc";
		List v = Collections.EMPTY_LIST;			
		try 
		{
			if(con != null) {
				v = QueryFactory.executeQuerySQL(sql, con);
			} else {
				v = QueryFactory.executeQuerySQL(sql);
			}
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				if(!billNo.getString(param).equals("")){
					serialNo = Integer.parseInt(billNo.getString(param).substring(billNo.getString(param).length()-2,billNo.getString(param).length()))+1 + "";
				}else{
					serialNo = "01";
				}
			}
			else	//说明数据库中找不到billNo记录
			{
				serialNo = "01";				
			}
			serialNo = checkTwoFormat (serialNo);
						
		} catch (Exception e) 
		{
			e.printStackTrace ();
			throw new ControllableException(e.getMessage());
		}

		return billType + dates + serialNo;
	}
	
	public static String getYearMonthFourBillNo2(String prefix, String tableName, String param) {
		return getYearMonthFourBillNo2(prefix, tableName, param, null);
	}
	/**
	 * Four-digit monthly serial. The four '_' wildcards match exactly four characters after prefix
	 * plus yymm, so values of any other length are ignored. The 10000th number in a month fails in
	 * checkFormat, and that failure is rethrown as a ControllableException.
	 */
	public static String getYearMonthFourBillNo2(String prefix, String tableName, String param, Connection con){
		String billType = prefix;
		String serialNo = "";
		
		String dates = getCurYearMonthString();
		String str = prefix+dates;
		
		BizObject billNo = new BizObject (tableName);
		String sql = "select * from "+tableName+" where "+param+" like '"+str+"____' order by "+param+" desc";
		System.out.println("sql is "+sql);
		List v = Collections.EMPTY_LIST;			
		try 
		{
			if(con != null) {
				v = QueryFactory.executeQuerySQL(sql, con);
			} else {
				v = QueryFactory.executeQuerySQL(sql);
			}
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				if(!billNo.getString(param).equals("")){
					serialNo = Integer.parseInt(billNo.getString(param).substring(billNo.getString(param).length()-4,billNo.getString(param).length()))+1 + "";
				}else{
					serialNo = "0001";
				}
			}
			else	//说明数据库中找不到billNo记录
			{
				serialNo = "0001";				
			}
			serialNo = checkFormat (serialNo);
						
		} catch (Exception e) 
		{
			e.printStackTrace ();
			throw new ControllableException(e.getMessage());
		}

		return billType + dates + serialNo;
	}
	
	/**
	 * MySql专用年号取得流水号，按7位算
	 * @param prefix
	 * @param tableName
	 * @param param
	 * @param con
	 * @return
	 */
	public static String getYearFourBillNoByMySQL2(String prefix, String tableName, String param, Connection con) {
		// Seven-digit yearly serial: the seven '_' wildcards fix the length, and rows whose
		// createdate falls before the cutoff in the query are skipped. DATE_FORMAT is MySQL
		// syntax, and the table needs a createdate column. The serial restarts each year because
		// the two-digit year is part of the LIKE pattern.
		String billType = prefix;
		String serialNo = "";
		
		String dates = getCurYearString();
		String str = prefix+dates;
		
		BizObject billNo = new BizObject (tableName);
		String sql = "select * from "+tableName+" where "+param+" like '"+str+"_______' and DATE_FORMAT(createdate,'%Y-%m-%d')>='2010-06-01' order by "+param+" desc";
		
		System.out.println("sql is "+sql);
		List v = Collections.EMPTY_LIST;			
		try {
			if(con != null) {
				v = QueryFactory.executeQuerySQL(sql, con);
			} else {
				v = QueryFactory.executeQuerySQL(sql);
			}
			if (v.size() > 0) {
				billNo = (BizObject) v.get (0);
				if(!billNo.getString(param).equals("")){
					serialNo = Integer.parseInt(billNo.getString(param).substring(billNo.getString(param).length()-7,billNo.getString(param).length()))+1 + "";
				}else{
					serialNo = "0000001";
				}
			} else {	//说明数据库中找不到billNo记录
				serialNo = "0000001";				
			}
			serialNo = checkNewFormat(serialNo);
						
		} catch (Exception e) {
			e.printStackTrace ();
			throw new ControllableException(e.getMessage());
		}

		return billType + dates + serialNo;	
	}
	
	
	/* 获取年月日格式的订单号 */
	public static String getDateBillNo2(String prefix, String tableName, String param, Connection con)
	{
		String billType = prefix;
		String serialNo = "";
		
		String dates = getCurDateString();
		String str = prefix+dates;
		
		// tableName may be schema-qualified; with a dot, the second token is used as the BizObject
		// name while the SQL keeps the full name. For example, "depot.bom" queries depot.bom but
		// builds a "bom" object.
		StringTokenizer stk = new StringTokenizer(tableName,".");
		
		
		String realtableName=tableName;
		if ( stk.countTokens()>1)
		{
			stk.nextToken();
			realtableName=stk.nextToken();
		}
		
		BizObject billNo = new BizObject (realtableName);
		String sql = "select * from "+tableName+" where "+param+" like '"+str+"%' order by "+param+" desc";
		List v = Collections.EMPTY_LIST;			
		try 
		{
			if(con != null) {
				v = QueryFactory.executeQuerySQL(sql, con);
			} else {
				v = QueryFactory.executeQuerySQL(sql);
			}
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				if(!billNo.getString(param).equals("")){
					// The LIKE pattern does not fix the length, so the last four characters of
					// whichever value sorts highest as a string are taken as the day's latest
					// serial.
					serialNo = Integer.parseInt(billNo.getString(param).substring(billNo.getString(param).length()-4,billNo.getString(param).length()))+1 + "";
				}else{
					serialNo = "0001";
				}
			}
			else	//说明数据库中找不到billNo记录
			{
				serialNo = "0001";				
			}
			serialNo = checkFormat (serialNo);
						
		} catch (Exception e) 
		{
			e.printStackTrace ();
			throw new ControllableException(e.getMessage());
		}

		return billType + dates + serialNo;
	}
	public static String getDateBillNo2(String prefix, String tableName, String param) {
		return getDateBillNo2(prefix, tableName, param, null);
	}
	
	/* 获取订单流水号 */
	public static String getOrderNo2(String batchNo)
	{
		// The series is keyed by the fixed type "qgd" and by batchNo. A null batch is refused
		// outright, and an empty batch is looked up with a null batchNo field. The result is the
		// type, the batch text and the current 4-digit serial, while the row stores the next
		// value: a stored "0041" returns "...0041" and writes "0042". Errors are logged and
		// swallowed, and whatever serial was computed is still returned.
		String billType = "qgd";
		String serialNo = "";
		String newSerialNo = "";
		if (batchNo == null) throw new RuntimeException("batchNo is null!!");
		BizObject billNo = new BizObject ("billNo");
		QueryFactory serialQF = new QueryFactory (billNo);
		billNo.set ("billType", billType);
		if (batchNo.equals("")) billNo.set ("batchNo", null);
		else billNo.set ("batchNo", batchNo);
		
		List v = new ArrayList ();			
		
		
		try 
		{
			v = serialQF.query (billNo);				
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				serialNo = billNo.getString ("serialNo");
			}
			else	//说明数据库中找不到billNo记录
			{
				serialNo = "0001";				
			}
			
			newSerialNo = new Integer(serialNo).intValue() + 1 + "";
			serialNo = checkFormat (serialNo);
			
			newSerialNo = checkFormat(newSerialNo);
			
			
			billNo.set ("serialNo", newSerialNo);
			if (v.size() == 0)
			 {
				ActionHandler.currentSession().add (billNo);
			 }
			else
			{
				ActionHandler.currentSession().update (billNo);
			}
			
			
						
		} 
		catch (Exception e) 
		{
			e.printStackTrace ();
			logger.error(JDO.getStackTrace(e) );
		}
		
		return billType + batchNo + serialNo;

	}
	
	/**
	 * Pads to two characters, so "7" becomes "07"; "100" is refused with a RuntimeException.
	 */
	private static String checkTwoFormat(String no){
		if(no.length()>2){
			throw new RuntimeException("serialNo size overflow");
		}
		int len=no.length();
		for(int i=len;i<2;i++){
			no="0"+no;
		}
		return no;
		
	}
	
	/**
	 * Fixed-width-4 variant: "9999" incremented to "10000" throws here.
	 */
	private static String checkFormat(String no){
		if(no.length()>4){
			throw new RuntimeException("serialNo size overflow");
		}
		int len=no.length();
		for(int i=len;i<4;i++){
			no="0"+no;
		}
		return no;
		
	}
	
	/**
	 * 不足7位补0
	 * @param no
	 * @return
	 */
	private static String checkNewFormat(String no){
		// Fixed-width-7 variant used for yearly MySQL serials; values above 9999999 throw.
		if(no.length()>7){
			throw new RuntimeException("serialNo size overflow");
		}
		int len=no.length();
		for(int i=len;i<7;i++){
			no="0"+no;
		}
		return no;
	}

	/**
	 * Like getOrderNo2, but the row is keyed by prefix and the four-character mmdd, and the
	 * returned number is prefix plus mmdd plus 4-digit serial. The key has no year, so the same
	 * month and day in different years share one row. Failures are logged and not rethrown.
	 */
	public static String getTuikuBatch2(String prefix)
	{
		String billType = prefix;
		String serialNo = "";
		String newSerialNo = "";
		
		BizObject billNo = new BizObject ("billNo");
		QueryFactory serialQF = new QueryFactory (billNo);
		billNo.set ("billType", billType);
		billNo.set ("dateString", getBatchCurDateString ());
		
		List v = new ArrayList ();			
		
		
		try 
		{
			v = serialQF.query (billNo);				
			if (v.size() > 0)
			{
				billNo = (BizObject) v.get (0);
				serialNo = billNo.getString ("serialNo");
			}
			else	//说明数据库中找不到billNo记录
			{
				serialNo = "0001";				
			}
			newSerialNo = new Integer(serialNo).intValue() + 1 + "";
			serialNo = checkFormat (serialNo);
			
			newSerialNo = checkFormat(newSerialNo);
			
			
			billNo.set ("serialNo", newSerialNo);
			if (v.size() == 0)
			 {
				ActionHandler.currentSession().add (billNo);
			 }
			else
			{
				ActionHandler.currentSession().update (billNo);
			}
			
						
		} 
		catch (Exception e) 
		{
			e.printStackTrace ();
			logger.error(JDO.getStackTrace(e) );
		}
		
		return billType + getBatchCurDateString () + serialNo;
	}
	
	/**
	 * Returns month and day only ("0307" for month 3, day 7); the year computed above does not
	 * appear in the result.
	 */
	private static String  getBatchCurDateString ()
	{
		String currYear = Calendar.getInstance().get(Calendar.YEAR) + "";
		
		currYear = currYear.substring(2);
		
		String currMonth = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "";
		
		if (currMonth.length() < 2)
			currMonth = "0" + currMonth;
		
		String currDay = Calendar.getInstance().get(Calendar.DATE) + "";
		
		if (currDay.length() < 2)
			currDay = "0" + currDay;
		
		return currMonth + currDay;
	}//getBatchCurDateString() end
	
	/**
	 * 测试方法，无用
	 */

	public static void main2(String[] args) 
	{
		// With no dot in the name, StringTokenizer yields one token, so the branch is skipped and
		// only the parsed "01", printed as 1, is output.
		String tableName="1111222333";
		StringTokenizer stk=new StringTokenizer(tableName,".");
		String realtableName=tableName;
		
		if ( stk.countTokens()>1)
		{
			stk.nextToken();
			System.out.println("tableName="+realtableName);
			realtableName=stk.nextToken();
			System.out.println("realtableName="+realtableName);
		}
		
		System.out.println(Integer.parseInt("01"));

	}
	
	/**
	 * Prints one value each from two undated Redis counters, padded to widths 5 and 7.
	 */
	public static void sayhello(){
		System.out.println(getRedisFlowNo("uid",null, 5));
		System.out.println(getRedisFlowNo("XBDe",null, 7));
	}
	
	public static void main(String[] args) {
		Global.redis_ip = "192.168.1.231";
		// Pool size is twice the processor count, and 120 tasks each call sayhello, so the Redis
		// counters are hit concurrently; each call still gets its own INCR value.
		ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*2); 
		new RedisLock("100"); 
		for(int i=0;i<120;i++) {
			executorService.execute(new Runnable(){
				@Override
				public void run(){
					BillNoGenerator.sayhello();
				}
			});
		}
	}
	
	
	/**
	 * Weights alternate 2, 1, 2 and so on, starting with s[0]. A product above 10 adds 1 plus the
	 * product minus 10 (for example 12 adds 3), and any other product is added as it is. The
	 * result is 10 minus ret mod 10, or 0 when that remainder is 0. For serial "0042", s is
	 * [2,4,0,0], so 4+4+0+0 gives 8 and the check digit is 2.
	 */
	private static int caljiaoyan(int[] s){
		int ret=0;
		int x=2;
		for(int i:s){
			if(i*x>10){
				ret=ret+1+i*x-10;
	        }else {
	        	ret=ret+i*x;
	        }
			if(x==2)x=1;else if(x==1)x=2;
		}
     	// y is always between 0 and 9, so the returned check digit is a single digit from 0 to 9.
     	int y=ret%10;

          System.out.println(ret);
          System.out.println(y);
          if(y>0)
        return 10-y;
          else return y;
	}
	
	public static String getBomNo(String materialid) throws SQLException {
		String bomno = "";
		logger.info("getBomNo materialid : " + materialid);
		BizObject m = new BizObject();
		// 转义单引号，防止SQL注入
		String safeMaterialid = StringUtils.replace(materialid, "'", "''");
		String sql = "select * from depot.bom b where (b.enabled='1' or b.enabled is null) and b.materialid='" + safeMaterialid + "'";
		
		List<BizObject> list = QueryFactory.executeQuerySQL(sql);
		// The suffix is three digits: the largest existing bom number for this material plus one,
		// or "000" when the query returns no rows.
		String no = getNo(list,3);
		bomno = m.getString("coding") + "_" + no;
		logger.info("==>> bomno : " + bomno);
		return bomno;
	}
	
	/**
	 * 按最大bomno自加
	 * @param list
	 * @param site
	 * @return
	 */
	private static String getNo(List<BizObject> list,int site) {
		// Prepending twelve zeros and keeping the last site characters pads short numbers and
		// keeps only the low digits of long ones: 8 with site 3 gives "008", and 1234 gives "234".
		String no = "000000000000" + getMaxNum(list);
		return no.substring(no.length()-site);
	}
	
	/**
	 * 取现有bom中bomno 最大
	 * @param list
	 * @return
	 */
	private static int getMaxNum(List<BizObject> list) {
		// Parses the decimal text after the first "_" of each bomno. Values with no "_" after the
		// first character are skipped, and non-numeric text after "_" throws a
		// NumberFormatException. A non-empty list returns the maximum plus one, even if no value
		// parsed, in which case it is 1. A null or empty list returns 0. For example, "X_002" and
		// "X_010" give 11.
		int m = 0;
		int site = 0;
		if(list != null && !list.isEmpty()) {
			for(BizObject o : list) {
				String bomno = o.getString("bomno");
				if(bomno.indexOf("_") > 0) {
					site = bomno.indexOf("_") + 1;
					int no = Integer.parseInt(bomno.substring(site),10);
					logger.info("==>> bomno :" + bomno + "  no : " + no);
					if(no > m) {
						m = no;
					}
				}
			}
			return m + 1;
		}
		return m;
	}
}
