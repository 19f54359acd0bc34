/*
 * Updates goods records after goods categories change, as a distributed-transaction service. It
 * receives a CommonParam holding a list of category ids and a map from category id to long number.
 * It finds the pmm_prodmanage goods whose category is in that list, writes each one's
 * catlongnumber from the map, and saves them through the "save" operation. Bad input or a failed
 * save raises KDBizException. doExecute logs that exception, rethrows it, and otherwise returns a
 * success response.
 */
package kd.scm.pmm.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 商品分类修改功能，影响到商品详情中的商品分类字段，触发该微服务接口来更新商品详情中的商品分类字段
 */
@SuppressWarnings("unused")
public class PmmGoodsClassUpdateGoodInfoService extends BaseECService {

	protected Log log = LogFactory.getLog(this.getClass());

	@Override
	public DtxResponse doExecute(Object object, Object lastParam) throws Exception {
		log.info("商品分类保存微服务接口被调用PmmGoodsClassUpdateGoodInfoService开始：");
		CommonDtxResponse result = new CommonDtxResponse();
		try {
			updatePmmGood(object);
		} catch (KDBizException e) {
			log.info("商品分类保存微服务接口被调用PmmGoodsClassUpdateGoodInfoService异常", e);
			throw e;
		}
		log.info("商品分类保存微服务接口被调用PmmGoodsClassUpdateGoodInfoService结束：");
		// The "success" and "message" keys are reached only when the update finished without an
		// exception.
		result.put("success", Boolean.TRUE);
		result.put("message", "data syn and process success");
		return result;
	}

	private void updatePmmGood(Object object) {
		// The type is checked first so that the casts and get calls below can rely on a
		// CommonParam.
		if (!(object instanceof CommonParam)) {
			throw new KDBizException(
					ResManager.loadKDString("传入接口参数类型不正确，不是CommonParam类型。",
							"PmmGoodsClassUpdateGoodInfoService_0", "scm-pmm-mservice"));
		}
		CommonParam params = (CommonParam) object;
		Object categoryIdListParam = params.get("categoryIdList");
		Object categoryIdAndLongNumberMapParam = params.get("categoryIdAndLongNumberMap");
		// Both keys must be present. An empty list or an empty map still passes these checks.
		if (categoryIdListParam == null) {
			throw new KDBizException(
					ResManager.loadKDString("传入接口参数没有categoryIdList数据。",
							"PmmGoodsClassUpdateGoodInfoService_1", "scm-pmm-mservice"));
		}
		if (categoryIdAndLongNumberMapParam == null) {
			throw new KDBizException(
					ResManager.loadKDString("传入接口参数没有categoryIdAndLongNumberMap数据。",
							"PmmGoodsClassUpdateGoodInfoService_2", "scm-pmm-mservice"));
		}
		// These casts are unchecked, so the element types are not verified here.
		@SuppressWarnings("unchecked")
		List<Long> categoryIdList = (List<Long>) categoryIdListParam;
		@SuppressWarnings("unchecked")
		Map<Long, String> categoryIdAndLongNumberMap = (Map<Long, String>) categoryIdAndLongNumberMapParam;
		// This object is created only to supply the full pmm_prodmanage type for the reload below.
		// It is never saved.
		DynamicObject proManageDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
		// This first pass loads only ids. The goods are then reloaded with the full pmm_prodmanage
		// type, so the save below gets complete objects.
		DynamicObject[] goodsDynArray = BusinessDataServiceHelper.load("pmm_prodmanage",
				"id", new QFilter[]{new QFilter("category", "in", categoryIdList)});
		List<Long> pkIds = new ArrayList<>(goodsDynArray.length);
		for (DynamicObject dynamicObject : goodsDynArray) {
			pkIds.add(dynamicObject.getLong("id"));
		}
		// The goods are reloaded by primary key, so they keep the order of the ids collected
		// above.
		goodsDynArray = BusinessDataServiceHelper.load(pkIds.toArray(),
				proManageDyn.getDynamicObjectType());
		for (DynamicObject good : goodsDynArray) {
			// The map is looked up with the category's primary key value. If a category has no
			// entry, or its key type differs from that of the primary key value, get returns null
			// and null is written.
			good.set("catlongnumber",
					categoryIdAndLongNumberMap.get(good.getDynamicObject("category").getPkValue()));
		}
		// When no goods match, the save operation is skipped entirely and the call still succeeds.
		if (goodsDynArray.length > 0) {
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage", goodsDynArray);
			if (!operationResult.isSuccess()) {
				//错误信息
				StringBuilder messageError = new StringBuilder();
				// The message starts with the operation summary, followed by every error or
				// validation message. Each line ends with a newline and a tab.
				messageError.append(operationResult.getMessage()).append("\n\t");
				operationResult.getAllErrorOrValidateInfo()
						.forEach(row -> messageError.append(row.getMessage()).append("\n\t"));
				log.info("@@@PmmGoodsClassUpdateGoodInfoService:商品分类更新商品长名称失败，原因：" + messageError);
				throw new KDBizException(String.format(ResManager.loadKDString("商品分类更新商品长名称失败，原因是“%s”。",
                        "PmmGoodsClassUpdateGoodInfoService_3", "scm-pmm-mservice"), messageError.toString()));
			} else {
				log.info("@@@PmmGoodsClassUpdateGoodInfoService:商品分类更新商品长名称成功");
			}
		}
	}
}
