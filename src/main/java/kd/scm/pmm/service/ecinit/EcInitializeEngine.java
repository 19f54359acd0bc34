/*
 * Runs a shop initialization as an ordered series of pluggable actions, recording progress on a
 * pmm_initresult record and the open status on a pmm_ecadmit record. doEcInitialize builds a fresh
 * context from the arguments and the task configuration. retryEcInitialize and
 * retryBySkipCurrFailedTask rebuild a context from the JSON saved on the result record. All three
 * run through handleTask, which locks the admission record, calls innerDoTask, and on any
 * throwable writes the error to the result and marks the admission failed. Each finished action
 * leaves the context's pending-action map, which is then persisted, so a retry resumes at the
 * first unfinished action.
 */
package kd.scm.pmm.service.ecinit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.utils.TimeUtils;

/**
 * The core engine of shop initialization.
 */
public class EcInitializeEngine {
    /** Constant definition **/
    private static final Log LOG = LogFactory.getLog(EcInitializeEngine.class);

    /**
     * Context of the run started by doEcInitialize; the two retry methods build and use local
     * contexts instead of this field.
     */
    private EcInitializeContext context;

    private EcInitResultManager resultManager;
    
    /**
     * Application cache holding the per-tenant suspend flag, which innerDoTask reads before each
     * action and handleTask removes when a run ends.
     */
    private static final IAppCache redisBdCache =AppCache.get("scm");

    /**
     * Throws KDBizException when the pmm_initconfig record is missing, before any result is
     * created or any action runs.
     */
    public void doEcInitialize(EcInitializeArgs ecInitializeArgs) {
        String msg =
            ResManager.loadKDString("初始化开始，参数：", "EcInitializeEngine_0", "scm-pmm-mservice");
        LOG.info("EcInitializeEngine.doEcInitialize:"
            + EcPlatformEnum.fromVal(ecInitializeArgs.getPlatform()).getName()
            + msg
            + ecInitializeArgs);
       context = new EcInitializeContext();
       context.setInputArgs(ecInitializeArgs);
       
        context.setIgnoreException(ecInitializeArgs.isIgnoreExcetions());
        Long taskConfigId =  ecInitializeArgs.getTaskConfigId();
        context.setTaskConfigId(taskConfigId);
        // The argument id is the pmm_ecadmit record id; handleTask also uses it as the mutex key,
        // so two runs for one shop cannot overlap.
        context.setEcAdmitId(ecInitializeArgs.getId());
        DynamicObject config = BusinessDataServiceHelper.loadSingle(taskConfigId,
            EntityMetadataCache.getDataEntityType("pmm_initconfig"));
        if (config == null) {
            throw new KDBizException(
                ResManager.loadKDString("商城初始化配置未找到，请检查", "EcInitializeEngine_1", "scm-pmm-mservice"));
        }
        context.setTaskConfig(config);

        /**
         * create result
         */
        resultManager = new EcInitResultManager();
        // The result is created before any action runs, so a failure in the first action still has
        // a record to be written to.
        resultManager.create(context);
        
        handleTask(context, resultManager);
        LOG.info(ResManager.loadKDString("EcInitializeEngine.doEcInitialize：初始化结束。",
            "EcInitializeEngine_2", "scm-pmm-mservice"));
    }

