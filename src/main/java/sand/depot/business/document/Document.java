/*
 * Stores uploaded files on disk and records each one as a row of the "annex" table, and also
 * queries, soft-deletes and locates those rows. The upload entry points build an annex BizObject
 * with BizID and history "1" and pass it to updateAnnex(annex, file, size). That method takes the
 * current user's upload directory, saves the row to get an ID, and moves the file to directory +
 * id + suffix. Picture uploads are re-rendered through Thumbnail first, and thumbNail writes
 * resized variants for each image kind. Reads skip rows whose deleted column is set, and most
 * operations depend on the current ActionHandler's user and session.
 */
package sand.depot.business.document;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.BusinessModel;
import sand.depot.tool.system.AlarmException;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.ExpiredException;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;
import tool.dao.UidGenerator;
import tool.util.Instrument;

public class Document extends BusinessModel
{
	private static Logger logger = Logger.getLogger(Document.class);
	
	/**
	 * Image-kind keys that thumbNail compares against to choose the set of resized variants and
	 * the watermark setting.
	 */
	public static final String TYPE_RENDERPIC = "renderpic";
	public static final String TYPE_USERPIC = "userpic";
	public static final String TYPE_TEAMPIC = "teampic";
	public static final String TYPE_TASKPIC = "taskpic";
	public static final String TYPE_MALLPIC = "mallpic";
	/**
	 * Evaluated once when the class is initialized, so ActionHandler._context must already be set
	 * by then or initialization of Document fails.
	 */
	public static final String WATERMARK_PATH = ActionHandler._context.getRealPath("/") + "/images/orange/watermarks.png";
	
	public Document(BizObject curuser, JDO jdo)
	{
		super(curuser, jdo);
	}

	@Override
	public void delete() throws SQLException
	{

	}

	@Override
	public void refreshById(String id) throws SQLException
	{

	}

	@Override
	public void save() throws SQLException
	{

	}

	public static void updateFiles(String BizId, String patch, List<File> files) throws SQLException
	{
		// Each file becomes its own annex row under BizId with a 2 MB limit, through the private
		// list overload.
		updateAnnex(BizId, files);
	}
	
