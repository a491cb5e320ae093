/*
 * Wraps one MongoDB collection and a GridFS bucket, both named by type and both taken from the
 * shared DBPool._mongodb handle. Document reads go through a MongoQuery built on that collection.
 * The plain methods match fields exactly, while the m-prefixed ones match string fields by
 * case-insensitive pattern. File saves store content in GridFS under a caller id or the content's
 * SHA-256. For File saves under 256 MiB, the content is also handed to CacheService for Redis. The
 * static methods build a sample aggregation, a paged query and a file merge, and print the
 * results.
 */
package tool.dao.mongodb;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.jpos.iso.ISOUtil;

import pax.service.CacheService;
import pax.util.CmdUtils;

import redis.clients.jedis.BinaryJedis;

import sand.actionhandler.open.OpenServiceException;

import tool.cache.RedisCache;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.PageVariable;

public class MongoDB {
	private static Logger logger = Logger.getLogger(MongoDB.class);
	/**
	 * Names the collection and the GridFS bucket, and is the type passed to CacheService when a
	 * saved file is cached.
	 */
	private String type;
	private DBCollection collection;
	private MongoQuery mongoQry;
	private GridFS gridfs;

	
	public static final String T_LOG = "paxlog";
	public static final String T_FILE = "paxfile";
	public static final String T_MAIL = "email";

	public MongoDB(String type) {
		this.type = type;
		this.collection = DBPool._mongodb.getCollection(type);
		mongoQry = new MongoQuery(collection);
		gridfs = new GridFS(DBPool._mongodb,type);
	}

	public void remove(DBObject dbo) {  
		collection.remove(dbo);
	}
	
	
	/**
	 * An empty query object matches every document, so this deletes the collection's entire
	 * contents.
	 */
	public void removeAll()  {  
		collection.remove(new BasicDBObject());
	}

	/**
	 * Removing _id makes the driver generate a fresh ObjectId, so the same object is stored as a
	 * new document each time. The caller's object loses its _id.
	 */
	public void insert(DBObject dbo) {  
		dbo.removeField("_id");
		collection.insert(dbo);
	}
	
	/**
	 * Runs an aggregation pipeline made of a match, a group and a sort stage.
	 **/
	public List<DBObject> aggregate(DBObject match, DBObject group, DBObject sort) {
		    AggregationOutput output = collection.aggregate( match,group,sort);  
		    output.results();
		    return IteratorUtils.toList(output.results().iterator());
	}

	/**
	 * With a non-empty _id, collection.save replaces the stored document with that id, or inserts
	 * it if none exists.
	 */
	public void save(DBObject dbo) {
		// An empty-string _id counts as absent, so such objects are inserted under a fresh id rather
		// than saved over an existing document.
		if (dbo.get("_id") != null && !dbo.get("_id").equals(""))
			collection.save(dbo);
		else
			insert(dbo);
	}
	
	/**
	 * A null BizObject produces an empty filter with no sort and no paging, so every document is
	 * returned.
	 */
	public List<DBObject> findAll()  { 
		return mongoQry.find(null,true,null);
	}

	/**
	 * The id must be the hex form of an ObjectId, or the ObjectId constructor throws
	 * IllegalArgumentException. GridFS entries saved here use plain string ids, so look those up
	 * with findOneFile or getFile.
	 */
	public DBObject findOne(String id)  {
		DBObject param = new BasicDBObject();
		param.put("_id", new ObjectId(id));
		return collection.findOne(param);
	}

	/**
	 * Matches _id as a plain string, the form saveFile assigns whether the id is a hash or chosen
	 * by the caller.
	 */
	public GridFSDBFile findOneFile(String id)  {
		DBObject param = new BasicDBObject();
		param.put("_id", id);
		return  gridfs.findOne(param);
	}
	
	/**
	 * Exact match on every field of obj, with null values kept as conditions.
	 */
	public DBObject findOne(BizObject obj)  {
		return mongoQry.findOne(obj, false);
	}

	/**
	 * Matches string fields as case-insensitive prefixes and skips null or empty ones.
	 */
	public DBObject mfindOne(BizObject obj)  {
		return mongoQry.findOne(obj, true);
	}

	/**
	 * These plain variants match fields exactly, while the mfind variants below match string
	 * fields as case-insensitive substrings.
	 */
	public List<DBObject> find(BizObject dbobj)  { 
		return  mongoQry.find(dbobj,false,null);
	}
	
