/*
 * Builds MongoDB queries from a BizObject's fields and order-by text and runs them against one
 * collection. In the find methods, each field becomes an exact match, a case-insensitive substring
 * pattern when mohu is set, or a date range for a DateRange column. createSort supplies the sort
 * document. toList reads the cursor into a list and, when a PageVariable is given, fills in its
 * row count, page bounds and navigation flags.
 */
package tool.dao.mongodb;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.IteratorUtils;
import org.apache.log4j.Logger;

import tool.dao.BizObject;
import tool.dao.PageVariable;

public class MongoQuery{
	private static Logger logger = Logger.getLogger(MongoQuery.class);
	DBCollection _col ;
	
	public MongoQuery(DBCollection col){
		_col = col;
	}
	
	/**
	 * Parses comma-separated "field" or "field desc" terms into a sort document, ascending unless
	 * the second word is exactly desc. For example, "id desc, name" gives {id:-1, name:1}, and
	 * BasicDBObject keeps that key order as sort priority. Returns null for a null or empty
	 * order-by, so the caller applies no sort.
	 */
	private DBObject  createSort(BizObject dbobj){
		String orderby = dbobj.getOrderBy();
		if (orderby!=null && !orderby.equals("")){
			DBObject sort  = new BasicDBObject();
			String[] os1 = orderby.split(",");
			for (String s : os1){
				int order = 1;
				String[] os = s.trim().split(" ");
				if (os.length==1){
					orderby =  os[0];
				} 
				
				if (os.length==2){
					orderby =  os[0];
					if (os[1].trim().equals("desc")){
						order =  -1;
					}
				}
				logger.info(orderby + " " + order);
				sort.put(orderby, order);
			}
			return sort;
		}
		return null;
	}
	
	public List<DBObject> aggregate(BasicDBObject match,BasicDBObject group,BasicDBObject sort){
	    AggregationOutput output = _col.aggregate( match,  group,  sort);  
	    output.results();
	    return IteratorUtils.toList(output.results().iterator());
	}
	
	/**
	 * With mohu true, string fields become case-insensitive prefix patterns and empty ones are
	 * skipped; other values, and all of them with mohu false, match exactly.
	 */
	public  DBObject  findOne( BizObject dbobj, boolean mohu)  { 
		DBObject param = new BasicDBObject();
		if (dbobj != null){
			Iterator i = dbobj.keySet().iterator();
			while(i.hasNext()){
				String key = i.next().toString();
				if (dbobj.containsField(key)){
					// Null values also take this branch and are dropped like empty strings, so
					// under mohu a null field never filters.
					if (mohu && (dbobj.get(key) == null || dbobj.get(key) instanceof String)){
						String keyWord = (String)dbobj.get(key);
			        	
			        	if (keyWord!=null && !keyWord.equals(""))
			        		{
					        	Pattern pattern = Pattern.compile("^"+ Pattern.quote(keyWord) +".*$",Pattern.CASE_INSENSITIVE);
			
					        	param.put(key, pattern  );
			        		}
						continue;
					}
					param.put(key, dbobj.get(key));
				} 
			}
		}
			
			System.out.println(param);
			// Returns the first matching document, or null if none matches; a null dbobj leaves
			// the filter empty and matches any document.
			DBObject obj =  _col.findOne(param); 
			return obj;
			
	}


