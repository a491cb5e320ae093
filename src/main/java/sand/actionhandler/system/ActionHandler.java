/*
 * Runs one request through a reflective controller base class. run(methodName) finds a no-argument
 * method on the subclass and builds _paramMap from the submitted fields. It then authenticates
 * from session attributes, applies the annotation-driven filters, permission and token checks, and
 * invokes the method. Ajax and open-service methods return a value that becomes the response body;
 * the others set _nextUrl and are forwarded or redirected afterwards. Static ThreadLocals hold the
 * current handler, request, employee and JDO, so static helpers and the query methods can reach
 * them. run's finally block deletes uploads, dispatches, writes the erplog record to MongoDB and
 * the database, then releases the connection and clears the thread state. Failures go through
 * exceptionProcess, which rolls back and turns the exception type into a message page or a JSON
 * body.
 */
package sand.actionhandler.system;

import com.mongodb.MongoQueryException;
import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pax.service.CacheService;
import pax.util.JsonUtils;

import sand.actionhandler.oa.AuditingFlow;
import sand.actionhandler.open.MyOpenService;
import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;
import sand.actionhandler.open.WebChatService;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.BillCandoCheck;
import sand.annotation.Cache;
import sand.annotation.CandoCheck;
import sand.annotation.CandoUrl;
import sand.annotation.Download;
import sand.annotation.Log2DB;
import sand.annotation.PreFilter;
import sand.annotation.TokenCheck;
import sand.annotation.export;
import sand.basic.Global;
import sand.depot.business.document.Document;
import sand.depot.business.document.Thumbnail;
import sand.depot.business.system.Employee;
import sand.depot.tool.system.AlarmException;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.ErrorException;
import sand.depot.tool.system.ExpiredException;
import sand.depot.tool.system.InfoException;
import sand.depot.tool.system.MultiRequest;
import sand.depot.tool.system.PermissionException;
import sand.depot.tool.system.Request;
import sand.depot.tool.system.SystemKit;
import sand.filter.AbstractJRest4GuiceFilter;

import tool.dao.AbstractSysObj;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.dao.SingletonStructure;
import tool.dao.mongodb.DateRange;
import tool.dao.mongodb.MongoDB;
import tool.dao.util.ObjectProperty;
import tool.util.DataExport;

/**
 * Subclasses add public or protected no-argument action methods, which run reaches by name.
 * Instance fields hold per-request state, so an instance must serve one request at a time.
 */
public abstract class ActionHandler  {
    
	static final Logger logger = LoggerFactory.getLogger(ActionHandler.class);
	//是否限制一般用户的并发访问
	public static boolean limit_access=false;
	public static String OS_TYPE="";
	public static String SERVERNAME="";
	 
	public static final String PERMISSION_DENY="对不起,您没有权限";
	public static final String LICENSE_DENY="对不起,您购买的License不包含此功能";
	public static final String SESSION_EXPIRED="您闲置的时间太长,请重新登录";
	public static final String CLICK_TOOFAST="对不起，您点得太快了，请放松一些";
	public static final String REPEAT_SUBMIT="对不起，请勿重复提交";
	 public static final String ACCESS_DENIED="对不起，此功能已下线";
	 /**
	  * run writes the log only when the call took longer than this many milliseconds, so with 0
	  * any call of at least 1 ms is logged.
	  */
	 private static int log_time=0;
	 /**
	  * Window in milliseconds used by preventFastClick: a call at 1015 after one at 1000 to the
	  * same URI differs by 15, which is under 20, so it is rejected.
	  */
	 private static int fastclick_time=20;
	
	 public static final boolean TOKEN_RESET=true;
	 /**
	  * Message page; exceptionProcess and dispatchMessage point _nextUrl here, and replaceWithURL
	  * will not swap it for a request-supplied nextUrl.
	  */
	 public String _msgUrl="/template/basic/msg.jsp";
	 /**
	  * Target page for EXPIRED and LOGIN controllable exceptions; replaceWithURL also refuses to
	  * override it.
	  */
	 public String _empiredUrl = "/";
	 /**
	  * Gates the log write in run's finally block and in insertLog2Mongo.
	  */
	 public boolean _needlog=true;
	 public String _invokeURI = "";
	 public String _lang = "";
	 public String getInvokeURI()
		{
			return _invokeURI;
		}
		public void setInvokeURI(String _invokeuri)
		{
			_invokeURI = _invokeuri;
		}
		public String getLoginUrl()
		{
			return _empiredUrl;
		}
		public void setLoginUrl(String empiredUrl)
		{
		}
	 //ajax键值对请求
	 private boolean _isAjax=false;
	 
	/**
	 * Used only in the start and end log lines; it is replaced by the user's showname once a user
	 * is known.
	 */
	protected String _username = "a dog";
    static final String _msgType = "msg_type";
    /**
     * validateCanDo compares a CandoUrl function's cached "url" setting with this value and denies
     * the call when they are equal.
     */
    static final String _access_state = "denied";
    /**
     * 跳转的类型
     */
    public static final int DISPATCH_TYPE_DEFAULT = 0;

    /**
     * Makes dispatch call sendRedirect instead of forwarding; redirectTo sets it, and dispatch
     * switches to it by itself for REST and http(s) URLs.
     */
    public static final int DISPATCH_TYPE_REDIRECT = 1;

    /**
     * Files found by the latest getUploadFiles call; run's finally block deletes every one, so an
     * action must move or copy uploads before it returns.
     */
    List<File> _fs;
    /**
     * 0=模糊查询1=精确查询
     */
    protected int _queryflag = 0;
    /**
     * 是否启用关键字过滤框
     */
    protected boolean _keywords_filter_enabled = false;
    
    /**
     * Set by run when the handler is a WebChatService; like the open-service flags, it makes
     * authenticate skip the session check.
     */
    protected boolean _isWebChatService=false;
    //判断该servlet是否为OpenService
    protected boolean _isOpenService = false;
    /**
     * Checked with _isOpenService: it skips the session check and makes run treat the method as
     * Ajax, so its return value becomes the response.
     */
    protected boolean _isPosOpenService = false;
    //当前方法
    protected Method _desireMethod;
    //记录该方法是否需要记录日志，默认true
    private boolean _log2DB=true;
    
    /**
     * 本次操作指明的员工，某些操作方法会自动取此值。
     */
    protected Employee _employee = null;
   /**
    * Set by run before any check, so static helpers such as isTokenValid can reach the running
    * handler through currentActionHandler.
    */
   private static final ThreadLocal actionhandler = new ThreadLocal();
    /**
     * JDO for the current thread, shared by currentSession, getJdo, setJdo and getExistJdo;
     * closeSession and run's finally block clear it.
     */
    private static final ThreadLocal session =new ThreadLocal();    
    /**
     * Hands out the ThreadLocal itself, so other code can read or replace this thread's JDO
     * directly.
     */
    public static ThreadLocal getConnectionSession(){
    	return session;
    }
    /**
     * Bound by the constructor and cleared at the end of run; currentSession creates a JDO only
     * while this holds a request.
     */
    private static final ThreadLocal request = new ThreadLocal();
    /**
     * Holds the Employee found by authenticate; currentEmployee, currentUser and the token helpers
     * read it.
     */
    private static final ThreadLocal user = new ThreadLocal();
    /**
     * Cache filled by getCurUser; once it is non-null, later calls return it without reading the
     * session again.
     */
    protected BizObject _curuser =null;
    
    /**
     * TEXT and BINARY are the values of _postType that choose whether parameters come from the
     * servlet request or from _multipartRequest.
     */
    public static final String TEXT = "STRING";
    /**
     * When "get", preprocessing re-decodes every parameter value from ISO-8859-1 bytes as UTF-8.
     */
    public String _SUBMIT_TYPE ="post";//默认post提交
    /**
     * Breadcrumb entries, each a String[3] of name, url and parent, added by pushLocation.
     */
    List _locationStack;
    public static final String BINARY = "BINARY";

    public String getSubmitType(){
       return _SUBMIT_TYPE; 
    }
    protected void hexie(){
        _keywords_filter_enabled = true;
    }
      public List getLocationStack()
    {
        return _locationStack;
    }
    public void setLocationStack(List list)
    {
        _locationStack = list;
    }
    /**
     * Removes the newest entry; callers must have pushed one first, because remove on an empty
     * list throws.
     */
    protected void popLocation(){
        if(_locationStack != null)
            _locationStack.remove(_locationStack.size() - 1);
    }
     public void setDispatched(boolean dispatched){
    	 _dispatched =dispatched;
     }
    protected void clearLocation()
    {
        if(_locationStack != null)
            _locationStack.clear();
    }
    /**
     * Leaves the parent slot null and creates the list on first use.
     */
    protected void pushLocation(String name, String url)
    {
        String location[] = new String[3];
        location[0] = name;
        location[1] = url;
        location[2] = null;
        if(_locationStack == null)
            _locationStack = new ArrayList();
        _locationStack.add(location);
    }
   
    protected void pushLocation(String name, String url, String parent)
    {
        String location[] = new String[3];
        location[0] = name;
        location[1] = url;
        location[2] = parent;
        if(_locationStack == null)
            _locationStack = new ArrayList();
        _locationStack.add(location);
    }
    public void setSubmitType(String submitType){
       _SUBMIT_TYPE =submitType; 
    }

    protected HttpServlet _parentServlet = null;
    
    //提示信息
    protected String _tipInfo = "";

    protected JspWriter _out = null;

    /**
     * 系统广播信息
     */
    protected static String _publicINFO = "";
    // 当前调用的方法
    protected String _curMethod = "";
    protected String _curAction = "";
    /**
     * Static and shared by all handlers; getContextRootPath needs it set before it is called.
     */
    public static ServletContext _context;
    public static ServletConfig _config;
    /**
     * This handler's JDO, taken from the thread's session by getJdo or getExistJdo; closeSession
     * releases its connections and nulls it.
     */
    private JDO _jdo;
    /**
     * Static MongoDB handle that insertLog2Mongo creates on first use and reuses afterwards.
     */
    private static MongoDB _mongodb ;
    /**
     * Page shown after a non-Ajax call; replaceWithURL may replace it or add tipInfo to it before
     * run's finally block dispatches.
     */
    public String _nextUrl;
    
    // 客户端查询参数
    protected Map _paramMap;
    /**
     * Must be set through setMultipartRequest whenever _postType is BINARY, because every
     * parameter read then goes through it.
     */
    protected MultipartRequest _multipartRequest;
    /**
     * 记录当前处理的模块
     */
    protected String _moduleId;
    /**
     * Upper-cased by run; reset puts back _initobjType.
     */
    protected String _objType;
    /**
     * run copies _objType here before upper-casing it, so reset can restore the value as it stood
     * at the start of the last run.
     */
    protected String _initobjType;
    
