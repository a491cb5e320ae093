/*
 * Reads table and column metadata over a pooled JDBC connection into static maps, then serves it
 * through one shared instance. An initialData or initialSchemaData call must come first. It
 * creates the instance, and fillDBInfo then lists the tables and views of each schema, filters
 * them, and passes each one to getPropertys. getPropertys reads the primary, foreign and
 * unique-index keys and builds one ObjectProperty per column. The results go into dbinfo,
 * schemainfo and primaryKeys, keyed by lower-cased table name, and later lookups only read those
 * maps.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sand.depot.tool.system.SystemKit;

import tool.dao.util.ObjectProperty;

public class SingletonStructure {
	
    private static Logger logger=Logger.getLogger(SingletonStructure.class);
	
	private static SingletonStructure ss;
	
	/**
	 * Maps each lower-cased table name to its column map, which maps lower-cased column name to
	 * ObjectProperty. fillDBInfo creates it on first use, and setDBInfo can also write to it.
	 */
	private static HashMap<String,Map> dbinfo;
	private static String MAIN_SCHEMA;
	
	private static String MEMCACHED_SERVER="172.16.250.5:11211";  //default
	
	private static HashMap<String,String> schemainfo;   //table name --> schema name

		public static String getMEMCACHED_SERVER() {
		return MEMCACHED_SERVER;
	}

	public static void setMEMCACHED_SERVER(String memcache_server) {
		MEMCACHED_SERVER = memcache_server;
	}

		/**
		 * Holds the driver's product name, set on each fillDBInfo run. getPropertys compares it
		 * case-insensitively, so it must be set before that method runs.
		 */
		private static String DB_TYPE=null;
		
		public static String getDB_TYPE() {
			return DB_TYPE;
		}

		/**
		 * Set true by initialData(List,List,String), initialData(List,String) and
		 * initialSchemaData, and read through isInitialed.
		 */
		public boolean initialed=false;
	
		/**
		 * Maps a lower-cased table name to its single primary-key column. Views get no entry, and
		 * the map is created on the first getPropertys call.
		 */
		private static HashMap primaryKeys;

		/**
		 * The caller owns the connection and releases it. Every ResultSet opened here is closed in
		 * finally, and any SQLException is logged and rethrown to fillDBInfo.
		 */
		private Map getPropertys(String schemaName,String tableName,String tabletype,Connection con)throws SQLException
		{
			if(primaryKeys==null)
			{
				primaryKeys=new HashMap();
			}
			DatabaseMetaData dbMetaData = con.getMetaData();
			HashMap<String,ObjectProperty> colInfoMap=null;
			HashMap fkMap=new HashMap();
			HashMap ikMap=new HashMap();
			
			ResultSet pks=null;ResultSet fks=null;ResultSet iks=null;ResultSet cols=null;
			// Each product takes the schema in a different JDBC argument: MySQL as catalog, ASE
			// and Oracle as schema pattern, SQLite not at all. Views skip the key lookups, so
			// their result sets stay null and the loops below do nothing.
			if(DB_TYPE.equalsIgnoreCase("mysql")){
				if(!"VIEW".equals(tabletype)){
					pks = dbMetaData.getPrimaryKeys(schemaName, null, tableName);
					fks = dbMetaData.getImportedKeys(schemaName, null, tableName);
					iks = dbMetaData.getIndexInfo(schemaName, null, tableName, true, true);
				}
				
			}
			else if(DB_TYPE.equalsIgnoreCase("ASE")){
				System.out.println("tablename is "+tableName);
				if(!"VIEW".equals(tabletype)){
				pks = dbMetaData.getPrimaryKeys(null, schemaName, tableName);
				System.out.println("pks is "+pks);
				fks = dbMetaData.getImportedKeys(null, schemaName, tableName);
				iks = dbMetaData.getIndexInfo(null, schemaName, tableName,true,true);
				}
			}
			else if(DB_TYPE.equalsIgnoreCase("oracle")){
				if(!"VIEW".equals(tabletype)){
					  pks = dbMetaData.getPrimaryKeys(null, schemaName, tableName);
					   fks = dbMetaData.getImportedKeys(null, schemaName, tableName);
					    iks = dbMetaData.getIndexInfo(null, schemaName, tableName,true,true);
					}
			}
			
			else if(DB_TYPE.equalsIgnoreCase("sqlite")){
				if(!"VIEW".equals(tabletype)){
					  pks = dbMetaData.getPrimaryKeys(null,null, tableName);
					   fks = dbMetaData.getImportedKeys(null, null, tableName);
					    iks = dbMetaData.getIndexInfo(null, null, tableName,true,true);
					}
			}
			
			ResultSet pk=null;
			try
			{
				
				String pkfield="";	
				if(!"VIEW".equals(tabletype)){
					while (fks!=null && fks.next()) 
					{
						// Maps each referencing column to the table it references, both
						// lower-cased.
						fkMap.put(fks.getString("FKCOLUMN_NAME").toLowerCase(),fks.getString("PKTABLE_NAME").toLowerCase());
				    }
				    
						String ikname="";
						String ikcol="";
					// In getIndexInfo rows, column 6 is INDEX_NAME, 9 is COLUMN_NAME and 3 is
					// TABLE_NAME. A column stays in ikMap only when it is the sole column of its
					// index. For index u(a,b), row a puts a, then row b shares the name and
					// removes a, so neither is kept. For v(c), c stays. Rows with no column name
					// are skipped.
					while (iks!=null && iks.next()) 
					{
						if(ikname.equals(iks.getString(6))){
							ikMap.remove(ikcol.toLowerCase());
						}else{
							if(iks.getString(9)==null)continue;
							ikname=iks.getString(6);
							ikcol=iks.getString(9);
							ikMap.put(iks.getString(9).toLowerCase(),iks.getString(3));
						}
				    }
				
					// If no key row comes back, pkfield stays "", so no column is marked pk below.
					if(pks!=null && pks.next()){
						pkfield=pks.getString("COLUMN_NAME");
					}
					
					// A second primary-key row with a different column name aborts the table as a
					// multi-column key. The catch below logs that SQLException and throws it on, so
					// fillDBInfo skips the table.
					if(pks!=null && pks.next()){
					    String a=pks.getString("COLUMN_NAME");
					    
					    if(!pkfield.equals(a)){
					    	throw new SQLException("Table \""+tableName+"\"   "+pks.getString("COLUMN_NAME") + " can not be imported as BizObjectType, multi-column primary key found");
					    }
				    	
				    }
				    
				    pk=dbMetaData.getColumns(null, null, tableName, pkfield);
					
					int pkfieldtype=0;
					if (pk!=null && pk.next()) {
						   pkfieldtype=pk.getInt("DATA_TYPE");
					}
					// Stored for every non-view table, including "" when the table has no primary
					// key.
					primaryKeys.put(tableName.toLowerCase(),pkfield);
				}
			

			colInfoMap = new HashMap();
			if(DB_TYPE.equalsIgnoreCase("mysql")){
				cols=dbMetaData.getColumns(schemaName, null, tableName, null);
			}
				else if(DB_TYPE.equalsIgnoreCase("ASE")){
					cols=dbMetaData.getColumns(null, schemaName, tableName, null);
				}
				else if(DB_TYPE.equalsIgnoreCase("oracle")){
					 cols=dbMetaData.getColumns(null, schemaName, tableName, null);
					}
				else if(DB_TYPE.equalsIgnoreCase("sqlite")){
					 cols=dbMetaData.getColumns(null, null, tableName, null);
					}
				
			// Builds one ObjectProperty per column. For example, column ORDER_ID with fkMap entry
			// order_id to orders gets fk true and fkTable "orders", and it gets uni only if ikMap
			// holds order_id.
			while (cols!=null && cols.next()) 
			{
				ObjectProperty op = new ObjectProperty();
				String columnName = cols.getString("COLUMN_NAME");
				if (cols.getString("REMARKS") != null
						&& !cols.getString("REMARKS").equals(""))
					op.setRemark(cols.getString("REMARKS"));
				String def=cols.getString("COLUMN_DEF");
				if(def!=null){
					logger.info("default is "+def);
				}
				op.setDefaultValue(def);
				
				
				// NULLABLE carries the JDBC constants columnNoNulls, columnNullable or
				// columnNullableUnknown.
				op.setIsNull(cols.getInt("NULLABLE"));
				op.setFieldname(columnName.toLowerCase());
				op.setType(cols.getInt("DATA_TYPE"));
				op.setSize(cols.getInt("COLUMN_SIZE"));
				if (columnName.equalsIgnoreCase(pkfield)){
					op.setPk(true);
				}else{
					op.setPk(false);
				}
				if(ikMap.containsKey(columnName.toLowerCase())){
					op.setUni(true);
				}
				if (fkMap.containsKey(columnName.toLowerCase())) {
					op.setFk(true);
					op.setFkTable(fkMap.get(columnName.toLowerCase()).toString());
				} else{
					op.setFk(false);
				}
				colInfoMap.put(columnName.toLowerCase(),op);
				String name=columnName;
				if (op.getRemark() != null)
				{	name=name+"-"+op.getRemark();
				}
				
				if(op.getFkTable()!=null)
					name=name+"-"+op.getFkTable();
				
				
			}
			}catch(SQLException e)
			{
				e.printStackTrace();
				logger.error("",e);
				System.out.println("ignored ... ");
				throw e;
			}finally
			{
				if(pks!=null)pks.close();
				if(fks!=null)fks.close();
				if(iks!=null)iks.close();
				if(pk!=null)pk.close();
				if(cols!=null)cols.close();
			}
			
			return  colInfoMap;
		}
		
		
		
		private void fillDBInfo(List tableNames,String schemaName) throws SQLException
		{
			fillDBInfo(tableNames,null,schemaName);
		}
		
		/**
		 * Runs once per schema. It opens its own pooled connection, sets DB_TYPE and
		 * QueryFactory.DATABASE_TYPE, and fills the shared maps.
		 */
		private void fillDBInfo(List tableNames,List exTableNames,String schemaName) throws SQLException
		{
			
			System.out.println("begin fill ");
			Connection con = DBPool.getInstance().getConnection();
			
			DatabaseMetaData dbMetaData = con.getMetaData();
			DB_TYPE=dbMetaData.getDatabaseProductName();
			
			// The filter lists are trimmed and upper-cased in place, which changes the caller's
			// lists, so that contains() below matches the names Oracle reports.
			if(DB_TYPE.equalsIgnoreCase("oracle")){
				if(tableNames!=null){
					for(int i=0;i<tableNames.size();i++){
						String tablename=(String) tableNames.get(i);
						tableNames.set(i, tablename.trim().toUpperCase());
					}
				}
				if(exTableNames!=null){
					for(int i=0;i<exTableNames.size();i++){
						String tablename=(String) exTableNames.get(i);
						exTableNames.set(i, tablename.trim().toUpperCase());
					}
				}
			}
			
			if(dbinfo==null)
				dbinfo  =  new HashMap();
			if(schemainfo==null)
				schemainfo  =  new HashMap();
			System.out.println("db type is "+DB_TYPE);
			QueryFactory.DATABASE_TYPE=DB_TYPE;
			// Only tables and views are requested. Rows typed SYSTEM TABLE are still skipped
			// below.
			String[] t = { "TABLE","VIEW" };
                 System.out.println("begin get tables from "+schemaName);
			     ResultSet tables=null;
				if(DB_TYPE.equalsIgnoreCase("mysql")){
					   tables = dbMetaData.getTables(schemaName, null, null, t);
				}else if(DB_TYPE.equalsIgnoreCase("oracle")){
					schemaName=schemaName.toUpperCase();
					   tables = dbMetaData.getTables(null, schemaName, null, t);
					}
				else if(DB_TYPE.equalsIgnoreCase("ASE")){
					 tables = dbMetaData.getTables(null, schemaName, null, t);
					}
				else if(DB_TYPE.equalsIgnoreCase("SQLite")){
					schemaName=schemaName.toUpperCase();
					 tables = dbMetaData.getTables(null, null, null, t);
					}
				
			
			// tables is null for an unrecognised product name, so this line throws
			// NullPointerException.
			System.out.println("tables  size "+tables.getFetchSize());
			logger.info("tables "+tables);
			try
			{
				while (tables.next())
				{
				    String tablename=tables.getString("TABLE_NAME");
				    String tabletype=tables.getString("TABLE_TYPE");
				    System.out.println("tablename is "+tablename +"  "+tabletype);
				    //判断是否为系统表，如果是系统表就继续
				    if(tabletype.equals("SYSTEM TABLE")){
				    	System.out.println("System table ,continue");
				    	continue;
				    }
				    
					// A null tableNames means every table is taken, and excluded names drop out.
					// indexOf("$")<=0 keeps names with no "$" (-1) or one at position 0. So
					// "BIN$X" (3) is skipped, while "$T" passes.
					if (((tableNames == null)||(tableNames.contains(tablename)))&&!(exTableNames!=null&&exTableNames.contains(tablename))
							&&tablename.indexOf("$")<=0)
					{
				    	System.out.println("BizObject: "+tablename);
				    	logger.info(tablename);
				    	Map map;
				    	try
				    	{
				    		map=this.getPropertys(schemaName,tablename,tabletype,con);
				    	}catch(Exception e){    //ignore a table as error occurs, continue to read next table
				    		e.printStackTrace();
				    		continue;
				    	}
				    	
				    		// Keys carry no schema, so a table of the same name in a later schema
				    		// replaces the earlier entry.
				    		dbinfo.put(tablename.toLowerCase(),map);
				    		schemainfo.put(tablename.toLowerCase(),schemaName);
				    		System.out.println(" put "+tablename+" schema "+schemaName);
				    	
					
					}
				}
			}catch(Exception e)
			{
				logger.error("error",e);
				e.printStackTrace();
			}finally
			{
				// Runs even if the loop failed. Errors in the loop are logged and not rethrown, so
				// a partial fill returns normally.
				tables.close();
				DBPool.getInstance().releaseConnection(con);
			}
			
		}

		
		private void fillDBInfo(String schema) throws SQLException{
			fillDBInfo(null,schema);
		}
		
		private void fillDBInfo() throws SQLException
		{
			fillDBInfo(null,"depot");
		}
		
		
		/**
		 * existTable, getDBInfo and setDBInfo lower-case the name to match the stored keys.
		 */
		public boolean existTable(String tablename)
		{
			return dbinfo.containsKey(tablename.toLowerCase());
		}
		
		public Map getDBInfo(String tablename)
		{
			return dbinfo.get(tablename.toLowerCase());
		}
		
		public void setDBInfo(String tablename,Map map)
		{
			logger.info("tablename "+tablename);
			dbinfo.put(tablename.toLowerCase(),map);
		}
		
		/**
		 * Looks up the name as given. Keys are lower-cased, so a mixed-case name returns null.
		 */
		public String getSchemaName(String tablename)
		{
			return schemainfo.get(tablename);
		}
		
		/**
		 * Also looks up the name as given. Before any getPropertys run the map is null, and the
		 * resulting exception yields "". An unknown table yields null.
		 */
		public String getPrimaryKeyField(String tableName)
		{
			try{
			String pk=(String)primaryKeys.get(tableName);
			return pk;
			}catch(Exception e)
			{
				System.out.println("&&Can't find primary key field for table "+tableName);
				return "";
			}
		}
		
		
		/**
		 * Like the other initializers, this fills only while ss is null, so later calls return at
		 * once. This overload never sets initialed, so isInitialed stays false. ss is assigned
		 * before filling, so after a thrown SQLException a repeat call does nothing.
		 */
		public static void initialData(List tableNames,List<String> schemas) throws SQLException
		{
			if (ss == null)
			{
				try
				{
					ss=new SingletonStructure();
					for(String schema:schemas){
						ss.fillDBInfo(tableNames,schema);
					}
				}catch (SQLException e)
				{
					e.printStackTrace();
					throw e;
				}
			}
		}
		
		/**
		 * Creates SystemKit.cacheListMap on first use and stores b under key, replacing any
		 * earlier value.
		 */
		private static void putIntoMap(String key ,Object b){
			if(SystemKit.cacheListMap==null)
				SystemKit.cacheListMap=new HashMap();
			SystemKit.cacheListMap.put(key, b);
		}
		
		/**
		 * Same single-run rule as above. The exclusion list is passed through to the table filter.
		 */
		public static void initialData(List tableNames,List exTableNames,String schema) throws SQLException
		{
			if (ss == null)
			{
				try
				{
					ss=new SingletonStructure();
					ss.fillDBInfo(tableNames, exTableNames, schema);
					ss.initialed=true;
				}catch (SQLException e)
				{
					e.printStackTrace();
					throw e;
				}
			}
		}
		
		public static void initialData(List tableNames,String schema) throws SQLException
		{
			if (ss == null)
			{
				try
				{
					ss=new SingletonStructure();
					ss.fillDBInfo(tableNames,schema);
					ss.initialed=true;
				}catch (SQLException e)
				{
					e.printStackTrace();
					throw e;
				}
			}
		}
		
		public static void initialData() throws SQLException
		{
			// Passes an empty schema string and no table list, so every table is read.
			initialData((List)null,"");
		}
		public static void initialData(String schema) throws SQLException
		{
			initialData((List)null,schema);
		}
		
		/**
		 * Fills each schema in list order, and the last one becomes MAIN_SCHEMA. An empty list
		 * reaches get(-1), which throws IndexOutOfBoundsException after ss has been set.
		 */
		public static void initialSchemaData(List<String> schemas) throws SQLException{
			if (ss == null)
			{
				try
				{
					ss=new SingletonStructure();
					for(String schema:schemas){
						System.out.println("begin fill ----------------------------------------------"+schema);
						ss.fillDBInfo(schema);
					}
					getInstance().initialed=true;
					
					System.out.println("main schema is "+schemas.get(schemas.size()-1));
					setMAIN_SCHEMA(schemas.get(schemas.size()-1));
					getInstance().initialed=true;
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					throw e;
				}
			}
		}

		public static boolean isInitialed() {
			if(ss==null)
				return false;
			else
				return ss.initialed;
		}

		/**
		 * Throws until one of the initializers has assigned ss.
		 */
		public static SingletonStructure getInstance() {
			if (ss == null)
				throw new IllegalStateException("SingletonStructure not initialized, invoke initialData() method to initial it");
			return ss;
		}

		public static String getMAIN_SCHEMA() {
			return MAIN_SCHEMA;
		}

		public static void setMAIN_SCHEMA(String main_schema) {
			MAIN_SCHEMA = main_schema;
		}

		/**
		 * Lists "schema.table" for every dbinfo key. A table added only through setDBInfo has no
		 * schemainfo entry and shows as "null.name".
		 */
		public List<String> get_tablename_list() {
			List v = new ArrayList();
			for (String name : dbinfo.keySet()) {
				String schemaname = schemainfo.get(name);
				v.add(schemaname+"."+name);
			}
			return v;
		}
}
