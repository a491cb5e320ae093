/*
 * Answers calendar questions from the holiday table: whether a date is a holiday, which rows fall
 * in a date range, and which valid day lies n valid days before or after a date. Each method
 * builds a QueryFactory on holiday, sets a text filter on the dates column and, where order
 * matters, an ordering, then reads the returned BizObject rows. The counting methods consider only
 * rows whose is_holiday is not '1', so the table's rows decide which days count.
 */
package tool.basic.service.impl;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import sand.depot.tool.system.ErrorException;

import tool.basic.BasicContext;
import tool.basic.DateUtils;
import tool.basic.service.HolidayService;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

public class HolidayServiceImpl implements HolidayService{
	@Override
	public boolean isHoliday(Date date) throws SQLException {
		// 1、构建查询实例
        QueryFactory qf = new QueryFactory("holiday");
        qf.setHardcoreFilter("dates='"+DateUtils.formatDate(date, DateUtils.PATTERN_YYYYMMDD)+"'");
        List<BizObject> list = qf.query();
        //因一个日期可能有多个名称，所以判断在日期当中是否生成“否”节假日
        for (BizObject biz : list) {
        	// One row flagged HOLIDAY_IS_HOLIDAY_NO makes the date a working day, while a date
        	// with no rows at all falls through the loop and counts as a holiday.
        	if(biz.getString("is_holiday").equals(BasicContext.HOLIDAY_IS_HOLIDAY_NO)){
        		return false;
        	}
        }
        return true;
	}
	@Override
	public List<BizObject> getDates(String start_date, String end_date)
			throws SQLException, ParseException {
		// 1、构建查询实例
        QueryFactory qf = new QueryFactory("holiday");
        // Both bounds are inclusive, and the rows come back in ascending date order.
        qf.setHardcoreFilter("dates>='"+DateUtils.formatDate(start_date, DateUtils.PATTERN_YYYYMMDD)+"' and " +
        					 "dates<='"+DateUtils.formatDate(end_date, DateUtils.PATTERN_YYYYMMDD)+"'");
        qf.setOrderBy("dates");
        return qf.query();
	}
	/**
	 * 获取date几个有效日期前的有效日期
	 * @param date
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public String getBeforeDate(Date date,int n) throws SQLException{
		 // 1、构建查询实例
        QueryFactory qf = new QueryFactory("holiday");
        // Rows are sorted descending, so n counts back from date (date itself when it is valid).
        qf.setHardcoreFilter("is_holiday!='1' and " +
        					 "to_char(dates,'yyyy-MM-dd')<='"+DateUtils.formatDate(date, DateUtils.PATTERN_YYYYMMDD)+"'");
        
        qf.setOrderBy("dates desc");
        List<BizObject> list = qf.query();
        // n is 1-based and must be at least 1: with n=3 the third row, index 2, is returned, and
        // fewer than n rows raises ErrorException instead.
        if(list.size()<n)
        	throw new ErrorException("获取有效的确认日期有误，请联系管理员");
        
       return DateUtils.formatDate(list.get(n-1).getDate("dates"), DateUtils.PATTERN_YYYYMMDD);
	}
	/**
	 * 获取date几个有效日期后的有效日期
	 * @param date
	 * @return
	 * @throws SQLException 
	 */
	@Override
	public String getAfterDate(Date date,int n) throws SQLException{
		// 1、构建查询实例
        QueryFactory qf = new QueryFactory("holiday");
        qf.setHardcoreFilter("is_holiday!='1' and " +
        					 "to_char(dates,'yyyy-MM-dd')>='"+DateUtils.formatDate(date, DateUtils.PATTERN_YYYYMMDD)+"'");
        
        // Ascending order with >= means n=1 returns date itself when it is a valid day, and n=2
        // then gives the next valid day after it.
        qf.setOrderBy("dates");
        List<BizObject> list = qf.query();
        if(list.size()<n)
        	throw new ErrorException("获取有效的确认日期有误，请联系管理员");
        
       return DateUtils.formatDate(list.get(n-1).getDate("dates"), DateUtils.PATTERN_YYYYMMDD);
	}
	/**
	 * 取得当前工作日期后的下一工作日期（1天后的日期）
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	@Override
	public String getNextWorkday(Date date) throws SQLException {
		// 1、构建查询实例
        QueryFactory qf = new QueryFactory("holiday");
        // The strict > skips date itself, so the first row is the earliest valid day after it.
        qf.setHardcoreFilter("is_holiday!='1' and " +
        					 "to_char(dates,'yyyy-MM-dd')>'"+DateUtils.formatDate(date, DateUtils.PATTERN_YYYYMMDD)+"'");
        qf.setOrderBy("dates");
        List<BizObject> list = qf.query(new PageVariable(1));
        
		return DateUtils.formatDate(list.get(0).getDate("dates"), DateUtils.PATTERN_YYYYMMDD);
	}
}