	/**
	 * Unlike the overload below, this one keeps null and non-string values as exact matches.
	 * Nested DBObject values, such as operator documents, are passed through unchanged.
	 */
	public List<DBObject> find(BizObject dbobj,DateRange dr, boolean mohu, PageVariable pv )  { 
		DBObject param = new BasicDBObject();
		DBObject sort = null;
		logger.info("dbobject "+dbobj );
		if (dr!=null && dbobj != null)
			dbobj.put(dr.colname, null);
		if (dbobj != null){ 
			sort = createSort(dbobj);
			Iterator i = dbobj.keySet().iterator();
			while(i.hasNext()){
				String key = i.next().toString();

				logger.info("dr is "+dr );
				logger.info("key is "+key );
				logger.info("value is "+dbobj.get(key)  );
				if (dr!=null &&key.equals(dr.colname)){
					
					 // $gte with $lt makes the range half-open: documents at start_date are
					 // included, those at end_date are not.
					 BasicDBObject query = new BasicDBObject(  
					          "$gte", dr.start_date).append( "$lt", dr.end_date )  
					          ;  
					param.put(key, query);
					logger.info("put "+key + " "+ query);	
					
				}else if (DBObject.class.isInstance(dbobj.get(key))){
					param.put(key, dbobj.get(key));					
				}else{
					if (mohu){
						Object o = dbobj.get(key);
						if (o instanceof String){
							String keyWord = (String)dbobj.get(key);
		
					        	if (keyWord!=null && !keyWord.equals(""))
					        		{
							        	// Substring match rather than prefix: "ab" matches "xABy".
							        	// Pattern.quote keeps regex characters in the keyword
							        	// literal.
							        	Pattern pattern = Pattern.compile("^.*"+ Pattern.quote(keyWord) +".*$",Pattern.CASE_INSENSITIVE);
					
							        	param.put(key, pattern  );
					        		}
				        	
						}else{
				        	param.put(key, dbobj.get(key));	
						}
						continue;
					} 
					param.put(key, dbobj.get(key));
				} 
			}
		}
			
			logger.info("param is " + param);
			logger.info("pv is " + pv);
			System.out.println(param);
			DBCursor cur  = _col.find(param);
			if (sort != null){
				cur = cur.sort(sort);
			}
			if (pv != null){
				// npage is zero-based: npage 2 with page size 15 skips 30 documents and returns at
				// most 15.
				cur = cur.skip(pv.getNpage()* pv.getPagesize()).limit(pv.getPagesize()); //limit : 要获取的结果行数 
			}
			return toList(cur,pv);
	}

	/**
	 * Null values are skipped entirely. Under mohu, non-string values are dropped rather than
	 * matched, so only string fields filter in fuzzy mode.
	 */
	public List<DBObject> find(BizObject dbobj, boolean mohu, PageVariable pv )  { 
		DBObject param = new BasicDBObject();
		DBObject sort = null;
		if (dbobj != null){
			sort = createSort(dbobj);
			Iterator i = dbobj.keySet().iterator();
			while(i.hasNext()){
				String key = i.next().toString(); 
				if (dbobj.get(key) != null){
					if (mohu){
						Object o = dbobj.get(key);
						if (o instanceof String){
							String keyWord = (String)dbobj.get(key);
		
					        	if (keyWord!=null && !keyWord.equals(""))
					        		{
							        	Pattern pattern = Pattern.compile("^.*"+ Pattern.quote(keyWord) +".*$",Pattern.CASE_INSENSITIVE);
					
							        	param.put(key, pattern  );
					        		}
							 
						}
						continue;
					}
					param.put(key, dbobj.get(key));
				} 
			}
		}
			
			logger.info("param is " + param);
			logger.info("pv is " + pv);
			System.out.println(param);
			DBCursor cur  = _col.find(param);
			if (sort != null){
				cur = cur.sort(sort);
			}
			if (pv != null){
				cur = cur.skip(pv.getNpage()* pv.getPagesize()).limit(pv.getPagesize()); //limit : 要获取的结果行数 
			}
			return toList(cur,pv);
			 
	}
	/**
	 * Returns the rows read from the cursor, and when pv is given, updates that PageVariable in
	 * place.
	 */
	private List<DBObject> toList(DBCursor cur,PageVariable pv){
		
		List<DBObject> v = new ArrayList<DBObject>();
		if (cur != null){
			 
			while (cur.hasNext()){
				v.add(cur.next());
			}
		}
		PageVariable page = pv;
		
		if (page == null)
			return v;
		// DBCursor.count() ignores skip and limit, so rowcount is the total number of matches, not
		// the page length.
		page.rowcount = cur.count() ;  
	    // Normalises the page: a negative npage becomes 0, a negative page size becomes 100000,
	    // and a page past the end is pulled back. For example, rowcount 40, size 15 and npage 5
	    // give npage 40/15 = 2.
	    if (page.npage  < 0)  page.npage=0;
	        if (page.getPsize() <0) page.setPsize(100000);
	     if (page.rowcount < page.npage * page.getPsize())   
	      page.npage = page.rowcount / page.getPsize();
	        // Ceiling division: 40 rows at 15 per page gives (40+14)/15 = 3 pages. With npage 2,
	        // the records run from 31 to 30 plus the rows read, hasPreviousPage is true and
	        // hasNextPage is false.
	        page.totalpage = (page.rowcount+ page.getPsize() - 1 ) / page.getPsize();
	          page.startrecord = page.getPsize() *page.npage+ 1;
	        page.endrecord = page.getPsize()* page.npage + v.size();
	        if(page.npage>0) page.hasPreviousPage=true;
	     else page.hasPreviousPage=false;
	     if(page.npage<page.totalpage-1) page.hasNextPage=true;
	     else page.hasNextPage=false;
	        
	     return v;
	}

}