    public String getCurMethod(){
    	return _curMethod;
    }
    protected String _postType = TEXT;
    /**
     * Once true, dispatch and replaceWithURL do nothing; dispatch and dispatchAjax set it, and
     * whenSubmitSuccess resets the token only while it is still false.
     */
    protected boolean _dispatched = false;
    /**
     * If a filter or check sets this, run returns before invoking the action, though its finally
     * block still dispatches and logs.
     */
    protected boolean _ignoreExcute = false;
    protected int _export = 0;
    protected int _dispatchType = 0;
    /**
     * Raw filter passed to QueryFactory; the listObj variants clear it after use so it affects
     * only one query.
     */
    protected String _hardcoreFilter;
    protected String _joinTerm;
    protected String _orderBy;
    protected int _pageSize;
    /**
     * SQL of the latest list query, read from QueryFactory after the query runs.
     */
    protected String _sql;
    protected String _objId;
    protected HttpServletRequest _request;
    public HttpServletResponse _response;
    //含有接口名称，类名，方法名称
    protected BizObject _log=null;
    //方法开始时间
    protected long millinow=0;
    
    /**
     * Created on demand by getImpAuditFlowInstance and reused by the audit actions below.
     */
    protected AuditingFlow _impAuditFlow;
    
    public int getQueryflag()
    {
        return _queryflag;
    }
    /**
     * 设置查询方式为模糊查询
     */
    public void setMQueryflag()
    {
        _queryflag = 0 ;
    }

    /**
     * Needs the static _context to have been set.
     */
    public static String getContextRootPath(){
	  return _context.getRealPath("/");
	 }
    /**
     * 设置查询方式为精确查询
     */
    public void setAQueryflag()
    {
        _queryflag = 1 ;
    }
    /**
     * Returns this thread's JDO; if there is none, it creates one bound to "employee", but only
     * once SingletonStructure is initialised and a request is bound to the thread, otherwise it
     * returns null. An existing JDO without a connection borrows one from DBPool; if that fails,
     * the error is logged and the JDO comes back without a connection.
     */
    public static JDO currentSession()
    {
    
        JDO s = (JDO)session.get();
        if(s==null)
        { if(SingletonStructure.isInitialed()&&currentRequest()!=null){
        	s=new JDO(new BizObject("employee"));
              session.set(s);
        logger.info("new session ' s connection is "+s.getCon());}
        }else{
        	if(s.getCon()==null){
        		try {
        			Connection con=DBPool.getInstance().getConnection();
        			logger.info("new connection is "+con);
					s.setCon(con);
				} catch (SQLException e) {
					logger.error("",e);
					e.printStackTrace();
				}
        		
        	}
        	logger.info("current session ' s connection is "+s.getCon());
        	
        }
        return s;
    }
  
    /**
     * Reports false when the thread has no JDO, without creating one.
     */
    public static boolean isInTransaction(){
    	JDO s = (JDO)session.get();
    	if(s!=null){
    		return s.isInTransaction();
    	}else{
    		return false;
    	}
    }
    /**
     * Binds the JDO to the thread only; setJdo also stores it in _jdo.
     */
    public void setCurrentSession(JDO jdo)
    {
        session.set(jdo);
    }
    /**
     * Null on a thread where run has not yet started.
     */
    public static ActionHandler currentActionHandler()
    {
        ActionHandler s = (ActionHandler)actionhandler.get();
        return s;
    }
    public static HttpServletRequest currentRequest()
    {
        HttpServletRequest s = (HttpServletRequest)request.get();
        return s;
    }
    
    /**
     * currentEmployee and currentUser return the same Employee; it is null until authenticate runs
     * and after run's finally clears it.
     */
    public static Employee currentEmployee()
    {
        Employee s = (Employee)user.get();
        return s;
    }
    public static Employee currentUser()
    {
        Employee s = (Employee)user.get();
        return s;
    }
    public void log(String s){
        logger.info(s);
    }
    
    public void log(String s,Exception e){
        logger.error(s,e);
    }
    //程序结束后调用,autoCommit后
    public void closeSession()  {
        try {
    	
       if (_jdo != null){	
    	   //在线程结束后需要关闭connection
    	   DBPool.getInstance().forceReleaseConnection(_jdo.con2);
    	   DBPool.getInstance().forceReleaseConnection(_jdo);
    	  
            session.set(null);
           _jdo = null;
       }
        JDO s = (JDO)session.get();
        if(s!=null)
        {    
      	    DBPool.getInstance().forceReleaseConnection(s.con2);
      	    DBPool.getInstance().forceReleaseConnection(s);
      	    session.set(null);
        }       
        } catch (Exception  e) {
        	logger.error("ERROR occured when close connection",e);
        	System.out.println("ERROR occured when close connection");
                e.printStackTrace();
        }
       
    }
    
    public String getNextUrl() {
        return _nextUrl;
    }
    
    public void setNextUrl(String url) {
        _nextUrl = url;
    }
    
    /**
     * Binds the request to the thread at construction, so the handler must be built on the thread
     * that will serve the request.
     */
    public ActionHandler(HttpServletRequest req, HttpServletResponse res) {
        _request=req;
        _response=res;
        request.set(_request);
    }
    
    /**
     * Prepares a reused instance for a new request by clearing query and dispatch state and
     * restoring _objType; user, log and tip fields are left as they are.
     */
    public void reset(HttpServletRequest req, HttpServletResponse res) {
    
    	_request=req;
    	_response=res;
        _orderBy="";
        _joinTerm="";
        _dispatched=false;
        _hardcoreFilter="";
        _objId="";
        _objType=_initobjType;
    }
    /**
     * run calls this after every check, so _objId is filled before the action method runs.
     */
    protected void initial()
    {
        _objId=getParameter("objId");
    }
    
    /**
     * 获取request参数数组
     * @param param
     * @return
     */
    public String[] getParameterValues(String param)
    {
    	String[] values=null;
        // If _postType is neither BINARY nor TEXT, values stays null and the method returns null.
        if (_postType.equals(BINARY))
            values=_multipartRequest.getParameterValues(param);
        else
        if (_postType.equals(TEXT))
               values= _request.getParameterValues(param);
        if(values==null){
        	return null;
        }
        // Every value is rewritten in place by preprocessing, so null entries become "" and values
        // sent by GET are re-decoded.
        for(int i=0;i<values.length;i++){
        String ret=values[i];
        values[i]=preprocessing(ret);
        }
        return values;
    }
    /**
     * A UTF-8 character sent by GET and read as ISO-8859-1 arrives as two characters; turning them
     * back into ISO-8859-1 bytes gives the original UTF-8 bytes, which decode to the intended
     * character. Null always comes back as "".
     */
    private String preprocessing(String ret){
    	if(ret!=null&&_SUBMIT_TYPE.equals("get")){
    		try {
				ret=new String(ret.getBytes("iso-8859-1"),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.error("",e);
				e.printStackTrace();
			}
    		
    	}
    	if(ret==null){ret="";}
    	return ret;	
    }
    /**
     * Reads the raw value without preprocessing; a missing parameter reaches parseInt as null,
     * which fails like "12a" does and is turned into a ControllableException shown to the user.
     */
    public int getIntParameter(String param){
        String ret="";
        int iret=0;
        try{	
        	//编码转换的问题
        if (_postType.equals(BINARY))
        	ret=_multipartRequest.getParameter(param);
        else
        if (_postType.equals(TEXT))
        	ret=_request.getParameter(param);
        iret=Integer.parseInt(ret);
        }catch(NumberFormatException e){
        logger.error("wrong integer param "+param+" "+ret);
        throw new ControllableException("参数"+param+" 必须为整数类型");
        }
        return iret;
    }
    
    /**
     * Returns def for a missing, empty or non-numeric value, for example page="" gives def.
     */
    public int getIntParameter(String param,int def){
        String ret="";
        int iret=0;
        try{	
        //编码转换的问题
        if (_postType.equals(BINARY))
        ret=_multipartRequest.getParameter(param);
        else
        if (_postType.equals(TEXT))
        ret=_request.getParameter(param);
        iret=Integer.parseInt(ret);
        }catch(NumberFormatException e){
        logger.error("wrong integer param "+param+" "+ret);
        return def;
        }
        return iret;
    }
    /**
     * 获取requestBody 字符串
     * @return
     * @throws IOException 
     */
    public String getBodyString() throws IOException{
    	// The encoding has to be set before the input stream is read.
    	this._request.setCharacterEncoding("UTF-8");
    	int size =this._request.getContentLength();
    	System.out.println(size);
    	InputStream is = this._request.getInputStream();      
    	// Reads exactly Content-Length bytes through JsonUtils and decodes them as UTF-8.
    	byte[] reqBodyBytes = JsonUtils.readBytes(is, size);
    	String res = new String(reqBodyBytes,"UTF-8");
    System.out.println(res);
    	return res;
    }  
    /**
     * 获取request参数
     * @param param
     * @return
     */
    public String getParameter(String param){
        String ret="";
        //编码转换的问题
        if (_postType.equals(BINARY))
        ret = _multipartRequest.getParameter(param);
       else
        if (_postType.equals(TEXT))
        ret = _request.getParameter(param);
        ret=preprocessing(ret);
        return ret;
    }
   /**
    * 
    * @param param
    * @return
    */
 public String[] getParameters(String param){
    	    //编码转换的问题
        if (_postType.equals(BINARY))
 	       return _multipartRequest.getParameterValues(param);
	   else
	     if (_postType.equals(TEXT))
	        return  _request.getParameterValues(param);  
	        // Reached only when _postType is neither TEXT nor BINARY; the other branches return
	        // the raw arrays without the preprocessing that getParameterValues applies.
	        return null;
    }
    /**
     * 如果文本输入框含有日期类型数据，则必须通过此方法获取该数据
     * 以日期参数的方式，而不是以基本参数的方式，不然数据库保存不了日期
     */
    protected static Date getDateParameter(String param) {
        // Static, so it reads straight from the thread's servlet request: multipart fields and GET
        // re-decoding do not apply here.
        String newvalue = currentRequest().getParameter(param); 
        
        if (newvalue == null) {
            return null;
        }

        // The pattern comes from counting colon and space tokens. No colon keeps yyyy-MM-dd. One
        // colon and one space gives yyyy-MM-dd HH:mm, and two colons with a space adds seconds.
        // Colons without a space mean time only, so "10:30" has 2 colon tokens and 1 space token
        // and uses HH:mm.
        String format = "yyyy-MM-dd";
        StringTokenizer token = new StringTokenizer(newvalue, ":");
        StringTokenizer token1 = new StringTokenizer(newvalue, " ");
        if (newvalue.indexOf(":")>=0){
	        if (token.countTokens() == 2 && token1.countTokens() == 2) {
	            format = "yyyy-MM-dd HH:mm";
	        }
	        if (token.countTokens() == 3 && token1.countTokens() == 2) {
	            format = "yyyy-MM-dd HH:mm:ss";
	        }
	         if (token.countTokens() == 2 && token1.countTokens() == 1) {
	            format = "HH:mm";
	        }
	        if (token.countTokens() == 3 && token1.countTokens() == 1) {
	            format = "HH:mm:ss";
	        }
        }
        // An empty value returns null before parsing; a parse failure is printed and also gives
        // null.
        if (newvalue.equals("")) {
            return null;
        } else {

            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                Date newdate = sdf.parse(newvalue);
                long d = newdate.getTime();
                // Returns a java.sql.Date built from the parsed milliseconds.
                return new java.sql.Date(d);
            } catch (ParseException e) {
            	System.out.println("$ERROR$: when parsing "+newvalue+" as date: "+e);
                return null;
            }

        }
    }
    /**
     * A missing or empty parameter yields defaultvalue.
     */
    protected String getParameter(String param, String defaultvalue)
    {
        if(!getParameter(param).equals("")) {
            return getParameter(param);
        } else {
            return defaultvalue;
        }
    }
    /**
     * Looks the key up upper-cased, matching how putBizObjectInMap and SystemKit store the
     * entries.
     */
    public BizObject getBizObjectFromMap(String bizName) {
        BizObject result = null;
        if(_paramMap.containsKey(bizName.toUpperCase())) {
            result = (BizObject) (_paramMap.get(bizName.trim().toUpperCase()));
        }
        return result;
    }
    
//文件上传后注意删除或移动
    /**
     * 获取上传的图片文件，不是图片时抛出异常
     * @return
     */	
    public File getUploadPicFile() {
    	// Throws unless there is a first upload whose name has a picture extension and whose
    	// content is an image; the file stays in _fs and is deleted when run ends.
    	File f=getUploadFile();
    	if(f!=null&&Thumbnail.isPicture(f.getName())&&Thumbnail.isImage(f)){
    		return f;
    	}else{
    		throw new OpenServiceException(OpenError.ERROR_UPLOADFILE);
    	}
    }
    /**
     * 获取第一个上传文件
     * @return
     */
    public File getUploadFile() {
      // Rebuilds _fs from scratch and returns its first entry, or null when nothing was uploaded.
      _fs= this.getUploadFiles();
      if(_fs.size()>0)
      {
          return _fs.get(0); 
      } 
      return null;
    }
    final void abc(){}
    /**
     * Matches the stored file name exactly; it also rebuilds _fs through getUploadFiles.
     */
    public File getUploadFile(String filename) {
         List<File> fs= this.getUploadFiles();
         for(File f:fs){
        	 if(f.getName().equals(filename))
        		 return f;
         }
         return null;
    }
    /**
     * 获取List<File> 上传文件
     * 如果文件名跟原始文件名不一致(同名文件已存在，上传的文件被改名)，使用改名后的文件，不动已有的同名文件
     * @return
     */
    public List<File> getUploadFiles() {
    	// Each call resets _fs; a request that is not multipart gives an empty list.
    	_fs= new  ArrayList<File>();
    	if(this._multipartRequest==null){
    		logger.error("不是二进制表单");
    		return  _fs;
    	}
        Enumeration files =_multipartRequest.getFileNames();
        while(files.hasMoreElements()) {
            String name = (String)files.nextElement();
            String filename = _multipartRequest.getFilesystemName(name);
            String originalFilename = _multipartRequest.getOriginalFileName (name);
            _multipartRequest.getContentType(name);
            File f = _multipartRequest.getFile(name);
            if(f!=null){
            	String fname=f.getName();
            	logger.info(" upload file name is "+fname+"   vs  "+originalFilename);
            	String suffix=Document.getFileSuffix(fname);
            	// A file with one of these suffixes is deleted at once and the whole call fails;
            	// files already added to _fs are still deleted at the end of run.
            	if(suffix.equals(".jspx")||suffix.equals(".jsp")||suffix.equals(".war")||suffix.equals(".class")||suffix.equals(".exe")||suffix.equals(".sh")||suffix.equals(".jar")){
            		f.delete();
            		throw new OpenServiceException(OpenError.ERROR_UPLOADFILE);
            	}
                if(!filename.equals(originalFilename)){
                	logger.info(filename + " <> " + originalFilename);
                	File result=new File(f.getParentFile(), originalFilename);
                	logger.info(result.getAbsolutePath()+"  "+result.length()+" "+result.getName());
                	logger.info(f.getAbsolutePath()+"  "+f.length()+" "+f.getName());
                	_fs.add(f);
                }else{
                	_fs.add(f);
                }
            	             
            }
        }
       return _fs;
    }
    