	public List<DBObject> find(BizObject dbobj, PageVariable pv)  { 
		return  mongoQry.find(dbobj,false,pv);
	}

	public List<DBObject> mfind(BizObject dbobj) { 
		return  mfind(dbobj,null);
	}
	
	public List<DBObject> mfind(BizObject dbobj, PageVariable pv)  { 
		return  mongoQry.find(dbobj,true,pv);
	}

	/**
	 * Adds a filter on dr.colname that includes start_date and excludes end_date. As a side
	 * effect, dbobj gains that key.
	 */
	public List<DBObject> mfind(BizObject dbobj, DateRange dr , PageVariable pv)  { 
		return  mongoQry.find(dbobj,dr ,true,pv);
	}    
	 
	public String saveFile(File f,String filename) {  
		return saveFile(f , null , filename);
	}
 
	public String saveFile(File f) {  
		return saveFile(f , null , f.getName());
	}


	/**
	 * A non-blank id is used as given, with no existence check. Otherwise the id is the file's
	 * SHA-256 from CmdUtils, and if a GridFS entry already has that id the method returns at once.
	 * An IOException is logged and the id is still returned.
	 */
	public String saveFile(File f,String id , String filename ) {  
		logger.info("in save File ");
		String fid = id;
		try {
			GridFSInputFile gfsFile = gridfs.createFile(f);
			if (StringUtils.isNotBlank(filename))
				gfsFile.setFilename(filename);
			else
				gfsFile.setFilename(f.getName());
			if (StringUtils.isNotBlank(fid)){
				gfsFile.setId(fid);
			}else{
				fid = CmdUtils.encodeSHA256(f);
				gfsFile.setId(fid);
				if (getFile(fid)!=null){
					logger.info("file is alread exists,  ignore ... " + fid+"  "+getFile(fid));
					return fid;
				}
			}
			gfsFile.save();
			
			// large files are stored in GridFS only, not cached in redis
			long size = f.length();
			// 1024*1024*256 is 268435456 bytes (256 MiB). Files this size or larger stay in GridFS
			// only and are not cached.
			if (size>=(1024*1024*256)){
				logger.info("file is too huge >  "+ (1024*1024*256) +" M , return ");
				return fid;
			}
			
			// The Redis connection is closed in the finally block whichever way the caching step
			// ends.
			BinaryJedis jedis = RedisCache.getInstance().getJedis();
			try {
				
				// The Redis key is the id parsed as hex bytes, so this step expects a hex id such
				// as the SHA-256 default.
				byte[] rkey = ISOUtil.hex2byte(fid)  ;
				// Caching runs only when the key is missing, so saving the same content again
				// leaves Redis untouched.
				if (!jedis.exists(rkey)){ 
						CacheService.getInstance().putRedisFileAll(fid, type, jedis);
				}
			} catch (OpenServiceException oe) {
				throw oe;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			} finally {
				if (jedis != null) jedis.close();
			}
		} catch (IOException e) {
			logger.info("", e);
			e.printStackTrace();
		}
		return fid;
	}

	public String saveFile(byte[] fdata,String filename) {  
		return saveFile(fdata , null , filename);
	}

 
	/**
	 * Unlike the File variant, the existence check also covers caller-supplied ids, and nothing is
	 * cached in Redis. A blank filename is stored as "noname". Any exception is logged, and the id
	 * as computed so far is returned.
	 */
	public String saveFile(byte[] fdata, String id, String filename) {  
		String sha2 = "";
		try {
			GridFSInputFile gfsFile = gridfs.createFile(fdata);
			if (StringUtils.isNotBlank(filename))
				gfsFile.setFilename(filename);
			else
				gfsFile.setFilename("noname");
			if (StringUtils.isNotBlank(id))
				sha2 = id;
			else
				sha2 = CmdUtils.encodeSHA256(fdata);
			
			GridFSDBFile db = getFile(sha2);
			if (db != null) return sha2;
			
			gfsFile.setId(sha2);
			gfsFile.save();
		} catch (Exception e) {
			logger.error("", e);
			e.printStackTrace();
		}
		return sha2;
	}
	
