package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.ExtractSeq;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.MultiplePlanResult;
import kd.ai.cvp.entity.ie.PageRecResult;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class IeUtils {

	private static Log logger = LogFactory.getLog(IeUtils.class);

	private static List<ExtractSeq> setLLSeq(DynamicObject planObj) {
		DynamicObjectCollection llmentryentity = planObj.getDynamicObjectCollection("llmentryentity");
		return llmentryentity.stream().map(entry -> {
			String llmtabnum = entry.getString("llmtabnum");
			String llmextractnum = entry.getString("llmextractnum");
			String llmtabname = entry.getString("llmtabname");
			String llmextractfield = entry.getString("llmextractfield");
			DynamicObject llmfieldtype = entry.getDynamicObject("llmfieldtype");
			ExtractSeq extractSeq = new ExtractSeq();
			// Every LLM entry must reference a field type, which supplies the type code and its
			// display name.
			extractSeq.setFieldType(llmfieldtype.getString("types"));
			extractSeq.setTypeName(llmfieldtype.getString("name"));
			extractSeq.setExtractNum(llmextractnum);
			// A field counts as a table field only when both the table number and the table name
			// are present. Otherwise both are stored as empty strings.
			boolean tableFlag = StringUtils.isNotEmpty(llmtabnum) && StringUtils.isNotEmpty(llmtabname);
			extractSeq.setTableFlag(tableFlag);
			if (tableFlag) {
				// 把表名加上 例如：bill.tin
				extractSeq.setExtractFieldName(llmtabname.concat(".").concat(llmextractfield));
				extractSeq.setTableName(llmtabname);
				extractSeq.setTableNum(llmtabnum);
			} else {
				extractSeq.setExtractFieldName(llmextractfield);
				extractSeq.setTableName("");
				extractSeq.setTableNum("");
			}
			return extractSeq;
		}).collect(Collectors.toList());
	}

	/**
	 * 通过本地数据库获取历史数据的抽取结果
	 *
	 * @param historyObj 历史数据obj
	 * @return 抽取结果
	 */
	private static TieExtractData queryHistoryByLocalDb(DynamicObject historyObj) {
		String extractResult = CommonUtil.decodeString(historyObj.getString("billieresult"));// 需要解码
		String extractStatus = historyObj.getString("extractstatus");
		String taskId = historyObj.getString("taskid");
		Date endDate = historyObj.getDate("billenddate");
		// The update data is decoded from its string form and used only when the record is flagged
		// as updated.
		Object updateData = CommonUtil.decodeString(String.valueOf(historyObj.get("updatedata")));
		boolean isUpdate = historyObj.getBoolean("isupdate");
		String docName = historyObj.getString("billdoc");
		String docpath = CommonUtil.getAccountUrl(historyObj.getString("billdocpath"));
		boolean isTest = historyObj.getBoolean("istest");
		DynamicObject businessobj = historyObj.getDynamicObject("businessobj");
		DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
		String progressInfo = historyObj.getString("progressinfo");
		String traceId = RequestContext.get().getTraceId();
		String llmTaskId = historyObj.getString("llmtaskid");

		// 获取子任务实体数据
		DynamicObjectCollection subTasks = historyObj.getDynamicObjectCollection("entryentity_subtask");
		// 多模版集合
		DynamicObjectCollection multiplePlanCol = historyObj.getDynamicObjectCollection("multipleplan");
		TieExtractData tieExtractData = null;
		// The preview file info is attached for every status, so running and failed results still
		// point at the document.
		StartComparisonFile startComparisonFile = new StartComparisonFile(docpath, docName);
		// 根据抽取状态分别设置数据，成功时需要预览地址，未结束时需要进度信息
		if (!Arrays.asList(new String[]{"success", "cancel", "error"}).contains(extractStatus)) {
			extractStatus = "running";
			tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
			tieExtractData.setProgress(progressInfo);
		} else if (Arrays.asList(new String[]{"error", "cancel"}).contains(extractStatus)) {
			tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
			tieExtractData.setProgress(progressInfo);
		} else {
			tieExtractData = JSON.parseObject(extractResult, TieExtractData.class);
			tieExtractData.setTraceId(traceId);
			tieExtractData.setEndDate(endDate);
			tieExtractData.setIsUpdate(isUpdate);
			tieExtractData.setFileData(startComparisonFile);
			tieExtractData.setProgress(progressInfo);
			// 判断是否是多模版，如果是多模版。结果需要额外处理
			String isMultiplePlan = historyObj.getString("ismultiple");
			// 查询方案的位置信息开关
			boolean needSite = false;
			if (mouldObj != null) {
				try {
					// If the mould cannot be loaded, needSite stays false, and the position data
					// below is dropped.
					DynamicObject mouldAllObj = BusinessDataServiceHelper.loadSingleFromCache(mouldObj.getPkValue(), mouldObj.getDynamicObjectType());
					needSite = mouldAllObj.getBoolean("needsite");
				} catch (Exception e) {
					logger.warn("获取方案needsite字段异常，默认不展示位置信息", e);
				}
			}
			if (Boolean.parseBoolean(isMultiplePlan)) {
				// 多模版结果
				tieExtractData.setIsMultiple(true);
				String integratedLlmResult = historyObj.getString("integratedllmresult_tag");
				if (StringUtils.isNotBlank(integratedLlmResult)) {
					tieExtractData.setMultipleResult(JSON.parseArray(integratedLlmResult, MultiplePlanResult.class));
				}
			} else {
				tieExtractData.setIsMultiple(false);
				// 获取大模型结果并设置到抽取结果中
				IeLLMExtractResultVO ieLLMTaskInfoVO = getLLMCieTaskInfoByFilters(historyObj);
				if (ieLLMTaskInfoVO != null) {
					tieExtractData.setLlmInfo(ieLLMTaskInfoVO.getLlmInfo());
					tieExtractData.setLlmTableInfo(ieLLMTaskInfoVO.getLlmTableInfo());
					// 如果开启了位置信息，为LLM结果补充位置信息
					if (needSite) {
						enrichLlmResultPosition(historyObj, ieLLMTaskInfoVO.getLlmInfo(), ieLLMTaskInfoVO.getLlmTableInfo());
					}
				}
			}
			// Without the position switch, page recognition and layout data are removed, whatever
			// the stored result held.
			if (!needSite) {
				// 没开启位置信息，直接返回NULL
				tieExtractData.setPageRecResults(null);
				tieExtractData.setLayoutData(null);
			}
			if (isUpdate && !Objects.isNull(updateData)) {
				tieExtractData.setUpdateData(updateData);
			}
			//判定结果是否为刷新后的新结果
			if (StringUtils.isNotEmpty(llmTaskId) || (subTasks != null && !subTasks.isEmpty())) {
				//大模型 和子任务结果直接判定为新数据
				tieExtractData.setIsNew(true);
			} else {
				if (tieExtractData.getTieInfo() != null) {
					JSONObject tieJSONObject = JSON.parseObject(JSON.toJSONString(tieExtractData.getTieInfo()));
					// Data counts as new if there is table info, or if any text entry's first
					// element carries "indexNew". Old document contents are cleared only for new
					// data.
					boolean newFlag = tieExtractData.getTieTableInfo() != null || isNewData(tieJSONObject);
					if (newFlag) {
						tieExtractData.getTieDocContents().clear();
					}
					tieExtractData.setIsNew(newFlag);
				}
			}
			if ("success".equals(extractStatus)) {
				// 非多模版时
				if (!Boolean.parseBoolean(isMultiplePlan)) {
					// 设置完整的图片地址
					setFullUrlToDBData(tieExtractData, taskId, isTest);
					// 设置抽取字段和表格的顺序信息
					setExtractSequenceInBillEx(tieExtractData, businessobj, mouldObj, isTest, historyObj);
				} else {
					// 设置多文件结果的可预览地址
					setPreviewUrl(tieExtractData);
					// 设置多文件的大模型抽取字段顺序
					setMultiplePlanSeq(tieExtractData, multiplePlanCol);
				}


			}
		}
		// LLM layout data is never returned, whatever the status.
		if (tieExtractData != null) {
			tieExtractData.setLlmLayoutData(null);
		}

		return tieExtractData;
	}

	/**
	 * 为LLM抽取结果补充位置信息
	 *
	 * @param historyObj    历史记录对象
	 * @param llmInfo       大模型结果文本信息
	 * @param llmTableInfo  大模型结果表格信息
	 */
	private static void enrichLlmResultPosition(DynamicObject historyObj,
			Map<String, List<GeneralIEResult.Dict>> llmInfo,
			Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
		// Position enrichment is optional. Any failure is logged, and the LLM results are returned
		// without positions.
		try {
			// 获取文件名判断类型
			String docName = historyObj.getString("billdoc");
			boolean isWord = isWordDocument(docName);

			// 获取识别结果(docsite_tag)
			String docsiteTag = CommonUtil.decodeString(historyObj.getString("docsite_tag"));

			if (isWord) {
				// Word文档：从docsite_tag获取
				if (StringUtils.isNotEmpty(docsiteTag)) {
					List<PageRecResult> pageRecResults = JSON.parseArray(docsiteTag, PageRecResult.class);
					LlmResultPositionEnricher.enrich(llmInfo, llmTableInfo, pageRecResults);
				}
			} else {
				// 图片和PDF：优先从docsite_tag获取PageInfo，如果docsite_tag为空，尝试从layoutData获取
				if (StringUtils.isNotEmpty(docsiteTag)) {
					List<PageRecResult> pageRecResults = JSON.parseArray(docsiteTag, PageRecResult.class);
					LlmResultPositionEnricher.enrich(llmInfo, llmTableInfo, pageRecResults);
				} else {
					// 从layoutData中获取位置信息
					enrichFromLayoutData(historyObj, llmInfo, llmTableInfo);
				}
			}
		} catch (Exception e) {
			logger.warn("LLM结果位置信息填充异常，不影响主流程", e);
		}
	}

	/**
	 * 判断是否为Word文档
	 *
	 * @param docName 文档名称
	 * @return 是否为Word文档
	 */
	private static boolean isWordDocument(String docName) {
		// A name without a dot cannot be classified, so it takes the image/PDF path.
		if (StringUtils.isEmpty(docName) || !docName.contains(".")) {
			return false;
		}
		// Only the text after the last dot is compared, lowercased. For example, "Report.v2.DOCX"
		// gives "docx".
		String suffix = docName.substring(docName.lastIndexOf(".") + 1).toLowerCase();
		return "doc,docx,wps".contains(suffix);
	}

	/**
	 * 从layoutData中获取位置信息
	 *
	 * @param historyObj    历史记录对象
	 * @param llmInfo       大模型结果文本信息
	 * @param llmTableInfo  大模型结果表格信息
	 */
	private static void enrichFromLayoutData(DynamicObject historyObj,
			Map<String, List<GeneralIEResult.Dict>> llmInfo,
			Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
		try {
			// 查询关联的LLM历史记录
			QFilter qFilter = new QFilter("iehistory", "=", historyObj.getPkValue().toString());
			DynamicObject llmHistory = BusinessDataServiceHelper.loadSingle(
					"cvp_ie_llm_history",
					"id,layoutdata_tag",
					new QFilter[]{qFilter}
			);

			if (llmHistory != null) {
				String layoutDataTag = llmHistory.getString("layoutdata_tag");
				if (StringUtils.isNotEmpty(layoutDataTag)) {
					List<DocTotalRecLayoutDataVO> layoutDataList = JSON.parseArray(layoutDataTag, DocTotalRecLayoutDataVO.class);
					LlmResultPositionEnricher.enrichFromLayoutData(llmInfo, llmTableInfo, layoutDataList);
				}
			}
		} catch (Exception e) {
			logger.warn("从layoutData获取LLM结果位置信息异常，不影响主流程", e);
		}
	}

	/**
	 * 设置多文件结果的可预览地址
	 */
	private static void setPreviewUrl(TieExtractData tieExtractData) {
		if (tieExtractData != null) {
			List<ConversionAlgoInfo> tieImages = tieExtractData.getTieImages();
			if (tieImages != null && !tieImages.isEmpty()) {
				for (ConversionAlgoInfo tieImage : tieImages) {
					// Each image path is replaced in place by its full account URL.
					String previewUrl = CommonUtil.getAccountUrl(UrlService.getImageFullUrl(tieImage.getImagePath()));
					tieImage.setImagePath(previewUrl);
				}
			}
		}
	}

	/**
	 * 设置多文件大模型的抽取字段顺序
	 */
	private static void setMultiplePlanSeq(TieExtractData tieExtractData, DynamicObjectCollection multiplePlanCol) {
		List<MultiplePlanResult> multipleResult = tieExtractData.getMultipleResult();
		if (multiplePlanCol != null && !multiplePlanCol.isEmpty()) {
			List<Long> ids = multiplePlanCol.stream()
					.map(plan -> Long.parseLong(plan.getDynamicObject("fbasedataid").getPkValue().toString()))
					.collect(Collectors.toList());
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "cvp_ie_mouldplan");
			// Each result's mould id is parsed as a long and must match one of the plans in the
			// multiple-plan collection.
			for (MultiplePlanResult multiplePlanResult : multipleResult) {
				String ieMouldId = multiplePlanResult.getIeMouldId();
				DynamicObject plan = map.get(Long.parseLong(ieMouldId));
				List<ExtractSeq> extractSeqs = setLLSeq(plan);
				multiplePlanResult.setLlmSeq(extractSeqs);
			}
		}
	}

	/**
	 * 判定结果是不是新数据，有存在indexNew的属性则为新数据。
	 *
	 * @param tieJSONObject
	 * @return boolean
	 */
	private static boolean isNewData(JSONObject tieJSONObject) {
		if (tieJSONObject == null) {
			throw new KDBizException(ResManager.loadKDString("信息提取异常，请联系管理员处理。", "IeUtils_80", "ai-cvp-common", new Object[0]));
		} else {
			Set<Map.Entry<String, Object>> entries = tieJSONObject.entrySet();
			if (!entries.isEmpty()) {
				for (Map.Entry<String, Object> entry : entries) {
					// Every value in the tie info must be a JSONArray of JSONObjects, or the casts
					// throw. Only the first element of each non-empty array is checked for
					// "indexNew".
					if (!((JSONArray) entry.getValue()).isEmpty() && ((JSONObject) ((JSONArray) entry.getValue()).get(0)).get("indexNew") != null) {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * 设置抽取字段和表格的顺序信息
	 */
	private static void setExtractSequenceInBillEx(TieExtractData tieExtractData, DynamicObject busObj, DynamicObject mouldObj, boolean isTest,
			DynamicObject historyObj) {
		logger.info("busObj:{}", (busObj != null ? busObj.getString("number") : ""));
		// Business ordering applies only outside test mode, with a bound business whose number is
		// not "cvp_template" (case-insensitive). Every other case uses the template order.
		if (!isTest && busObj != null && !busObj.getString("number").equalsIgnoreCase("cvp_template")) {
			// 业务对象不为空，调用业务相关的展示字段顺序
			// 注意能走到业务相关的字段顺序展示的情况是：非测试，有绑定业务，绑定的业务不是模版业务
			setBizExtractSequence(mouldObj, busObj, tieExtractData);
		} else {
			// 模版业务和测试情况下走模板展示
			setExtractSequence(mouldObj, tieExtractData, historyObj);
		}

	}



	/**
	 * 根据业务关联配置设置抽取字段顺序
	 */
	private static void setBizExtractSequence(DynamicObject mouldObj, DynamicObject busObj, TieExtractData tieExtractData) {
		if (busObj != null && mouldObj != null) {
			// 根据历史记录绑定的业务查询关联配置单据
			QFilter qFilter = new QFilter("businessobj.id", "=", busObj.getPkValue());
			DynamicObject relateObj = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", "id,relateconfig,number",
					new QFilter[]{qFilter});
			// 有些业务没有绑定关联配置单据，所以这里需要做判断
			if (relateObj != null) {
				doSetBizSequence(relateObj, mouldObj, tieExtractData);
			} else {
				// 如果业务没有关联配置，那么默认走模板的展示顺序
				setExtractSequence(mouldObj, tieExtractData);
			}

		}
	}

	private static void doSetBizSequence(DynamicObject relateObj, DynamicObject mouldObj, TieExtractData tieExtractData) {
		String relateconfigStr = relateObj.getString("relateconfig");
		JSONObject jsonObject = JSON.parseObject(relateconfigStr);
		// The relate configuration is a JSON object keyed by the mould's primary key as a string.
		Object o = jsonObject.get(mouldObj.getPkValue().toString());// 获取到绑定方案的配置信息
		TieRelateConfigField tieRelateConfigField = JSON.parseObject(o.toString(), TieRelateConfigField.class);
		List<Map<String, String>> value = tieRelateConfigField.getValue();// 获取到对应属性的值，map集合
		Set<String> showSequenceList = new HashSet<>();
		// A configured field map counts if any of its values is non-empty, and then all of its
		// keys are shown. Because a HashSet collects the keys, the order of the sequences built
		// below follows hash iteration, not the configuration.
		if (!value.isEmpty()) {
			value.stream().filter(vMap -> {
				return vMap.entrySet().stream().anyMatch(entry -> {
					return !StringUtils.isEmpty(entry.getValue());
				});
			}).forEach(vMap -> {
				showSequenceList.addAll(vMap.keySet());
			});
		}
		if (!showSequenceList.isEmpty()) {
			// 存在单据需要进行配置
			DynamicObject planObj = BusinessDataServiceHelper.loadSingle(mouldObj.getPkValue(), "cvp_ie_mouldplan");// 查询方案
			if (planObj != null) {
				boolean commonextract = planObj.getBoolean("commonextract");
				boolean usellmextract = planObj.getBoolean("usellmextract");
				logger.info("历史记录标记：通用提取标记：{}，大模型提取标记：{}", commonextract, usellmextract);

				List<DynamicObject> list = new ArrayList<>();
				if (commonextract) {
					QFilter enableFilter = new QFilter("enable", "=", "1");
					QFilter statusFilter = new QFilter("status", "=", "C");
					// Common extract fields are used only when enabled and in status "C", oldest
					// first by creation time.
					DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common",
							"id,extractfield,extractnum,fieldtype,tabnum,tabname,createtime", new QFilter[]{enableFilter, statusFilter},
							"createtime asc");
					List<DynamicObject> objList = Arrays.stream(objCol).collect(Collectors.toList());
					list.addAll(objList);
				}
				if (usellmextract) {
					// LLM entries are added after common fields, so the lookup map sees both kinds
					// together.
					list.addAll(planObj.getDynamicObjectCollection("llmentryentity"));
				}
				List<ExtractSeq> extractSeqs = new ArrayList<>();
				List<ExtractSeq> llmSeqs = new ArrayList<>();
				JSONObject dbObj = new JSONObject();
				mapKeyAndDynamicObj(dbObj, list);
				showSequenceList.forEach(showSeq -> {
					DynamicObject dObj = (DynamicObject) dbObj.get(showSeq);
					String extractFieldName = "", extractnum = "", tableNum = "", tabName = "";
					DynamicObject ftypeObj = null;
					if (dObj != null) {
						IDataEntityType dataEntityType = dObj.getDataEntityType();
						// 判断是大模型提取字段还是通用提取字段
						if (dataEntityType instanceof EntryType) {
							// 大模型提取字段
							extractFieldName = dObj.getString("llmextractfield");
							extractnum = dObj.getString("llmextractnum");
							ftypeObj = dObj.getDynamicObject("llmfieldtype");
							tableNum = dObj.getString("llmtabnum");
							tabName = dObj.getString("llmtabname");
						} else if (dataEntityType instanceof BasedataEntityType) {
							// 通用提取字段
							extractFieldName = dObj.getString("extractfield");
							extractnum = dObj.getString("extractnum");
							ftypeObj = dObj.getDynamicObject("fieldtype");
							tableNum = dObj.getString("tabnum");
							tabName = dObj.getString("tabname");
						} else {
							// This error is raised for any field object that is neither kind.
							throw new KDBizException(new ErrorCode("40000",
									ResManager.loadKDString("字段序列设置异常，请联系管理员。", "IeUtils_31", "ai-cvp-common", new Object[0])), new Object[0]);
						}
						ExtractSeq extractSeq = new ExtractSeq();
						extractSeq.setExtractNum(extractnum);
						extractSeq.setFieldType(ftypeObj.getString("types"));
						extractSeq.setTypeName(ftypeObj.getString("name"));
						boolean tableFlag = StringUtils.isNotEmpty(tableNum) && StringUtils.isNotEmpty(tabName);
						extractSeq.setTableFlag(tableFlag);
						if (tableFlag) {
							// 把表名加上 例如：bill.tin
							extractSeq.setExtractFieldName(tabName.concat(".").concat(extractFieldName));
							extractSeq.setTableNum(tableNum);
							extractSeq.setTableName(tabName);
						} else {
							extractSeq.setExtractFieldName(extractFieldName);
							extractSeq.setTableNum("");
							extractSeq.setTableName("");
						}
						// Fields without an extract number are left out. The entity type name
						// "llmentryentity" decides which list a field goes to.
						if (StringUtils.isNotEmpty(extractnum)) {
							if (dataEntityType.getName().equals("llmentryentity")) {
								llmSeqs.add(extractSeq);
							} else {
								extractSeqs.add(extractSeq);
							}
						}
					}

				});
				// Each list is set only when non-empty, so an empty list leaves the value already
				// on the result unchanged.
				if (!extractSeqs.isEmpty()) {
					tieExtractData.setExtractSeq(extractSeqs);
				}
				if (!llmSeqs.isEmpty()) {
					tieExtractData.setLlmSeq(llmSeqs);
				}
			}
		}
	}

}