    /**
     * Returns the map objects whose table is bizType but whose map key is a different name, i.e.
     * extra objects of that type submitted under their own keys, leaving out the main one.
     */
    public List getSubBizObjectsWithType(String bizType) {
        List result = new ArrayList();
        Iterator keys = _paramMap.keySet().iterator();
        String key = "";
        while(keys.hasNext()) {
            key = keys.next().toString();
            BizObject bizO = getBizObjectFromMap(key); 
            String tableName = bizO.getName(); //需要先把当前类减去
            tableName = tableName == null ? "" : tableName;
            if (!key.equalsIgnoreCase(tableName) && tableName.equalsIgnoreCase(bizType)) {
                result.add(bizO);
            }   
        }
        return result;
    }
    
    /**
     * Unlike getSubBizObjectsWithType, this also includes the object whose key equals its table
     * name.
     */
    public List getBizObjectWithType(String bizType) {
        List result = new ArrayList();
        Iterator keys = _paramMap.keySet().iterator();
        while(keys.hasNext()) {
            BizObject bizO = getBizObjectFromMap(keys.next().toString()); 
            String tableName = bizO.getName();
            tableName = tableName == null ? "" : tableName;
            if (tableName.equalsIgnoreCase(bizType)) {
                result.add(bizO);
            }   
           
        }
        return result;
    }
    
    public void removeBizObjectFromMap(String bizName) {
        if(_paramMap.containsKey(bizName.toUpperCase())) {
            _paramMap.remove(bizName.trim().toUpperCase());
        }
    }
    public void putBizObjectInMap(AbstractSysObj aso) {
    	_paramMap.put(aso.getName().toUpperCase(), aso);
    }
    /**
     * Drops every column whose value is "" so blank form fields don't become query conditions; it
     * changes the object in place.
     */
    public static void clearEmptyParam(BizObject p_BizO) {
        String[] cols = p_BizO.getColumns();
        for (int i = 0; i < cols.length; i++) {
            if (p_BizO.getString(cols[i]).equals("")) {
                p_BizO.remove(cols[i]);
            }
        }
    }
    /**
     * Empties every BizObject in _paramMap, so a list shown after an update is not filtered by the
     * fields just submitted.
     */
    protected void clearQueryParam(){
    	
        Iterator i= _paramMap.keySet().iterator();
    	while(i.hasNext()){
    		BizObject b=getBizObjectFromMap(i.next().toString());
    		if(b!=null)
            	b.clear();
    	}
    }
    /**
     * Creates and registers the object for the table when it is absent, so later queries include
     * the condition.
     */
    protected void setQueryParam(String tableName,String colName,String param){
 
        BizObject b=getBizObjectFromMap(tableName.toUpperCase());
    	if(b!=null)
        	b.set(colName,param);
    	else{
    		b=new BizObject(tableName);
    		b.set(colName,param);
    		putBizObjectInMap(b);
    	}
    }
    protected void setQueryParam(String colName,String param){
    
        BizObject b=getBizObjectFromMap(_objType);
    	if(b!=null)
        	b.set(colName,param);
    	else{
    		b=new BizObject(_objType);
    		b.set(colName,param);
    		putBizObjectInMap(b);
    	}
    }
    protected void setQueryParam(AbstractSysObj aso){
    	putBizObjectInMap(aso);
    }
    /**
     * Page size precedence: a non-zero argument wins; next comes a non-blank "pagesize" parameter;
     * otherwise the previous _pageSize stays. For example, pagesize 0 with a request pagesize of
     * 20 sets _pageSize to 20 and publishes it. Parse errors are swallowed and keep the earlier
     * value, and a missing or bad "page" leaves page 0.
     */
    public PageVariable preparePageVar(int pagesize)
    {
    	
        int npage = 0;
        try
        {    
        	if(pagesize==0&&!StringUtils.isBlank(getParameter("pagesize"))){
            _pageSize = Integer.parseInt(getParameter("pagesize"));
        	}else if(pagesize!=0){
        		_pageSize=pagesize;
        	}
           if(_pageSize>0){
        	   _request.setAttribute("pagesize",_pageSize);
           }
        }
        catch(Exception e) { }
        try
        {
            npage = Integer.parseInt(getParameter("page"));
        }
        catch(Exception e) { }
        PageVariable pageVar;
        if(_pageSize != 0)
            pageVar = new PageVariable(_pageSize);
        else
            pageVar = new PageVariable();
        pageVar.npage = npage;
        setAttribute("pageVariable", pageVar);
        return pageVar;
	}
	    
    /**
     * The first header that is present, non-empty and not "unknown" wins, in the order listed,
     * before the socket address; x-forwarded-for is returned whole even when it lists several
     * hops.
     */
    public static String getRemoteIP(HttpServletRequest req) {
        String ip = req.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = req.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = req.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = req.getHeader("X-Real-IP");//nginx proxy
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = req.getRemoteAddr();
        }
    	
