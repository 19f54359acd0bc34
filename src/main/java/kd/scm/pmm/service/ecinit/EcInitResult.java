package kd.scm.pmm.service.ecinit;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.utils.TimeUtils;

/**
 * One pmm_initresult record: the progress of a run and the status of each of its sub-tasks.
 */
public class EcInitResult {

    private final Long id;

    public EcInitResult(Long id) {
        this.id = id;
    }

    /**
     * Sets the status of the row of that sub-task. Doing starts its clock; success and failure
     * stop it, at one second at least.
     */
    public void upateEcInitResultDetail(Long subTaskId, String status) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(id, "pmm_initresult");
        Date now = TimeServiceHelper.now();
        for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("subtask.id") != subTaskId) {
                continue;
            }
            entry.set("substatus", status);
            if (TaskStatusEnum.TASK_DOING.getValue().equals(status)) {
                entry.set("substarttime", now);
                entry.set("subtime", 1);
            } else if (TaskStatusEnum.TASK_SUCCESS.getValue().equals(status)
                || TaskStatusEnum.TASK_FAIL.getValue().equals(status)) {
                entry.set("subtime", Math.max(1, TimeUtils.getSecond(entry.getDate("substarttime"), now)));
            }
            break;
        }
        SaveServiceHelper.save(new DynamicObject[] {result});
    }

    /**
     * Adds step to the progress, at most 100, and sets the status and the time spent.
     */
    public void upateEcInitResult(int step, String status) {
        DynamicObject result = BusinessDataServiceHelper.loadSingle(id, "pmm_initresult");
        result.set("progress", Math.min(100, result.getInt("progress") + step));
        result.set("status", status);
        result.set("time", TimeUtils.getSecond(result.getDate("starttime"), TimeServiceHelper.now()));
        SaveServiceHelper.save(new DynamicObject[] {result});
    }
}
