/*
 * Applies the mall parameters chosen in the initialization input and aligns menus, tabs and a
 * home-page setting with them. doExecute marks the subtask as doing, calls initParams, and then
 * records progress and success. initParams saves three app parameters under the root parameter org
 * and then runs three handlers. One handler sets a fixed pur_updateparamconfig record to "Y"; the
 * other two enable or disable fixed mal_menu and mal_tab ids depending on switches read through
 * MalSysParamUtil. Exceptions inside the two menu handlers are logged as warnings and do not stop
 * the subtask.
 */
package kd.scm.pmm.service.ecinit.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.util.MalSysParamUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;

public class EcParamsInitAction extends AbstractEcInitializeAction{

	private static final Log log = LogFactory.getLog(EcParamsInitAction.class);

	@Override
	public void doExecute() {
		 log.info("EcGoodsEsInitAction.doExecute:全文检索初始化开始");
	        EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
	        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
	        this.initParams();
	        ecInitResult.upateEcInitResult(5, TaskStatusEnum.TASK_DOING.getValue());
	        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
	        log.info("EcGoodsEsInitAction.doExecute:电商商品同步全文检索结束");
		
	}
	
	private void initParams() {
		EcInitializeArgs inputArgs = this.getContext().getInputArgs();
		// The parameter target is fixed (view type "15", the root parameter org and the given app
		// id), and all three switches are stored in one saveAppParameter call.
		AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        appParam.setAppId("UUPIH+47DAK");
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("enable_orderrequest", inputArgs.isEnableOrderRequest());
        paramMap.put("enable_new_eccheckinvoice", inputArgs.isEnableNewEcCheckInvoice());
        paramMap.put("enable_auto_ecinvoice",inputArgs.isEnableNewEcCheckInvoice());
        SystemParamServiceHelper.saveAppParameter(appParam, paramMap);
        // The handlers run only after the save and take their switches from MalSysParamUtil, not
        // from inputArgs; the home-page handler runs regardless of the input.
        this.handleMainpageV1Enable();
        this.handleOrderRequestEnable();
        this.handleNewEcCheckInvoiceEnable();
		
	 }
	private void handleNewEcCheckInvoiceEnable() {
        // The old and new sets are toggled in opposite directions: with the switch on, the four
        // old menus are disabled and the three new menus and six tabs are enabled, and with it off
        // the reverse happens.
        Object[] oldMenuIds = new Object[] { 1626983225929133056L, 1626983448998996992L, 1626983671179668480L, 1626983868018355200L};
        Object[] newMenuIds = new Object[] { 2019888777052703744L, 2117646063031671808L, 2119049700790322176L};
        Object[] newTabIds = new Object[] { 2117653009243691008L, 2117648004608547840L, 2117651207446190080L, 2119059292945465344L, 2119060103972865024L, 2119061035762664448L};
        OperateOption defaultOption = OperateOption.create();
        defaultOption.setVariableValue("isStrict", String.valueOf(false));
        defaultOption.setVariableValue("ishasright", String.valueOf(true));
        defaultOption.setVariableValue("WF", String.valueOf(false));
        defaultOption.setVariableValue("ignoreValidation", String.valueOf(true));
        // The three calls share one try block, so an exception in the first skips the remaining
        // calls of that branch and is only logged.
        try {
            if (MalSysParamUtil.enableNewEcCheckInvoice()) {
                OperationServiceHelper.executeOperate("disable", "mal_menu", oldMenuIds, defaultOption);
                OperationServiceHelper.executeOperate("enable", "mal_menu", newMenuIds, defaultOption);
                OperationServiceHelper.executeOperate("enable", "mal_tab", newTabIds, defaultOption);
            } else {
                OperationServiceHelper.executeOperate("disable", "mal_menu", newMenuIds, defaultOption);
                OperationServiceHelper.executeOperate("enable", "mal_menu", oldMenuIds, defaultOption);
                OperationServiceHelper.executeOperate("disable", "mal_tab", newTabIds, defaultOption);
            }
        } catch (Exception e) {
            log.warn(ExceptionUtil.getStackTrace(e));
        }
    }
	
	 private void handleOrderRequestEnable() {
	        Object[] newMenuIds = new Object[] { 2079877852660006912L};
	        OperateOption option = OperateOption.create();
	        option.setVariableValue("isStrict", String.valueOf(false));
	        option.setVariableValue("ishasright", String.valueOf(true));
	        option.setVariableValue("WF", String.valueOf(false));
	        option.setVariableValue("ignoreValidation", String.valueOf(true));
	        try {
	            // The single menu id follows the order-request switch directly: it is enabled when
	            // the switch is on and disabled when it is off.
	            if (MalSysParamUtil.enableOrderRequest()) {
	                OperationServiceHelper.executeOperate("enable", "mal_menu", newMenuIds, option);
	            } else {
	                OperationServiceHelper.executeOperate("disable", "mal_menu", newMenuIds, option);
	            }
	        } catch (Exception e) {
	            log.warn(ExceptionUtil.getStackTrace(e));
	        }
	    }

	    private void handleMainpageV1Enable() {
	        // A missing record is skipped silently; when found, paramvalue is set to "Y" whatever
	        // it held and saved through the store trace helper, so repeating the action leaves the
	        // same value.
	        DynamicObject enableMainPageV1Dyn = BusinessDataServiceHelper.loadSingleFromCache(1695541633044568064L, "pur_updateparamconfig");
	        if (enableMainPageV1Dyn != null) {
	            log.info("启用新版商城首页");
	            enableMainPageV1Dyn.set("paramvalue", "Y");
	            SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[]{enableMainPageV1Dyn});
	        }
	    }

}
