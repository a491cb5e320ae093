/*
 * Manages workflow definitions stored as flow_fl records: listing, loading, creating, updating,
 * enabling, deleting and validating them. Reads go through QueryFactory and pass each record to
 * setText for display labels, while the JSON variants wrap the results in OpenError codes together
 * with lookup lists. Writes go through the current ActionHandler session. The enable column drives
 * the lifecycle: it is empty before enableFlow, "1" after it and "0" after a soft delete, and
 * deleteFlow and showToJson both branch on it.
 */
package tool.workflow.service.impl;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;

import tool.base.EnumService;
import tool.dao.BizObject;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.util.ConvertUtil;
import tool.workflow.FlowBillContext;
import tool.workflow.FlowContextEnum;
import tool.workflow.ReturnMsg;
import tool.workflow.service.FlowCaseService;
import tool.workflow.service.FlowLinkService;
import tool.workflow.service.FlowService;
import tool.workflow.service.PointService;

public class FlowServiceImpl implements FlowService {

    @Resource(name="flowCaseService")
    private FlowCaseService flowCaseService;
    @Resource(name="pointService")
    private PointService pointService;
    @Resource(name="flowLinkService")
    private FlowLinkService flowLinkService;
    @Resource(name="flowBillContext")
    private FlowBillContext flowBillContext;
    @Autowired
    private EnumService enumService;

	Logger logger= LoggerFactory.getLogger(FlowServiceImpl.class);

    /**
     * A null filter becomes an empty flow_fl object. The status filter arrives as enable2 and is
     * copied into enable. The value "2" becomes an is-null condition, which matches flows that
     * were never enabled. Any other non-blank value is matched as it is, and a blank enable2
     * leaves enable untouched.
     */
    @Override
    public List<BizObject> queryList(BizObject flow, PageVariable page) throws SQLException {
        if(flow == null ){
            flow = new BizObject("flow_fl");
        }
        if(flow.getString("enable2").equals("2")){
            flow.set("enable",new String[]{"is null"});
        }else if(StringUtils.isNotBlank(flow.getString("enable2"))){
            flow.set("enable",flow.getString("enable2"));
        }
        List<BizObject> list=QueryFactory.getInstance("flow_fl").mquery(flow,page);
        for(BizObject biz:list){
            setText(biz);
        }
        return list;
    }

    /**
     * Never throws: any failure is logged and returned as OpenError.ERROR_SYSTEM. On success the
     * list goes out with enable options built from the ENABLE_ entries of FlowContextEnum, plus
     * the bill types as a list.
     */
    @Override
    public BizObject queryListToJson(BizObject flow, PageVariable page) {
		try {
			List<BizObject> objList = queryList(flow, page);
			BizObject ret = new BizObject();
			ret.set("objList", objList);
			ret.set("enable_datas", enumService.getEnumList( FlowContextEnum.values(), "ENABLE_"));
			ret.set("type_datas", ConvertUtil.mapToList(flowBillContext.bill_type_map));
            return OpenError.SUCCESS.toBiz(ret);
        } catch (Exception e) {
            logger.error("\n【FlowServiceImpl.queryListToJson】:",e);
            return OpenError.ERROR_SYSTEM.toBiz();
        }
    }

    @Override
    public BizObject getById(String id) throws SQLException {
        BizObject flow = QueryFactory.getInstance("flow_fl").getByID(id);
        if(flow != null){
             setText(flow);
        }
        return flow;
    }

    @Override
    public BizObject showToJson(String id) {
        try {
            BizObject ret = getById(id);
            // Soft-deleted flows (enable "0") are refused with ERROR_STATUS instead of being
            // shown.
            if(ret.getString("enable").equals("0")){
                return OpenError.ERROR_STATUS.toBiz();
            }
            ret.set("type_datas", ConvertUtil.mapToList(flowBillContext.bill_type_map));
            return OpenError.SUCCESS.toBiz(ret);
        } catch (Exception e) {
            logger.error("\n【FlowServiceImpl.showToJson】:",e);
            return OpenError.ERROR_SYSTEM.toBiz();
        }
    }

