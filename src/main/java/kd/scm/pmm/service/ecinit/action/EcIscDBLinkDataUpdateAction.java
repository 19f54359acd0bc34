/*
 * Writes the e-commerce credentials from the input args onto the integration database-link record
 * of this init config. It saves the record and then tests the connection by the link number. The
 * link id comes from the config's datasource. When that is unset, it is read from t_mal_initconfig
 * on the "pur" route. A failed test is reported through ExceptionWrapper with the link's
 * server_ip.
 */
package kd.scm.pmm.service.ecinit.action;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.service.ecinit.AbstractEcInitializeAction;
import kd.scm.pmm.service.ecinit.EcInitResult;
import kd.scm.pmm.service.ecinit.utils.ExceptionWrapper;

/**
 * 初始化更新数据库信息
 **/
public class EcIscDBLinkDataUpdateAction extends AbstractEcInitializeAction {
    private static final Log log = LogFactory.getLog(EcIscDBLinkDataUpdateAction.class);

    @Override
    public void doExecute() {
        log.info("EcIscDBLinkDataUpdateAction.doExecute:电商授权信息更新到集成云连接器开始");
        EcInitializeArgs args = this.getContext().getInputArgs();
        EcInitResult ecInitResult = this.getResultManager().getEcInitResult();
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_DOING.getValue());

        DynamicObject config = this.getContext().getTaskConfig();
        Long linkId = config.getLong("datasource.id");
        // A zero id is treated as unset, just like null.
        if (null == linkId || linkId == 0) {
            String sql = "select fdatasourceid from t_mal_initconfig where fid = " + config.getPkValue() + ";";

            DBRoute dbRoute = new DBRoute("pur");
            try (DataSet ds = DB.queryDataSet("EcIscDBLinkDataUpdateAction", dbRoute, sql, null)) {
                Iterator<Row> itr = ds.iterator();
                // Only the first returned row is used.
                if (itr.hasNext()) {
                    Row row = itr.next();
                    linkId = row.getLong("fdatasourceid");
                }
            }
        }

        DynamicObject linkDyo = BusinessDataServiceHelper.loadSingle(linkId, EntityMetadataCache.getDataEntityType("isc_database_link"));

        linkDyo.set("appid", args.getClientId());
        // A secret longer than 50 characters is cut into appsecret: a 60-character secret leaves
        // 49 characters there, while one of exactly 50 is stored whole. appsecret_new always
        // receives the full value.
        if (args.getSecretId().length() > 50) {
            linkDyo.set("appsecret", args.getSecretId().substring(0, 49));
        } else {
            linkDyo.set("appsecret", args.getSecretId());
        }
        linkDyo.set("appsecret_new", args.getSecretId());
        linkDyo.set("user", args.getUserAccount());
        linkDyo.set("password", args.getUserPwd());
        linkDyo.set("newpwd", args.getUserPwd());
        // The save runs before the connection test, so the test works on the credentials just
        // written.
        this.doOperationByDataEntities("isc_database_link", "save", new DynamicObject[]{linkDyo}, this.getOperateOption());

        String number = linkDyo.getString("number");
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "isc", "iscb", "ISCDataCopyService", "testConnection", new Object[]{number});
        // The test result map is read through Parser.toBoolean on its "success" entry. Whether a
        // failure stops the action depends on the context's ignore-exception flag.
        if (!Parser.toBoolean(result.get("success"))) {
            ExceptionWrapper.wrapExceptions(this.getContext().isIgnoreException(), MessageFormat.format(
                    ResManager.loadKDString("无法访问电商域名：{0}，请联系管理员检查网络。", "EcIscDBLinkDataUpdateAction_0", "scm-pmm-mservice"), linkDyo.getString("server_ip")));
        }
        // Only this sub-task is marked successful. The overall result is advanced but stays
        // TASK_DOING.
        ecInitResult.upateEcInitResult(2, TaskStatusEnum.TASK_DOING.getValue());
        ecInitResult.upateEcInitResultDetail(this.getSubTaskId(), TaskStatusEnum.TASK_SUCCESS.getValue());

        log.info("EcIscDBLinkDataUpdateAction.doExecute:电商授权信息更新到集成云连接器结束");
    }
}
