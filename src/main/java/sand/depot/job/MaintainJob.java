/*
 * Housekeeping job run through BaseJob. Each run writes bill numbers, deletes erplog rows older
 * than a year, lifts expired automatic blacklist entries, destroys expired app tokens, deletes
 * image and spreadsheet files from the file directory and exits stale SSO logins. It then reports
 * the counts in one OK-prefixed line. Most steps work on shared maps in Global, but the log purge
 * uses the thread-bound session, so it must run inside BaseJob.execute.
 */
package sand.depot.job;

import java.io.File;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.business.document.Document;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

public class MaintainJob extends BaseJob {

	static Logger logger = Logger.getLogger(MaintainJob.class);

	@Override
	public String run() throws Exception {
		// The steps run in sequence. A SQLException from writeBillNo or removeImgFile stops the
		// rest, and BaseJob records a failure.
		int billNos, blackIps, appSessions, imgFiles, ssoTokens;
		billNos = writeBillNo();
		String oldLogs = removeOldLog();
		blackIps = removeBlack();
		appSessions = clearToken();
		imgFiles = removeImgFile();
		ssoTokens = removeImpiredToken();
		int sessions = Global.sessionMap.size();
		// The text starts with OK, so BaseJob stores it as a success. It becomes the task memo and
		// the tasklog remark.
		return OK + "  update billno " + billNos + ",  remove blacklist " + blackIps
				+ ", log " + oldLogs + ", appsession " + appSessions + ", img file " + imgFiles
				+ ", impired token " + ssoTokens + "," + "session size " + sessions;
	}

	public int writeBillNo() throws SQLException {
		return Global.writeBillNo();
	}

	/**
	 * SSO values have the form "userid.millis", for example "42.T" with T the login time. A login
	 * older than 100 minutes is exited. Values that do not split into exactly two parts are left
	 * alone.
	 */
	public int removeImpiredToken() {// 清除过期的SSO_TOKEN
		int i = 0;
		for (String token : Global.SSoCenter.keySet()) {
			String userid = Global.SSoCenter.get(token);
			if (userid == null) {
				logger.info("can not find user in sso center " + token);
				continue;
			} else
				logger.info("userid is " + userid);
			String[] uids = userid.split("\\.");
			logger.info("uids len " + uids.length);
			if (uids.length == 2) {
				userid = uids[0];
				logger.info("uesrid is " + userid);
				long time = Long.parseLong(uids[1]);
				// Whole minutes since login, truncated. 100 minutes 59 seconds still gives 100 and
				// is kept, because only values above 100 are exited.
				long min = (System.currentTimeMillis() - time) / 60000;
				logger.info("ssologin  log  expirytime is  " + min);
				if (min > 100) {
					logger.info("exit");
					Global.exit(userid, token);
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * Scans only the top level of the configured file_path, or the web root when that is blank,
	 * and skips subdirectories. Returns -1 when the directory cannot be listed, otherwise the
	 * number of matching files it deleted.
	 */
	public int removeImgFile() throws SQLException {// 清除文件目录下的图片和表格文件
		int n = 0;
		String ret = "";
		String filepath = SystemKit.getParamById("system_core", "file_path");
		String[] picExts = new String[] { ".jpg", ".png", ".bmp", ".jpeg",
				".jp2", ".gif", ".xls", ".xlsx", };
		long a = System.currentTimeMillis();
		if (StringUtils.isBlank(filepath)) {
			filepath = ActionHandler._context.getRealPath("/");
			logger.info("filepath not configged ,set default :" + filepath);
		}
		File dir = new File(filepath);
		File[] file = dir.listFiles();
		if (file == null)
			return -1;
		for (int i = 0; i < file.length; i++) {
			if (file[i].isDirectory())
				continue;
			System.out.println(file[i].getAbsolutePath());
			String name = file[i].getName();
			String ext = Document.getFileSuffix(name);
			logger.info("filename " + name + "     " + ext);
			// The suffix is lowercased before comparison, so ".JPG" matches ".jpg".
			for (String picext : picExts)
				if (picext.equals(ext.toLowerCase())) {
					logger.info("delete file " + name);
					ret += name + " ; \r\n";
					file[i].delete();
					n++;
				}

		}
		ret += ".  共删除文件 " + n;
		System.out.println(System.currentTimeMillis() - a);
		return n;
	}

	/**
	 * A blacklist value is either "manual", which is kept permanently, or the millis when the IP
	 * was listed. Automatic entries older than 24 hours (86,400,000 ms) are removed.
	 */
	public int removeBlack() {// 解除24小时的黑名单
		int i = 0;
		for (String ip : Global.blackList.keySet()) {
			String s = Global.blackList.get(ip);
			if (s.equals("manual"))
				continue;
			long time = Long.parseLong(s);
			if (System.currentTimeMillis() - time > 60000 * 60 * 24) {
				logger.info("remove 24hour  old  black list :" + ip);
				Global.blackList.remove(ip);
				i++;
			}
		}
		return i;
	}

	/**
	 * Deletes erplog rows whose usertime is more than a year old through the job's session.
	 * Returns "deleted.total", where total is the erplog row count read afterwards. A SQLException
	 * gives an empty string.
	 */
	public String removeOldLog() {// 清除1年前的日志
		String sql = "select id from erplog  where usertime < ? order by usertime";
		String csql = "select count(*)  c  from erplog";
		String ret = "";
		List<Object> params = new ArrayList<Object>();
		Calendar c = Calendar.getInstance();
		// roll changes only the YEAR field, keeping month, day and time, so the cutoff is the
		// current moment one year earlier.
		c.roll(Calendar.YEAR, -1);
		Date yearago = new Date(c.getTimeInMillis());
		logger.info("date " + yearago);
		params.add(yearago);
		// The id query is paged with PageVariable(1000), and the returned rows are deleted one by
		// one.
		PageVariable pv = new PageVariable(1000);
		int i = 0;
		try {
			List<BizObject> v = QueryFactory.executeQuerySQL(sql, params, pv,
					currentSession().getCon());
			for (BizObject b : v) {
				logger.info("delete b " + b);
				currentSession().delete(b);
				i++;
			}
			BizObject b = QueryFactory.executeQuerySQL(csql).get(0);
			return i + "." + b.getString("c");
		} catch (SQLException e) {
			logger.error("", e);
			e.printStackTrace();
			return ret;
		}
	}

	/**
	 * Expiry is token_lasttime plus token_empiredin seconds. For example, a last use at 10:00:00
	 * with 3600 gives 11:00:00, and after that moment the token counts as expired.
	 */
	public boolean isEmpired(BizObject apptoken) {
		long now = System.currentTimeMillis();
		long empiretime = apptoken.getTimestamp("token_lasttime").getTime()
				+ apptoken.getLongValue("token_empiredin") * 1000;
		if (empiretime < now)
			return true;
		else
			return false;

	}

	/**
	 * Scans every app_token row and destroys the app session of each expired one. On a query
	 * failure the trace is printed and the count so far is returned.
	 */
	public int clearToken() {// 清除过期的tokens

		int i = 0;

		logger.info("sessionMap size is " + Global.appSessionMap.size());

		BizObject apptoken = new BizObject("app_token");
		try {
			List<BizObject> v;
			v = apptoken.getQF().query();
			for (BizObject b : v) {
				if (isEmpired(b)) {
					logger.info("destroy  " + b.getId());
					Global.destroyAppSession(b);
					i++;
				}
			}
			logger.info("sessionMap size is " + Global.appSessionMap.size());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return i;
	}

}
