package sand.depot.hessian;

import java.util.Map;

import org.quartz.Trigger;

import tool.dao.BizObject;

/**
 * Every job and trigger is kept in a single fixed group, and each one is named by its job record's
 * id.
 */
public interface IQuartz {
	static final public String NO_ACTIVE = "0";
	/**
	 * This constant is not used by QuartzService.
	 */
	static final public String QUARTZ_TIMESTAMP = "quartz_timestamp";
	static final public String ACTIVE = "1";
	static final public String JOB_GROUP_NAME = "group1";
	static final public String TRIGGER_GROUP_NAME = "trigger1";

	void addJob(BizObject job, Map params);

	void removeJob(BizObject job);

	void test();

	/**
	 * 
	 * @param job
	 * @return 触发器状态，出错时为 null：
	 *         <ul>
	 *         <li>TriggerState.NONE : 不存在 <li>TriggerState.NORMAL : 正常
	 *         <li>TriggerState.PAUSED : 暂停 <li>TriggerState.COMPLETE : 完成
	 *         <li>TriggerState.ERROR : 错误 <li>TriggerState.BLOCKED : 阻塞
	 *         </ul>
	 */
	Trigger.TriggerState getJobSate(BizObject job);
}
