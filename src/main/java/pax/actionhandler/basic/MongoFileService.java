/*
 * Serves, removes and checks stored files addressed by an id parameter and a storage type, mostly
 * through CacheService. Actions that stream a file set the dispatched flag before writing to the
 * response themselves, and a blank type defaults to picfile. refreshFile and removeFile drop only
 * the cached copy, while removeMongoFile also deletes the file from the MongoDB store for that
 * type.
 */
package pax.actionhandler.basic;

import com.mongodb.gridfs.GridFSDBFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.service.CacheService;
import pax.service.FileService;
import pax.service.MongoFile;
import pax.util.CmdUtils;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.CandoCheck;
import sand.annotation.Download;
import sand.depot.business.document.Thumbnail;

import tool.dao.DBPool;
import tool.dao.mongodb.MongoDB;

@AccessControl("no")
public class MongoFileService extends ActionHandler {
	static Logger logger = Logger.getLogger(MongoFileService.class);

	public MongoFileService(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
	}

	@Ajax
	public String refreshFile() {
		String sha2 = this.getParameter("id");
		CacheService.getInstance().removeFile(sha2);
		return "success";
	}

	/**
	 * Copies a file fetched through FileService straight to the response as an attachment; a
	 * missing file leaves the response empty.
	 */
	@CandoCheck("getfile")
	public void getFile2() throws IOException {
		String sha2 = this.getParameter("id");
		String type = this.getParameter("type");
		if (StringUtils.isBlank(type)) {
			type = "picfile";
		}
		logger.info("id is " + sha2);
		_dispatched = true;
		MongoFile file = FileService.getInstance().getFile(sha2, type);
		if (file == null) {
			return;
		}
		// The name's UTF-8 bytes are reread as ISO-8859-1, so the header, which is sent as
		// Latin-1, carries the raw UTF-8 bytes of non-ASCII names.
		file.filename = new String(file.filename.getBytes("UTF-8"),
				"ISO8859-1");
		if (Thumbnail.isPicture(file.filename)) {
			_response.setContentType("image/jpg");
		}
		_response.addHeader("Content-Disposition", "attachment; filename=\""
				+ file.filename + "\"");

		// The finally block closes both the file stream and the response stream, even when the
		// copy fails part way.
		FileInputStream inputStream = new FileInputStream(file.f);
		try {
			IOUtils.copy(inputStream, _response.getOutputStream());
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			_response.getOutputStream().close();
		}

	}

	@Ajax
	@CandoCheck("removefile")
	public String removeFile() {
		String sha2 = this.getParameter("id");
		CacheService.getInstance().removeFile(sha2);
		return "success removed ";
	}

	@Ajax
	@CandoCheck("removefile")
	public String removeMongoFile() {
		String sha2 = this.getParameter("id");
		String type = this.getParameter("type");
		// The cached copy is dropped first, then the file is removed from the MongoDB store picked
		// by type.
		CacheService.getInstance().removeFile(sha2);
		MongoDB mdb = DBPool.getMongoDB(type);
		mdb.removeFile(sha2);
		return "success removed all";
	}

	@Ajax
	public String calRedisSha2() {
		this.getParameter("id");
		this.getParameter("type");
		return "";
	}

	@Ajax
	public String calSha2() {
		String sha2 = this.getParameter("id");
		String type = this.getParameter("type");
		GridFSDBFile file = CacheService.getInstance().getMongoFile(sha2, type);
		// Returns the SHA-256 that CmdUtils computes over the stored content, which can be
		// compared with the id used to fetch it.
		return CmdUtils.encodeSHA256(file.getInputStream());
	}

	/**
	 * Only picfile and annexfile may be fetched here, and any other type raises ERROR_CANDO. A
	 * blank id returns the no-file error JSON instead of file bytes.
	 */
	@Download
	public String getFile() throws IOException {
		_dispatched = true;
		String sha2 = this.getParameter("id");
		String type = this.getParameter("type");

		if (StringUtils.isBlank(sha2)) {
			logger.info("sha2 is  " + sha2);
			return OpenError.ERROR_NOFILE.getJson();
		}
		if (StringUtils.isBlank(type)) {
			type = "picfile";
		}
		if (!type.equals("picfile") && !type.equals("annexfile")) {
			throw new OpenServiceException(OpenError.ERROR_CANDO);
		}
		CacheService.getInstance().writeFile(sha2, type, _response, 0);
		return "";
	}

	/**
	 * Static form for code outside a request action: it marks the current handler as dispatched,
	 * then streams the file. A blank id writes nothing, and the type is passed through unchecked.
	 */
	public static void getFile(String sha2,String type,
			HttpServletResponse response) throws IOException {
		ActionHandler.currentActionHandler().setDispatched(true);
		if (StringUtils.isBlank(sha2)) {
			logger.info("sha2 is  " + sha2);
			return;
		}
		CacheService.getInstance().writeFile(sha2, type, response, 0);
	}

	/**
	 * Like getFile, but a blank id throws ERROR_NOFILE and any type is accepted.
	 */
	@CandoCheck("getfile")
	public void getTheFile() throws IOException {
		_dispatched = true;
		String sha2 = this.getParameter("id");
		String type = this.getParameter("type");
		if (StringUtils.isBlank(sha2)) {
			logger.info("sha2 is  " + sha2);
			throw new OpenServiceException(OpenError.ERROR_NOFILE);
		}
		if (StringUtils.isBlank(type)) {
			type = "picfile";
		}
		CacheService.getInstance().writeFile(sha2, type, _response, 0);
	}

	@Ajax
	@CandoCheck("merge")
	public String merge() {
		List<String> l = new ArrayList<String>();
		 
		l.add("BBF035D00CED17B7A8DE801A00196F7B5777E196E7EB56FBCDD3A441DFD3DEA4");
		l.add("AF858E45A8E4F5B6387DF83DA0EECF49A70C91DEC1911BCF1531990F70FFDDFA");
		l.add("CFFDF750380B9E13E1056E8C78FE4E8ED7B4D5D53C377D362850840CC9934806");
		String sha2="";
		try {
			sha2=CacheService.getInstance().mergeFiles(l,"paxfile");
			System.out.println("sha2 is "+sha2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sha2;
	}
}
