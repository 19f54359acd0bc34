/*
 * Creates the goods-brand code rule for mdr_item_brand during e-commerce initialization, but only
 * when no rule is found yet. The sub-task is first marked as doing. If a rule is missing, the SQL
 * file named in the sub-task param is run from the SCHEMA folder under the directory prefix
 * against the basedata route. One code-rule record is then saved again. At the end the overall
 * result moves forward and the sub-task is marked successful, whether a rule was created or
 * already existed.
 */
package kd.scm.pmm.service.ecinit.action;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;
import kd.scm.pmm.service.ecinit.sqlimport.SqlImportService;
import kd.scm.pmm.service.ecinit.sqlimport.impl.SqlImportServiceImpl;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;

/**
 * 电商商品品牌编码规则创建
 */
public class EcGoodsBrandCodeRuleCreateAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcGoodsBrandCodeRuleCreateAction.class);

    @Override
    public void doExecute() {
        log.info("EcGoodsBrandCodeRuleCreateAction.doExecute:商品品牌编码规则创建开始");
        EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
        DynamicObject brand = BusinessDataServiceHelper.newDynamicObject("mdr_item_brand");
        // A new, unsaved brand object is passed with no org, so the lookup asks which rule would
        // number a brand that does not exist yet; a null result means none is configured.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("mdr_item_brand", brand, null);
        String filePathPrefix;
        String param;
        if (null == codeRule) {
            filePathPrefix = this.getDirPathPrefix() + "/SCHEMA/";
            // The same message key is used here and for a blank param below, so both cases report
            // the same missing-file text.
            this.checkFilePath(filePathPrefix, ResManager.loadKDString("EcGoodsBrandCodeRuleCreateAction.doExecute：找不到商品品牌预置SQL文件路径。", "EcGoodsBrandCodeRuleCreateAction_0", "scm-pmm-mservice"));
            DynamicObject subTaskConfig = this.getContext().getSubTaskMapConfig().get(this.getSubTaskId());
            param = subTaskConfig.getString("param");
            if (StringUtils.isNotBlank(param)) {
                // Only the first comma-separated token is used as the file name. For example,
                // param "brand.sql,x" runs <prefix>/SCHEMA/brand.sql.
                String fileName = param.split(",")[0];
                SqlImportService importer = new SqlImportServiceImpl();
                importer.excuteSqlFileByFilePath(filePathPrefix + fileName, DBRoute.basedata);
                // Loads at most one bos_coderule record (id field only, ordered by id) and saves
                // it back unchanged, straight after the direct SQL import.
                DynamicObject[] updateCacheBrand = BusinessDataServiceHelper.load("bos_coderule", "id", null, "id", 1);
                SaveServiceHelper.save(updateCacheBrand);
            } else {
                // If this call returns instead of throwing, execution falls through to the success
                // updates at the end.
                ExceptionWrapper.wrapExceptions(this.getContext().isIgnoreException(), ResManager.loadKDString("EcGoodsBrandCodeRuleCreateAction.doExecute：找不到商品品牌预置SQL文件路径。", "EcGoodsBrandCodeRuleCreateAction_0", "scm-pmm-mservice"));
            }

            log.info("EcGoodsBrandCodeRuleCreateAction.doExecute:商品品牌编码规则创建结束");
        } else {
            log.info("EcGoodsBrandCodeRuleCreateAction.doExecute:已存在商品品牌编码规则，无需创建");
        }

        // Only this sub-task's detail is set to TASK_SUCCESS; the overall result is advanced but
        // left as TASK_DOING.
        ecInitResult.upateEcInitResult(2, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
    }
}
