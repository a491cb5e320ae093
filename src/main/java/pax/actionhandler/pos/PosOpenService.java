/*
 * Serves POS terminal requests that arrive as JSON commands protected by RSA, AES and a
 * per-session signature. initial parses the command and loads the server RSA keys. The handshake
 * and sign-in methods (hand, shakehand, signIn, signIn_mk, checkIn) return from initial straight
 * away. Every other method needs a cached SessionVar whose token and signature match. The sign-in
 * methods build that SessionVar with an AES key taken from the client's random value and a fresh
 * token and sign secret, cache it under the token, and return the secrets encrypted first with AES
 * and then with RSA. Later calls use the session key to decrypt payloads, and signOut removes the
 * cached session.
 */
package pax.actionhandler.pos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.LongAdder;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.model.RsaKey;
import pax.model.SessionVar;
import pax.model.json.InCmd;
import pax.model.json.OutCmd;
import pax.model.json.cont.C2302;
import pax.service.CacheService;
import pax.service.FileService;
import pax.service.MongoFile;
import pax.service.pos.DispatchService;
import pax.service.pos.TerminalService;
import pax.util.AES;
import pax.util.BytesEncrypt;
import pax.util.CmdUtils;
import pax.util.Context;
import pax.util.JsonUtils;
import pax.util.RSA;
import pax.util.Strings;

import sand.actionhandler.open.Code;
import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;
import sand.actionhandler.open.ServiceClient;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.Download;
import sand.basic.Global;

import tool.dao.BizObject;
import tool.dao.DBPool;

public class PosOpenService extends ActionHandler {

	/**
	 * Session state for the current request: initial loads it from the cache by token, or a
	 * sign-in method creates it; it stays null inside the handshake methods.
	 */
	SessionVar var;
	InCmd incmd;
	/**
	 * Holds the server private key loaded in initial; its public key is later set from the
	 * session's client key or from the sign-in client key.
	 */
	RsaKey rsakey;//rsa安全连接
	/**
	 * Root key pair used only by hand and shakehand: the server private key plus the root POS
	 * public key.
	 */
	RsaKey root_rsakey;
	String clientPubKey;
	
	/**
	 * Appended to a decrypted SN to form the cache key that holds a blocking error code; failure
	 * counters use that key plus "." plus the code.
	 */
	public static final String BLACK_CODE_KEY=".blackcode";

	/**
	 * checkIn accepts only a decrypted SN equal to this value.
	 */
	public static final String SPECIAL_SN="FFFFFFFFFF";
	static Logger logger = Logger.getLogger(PosOpenService.class);

	public PosOpenService(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		this._isOpenService = true;
	}


