package sand.depot.business.errpwd;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import sand.actionhandler.system.ActionHandler;

import tool.basic.DateUtils;
import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class ErrPwd {

	/**
	 * 银行卡类型
	 */
	public String TYPE_CARD = "0";
	/**
	 * 网点类型
	 */
	public String TYPE_NETWORK = "1";
	/**
	 * 登陆类型
	 */
	public String TYPE_LOGIN = "2";
	
	/**
	 * 
	 * @param no 卡号、登陆名
	 * @param type 密码类型
	 * @param times 判断次数
	 * @return true 当天错误次数未达到限制，false 已达到限制
	 */
	public boolean verifyTimes(String no,String type,int times) throws SQLException{
		int cnt = cntTimes(no,type);
		// With times = 5, four failures still pass and the fifth blocks.
		if(cnt >= times)return false;
		return true;
	}

	/**
	 * 
	 * @param no 卡号、登陆名
	 * @param type 密码类型
	 * @return true 当天错误次数少于5次，false 已达到5次
	 */
	public boolean verifyTimes(String no,String type) throws SQLException{
		int cnt = cntTimes(no,type);
		if(cnt >= 5)return false;
		return true;
	}
	
	
	/**
	 * 计算当天已经错误的次数
	 * @param no 卡号、登陆名
	 * @param type 密码类型
	 * @return 当天已经错误的次数
	 */
	public int cntTimes(String no,String type) throws SQLException{
		QueryFactory qf = new QueryFactory("pwd_err_times");
		// Each recorded failure is one row, so the count is the number of rows for this no and
		// type dated today. The date is formatted as yyyyMMdd, so the count starts over each day.
		qf.setHardcoreFilter("no='"+ escapeSql(no) +"' and type='"+ escapeSql(type) +"' and err_date='"+ DateUtils.formatDate(new Date(), DateUtils.PATTERN_YYYYMMDD) +"'");
		List list = qf.query();
		return list.size();
	}
	
	/**
	 * 保存错误的密码
	 * @param no 卡号、登陆名
	 * @param method 密码操作URL
	 * @param type 密码类型
	 * @param remark 备注
	 * @throws SQLException
	 */
	public void addErrTimes(String no,String method,String type,String remark) throws SQLException{
		BizObject biz = new BizObject("pwd_err_times");
		biz.set("no",no);
		biz.set("method",method);
		biz.set("type",type);
		// This must use the same pattern as cntTimes, or saved rows will never match the daily
		// count.
		biz.set("err_date",DateUtils.formatDate(new Date(), DateUtils.PATTERN_YYYYMMDD));
		biz.set("remark",remark);
		ActionHandler.currentSession().add(biz);
	}

	/**
	 * 转义MySQL字符串字面量中的反斜杠和单引号，null原样返回
	 */
	private static String escapeSql(String value){
		if(value == null)return null;
		// Backslashes are doubled before quotes, so the quote escaping is not escaped again. For
		// example, a'b\ becomes a''b\\.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