	public static void updateFile(String BizId, File file,String remark) throws SQLException
	{
		// An IOException is printed and swallowed here, so callers only see SQLException and the
		// exceptions thrown along the upload path.
		try
		{
			updateAnnex(BizId, file,remark);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void updateFiles(String BizId, List<File> files) throws SQLException
	{
		updateAnnex(BizId, files);
	}
	
	public static void updateFiles(String BizId, List<File> files, int size) throws SQLException
	{
		for (File f : files)
		{
			// A new BizObject for each file starts with an empty ID, so every file is inserted as
			// a separate row; size is the limit in MB.
			BizObject annex = new BizObject("annex");
			annex.set("BizId", BizId);
			updateAnnex(annex, f, size);
		} 
	}
	
	public static void updateCopyFiles(String BizId, List<BizObject> annexs) throws SQLException, FileNotFoundException, IOException
	{
		for (BizObject annex : annexs)
		{
			// Copies are written into the current employee's upload directory, and the path is
			// looked up again on each iteration.
			String pathStr = Instrument.getUpPath(ActionHandler.currentEmployee().getEmployee().getID());
			updateCopyAnnex(BizId, pathStr, annex);
		} 
	}
	
	/**
	 * 获取文件后缀
	 * 
	 * @param fname
	 * 
	 * @return
	 */
	public static String getFileSuffix(String fname)
	{
		// The extension keeps its dot and is lowercased: "photo.JPG" gives ".jpg",
		// "archive.tar.gz" gives ".gz", ".bashrc" gives ".bashrc", and a name with no dot gives
		// "".
		String body = "";
		String ext = "";
		int dot = fname.lastIndexOf(".");
		if (dot != -1)
		{
			body = fname.substring(0, dot);
			ext = fname.substring(dot).toLowerCase();
		}
		else
		{
			body = fname;
			ext = "";
		}
		return ext;
	}
	
	public static String getFileBody(String fname)
	{
		String body = "";
		// Cuts at the last dot, so "archive.tar.gz" gives "archive.tar"; a name with no dot is
		// returned whole.
		int dot = fname.lastIndexOf(".");
		if (dot != -1)
		{
			body = fname.substring(0, dot);
		}
		else
		{
			body = fname;
		}
		return body;
	}
	
	public void updateFileOOLLDD(String BizId, String patch, File file, final String remarks) throws SQLException
	{
		String pathStr = Instrument.getUpPath(_user.getID());
	}
	
	public static File getFile(String annexId) throws SQLException
	{
		QueryFactory qf = new QueryFactory("annex");
		BizObject annex = qf.getByID(annexId);
		// A row marked deleted "1" is treated the same as a missing row.
		if (annex == null || annex.getString("deleted").equals("1"))
		{
			throw new ControllableException("文件找不到，请重新上传！");
		}
		String path = annex.getString("annexurl");
		// Rebuilds the on-disk name that updateAnnex writes (directory + id + suffix); it does not
		// check whether the file exists.
		File f = new File(path + annex.getId() + annex.getString("suffix"));
		return f;
	}
	
	/**
	 * 生成一个临时文件。
	 * 
	 * @param data
	 * 
	 * @return
	 */
	public static File createFile(byte[] data)
	{
		String pathStr = Instrument.getUpPath(ActionHandler.currentActionHandler().getCurUser().getID());
		String filename = UidGenerator.getUUId();
		// The file has no suffix and a UUID name in the current user's upload directory.
		BufferedOutputStream stream = null;
		File file = null;
		try
		{
			// file is assigned before the stream opens, so after a write error, which is only
			// printed, the returned File may point to a missing or incomplete file.
			file = new File(pathStr + filename);
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return file;
	}
	
	public static void updatePicAnnex(BizObject annex, File file, int size) throws SQLException
	{
		String fname = file.getName();
		logger.info("file name is " + fname);
		// Both checks must pass: Thumbnail.isPicture on the name, then Thumbnail.isImage on the
		// file itself.
		if (!Thumbnail.isPicture(fname))
		{
			logger.info("fname is " + fname);
			throw new AlarmException("不是有效图片文件 " + fname);
		}
		if (!Thumbnail.isImage(file))
		{
			logger.info("fname is " + fname);
			throw new AlarmException("不是有效图片文件 " + fname);
		}
		logger.info("file size is " + file.length());
		// If rendering fails (render returns null), the original file is stored instead; otherwise
		// the rendered file, with its own name and suffix, is what gets moved and recorded.
		File file2 = render(file);
		if (file2 != null)
		{
			logger.info("file2 size is " + file2.length());
			updateAnnex(annex, file2, size);
			logger.info("fname is " + file2.getName());
		}
		else
		{
			logger.info("二次渲染失败");
			updateAnnex(annex, file, size);
		}
	}
	
	/**
	 * @param annex
	 * 
	 * @param file
	 * 
	 * @param size
	 *            MB
	 * 
	 * @throws SQLException
	 */
	public static void updateAnnex(BizObject annex, File file, int size) throws SQLException
	{
		// Requires a logged-in user; otherwise ExpiredException is thrown before anything is
		// written.
		if (ActionHandler.currentActionHandler().getCurUser() == null)
		{
			throw new ExpiredException("请先登录");
		}
		
		String pathStr = Instrument.getUpPath(ActionHandler.currentActionHandler().getCurUser().getID());
		// pathStr must contain "erp.upload", or indexOf gives -1 and substring throws; for
		// example, "/data/erp.upload/u1/" gives "erp.upload/u1/", the public prefix used in url.
		String abpath = pathStr.substring(pathStr.indexOf("erp.upload"));
		
		System.out.println("pathStr " + pathStr);
		annex.set("history", "1");
		annex.set("ANNEXURL", pathStr);
		annex.set("filesize", file.length());
		String filename = "";
		if (file != null)
		{
			filename = file.getName();
		}
		// annexname and suffix come from the name of the file being stored, so the stored values
		// follow whatever file is passed in, such as a rendered copy.
		String suffix = getFileSuffix(filename);
		annex.set("annexname", filename);
		annex.set("suffix", suffix);
		
		// A transaction is opened on the current session, but nothing in this method commits or
		// rolls it back.
		ActionHandler.currentSession().beginTrans();
		
		if (file != null)
		{
			// size is in MB, so size 2 allows 2,097,152 bytes; the product uses int arithmetic and
			// overflows when size is 2048 or more.
			if (file.length() > size * 1024 * 1024)
			{
				throw new ControllableException("你上传的文件超过了" + size + "M的限制");
			}
			
			// A new row (empty ID) is inserted first to obtain its ID, because url and the on-disk
			// name are built from that ID and then saved with a second addOrUpdate.
			if (annex.getId().equals(""))
			{
				ActionHandler.currentSession().addOrUpdate(annex, ActionHandler.currentActionHandler().getCurUser());
			}
			annex.set("url", abpath + annex.getId() + suffix);
			ActionHandler.currentSession().addOrUpdate(annex, ActionHandler.currentActionHandler().getCurUser());
			
			File newf = null;
			// The target path is ANNEXURL + id + suffix, the same layout getFile and
			// updateCopyAnnex read back.
			String rFileBody = annex.getString("ANNEXURL") + annex.getId() + suffix;
			newf = new File(rFileBody);
			if(newf.exists()){
				logger.info(rFileBody+" file exist ..."+newf.length() +" " + file.length());
				// An existing target of equal length counts as a duplicate upload: the method
				// returns without moving, so the source file stays where it is; a target of
				// different length is deleted and replaced.
				if(newf.length() == file.length()){
					logger.info(file.getName()+"  vs  "+newf.getName()+"   same size file upload ,ignore ...");
					return;
				}else{
					logger.info("delete exist file "+newf.getName());
					newf.delete();
				}
			}
			try
			{
				logger.info("begin move ");
				// A failed move is only logged; the existence and length check below decides
				// whether the upload succeeded.
				FileUtils.moveFile(file, newf);
			}
			catch (IOException e)
			{
				logger.error(e);
				e.printStackTrace();
			}
			
			// Success requires a non-empty target, so an empty file ends in the exception even
			// though its row was already saved.
			if (newf.exists() && newf.length() > 0)
			{
				return;
			}
			else
			{
				throw new ControllableException(" 上传文件失败！！！"+rFileBody+"  "+newf.exists()+"  "+newf.length());
			}
		}
		else
		{
			throw new ControllableException(" 上传空文件失败！！！");
		}
	}
	
	/**
	 * 缩放渲染，
	 * 
	 * @param f
	 * 
	 * @return NULL if IOException
	 */
	private static File render(File f)
	{
		Thumbnail thum;
		try
		{
			// Renders without a watermark and returns Thumbnail.render()'s result, or null after
			// logging an IOException.
			thum = new Thumbnail(f);
			thum.setWatermark(false);
			return thum.render();
		}
		catch (IOException e)
		{
			logger.error("", e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 缩放渲染，
	 * 
	 * @param f
	 */
	public static void thumbNail(File f, String type)
	{
		
		// Names that Thumbnail.isPicture rejects return silently with no variants; a type that
		// matches no constant also does nothing.
		if (!Thumbnail.isPicture(f.getName()))
		{
			return;
		}
		try
		{
			logger.info("type is " + type);
			// These are separate ifs rather than else-ifs, but the constants differ, so at most
			// one branch runs for a given type.
			if (type.equals(TYPE_RENDERPIC))
			{
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(false);
				thum.render();
			}
			if (type.equals(TYPE_USERPIC))
			{
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(false);
				// The third resizeFix argument counts 1, 2, 3 and so on within each type, so each
				// call in a branch gets a distinct value.
				thum.resizeFix(188, 150, 1);
				thum.resizeFix(150, 120, 2);
				thum.resizeFix(125, 100, 3);
				thum.resizeFix(100, 80, 4);
				thum.resizeFix(65, 52, 5);
				logger.info("end resize ");
			}
			if (type.equals(TYPE_TEAMPIC))
			{
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(false);
				thum.resizeFix(230, 150, 1);
				thum.resizeFix(194, 127, 2);
			}
			if (type.equals(TYPE_MALLPIC))
			{
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(true);
				thum.resizeFix(310, 286, 1);
				thum.resizeFix(228, 210, 2);
				thum.resizeFix(115, 106, 3);
				thum.resizeFix(65, 60, 4);
			}
			if (type.equals(TYPE_TASKPIC))
			{
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(true);
				thum.resizeFix(100, 1000, 1);
				thum.resizeFix(274, 178, 2);
				thum.resizeFix(280, 2800, 3);
				// The width check runs after all three resizes, so the task variants are already
				// written when a source narrower than 280 is rejected.
				if (thum.getSrcWidth() < 280)
				{
					throw new ControllableException("优任务图片宽度最小值为280,你上传的图片不符合要求");
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.error(e);
		}
	}
	
	/**
	 * @param annex
	 * 
	 * @param file
	 * 
	 * @throws SQLException
	 */
	public static void updateAnnex(BizObject annex, File file) throws SQLException
	{
		// A null file is rejected here before the 2 MB default limit is applied.
		if (file == null)
		{
			throw new ControllableException("上传文件为空");
		}
		updateAnnex(annex, file, 2);
	}
	
	public static void updateAnnexs(BizObject annex, List<File> files) throws SQLException
	{
		annex.resetObjType("annex");
		for (int i = 0; i < files.size(); i++)
		{
			// The same BizObject is reused, so ID is cleared on each pass to make updateAnnex
			// insert a new row rather than update the previous file's row.
			annex.set("ID", "");
			updateAnnex(annex, files.get(i), 2);
		}
	}
	
	/**
	 * @param BizId
	 * 
	 * @param files
	 * 
	 * @throws SQLException
	 */
	private static void updateAnnex(String BizId, List<File> files) throws SQLException
	{
		BizObject annex = new BizObject("annex");
		for (int i = 0; i < files.size(); i++)
		{
			// Same reuse pattern as updateAnnexs: the cleared ID makes each file a fresh insert,
			// and BizID and history are set again on every pass.
			annex.set("ID", "");
			annex.set("BizID", BizId);
			annex.set("history", "1");
			updateAnnex(annex, files.get(i), 2);
		}
	}
	
	private static void updateCopyAnnex(String BizId, String pathStr, BizObject annex) throws SQLException, FileNotFoundException, IOException
	{
		BizObject annex2;
		String filename = annex.getString("annexname");
		// The suffix is derived from annexname rather than read from the stored suffix column, and
		// is used to find both the source file and the new file.
		String suffix = getFileSuffix(filename);
		File file = null;
		String rFileBody = annex.getString("ANNEXURL") + annex.getId() + suffix;
		file = new File(rFileBody);
		annex2 = new BizObject("annex");
		annex2.set("annexname", annex.getString("annexname"));
		annex2.set("ID", "");
		annex2.set("BizID", BizId);
		annex2.set("history", "1");
		annex2.set("ANNEXURL", pathStr);
		annex2.set("suffix", suffix);
		
		// annex2 is inserted before copying, to get the ID that names the new file; if the copy
		// then fails, the row is already added.
		ActionHandler.currentSession().add(annex2, ActionHandler.currentEmployee().getEmployee());
		File newf = null;
		rFileBody = pathStr + annex2.getId() + suffix;
		newf = new File(rFileBody);
		FileUtils.copyFile(file, newf);
		if (newf.exists() && newf.length() > 0)
		{
			return;
		}
		else
		{
			throw new ControllableException("拷贝文件失败！！！");
		}
	}
	
	private static void updateCopyAnnex(String BizId, String pathStr, List<File> files) throws SQLException, FileNotFoundException, IOException
	{
		BizObject annex = new BizObject("annex");
		String filename = "";
		for (int i = 0; i < files.size(); i++)
		{
			filename = files.get(i).getName();
			annex.set("annexname", filename);
			// One BizObject is reused across files, so the cleared ID makes each add create a new
			// row that receives its own file name.
			annex.set("ID", "");
			annex.set("BizID", BizId);
			annex.set("history", "1");
			annex.set("ANNEXURL", pathStr);
			String suffix = getFileSuffix(filename);
			annex.set("suffix", suffix);
			ActionHandler.currentSession().add(annex, ActionHandler.currentEmployee().getEmployee());
			File newf = null;
			String rFileBody = pathStr + annex.getId() + suffix;
			newf = new File(rFileBody);
			FileUtils.copyFile(files.get(i), newf);
			if (newf.exists() && newf.length() > 0)
			{
				continue;
			}
			else
			{
				throw new ControllableException("拷贝文件失败！！！");
			}
		}
	}
	
	/**
	 * 
	 * @param BizId
	 * 
	 * @param file
	 * 
	 * @param remark
	 * 
	 * @throws SQLException
	 * 
	 * @throws IOException
	 */
	private static void updateAnnex(String BizId, File file,String remark) throws SQLException, IOException
	{
		BizObject annex = new BizObject("annex");
		// Builds a fresh row carrying the remark and hands it to the null-checked overload with
		// its 2 MB limit.
		annex.set("ID", "");
		annex.set("BizID", BizId);
		annex.set("history", "1");
		annex.set("remarks", remark);
		updateAnnex(annex, file);
	}
	
	public void updateAnnexFileOOLLDD(String BizId, String pathStr, File file, String remarks) throws SQLException
	{
		BizObject annex = new BizObject("annex");
		String filename = "";
		filename = file.getName();
		annex.set("annexname", filename);
		annex.set("remarks", remarks);
		System.out.println("annex:" + annex);
	}
	
	public void updateAnnexSystemOOLLDD(String BizId, String pathStr, File file) throws SQLException
	{
		BizObject annex = new BizObject("annex");
		String filename = "";
		filename = file.getName();
		annex.set("annexname", filename);
	}
	
	public void updateAnnexMainOOLLDD(BizObject annex, String BizId, String pathStr) throws SQLException
	{
		annex.set("ID", "");
		annex.set("BizID", BizId);
		annex.set("history", "1");
		// Strips leading path segments: on windows everything through the second '/' goes, so
		// "D:/a/b/" becomes "b/"; otherwise everything through the third goes, so "/a/b/c/"
		// becomes "c/".
		if (ActionHandler.OS_TYPE.equals("windows"))
			annex.set("ANNEXURL", pathStr.substring(pathStr.indexOf("/", pathStr.indexOf("/") + 1) + 1));
		else
			annex.set("ANNEXURL", pathStr.substring(pathStr.indexOf("/", pathStr.indexOf("/", pathStr.indexOf("/") + 1) + 1) + 1));
		// Saves through this instance's _jdo and _user rather than the current session.
		_jdo.addOrUpdate(annex, _user);
	}
	
	public void addAnnex(BizObject annex, String BizId, String pathStr) throws SQLException
	{
		annex.set("ID", "");
		annex.set("BizID", BizId);
		annex.set("history", "1");
		// Unlike updateAnnex, the path is stored as given and no file is moved.
		annex.set("ANNEXURL", pathStr);
		_jdo.add(annex, _user);
	}
	
	public static List<BizObject> queryAnnex(String BizId, String isVip) throws SQLException
	{
		List<BizObject> ans = new ArrayList<BizObject>();
		// A blank BizId returns an empty list without running a query.
		if(StringUtils.isBlank(BizId)){
			return ans;
		}
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = new BizObject("annex");
		
		annex.set("BizID", BizId);
		// An empty isVip means no vip filter; isVip must be non-null because equals is called on
		// it.
		if (!isVip.equals("")){
			annex.set("isvip", isVip);
		}
		// Besides the probe fields BizID and history "1", the hard filter excludes every
		// soft-deleted row.
		annex.set("history", "1");
		anQF.setHardcoreFilter("deleted is null");
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());
		return ans;
	}
	
	public static List<BizObject> queryAnnexByProperty(String BizId, String property, String orderby) throws SQLException
	{
		List<BizObject> ans = new ArrayList<BizObject>();
		if(StringUtils.isBlank(BizId)){
			return ans;
		}
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = new BizObject("annex");
		
		annex.set("BizID", BizId);
		if (!property.equals("")){
			annex.set("Property", property);
		}
		annex.set("history", "1");
		anQF.setHardcoreFilter("deleted is null");
		// orderby is passed through as given, and an empty property skips the Property criterion.
		anQF.setOrderBy(orderby);
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());
		return ans;
	}
	
	public static List<BizObject> queryAnnex(String BizId) throws SQLException
	{
		List<BizObject> ans = new ArrayList<BizObject>();
		if(StringUtils.isBlank(BizId)){
			return ans;
		}
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = new BizObject("annex");
		
		annex.set("BizID", BizId);
		annex.set("history", "1");
		anQF.setHardcoreFilter("deleted is null");
		// Returns the current rows for BizId, newest first by createdate.
		anQF.setOrderBy("createdate desc");
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());
		return ans;
	}
	
	public static List<BizObject> queryAnnex(BizObject annex) throws SQLException
	{
		List<BizObject> ans = new ArrayList<BizObject>();
		QueryFactory anQF = new QueryFactory("annex");
		// The caller's BizObject is used as the probe as is, with no blank check; only the deleted
		// filter is added.
		anQF.setHardcoreFilter("deleted is null");
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());
		return ans;
		
	}
	
	public static void delete(String id) throws SQLException
	{
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = anQF.getByID(id, ActionHandler.currentSession().getCon());
		String userStr = ActionHandler.currentEmployee().getEmployee().getID();
		// Only the employee whose ID matches the row's creator may delete it.
		if (!userStr.equals(annex.getString("creator")))
			throw new ControllableException("只有该文件的上传者才有权删除该文件");
		deleteAnnex(id);
	}
	
	public static void deleteAnnex(String id) throws SQLException
	{
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = anQF.getByID(id, ActionHandler.currentSession().getCon());
		// The row is only flagged, and the file stays on disk; queries here filter on "deleted is
		// null", and getFile rejects "1", so the row no longer shows up.
		annex.set("deleted", 1);
		ActionHandler.currentSession().update(annex);
	}
	
	public static String getFilePath(String id) throws SQLException
	{
		QueryFactory qf = new QueryFactory("annex");
		BizObject annex = qf.getByID(id);
		// Returns only the directory; appending the row's id and suffix gives the file itself, as
		// in getFile.
		return annex.getString("annexurl");
	}
}
