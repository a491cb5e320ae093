/*
 * Queries one collection directly through the DBPool handle, with no sorting or paging. It turns a
 * DBObject's fields into either an exact-match filter or a case-insensitive prefix filter and
 * reads the cursor into a list.
 */
package tool.dao.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

import tool.dao.BizObject;
import tool.dao.DBPool;

public class MongoQF {
	private static Logger logger = Logger.getLogger(MongoQF.class);
	private String type;
	private DBCollection collection;
	 
	public  MongoQF(String type) { // Construct
		this.type = type;
    	DBPool.getInstance();
		this.collection = DBPool._mongodb.getCollection(type);  
	}
	
	/**
	 * Reads the cursor to the end, so the whole result set is held in memory at once.
	 */
	private List<DBObject> toList(DBCursor cur){ 
		List<DBObject> v = new ArrayList<DBObject>();
		while (cur.hasNext()){
			v.add(cur.next());
		}
		return v;
	}

	public List<DBObject> findAll()  { 
		DBCursor cur = collection.find();
		return toList(cur);
	}
	
	/**
	 * id must be a valid ObjectId hex string, or the constructor throws.
	 */
	public DBObject findOne(String id)  {
		DBObject param = new BasicDBObject();
		param.put("_id", new ObjectId(id));
		return collection.findOne(param);
	}

	/**
	 * Copies every field as is, so a null value matches documents where that field is null or
	 * missing. A null dbobj returns the whole collection.
	 */
	public List<DBObject> find(DBObject dbobj)  { 
		DBObject param = new BasicDBObject();
		if (dbobj != null){
			Iterator i = dbobj.keySet().iterator();
			while(i.hasNext()){
				String key = i.next().toString();
				if (dbobj.containsField(key)){
					param.put(key, dbobj.get(key));
				}
				 
			}
			logger.info("param is " + param);
			System.out.println(param);
			return toList(collection.find(param));
		}
			return toList(collection.find());
	}


	public List<DBObject> mfind(DBObject dbobj)  { 
		DBObject param = new BasicDBObject();
		if (dbobj != null){
			Iterator i = dbobj.keySet().iterator();
			while(i.hasNext()){
				String key = i.next().toString();
				if (dbobj.containsField(key)){
					
					// Every value is cast to String, so a non-string value throws
					// ClassCastException. Null or empty values are left out of the filter.
					String keyWord = (String)dbobj.get(key);
		        	
		        	if (keyWord!=null&&!keyWord.equals(""))
		        		{
				        	// Anchored prefix match with the keyword quoted literally: "abc"
				        	// matches "ABCdef" but not "xabc".
				        	Pattern pattern = Pattern.compile("^"+ Pattern.quote(keyWord) +".*$",Pattern.CASE_INSENSITIVE);
		
				        	param.put(key, pattern  );
		        		}
				}
				 
			}
			logger.info("param is " + param);
			System.out.println(param);
			
			return toList(collection.find(param));
		}
			return toList(collection.find());
	}

	public static void main(String args[]) {  
		DBPool.init(null);
	    // Demo: finds log documents whose usemethod is "comments", fetches one document by
	    // ObjectId and prints the ids found.
	    DBObject erplog = new BizObject("erplog");
	    MongoQF mqf = new MongoQF("logs");
	    erplog.put("usemethod", "comments");
	    System.out.print(erplog);
	    List<DBObject> v = mqf.find(erplog);
	    DBObject db = mqf.findOne("4e03f0473e04b69f6cc8c6b9");
	    System.out.println(db);
	    System.out.println(v.size());
	    for (DBObject b : v){
	    	System.out.println("find:" + b.get("_id"));
	    }
	}
}
