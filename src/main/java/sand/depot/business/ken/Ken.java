/*
 * Files knowledge entries by module and searches them by keyword. addKens uses checkSort to decide
 * whether saveSort must first create the module's category rows, or whether queryRelate can reuse
 * an existing "kenks" link. It then stores a "ken" row and a "kens" row and links them through
 * "kenrela". queryKeyword and queryKeywordCount read the stored entries back through a raw SQL
 * join of ken, kens and kenrela in the knowledge schema. The BusinessModel overrides do nothing.
 */
package sand.depot.business.ken;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.servlet.ServletException;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.BusinessModel;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public class Ken extends BusinessModel {
	public Ken(BizObject user, JDO jdo) {
		super(user, jdo);
	}

	public Ken() {

	}

	@Override
	public void refreshById(String id) throws SQLException {

	}

	@Override
	public void save() throws SQLException {

	}

	@Override
	public void delete() throws SQLException {

	}


	/**
	 * Both branches yield a "kenks" object whose kensortid and kensortdetailid are copied onto the
	 * new ken row.
	 */
	public static void addKens(String module,String title,String content,String keywords) throws SQLException {
		BizObject rela=new BizObject();
		if(!checkSort(module)) {  //  如果没有该模块的分类就先创建

			rela=saveSort(module);
		}else {
			rela=queryRelate(module);
		}

		BizObject ken=new BizObject("ken");
		ken.set("topic", title);
		ken.set("keywords", keywords);
		ken.set("kensortid", rela.getString("kensortid"));
		ken.set("kensortdetailid", rela.getString("kensortdetailid"));

		BizObject kens=new BizObject("kens");
		kens.set("title", title);
		kens.set("EXPERIENCE", content);
		kens.set("userid", ActionHandler.currentEmployee().getEmployee().getId());
		kens.set("deptid", ActionHandler.currentEmployee().getEmployee().getString("deptid"));
		kens.set("indate", new Timestamp(System.currentTimeMillis()));
		kens.set("state", "3");
        // The kenrela link is built only after both rows are added to the session, so it reads
        // their ids from the saved objects.
        ActionHandler.currentSession().add(ken);
        ActionHandler.currentSession().add(kens);
        
        BizObject kenrelaObj=new BizObject("kenrela");
        kenrelaObj.set("kenid",ken.getId());
        kenrelaObj.set("kensid",kens.getId());
        ActionHandler.currentSession().addOrUpdate(kenrelaObj);
       
	}

	/**
	 * Creates a "kensort" row and a "kensortdetail" row inside its own transaction, which is
	 * committed at the end. It links them with a "kenks" row keyed by module and returns that row.
	 */
	public static BizObject saveSort(String module) throws SQLException {
        BizObject sort=new BizObject("kensort");

		BizObject sorts=new BizObject("kensortdetail");

		BizObject kenrelaObj=new BizObject("kenks");
		ActionHandler.currentSession().beginTrans();
        // Module codes "0" to "5" choose the names; for example "2" gives 项目模块 and 项目类知识. Any
        // other code leaves both names unset, but the rows are still added.
        if(module.equals("0")){
        	sort.set("name","产品模块");

        	sorts.set("name", "产品类知识");

		}else if(module.equals("1")){
			sort.set("name","需求模块");

			sorts.set("name", "需求类知识");

		}
		else if(module.equals("2")){
			sort.set("name","项目模块");

			sorts.set("name", "项目类知识");

		}
		else if(module.equals("3")){
			sort.set("name","任务模块");

			sorts.set("name", "任务类知识");

		}
		else if(module.equals("4")){
			sort.set("name","测试任务模块");

			sorts.set("name", "测试任务类知识");

		}
		else if(module.equals("5")){
			sort.set("name","会议模块");

			sorts.set("name", "会议类知识");

		}
        ActionHandler.currentSession().add(sort);
        ActionHandler.currentSession().add(sorts);
        // The ids are read after both adds, so the link row references the category rows just
        // stored.
        kenrelaObj.set("kensortid",sort.getId());
        kenrelaObj.set("kensortdetailid",sorts.getId());
        kenrelaObj.set("module", module);

        ActionHandler.currentSession().add(kenrelaObj);
        ActionHandler.currentSession().commit();

        return  kenrelaObj;
	}


	/**
	 * Returns true when at least one "kens" row has the given module value.
	 */
	public static boolean checkModule(String module) throws SQLException {
		boolean flag=false;
		QueryFactory qf = new QueryFactory("kens");
		List<BizObject> kensList= qf.query("module", module);
		if(kensList.size()>0){
			flag=true;
		}

		return flag;
	}

	public static boolean checkSort(String module) throws SQLException {
		boolean flag=false;
		QueryFactory qf = new QueryFactory("kenks");
		List<BizObject> kensList= qf.query("module", module);
		if(kensList.size()>0){
			flag=true;
		}

		return flag;
	}

	/**
	 * Returns the first "kenks" row for the module, or an empty new "kenks" object when none
	 * exists.
	 */
	public static BizObject queryRelate(String module) throws SQLException {
		BizObject relat=new BizObject("kenks");
		QueryFactory qf = new QueryFactory("kenks");
		List<BizObject> ksList= qf.query("module", module);
		if(ksList.size()>0){
			relat=ksList.get(0);
		}
		return relat;
	}



	public static List queryKeyword(String keywords) throws  SQLException, ServletException{
		   // The keyword is matched as a substring with LIKE '%…%'. escapeSql only doubles quotes
		   // and escapes backslashes, so % or _ in the input still act as wildcards.
		   String sql="select ks.creator user,k.topic,k.keywords,k.experience ex,k.class,k.`function`,k.interproduct,ks.title,ks.advice,ks.analyse,ks.indate,ks.describe1,ks.experience,ks.method,ks.result,ks.userid from knowledge.ken k ,knowledge.kens ks,knowledge.kenrela ka where ka.kenid=k.kenid and ka.kensid=ks.id and k.keywords like '%"+escapeSql(keywords)+"%'";

		List<BizObject>kenList= QueryFactory.executeQuerySQL(sql);
		return  kenList;
	   }



	/**
	 * Counts matches by fetching every joined row with the same filter as queryKeyword and
	 * returning the list size.
	 */
	public static int queryKeywordCount(String keywords) throws  SQLException, ServletException{
		String sql="select k.topic,k.keywords,k.experience ex,k.class,k.`function`,k.interproduct,ks.title,ks.advice,ks.analyse,ks.indate,ks.describe1,ks.experience,ks.method,ks.result,ks.userid from knowledge.ken k ,knowledge.kens ks,knowledge.kenrela ka where ka.kenid=k.kenid and ka.kensid=ks.id and k.keywords like '%"+escapeSql(keywords)+"%'";
		System.out.println("sql:"+sql);
		List<BizObject>kenList= QueryFactory.executeQuerySQL(sql);
		return kenList.size();
	   }

	/**
	 * 转义MySQL字符串字面量中的反斜杠和单引号，null原样返回
	 */
	private static String escapeSql(String value){
		if(value == null)return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