    /**
     * The new flow gets no enable value, so it starts in the never-enabled state until enableFlow
     * is called.
     */
    @Override
    public String addFlow(String name, String billType, String symbol ) throws SQLException {
        BizObject biz = new BizObject("flow_fl");
        biz.set("name", name);
        biz.set("type", billType);
        biz.set("symbol",symbol);
        ActionHandler.currentSession().addOrUpdate(biz);
        return  biz.getId() ;
    }

    @Override
    public <T extends Serializable> String addOrUpdate(T flow,String symbol) throws SQLException {
        BizObject ff = (BizObject) flow;
        // Symbol is written only on insert, when no id exists yet; an update keeps the stored
        // symbol.
        if(StringUtils.isBlank(ff.getId())){
            ff.set("symbol",symbol);
        }
        ActionHandler.currentSession().addOrUpdate(ff);
        return ff.getId();
    }

    @Override
    public void enableFlow(String flowId) throws SQLException {
        BizObject f = new BizObject("flow_fl");
        f.setID(flowId);
        f.set("enable","1");
        ActionHandler.currentSession().update(f);
    }

    /**
     * Returns false only when no flow has this id. Only a never-enabled flow (enable empty) for
     * which the flow case check returns false is removed. For example, an enabled flow, or one
     * where the check returns true, is kept and has enable set to "0".
     */
    @Override
    public boolean deleteFlow(String id) throws SQLException {
        BizObject biz = getById(id);
        if(biz==null){
            return  false;
        }
        if(biz.getString("enable").equals("") && !flowCaseService.validateExsitFlowCaseByFlowId(id)){
            ActionHandler.currentSession().delete(biz);
        }else{
            biz.set("enable","0");
            ActionHandler.currentSession().update(biz);
        }
        return  true;
    }

    @Override
    public void updateFlow(String id, String name, String billType) throws SQLException {
        BizObject biz = new BizObject("flow_fl");
        biz.setID(id);
        biz.set("name", name);
        biz.set("type", billType);
        ActionHandler.currentSession().update(biz);
    }
    /**
     * Every check runs and each failure adds its message, so the caller sees all problems at once;
     * an empty list means the flow passed.
     */
    @Override
    public List<String> validateFlow(String flowId)throws SQLException {
        List<String> errors = new ArrayList<String>();
        // The link check begins from the start point's id; without exactly one start point
        // validatePoint reports it and the link check is skipped.
        BizObject biz = null;
        try {
            biz = (BizObject) pointService.getStartPointByFlowId(flowId);
        } catch (ControllableException e) {
        }
        if(!pointService.validatePoint(flowId)){
            errors.add(ReturnMsg.WFCODE_0001.getMsg());
        }
        if(biz != null && !flowLinkService.validateLink(biz.getId(),flowId)){
            errors.add(ReturnMsg.WFCODE_0002.getMsg() );
        }
        if(!pointService.validatePointUsersOrRoles(flowId)){
            errors.add(ReturnMsg.WFCODE_0003.getMsg());
        }
        return errors;
    }

    /**
     * Labels are added only for non-blank codes. Symbol "1" takes its text from the
     * FlowContextEnum entry FLOW_SYMBOL_1, enable "0" takes it from ENABLE_0, and type_text comes
     * from flowBillContext.
     */
    private void setText(BizObject biz){
        if(StringUtils.isNotBlank(biz.getString("symbol"))) {
            biz.set("symbol_text", FlowContextEnum.getFlowContextReturnMsgEnum("FLOW_SYMBOL_" + biz.getString("symbol")).getMsg());
        }
        if(StringUtils.isNotBlank(biz.getString("enable"))) {
            biz.set("enable_text", FlowContextEnum.getFlowContextReturnMsgEnum("ENABLE_" + biz.getString("enable")).getMsg());
        }
        if(StringUtils.isNotBlank(biz.getString("type"))) {
            biz.set("type_text", flowBillContext.getBill_type_map(biz.getString("type")));
        }
    }

}