	/**
	 * Returns null when no GridFS entry has this string id; both saveFile variants use it as their
	 * existence test.
	 */
	public GridFSDBFile getFile(String id)   {  
	    GridFSDBFile output = null;  
	    BasicDBObject query = new BasicDBObject();  
	    query.put( "_id", id );  
        output = gridfs.findOne( query );  
	    return output;  
	}  
  
	/**
	 * Deletes the GridFS entry if one exists. CacheService.removeFile is then called even when
	 * nothing was found in GridFS.
	 */
	public void removeFile(String id)   {  
	    GridFSDBFile gf = findOneFile(id);
	    logger.info("remove gridfs " + gf + " filename "+ id);
	    if (gf != null)
	    	gridfs.remove(gf);  
	    
	    CacheService.getInstance().removeFile(id);
	}  
 

	/**
	 * Sample pipeline on the log collection. It drops documents whose username is in the listed
	 * set, counts documents per (useclass, usemethod, usepackage), sorts by that count in
	 * descending order and prints each group.
	 */
	public static void testMongo(){
		//log
		new BizObject(T_LOG);
	 
		MongoDB mqf = DBPool.getMongoDB(T_LOG);
		DBObject p = new BasicDBObject(); 
		String[] array={"system","testuser","",null}; 
		p.put( "$nin", array ); 
		BasicDBObject cond = new BasicDBObject();
		cond.put("username", p);
		DBObject match = new BasicDBObject("$match", cond);
		
		DBObject group = new BasicDBObject();
		DBObject _group = new BasicDBObject("useclass", "$useclass" );   
		_group.put("usemethod", "$usemethod");   
		_group.put("usepackage", "$usepackage");   
		DBObject gp = new BasicDBObject("_id", _group );   
		// match1 is the same object as gp, so the counts accumulator ends up inside the $group
		// stage.
		DBObject match1 = gp ;   
		match1.put("counts", new BasicDBObject("$sum", 1))  ;  
		group  = new BasicDBObject("$group", gp);  
		
		BasicDBObject cont2 = new BasicDBObject("counts", -1 );  //倒排
		DBObject sort = new BasicDBObject("$sort", cont2); 
		List<DBObject> v = mqf.aggregate(match,group,sort);
		for(DBObject db : v){
			System.out.println("db "+db);
		}
	}
	
	/**
	 * Queries the first 15 erplog rows ordered by id, then prints the page length and the total
	 * row count that the query writes into pv.
	 */
	public static void testOracle() throws SQLException{
		BizObject erplog = new BizObject("erplog");
		PageVariable pv = new PageVariable(15);
		erplog.setOrderBy("id");
		List<DBObject> v = erplog.getQF().mquery(erplog, pv);
		System.out.println(v.size()+"   "+pv.rowcount);
	}
	
	public static void main(String[] args) throws SQLException {
		DBPool.initMongoDB("192.168.1.234", "paxdb");
 

		// Times the creation of a BizObject for the log collection.
		long start = System.currentTimeMillis();
		new BizObject(T_LOG);
		System.out.println(" mongo use "+(System.currentTimeMillis()-start));
		

		start = System.currentTimeMillis();

		System.out.println(" oracle use "+(System.currentTimeMillis()-start));
		
		
		String key = "w0P5Cun0QUaN/aEK73mqVQ==";
		key = "570473ca30d77f4a4fc015ef" ;
		key = "B256405FBCCDB9F083C97791B86A7054259BC83DD4ABB871D604F4ECF2DF87E7" ;
		key = "75ABD93866997CE4306DD8BB41177A837E8A3A5547BA059501E8C28EF0CC17E4";
		
		List<String> l = new ArrayList<String>();
		l.add("BBF035D00CED17B7A8DE801A00196F7B5777E196E7EB56FBCDD3A441DFD3DEA4");
		l.add("AF858E45A8E4F5B6387DF83DA0EECF49A70C91DEC1911BCF1531990F70FFDDFA");
		l.add("CFFDF750380B9E13E1056E8C78FE4E8ED7B4D5D53C377D362850840CC9934806");
		try {
			
			// Passes a target id and three file ids to CacheService.mergeFiles for the file bucket
			// and prints the sha2 of the result.
			String sha2 = CacheService.getInstance().mergeFiles("3D54613710E0F234EF4F9A107A8A281C22AD08B2FCCA7C059D4468629869AC78", l,MongoDB.T_FILE).sha2;
			System.out.println("sha2 is "+sha2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(" merge use "+(System.currentTimeMillis()-start));

	}

}