    	return ip;
    }
    
    public String getRemoteIP() {
    	return getRemoteIP(_request);
    }
    /**
     * Same rule as getRemoteIP, except that X-Real-IP is tried before the Proxy-Client-IP headers.
     */
    public String getRemoteIP2() {
        String ip = _request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = _request.getHeader("X-Forwarded-For");//nginx proxy
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip =  _request.getHeader("X-Real-IP");//nginx proxy
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip =  _request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip =  _request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip =  _request.getRemoteAddr();
        }
    	return ip;
    }
    
    protected PageVariable preparePageVar() {
        return preparePageVar(0);
    }
    /**
     * Runs the SQL as given, paged by preparePageVar, and publishes objList and pageVariable.
     */
    protected void listObjWithSql(String sql) throws SQLException
    {
        PageVariable pageVar = preparePageVar();
        List qryResult = QueryFactory.executeQuerySQL(sql, pageVar);
        _request.setAttribute("objList", qryResult);
        _request.setAttribute("pageVariable", pageVar);
    }

    /**
     * Falls back to the objId request parameter when initial left _objId empty.
     */
    protected  String showObj() throws  SQLException
    {
        if (_objId == null ||_objId.equals("")) 
            _objId = _request.getParameter("objId");
        showObj(_objType, _objId);
        return _objId;
    }

 
    /**
     * When no row has that id, an empty BizObject of the type is published, so the page can render
     * a blank form.
     */
    protected  void showObj(String objType, String id) throws  SQLException
    {
        QueryFactory objQF = new QueryFactory(objType);
        AbstractSysObj obj = objQF.getByID(id);
        if(obj == null)
            obj = new BizObject(objType);
        _request.setAttribute("obj", obj);
        setAttribute("page", _request.getParameter("page"));
    }

    protected void showObj(BizObject obj) throws ServletException, SQLException {
        if(obj == null)	obj = new BizObject(_objType);
        _request.setAttribute("obj", obj);
        setAttribute("page", _request.getParameter("page"));
    }

    protected void listObj()
        throws SQLException
    {
        listObj(_objType);
    }

    /**
     * 根据SQL模板返回封装对象的列表
     * @param objType  对象的类型
     */
    protected  List listObj(String objType)
        throws  SQLException
    {
   
        BizObject qryObj;
        if(_paramMap.containsKey(objType.toUpperCase()))
            qryObj = getBizObjectFromMap(objType);
        else
            qryObj = new BizObject(objType);
        if(_orderBy == null)
            _orderBy = "";
        if (_orderBy.equals("") && qryObj.haveColumn("modifydate") )
            _orderBy=" modifydate desc ";
        QueryFactory qryFact = new QueryFactory(qryObj);
        clearEmptyParam(qryObj);
        List v = listObjWithQueryFactory(qryFact, objType);
        //设置过一次关键字后，清空以免生效到其他地方
        setOrderBy("");
        setHardcoreFilter("");
        return v;
    }
    /**
     * Queries two types together in one mquery; the stored filter and order are applied directly
     * instead of the request's orderBy, and the query objects are published keyed by lower-case
     * name.
     */
    protected  List listObj(String objType1, String objType2)
            throws  SQLException
        {
            BizObject qryObj1;
            if(_paramMap.containsKey(objType1.toUpperCase()))
                qryObj1 = getBizObjectFromMap(objType1);
            else
                qryObj1 = new BizObject(objType1);
            BizObject qryObj2;
            if(_paramMap.containsKey(objType2.toUpperCase()))
                qryObj2 = getBizObjectFromMap(objType2);
            else
                qryObj2 = new BizObject(objType2);
            
            if(_orderBy == null)
                _orderBy = "";
            BizObject params[] = {qryObj1, qryObj2 };
            QueryFactory qryFact = new QueryFactory(params);
            qryFact.setHardcoreFilter(_hardcoreFilter);
            qryFact.setOrderBy(_orderBy);
            logger.info("min value1 is "+qryObj1.getMinValue("delay")); 
            clearEmptyParam(qryObj1);
            clearEmptyParam(qryObj2);
            logger.info("min value2 is "+qryObj1.getMinValue("delay"));
            List v = qryFact.mquery(params,preparePageVar());
            _sql=qryFact.getSql();
            setAttribute("dateColumn", getParameter("dateColumn"));
            setAttribute("startDate", getParameter("startDate"));
            setAttribute("endDate", getParameter("endDate"));
            //设置查询参数bizobject
            Map qryparams = new HashMap();
            qryparams.put(qryObj1.getName().toLowerCase(),qryObj1);
            qryparams.put(qryObj2.getName().toLowerCase(),qryObj2);
            setAttribute("qryParam",qryparams);
            setAttribute("objList", v);
            setOrderBy("");
            setHardcoreFilter("");
            return v;
        }    
    
    /**
     * 精确列举对象
     * @param queryFactory
     * @throws ServletException
     * @throws SQLException
     */
    public void listObjWithExactQueryFactory(QueryFactory queryFactory, String qryParam)
			throws ServletException, SQLException {
    	this._queryflag=1;
    	listObjWithQueryFactory(queryFactory,qryParam);
    	this._queryflag =0;
	}
   public void listObjWithExactQueryFactory(QueryFactory queryFactory)
			throws ServletException, SQLException {
    	listObjWithExactQueryFactory(queryFactory, "");
	}

    
    /**
     * Main list path: it applies request ordering and join words, chooses query objects, reads the
     * date range, runs a fuzzy or exact query and publishes the results plus the query state for
     * the page.
     */
    public  List  listObjWithQueryFactory(QueryFactory queryFactory, String qryParam)
        throws SQLException
    {
        //页面只送排序(本表字段)和条件的连接词(and/or),过滤条件只由程序设置
        if(isColumnOrder(_request.getParameter("orderBy"), queryFactory.getTableName()))
            _orderBy = _request.getParameter("orderBy");
        // Only "and" or "or" in any case is taken, padded with spaces so it can be spliced between
        // conditions.
        if(StringUtils.trimToEmpty(_request.getParameter("joinTerm")).matches("(?i)and|or"))
            _joinTerm = " " + _request.getParameter("joinTerm").trim() + " ";
        if(_orderBy != null && !_orderBy.equals(""))
            queryFactory.setOrderBy(_orderBy);
        if(_hardcoreFilter != null && !_hardcoreFilter.equals(""))
            queryFactory.setHardcoreFilter(_hardcoreFilter);
        if(_joinTerm != null && !_joinTerm.equals("")) {
            queryFactory.setJoinTerm(_joinTerm);
        }
        BizObject params[];
        // Without qryParam every object in _paramMap takes part, cleared of blank columns; with it
        // only that named object is used, and it is not cleared here.
        if(qryParam == null || qryParam.equals("")) {
            params = new BizObject[_paramMap.size()];
            Iterator keys = _paramMap.keySet().iterator();
            int i = 0;
            while(keys.hasNext()) {
                BizObject bizO = getBizObjectFromMap(keys.next().toString());         
                clearEmptyParam(bizO);
                params[i] = bizO;
                i++;
            }
        } else{
            params = new BizObject[1];
            params[0] = getBizObjectFromMap(qryParam);
        }
       
        PageVariable pageVar = preparePageVar();
        String dateColumn = "";
        String beginDate = ""; 
        String endDate = "";
        // Parameter names are matched ignoring case, so "startdate" or "StartDate" both fill
        // beginDate.
        Enumeration paramNames = _request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String name = paramNames.nextElement().toString();
            if (name.equalsIgnoreCase("dateColumn")) {
                dateColumn = _request.getParameter(name);
            } else if (name.equalsIgnoreCase("startDate")) {
                beginDate = _request.getParameter(name);
            } else if (name.equalsIgnoreCase("endDate")) {
                endDate = _request.getParameter(name);
            }
            
        }
       
        List arrLst = new ArrayList();
         // Flag 0 runs mquery and flag 1 runs query, each with the date-range overload when
         // dateColumn was sent.
         if(_queryflag == 0) 
            if (dateColumn.equals(""))
                arrLst =queryFactory.mquery(params, pageVar);
            else
                arrLst = queryFactory.mquery(params, dateColumn, beginDate, endDate, pageVar);
         else
            if (dateColumn.equals(""))
                arrLst = queryFactory.query(params,pageVar);
            else
                arrLst = queryFactory.query(params, dateColumn, beginDate, endDate, pageVar);
        
        _sql=queryFactory.getSql();
         for(int i = 0; i < params.length; i++)
        	 if(params[i] != null)
                 params[i].setNestenable(false);
          
         // One query object is published as itself and several as an array; a null single object
         // is replaced with an empty BizObject so the page always has qryParam.
         if(params.length == 1)
            _request.setAttribute("qryParam", params[0]);
         else
            _request.setAttribute("qryParam", params);
         if(_request.getAttribute("qryParam") == null)
             _request.setAttribute("qryParam", new BizObject(""));

         if(!dateColumn.equals("")) {
             _request.setAttribute("dateColumn", dateColumn);
             _request.setAttribute("startDate", beginDate);
             _request.setAttribute("endDate", endDate);
        }
         
         _request.setAttribute("objList", arrLst);
         _request.setAttribute("orderBy",_orderBy);  
         _request.setAttribute("pageVariable", pageVar);
         return arrLst;
     }

     public void listObjWithQueryFactory(QueryFactory queryFactory)
        throws ServletException, SQLException
    {
        listObjWithQueryFactory(queryFactory, "");
    }

    /**
     * 页面送来的排序(PageTag的orderby送 "字段" 或 "字段 desc",可加表名、多项用逗号分开)只接受所查表的字段
     * @param tables 表名,多表时用逗号分开
     */
    private static boolean isColumnOrder(String orderBy, String tables) {
        if (orderBy == null || tables == null || !SingletonStructure.isInitialed())
            return false;
        for (String term : orderBy.split(",", -1)) {
            Matcher m = Pattern.compile("\\s*(?:(\\w+)\\.)?(\\w+)(?:\\s+(?:asc|desc))?\\s*", Pattern.CASE_INSENSITIVE).matcher(term);
            boolean found = false;
            for (String t : tables.split(",")) {
                String name = t.substring(t.lastIndexOf('.') + 1).trim().toLowerCase();
                Map cols = SingletonStructure.getInstance().getDBInfo(name);
                found = found || m.matches() && cols != null && cols.containsKey(m.group(2).toLowerCase())
                        && (m.group(1) == null || m.group(1).equalsIgnoreCase(name));
            }
            if (!found)
                return false;
        }
        return true;
    }
 
    /**
     * qryColumn is expected as "OBJECT$property" and only the property part is used; without
     * exactly one "$" the query runs with no condition. Without qryColumn and qryValue, only a row
     * count of _objType and an empty dataList are published.
     */
    protected void query() throws ServletException, IOException,
            SQLException {

        String hardcoreFilter = "";
        String orderBy = "";
        if (isColumnOrder(_request.getParameter("orderBy"), _objType))
            orderBy = _request.getParameter("orderBy");
        String name = _request.getParameter("qryColumn");
        String value = _request.getParameter("qryValue");
        int npage = 0;
        try {
            npage = Integer.parseInt(_request.getParameter("page"));
        } catch (Exception e) {
        }
        PageVariable pageVar = new PageVariable();
        pageVar.npage = npage;

        String objName = "";
        String objProperty = "";
        if (name != null && value != null) {
            StringTokenizer token = new StringTokenizer(name, "$");
            if ((token.countTokens()) == 2) {
                objName = token.nextToken();
                objProperty = token.nextToken();
            }
            List arrLst = queryByParam(objProperty, value, pageVar,hardcoreFilter, orderBy);
            _request.setAttribute("pageVariable", pageVar);
            _request.setAttribute("qryColumn", name);
            _request.setAttribute("qryValue", value);
            _request.setAttribute("objList", arrLst);
        } else {
            List resultV = QueryFactory
                    .executeQuerySQL("select count(*) as count from " + _objType);
            BizObject resultO = (BizObject) resultV.get(0);
            PageVariable pv = new PageVariable();
            int i = (new Integer(resultO.getString("count"))).intValue();
            pv.rowcount = i;

            _request.setAttribute("dataList", new ArrayList());
            _request.setAttribute("pageVariable", pv);
        }
    }
    /**
     * An empty p_Param adds no condition, so all rows of _objType are returned, paged.
     */
    protected  List queryByParam(String p_Param, String p_Value, 
                                       PageVariable p_Pv,String hardcore,String orderby)throws  SQLException
    {
        
        BizObject qryObj = new BizObject(_objType);
        qryObj.setHardcoreFilter(hardcore);
        qryObj.setOrderBy(orderby);
        if(!p_Param.equalsIgnoreCase("")) 
            qryObj.set(p_Param, p_Value);
        QueryFactory qryFact = new QueryFactory(qryObj);
        List arrLst = qryFact.mquery(qryObj, p_Pv);
        return arrLst;
        
    }
    /**
     * 记录已存在则更新，否则新增
     * @param aso
     * @throws SQLException
     */
    public  void addOrUpdate(BizObject aso)
    throws SQLException
{
	this.getJdo().resetObjType(aso);
    String id = aso.getId();	
    if(aso.getQF().getByID(id) != null)
    {
       update(aso);
    } 
    else
    {
       add(aso);
    }
}
     /**
      * A non-empty objId parameter means update the submitted _objType object under that id;
      * otherwise it is added as new.
      */
     public  void addOrUpdate() throws ServletException,
    SQLException
{
    String objId = _request.getParameter("objId");
    BizObject obj=getBizObjectFromMap(_objType);
    if (obj==null)
    {
    	obj = new BizObject(_objType);
    }
    if(objId != null && !objId.equals("")) {
        obj.setID(objId);
        update(obj);
    } else {
        add(obj);
    }
}

    /**
     * Stamps creator and modifier fields with the current user and time when the table has them
     * and a user is known.
     */
    public  void add(BizObject bizObject)
    throws SQLException
{ 
    this.getJdo().resetObjType(bizObject);
    if(bizObject.haveColumn("creator")&&_curuser!=null){
    	bizObject.set("Creator",_curuser.getId());
    	bizObject.set("CreateDate", new Timestamp(System.currentTimeMillis()));
    }
    if(bizObject.haveColumn("modifier")&&_curuser!=null)
    {
        bizObject.set("modifier",_curuser.getId());
	bizObject.set("modifydate", new Timestamp(System.currentTimeMillis()));
    }
    QueryFactory qryFact =new QueryFactory(bizObject);
    // With an explicit id, the row is inserted under that id only if none exists; otherwise the
    // call fails with a message naming the id.
    if(bizObject.getID() != null&& !bizObject.getID().equals("")){
      if(qryFact.getByID(bizObject.getID()) == null){
    	  this.getJdo().noIdInsertIgnore(bizObject);
          }else
          {
            _tipInfo = " id 为 " + bizObject.getID() + " 的记录已存在, 无法添加";
            throw new ErrorException(_tipInfo);
          }
      }else{
    	  this.getJdo().insert(bizObject);
    	  }
}
    

    /**
     * Stamps modifier and modify date when the column exists and a user is known.
     */
    protected  void update(BizObject bizObject)
        throws  SQLException
    {
    	  this.getJdo().resetObjType(bizObject);
        if(bizObject.haveColumn("modifier")&&_curuser!=null)
        {
            bizObject.set("Modifier",_curuser.getId());
            bizObject.set("ModifyDate", new Timestamp(System.currentTimeMillis()));
        }
        this.getJdo().update(bizObject);    
    }
   
    public  void delete(BizObject bizObject)
        throws   SQLException
    {
    	  this.getJdo().resetObjType(bizObject);
    	    this.getJdo().delete(bizObject);
     
    }

    public  void setAttribute(String attr, Object value)
    {
        _request.setAttribute(attr, value);
    }

    /**
     * Removes every row of the given type.
     */
    public  void deleteAll(String objType)throws ServletException, SQLException   
    {   
		this.getJdo().resetObjType(objType);
		this.getJdo().delete("all","");    	
    }

    protected void delete(String objId)
        throws   SQLException
    {
        delete(_objType, objId);
    }
    /**
     * Unlike delete(BizObject), this does not call resetObjType first.
     */
    protected void delete(String objtype,String objId)
        throws   SQLException
    {
    	BizObject bizObject = new BizObject(objtype);
    	bizObject.setID(objId);
        this.getJdo().delete(bizObject);
    }
 
    public void destroy()
    {
       
    }

   
    /**
     * Reads "employee", then "employee2", from an existing session; getSession(false) never
     * creates one, so there is no session and no user on a first visit.
     */
    protected Employee  getCurEmployee()
    {
    	Employee employee=null;
    	if(_request.getSession(false)==null){
    		return null;
    	}
	    	
	     Object userObj = _request.getSession(false).getAttribute("employee");
	     if(userObj==null){
	    	 userObj = _request.getSession(false).getAttribute(
	            "employee2");
	     }
	     employee = (Employee) userObj;
        return employee;
    }
    /**
     * Reads "curuser" from an existing session once, then serves the cached value.
     */
    public   BizObject getCurUser(){
    	if(_curuser!=null){
    		return _curuser;
    	}
       BizObject user = null;
       Object userObj = null;
	   if(_request.getSession(false)!=null)
		userObj = _request.getSession(false).getAttribute("curuser");
		if (userObj != null)
			user = (BizObject) userObj;
		_curuser=user;	
        return user;
    }
    /**
     * check canDo and annotation check
     * @param mh 当前方法
     */
    protected void validateCanDo(Method mh) {
		if (mh.isAnnotationPresent(CandoCheck.class)) {
			checkSession();
			// 判断用户是否有执行此方法的权限
			CandoCheck cc = mh.getAnnotation(CandoCheck.class);
			String[] ids = cc.value().split(",");
			for (String id : ids) {
				if (id.equals("session") || id.equals(""))
					continue;
				_employee.checkCanDo(id);
			}
		}
		if (mh.isAnnotationPresent(CandoUrl.class)) {
			CandoUrl cu = mh.getAnnotation(CandoUrl.class);
			String fun_id = "";
			if (cu != null) {
				fun_id = cu.value();
				String access_state="";
				access_state=SystemKit.getCacheParamById(fun_id, "url");
				
				if(access_state.equals(_access_state)){
				throw new PermissionException("对不起，此功能已下线 ");
				}
			}
		}
	}
    /**
     * check canDo
     * @param funcId
     */
    protected void validateCanDo(String funcId) {
		if (_employee == null) {
			throw new PermissionException(PERMISSION_DENY);		
		}
		if(_employee != null){
		_employee.checkCanDo(funcId);
		}
    }
