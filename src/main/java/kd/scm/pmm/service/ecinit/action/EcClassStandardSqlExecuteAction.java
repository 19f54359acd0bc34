/*
 * Presets goods class standards by running one SQL file from the CLASS folder against the basedata
 * route. It then reloads seven fixed bd_goodsclassstandard records and runs their save operation
 * so the platform picks up the rows written by SQL. The file name is the first item of the subtask
 * param. A failure in the reload-and-save step is only logged, and the subtask is marked
 * successful in either case.
 */
package kd.scm.pmm.service.ecinit.action;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;
import kd.scm.pmm.service.ecinit.sqlimport.SqlImportService;
import kd.scm.pmm.service.ecinit.sqlimport.impl.SqlImportServiceImpl;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;

/**
 * @description 商品分类标准预置
 */
public class EcClassStandardSqlExecuteAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcClassStandardSqlExecuteAction.class);

    @Override
    public void doExecute() {
        log.info("EcClassStandardSqlExecuteAction.doExecute:商品分类标准预置开始");
        EcInitResult ecInitResult = getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
        String filePathPrefix = getDirPathPrefix() + "/CLASS/";
        checkFilePath(filePathPrefix, ResManager.loadKDString("EcClassStandardSqlExecuteAction.doExecute：找不到指定的分类标准预置SQL文件路径。", "EcClassStandardSqlExecuteAction_0", "scm-pmm-mservice"));
        DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(getSubTaskId());
        String param = subTaskConfig.getString("param");
        if(StringUtils.isNotBlank(param)){
            String fileName = param.split(",")[0];
            SqlImportService importer = new SqlImportServiceImpl();
            // Unlike the ADDR imports, the file is run as a single SQL file through
            // excuteSqlFileByFilePath rather than in batches from a zip.
            importer.excuteSqlFileByFilePath(filePathPrefix + fileName, DBRoute.basedata);
        }else{
            ExceptionWrapper.wrapExceptions(getContext().isIgnoreException(), ResManager.loadKDString("EcClassStandardSqlExecuteAction.doExecute：找不到指定的分类标准预置SQL文件。","EcClassStandardSqlExecuteAction_1", "scm-pmm-mservice"));
        }
        //保存数据使缓存生效
        try {
            // The ids are fixed in code, so any class standard added by the SQL file but not
            // listed here is not re-saved.
            List<Long> classStandardIds = Arrays.asList(944842054167432192L,1368845073734704128L,1082516039700689920L,1494246684736117760L,944842210522696704L,1046877181285874688L,1769713840062559232L);
            DynamicObject[] classStandardDyns = BusinessDataServiceHelper.load(classStandardIds.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("bd_goodsclassstandard").getDynamicObjectType());
            // The save runs with the option from getOperationOption, not the base class's operate
            // option.
            CommonUtil.check(OperationServiceHelper
                    .executeOperate("save","bd_goodsclassstandard", classStandardDyns, getOperationOption()));
        } catch (Exception e) {
            log.info("EcClassStandardSqlExecuteAction.doExecute:商品分类标准保存刷新缓存异常。", e);
        }
        ecInitResult.upateEcInitResult(2, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
        log.info("EcClassStandardSqlExecuteAction.doExecute:商品分类标准预置结束");
    }

    /**
     * Builds the option for the re-save, setting both ignoreValidation and ishasright to the
     * string "true".
     */
    private OperateOption getOperationOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        return option;
    }
}
