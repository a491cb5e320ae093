/*
 * Holds a column name and start and end dates; MongoQuery.find reads these package-private fields
 * to build a date filter.
 */
package tool.dao.mongodb;

import java.util.Date;

public class DateRange {
	String colname ;
	Date start_date ;
	Date end_date ;
	
	public DateRange(String col, Date d1, Date d2) {
		colname = col ;
		start_date = d1 ;
		end_date = d2 ;
	}
	
	public String toString(){
		 
		return colname+"  " + start_date + "  " + end_date ;
	}
	 
}