/**
 * 检查当前用户是否有session
 */
	public void checkSession()  {
		if (_curuser == null || _curuser.isEmpty() || _employee == null) {
			logger.info("curuser is " + _curuser);
			logger.info("employee is " + _employee + "  " + _isAjax);
			_response.setHeader("sessionstatus", "timeout");
			if (_isAjax) {
				throw OpenError.ERROR_SESSION.getOpenException();
			} else {
				throw new ExpiredException("session失效");
			}
		}else{
			boolean isOnline=Global.isUserOnline(_curuser.getId());
			if(!isOnline){
				
			}
		}
	}

    /**
     * Binds the employee to the thread, loads the user and logs the call start. The class-level
     * AccessControl value decides the check: "no" skips it, "session" (also the default) needs a
     * session, and any other value needs a session plus that function id. Open and WebChat
     * services skip all of these checks.
     */
    private void authenticate(){
         Class me = getClass();
         boolean needAC = me.isAnnotationPresent(AccessControl.class);
         _employee = getCurEmployee();
         user.set(_employee);
         _curuser=getCurUser();
         //写入日志中，便于乱码分析
         if(_curuser!=null){
         _username=_curuser.getString("showname");
         }
         String sessionid=""; 
         if(_request.getSession(false)!=null){
        	 sessionid=_request.getSession(false).getId();
         }
         logger.info(_username + " start "+getClass().getSimpleName()+"."+_curMethod+" "+" from " + getRemoteIP() + " at "
                 + Calendar.getInstance().getTime()+"  "+sessionid);
         String access = "session";
         if (needAC) {
             AccessControl aces = ((AccessControl) me
                     .getAnnotation(AccessControl.class));
             access = aces.value();
         }
         if (_isOpenService || _isPosOpenService || _isWebChatService) {
        	 //开放接口不做系统的session检测
         }else{
        	
         	if(access.equals("no")){
         		
         	}else{
         	 checkSession();
         	 if(!access.equals("session"))_employee.checkCanDo(access); 
         	}
         }

		
	 }
    /**
     * 重置当前员工的token
     */
    private synchronized static void resetToken(){
    	if(currentEmployee()!=null){
    		currentEmployee().setToken_key("");
    	}
    }
    /**
     * 校验页面提交的token与保存的token是否一致
     * @param reset 校验后是否重置token
     * @return
     */
	    private synchronized static boolean isTokenValid(boolean reset){
		 logger.info("enter   tokencheck  method ...................");
		String saved = currentEmployee().getToken_key();
         logger.info("token action is " + (saved == null ? "null" : "present"));
		if(saved == null){
			  // 没调用saveToken()
			return false;
		}
		String token = currentActionHandler().getParameter("token");
		 logger.info("token page is " + (token == null || token.equals("") ? "empty" : "present"));
         if(token==null || token.equals("")){
			 throw new AlarmException("you must put token tag in your form");
		}
		
		if (reset==TOKEN_RESET) {
			// 重置token
			resetToken();
		}
		logger.info("quit   tokencheck  method ...................");
		return saved.equals(token);
	 }

	private void preventRepeat2() {
		if (!isTokenValid(TOKEN_RESET)) {
			throw new AlarmException("对不起，请勿重复提交");
		}
	}
	
	/**
	 * Applies the one-time token only to methods marked TokenCheck.
	 */
	private void preventRepeat(Method mh) {
		if (mh.isAnnotationPresent(TokenCheck.class)) {
			
			if (!isTokenValid(TOKEN_RESET)) {
				throw new AlarmException("对不起，请勿重复提交");
			}
		}
	}
    /**
     * 防止访问过于频繁
     */
    public void preventFastClick(){
    	 HttpSession session=_request.getSession();
		 if(session!=null){
	        //防抖动
	        long millinow=Calendar.getInstance().getTimeInMillis();
	        long lastinvoketime=0;
	        if(session.getAttribute("lastInvokeTime")!=null){
	        lastinvoketime=(Long)session.getAttribute("lastInvokeTime");
	        }
	        String lastURI="";
	        if(session.getAttribute("lastInvokeTime")!=null){
	         lastURI=(String)session.getAttribute("lastURI");
	        }
	       if((millinow-lastinvoketime)<fastclick_time&&lastURI.equals(getInvokeURI())){
	    	   logger.info("millicut " +(millinow-lastinvoketime));
	    	   logger.info("uri "+getInvokeURI());
	    	   throw new AlarmException(CLICK_TOOFAST);
	       }else{
	    	   session.setAttribute("lastInvokeTime",millinow);
	    	   session.setAttribute("lastURI",getInvokeURI());
	       }
	        
	    }
        
    }
   
    public void getImpAuditFlowInstance() {
        if (this._impAuditFlow == null) {
        	this._impAuditFlow = new AuditingFlow();
        }
    }
    /**
     * 循环向上转型来获取其父类的
     * declaredMethod
     * @param object
     * @param methodName
     * @param parameterTypes
     * @return
     */
    public static Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {  
        Method method = null ;  
        Class<?> clazz = object.getClass();
        while (clazz != Object.class) {
        	 try {  
                 method = clazz.getDeclaredMethod(methodName, parameterTypes) ;  
                 return method ;   
             } catch (NoSuchMethodException e) {  
            	 logger.info("find no method in "+clazz.getName());
               try {  
                     method = clazz.getSuperclass().getDeclaredMethod(methodName, parameterTypes);  
                 } catch (NoSuchMethodException e1) {  
                	 logger.info("find no method in "+clazz.getSuperclass().getName());
                     e1.printStackTrace();  
                 }  
                 clazz = clazz.getSuperclass() ;  
             }  
        }
       return null ;  
    }  
    /**
     * 
     * @param methodName method name
     * @throws ServletException
     * @throws IOException
     */
    public void run(String methodName) throws ServletException,
            IOException {
        try {
        	String mName = getClass().getSimpleName() + "." + methodName;
        	// Counts the call under "SimpleClassName.method" before anything can fail.
        	Global.click(mName);
        	if (limit_access) {
				dispatchAjax("当前用户太多，请稍后访问");
				return;
			}
            // Captured before upper-casing, so reset can restore the value as it stood when run
            // started.
            _initobjType=_objType;
            _tipInfo = "";
            _curMethod = methodName;
            _curAction =mName;
            
            if(MyOpenService.class.isInstance(this)){
            	_isOpenService =true;
            }
            if(WebChatService.class.isInstance(this)){
            	_isWebChatService=true;
            }
            if(_objType != null && !_objType.equals(""))
                _objType = _objType.toUpperCase();
            
            // The handler is bound before _paramMap is built, so code reached from there can find
            // it.
            actionhandler.set(this);
            // Every submitted field is grouped into BizObjects by SystemKit, from the multipart
            // request when the form is binary.
            if (_postType.equals(BINARY)){
              Request req = new MultiRequest(_multipartRequest);
              _paramMap = SystemKit.buildBizObject(req );
            }else{
              Request req = new MultiRequest(this._request);
              _paramMap = SystemKit.buildBizObject(req );
            }
            if(methodName == null) {
                _tipInfo = "GenericAdminSvt: _requestType is null ";
                throw new RuntimeException("GenericAdminSvt: _requestType is null ");
            }
            //异步提交or同步提交
                Class paramClass[] = new Class[0];
                // Only no-argument methods are reachable; an unknown name becomes a bad-request
                // open-service error.
                _desireMethod = getDeclaredMethod(this,methodName.trim(), paramClass);
                if(_desireMethod==null){
                	  _tipInfo = "unvalid url "+methodName;
               	   logger.info(_tipInfo);
               	   
               	   throw OpenError.ERROR_BADREQUEST.getOpenException();
                }
                // Lets protected and private action methods be invoked.
                _desireMethod.setAccessible(true);
                // 在权限检查之前读取，被拒绝的请求也不写入erplog
                if (_desireMethod.isAnnotationPresent(Log2DB.class) && _desireMethod.getAnnotation(Log2DB.class).value().equalsIgnoreCase("false")) {
                    _log2DB = false;
                }
                // Ajax mode must be known before authenticate, because checkSession uses it to
                // choose between a JSON error and an expired-session page.
                if (_desireMethod.isAnnotationPresent(Ajax.class)||
                		_desireMethod.isAnnotationPresent(Download.class)||_isOpenService||_isPosOpenService) {
                    _isAjax = true;
                }
                // The order is authenticate, filters, permissions, token, then objId; each step
                // relies on _employee and _curuser, which only authenticate sets.
                authenticate();
                doFilter(_desireMethod);
                //判断iscando
                validateCanDo(_desireMethod);             
                //防止重复提交
                preventRepeat(_desireMethod);
                //获取统一请求参数objId
                initial();
                if(_ignoreExcute) return;
                Object[] objs = {};
                // With Cache, the key is "cache.value." plus class and method, without user or
                // parameters, so every caller gets the same stored result until it expires.
                if(_isOpenService||_isPosOpenService||_desireMethod.isAnnotationPresent(Ajax.class)){	
                	_isAjax =true;
                 	Object obj =null;
                	if(_desireMethod.isAnnotationPresent(Cache.class)){
                		Cache cache=_desireMethod.getAnnotation(Cache.class);
                		int expire=cache.value();
                		String key="cache.value."+_curAction;
                		logger.info("key is "+key);
                		obj=CacheService.getInstance().getObj(key);
                		if(obj==null){
                			obj= _desireMethod.invoke(this, objs);
            			CacheService.getInstance().setObj(key, obj,expire);
                		}

                	}else{
                		 obj= _desireMethod.invoke(this, objs);
                	}
                	//对于文件下载方法后台不能返回字符串，不然全当字符串处理。
                	if(!_desireMethod.isAnnotationPresent(Download.class)){
                		if(obj!=null){
                			dispatchAjax(obj.toString());
                			_tipInfo = obj.toString(); 
                		}else{
                			dispatchAjax("null");
                		}
                		
                	}
                	
                }else{
                	// The return value of a page action is ignored; the page comes from _nextUrl.
                	_desireMethod.invoke(this, objs);
                }
                processExportHead(_desireMethod);
            	//事务操作，若方法结束时仍在事务中则自动提交
            	if(_jdo==null){
            		_jdo=(JDO)session.get();
            	}
               if(_jdo!=null&&_jdo.isInTransaction()){
                   _jdo.commitAll();
                }
                whenSubmitSuccess(_desireMethod);
            } catch (ControllableException e) {
            exceptionProcess(e);

        } catch (NoSuchMethodException e) {
           exceptionProcess(e);
           logger.error("NO method accord with your reqType: " + this.getClass().getName() + "." + methodName);
           logger.error("",e);
        }catch(InvocationTargetException e){
            // The action's own exception is passed on, so its type, not the reflection wrapper,
            // decides the message.
            exceptionProcess(e.getCause());
        }catch (Exception e) {
            try {
            // Logs the failure with the current SQL and parameters unless its cause is a
            // ControllableException, then handles the cause rather than the wrapper.
            if (!Class.forName("sand.depot.tool.system.ControllableException").isInstance(e.getCause())) {
            	if(_jdo!=null){
            	logger.error("current jdo sql is "+getJdo().getSql());
            	logger.error("current jdo params is \n"+_jdo.getParams());
            	}
	               logger.error(this.getClass().getName() + "." + methodName +"  ",
	                            e);
	            }
            if(e.getCause()!=null){
            	e=(Exception)e.getCause();
            }
             exceptionProcess(e);
            } catch (Exception ee) {
            logger.error("error " + ee);
            exceptionProcess(ee);
            }
        }finally {
            // Uploaded files are always deleted, whether the action succeeded or failed.
            if (_fs != null) {
            //删除上传的所有文件
                for (File f : _fs) {
                	logger.info("delete file "+f.getAbsolutePath()+"    "+f.delete());
                }
            }
            // The tip is settled first, then the URL, which may have the tip added, and only then
            // is a non-Ajax call dispatched.
            replaceWithTipInfo();
            replaceWithURL();
            if (!_isAjax) dispatch(_nextUrl);
            // Does nothing when exceptionProcess already built _log.
            fillLogBiz();
            try{
			if(_needlog){
            long usetime = System.currentTimeMillis() - millinow;
			_log.set("USETIME", usetime);
			// The message is cut to 2000 characters before storing.
			if(_log.getString("message").length()>2000){
				_log.set("message", _log.getString("message").substring(0,2000));
			}
			if (usetime > log_time) {
				insertLog2Mongo();
				if (_log2DB) { closeSession(); insertLog2DB(); } // 请求的连接可能只读，日志用新连接写入
			} else {
				logger.error("invoke too fast ,igonore log "+_log.toJsonString());
			}
			}
            }catch(Exception ee){
            	this.closeSession();
            	logger.error("error", ee);
            	ee.printStackTrace();
            }
			//所有的不能有exception
           closeSession();
           session.set(null);
           request.set(null);
          user.set(null);
          if(_curuser!=null){
          _username=_curuser.getString("showname");
          }
          int active=0;
          int open=0;
          // Pool statistics are read only after initialisation and appear in the end-of-call log
          // line.
          if(SingletonStructure.isInitialed()){
         	 active=DBPool.getInstance().getNumActive();
         	  open=DBPool.getOpensession();
          }
          long usetime = System.currentTimeMillis() - millinow;
          Global.useTime(_curAction, usetime);
 		logger.info(_username+" invoke "+_curAction+" "+ active +"."+ open+" from "
 		+ getRemoteIP() + " at " + Calendar.getInstance().getTime()+ " use " +
 				usetime);
        }
    }
    /**
     * 处理导出的文件头
     * @param desireMethod
     */
    private void processExportHead(AccessibleObject desireMethod) {
 	   if (desireMethod!=null&&desireMethod.isAnnotationPresent(export.class)){
	    export cc= desireMethod.getAnnotation(export.class);
	    String exporttype=cc.type();
	    String filename=cc.filename();
	       try {
			if(exporttype.equals("excel")){
				if(StringUtils.isBlank(filename)){
					filename=(String)_request.getAttribute("filename");
				}
			     DataExport.setHeadXls(_response,filename);
	       }
	       if(exporttype.equals("word")){
			     DataExport.setHeadWord(_response,filename);
	       }
	       if(exporttype.indexOf("pdf")>=0){
	    	 logger.info("pdf response intercept ");
	       }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
	   }
	}
	/**
	 * After a successful call the token is blanked unless the action already dispatched.
	 */
	private void whenSubmitSuccess(Method desireMethod) {
		if(!this._dispatched){
			if (desireMethod.isAnnotationPresent(TokenCheck.class)) {
				resetToken();
			}
		}
	}
    /**
     * Skips quietly, with only a log line, when MongoDB is not ready.
     */
    private void insertLog2Mongo(){
    	if(_needlog){
    	if(DBPool.isMongoReady()){
      	if(_mongodb==null){
      	_mongodb=DBPool.getMongoDB("paxlog");
      	
      	}
    	_mongodb.insert(_log);
    	}else{
    	logger.info("mongo not ready ");	
    	}
    	}
    }
    /**
     * Nothing is written before initialisation, for handler classes whose simple name contains
     * "LookAH", or when there is no open JDO.
     */
    private void insertLog2DB()
            throws SQLException
    {
        //不是初始化完成状态
		if (!SingletonStructure.isInitialed()
				|| (getClass().getSimpleName().indexOf("LookAH") >= 0)
				|| getJdo() == null
				|| (getJdo().isClosed())) {
			 
		} else {
			getJdo().add(_log);
		}
    }
    /**
     * 填充日志
     */
    protected void fillLogBiz(){
    	if(_log!=null){
    		return;
    	}
	       _log=new BizObject("erplog");
    	   String classname=this.getClass().getName();
    	   StringTokenizer token=new StringTokenizer(classname,".");
    	   
           _log.set("USERTIME", new Timestamp(System.currentTimeMillis()));
           if(_curuser != null){
            _log.set("username",Employee.getShowName(_curuser));
            _log.set("loginname",_curuser.getString("loginname"));
           }
           _log.set("clientip",getRemoteIP());
           _log.set("moduleid",_moduleId);
           _log.set("servername",SERVERNAME);
           _log.set("USEMETHOD",_curMethod);
           _log.set("MESSAGE",_tipInfo);
           _log.set("USETYPE",0);
           _log.set("agent", _request.getHeader("user-agent"));
           if(_curuser!=null){
               _log.set("clientid", _curuser.getString("clientid"));
               _log.set("userid",  _curuser.getString("userid"));
           }
           if(token.countTokens() == 4){
        	   token.nextToken();
        	   token.nextToken();
        	   _log.set("USEPACKAGE",token.nextToken());
        	   _log.set("USECLASS",token.nextToken());
           }
           _log.set("action",_log.getString("usepackage")+"."+_log.getString("useclass")+"."+_curMethod);
           
      
    }
    
    /**
     * Forces a redirect even if something was dispatched before; the redirect type stays set for
     * later dispatch calls.
     */
    public void redirectTo(String url) throws IOException,ServletException {
    	_dispatchType =DISPATCH_TYPE_REDIRECT;
    	_dispatched=false;
    	dispatch(url);
    }
    /**
     * Sends the user to the message page, which shows tipinfo and links to url.
     */
    public void dispatchMessage(String tipinfo,String url) {
    		setAttribute("tipInfo",tipinfo);
    		setAttribute("nextUrl",url);
            _nextUrl=_msgUrl;
    	
    }
    /**
     * 默认跳转
     * 跳转到不以/开头的相对路径，需要子类分开写。
     * @param url
     * @throws ServletException
     * @throws IOException
     */
    public void dispatch(String url) throws ServletException, IOException {
    	logger.info("dispatched "+_dispatched+"  isAjax "+_isAjax);
        // Dispatches at most once per request.
        if(!_dispatched ) {
        	// REST URLs and absolute http or https URLs can't be forwarded inside the container,
        	// so they are redirected.
        	if (AbstractJRest4GuiceFilter.isRestType(url)) {
        		logger.info("is rest uri ,change dispatch type to DISPATCH_TYPE_REDIRECT");
        		_dispatchType = DISPATCH_TYPE_REDIRECT;
	        }
        	if(url.indexOf("http")==0||url.indexOf("https")==0){
        		_dispatchType =DISPATCH_TYPE_REDIRECT;
        	}
            if (_dispatchType == DISPATCH_TYPE_DEFAULT) {
            	// A user with a page_schema is forwarded into that schema's folder: schema "m" and
            	// "/a.jsp" give "/web-m/a.jsp"; redirects are not prefixed.
            	if( _curuser!=null){
	            	if(!"".equals(_curuser.getString("page_schema"))){
	            		url="/web-"+_curuser.getString("page_schema")+""+url;
	            	}
            	}
            	logger.info("dispatched to " + url);
                 _request.getRequestDispatcher(url).forward(_request,_response);
            }
            else if (_dispatchType == DISPATCH_TYPE_REDIRECT) {
                _response.sendRedirect(url);
                logger.info("redirect to " + url);
            }
            _dispatched = true;
        }
    }
    /* 异常处理，记录日志并设置错误跳转页面或ajax返回 */
    private void exceptionProcess(Throwable e){
    	rollback();
    	_nextUrl=_msgUrl;
    	try{
    		boolean controllable=ControllableException.class.isInstance(e);
    	    fillLogBiz();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String error = sw.toString();
            if(error.length()<2000){
            _log.set("message",sw.toString());
            _tipInfo=sw.toString();
            logger.info("tipInfo is "+_tipInfo);
            }else{
            	 _log.set("message",e.getMessage()+" "+e.getStackTrace()[0].toString());
            }
    	    sw.close();
    	    pw.close();
    	if(!controllable){
            _log.set("USETYPE", 2);   	  
            String ajaxinfo = e.getMessage();
    		if(SQLException.class.isInstance(e)||MongoQueryException.class.isInstance(e)){
		            logger.info("",e);
		            _tipInfo="数据库异常,请联系管理员";
		            ajaxinfo=_tipInfo;
    		}else{
		            e.printStackTrace();
		            logger.error("exception",e);
		            logger.info(""+JDO.getStackTrace(e));
		            _tipInfo = _log.getString("message");
		            ajaxinfo=_tipInfo;
    		}
    		setAttribute("msg_type", "ERROR");
    		
    		if(_isAjax){
            BizObject data = new BizObject();
            data.set("respcode", "2001");
            data.set("respmsg", ajaxinfo);
            ajaxinfo=data.toString();
            dispatchAjax(ajaxinfo);
            }else{
              logger.info("_nextUrl "+_nextUrl+"   "+_tipInfo);
            }
    		return;
    	}
    	//可控异常
    	 _log.set("USETYPE", 1);
    	logger.error("error "+e.getMessage()+"  "+_isAjax);
        _tipInfo = e.getMessage();
        
        if(!OpenError.ERROR_TOKEN.getOpenException().getClass().isInstance(e)){
	        if(OpenError.ERROR_SESSION.getOpenException().getClass().isInstance(e)){
	        	  logger.info("set  time out  header .......");
	        }else{
	            if(OpenError.ERROR_NOFILE.getOpenException().getClass().isInstance(e)||ExpiredException.class.isInstance(e)){
	
	            	
	            }else{
	             logger.info(" "+JDO.getStackTrace(e));
                 
	            }
	        }
        }
        ControllableException ce = (ControllableException) e;
        String ajaxinfo = e.getMessage();
        String url = ce.getUrl();
        if (!url.equals("")) {
            setAttribute("msg_type", ce.getType());
            setAttribute("nextUrl", url);
        }
        // INFO restores the employee's token, so the user can correct and resubmit the same form.
        if (ce.getType().equals("INFO")) {
            if(_employee != null)
                _employee.recoverToken_key();
             _nextUrl= _msgUrl;
        } else if (ce.getType().equals("EXPIRED")) {
        	ajaxinfo = "{\"respcode\":\"8005\",\"respmsg\":\"session失效\"}";
            _nextUrl=_empiredUrl;
        }else if (ce.getType().equals("NOPERMISSION")) {
        	ajaxinfo = "{\"respcode\":\"0019\",\"respmsg\":\"无权限\"}";
        }else if (ce.getType().equals("LOGIN")) {
            _nextUrl=_empiredUrl;
        }else if (ce.getType().equals("OPENERROR")) {
            BizObject data = new BizObject();
            data.set(ce.getCodeStr(), ce.getCode());
            data.set(ce.getMsgStr(), ce.getMessage());
            ajaxinfo = data.toString();
            dispatchAjax(ajaxinfo);
            return;
        }
        // Page calls just leave _nextUrl for run's finally block to dispatch.
        if(!_isAjax) {
              logger.info("_nextUrl "+_nextUrl+"   "+_tipInfo);
        }else{
        	if(OpenServiceException.class.isInstance(ce)){
                    BizObject data = new BizObject();
                    data.set(ce.getCodeStr(), ce.getCode());
                    data.set(ce.getMsgStr(), ce.getMessage());
                    ajaxinfo = data.toString();
        	}
            dispatchAjax(ajaxinfo);
        }
    	
        }catch(Exception ee){
        	logger.error("error",ee);
        	ee.printStackTrace();
        }
    }
    
    
    /**
     * ajax 返回结果
     * @param xml
     * @throws IOException
     */
    public void dispatchAjax(String xml) throws IOException{
    	if(_response.isCommitted()){
    		logger.info("response is already commit , msg not send"+xml);
    		return;
    	}
    	_response.setContentType("text/html;charset=UTF-8");
        _response.setHeader("Cache-Control","no-cache");
        if(xml!=null){
            _response.getWriter().write(xml);
        }else{
            _response.getWriter().write("");
        }

        _dispatched = true;
    		
    }
    
    /**
     * 回滚任何未提交的事务
     */
    private void rollback(){
    	_jdo=getExistJdo();
    	if(_jdo!=null){
    		logger.info("rollback");
             _jdo.rollbackAll();  
         }
    }
    /**
     * A tipInfo request parameter replaces the tip, and the system-wide broadcast is appended to
     * it.
     */
    private void replaceWithTipInfo() {
         String tipInfo = _request.getParameter("tipInfo");
         if (tipInfo != null) {
                 _tipInfo = tipInfo;
         }
         if (!_publicINFO.equals("")) {
       	  _tipInfo = _tipInfo + "  " + _publicINFO;
         }
    }

    /**
     * A request nextUrl is used only if SystemKit accepts it as an app URL and the current target
     * is not the message or login page. A null target falls back to the message page. A tip over
     * 250 characters is cut and ended with "...", then added with ? or &, so "/a.jsp?x=1" gets
     * "&tipInfo=...".
     */
    private void replaceWithURL() {
        if(!_dispatched) {
            String nextUrl = _request.getParameter("nextUrl");
            if(SystemKit.isAppUrl(nextUrl) && !_nextUrl.equals(_msgUrl)&&!_nextUrl.equals(_empiredUrl))
                _nextUrl = nextUrl;
            if(_nextUrl == null)
            {   _tipInfo = "next Url is null";
                _nextUrl = _msgUrl;
            }
             if(_tipInfo!=null&&!_tipInfo.equals("")){
            	 int maxsize=250;
            	 if(_tipInfo.length()>maxsize){
            		 _tipInfo=_tipInfo.substring(0,maxsize)+"...";
            	 }
                 setAttribute("tipInfo", _tipInfo);
                 logger.info("after set tipinfo  "+_tipInfo);
                 if(_nextUrl.indexOf("?")!=-1)
                     _nextUrl += "&tipInfo=" + _tipInfo;
                 else
                     _nextUrl += "?tipInfo=" + _tipInfo;
             }
        }
    }
    public String getHardcoreFilter()
    {
        return _hardcoreFilter;
    }
    public void setHardcoreFilter(String _pfilter)
    {
        _hardcoreFilter = _pfilter;
    }

    public void setJoinTerm(String _jointerm){
     _joinTerm=_jointerm;
    }
    
  	public String  getOrderBy() {
		return _orderBy;
	}
	public void setOrderBy(String _orderby) {
		_orderBy = _orderby;
	}
    
    public int  getPageSize()
    {
        return _pageSize;
    }
    public void setPageSize(int _psize)
    {
        _pageSize = _psize;
    }

    /**
     * Static, so one broadcast text is shared by every handler and request.
     */
    public static String getPublicINFO() {
            return _publicINFO;
    }

    public static void setPublicINFO(String _publicinfo) {
            _publicINFO = _publicinfo;
    }

  
    public void setPostType(String type){
       _postType =type;
    }

    public void setMultipartRequest(MultipartRequest mp){
       _multipartRequest =mp;
    }
    public HttpServlet get_parentServlet() {
        return _parentServlet;
    }
    
    public void setParentServlet(HttpServlet servlet) {
        _parentServlet = servlet;
    }

    public String getTipInfo() {
        return _tipInfo;
    }

    public void setTipInfo(String _tipinfo) {
        _tipInfo = _tipinfo;
    }
     public void addTipInfo(String info) {
        _tipInfo = _tipInfo + info;
    }
	/**
	 * run does not set the start time; it must be set before run, or USETIME is measured from
	 * zero.
	 */
	public void setMillinow(long millinow) {
		this.millinow = millinow;
	}
	/**
	 * Chooses the pending-job list from the job _objId: job_type 3 or 4 uses the notify list,
	 * importance "1" the emphasis list, anything else the normal list. Not written to erplog.
	 */
	@Log2DB("false")
	public void getMyJobWillDoList() throws ServletException, SQLException {
	        getImpAuditFlowInstance();
	        this._impAuditFlow.refreshById(this._objId);
	        BizObject job = this._impAuditFlow.getJob();
	        if (job.getString("job_type").equals("3") || job.getString("job_type").equals("4")) {
	            this._request.setAttribute("objList", this._impAuditFlow.getMyNotifyDoList(this.preparePageVar()));
	            this._nextUrl = "/oa/job/myJobNotifyWillDoList.jsp";
	        } else if (job.getString("importance").equals("1")) {
	            this._request.setAttribute("objList", this._impAuditFlow.getEmphasisMyJobWillDoList(this.preparePageVar()));
	            this._nextUrl = "/oa/job/myJobEmpWillDoList.jsp";
	        } else {
	            this._request.setAttribute("objList", this._impAuditFlow.getMyJobWillDoList(this.preparePageVar()));
	            this._nextUrl = "/oa/job/myJobWillDoList.jsp";
	        }
	    }
	/**
	 * Lists the emphasised pending jobs of the current user; not written to erplog.
	 */
	@Log2DB("false")
	public void getEmphasisMyJobWillDoList() throws ServletException, SQLException {
		getImpAuditFlowInstance();
		List v = this._impAuditFlow.getEmphasisMyJobWillDoList(this.preparePageVar());
		setAttribute("objList", v);
        this._nextUrl = "/oa/job/myJobEmpWillDoList.jsp";
		}

	/*处理打回再审的job*/
	public void updateAgainRefer(String importance) throws SQLException, ServletException{
		// The audit step runs inside its own transaction; submitted fields are then cleared so the
		// pending list that follows is not filtered by them.
		getJdo().beginTrans();
		getImpAuditFlowInstance();
		this._impAuditFlow.agree(this._objId, getParameter("JOB$Remark"),importance);
		getJdo().commit();
		clearQueryParam();
        this.getMyJobWillDoList();
	}
	/**
	 * Ends the flow for the job _objId with the submitted remark in one transaction, then shows
	 * the pending list.
	 */
	public void endFlow() throws ServletException, SQLException{
		getJdo().beginTrans();
		getImpAuditFlowInstance();
		this._impAuditFlow.endFlow(this._objId, this.getParameter("JOB$Remark"));
		getJdo().commit();
		clearQueryParam();
		this.getMyJobWillDoList();
	}
	/**
	 * Finishes the job _objId the same way, then shows the pending list.
	 */
	public void finish() throws SQLException, ServletException {
		getJdo().beginTrans();
		getImpAuditFlowInstance();
		this._impAuditFlow.finish(this._objId, this.getParameter("JOB$Remark"));
		getJdo().commit();
		clearQueryParam();
		this.getMyJobWillDoList();
	}
	/**
	 * Sends the job back to its sender in one transaction, then shows the pending list.
	 */
	public void untreadSender() throws ServletException, SQLException {
		getJdo().beginTrans();
		getImpAuditFlowInstance();
		this._impAuditFlow.untreadSender(this._objId, this.getParameter("JOB$Remark"));
		getJdo().commit();
		clearQueryParam();
		this.getMyJobWillDoList();
	}
	/**
	 * Stores the JDO in the handler and binds it to the thread, so static code sees the same one.
	 */
	protected void setJdo(JDO _jdo) {
		this._jdo = _jdo;
		setCurrentSession(_jdo);
	}
     //获取存在的jdo
	protected JDO getExistJdo(){
		if (_jdo == null) {
			JDO s = (JDO) session.get();
			if (s != null) {
				_jdo = s;
			}
		}
		return _jdo;
	}
	/**
	 * 校验非空参数
	 * @param obj
	 * @param params
	 */
	protected void checkParam(BizObject obj,String[] params,String[] desc,int[] len,String pre) {
		int i=0;
         for(String s:params){
        	i++; 
        	if(obj.getString(s).equals("")) throw new InfoException(pre+"请填写"+desc[i-1]);
        	if(obj.getString(s).length()>len[i-1])  throw new InfoException(pre+desc[i-1]+" "+obj.getString(s)+" 长度超出限制"+len[i-1]);
         }
		
	}
	/**
	 * 校验非空,日期，整数，最大长度
	 * @param obj
	 * @param s 列名
	 * @throws SQLException 
	 */
	protected void checkParam(BizObject obj,String s) throws SQLException {
		// Copied before any check so the uniqueness lookup has an object of the same type to query
		// with.
		BizObject same=obj.duplicate();
        	// Columns without metadata and the id column are skipped.
        	ObjectProperty op=(ObjectProperty)obj.colsInfo.get(s.toLowerCase());
        	if(op==null)return ;
        	String colname=op.getRemark();
        	if(colname==null)colname=s;
        	//id不做校验
        	if( s.equals(obj.getIDColumn()))return ;
        	//新增记录时校验必填
        	if(obj.getId().equals("")&&op.getIsNull()==0&&obj.getString(s).equals("")&&op.getDefaultValue()==null ) throw new InfoException("请填写"+colname);
        	if(obj.get(s)==null||obj.getString(s).equals(""))return;
        	if(op.getIsNull()==0&&obj.getString(s).equals(""))throw new InfoException("请填写"+colname);
        	// Numbers and decimals are checked by parsing them, and their errors propagate; date
        	// errors become a message naming the column; other types are checked against the
        	// column size.
        	if(op.getType()==java.sql.Types.NUMERIC){
	         obj.getInteger(s);
        	}else 
        		if(op.getType()==java.sql.Types.DECIMAL){
    	         obj.getBigDecimal(s);
            	}else 
            		if(op.getType()==java.sql.Types.TIME||op.getType()==java.sql.Types.DATE
                    ||op.getType()==java.sql.Types.TIMESTAMP){
    	         try{
    	         obj.getDate(s);
    	         }catch(Exception e){
    	        	 throw new InfoException("请填写正确日期 "+colname);
    	         }
            	}else{
        	int size=op.getSize();
        	if(obj.getString(s).length()>size)  {
        		logger.info("op.getType() is "+op.getType());
        		throw new InfoException(colname+" "+obj.getString(s)+" 长度超出限制"+size);
        		}
        }
	     // For unique columns, any other record with the same value fails the check, while the
	     // record itself, with the same id, passes.
	     if(op.isUni()){
					same.clear();
					same.set(s,obj.getString(s));
					same=same.getQF().getOne(same);
					if(same!=null&&!obj.getId().equals(same.getId()))throw new InfoException("已存在"+colname+obj.getString(s));
				}
		
	}
	/**
	 * A null object fails at once; otherwise every column is checked in order, and the first
	 * failure stops the check.
	 */
	protected void checkParam(BizObject obj) throws SQLException {
		if(obj==null)throw new ErrorException("未找到需要检查的对象");
		String[] cols=obj.getColumns();
		for(String s:cols){
			checkParam( obj, s);
		}
	}
	   /**
     * 过滤器
     * @param mh
     * @throws SQLException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
	protected void doFilter(Method mh) throws SQLException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
		if(mh.isAnnotationPresent(PreFilter.class)){	
			 PreFilter pf=mh.getAnnotation(PreFilter.class);
			 Class pfc=pf.value();
			 try {
				MethodFilter mf=(MethodFilter)pfc.newInstance();
				 mf.doFilter();
			} catch (InstantiationException e) {
				logger.error("",e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				logger.error("",e);
				e.printStackTrace();
			}
		}else if(mh.isAnnotationPresent(BillCandoCheck.class)){
			 BillCandoCheck pf=mh.getAnnotation(BillCandoCheck.class);
			 Class pfc=pf.classes();//此处共用一个annoation
			 try {
				 Object[] initials={pf.funId()};
				 Class[] reqClass = { String.class};
				 Constructor cst = pfc.getConstructor(reqClass);
				 cst.setAccessible(true);
				 MethodFilter mf=(MethodFilter)cst.newInstance(initials);
				 mf.doFilter();
			} catch (InstantiationException e) {
				logger.error("",e);
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				logger.error("",e);
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * 很多页面没有ObjType,默认为employee,及执行方法不许要数据库连接。
	 * 
	 * @return
	 */
   protected JDO getJdo() {
		// Reuses the thread's JDO, attaching a pooled connection if it has none. Otherwise, once
		// initialised, it creates a JDO and binds it to the thread; before initialisation it
		// returns null.
		if (_jdo == null) {
			JDO s = (JDO) session.get();
			if (s != null) {
				_jdo = s;
				if (_jdo.getCon() == null) {
					try {
						_jdo.setCon(DBPool.getInstance().getConnection());
					} catch (SQLException e) {
						logger.error("", e);
						e.printStackTrace();
					}
				}
			} else {
				if(SingletonStructure.isInitialed()){
				if (_objType == null)
					_objType = "employee";
				setJdo(new JDO()); 
				}
			}
		}
		return _jdo;
	}
	//验证码比较
	public String verifyCode(String code) {
		String result="";
		String validateC=(String)_request.getSession().getAttribute("validateCode");
		logger.info("vercode present "+(code!=null) +"  validateC present "+(validateC!=null));
	    if (code != null&&!"".equals(code)) {
	    	if (validateC != null && validateC.equals(code)) {
	    		result="ok";
	    		_request.getSession().setAttribute("validateCode", "0");
	    	} else {
	    		result="验证码错误";
	    	}
	    } else {
	    	result="验证码为空";
	    }
	    if(!result.equals("ok")){
	    }
	    return result;
	}
	
	/**
	 * Android is checked before iPhone; anything else counts as web.
	 */
	public String getClientType() {
		String Agent=_request.getHeader("User-Agent");
		if(Agent.toLowerCase().indexOf("android") != -1 ){
			return "android";
		}else if(Agent.toLowerCase().indexOf("iphone") != -1 ){
			return "iphone";
		}else{
			return "web";
		}
			
	}
	
	/**
	 * Uses the JSTL session locale if set, otherwise the JVM default; a missing key throws
	 * MissingResourceException.
	 */
	protected String getI18nString(String key) {
		 Locale locale=(Locale)_request.getSession().getAttribute("javax.servlet.jsp.jstl.fmt.locale.session");
		 logger.info("locale is "+locale);
		 if(locale==null){
			 locale=Locale.getDefault();
		 	}
		 ResourceBundle rb=ResourceBundle.getBundle("resources.pax.appstore",locale);
		 return rb.getString(key);
	}
	/**
	 * Names come from the multipart request when one is set and "sign" is left out; values go
	 * through getParameter, so they follow _postType and are never null.
	 */
	protected Map getParamMap() {
        Enumeration paramNames;
        if(_multipartRequest != null) {
            logger.error("不是二进制表单");
    		paramNames =_multipartRequest.getParameterNames();
        } else {
        	paramNames=_request.getParameterNames();
        }
        
        Map map=new HashMap();
        while (paramNames.hasMoreElements()) {
            String name = paramNames.nextElement().toString();
            if(name.equals("sign"))continue;
            String value=getParameter(name);
            map.put(name, value);
        }
		return map;
	}
/**
 * 获取日期范围类
 * @return
 */
	public DateRange getDateRange() {
		String colname=getParameter("dateColumn");
		Date start_date=getDateParameter("startdate");
		Date end_date=getDateParameter("enddate");
		if(colname.equals("")){
			return null;
		}else{
		if(start_date==null&&end_date==null){
			return null;
		}	
		DateRange dr=new DateRange(colname,start_date,end_date);
		return dr;
		}
	}
    
}
