/*
 * Writes the initialization arguments onto the existing pmm_ecadmit record identified by the
 * context's admit id and saves it through the pmm_ecadmit save operation. For the JD platform, it
 * then requests a refresh token and stores it on the same record. Header fields take the client
 * credentials and the invoice, currency, unit, supplier, payment and search settings, while the
 * first entry row takes the company org and mall account. The token step runs only after the main
 * save, and a failed token request is reported through ExceptionWrapper with the context's
 * ignore-exception flag.
 */
package kd.scm.pmm.service.ecinit.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;

/**
 * @description 电商授权数据更新
 */
public class EcAdmitDataUpdateAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcAdmitDataUpdateAction.class);
    
    @Override
    public void doExecute() {
        log.info("EcAdmitDataUpdateAction.doExecute:电商授权数据更新开始");
        EcInitializeArgs args = getContext().getInputArgs();
        EcInitResult ecInitResult = getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());
        Long ecAdmitId = getContext().getEcAdmitId();/*授权标识*/
        // Loads the full record by id. The record must already exist, because every field below is
        // set on the returned object.
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(ecAdmitId,EntityMetadataCache.getDataEntityType("pmm_ecadmit"));

        dyo.set("client_id", args.getClientId());
        dyo.set("client_secret", args.getSecretId());
        dyo.set("invoiceorgcode", args.getInvoiceOrgCode());
        dyo.set("currency_id", args.getCurrencyId());
        dyo.set("mesureunits_id", args.getUnitId());
        dyo.set("malsupplier_id", args.getSupplierId());
        dyo.set("emalemail", args.getEmail());
        dyo.set("invoicetype_id", args.getInvoicetypeId());
        dyo.set("paytype_id", args.getPaytypeId());
        dyo.set("skunum", args.getSkuNum());
        // The tenant comes from the current request context, not from args.
        dyo.set("tenantid", RequestContext.get().getTenantId());
        dyo.set("external_search", args.isExternalSearch());
        dyo.set("openstatus", "4");

        // Only the first entry row is used: an existing first row is overwritten, otherwise one
        // row is added, so repeated runs do not add more rows.
        DynamicObjectCollection eCollection = dyo.getDynamicObjectCollection("entryentity");
        DynamicObject row = null;
        if(!eCollection.isEmpty()){
            row = eCollection.get(0);
        }else{
            row = eCollection.addNew();
        }
        row.set("companyorg_id", args.getCompanyorgId());
        row.set("mallaccount", args.getUserAccount());
        row.set("mallpwd", args.getUserPwd());

        // The record is saved through the operation pipeline with the base class's operate option
        // before the JD token request, which uses the same args values stored here.
        doOperationByDataEntities("pmm_ecadmit", "save", new DynamicObject[]{dyo}, getOperateOption());
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(args.getPlatform())){
            handleJDToken(args);
        }
        ecInitResult.upateEcInitResult(3, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());
        log.info("EcAdmitDataUpdateAction.doExecute:电商授权数据更新结束");
    }
    
    /**
     * Requests a JD token using the mall account, password, tenant and client credentials. A
     * response whose success string is "true" yields result.refresh_token and
     * result.refresh_token_expires; any other response sends resultMessage to ExceptionWrapper
     * after the localized prefix.
     */
    private void handleJDToken(EcInitializeArgs args) {
        String tenantId = RequestContext.getOrCreate().getTenantId();
        String clientId = args.getClientId();
        String secret = args.getSecretId();
        String userName = args.getUserAccount();
        String passWord = args.getUserPwd();
        String tokenJson = JDAccessTokenUtil.getJDTokenJSON(userName, passWord, tenantId, clientId, secret);
        JSONObject node = JSONObject.parseObject(tokenJson);
        if(node.getString("success").equals("true")){
            JSONObject rs = node.getJSONObject("result");
            String refreshToken = rs.getString("refresh_token");
            // The expiry arrives as a string and is parsed to a long, so "12345" becomes 12345L; a
            // non-numeric value throws NumberFormatException.
            long expireDate = Long.parseLong(rs.getString("refresh_token_expires"));
            saveToken(refreshToken,expireDate,getContext().getEcAdmitId());
        }else{
            String msg = ResManager.loadKDString("EcAdmitDataUpdateAction.handleJDToken：电商授权获取RefreshToken失败，失败原因：","EcAdmitDataUpdateAction_0", "scm-pmm-mservice");
            ExceptionWrapper.wrapExceptions(getContext().isIgnoreException(), msg + node.getString("resultMessage"));
        }
    }

    /**
     * Reloads the record by admit id rather than reusing the object saved in doExecute. It writes
     * the token and expiry onto the first entry row, adding a row if none exists, and saves with
     * SaveServiceHelper directly rather than through the save operation.
     */
    private void saveToken(String token, long expireDate, Long ecAdmitId) {
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(ecAdmitId,EntityMetadataCache.getDataEntityType("pmm_ecadmit"));
        DynamicObjectCollection eCollection = dyo.getDynamicObjectCollection("entryentity");
        if(!eCollection.isEmpty()){
            DynamicObject row = eCollection.get(0);
            row.set("token", token);
            row.set("uneffectualdate", expireDate);
        }else{
            DynamicObject row = eCollection.addNew();
            row.set("token", token);
            row.set("uneffectualdate", expireDate);
        }
        SaveServiceHelper.save(new DynamicObject[]{dyo});
    }
}