	@Override
	protected void initial() {
		try{
			// A non-blank "incmd" request parameter takes precedence over reading the command from
			// the request body.
			if(StringUtils.isNotBlank(super.getParameter("incmd"))){
				String sincmd=super.getParameter("incmd");
				incmd=JsonUtils.readInCmd(sincmd);
			}else{
				incmd = JsonUtils.readInCmd(_request);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error("",e);
			// Any parse failure is reported as a bad request, while a parse that yields null is
			// reported as bad JSON below.
			throw new OpenServiceException(OpenError.ERROR_BADREQUEST);
		}
		
		if(incmd==null){
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}
		//rsa安全连接::初始化
		if(root_rsakey==null)
		{
			root_rsakey=new RsaKey();
			// Each key string is Base64-decoded and then passed through BytesEncrypt.decode before
			// it is loaded.
			root_rsakey.loadPriKey(BytesEncrypt.decode( Base64.decodeBase64(Global.root_server_pri_key)));
			root_rsakey.loadPubKey(BytesEncrypt.decode( Base64.decodeBase64(Global.root_pos_pub_key)));
		}

		if(rsakey==null)
		{
			rsakey=new RsaKey();
			rsakey.loadPriKey(BytesEncrypt.decode( Base64.decodeBase64(Global.server_pri_key)));
		}
		
		// 握手和签到类方法不做token与签名校验
		if(getCurMethod().equals("hand")){
			return;
		}else if(getCurMethod().equals("shakehand")){//rsa安全连接
			return; 
		} 
		else if(getCurMethod().equals("signIn")){
			return; 
		}
		else if(getCurMethod().equals("signIn_mk")){//多密钥
			return; 
		}
		else if(getCurMethod().equals("checkIn")){
			return;
		}
		
		// A missing or expired cache entry leaves var null, and checkToken then rejects the
		// request.
		if(incmd!=null)
			var = (SessionVar) CacheService.getInstance().getObj(incmd.getToken(), 9000);
		
		checkToken();
		
		// Loads this terminal's public key from the session so that later responses, such as
		// renewToken, are encrypted for it.
		rsakey.loadPubKey(var.getClientPubKey());
	
		// Must run after checkToken because it reads the sign secret from var.
		checkSign();
		_lang = var.getLang();
		// The terminal SN serves as the username for the request log.
		_username = var.getSn();
		super.fillLogBiz();
		_log.set("content", var.getSn());
			
		// Hook for subclasses; it runs only for methods that passed the token and signature
		// checks.
		sub_initial();

	}


	/**
	 * Looks up the terminal by SN and version, passing the caller's remote IP and the newly
	 * generated token to TerminalService.
	 */
	protected BizObject getTerminal(String sn, String version,String token) {
		TerminalService terminalService = TerminalService.getInstance();
		BizObject terminal = terminalService.getTerminalBySN(sn, version,
				this.getRemoteIP(), token);
		return terminal;
	}

	protected void sub_initial() {

	}

	/**
	 * Rejects the request when the command has no token, no session was found, the session has no
	 * token, or the two tokens differ.
	 */
	private void checkToken() {
		if (incmd.getToken() == null || var == null || var.getToken() == null
				|| !incmd.getToken().equals(var.getToken()))
		{
			logger.info(incmd.getSn()+"  can't get token "+incmd.getToken()+" ,please reSignIn ");
			throw new OpenServiceException(OpenError.ERROR_TOKEN);
		}
	}

	/**
	 * Saves each uploaded file to the "paxfile" store and joins the returned hashes with commas,
	 * e.g. two files give "h1,h2"; no files give an empty sha2s.
	 */
	public Object uploadFile(){
		List <File>fv=getUploadFiles();
		logger.info("upload files "+fv.size());
		String sha2 = "";
		for(File f :fv){
			logger.info(" file is ........"+f.getName());
			if(Strings.isBlank(sha2))
				sha2=DBPool.getMongoDB("paxfile").saveFile(f);
			else
				sha2=sha2+","+DBPool.getMongoDB("paxfile").saveFile(f);
		}
		
		BizObject ret= OpenError.SUCCESS.toBiz();
		ret.set("sha2s", sha2);

		return ret;
	}

	/**
	 * Same as uploadFile but stores into "picfile".
	 */
	public Object uploadImage(){

		List <File>fv=getUploadFiles();

		String sha2 = "";
		for(File f :fv){
			logger.info(" file is ........"+f.getName());
			if(Strings.isBlank(sha2))
				sha2=DBPool.getMongoDB("picfile").saveFile(f);
			else
				sha2=sha2+","+DBPool.getMongoDB("picfile").saveFile(f);
		}

		BizObject ret= OpenError.SUCCESS.toBiz();
		ret.set("sha2s", sha2);

		return ret;
	}
	
	/**
	 * The sign is removed from incmd before serialization, so the expected signature is computed
	 * over the command without it; incmd keeps a null sign afterwards.
	 */
	private void checkSign() {
		String sign=incmd.getSign();
		incmd.setSign(null);
		String signsecret=this.var.getSignSecret();
		if(StringUtils.isBlank(signsecret))
			throw new OpenServiceException(OpenError.ERROR_SIGN);
		String mysign=CmdUtils.BuildMysign(incmd.toString(),signsecret);
		if(mysign.equals(sign))
			return;
		logger.info("mysign is "+mysign);
		logger.info("sign is "+sign);
		throw new OpenServiceException(OpenError.ERROR_SIGN);
	}

	/**
	 *更新Token
	 * @return OutCmd
	 */
	public OutCmd renewToken(){
		CmdUtils.checkCmd(incmd, Context.cmd_renewtoken_in);
		String newtoken = UUID.randomUUID().toString();
		var.setToken(newtoken);
		CacheService.getInstance().setObj(newtoken, var, 9000);
		OutCmd outcmd = new OutCmd(Context.cmd_renewtoken_out);
		try{
			String encrypt_token = AES.encrypt(newtoken, var.getKey());
			String double_encrypt_token = RSA.publicEncryptAndBase64(rsakey,encrypt_token);
			outcmd.setToken(double_encrypt_token);
			return outcmd;
		}catch (Exception e){
			logger.error("",e);
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_SIGN);
		}
	}

