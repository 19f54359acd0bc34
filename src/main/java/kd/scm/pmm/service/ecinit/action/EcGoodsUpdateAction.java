/*
 * Updates mall goods during initialization. For the configured platform it first cleans up
 * delisted goods and then duplicate goods. Next it disables the service flows listed in the
 * sub-task entry rows. Unless external search is on, it waits on the update service flow named in
 * the param. Finally it enables the listed flows again and marks the sub-task successful. Failures
 * in the cleanups and in the flow disable or enable are only logged.
 */
package kd.scm.pmm.service.ecinit.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.common.util.PmmMallGoodsUtil;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;

public class EcGoodsUpdateAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcGoodsUpdateAction.class);

    @Override
    public void doExecute() {
        log.info("EcGoodsUpdateAction.doExecute:电商商品更新开始");
        EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());

        // The sub-task config supplies the "param" string, the "platform" and the entry rows
        // holding flow ids.
        DynamicObject subTaskConfig = this.getContext().getSubTaskMapConfig().get(this.getSubTaskId());
        String params = subTaskConfig.getString("param");

        // Each cleanup has its own try, so a failure in the first still lets the second run.
        try {
            //清理下架商品
            PmmMallGoodsUtil.delDownloadGoods(new ArrayList<Long>(), subTaskConfig.getString("platform"));
        } catch (Exception e) {
            log.warn("清理下架商品失败：" + ExceptionUtil.getStackTrace(e));
        }

        try {
            //清理重复商品
            PmmMallGoodsUtil.cleanDuplicateItems(subTaskConfig.getString("platform"));
        } catch (Exception e) {
            log.warn("清理重复商品失败：" + ExceptionUtil.getStackTrace(e));
        }

        // region 禁用关联服务流程
        List<Long> flowIds = new ArrayList<>();
        // flowIds is declared outside this try so the enable section below works on the same ids.
        try {
            DynamicObjectCollection entrys = subTaskConfig.getDynamicObjectCollection("entryentity");
            if (null != entrys) {
                for (DynamicObject entry : entrys) {
                    flowIds.add(entry.getLong("flow_id"));
                }
                if (!flowIds.isEmpty()) {
                    log.info("禁用关联服务流程flowIds：" + flowIds);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("isStrict", String.valueOf(false));
                    this.doOperationByIds("isc_service_flow", "disable", flowIds.toArray(new Object[]{}), option);
                }
            }
        } catch (Exception e) {
            log.info("禁用关联服务流程：" + e.getMessage());
        }
        // endregion


        //非外部搜索时监控服务流程执行
        if (!this.getContext().getInputArgs().isExternalSearch()) {
            // The param format is "flowNumber,wait". Examples: "SF01,90" gives 90; "SF01,5" keeps
            // the default of 60 because 5 is below 10; "SF01" keeps 60. A blank param skips
            // monitoring entirely.
            int waitTime = 60;
            if (StringUtils.isNotBlank(params)) {
                String[] strs = params.split(",");
                String serviceFlowNumber = strs[0];
                if (strs.length >= 2 && Parser.toInt(strs[1]) >= 10 && Parser.toInt(strs[1]) <= 120) {
                    waitTime = Parser.toInt(strs[1]);
                }
                String expStr = ResManager.loadKDString("更新商品异常，请查询对应服务流程日志。", "EcGoodsUpdateAction_0", "scm-pmm-mservice");
                // monitorServiceFlow is not wrapped in a try. If it throws, the flow enable below
                // is never reached.
                this.monitorServiceFlow(serviceFlowNumber, waitTime, expStr);
            }
        }

        // region 发布关联服务流程
        try {
            // Runs whether or not monitoring took place, and does nothing when no flow ids were
            // collected.
            if (!flowIds.isEmpty()) {
                log.info("发布关联服务流程flowIds：" + flowIds);
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", String.valueOf(true));
                option.setVariableValue("isStrict", String.valueOf(false));
                this.doOperationByIds("isc_service_flow", "enable", flowIds.toArray(new Object[]{}), option);
            }
        } catch (Exception e) {
            log.info("发布关联服务流程：" + e.getMessage());
        }
        // endregion


        ecInitResult.upateEcInitResult(15, TaskStatusEnum.TASK_DOING.getValue());
        // The sub-task becomes successful even if the cleanups or flow operations failed, since
        // those failures were only logged.
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());

        log.info("EcGoodsUpdateAction.doExecute:电商商品更新结束");
    }
}
