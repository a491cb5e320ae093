package tool.basic.service;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import tool.dao.BizObject;

/**
 * Working-calendar queries. getBeforeDate and getAfterDate take a day count and return the date as
 * a string.
 */
public interface HolidayService {

	/**
	 * Interface fields are implicitly public static final, so this is one constant shared by every
	 * implementation.
	 */
	String TABLE_NAME = "holiday";

    /**
     * 判断这一天是否放假
     *
     * @param day
     * @return
     * @throws SQLException
     */
    boolean isHoliday(Date day) throws SQLException;

    /**
     * 获取两个时间内的时间范围
     *
     * @param begin
     * @param end
     * @return
     * @throws SQLException
     * @throws ParseException
     */
    List<BizObject> getDates(String begin, String end) throws SQLException, ParseException;

    /**
     * 获取几天前的日期
     *
     * @param now
     * @param back
     * @return
     * @throws SQLException
     */
    String getBeforeDate(Date now, int back) throws SQLException;

    /**
     * 获取几天后的日期
     *
     * @param now
     * @param back
     * @return
     * @throws SQLException
     */
    String getAfterDate(Date now, int back) throws SQLException;

    /**
     * 获取相对于目标日期之后的第一个工作日
     *
     * @param now
     * @return
     * @throws SQLException
     */
    String getNextWorkday(Date now) throws SQLException;


}
