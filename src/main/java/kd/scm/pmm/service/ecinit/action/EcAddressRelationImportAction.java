/*
 * Runs the e-commerce address-matching preset SQL from a zip file in the ADDR folder against the
 * pur route. It follows the same steps as the plain address import: mark the subtask doing, check
 * the folder, read the file name from the subtask param, import, then update the shared result and
 * mark the subtask successful.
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
 * @description 电商地址匹配预置
 */
public class EcAddressRelationImportAction extends AbstractEcInitializeAction{
    private static final Log log = LogFactory.getLog(EcAddressRelationImportAction.class);

    @Override
    public void doExecute() {
        log.info("EcAddressRelationImportAction.doExecute:电商地址匹配预置开始");
        EcInitResult ecInitResult = getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
        // This action shares the ADDR folder and pur route with the address import, so the two
        // differ only by the file named in param.
        String filePathPrefix = getDirPathPrefix() + "/ADDR/";
        checkFilePath(filePathPrefix, ResManager.loadKDString("EcAddressRelationImportAction.doExecute：找不到指定的电商地址匹配预置SQL文件路径。", "EcAddressRelationImportAction_0", "scm-pmm-mservice"));
        DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(getSubTaskId());
        String param = subTaskConfig.getString("param");
        if(StringUtils.isNotBlank(param)){
            // Only the first comma-separated item of param is used: "match.zip,x" resolves to
            // filePathPrefix + "match.zip".
            String fileName = param.split(",")[0];
            SqlImportService importer = new SqlImportServiceImpl();
            importer.batchExcuteSqlFileByZipFile(500, filePathPrefix + fileName, new DBRoute("pur"));
        }else{
            // A blank param skips the import and hands the message to ExceptionWrapper with the
            // ignore-exception flag. If that returns, the status updates below still run and
            // report success.
            ExceptionWrapper.wrapExceptions(getContext().isIgnoreException(), ResManager.loadKDString("EcAddressRelationImportAction.doExecute：找不到指定的电商地址匹配预置SQL文件。","EcAddressRelationImportAction_1", "scm-pmm-mservice"));
        }
        ecInitResult.upateEcInitResult(5, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
        log.info("EcAddressRelationImportAction.doExecute:电商地址匹配预置结束");

    }
}