    /**
     * An empty pending map in the context means a first run, so the map is built from the config
     * and stored in the context; otherwise the saved map from the failed run is used. The loop
     * walks a separate local map, which lets entries be removed from the context's map while
     * iterating.
     */
    private void innerDoTask(EcInitializeContext context, DynamicObject config,
                             EcInitResultManager resultManager) {
        /**
         * Initialize all actions
         */
        LinkedHashMap<Long, String> actionsMap = new LinkedHashMap<>(16);
        //首次执行时，map为空
        if(CollectionUtils.isEmpty(context.getActionsToBeRunMap())){
            actionsMap = getActions(config,context);
            context.getActionsToBeRunMap().putAll(actionsMap);
        }else{
            //续跑时，使用上一次的map
            actionsMap.putAll(context.getActionsToBeRunMap());
        }
        // No valid action in the config is treated as an engine failure; handleTask catches it and
        // marks the run and the shop as failed.
        if (CollectionUtils.isEmpty(actionsMap)) {
            throw new KDException(new ErrorCode("EcInitEngine init faild", ResManager.loadKDString("初始化引擎失败。",
            "EcInitializeEngine_3", "scm-pmm-mservice")));
        }
        /**
         * Execute an action on the engine
         */
        for (Map.Entry<Long, String> entry : actionsMap.entrySet()) {
            String className = entry.getValue();
            IEcInitializeAction action = createAction(className);
            if (null == action) {
                String msg =ResManager.loadKDString("初始化引擎执行器失败：","EcInitializeEngine_4", "scm-pmm-mservice");
                throw new KDException(new ErrorCode("EcInitEngine init faild",msg + className));
            }
            // 触发停止初始化的单据终止操作
			if (StringUtils.equals(redisBdCache.get(getSuspendingKey(), String.class), "true")) {
				// The suspend flag is only checked between actions, so an action already executing
				// always runs to its end; only the exact string "true" stops the run.
				String msg = ResManager.loadKDString("手工执行中止", "EcInitializeEngine_7",
						"scm-pmm-mservice");
				throw new KDException(new ErrorCode("Excute suspeding", msg + className));
			}
            // If execute throws, the loop ends with this entry and all later ones still pending,
            // and that remaining map is what a retry starts from.
            action.setSubTaskId(entry.getKey());
            action.setContext(context);
            action.setResultManager(resultManager);
            action.execute();
            //及时移除已经执行成功的子任务，并持久化重试context对象
            context.getActionsToBeRunMap().remove(entry.getKey());
            // Saving after each success is what makes a retry skip finished work. Example: pending
            // tasks A, B, C and B fails; the saved map then holds B and C, so a retry starts at B.
            this.saveContext(context);
        }
    }
    
    /**
     * Builds a key of the form tenantId_isSuspending, so one flag covers every run of the tenant,
     * not a single shop.
     */
    private String getSuspendingKey() {
		return new StringBuilder().append(RequestContext.get().getTenantId()).append("_").append("isSuspending")
				.toString();
	}

    /**
     * 开始重试，只重试当前及以后的Action
     * @param ecInitResultId
     */
    public void retryEcInitialize(Long ecInitResultId) {
        // Only id and context are read; the task config is reloaded during deserialization, and
        // the pending map restored from the context means finished actions are not repeated.
        LOG.info(ResManager.loadKDString("EcInitializeEngine.retryEcInitialize开始。",
            "EcInitializeEngine_5", "scm-pmm-mservice"));
        DynamicObject ecInitResult = BusinessDataServiceHelper.loadSingle(ecInitResultId,"pmm_initresult", "id,context");

        String contextStr = ecInitResult.getString("context");

        EcInitializeContext context = deserializeContext(contextStr);
        /**
         * create result
         */
        EcInitResultManager resultManager = new EcInitResultManager();
        resultManager.create(context);
        // The shop is set back to status "4" before the rerun; a new failure sets "5" again
        // through failEcAdmit.
        setInitStatus(context);
        
        handleTask(context, resultManager);

        LOG.info(ResManager.loadKDString("EcInitializeEngine.retryEcInitialize:重试结束。",
            "EcInitializeEngine_6", "scm-pmm-mservice"));
    }
    
    /**
     * 手工标过当前失败的任务
     * @param ecInitResultId
     */
    public void retryBySkipCurrFailedTask(Long ecInitResultId){
        LOG.info(ResManager.loadKDString("EcInitializeEngine.retryBySkipCurrFailedTask开始。",
            "EcInitializeEngine_8", "scm-pmm-mservice"));
        // The entry fields are loaded because setManualHandle changes the status and detail of a
        // sub-task row before the rerun.
        DynamicObject ecInitResult = BusinessDataServiceHelper.loadSingle(ecInitResultId,"pmm_initresult", "id,context,entryentity.subtask,entryentity.substatus,entryentity.detail");

        String contextStr = ecInitResult.getString("context");

        EcInitializeContext context = deserializeContext(contextStr);
        //标过
        setManualHandle(ecInitResult,context);
        /**
         * create result
         */
        EcInitResultManager resultManager = new EcInitResultManager();
        // By this point the skipped task is out of the pending map, so the rerun starts with the
        // action after it.
        resultManager.create(context);
        setInitStatus(context);
        
        handleTask(context, resultManager);

        LOG.info(ResManager.loadKDString("EcInitializeEngine.retryEcInitialize:重试结束。",
            "EcInitializeEngine_6", "scm-pmm-mservice"));
        
    }
    