	/**
	 * 请求下载
	 * @return
	 */
	public BizObject req_download(){
		try {
			BizObject t = new BizObject();
			String ip = DispatchService.getInstance().getNodeAddress();
			if (ip .equals("")){
				throw new OpenServiceException(OpenError.ERROR_DOWNLOADERSETUP);
			}else if (ip.equals("null")){
				BizObject b = OpenError.ERROR_DOWNLOADERBUSY.toBiz();
				b.set("wait_seconds", 300);
				return b;
			}

			t.set("respcode", "0000");
			t.set("ip", AES.encrypt(ip,var.getKey()));
			logger.info("req download return "+ip);
			return t;
		}catch (SQLException e){
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}
	}
	
	/**
	 * 初始化RSA，返回AES加密的终端策略
	 * @return OutCmd
	 */
	public OutCmd init_rsa(){
		CmdUtils.checkCmd(incmd, Context.cmd_login_in);
		String encrypt_sn=incmd.getSn();
		byte[] en_sn = RSA.privateDecrypt(rsakey.getPri(), encrypt_sn);

		String sn=new String(BytesEncrypt.decode(en_sn));
		SecretKey key=CmdUtils.decryptRandom2Key(incmd.getRandom(), rsakey);
		logger.info("encrypt_sn is "+encrypt_sn);

		logger.info("sn is "+sn);
		//根据SN查询信息，以JSON通过AES加密传回

		Map m=new HashMap();
		m.put("terminal_sn", sn);

		BizObject t= ServiceClient.getInstance().execute("open.AppOpenService.queryStrategy", m);

		OutCmd outcmd = new OutCmd(Context.cmd_login_out);
		outcmd.setRespcode("0000");
		outcmd.setRespmsg("成功");

		String encrypt_t=AES.encrypt(t.toString(), key);

		outcmd.setCont(encrypt_t);
		outcmd.setUtime(System.currentTimeMillis());
		return outcmd;
	}
	
	//rsa握手
	public OutCmd shakehand(){//第一步，rsa握手获取密钥
		CmdUtils.checkCmd(incmd, Context.cmd_login_in);
		String encrypt_sn=incmd.getSn();
		logger.info("encrypt_sn "+encrypt_sn);
		logger.info("random "+incmd.getRandom());
		SecretKey key=CmdUtils.decryptRandom2Key(incmd.getRandom(), root_rsakey);
		String en_sn = RSA.privateDecryptAndBase64(root_rsakey.getPri(),encrypt_sn);
		
		logger.info("en_sn "+en_sn);
		
		String sn= AES.decrypt(en_sn, key);
		logger.info("sn "+sn);
		TerminalService terminalService = TerminalService.getInstance();
		BizObject terminal = terminalService.getRsaKeyBySN(sn);
		if (!terminal.getString("respcode").equals("0000")) {
			throw new OpenServiceException(Global.getCode(terminal
						.getString("respcode")));
		}
		BizObject data = terminal.getBizObj("data");
		logger.info("sn is "+sn);
		String client_pri=data.getString("client_pri_key");

		BizObject t=new BizObject();

		t.set("client_pri_key", AES.encrypt(client_pri, key));	
		t.set("server_pub_key", AES.encrypt(Global.server_pub_key, key));	
		
		OutCmd outcmd=new OutCmd(Context.cmd_login_out);
		outcmd.setRespcode("0000");
		outcmd.setRespmsg("成功");
		outcmd.setCont(t.toString());
		outcmd.setUtime(System.currentTimeMillis());
		return outcmd;
	}
	
