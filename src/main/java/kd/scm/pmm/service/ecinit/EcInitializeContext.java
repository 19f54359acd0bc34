package kd.scm.pmm.service.ecinit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;

/**
 * The state of one initialization run. It is saved as JSON on the result so that a retry can
 * resume from it.
 */
public class EcInitializeContext {

    private EcInitializeArgs inputArgs;

    private boolean ignoreException;

    private Long taskConfigId;

    private Long ecAdmitId;

    private DynamicObject taskConfig;

    /** task id -> action class name, of the sub-tasks not yet done */
    private LinkedHashMap<Long, String> actionsToBeRunMap = new LinkedHashMap<>(16);

    /** task id -> task object of the config */
    private Map<Long, DynamicObject> subTaskMapConfig = new HashMap<>(16);

    public EcInitializeArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(EcInitializeArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public boolean isIgnoreException() {
        return ignoreException;
    }

    public void setIgnoreException(boolean ignoreException) {
        this.ignoreException = ignoreException;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public Long getEcAdmitId() {
        return ecAdmitId;
    }

    public void setEcAdmitId(Long ecAdmitId) {
        this.ecAdmitId = ecAdmitId;
    }

    public DynamicObject getTaskConfig() {
        return taskConfig;
    }

    /**
     * Also refills the sub-task map from the config's rows; a null config leaves the map alone.
     */
    public void setTaskConfig(DynamicObject taskConfig) {
        this.taskConfig = taskConfig;
        if (taskConfig == null) {
            return;
        }
        subTaskMapConfig.clear();
        for (DynamicObject entry : taskConfig.getDynamicObjectCollection("entryentity")) {
            subTaskMapConfig.put(entry.getLong("task.id"), entry.getDynamicObject("task"));
        }
    }

    public LinkedHashMap<Long, String> getActionsToBeRunMap() {
        return actionsToBeRunMap;
    }

    public void setActionsToBeRunMap(LinkedHashMap<Long, String> actionsToBeRunMap) {
        this.actionsToBeRunMap = actionsToBeRunMap == null ? new LinkedHashMap<>(16) : actionsToBeRunMap;
    }

    public Map<Long, DynamicObject> getSubTaskMapConfig() {
        return subTaskMapConfig;
    }

    public void setSubTaskMapConfig(Map<Long, DynamicObject> subTaskMapConfig) {
        this.subTaskMapConfig = subTaskMapConfig == null ? new HashMap<>(16) : subTaskMapConfig;
    }
}
