/*
 * Prepares full-text search for mall goods. The step only runs when the mall search mode is ES. It
 * enables the preset ES index configs and initializes their mappings. Index keys that fail are
 * deleted and initialized again for every config sharing that key. It then cycles the preset
 * data-sync triggers. When initEs reports false, the mall search mode parameter is saved as "db".
 * In every path that returns normally, the sub-task moves from doing to success.
 */
package kd.scm.pmm.service.ecinit.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.util.MalSysParamUtil;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;

/**
 * 电商商品全文检索初始化
 */
public class EcGoodsEsInitAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcGoodsEsInitAction.class);
    /**
     * 搜索模式-ES
     */
    private static final String SEARCH_MODE_ES = "es";
    /**
     * 搜索模式-数据库
     */
    private static final String SEARCH_MODE_DB = "db";

    @Override
    public void doExecute() {
        log.info("EcGoodsEsInitAction.doExecute:全文检索初始化开始");
        EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());

        // 检查当前搜索模式
        String searchMode = MalSysParamUtil.getSearchMode();

        // The comparison ignores case, so "ES" also matches; any other value, null included, takes
        // the skip branch.
        if (SEARCH_MODE_ES.equalsIgnoreCase(searchMode)) {
            // 当前为ES模式，尝试ES初始化
            boolean esInitSuccess = initEs();
            // initEs returns false when the index mapping throws or its delete-and-reinit retry
            // fails. Exceptions from the enable steps propagate out of doExecute.
            if (!esInitSuccess) {
                // ES初始化失败，自动切换为数据库搜索模式
                log.warn("ES初始化失败，自动降级为数据库搜索模式");
                // switchToDbSearchMode catches its own errors, so a failed switch still lets the
                // sub-task be marked successful.
                switchToDbSearchMode();
            }
        } else {
            log.info("当前搜索模式为DB，跳过ES初始化");
        }

        ecInitResult.upateEcInitResult(5, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
        log.info("EcGoodsEsInitAction.doExecute:电商商品同步全文检索结束");
    }

    /**
     * 切换搜索模式为数据库
     */
    private void switchToDbSearchMode() {
        try {
            // The parameter is saved against the root parameter org with the fixed view type and
            // app id. Only the search_mode key is written.
            AppParam appParam = new AppParam();
            appParam.setViewType("15");
            appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
            appParam.setAppId("UUPIH+47DAK");

            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("search_mode", SEARCH_MODE_DB);
            SystemParamServiceHelper.saveAppParameter(appParam, paramMap);
            log.info("已将搜索模式切换为DB");
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the exception is not rethrown.
            log.error("切换搜索模式失败：" + e.getMessage());
        }
    }

    /**
     * Returns true once the mapping succeeds, on the first try or on the retry, and the trigger
     * enable result passes its check. Returns false only from the two mapping failure branches.
     */
    private boolean initEs() {
        // 操作结果
        OperationResult initIndexOpResult = null;
        // 商品索引的主键id与indexKey映射
        Map<Object, String> id2indexKeyListMap = new HashMap<>();

        // 启用es配置的预置数据
        try (DataSet configDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_esconfig",
                "id,indexkey", new QFilter[]{new QFilter("ispreset", "=", "1")}, null)) {

            // Several config ids may share one indexkey; the retry below relies on grouping them
            // by that key.
            for (Row row : configDs) {
                id2indexKeyListMap.put(row.get("id"), row.getString("indexkey"));
            }
        }
        // One option object, with right checks skipped and strict mode off, is reused for every
        // operation in this method.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationServiceHelper.executeOperate("enable", "pbd_esconfig", id2indexKeyListMap.keySet().toArray(), option);

        // The catch handles both an exception from executeOperate and a rejection by
        // CommonUtil.check of the returned result.
        try {
            initIndexOpResult = OperationServiceHelper.executeOperate("initmapping", "pbd_esconfig",
                    id2indexKeyListMap.keySet().toArray(), option);
            // 检查索引初始化结果
            CommonUtil.check(initIndexOpResult);
        } catch (Exception e) {
            // If executeOperate itself threw, initIndexOpResult is still null: there is nothing to
            // retry, so false is returned and the search falls back to the database.
            if (initIndexOpResult != null) {
                // 找到创建失败的索引标识
                Map<String, List<Object>> indexKey2ConfigIdListMap = new HashMap<>(id2indexKeyListMap.size());
                // Example: configs 1→"goods", 2→"goods", 3→"sku", with success ids {1,3}. Key
                // "goods" is marked for rebuild, so ids [1,2] are deleted and mapped again. Config
                // 1 is included even though it succeeded, because it shares the key.
                Set<String> needReInitIndexKeySet = new HashSet<>();
                for (Map.Entry<Object, String> entry : id2indexKeyListMap.entrySet()) {
                    List<Object> configIdList = indexKey2ConfigIdListMap.getOrDefault(entry.getValue(), new ArrayList<>());
                    configIdList.add(entry.getKey());
                    indexKey2ConfigIdListMap.put(entry.getValue(), configIdList);
                    if (!initIndexOpResult.getSuccessPkIds().contains(entry.getKey())) {
                        needReInitIndexKeySet.add(entry.getValue());
                    }
                }
                // 根据索引标识找到需要重建的配置id
                List<Object> needReInitIndexIdList = new ArrayList<>(id2indexKeyListMap.size());
                for (Map.Entry<String, List<Object>> entry : indexKey2ConfigIdListMap.entrySet()) {
                    if (needReInitIndexKeySet.contains(entry.getKey())) {
                        needReInitIndexIdList.addAll(entry.getValue());
                    }
                }
                log.info("发现异常索引标识：" + needReInitIndexKeySet);
                log.info("执行删除索引：" + needReInitIndexIdList);
                try {
                    // The failed index keys are deleted before initmapping runs again on the same
                    // ids. Each step's result is checked, and any failure returns false.
                    OperationResult delOpResult = OperationServiceHelper.executeOperate("delindex", "pbd_esconfig", needReInitIndexIdList.toArray(), option);
                    CommonUtil.check(delOpResult);

                    log.info("执行索引初始化：" + needReInitIndexIdList);
                    initIndexOpResult = OperationServiceHelper.executeOperate("initmapping", "pbd_esconfig",
                            needReInitIndexIdList.toArray(), option);
                    CommonUtil.check(initIndexOpResult);
                } catch (Exception innerE) {
                    log.warn("索引初始化失败：" + innerE.getMessage());
                    // ES初始化失败，返回false让上层自动切换为数据库搜索
                    return false;
                }
            } else {
                log.warn("索引初始化失败：" + e.getMessage());
                return false;
            }
        }


        // 启用数据同步策略的预置数据，排除指定的同步策略
        List<Object> triggerIds = new ArrayList<>(16);
        // All preset triggers are selected except the one fixed id.
        QFilter filter = new QFilter("ispreset", "=", "1").and("id", "not in",
                Arrays.asList(1615980237177370624L));
        try (DataSet configDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_data_sync_trigger",
                "id", new QFilter[]{filter}, null)) {
            for (Row row : configDs) {
                triggerIds.add(row.get("id"));
            }
        }

        // Each trigger is disabled and then enabled. Only the enable result is checked, so a
        // failure here leaves initEs as an exception rather than returning false.
        OperationServiceHelper.executeOperate("disable", "pbd_data_sync_trigger", triggerIds.toArray(), option);
        OperationResult triggerEnableResult = OperationServiceHelper.executeOperate("enable", "pbd_data_sync_trigger", triggerIds.toArray(), option);
        CommonUtil.check(triggerEnableResult);
        return true;
    }
}