	/**
	 * Same flow as shakehand, but the random value and the SN go through the Root variants of the
	 * decryption helpers.
	 */
	public OutCmd hand(){//第一步，rsa握手获取密钥
		CmdUtils.checkCmd(incmd, Context.cmd_login_in);
		String encrypt_sn=incmd.getSn();
		logger.info("encrypt_sn "+encrypt_sn);
		
		SecretKey key=CmdUtils.decryptRandom2Key4Root(incmd.getRandom(), root_rsakey);
		String en_sn=RSA.privateDecryptAndBase64forRoot(root_rsakey.getPri(),encrypt_sn);
		
		logger.info("en_sn "+en_sn);
		
		String sn= AES.decrypt(en_sn, key);
		logger.info("sn "+sn);
		
		TerminalService terminalService = TerminalService.getInstance();
		BizObject terminal = terminalService.getRsaKeyBySN(sn);
		if (!terminal.getString("respcode").equals("0000")) {
			throw new OpenServiceException(Global.getCode(terminal
						.getString("respcode")));
		}
		BizObject data = terminal.getBizObj("data");
		logger.info("sn is "+sn);
		String client_pri=data.getString("client_pri_key");

		BizObject t=new BizObject();
		t.set("client_pri_key", AES.encrypt(client_pri, key));	
		t.set("server_pub_key", AES.encrypt(Global.server_pub_key, key));
		
		OutCmd outcmd=new OutCmd(Context.cmd_login_out);
		outcmd.setRespcode("0000");
		outcmd.setRespmsg("成功");
		outcmd.setCont(t.toString());
		outcmd.setUtime(System.currentTimeMillis());
		return outcmd;
	}
	
	
	/**
	 * Static, so it is shared across requests; it counts sign-ins blocked by a cached error code
	 * and is used only in log output.
	 */
	static int _intercept=0;
	/**
	 * 签到 核对SN，仅接受特殊SN
	 * @return OutCmd 包含加密的token、signSecret和uid
	 */
	public Object checkIn() {

		String encrypt_sn = incmd.getSn();
		
		String sn = RSA.privateDecrypt2Str(rsakey.getPri(), encrypt_sn);
		
		if(!sn.equals(SPECIAL_SN))
		{
			return OpenError.ERROR_CANDO.getJson();
		}
		
		logger.info("sn is "+sn);
		
		// The default public key is loaded only if rsakey does not already have one.
		if (rsakey.getPub() == null) {
			rsakey.loadPubKey(Global.client_pub_key_default);//客户端默认公钥
		}
		var = new SessionVar();
		var.setClientPubKey(Global.client_pub_key_default);
		var.setSn(sn);
		SecretKey key=CmdUtils.decryptRandom2Key(incmd.getRandom(), rsakey);

		var.setKey(key);
		
		String token = UUID.randomUUID().toString();
		String signsecret=UUID.randomUUID().toString();
		var.setToken(token);
		var.setSignSecret(signsecret);
		CacheService.getInstance().setObj(token, var,9000);
		OutCmd outcmd = new OutCmd(Context.cmd_login_out);
		outcmd.setRespcode("0000");
		outcmd.setRespmsg("成功");
		// The HTTP session id is RSA-encrypted only, with no AES layer, unlike the token and the
		// sign secret.
		String uid=_request.getSession().getId();
		String encrypt_token = AES.encrypt(token, key);
		String double_encrypt_token=RSA.publicEncryptAndBase64(rsakey, encrypt_token.getBytes());
		
		String encrypt_signsecret = AES.encrypt(signsecret, key);
		String double_encrypt_signsecret=RSA.publicEncryptAndBase64(rsakey, encrypt_signsecret.getBytes());
		
		String encrypt_uid = RSA.publicEncryptAndBase64(rsakey, uid.getBytes());
		
		outcmd.setUid(encrypt_uid);
		outcmd.setToken(double_encrypt_token);
		outcmd.setSignSecret(double_encrypt_signsecret);
		outcmd.setUtime(System.currentTimeMillis());
		return outcmd;
	}

	
	/**
	 * POS机签到
	 * @return  OutCmd
	 */
	public Object signIn() {
		return signIn_impl(false);
	}
	
	
	/**
	 * Signs in with the client public key stored for this terminal.
	 */
	public Object signIn_mk() {
		return signIn_impl(true);
	}
	
	
	private Object signIn_impl(boolean isMultiKey) {
		
		if(incmd==null){
			return OpenError.ERROR_BADJSON;
		}
		
		String encrypt_sn = incmd.getSn();
		String lang = incmd.getLang();
		String sn = RSA.privateDecrypt2Str(rsakey.getPri(), encrypt_sn);
		String version=incmd.getVersion();
		
		String p_version = incmd.getProtocolVersion();
		// Both the blocking check and the failure counters below are keyed by the decrypted SN.
		String errorkey=sn+BLACK_CODE_KEY;
		
		String errorcode=CacheService.getInstance().get(errorkey);
		
		// A blocked SN gets the stored code back at once, with no terminal lookup and no request
		// logging.
		if(StringUtils.isNotBlank(errorcode)){
			logger.info("intercept request ......"+errorcode+"    "+_intercept+"     "+sn);
			_intercept++;
			_needlog=false;
			return Global.getCode(errorcode);
		}

		logger.info("sn is " + sn);

		
		// The token is created before the lookup because getTerminal receives it.
		String token = UUID.randomUUID().toString();
		String signsecret=UUID.randomUUID().toString();
		BizObject terminal=getTerminal(sn,version,token);

		if (!terminal.getString("respcode").equals("0000")) {
			
			// 同一错误码在300秒内累计达到50次，则将该SN拉黑300秒
			Code oe=Global.getCode(terminal
					.getString("respcode"));
			String key=errorkey+"."+oe.getCode();
			// setnx creates the counter at "0" only if it is absent, expire runs on every failure,
			// and incr counts this one; the 50th failure reads 50, stores the code under errorkey
			// for 300 and deletes the counter.
			CacheService.getInstance().setnx(key, "0");
			CacheService.getInstance().expire(key, 300);
			CacheService.getInstance().incr(key);

			
			int i=Integer.parseInt(CacheService.getInstance().get(key));
			logger.info(oe.getCode()+"  "+i+"   "+sn);
			if(i>=50){
				CacheService.getInstance().set(errorkey, oe.getCode(),	300);
				CacheService.getInstance().del(key);
			}
				
			return oe;
		}
		// The terminal fields are read from the nested "data" object when the response has one.
		if( terminal.getBizObj("data")!=null)
			terminal=terminal.getBizObj("data");

		String client_pub = "";
		if(isMultiKey){
			client_pub = terminal.getString("client_pub_key");
		}else{
			client_pub = Global.client_pub_key_default;//客户端默认公钥
		}
		if (rsakey.getPub() == null) {
			rsakey.loadPubKey(client_pub);
		}
		var = new SessionVar();
		var.setClientPubKey(client_pub);
		var.setSn(terminal.getString("term_sn"));
		var.setLang(lang);
		var.setDevice_id(terminal.getString("device_id"));
		logger.info("device id is "+terminal.getString("device_id"));
		logger.info("random is "+incmd.getRandom());
		SecretKey key=CmdUtils.decryptRandom2Key(incmd.getRandom(), rsakey);

		var.setKey(key);

		var.setToken(token);
		var.setSignSecret(signsecret);
		
		CacheService.getInstance().setObj(token, var,9000);
		OutCmd outcmd = new OutCmd(Context.cmd_login_out);

		// The client sends a comma-separated list and the last entry is echoed back, e.g. "1,2,3"
		// gives "3".
		if (StringUtils.isNotBlank(p_version)) {
			String[] pv = p_version.split(",");
			outcmd.setProtocolVersion(pv[pv.length - 1]);
		}

		outcmd.setRespcode("0000");
		outcmd.setRespmsg("成功");
		outcmd.setInitstatus(terminal.getString("initstatus"));
		outcmd.setStatus(terminal.getString("status"));
		String uid=_request.getSession().getId();
		String encrypt_token = AES.encrypt(token, key);
		String double_encrypt_token=RSA.publicEncryptAndBase64(rsakey, encrypt_token.getBytes());
		
		String encrypt_signsecret = AES.encrypt(signsecret, key);
		String double_encrypt_signsecret=RSA.publicEncryptAndBase64(rsakey, encrypt_signsecret.getBytes());
		
		String encrypt_uid = RSA.publicEncryptAndBase64(rsakey, uid.getBytes());
		
		outcmd.setUid(encrypt_uid);
		outcmd.setToken(double_encrypt_token);
		outcmd.setSignSecret(double_encrypt_signsecret);

		outcmd.setUtime(System.currentTimeMillis());
		return outcmd;
	}

