/*
 * Imports preset four-level address data for JD by running SQL from a zip file in the ADDR folder
 * of the init directory. The file name is the first item of the subtask param. The subtask is
 * marked doing, then successful, with the shared init result updated before the final status.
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
 * <h1>京东省市区四级地址导入</h1>
 *
 */
public class EcBdAddressImport4JdAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcBdAddressImport4JdAction.class);
    private EcInitResult ecInitResult;

    @Override
    public void doExecute() {
        log.info("EcBdAddressImport4JdAction.doExecute:行政区划四级地址导入开始");
        ecInitResult = getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
        String filePathPrefix = getDirPathPrefix() + "/ADDR/";
        // Throws or reports through checkFilePath if the ADDR folder is missing, before any config
        // is read.
        checkFilePath(filePathPrefix, ResManager.loadKDString("EcBdAddressImport4JdAction.doExecute：找不到指定的行政区划四级地址预置SQL文件路径。", "EcBdAddressImport4JdAction_0", "scm-pmm-mservice"));
        DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(getSubTaskId());
        String param = subTaskConfig.getString("param");
        if(StringUtils.isNotBlank(param)){
            // With param "jdaddr.zip,extra", only "jdaddr.zip" is appended to the ADDR prefix.
            String fileName = param.split(",")[0];
            SqlImportService importer = new SqlImportServiceImpl();
            // Unlike the other ADDR imports, which use the pur route, this data goes to the
            // basedata route.
            importer.batchExcuteSqlFileByZipFile(500, filePathPrefix + fileName, DBRoute.basedata);
        }else{
            // Without a file name nothing is imported. The message is passed to ExceptionWrapper
            // with the ignore-exception flag, and if that returns, the subtask is still marked
            // successful.
            ExceptionWrapper.wrapExceptions(getContext().isIgnoreException(), ResManager.loadKDString("EcBdAddressImport4JdAction.doExecute：找不到指定的行政区划四级地址预置SQL文件。","EcBdAddressImport4JdAction_1", "scm-pmm-mservice"));
        }
        ecInitResult.upateEcInitResult(5, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
        log.info("EcBdAddressImport4JdAction.doExecute:行政区划四级地址导入结束");
    }
}
