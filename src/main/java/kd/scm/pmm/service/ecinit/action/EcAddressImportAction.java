/*
 * Imports preset e-commerce address data by running SQL from a zip file in the ADDR folder of the
 * init directory against the pur database route. The file name comes from the subtask's configured
 * param. The subtask is marked as doing before the import and as successful after it, and the
 * shared init result is updated in between.
 */
package kd.scm.pmm.service.ecinit.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;
import kd.scm.pmm.service.ecinit.sqlimport.SqlImportService;
import kd.scm.pmm.service.ecinit.sqlimport.impl.SqlImportServiceImpl;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;

/**
 * @description 电商地址预置
 */
public class EcAddressImportAction extends AbstractEcInitializeAction{
    private static final Log log = LogFactory.getLog(EcAddressImportAction.class);
    /**
     * Assigned at the start of each doExecute from the result manager, so it refers to the shared
     * result object of the current run.
     */
    private EcInitResult ecInitResult;

    @Override
    public void doExecute() {
        log.info("EcAddressImportAction.doExecute:电商地址预置开始");
        ecInitResult = getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
        String filePathPrefix = getDirPathPrefix() + "/ADDR/";
        checkFilePath(filePathPrefix, ResManager.loadKDString("EcAddressImportAction.doExecute：找不到指定的地址预置SQL文件路径。", "EcAddressImportAction_0", "scm-pmm-mservice"));
        DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(getSubTaskId());
        String param = subTaskConfig.getString("param");
        if(StringUtils.isNotBlank(param)){
            // Only the first comma-separated item is used: a param of "a.zip,b" imports
            // filePathPrefix + "a.zip".
            String fileName = param.split(",")[0];
            SqlImportService importer = new SqlImportServiceImpl();
            importer.batchExcuteSqlFileByZipFile(500, filePathPrefix + fileName, new DBRoute("pur"));
        }else{
            // When param is blank, nothing is imported and the message goes to ExceptionWrapper
            // with the context's ignore-exception flag. If that call returns, the subtask is still
            // marked successful below.
            ExceptionWrapper.wrapExceptions(getContext().isIgnoreException(), ResManager.loadKDString("EcAddressImportAction.doExecute：找不到指定的地址预置SQL文件。","EcAddressImportAction_1", "scm-pmm-mservice"));
        }
        ecInitResult.upateEcInitResult(5, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
        log.info("EcAddressImportAction.doExecute:电商地址预置结束");
    }
}