	/**
	 * Shared by all requests; it appears only in log output and is decremented at the end of
	 * download2.
	 */
	public static LongAdder waiting=new LongAdder();
	/**
	 * Static count of downloads in progress; download increments it on entry and decrements it in
	 * finally, then reports it as the node load.
	 */
	public static int wait=0;


	/**
	 * 分段下载
	 *
	 * @throws SQLException sql
	 */
	@Download
	public void download() throws SQLException, IOException {

		wait++;


		try{
		
		logger.info("begin download ......"+waiting);
		DispatchService.getInstance().addNodeDownloading(SERVERNAME);


		CmdUtils.checkCmd(incmd, Context.cmd_download_in);

		// The payload is decrypted with the session AES key and parsed into a C2302 that carries
		// the file hash and the starting byte offset.
		String content = AES.decrypt(incmd.getCont(), var.getKey());

		C2302 c2302 = JsonUtils.readC2302(content);

		logger.info("c2302: " + c2302);
		String sha2 = c2302.getSha2();

		int start = 0;

			// The range is cast to int and used as the byte offset where writeFile starts.
			start = (int) c2302.getRange();

			CacheService.getInstance().writeFile(sha2,"paxfile", _response,start);
		}
		finally {
			wait--;

			logger.info("end download ......"+waiting+"   "+wait);

			// Runs even when the download fails, so the reported load includes only requests still
			// in progress.
			DispatchService.getInstance().setNodeLoad(SERVERNAME,wait);
		}
	}

