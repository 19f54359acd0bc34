/*
 * Shared helpers for the initialization sub-tasks. They locate the platform's preset files, run
 * platform operations, and poll a service flow. The helpers read the context, so setContext must
 * run before any of them. Operation failures become KDBizException through CommonUtil.check.
 * Missing files and failed flows go to ExceptionWrapper along with the context's ignore-exception
 * flag.
 */
package kd.scm.pmm.service.ecinit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;

/**
 * The base of the initialization sub-tasks: the engine hands in the sub-task, the context and the
 * result, and execute runs doExecute.
 */
public abstract class AbstractEcInitializeAction implements IEcInitializeAction {
    private static final Log log = LogFactory.getLog(AbstractEcInitializeAction.class);

    private Long subTaskId;

    /**
     * Null until setContext runs; getDirPathPrefix, checkFilePath and monitorServiceFlow all
     * dereference it.
     */
    private EcInitializeContext context;

    private EcInitResultManager resultManager;

    @Override
    public void execute() {
        // No status or error handling happens here, so anything doExecute throws goes straight to
        // the caller.
        doExecute();
    }

    public abstract void doExecute();

    /**
     * The classpath folder of the preset files of the platform being initialized.
     */
    protected String getDirPathPrefix() {
        // The leading slash makes Class.getResource resolve the path from the classpath root
        // rather than from this subclass's package.
        return "/ecinit/" + context.getInputArgs().getPlatform();
    }

    protected void checkFilePath(String filePath, String msg) {
        // Class.getResource returns null when no resource exists at that path.
        if (getClass().getResource(filePath) == null) {
            // Whether a missing file stops the run depends on ExceptionWrapper and the context's
            // ignore-exception flag.
            ExceptionWrapper.wrapExceptions(context.isIgnoreException(), msg);
        }
    }

    protected OperateOption getOperateOption() {
        // A new option is made on every call, so variables one caller adds never reach another
        // caller. Both values are set as the strings true and false.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        return option;
    }

    protected void doOperationByDataEntities(String entityName, String operation, DynamicObject[] dataEntities,
                                             OperateOption option) {
        // CommonUtil.check throws with the result message and every error-row message when the
        // operation fails, so a normal return means success.
        CommonUtil.check(OperationServiceHelper.executeOperate(operation, entityName, dataEntities, option));
    }

    protected void doOperationByIds(String entityName, String operation, Object[] ids, OperateOption option) {
        // Works the same as the entity version, but takes the records by primary key.
        CommonUtil.check(OperationServiceHelper.executeOperate(operation, entityName, ids, option));
    }

    /**
     * Reads the newest run of the service flow once a second, for at most waitSeconds: success
     * returns, failed reports errMsg, and a run still going when the time is up is only logged.
     */
    protected void monitorServiceFlow(String flowNumber, int waitSeconds, String errMsg) {
        // A waitSeconds of 30 gives at most 30 reads and about 30 s of sleep; zero or less goes
        // straight to the log line.
        for (int i = 0; i < waitSeconds; i++) {
            String status = null;
            // Sorting by createtime desc and reading only the first row picks the newest run. The
            // try-with-resources block closes the DataSet after the early break.
            try (DataSet ds = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "isc_service_flow_run",
                "status", new QFilter[] {new QFilter("flow.number", "=", flowNumber)}, "createtime desc")) {
                for (Row row : ds) {
                    status = row.getString("status");
                    break;
                }
            }
            // Any other status, including null when no run exists yet, falls through to another
            // wait.
            if ("success".equals(status)) {
                return;
            }
            if ("failed".equals(status)) {
                ExceptionWrapper.wrapExceptions(context.isIgnoreException(), errMsg);
                // This return stops polling in case wrapExceptions comes back without throwing.
                return;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, then stops polling
                // without writing the timeout log.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A timeout is not an error: the method returns normally after logging.
        log.info("monitorServiceFlow: " + flowNumber + " has not finished in " + waitSeconds + "s");
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    @Override
    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public EcInitializeContext getContext() {
        return context;
    }

    @Override
    public void setContext(EcInitializeContext context) {
        this.context = context;
    }

    public EcInitResultManager getResultManager() {
        return resultManager;
    }

    @Override
    public void setResultManager(EcInitResultManager resultManager) {
        this.resultManager = resultManager;
    }
}
