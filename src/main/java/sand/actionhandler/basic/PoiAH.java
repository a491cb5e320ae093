/*
 * Moves tabular data between lists of BizObject and Excel workbooks, inside a request handler.
 * writeExcel builds an .xls from query rows and streams it to the browser as a download, with the
 * first row's map keys as headers. exportExcelX writes a streaming .xlsx with headers the caller
 * supplies to a given stream. readExcel turns every sheet of an uploaded .xls into BizObjects
 * keyed by that sheet's first row. test and test2 link these to an employee query and an uploaded
 * file, and test2 forwards the parsed list to a JSP.
 */
package sand.actionhandler.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class PoiAH extends ActionHandler{

	static Logger logger = Logger.getLogger(
			PoiAH.class.getName());
	public PoiAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_moduleId = "system";
	}
	public void test() throws SQLException{
		// The SQL column aliases become the BizObject map keys, and writeExcel then writes those
		// keys as the header text.
		List<BizObject>  v = QueryFactory
		.executeQuerySQL("select username as 用户姓名 , loginname as 登录名   from employee");
		BizObject b = v.get(0);
		logger.info("b map is  "+b.getMap());
		this.writeExcel(v, "exp1.xls");
	}
	public void test2() throws SQLException, FileNotFoundException{
		File f = this.getUploadFile();
		List<BizObject>  v = this.readExcel(new FileInputStream(f));
		// The JSP set in _nextUrl reads the parsed rows from the "objList" attribute.
		this.setAttribute("objList", v);
		_nextUrl = "/template/basic/testImport.jsp";
	}
	  public  void  writeExcel(List<BizObject> list, String  filename){
		  _dispatched = true;
		  try  {
			  HSSFWorkbook  workbook  =   new  HSSFWorkbook();
				 HSSFSheet  sheet  = workbook.createSheet();  //创建工作表
				 HSSFRow  row  =  sheet.createRow(0);  //创建行
				 // The header set comes only from the first object's keys, so every row is written
				 // with those columns; an empty list throws here, the catch below logs it, and no
				 // file is sent.
				 BizObject b = list.get(0);
				 
				 Map m = b.getMap();
				 int i=0;
				 String[] cols = new String[m.size()];
				 Iterator itor = m.keySet().iterator();
				 while(itor.hasNext()){
					String itorstr = itor.next().toString();
					logger.info("cols "+i+" value is "+itorstr);
					cols[i] = itorstr;
					i++;
				 }
				//创建标题。
				 i=0;
				 for(String s : cols){
					 // i is incremented before createCell, so headers start at column index 1 and
					 // column A stays empty; with two keys the headers land in B and C.
					 i++;
					 HSSFCell cell0  = row.createCell((short)i); 
					 cell0.setCellType(HSSFCell.CELL_TYPE_STRING);
					 cell0.setCellValue(s);
				 }
				//创建数据
				 for (i = 0; i < list.size(); i++) {	
					BizObject c = list.get(i);
					// Data row i goes to sheet row i+1, directly under the header row 0, and j is
					// offset the same way so each value lines up under its header.
					HSSFRow  row1 = sheet.createRow((short)(i+1));
					int j=0;
					for(String s : cols){
						j++;
						HSSFCell c0 = row1.createCell((short)j);
						c0.setCellValue(c.getString(s));
					}
				 }
		  
			   //不保存到硬盘，直接进入到浏览器提供的下载面板
			    

			    _response.addHeader("Content-Disposition", "attachment; filename=\"" + filename +"\"");
			    OutputStream os = _response.getOutputStream();
			    workbook.write(os);
			    os.flush();
			    os.close();
			   System.out.println("文件生成...");   
		    }  catch (Exception e)  {  
		    	logger.error("", e);
		    	e.printStackTrace();  
		    	System.out.println("已运行 xlCreate() : " + e);  
		    }  
		  }
	  
	  
	  public   void  exportExcelX(Map<String, String> headMap , List<BizObject> list, OutputStream out){
		  // Keeps 1000 rows in memory and flushes older ones to temp files, compressed by the next
		  // call, so large lists do not fill the heap; the caller owns out, which is not closed
		  // here.
		  SXSSFWorkbook  wb  =   new  SXSSFWorkbook( 1000 );   
		    wb.setCompressTempFiles( true );   
		     //表头样式   
		    CellStyle titleStyle  = wb.createCellStyle();   
		    titleStyle.setAlignment(CellStyle.ALIGN_CENTER);    
		    Font titleFont  = wb.createFont();    
		    titleFont.setFontHeightInPoints(( short ) 20)   ;
		    titleStyle.setFont(titleFont);   
		    //列头样式   
		    CellStyle headerStyle  = wb.createCellStyle();   
		    headerStyle.setAlignment(CellStyle.ALIGN_CENTER);    
		    Font headerFont  = wb.createFont();    
		    headerFont.setFontHeightInPoints(( short ) 12)   ;
		    headerStyle.setFont(headerFont);   
		     //单元格样式   
		    CellStyle cellStyle  = wb.createCellStyle();   
		    cellStyle.setAlignment(CellStyle.ALIGN_CENTER);    
		    Font cellFont  = wb.createFont();
		    cellStyle.setFont(cellFont);   
		    SXSSFSheet  sheet  = wb.createSheet();
		    //列宽度数组，默认为字段名字节数
		    int  minBytes  =   17 ; 
		     //headMap 的大小
		    int []  arrColWidth  =   new   int [ headMap.size() ];
		     //键数组
		    String[] properties  =   new  String[headMap.size()];   
		     //值数组
		    String[] headers  =   new  String[headMap.size()];  
		     
		    int  ii  =   0 ;   
		     // 循环指定标题
		    for ( Iterator<String>  iter  = headMap.keySet().iterator();  iter .hasNext();){   
			     
		      String  fieldName  =  iter.next();    
		      properties[ii]  = fieldName;   
		      headers[ii]  = headMap.get(fieldName);   
		      int  bytes  = fieldName.getBytes().length;   
		      // Width is the larger of 17 and the key's byte length in the platform charset,
		      // scaled by 256 because POI measures width in 1/256 of a character; a 4-byte key
		      // gives 17*256 = 4352.
		      arrColWidth[ii]  = bytes < minBytes ? minBytes : bytes;   
		       //指定列宽
		      sheet.setColumnWidth(ii,  arrColWidth [ii]* 256);
		      ii++;   
		    }   
		     // 遍历集合数据，产生数据行
		    int  rowIndex  =   0 ;
		    
		     
		    for ( BizObject  obj  : list){   
		      // The first object reuses the sheet created above, and reaching 65535 opens a new
		      // sheet; each sheet gets a header at row 0 and data rows 1 to 65534. Sheets added
		      // this way do not get the column widths set above, and an empty list leaves one
		      // sheet with no header.
		      if (rowIndex  == 65535 || rowIndex  ==   0 ){   
		        if (rowIndex  !=   0 ) sheet  = wb.createSheet();//如果数据超过了，则在第二页显示 
		        
		        
		        SXSSFRow  headerRow  = sheet.createRow( 0 );   
		         //产生表格标题行
		        for ( int  i  =   0 ;i < headers.length; i++) {
		        	
		        SXSSFCell  cell  = headerRow.createCell(i);   
		        
		        cell.setCellValue(headers[i]);
		        	
		          cell.setCellStyle(headerStyle);   
		        }   
		        rowIndex  =   1 ;   
		      }   
		       
		      SXSSFRow  dataRow  = sheet.createRow(rowIndex);   
		      for ( int  i  =   0 ;i < properties.length; i++){   
		        SXSSFCell  newCell  = dataRow.createCell(i);   
		        newCell.setCellValue(obj.getString(properties[i]));
		        newCell.setCellStyle(cellStyle);   
		      }   
		      rowIndex++;   
		    }   
		     
		    try  {   
		      wb.write(out);   
		    } catch  (IOException e)   {   
		      e.printStackTrace();   
		      logger.error("【ExcelUtil.exportExcelX】:",e);
		    }   
		  }
	    
	    //读取所有sheet，第一行作为列名，其余行按列名存值，取值去掉空格
	    public List readExcel(FileInputStream fs){
	    	// The "#" pattern drops the fraction, so a numeric cell 3.7 is stored as "4".
	    	DecimalFormat df = new DecimalFormat("#");
	    	// These defaults are overwritten index by index by each sheet's row 0; a header row
	    	// with more than 25 cells overflows the array, which ends parsing through the catch
	    	// below.
	    	String[] colname = new String[]{"no","DESCRIPTION","topic","PLEVEL","product","planenddate","reportdate","pfrom",
					"reporter","process1","project1","process1date",
					"process2","project2","process2date","process3",
					"project3","process3date","processman","end",
					"enddate","endman","judgeman","judgedate","state"};

			List retV = new ArrayList();
	        try {    	
	        HSSFWorkbook workbook = new HSSFWorkbook(fs);
	        for ( int numSheets = 0; numSheets < workbook.getNumberOfSheets(); numSheets++) {   
				if (null != workbook.getSheetAt(numSheets)) {   
				HSSFSheet aSheet = workbook.getSheetAt(numSheets);// 获得一个sheet  
				for ( int rowNumOfSheet = 0; rowNumOfSheet <= aSheet .getLastRowNum(); rowNumOfSheet++) {   
				if (null != aSheet .getRow(rowNumOfSheet)) {   
				HSSFRow aRow = aSheet .getRow(rowNumOfSheet);// 获得一个行  
				BizObject user = new BizObject(); 
				for ( short cellNumOfRow = 0; cellNumOfRow < aRow .getLastCellNum(); cellNumOfRow++) {  
				String strCell = "";
				HSSFCell aCell = aRow.getCell(cellNumOfRow);
				if(aCell!=null && rowNumOfSheet == 0){
					// Header text has all spaces removed; a missing header cell leaves "" as that
					// column's key.
					strCell = aCell.getStringCellValue().trim().replace(" ", "");
				}
				if(rowNumOfSheet == 0){
					colname[cellNumOfRow] = strCell;
				}else{
					// A null cell in a data row sets no key at all, so that field is absent from
					// the object rather than empty.
					if (null != aRow.getCell(cellNumOfRow)) {   					 
						int cellType = aCell.getCellType();
						switch (cellType) {			 
						case HSSFCell.CELL_TYPE_NUMERIC:
							// Date-formatted numeric cells become yyyy-MM-dd strings, and other
							// numbers go through df.
							if (HSSFDateUtil.isCellDateFormatted(aCell)) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								strCell = sdf.format(aCell.getDateCellValue());
							} else {
								strCell =df.format(aCell.getNumericCellValue());
							}		 
							break;		 
						case HSSFCell.CELL_TYPE_STRING:
							strCell = aCell.getStringCellValue().trim().replace(" ", "");
							break;			 
						case HSSFCell.CELL_TYPE_BLANK:
							strCell = aCell.getStringCellValue().trim().replace(" ", "");
							break;			 
						// Formula, boolean and error cells are only logged and stored as "".
						default:
							System.out.print("格式不对不读");
							logger.info("格式不对不读");
							break;			 
						}
						user.set(colname[cellNumOfRow], strCell);
						logger.info("set " +colname[cellNumOfRow]+" value " +strCell);
						}
					} 
				} 
				// Every non-null row is added, including row 0 of each sheet, which adds an object
				// with no fields.
				retV.add(user);
				} 
				} 
				} 
				}  
	        }catch(Exception e){
	        	e.printStackTrace();
	        	logger.error("", e);
	        }
			return retV;
							

	    }

}
