/*
 * Runs no import itself. It reads a service flow number and an optional wait time from the subtask
 * param, then passes them with a localized error message naming the platform to the base class's
 * monitorServiceFlow. Subtask and overall status are updated the same way as in the other init
 * actions.
 */
package kd.scm.pmm.service.ecinit.action;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;

/**
 * @description 电商商品分类更新
 */
public class EcClassUpdate4JdAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcClassUpdate4JdAction.class);
    
    @Override
    public void doExecute() {
        log.info("EcClassUpdate4JdAction.doExecute:电商商品分类更新开始");
        EcInitResult ecInitResult = getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
        DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(getSubTaskId());
        String params = subTaskConfig.getString("param");
        // This default wait time is kept whenever the second parameter is missing or out of range.
        int waitTime = 10;
        if(StringUtils.isNotBlank(params)){
            String[] strs = params.split(",");
            String serviceFlowNumber = strs[0];
            // optional second parameter: wait time, accepted only within 10..120
            if(strs.length >= 2 && Parser.toInt(strs[1]) >= 10 && Parser.toInt(strs[1]) <= 120){
                waitTime = Parser.toInt(strs[1]);
            }
            // Fills {0} with the name of the platform from the input args; the text is passed to
            // monitorServiceFlow as its error message.
            String expStr = MessageFormat.format(
                    ResManager.loadKDString("更新“{0}”分类异常，请查询对应服务流程日志。",
                            "EcClassUpdate4JdAction_0", "scm-pmm-mservice"),
                    EcPlatformEnum.fromVal(getContext().getInputArgs().getPlatform()).getName());
            monitorServiceFlow(serviceFlowNumber, waitTime, expStr);
        }

        // A blank param skips monitoring entirely but still reports progress and marks the subtask
        // successful.
        ecInitResult.upateEcInitResult(5, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
        log.info("EcClassUpdate4JdAction.doExecute:电商商品分类更新结束");
    }
}
