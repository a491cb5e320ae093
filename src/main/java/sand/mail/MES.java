/*
 * Sends one email record synchronously through MailServer and stores it only after the send
 * succeeds. A failed send throws a RuntimeException, and nothing is stored. The field-based
 * overload adds the record to the current ActionHandler session. The BizObject overload saves it
 * to the "email" MongoDB collection with sent and type set. Both return the mail number.
 */
package sand.mail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.BillNoGenerator;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.mongodb.MongoDB;

public class MES {
	
	/**
	 * A new "SANDMAIL" number is drawn on every call. The session add comes after the send, so a
	 * failed send leaves no session record.
	 */
	public static String createMail(String billno,String content,String mailaddress) throws SQLException{
		BizObject email = new BizObject("email");
		email.set("mailno",BillNoGenerator.getBillNo("SANDMAIL"));
		email.set("billno", billno);
		email.set("content", content);
		email.set("toaddr", mailaddress);
		if(!MailServer.sendMailSyn(email)){
			throw new RuntimeException("邮件发送失败");
		}
		ActionHandler.currentSession().add(email);
		return email.getString("mailno");
	}
	
	/**
	 * A mailno the caller already set is kept, because only an empty-string mailno is replaced
	 * with a generated one.
	 */
	public static String createMail(BizObject email) throws SQLException{
		if(email.getString("mailno").equals("")){
			email.set("mailno",BillNoGenerator.getBillNo("SANDMAIL"));
		}
		email.set("system",true);
		
		
		if(MailServer.sendMailSyn(email)){
			MongoDB mdb = DBPool.getMongoDB("email");
			email.set("sent", true);
			email.set("type", "send");
			mdb.save(email);
			return email.getString("mailno");
		}else{
			throw new RuntimeException("邮件发送失败");
		}
	}

	public List<BizObject> getMailList(String mailno){
		List<BizObject> maillist = new ArrayList<BizObject>();
		
		
		return maillist;
	}
	
	public static void main(String[] args) {
	}
	
}
