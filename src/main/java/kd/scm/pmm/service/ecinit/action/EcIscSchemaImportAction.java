/*
 * Runs the subtask that presets an integration scheme from a file in the SCHEMA directory. It
 * marks the subtask as doing and checks that directory. When the subtask's "param" is not blank,
 * it passes the path of param's first comma-separated entry to the remote pmm service's
 * updateEcIscSchema. It then records progress and marks the subtask successful.
 */
package kd.scm.pmm.service.ecinit.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;

public class EcIscSchemaImportAction extends AbstractEcInitializeAction {
	private static final Log log = LogFactory.getLog(EcIscSchemaImportAction.class);

	@Override
	public void doExecute() {
		log.info("EcIscSchemaImportAction.doExecute:集成方案预置开始");
		EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
		ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());

		String filePathPrefix = this.getDirPathPrefix() + "/SCHEMA/";
		// 检查文件路径
		checkFilePath(filePathPrefix, ResManager
				.loadKDString("EcIscSchemaImportAction.doExecute：找不到指定的集成方案预置文件。", "EcIscSchemaImportAction_0", "scm-pmm-mservice"));

		DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(this.getSubTaskId());

		String param = subTaskConfig.getString("param");
		// 处理集成方案预置文件
		if (StringUtils.isNotBlank(param)) {
			// Later entries are ignored, so param "x.json,y.json" yields the path "<dir
			// prefix>/SCHEMA/x.json".
			String fileName = param.split(",")[0];
			String filePath = filePathPrefix + fileName;

			DispatchServiceHelper.invokeBizService("scm", "pmm", "PmmEcIscSchemaManageService", "updateEcIscSchema",
					new Object[]{filePath});
		}
		ecInitResult.upateEcInitResult(5, TaskStatusEnum.TASK_DOING.getValue());
		ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
		log.info("EcIscSchemaImportAction.doExecute:集成方案预置结束");
	}
}
