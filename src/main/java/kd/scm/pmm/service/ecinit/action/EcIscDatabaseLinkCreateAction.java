/*
 * Runs the subtask that imports the preset integration-cloud connection SQL into the "eip"
 * database route. It marks the subtask as doing and checks the SCHEMA directory under the
 * directory prefix. It then takes the first comma-separated entry of the subtask's "param" as the
 * SQL file name and executes that file. Finally it records overall progress and marks the subtask
 * successful.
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

public class EcIscDatabaseLinkCreateAction extends AbstractEcInitializeAction {
	private static final Log log = LogFactory.getLog(EcIscDatabaseLinkCreateAction.class);

	private static final String PREFIX = "test_";

	@Override
	public void doExecute() {
		log.info("EcIscDatabaseLinkCreateAction.doExecute:集成云连接配置创建开始");
		EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
		ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());

		String filePathPrefix = this.getDirPathPrefix() + "/SCHEMA/";
		// 检查文件路径
		checkFilePath(filePathPrefix, ResManager.loadKDString(
				"EcIscDatabaseLinkCreateAction.doExecute：找不到指定的集成云连接配置预置SQL文件路径。",
				"EcIscDatabaseLinkCreateAction_0", "scm-pmm-mservice"));

		DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(this.getSubTaskId());
		String param = subTaskConfig.getString("param");
		String env = this.getContext().getInputArgs().getEnv();
		// 处理SQL文件
		if (StringUtils.isNotBlank(param)) {
			// Only the first entry of param is used, and in the "test" environment it gets the
			// "test_" prefix: param "a.sql,b.sql" with env "test" yields "test_a.sql", and any
			// other env yields "a.sql".
			String fileName = StringUtils.equals("test", env) ? PREFIX + param.split(",")[0] : param.split(",")[0];
			SqlImportService importer = new SqlImportServiceImpl();
			importer.excuteSqlFileByFilePath(filePathPrefix + fileName, new DBRoute("eip"));
		} else {
			// A blank param runs no SQL; the message goes to the wrapper with the context's
			// ignore-exception flag, and if the wrapper returns normally the subtask is still
			// marked successful below.
			ExceptionWrapper.wrapExceptions(this.getContext().isIgnoreException(), ResManager.loadKDString(
					"EcIscDatabaseLinkCreateAction.doExecute：找不到指定的集成云连接配置预置SQL文件。", "EcIscDatabaseLinkCreateAction_1",
					"scm-pmm-mservice"));
		}
		ecInitResult.upateEcInitResult(2, TaskStatusEnum.TASK_DOING.getValue());
		ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
		log.info("EcIscDatabaseLinkCreateAction.doExecute:集成云连接配置创建结束");
	}
}
