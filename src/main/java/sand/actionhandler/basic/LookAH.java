/*
 * Serves server log files to the browser in two ways: it streams newly appended lines of a log one
 * at a time over Ajax, and it downloads whole files as attachments. viewlog opens a file under the
 * configured log_path into a static RandomAccessFile that all handler instances share. It also
 * stores that file's current length in the user's session as the read offset. Each chat call then
 * reads one line from that offset and moves it forward. listFile separately deletes .jpg and .png
 * files from the configured file_path directory.
 */
package sand.actionhandler.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.CandoCheck;
import sand.depot.business.document.Document;
import sand.depot.tool.system.SystemKit;

@AccessControl("no")
public class LookAH extends ActionHandler{
private Logger logger=Logger.getLogger(LookAH.class);
	public LookAH(HttpServletRequest req,HttpServletResponse res) {
		super(req, res);
	}
  
	
	@Ajax
	@CandoCheck("system_log")
	public String chat() throws InterruptedException, SQLException, IOException{
		// An empty result means readLogLine found no new line before it stopped waiting.
		String log=readLogLine();
		if(StringUtils.isNotBlank(log)){
			return StringEscapeUtils.escapeHtml4(log);}
		return "";
	}
	
	/**
	 * Static, so every request and user reads through this one handle, while each session keeps
	 * its own read offset.
	 */
	static RandomAccessFile _logFile=null;
	/**
	 * Working copy of the session offset, reloaded from the session at the start of every
	 * readLogLine.
	 */
	long lastTimeFileSize;//最新文件末尾
	@CandoCheck("system_log")
	public void viewlog() throws SQLException, IOException{
		String filename=getParameter("filename");
		// A non-empty name replaces the open file, and an empty one keeps whatever file an earlier
		// call left open.
		if(!filename.equals("")){
			if(_logFile!=null){
				 _logFile.close();
				 _logFile=null;
			}
			_logFile=getRandomAccessFile(filename);
		}
		// Also covers a failed open, because getRandomAccessFile returns null when the file is
		// refused or missing.
		if(_logFile==null){
			_logFile=getRandomAccessFile("businesslog");
		}
		// Starting the offset at the current end means chat shows only lines written after this
		// page was opened.
		lastTimeFileSize=_logFile.length();
		_curuser.set("lastTimeFileSize",Long.valueOf(lastTimeFileSize));
		_nextUrl="/template/basic/admin/viewlog.jsp";
	}
	private RandomAccessFile getRandomAccessFile(String filename) throws SQLException{  
		
		String filepath=SystemKit.getParamById("system_core", "log_path");
		File baseDir=new File(filepath+"/");
		filepath=filepath+"/"+filename;
		File logFile=new File(filepath);
		try {  
			// A name such as ../x resolves outside log_path and is refused here, so the catch
			// below prints the trace and the method returns null.
			if(!isInsideFolder(baseDir, logFile)){
				throw new FileNotFoundException(filename);
			}
	        RandomAccessFile randomFile= new RandomAccessFile(logFile, "r");  
	        return randomFile;
	    } catch (FileNotFoundException e) {  
	        e.printStackTrace();
	    } catch (IOException e) {  
	        e.printStackTrace();
	    }  
	    return null;
	} 
	
	private static boolean isInsideFolder(File base, File file) throws IOException{
		String basePath=base.getCanonicalPath();
		String filePath=file.getCanonicalPath();
		// The trailing separator stops a sibling such as /var/logs2/a from matching the base
		// /var/logs, and it means the base directory itself never counts as inside.
		String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
		return filePath.startsWith(prefix);
	}
	
	private void addLastTimeFileSize(long size){
		// The +1 counts one line-terminator byte. readLine turns each byte into one char, so the
		// line length equals the bytes it consumed before the terminator; offset 100 plus the line
		// abc gives 104.
		lastTimeFileSize=lastTimeFileSize+size+1;
		_curuser.set("lastTimeFileSize",Long.valueOf(lastTimeFileSize));
	}
	
	@Ajax
	public String listFile() throws SQLException{
		int n=0;
		String ret="";
		String filepath=SystemKit.getParamById("system_core", "file_path");
		long startTime = System.currentTimeMillis();   // 获取开始时间
		File dir=new File(filepath);
		File file[]=dir.listFiles();
		// Only entries directly in file_path are examined, and subdirectories are skipped rather
		// than searched.
		for(int i=0;i<file.length;i++){
			if(!file[i].isDirectory()){
				System.out.println(file[i].getAbsolutePath());
				String name=file[i].getName();
				String ext=Document.getFileSuffix(name);
				logger.info("filename "+name+"     "+ext);
				// The suffix is compared in lower case, so a.JPG and b.png both match.
				if(ext.toLowerCase().equals(".jpg")||ext.toLowerCase().equals(".png")){
					logger.info("delete file "+name);
					ret=ret+name+" ; \r\n";
					file[i].delete();
					n=n+1;
				}
				
			}
		}
		// The result lists each deleted name followed by " ; " and CRLF, then the count of
		// deletions.
		ret=ret+".  共删除文件 "+n;
		System.out.println(System.currentTimeMillis() - startTime); // 计算消耗时间
		return ret;
	}
	
