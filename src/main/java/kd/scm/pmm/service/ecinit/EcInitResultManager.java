package kd.scm.pmm.service.ecinit;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.common.enums.TaskStatusEnum;

/**
 * Creates the pmm_initresult of a run and hands it to the sub-tasks.
 */
public class EcInitResultManager {

    private EcInitResult ecInitResult;

    /**
     * Saves a new result with a not-started row per sub-task to run, and puts its id into the
     * input args.
     */
    public void create(EcInitializeContext context) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("pmm_initresult");
        result.set("starttime", TimeServiceHelper.now());
        result.set("progress", 0);
        result.set("time", 0);
        result.set("status", TaskStatusEnum.TASK_DOING.getValue());
        DynamicObjectCollection entrys = result.getDynamicObjectCollection("entryentity");
        for (Long subTaskId : getSubTaskIds(context)) {
            DynamicObject entry = entrys.addNew();
            entry.set("subtask", subTaskId);
            entry.set("substatus", TaskStatusEnum.TASK_NOSTART.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {result});
        Long id = result.getLong("id");
        context.getInputArgs().setEcInitResultId(id);
        ecInitResult = new EcInitResult(id);
    }

    public EcInitResult getEcInitResult() {
        return ecInitResult;
    }

    /**
     * The pending sub-tasks of a resumed run, else the sub-tasks the engine takes from the config.
     */
    private static Set<Long> getSubTaskIds(EcInitializeContext context) {
        if (!context.getActionsToBeRunMap().isEmpty()) {
            return context.getActionsToBeRunMap().keySet();
        }
        return EcInitializeEngine.getActions(context.getTaskConfig(), context).keySet();
    }
}
