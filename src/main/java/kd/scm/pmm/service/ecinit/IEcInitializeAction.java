package kd.scm.pmm.service.ecinit;

/**
 * One sub-task of the shop initialization, run by the engine.
 */
public interface IEcInitializeAction {

    void setSubTaskId(Long subTaskId);

    void setContext(EcInitializeContext context);

    void setResultManager(EcInitResultManager resultManager);

    void execute();
}