	@Download
	public void download2(){

		logger.info("begin download2 ......"+waiting);
		
		CmdUtils.checkCmd(incmd, Context.cmd_download_in);

		String content = AES.decrypt(incmd.getCont(), var.getKey());

		C2302 c2302 = JsonUtils.readC2302(content);

		logger.info("c2302: " + c2302);
		String sha2 = c2302.getSha2();

		MongoFile file = FileService.getInstance().getFile(sha2, "paxfile");

		if(file==null)
			throw new OpenServiceException(OpenError.ERROR_NOFILE);


		_response.setContentType("application/octet-stream");
		_response.setCharacterEncoding("utf-8");
		_response.setHeader("Content-Transfer-Encoding", "binary");
		_response.setHeader("Content-Disposition", "attachment; filename="+file.filename);


		int start = 0;

		start = (int) c2302.getRange();

		long len=file.f.length();
		long contlen=len-start;
		logger.info("----contlen:"+contlen);
		_response.setHeader("Accept-Ranges", "bytes");
		_response.setHeader("Content-Length", contlen+"");
		_response.setHeader("Content-Range", "bytes "+start+"-"+Long.toString(len-1)+"/"+len);

		 FileInputStream inputStream = null;
		try {
			 inputStream = new FileInputStream(file.f);
			if (start > 0) {
				// Skips to the requested offset so that only the remaining bytes are sent.
				inputStream.skip(start);
			}
			int c;
			// Copies the file one byte at a time until read returns -1.
			while ((c = inputStream.read()) != -1) {
				_response.getOutputStream().write(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("",e);
			throw new OpenServiceException(OpenError.ERROR_SYSTEM);
		}finally {
			// The response stream is closed here only when the input stream was opened.
			if(inputStream!=null)
				try {
					inputStream.close();
					_response.getOutputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		logger.info("end download2 ......"+waiting);
		waiting.decrement();
	}


	

	/**
	 * The content is parsed as plain JSON without decryption. terminal_sn is set from the session,
	 * replacing any value the client sent, before the data is forwarded.
	 */
	public BizObject download_success() {

		String content = incmd.getCont();
		logger.info("content " + content);
		Map obj = JsonUtils.read(content);
		
		logger.info("var is " + var);
		logger.info("obj is " + obj);
		obj.put("terminal_sn", var.getSn());
		logger.info("obj is " + obj);
		BizObject t = ServiceClient.getInstance().execute("open.FirmwareOpenService.downloadSuccess", obj);
		
		return t;
	}

	/**
	 * Parses and logs the content, then returns respcode "0000" with "success" whatever the
	 * content holds.
	 */
	public BizObject loadNotice() {

		String content = incmd.getCont();
		logger.info("content " + content);
		Map<String, String> obj = JsonUtils.read(content);
		
		logger.info("var is " + var);
		logger.info("obj is " + obj);
		logger.info("obj is " + obj);
		
		BizObject t = new BizObject();
		t.set("respcode","0000");
		t.set("respmsg","success");
		
		return t;
	}
	
	/**
	 * 注册：内容经AES解密后转交平台服务处理
	 * @return BizObject返回码 JSON
	 */
	public BizObject reg() {

		String content = AES.decrypt(incmd.getCont(), var.getKey());
		Map<String, String> obj = JsonUtils.read(content);
		
		logger.info("var is " + var);
		logger.info("obj is " + obj);
		logger.info("obj is " + obj);

		BizObject t= ServiceClient.getInstance().execute("open.PlatformService.reg", obj);
		return t;
	}
	
	/**
	 * Ends the HTTP session and deletes the cached SessionVar under the command's token, so later
	 * requests with that token fail checkToken; it returns an empty string.
	 */
	public String signOut() {
		
		_request.getSession().invalidate();
		CacheService.getInstance().del(incmd.getToken());
		return "";
	}
}
