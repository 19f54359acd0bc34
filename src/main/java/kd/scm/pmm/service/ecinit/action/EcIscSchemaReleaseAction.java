/*
 * Publishes the service flows listed in the subtask's entry rows and then verifies that they ended
 * up enabled. Flow ids are collected from each row's flow_id and released in one batch operation,
 * which is tried at most twice. The isc_service_flow records are then queried for any of those ids
 * that are still disabled. Success is recorded only when no such flow remains; otherwise a
 * business exception ends the subtask before the progress update.
 */
package kd.scm.pmm.service.ecinit.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;

/**
 * 
 * 集成云服务流程发布
 *
 */
public class EcIscSchemaReleaseAction extends AbstractEcInitializeAction {
	private static final Log log = LogFactory.getLog(EcIscSchemaReleaseAction.class);

	@Override
	public void doExecute() {
		log.info("EcIscSchemaReleaseAction.doExecute:集成云服务流程发布开始");
		EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
		ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());

		DynamicObject subTaskConfig = getContext().getSubTaskMapConfig().get(this.getSubTaskId());
		DynamicObjectCollection entrys = subTaskConfig.getDynamicObjectCollection("entryentity");
		// A null or empty entry collection goes to the wrapper.
		if (null != entrys && !entrys.isEmpty()) {
			// 收集任务分录中引用的集成云服务流程id
			List<Long> flowIds = new ArrayList<>();
			for (final DynamicObject dynamicObject : entrys) {
				flowIds.add(dynamicObject.getLong("flow_id"));
			}
			// Each row adds one id, so this holds whenever the entry collection was non-empty.
			if (!flowIds.isEmpty()) {
				// 流程批量操作发布
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", String.valueOf(true));
				option.setVariableValue("isStrict", String.valueOf(false));
				// 批量发布，失败时再重试一次
				try {
					doOperationByIds("isc_service_flow", "release", flowIds.toArray(), option);
				} catch (Exception e) {
					log.info("第一次批量发布失败，原因:" + e.getMessage());
					try {
						doOperationByIds("isc_service_flow", "release", flowIds.toArray(), option);
					} catch (Exception e1) {
						log.info("第二次批量发布失败，原因:" + e1.getMessage());
					}
				}
				// 判断流程是否发布成功，enable 为 0 则流程未启用
				QFilter qFilter = new QFilter("id", "in", flowIds);
				qFilter.and("enable", "=", "0");
				boolean exists = QueryServiceHelper.exists("isc_service_flow", new QFilter[] {qFilter});
				if (exists) {
					throw new KDBizException(ResManager.loadKDString(
							"部分服务流程启用失败，请到集成管理-服务流程，搜索开通电商的服务流程，手工启用检查原因。", "EcIscSchemaReleaseAction_2", "scm-pmm-mservice"));
				}
			}
		} else {
			// The message is built as the first text, then the subtask name, then the second text.
			String msg = ResManager.loadKDString("当前任务", "EcIscSchemaReleaseAction_0", "scm-pmm-mservice");
			String msgOne =
					ResManager.loadKDString("引用的服务流程分录为空，请检查任务。", "EcIscSchemaReleaseAction_1", "scm-pmm-mservice");
			ExceptionWrapper.wrapExceptions(this.getContext().isIgnoreException(),
					msg + subTaskConfig.getString("name") + msgOne);
		}
		ecInitResult.upateEcInitResult(3, TaskStatusEnum.TASK_DOING.getValue());
		ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
		log.info("EcIscSchemaReleaseAction.doExecute:集成云服务流程发布结束");
	}
}