    /**
     * 获取当前失败的任务，并手动设置标过
     * @param ecInitResult
     * @param context
     */
    private void setManualHandle(DynamicObject ecInitResult, EcInitializeContext context) {
        // Marks the first failed or in-progress row as successful with a manual note, enables its
        // flows and removes its task from the pending map. The result record is saved even when no
        // row matches, and in that case the rerun simply repeats the remaining actions.
        DynamicObjectCollection entrys = ecInitResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            String status = entry.getString("substatus");
            if (TaskStatusEnum.TASK_FAIL.getValue().equals(status)
                || TaskStatusEnum.TASK_DOING.getValue().equals(status)) {
                // 手工标过
                entry.set("substatus", TaskStatusEnum.TASK_SUCCESS.getValue());
                entry.set("detail",ResManager.loadKDString("手工标过", "EcInitializeEngine_10", "scm-pmm-mservice"));
                
                // 启用关联的服务流程
                releaseRelatedFlows(context, entry);
                
                //从ActionToBeRunMap里移除当前Action
                context.getActionsToBeRunMap().remove(entry.getLong("subtask.id"));
                // Only one row is skipped per call; a later failing task needs another call.
                break;
            }

        }
        SaveServiceHelper.save(new DynamicObject[] {ecInitResult});
    }
    
    /**
     * For sub-tasks of type "5", gathers the flow_id of every row in the sub-task config and runs
     * the enable operation on them as isc_service_flow records.
     */
    private static void releaseRelatedFlows(EcInitializeContext context, DynamicObject entry) {
        DynamicObject subTaskConfig = context.getSubTaskMapConfig().get(entry.getLong("subtask_id"));
        if ("5".equals(subTaskConfig.getString("type"))) {
            try {
                List<Long> flowIds = new ArrayList<>();
                DynamicObjectCollection taskEntryCol = subTaskConfig.getDynamicObjectCollection("entryentity");
                if (null != taskEntryCol) {
                    for (DynamicObject taskEntry : taskEntryCol) {
                        flowIds.add(taskEntry.getLong("flow_id"));
                    }
                    if (!flowIds.isEmpty()) {
                        LOG.info("启用关联服务流程flowIds："+ flowIds);
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", String.valueOf(true));
                        option.setVariableValue("isStrict", String.valueOf(false));
                        // CommonUtil.check is expected to turn a failed operation into an
                        // exception, which the catch below only logs, so marking the task as done
                        // still goes ahead.
                        CommonUtil.check(OperationServiceHelper.executeOperate("enable", "isc_service_flow", flowIds.toArray(new Object[0]),
                            option));
                        
                    }
                }
            } catch (Exception e) {
                LOG.info("启用关联服务流程："+ e.getMessage());
            }
        }
    }
        
    /**
     * Status "4" is the opening state per the comment below; failEcAdmit writes "5" for a failed
     * opening.
     */
    private void setInitStatus(EcInitializeContext context) {
        Long ecAdmitId = context.getEcAdmitId();
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(ecAdmitId,
            EntityMetadataCache.getDataEntityType("pmm_ecadmit"));
        // 设置为开通中
        dyo.set("openstatus", "4");
        SaveServiceHelper.save(new DynamicObject[] {dyo});
    }

	/**
	 * If the mutex is not obtained, nothing runs and nothing is recorded; the text put into errMsg
	 * is not used. Catching Throwable means errors as well as exceptions end up on the result
	 * record and the shop.
	 */
	private void handleTask(EcInitializeContext context, EcInitResultManager resultManager) {
		StringBuilder errMsg = new StringBuilder();
		if (MutexHelper.require("pmm_ecadmit", context.getInputArgs().getId(),
				"open", errMsg)) {
			try {
				innerDoTask(context, context.getTaskConfig(), resultManager);
				// Reached only when every pending action finished without throwing.
				resultManager.getEcInitResult().upateEcInitResult(100, TaskStatusEnum.TASK_SUCCESS.getValue());
			} catch (Throwable e) {
				LOG.error(e);
				// The result id comes from the input args, and the live context is serialized
				// here, so it still holds the tasks that did not finish.
				writeErrorToEcInitResult(context.getInputArgs().getEcInitResultId(), e, context);
				failEcAdmit(context.getEcAdmitId());
			}
			finally {
				// The mutex is released and the suspend flag cleared on both success and failure,
				// so a later run is not blocked or stopped at once.
				MutexHelper.release("pmm_ecadmit", "open",
						String.valueOf(context.getInputArgs().getId()));
				//释放中断标识
				redisBdCache.remove(this.getSuspendingKey());
			}

		}
	}

    /**
     * 
     * @param configObj
     * @param context
     * @return
     */
    static LinkedHashMap<Long, String> getActions(DynamicObject configObj, EcInitializeContext context) {

        // Rows are sorted in place by ascending subsort. Rows with a blank class name or valid
        // unchecked are skipped, and putIfAbsent keeps the first class seen for a task id.
        // Example: task 7 with subsort 10 and class Y plus task 7 with subsort 20 and class X
        // keeps Y. A null config gives an empty map, which innerDoTask rejects.
        LinkedHashMap<Long, String> actions = new LinkedHashMap<>(16);

        if (null == configObj) {
            return actions;
        }
        DynamicObjectCollection col = configObj.getDynamicObjectCollection("entryentity");
        // 按subsort排序
        col.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o1.getInt("subsort") - o2.getInt("subsort");
            }
        });
        /**
         * Parameter format：
         *     { 
         *       "taskid" : className
         *    }
         */
        for (DynamicObject entry : col) {
            String className = entry.getString("task.classname");
            if (StringUtils.isBlank(className) || !entry.getBoolean("valid")) {
                continue;
            }
            actions.putIfAbsent(entry.getLong("task.id"), className);
        }
        return actions;
    }

    private IEcInitializeAction createAction(String className) {
        try {

            // The class must have a no-argument constructor and implement IEcInitializeAction; any
            // failure is logged and gives null, which innerDoTask turns into an exception.
            Class<?> clazz = Class.forName(className);
            return (IEcInitializeAction)clazz.newInstance();
        } catch (Exception e) {
            LOG.info(ExceptionUtil.getStackTrace(e));
            return null;
        }

    }
    
    /****
     * 标记初始化失败 
     * @param ecAdmitId *
     */
    private void failEcAdmit(Long ecAdmitId) {
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(ecAdmitId,
            EntityMetadataCache.getDataEntityType("pmm_ecadmit"));
        //设置为开通失败
        dyo.set("openstatus", "5");
        SaveServiceHelper.save(new DynamicObject[] {dyo});
    }
    
    /***************************************
     *    持久化重试context对象
     **********************************************/
    public void saveContext(EcInitializeContext context) {
        Long ecInitResultId = context.getInputArgs().getEcInitResultId();
        QFilter filter = new QFilter("id", "=", ecInitResultId);
        
        // Filtering by id yields at most one record; the starttime ordering only decides which one
        // is taken first.
        DynamicObject[] resultDyos = BusinessDataServiceHelper.load("pmm_initresult", "id,context",
            new QFilter[] {filter}, "starttime desc");
        // When the result record is missing, nothing is saved and the run goes on, so a later
        // retry cannot resume from this point.
        if (resultDyos == null || resultDyos.length == 0) {
            return ;
        }
        DynamicObject resultDyo = resultDyos[0];
        // A new context is serialized with only these five fields, so serializeContext's clearing
        // of the task config hits this copy and not the live context still used by the running
        // loop.
        EcInitializeContext copyContext = new EcInitializeContext();
        copyContext.setActionsToBeRunMap(context.getActionsToBeRunMap());
        copyContext.setEcAdmitId(context.getEcAdmitId());
        copyContext.setIgnoreException(context.isIgnoreException());
        copyContext.setInputArgs(context.getInputArgs());
        copyContext.setTaskConfigId(context.getTaskConfigId());
        resultDyo.set("context", this.serializeContext(copyContext));
        SaveServiceHelper.save(new DynamicObject[] {resultDyo});
    }
    
    /****
     * 初始化失败日志
     * @param ecInitResultId
     * @param ex
     * @param context *
     */
    private void writeErrorToEcInitResult(Long ecInitResultId, Throwable ex, EcInitializeContext context) {
        // A null result id or a null throwable means nothing is recorded.
        if (ecInitResultId == null) {
            return;
        }
        if (ex == null) {
            return;
        }
        String errInfo = ExceptionUtil.wrapExceptionErrorInfo(ex);
        QFilter filter = new QFilter("id", "=", ecInitResultId);
        DynamicObject[] resultDyos = BusinessDataServiceHelper.load("pmm_initresult",
            "id,progress,time,starttime,status,context,entryentity.subtask,entryentity.substarttime,entryentity.subtime,entryentity.substatus,entryentity.detail",
            new QFilter[] {filter}, "starttime desc");
        if (resultDyos == null || resultDyos.length == 0) {
            return;
        }
        DynamicObject resultDyo = resultDyos[0];
        // A failed run is shown as complete, with the elapsed seconds from starttime to now and a
        // failed status.
        resultDyo.set("progress", 100);
        resultDyo.set("time", TimeUtils.getSecond(resultDyo.getDate("starttime"),TimeServiceHelper.now()));
        resultDyo.set("status", TaskStatusEnum.TASK_FAIL.getValue());
        resultDyo.set("context", this.serializeContext(context));
        DynamicObjectCollection entrys = resultDyo.getDynamicObjectCollection("entryentity");
        DynamicObject doingEntry = null;
        // Picks the row to blame: the first in-progress or failed row wins and ends the search,
        // otherwise the first not-started row, otherwise the last row. Example: statuses success,
        // not-started, failed selects the failed row, because it replaces the earlier not-started
        // choice.
        for (DynamicObject entry : entrys) {
            String status = entry.getString("substatus");
            if (TaskStatusEnum.TASK_DOING.getValue().equals(status)
                || TaskStatusEnum.TASK_FAIL.getValue().equals(status)) {
                doingEntry = entry;
                break;
            }
            if (doingEntry == null
                && TaskStatusEnum.TASK_NOSTART.getValue().equals(entry.getString("substatus"))) {
                doingEntry = entry;
            }
        }
        // 如果没有找到失败或正在执行的行，设置最后一条信息失败
        if (doingEntry == null && !entrys.isEmpty()) {
            doingEntry = entrys.get(entrys.size() - 1);
        }
        if (doingEntry != null) {
            // A subtime of 0 means the row never started, so it gets a start time and a subtime of
            // 1 so the failed row does not show zero time.
            if (doingEntry.getInt("subtime") == 0) {
                doingEntry.set("substarttime", TimeServiceHelper.now());
                doingEntry.set("subtime","1");
            }
            doingEntry.set("substatus", TaskStatusEnum.TASK_FAIL.getValue());
            // The error text is cut to its first 2000 characters before it is stored.
            doingEntry.set("detail", errInfo.length() > 2000 ? errInfo.substring(0, 2000) : errInfo);
        }
        SaveServiceHelper.save(new DynamicObject[] {resultDyo});
    }
    
    

    /***************************************
     * context的序列化，反序列化
     **********************************************/
    private String serializeContext(EcInitializeContext context) {
        // Changes the context passed in: its task config becomes null and its sub-task map is
        // emptied before the JSON is written.
        context.setTaskConfig(null);
        context.getSubTaskMapConfig().clear();
        return SerializationUtils.toJsonString(context);
    }

    private EcInitializeContext deserializeContext(String contextStr) {
        // A blank string gives an empty context with no task config loaded.
        if (StringUtils.isBlank(contextStr)) {
            return new EcInitializeContext();
        }
        EcInitializeContext context =
            SerializationUtils.fromJsonString(contextStr, EcInitializeContext.class);
        //重构TaskConfig
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(context.getTaskConfigId(),
            "pmm_initconfig");
        context.setTaskConfig(taskConfig);
        return context;
    }

}
