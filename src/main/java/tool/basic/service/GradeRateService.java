/*
 * Declares listing grade-rate rows by status, saving one row and returning its ID, and deleting
 * one row by ID.
 */
package tool.basic.service;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;

/**
 * 等级费率(re_grade_rate)
 */
public interface GradeRateService {

	/**
	 * 按状态查询,状态为空时查询全部
	 */
	public List<BizObject> queryGradeRateByStatus(String status) throws SQLException;

	public String addOrUpdateGradeRate(BizObject gradeRate) throws SQLException;

	public void deleteGradeRate(String id) throws SQLException;
}
