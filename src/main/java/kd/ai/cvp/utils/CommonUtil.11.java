package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.common.Enum.VrspTaskTypeEnum;
import kd.ai.cvp.entity.CallBackVO;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsRecoginzeData;
import kd.ai.cvp.entity.classifier.TemplateClsResult;
import kd.ai.cvp.entity.classifier.TieResult;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.ie.CtiePullResultVO;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.MultipleClsName2Id;
import kd.ai.cvp.entity.ie.MultiplePlanResult;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.task.TieCallBackTask;
import kd.ai.cvp.task.tie.ComplexCallBackService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class CommonUtil {
	
	private static final Log logger = LogFactory.getLog(CommonUtil.class);
	
	/**
	 * Shared "ai-cvp" cache region. replaceImageToCosmic reads the per-task image maps from it.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");

	/**
	 * Keys are primary keys as strings, so lookups must use String.valueOf(id). A null or empty id
	 * list returns an empty map without querying.
	 */
	private static Map<String, DynamicObject> getAllPreviewFileInfo(List<Long> clsfileIds) {
		Map<String, DynamicObject> map = new HashMap<>();
		if(clsfileIds == null || clsfileIds.isEmpty()) {
			return map;
		}
		QFilter qFilter = new QFilter("id", "in", clsfileIds);
		DynamicObject[] load = BusinessDataServiceHelper.load("cvp_cls_file",
				"id,filename,fileurl,originalurl,filetype,pagenum,previewurl", new QFilter[] {qFilter});
		if(load != null) {
            for (DynamicObject obj : load) {
                map.put(obj.getPkValue().toString(), obj);
            }
		}
		return map;
	}


	/**
	 * clsFileMap must hold a record keyed by String.valueOf(originalFileId), or this throws a
	 * NullPointerException. Image fields come from the file record, while status and progress come
	 * from the entry.
	 */
	private static ClsFileInfo buildClaFies(Map<String, DynamicObject> clsFileMap, DynamicObject entry, long originalFileId) {
		ClsFileInfo clsFile = new ClsFileInfo();
		clsFile.setImageId(String.valueOf(originalFileId));
		DynamicObject fileObj = clsFileMap.get(String.valueOf(originalFileId));
		String previewUrl = fileObj.getString("previewurl");
		clsFile.setImagePath(previewUrl);
		String originalFileName = fileObj.getString("filename");
		clsFile.setImageName(originalFileName);
		String fileType = fileObj.getString("filetype");
		clsFile.setImageType(fileType);
		clsFile.setStatus(entry.getString("status"));
		clsFile.setProgress(entry.getString("progress"));
		String originalurl = fileObj.getString("originalurl");
		clsFile.setOriginalFileUrl(originalurl);
		return clsFile;
	}

	/**
	 * An unknown, non-empty tempformid yields an empty list. A missing one is handled as a single
	 * result.
	 */
	private static List<ClsRecoginzeData> buildClaRecDatas(DynamicObject entry, boolean supportMix, long originalFileId) {
		List<ClsRecoginzeData> list = new ArrayList<>();
		String formId = entry.getString("tempformid");
		if (StringUtils.isNotEmpty(formId)) {
            switch (formId) {
                case "cvp_template":
                    list.addAll(buildTemplateResult(entry, originalFileId));
                    break;
                case "cvp_ie_mouldplan":
                    list.add(buildSingleResult(entry, supportMix, originalFileId));
                    break;
                default:
                    break;
            }
		} else {
			list.add(buildSingleResult(entry, supportMix, originalFileId));
		}
		return list;
	}

	/**
	 * Builds one record per subentry. Status, template and isrec values are shared from the parent
	 * entry.
	 */
	private static List<ClsRecoginzeData> buildTemplateResult(DynamicObject entry, long originalFileId) {
		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
		List<ClsRecoginzeData> datas = new ArrayList<ClsRecoginzeData>();
		if(subentryentity == null || subentryentity.isEmpty()) {
			return datas;
		}
		String doctypename = entry.getString("doctypename");
		String templateftype = entry.getString("templateftype");
		long templateid = entry.getLong("templateid");
		boolean isrec = entry.getBoolean("isrec");
		String status = entry.getString("status");
        for (DynamicObject subEntry : subentryentity) {
            ClsRecoginzeData clsRecData = new ClsRecoginzeData();
            clsRecData.setStatus(status);
            clsRecData.setImageId(String.valueOf(originalFileId));
            String targetProgress = subEntry.getString("targetprogres");
            // Progress text is capped at 200 characters.
            if (StringUtils.isNotEmpty(targetProgress) && targetProgress.length() > 200) {
                targetProgress = targetProgress.substring(0, 200);
            }
            clsRecData.setProgress(StringUtils.isNotEmpty(targetProgress) ? targetProgress : "");
            clsRecData.setTemplateName(StringUtils.isNotEmpty(doctypename) ? doctypename : "");
            clsRecData.setTemplateType(StringUtils.isNotEmpty(templateftype) ? templateftype : "");
            // A templateid of 0 is reported as an empty string.
            clsRecData.setTemplateId(templateid != 0 ? String.valueOf(templateid) : "");
            clsRecData.setIsRec(isrec);
            String pageNum = subEntry.getString("pagenum");
            // An empty or non-numeric pagenum throws NumberFormatException.
            clsRecData.setPageNum(Integer.parseInt(pageNum));
            if (isrec) {
                String recresult = subEntry.getString("recresult_tag");
                if (StringUtils.isNotEmpty(recresult)) {
                    logger.info("recresult:{}", recresult);
                    TemplateClsResult tResult = JSON.parseObject(recresult, TemplateClsResult.class);
                    OcrResult ocrResult = tResult.getOcrResult();
                    List<Table> tableField = tResult.getTableField();
                    clsRecData.setTableField(tableField);
                    clsRecData.setResult(ocrResult);
                }
            }
            datas.add(clsRecData);
        }
		return datas;
	}

	private static ClsRecoginzeData buildSingleResult(DynamicObject entry, boolean supportMix, long originalFileId) {
		ClsRecoginzeData clsRecData = new ClsRecoginzeData();
		clsRecData.setImageId(String.valueOf(originalFileId));
		String progress = entry.getString("progress");
		clsRecData.setProgress(progress);
		String doctypename = entry.getString("doctypename");
		clsRecData.setTemplateName(doctypename);
		String templateftype = entry.getString("templateftype");
		String mixtemplateid = entry.getString("mixtemplateid");
		clsRecData.setTemplateType(templateftype);
		long templateid = entry.getLong("templateid");
		clsRecData.setTemplateId(String.valueOf(templateid));
		boolean isrec = entry.getBoolean("isrec");
		clsRecData.setIsRec(isrec);
		String status = entry.getString("status");
		clsRecData.setStatus(status);
		setMultipleName2TemplateId(clsRecData, supportMix, doctypename, mixtemplateid);
		if (isrec) {
			DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
			if(subentryentity != null && !subentryentity.isEmpty()) {
				DynamicObject subEntry = subentryentity.get(0);
                String recresult = subEntry.getString("recresult_tag");
                // A multi-plan result is used only for mixed, template-less entries. If recresult
                // is not a JSON array there, no result is set at all. Only the first subentry is
                // read.
                if (supportMix && templateid == 0 && StringUtils.isNotEmpty(mixtemplateid)) {
                    Object parse = JSON.parse(recresult);
                    if (parse instanceof JSONArray) {
                        List<MultiplePlanResult> multiplePlanResults = JSON.parseArray(recresult,
                                MultiplePlanResult.class);
                        clsRecData.setIsMultiple(true);
                        clsRecData.setMultiplePlanResults(multiplePlanResults);
                    }

                } else {
                    TieResult tieResult = JSON.parseObject(recresult, TieResult.class);
                    clsRecData.setTieResult(tieResult);
                }
            }
        }
		return clsRecData;
	}

	/**
	 * Names and ids are paired by position. For doctypename "A,B,C" and mixtemplateid "11,0", A
	 * gets id 11 while B and C get none. Ids beyond the name count are ignored.
	 */
	private static void setMultipleName2TemplateId(ClsRecoginzeData clsRecData, boolean supportMix, String doctypename,
			String mixtemplateid) {
		if (supportMix && StringUtils.isNotEmpty(doctypename) && StringUtils.isNotEmpty(mixtemplateid)) {
			String[] splitArr =  doctypename.split(",") ;
			String[] templateArr =  mixtemplateid.split(",");
            List<MultipleClsName2Id> multipleClsName2Ids = new ArrayList<>(16);
            for (int i = 0; i < splitArr.length; i++) {
				MultipleClsName2Id multipleClsName2Id = new MultipleClsName2Id();
                if(templateArr.length > i && !"0".equals(templateArr[i])) {
					multipleClsName2Id.setIeMouldId(templateArr[i]);
				}
				String docTypeName = splitArr[i];
				multipleClsName2Id.setTemplateName(docTypeName);
				multipleClsName2Ids.add(multipleClsName2Id);
			}
			clsRecData.setMultipleClsName2Id(multipleClsName2Ids);
		}
	}
	
	/**
	 * Reads parameters at the root organization with account book 0, through the parameter cache.
	 */
	public static Map<String, Object> getCvpAppParam() {
		// 使用 AppParam 对象来保存应用标识和应用范畴
		AppParam appParam = new AppParam();

		// 设置应用ID
		appParam.setAppId("1/J7/D=83VB9");

		// 设置应用场景
		appParam.setViewType("15");

		// 设置根组织
		long paramRootOrgId = OrgUnitServiceHelper.getRootOrgId();
		logger.info("rootorgid:{}",paramRootOrgId);
		appParam.setOrgId(paramRootOrgId);

		// 设置账套ID为 0
		appParam.setActBookId(0L);

		// 调用平台接口获取参数值
		Map<String, Object> cRepParamCache = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return cRepParamCache;
	}

	/**
	 * 直接拉取结果时的最大页数，默认 20
	 */
	public static int getCvpTdaDirectPullMaxPageNum() {
		// Defaults to 20 when unset. A non-numeric value throws NumberFormatException instead of
		// falling back.
		Map<String, Object> cvpAppParam = getCvpAppParam();
		int directPullMaxPage = 20;
		if(cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object pageDirectMaxObj = cvpAppParam.get("pagedirectmax");
			if(pageDirectMaxObj != null) {
				directPullMaxPage = Integer.parseInt(pageDirectMaxObj.toString());
			}
			logger.info("app 系统参数获取的值：{}",directPullMaxPage);
		}
		logger.info("直接拉取结果页数：{}",directPullMaxPage);
		return directPullMaxPage;

	}

	/**
	 * 多模态大模型model值
	 */
	public static String getCvpKDVLLLMModelValue() {
		Map<String, Object> cvpAppParam = getCvpAppParam();
		// Falls back to the literal "model" when the parameter is unset.
		String model = "model";
		if(cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object modelObj = cvpAppParam.get("model");
			if(modelObj != null) {
				model = modelObj.toString();
			}
			logger.info("app 系统参数获取的值:{}", model);
		}
		logger.info("Acme多模态大模型model值：{}", model);
		return model;

	}
	/**
	 * 多模态大模型apikey值
	 */
	public static String getCvpKDVLLMAuthApiKey() {
		Map<String, Object> cvpAppParam = getCvpAppParam();
		// Stays empty when the parameter is unset.
		String apiKey = "";
		if(cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object apiKeyObj = cvpAppParam.get("apikey");
			if(apiKeyObj != null) {
				apiKey = apiKeyObj.toString();
			}
		}
		// 不记录密钥本身，只记录是否已配置
		logger.info("Acme多模态大模型apikey是否已配置：{}", StringUtils.isNotEmpty(apiKey));
		return apiKey;
	}

	/**
	 * 自研多模态大模型context_length值 , 表示最大上下文长度, 默认值 64000
	 */
	public static long getCvpKDLLMContextLength() {
		// Non-numeric, zero or negative values fall back to 64000. Surrounding spaces are trimmed
		// before parsing.
		long defaultLen = 64000L;
		Map<String, Object> cvpAppParam = getCvpAppParam();
		if (cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object lenObj = cvpAppParam.get("modelcontextlen");
			if (lenObj != null) {
				try {
					long len = Long.parseLong(lenObj.toString().trim());
					if (len > 0) {
						logger.info("自研多模态上下文长度(应用参数):{}", len);
						return len;
					}
				} catch (NumberFormatException e) {
					logger.warn("应用参数modelcontextlen格式非法:{},使用默认值{}", lenObj, defaultLen);
				}
			}
		}
		logger.info("自研多模态上下文长度(默认值):{}", defaultLen);
		return defaultLen;
	}

	/**
	 * The string "null", an empty callback or an empty JSON object means no callback, so false is
	 * returned. preHandler must run before serialization, because it writes docContent into
	 * result.
	 */
	public static boolean ctieDoRecall(CtieResultVO result,String callback,String taskId, DynamicObject ctieHistoryTaskObj) {
		boolean recallResult = false;
		if(StringUtils.isNotEmpty(callback) && !("null".equals(callback))) {
			JSONObject jsonObject = JSON.parseObject(callback);
			if(!jsonObject.isEmpty()) {
				CtiePullResultVO ctiePullResultVO = JSON.parseObject(callback, CtiePullResultVO.class);
				// 组装文档内容
				preHandler(result,ctieHistoryTaskObj);
				// 组装后回调
				recallResult = recallService(ctiePullResultVO, JSON.toJSONString(result),true);
				logger.info("回调结束,任务：{},回调结果：{}",taskId,recallResult);
			}
		}
		return recallResult;
	}

	/**
	 * An empty tableoutputtype falls back to the JSON type, and only the first of a comma list is
	 * used. CDIE_V2 takes vllm layout data, and other types take layout data. docContent stays
	 * untouched when the chosen list is empty.
	 */
	private static void preHandler(CtieResultVO result, DynamicObject ctieHistoryTaskObj) {
		List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = result.getLayoutData();
		List<VLLMComplexRecResultVO> vllmLayoutData = result.getVllmLayoutData();
		String type = result.getType();
		String taskId = result.getTaskId();
		String tableOutputType = ctieHistoryTaskObj.getString("tableoutputtype");
		String docName = ctieHistoryTaskObj.getString("docname");
		boolean docWithSiteAndPage = ctieHistoryTaskObj.getBoolean("docwithsiteandpage");
		if(StringUtils.isEmpty(tableOutputType)) {
			logger.info("查询标记为：{}",tableOutputType);
			tableOutputType = TableOutputTypeEnum.JSON.getType();
		}
		String docType = "";
		if(StringUtils.isNotEmpty(docName)) {
			// "report.pdf" gives "pdf". A name with no dot gives the whole name, since lastIndexOf
			// returns -1.
			int index = docName.lastIndexOf(".");
			docType = docName.substring(index+1);
		}
		String[] split = tableOutputType.split(",");
		if(split.length > 0) {
			tableOutputType = split[0];
		}
		if(StringUtils.isNotEmpty(type) && type.equals(VrspTaskTypeEnum.CDIE_V2.getType())) {
			if(vllmLayoutData != null && !vllmLayoutData.isEmpty()) {
				// 文档内容
				String markdownStr = getVllmContent(taskId,vllmLayoutData);
				result.setDocContent(StringUtils.isEmpty(markdownStr) ? "" : markdownStr);
			}
		}else {
			if(docTotalRecLayoutDataVOS != null && !docTotalRecLayoutDataVOS.isEmpty()) {
				// 文档内容
				String markdownStr = getMarkDownContentAndUpdateVO(docTotalRecLayoutDataVOS,docType,docWithSiteAndPage,tableOutputType);
				result.setDocContent(StringUtils.isEmpty(markdownStr) ? "" : markdownStr);
			}
		}

	}

	/**
	 * 遍历 chunkList 中的每个元素，如果元素包含缓存中的key，则把key替换为 &lt;cvp.img&gt;value&lt;/cvp.img&gt;，替换后移除缓存
	 *
	 * @param chunkList List<String>类型的参数
	 * @param taskId 任务ID，用于拼接缓存key
	 * @return 替换后的List<String>
	 */
	public static List<String> replaceImageToCosmic(List<String> chunkList, String taskId) {
		// The image map is kept per task and removed after one use. A second call for the same
		// taskId returns chunkList unchanged.
		String linkMapKey = String.format("complex_doc_images_%s", taskId);
		String complexImageStr = (String) cache.get(linkMapKey);
		// With no cached map, or a null or empty list, the input list itself is returned, not a
		// copy.
		List<String> newChunkList = chunkList;
		if (StringUtils.isNotEmpty(complexImageStr) && chunkList != null && !chunkList.isEmpty()) {
			JSONObject jsonObject = JSON.parseObject(complexImageStr);
			newChunkList = new ArrayList<>(chunkList.size());
            for (String chunkStr : chunkList) {
                for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                    Object value = entry.getValue();
                    String key = entry.getKey();
                    if (chunkStr.contains(key)) {
                        // 用key对应的value替换chunkStr中的key
                        chunkStr = chunkStr.replace(key, String.format("<cvp.img>%s</cvp.img>", value.toString()));
                    }
                }
                newChunkList.add(chunkStr);
            }
			cache.remove(linkMapKey);
		}
		return newChunkList;
	}

	/**
	 * Returns true only when a pass finished without throwing. At most three attempts are made:
	 * count rises only on an exception, and the loop stops once it reaches 3. Empty bizAppId or
	 * bizCloudId ends after one pass with false.
	 */
	public static boolean recallService(CallBackVO callbackVO , String result,boolean isCtieRecall) {

		if(callbackVO == null) {
			return false;
		}
		String bizCloudId = callbackVO.getBizCloudId();
		String bizAppId = callbackVO.getBizAppId();
		String bizCallBackService = callbackVO.getBizCallBackService();
		String bizCallBackMethod = callbackVO.getBizCallBackMethod();
		int count = 0;
		boolean recallFlag = false;
		boolean recallResult = false;
		logger.info("开始回调业务，回调信息如下：{}",JSON.toJSONString(callbackVO));
		do {
			// 每次尝试前重置重试标记，成功后不再重复回调
			recallFlag = false;
            try {
                if (StringUtils.isNotEmpty(bizAppId) && StringUtils.isNotEmpty(bizCloudId)) {
                    // The ai/cvp/OcrClassifierService target with isCtieRecall runs in-process
                    // rather than by dispatch. Any other method name on this path calls nothing
                    // but still counts as success.
                    if (bizAppId.equals("ai") && bizCloudId.equals("cvp") && bizCallBackService.equals("OcrClassifierService") && isCtieRecall) {
                        logger.info("回调开始。。。此处只回调复杂文档提取");
                        if (bizCallBackMethod.equals("complexTieCallBack")) {
                            logger.info("组合识别器复杂文档提取回调结果");
                            ComplexCallBackService.complexTieCallBack(result);
                        } else if (bizCallBackMethod.equals("clsMultiSplitCallBack")) {
                            logger.info("多模态文件切分回调。");
                            ComplexCallBackService.multiLLMSplitCallBack(result);
                        }
                    }else {
						DispatchServiceHelper.invokeBizService(bizCloudId, bizAppId, bizCallBackService,
								bizCallBackMethod, new Object[]{result});
					}
					recallResult = true;
				}
			} catch (Exception e) {
				recallFlag = true;
				count++;
				logger.error("回调异常,重试回调第{}次",count,e);
			}
		} while (recallFlag && count < 3);
		return recallResult;
	}

	public static void doCallBack(DynamicObject taskObj) {
		Object pkId = taskObj.getPkValue();
		boolean istest = taskObj.getBoolean("istest");
		String callback = taskObj.getString("callback");
		logger.info("pkId:{},isTest:{},callback:{}", pkId, istest, callback);
		// Only non-test tasks with a key and a callback are queued. The callback runs
		// asynchronously, so this returns without waiting.
		if (!istest && pkId != null && StringUtils.isNotEmpty(callback)) {
			ThreadUtils.get().execute(new TieCallBackTask(pkId));
		}
	}

}