	private synchronized String readLogLine() throws SQLException, IOException, InterruptedException{
		if(_curuser==null){return "";}
		long waitmili=0;
		if(_logFile==null){
			_logFile=getRandomAccessFile("businesslog");
		}
		// Defaults to 0, the start of the file, when viewlog never stored an offset in this
		// session.
		lastTimeFileSize=_curuser.getLongValue("lastTimeFileSize",0);
		String tmp="";
		_logFile.seek(lastTimeFileSize);
		// 跳过本处理器自身产生的日志行，无新日志时最多等待约6秒
		while ((tmp =_logFile.readLine())==null || tmp!=null && tmp.contains("LookAH.chat") ) {
			lastTimeFileSize=_logFile.length();
			_logFile.seek(lastTimeFileSize);
			Thread.sleep(waitmili);
			
			if(waitmili>6000){
				waitmili=0;
				return "";
			}
			waitmili=waitmili+500;
		}
		addLastTimeFileSize(tmp.length());
		waitmili=0;
		// readLine maps each byte to a char, so getting the ISO8859-1 bytes recovers the raw line,
		// which is then decoded with the platform default charset.
		tmp= new String(tmp.getBytes("ISO8859-1"));
		return tmp;
	}
	
	
	
	@CandoCheck("session")
	public void look() throws SQLException{
		logger.info("curuser is "+this._curuser);
		this._dispatched = true ;
    	

		String filename=getParameter("filename");

		String filepath=SystemKit.getParamById("system_core", "log_path");
		File baseDir=new File(filepath+"/");
		filepath=filepath+"/"+filename;
		// The header has to be set before the output stream is fetched and written, or it cannot
		// reach the client.
		this._response.addHeader("Content-Disposition", "attachment; filename=\""+filename+"\"");
		
	    OutputStream os = null ;
	    FileInputStream fis = null ;	
		   try {
				 
		        
		        
		        os = this._response.getOutputStream();
		        // The check runs after the stream is obtained, so a refused name reaches the catch
		        // and the client gets the attachment header with an empty body.
		        if(!isInsideFolder(baseDir, new File(filepath))){
		        	throw new FileNotFoundException(filename);
		        }
		        fis = new FileInputStream(filepath);
		        logger.info("file  is "+fis);
		        	
		            byte[] b = new byte[10240] ;
		            int i = 0 ;
		            // Copies in 10 KB chunks until read returns -1 at end of file.
		            while( (i = fis.read(b))> 0 ) {
		                os.write(b, 0, i) ;
		            }
		            logger.info("come on1  ");
		            fis.close() ;
		            os.flush() ;
		            os.close();
		            logger.info("come on 2 ");

			}catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}finally{
				// Closes whatever was opened if an exception cut the copy short, and ignores
				// errors from closing a second time.
				try {if(fis!=null) fis.close() ;if(os!=null) {os.close();}}catch (IOException e) {}
			}
	    
				
	}
	
	@CandoCheck("session")
	public void look2() throws SQLException{
		// The path is opened exactly as the filepath parameter gives it, and the download is
		// always named foryou.
		String filepath=getParameter("filepath");
		logger.info("curuser is "+this._curuser);
		this._dispatched = true ;
    	

		this._response.addHeader("Content-Disposition", "attachment; filename=\"foryou\"");
		
	    OutputStream os = null ;
	    FileInputStream fis = null ;	
		   try {
				 
		        
		        
		        os = this._response.getOutputStream();
		        fis = new FileInputStream(filepath);
		        logger.info("file  is "+fis);
		        	
		            byte[] b = new byte[10240] ;
		            int i = 0 ;
		            while( (i = fis.read(b))> 0 ) {
		                os.write(b, 0, i) ;
		            }
		            logger.info("come on1  ");
		            fis.close() ;
		            os.flush() ;
		            os.close();
		            logger.info("come on 2 ");

			}catch (Exception e) {
				e.printStackTrace();
				logger.error("", e);
			}finally{
				try {if(fis!=null) fis.close() ;if(os!=null) {os.close();}}catch (IOException e) {}
			}
	    
				
	}
	
}
