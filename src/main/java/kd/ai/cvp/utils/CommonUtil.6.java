package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.ParagraphLayouts;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.ISDTContents;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class CommonUtil {

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

	/**
	 * 调用算法，取消任务
	 */
	public static TdaCancelTaskResultVO doCancelTask(String taskId, String traceId, long userId) {
		List<OcrParam> params = new ArrayList<>(1);
		params.add(new OcrParam("taskId", taskId));
		params.add(new OcrParam("userId", userId));
		logger.info("请求取消任务, taskId:{},userId:{},traceId:{}", taskId, userId, traceId);
		String resultQuery;
		try {
			resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/vrsp/doc/cancelTask", params);
		} catch (Exception e) {
			// Any transport failure becomes code 40000 with a fixed message, and the cause is not
			// kept.
			throw new KDBizException(new ErrorCode(String.valueOf(40000),
					ResManager.loadKDString("请求失败，请联系管理员处理。", "CommonUtil02_021", "ai-cvp-common", new Object[0])));
		}
		logger.info("取消结果, result:{},traceId:{}", resultQuery, traceId);
		// 异常信息
		String description = ResManager.loadKDString("取消任务失败，请稍后再试。", "CommonUtil02_012", "ai-cvp-common", new Object[0]);
		// 40000 remains for an empty response, or for code 0 with no data. A non-zero algorithm
		// code becomes 40007 and uses the service description when it has one.
		int errorCode = 40000;
		if (!StringUtils.isEmpty(resultQuery)) {
			AlgoResultData resultData = JSON.parseObject(resultQuery, AlgoResultData.class);
			if (0 == resultData.getErrorCode()) {
				if (resultData.getData() != null) {
					logger.info("取消返回结果:{}", JSON.toJSONString(resultData.getData()));
					// data is read again from its toString() form into the result type.
					return JSON.parseObject(resultData.getData().toString(), TdaCancelTaskResultVO.class);
				}
			} else {
				logger.info("取消任务接口返回code:{}", resultData.getErrorCode());
				errorCode = 40007;
				String apiResDescription = resultData.getDescription();
				description = StringUtils.isEmpty(apiResDescription) ? description : apiResDescription;
			}
		}
		throw new KDBizException(new ErrorCode(String.valueOf(errorCode), description));
	}

	public static List<ParagraphLayouts> getParagrapLayout(InputStream fileIn) throws IOException {
		List<ParagraphLayouts> layouts = new ArrayList<>();
		int docIndex = 0;
		int pIndex = 0;
		int tableIndex = 0;
		try (OPCPackage opcPackage = OPCPackage.open(fileIn);
			 XWPFDocument xwpfDocument = new XWPFDocument(opcPackage);) {
			List<XWPFTable> tables = xwpfDocument.getTables();
			List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
			List<IBodyElement> bodyElements = xwpfDocument.getBodyElements();
			// 按文档顺序遍历段落、表格和内容控件
			for (; docIndex < bodyElements.size(); docIndex++) {
				IBodyElement iBodyElement = bodyElements.get(docIndex);
				if (iBodyElement.getElementType() == BodyElementType.PARAGRAPH) {
					// Paragraphs and tables are taken from their own lists by separate counters,
					// so this relies on getParagraphs() and getTables() keeping the same order as
					// the matching body elements. Content controls advance neither counter.
					XWPFParagraph paragraph = paragraphs.get(pIndex);
					ParagraphLayouts paragraphLayouts = handlerParagraph(paragraph);
					if (paragraphLayouts != null) {
						layouts.add(paragraphLayouts);
					}
					pIndex++;
				} else if (iBodyElement.getElementType() == BodyElementType.TABLE) {
					List<XWPFTableRow> rows = tables.get(tableIndex).getRows();
					tableIndex++;
					layouts.add(handleTable(rows));
				} else if (iBodyElement.getElementType() == BodyElementType.CONTENTCONTROL && iBodyElement instanceof XWPFSDT) {
					ParagraphLayouts lockedLayouts = handleLocked((XWPFSDT) iBodyElement);
					if (lockedLayouts != null) {
						layouts.add(lockedLayouts);
					}
				}
			}
		} catch (InvalidFormatException e) {
			logger.error("打开docx文档异常，请联系管理员处理", e);
			// A format error is wrapped so callers handle only IOException.
			throw new IOException(e.toString(), e);
		} finally {
			// Closes the caller's stream even on failure. Callers must not reuse it.
			StreamHandleUtils.closeResource(fileIn);
		}
		return layouts;
	}

	/*
	处理被锁定的结构（内容控件），取其中第一个段落或嵌套控件
	 */
	private static ParagraphLayouts handleLocked(XWPFSDT xwpfsdt) {
		ISDTContent content = xwpfsdt.getContent();
		if (content instanceof XWPFSDTContent) {
			XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
			try {
				Class<? extends XWPFSDTContent> aClass = xwpfsdtContent.getClass();
				// Reads the private "bodyElements" field with forced access. An
				// IllegalAccessException yields null, and the control is then left out of the
				// layouts.
				Field f = FieldUtils.getField(aClass, "bodyElements", true);
				Object o = f.get(xwpfsdtContent);
				if (o instanceof List) {
					List<ISDTContents> o1 = (List<ISDTContents>) o;
					// Only the first paragraph or nested control is used. A control that holds
					// only other content returns null.
					for (ISDTContents isdtContents : o1) {
						if (isdtContents instanceof XWPFParagraph) {
							return handlerParagraph((XWPFParagraph) isdtContents);
						} else if (isdtContents instanceof XWPFSDT) {
							return handleLocked((XWPFSDT) isdtContents);
						}
					}
				}
			} catch (IllegalAccessException e) {
				logger.error("反射获取word结构失败。", e);
				return null;
			}
		}
		return null;
	}

	/*
	处理表格结构
	 */
	private static ParagraphLayouts handleTable(List<XWPFTableRow> rows) {
		ParagraphLayouts paragraphLayouts = new ParagraphLayouts();
		// Tables carry empty bracket and underline lists, so callers never see null there.
		paragraphLayouts.setBracket_position(new ArrayList<>());
		paragraphLayouts.setUnderline_position(new ArrayList<>());
		List<String> tableTexts = new ArrayList<>(10);
		List<List<Integer>> tableSites = new ArrayList<>();
		int length = 0;
		int site = 0;
		List<Integer> s = new ArrayList<>();
		s.add(0);
		for (int i = 0; i < rows.size(); i++) {
			List<XWPFTableCell> tableCells = rows.get(i).getTableCells();
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < tableCells.size(); j++) {
				String cellText = tableCells.get(j).getText();
				cellText = rebuildString(cellText);
				int cellTextLen = cellText.length();
				sb.append(cellText);
				site += cellTextLen;
				length += cellTextLen;
			}
			// One text per row, with cell texts joined and no separator.
			tableTexts.add(sb.toString());
		}
		// One range covers the whole table: [0, total characters - 1]. A table with no text gives
		// [0, -1]. site and length always grow together.
		s.add(site - 1);
		tableSites.add(s);
		paragraphLayouts.setLength(length);
		paragraphLayouts.setTable_position(tableSites);
		paragraphLayouts.setTexts(tableTexts);
		return paragraphLayouts;
	}

	/*
	处理段落结构
	 */
	private static ParagraphLayouts handlerParagraph(XWPFParagraph paragraph) {
		ParagraphLayouts paragraphLayouts = new ParagraphLayouts();
		// Paragraphs carry an empty table list for the same reason.
		paragraphLayouts.setTable_position(new ArrayList<>());
		List<String> texts = new ArrayList<>();
		List<List<Integer>> underlineList = new ArrayList<>();
		List<List<Integer>> bracketList = new ArrayList<>();
		List<IRunElement> runs = paragraph.getIRuns();
		// A paragraph with no runs, or with no text left after cleaning, yields null and is
		// skipped by the caller.
		if (runs.isEmpty()) {
			return null;
		}
		Map<String, Object> map = generateData(runs);
		if (map.isEmpty()) {
			return null;
		}
		List<List<Integer>> uList = (List<List<Integer>>) map.get("underlineList");
		String str = (String) map.get("str");
		if (uList != null && !uList.isEmpty()) {
			underlineList.addAll(uList);
		}
		if (StringUtils.isNotEmpty(str)) {
			int length = str.length();
			texts.add(str);
			List<List<Integer>> brackets = getBracketSiteByTotalTxt(str);
			if (!brackets.isEmpty()) {
				bracketList.addAll(brackets);
			}
			paragraphLayouts.setTexts(texts);
			paragraphLayouts.setLength(length);
			paragraphLayouts.setUnderline_position(underlineList);
			paragraphLayouts.setBracket_position(bracketList);
			return paragraphLayouts;
		}
		return null;
	}

	public static FormShowParameter getTestShowParameter(long pkValue) {
		FormShowParameter showParameter = getFormShowParameter();
		showParameter.setCustomParam("ie_plan_id", pkValue);
		showParameter.setCustomParam("ie_operate_type", "ie_test_task");
		// The bill id is sent empty for a test run.
		showParameter.setCustomParam("billid", "");
		// The plan must exist before its fields are copied. Otherwise a business exception is
		// raised.
		DynamicObject mouldObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan");
		if (mouldObj == null) {
			throw new KDBizException(ResManager.loadKDString("数据不存在，请稍后再试。", "CommonUtil_187", "ai-cvp-common", new Object[0]));
		}
		showParameter.setCustomParam("businessconfig", mouldObj.getString("businessconfig"));
		showParameter.setCustomParam("name", mouldObj.getString("name"));
		return showParameter;
	}

	/**
	 * 拼接所有文本，并记录单下划线文本的位置
	 */
	private static Map<String, Object> generateData(List<IRunElement> runs) {
		int site = 0;
		Map<String, Object> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		List<List<Integer>> underlineList = new ArrayList<>();
		for (IRunElement run : runs) {
			int value = -1;
			String text = "";
			if (run instanceof XWPFRun) {
				// getText(0) takes only the first text segment of a run.
				text = ((XWPFRun) run).getText(0);
				// A content control keeps value -1. This is not an UnderlinePatterns value, so
				// rebuildString keeps its spaces and no underline range is recorded for it.
				value = ((XWPFRun) run).getUnderline().getValue();
			} else if (run instanceof XWPFSDT) {
				ISDTContent content = ((XWPFSDT) run).getContent();
				text = content.getText();
			}
			// The literal text "null" is dropped like empty text.
			if (text == null || "".equals(text) || "null".equals(text)) {
				continue;
			}
			text = rebuildString(text, value);
			if ("".equals(text) || "null".equals(text)) {
				continue;
			}
			sb.append(text);
			int lineLen = text.length();
			List<Integer> underlineSiteList = new ArrayList<>();
			if (value == UnderlinePatterns.SINGLE.getValue()) {
				// Ranges are inclusive positions in the joined text. For example, run "ab" with no
				// underline followed by single-underlined "cd" gives [2, 3].
				underlineSiteList.add(site);
				underlineSiteList.add(site + lineLen - 1);
			}
			if (!underlineSiteList.isEmpty()) {
				underlineList.add(underlineSiteList);
			}
			site += lineLen;
		}
		// The map stays empty when nothing is left, and handlerParagraph treats that as "no
		// layout".
		if (StringUtils.isNotEmpty(sb.toString())) {
			map.put("str", sb.toString());
			map.put("underlineList", underlineList);
		}
		return map;
	}

	private static String rebuildString(String text) {
		int underlineValue = UnderlinePatterns.NONE.getValue();
		return rebuildString(text, underlineValue);
	}

	private static String rebuildString(String text, int underlineValue) {
		// Only runs with no underline are trimmed and lose their ASCII spaces. Underlined runs
		// keep their blanks, so their length and the recorded ranges still match the text.
		if (underlineValue == UnderlinePatterns.NONE.getValue()) {
			text = text.trim();
			text = text.replace(" ", "");
		}
		text = text.replace("\\n", "");
		// Char 12288 (U+3000) is removed whatever the underline.
		char space = 12288;
		text = text.replace(space + "", "");
		return text;
	}

	private static List<List<Integer>> getBracketSiteByTotalTxt(String text) {
		List<List<Integer>> lists = new ArrayList<>();
		// Matches a full-width bracket pair with no bracket inside it, so nested pairs report only
		// the innermost one.
		String regex = "【[^【】]*】";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		String result = "";
		int s = 0;
		while (matcher.find()) {
			List<Integer> sites = new ArrayList<>();
			result = matcher.group();
			int i = text.indexOf(result, s);
			if (i != -1) {
				sites.add(i);
				// Inclusive end. For example, "a【b】" gives [1, 3].
				sites.add(i + result.length() - 1);
				lists.add(sites);
			}
			s = i + result.length();
		}
		return lists;
	}

	/**
	 * 获取表单样式
	 *
	 * @return FormShowParameter
	 */
	private static FormShowParameter getFormShowParameter() {
		FormShowParameter showParameter = new FormShowParameter();
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("99%");
		styleCss.setHeight("99%");
		showParameter.setFormId("cvp_ie_info");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		return showParameter;
	}


    /**
     * 创建请求参数common的prompt
     */
    public static String buildCommonParams(List<DynamicObject> llmCommonFieldsList) {

        String comMustInput = "字段%s名称：{%s}。字段%s类型：{%s}、";

        String comOptInputDesc = "字段%s描述与提取要求：{%s}、";
        String comOptInputOutput = "字段%s输出结果要求：{%s}、";

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < llmCommonFieldsList.size(); i++) {
            DynamicObject obj = llmCommonFieldsList.get(i);
            int index = i + 1;
            //构建必填字段描述
            String llmextractfield = obj.getString("llmextractfield");
            String typeNameByType =
                    obj.getDynamicObject("llmfieldtype").getString("name");
            // Produces one line per field, numbered from 1. For example, field 1 "金额" of type "数字"
            // gives "字段1名称：{金额}。字段1类型：{数字}、".
            sb.append(String.format(comMustInput, index, llmextractfield, index, typeNameByType));
            //构建选填描述
            String llmexdescription = obj.getString("llmexdescription");
            String llmoutput = obj.getString("llmoutput");
            // Description and output requirement are added only when they are not blank.
            if (StringUtils.isNotEmpty(llmexdescription) && StringUtils.isNotEmpty(llmexdescription.trim())) {
                sb.append(String.format(comOptInputDesc, index, llmexdescription));
            }
            if (StringUtils.isNotEmpty(llmoutput) && StringUtils.isNotEmpty(llmoutput.trim())) {
                sb.append(String.format(comOptInputOutput, index, llmoutput));
            }
            //组合成一行，一个字段
            sb.append("\n");
        }
        if (StringUtils.isNotEmpty(sb.toString())) {
            //去掉最后一个换行
            return sb.substring(0, sb.lastIndexOf("\n"));
        }
        return "";
    }

    /**
     * 构建请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt, int maxTokens) {
        // Streaming is the default.
        return buildReqParam(prompt, maxTokens, true);
    }

    /**
     * 构建请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt, int maxTokens, boolean streamResponse) {
        // Only null is rejected. An empty prompt is sent as is.
        if (prompt == null) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请核实后再试。", "CommonUtil_191", "ai-cvp-common", new Object[0]));
        }
        Map<String, Object> map = new HashMap<>(10);
        map.put("stream", streamResponse);

        List<Map<String, String>> maps = new ArrayList<>(2);

        Map<String, String> systemMap = new HashMap<>(2);
        systemMap.put("role", "system");
        systemMap.put("content", "You are a helpful assistant.");
        maps.add(systemMap);

        Map<String, String> userMap = new HashMap<>(10);
        userMap.put("role", "user");
        userMap.put("content", prompt);
        maps.add(userMap);
        map.put("messages", maps);

        // max_tokens is sent only when positive, so 0 or less leaves the limit to the service.
        if (maxTokens > 0) {
            map.put("max_tokens", maxTokens);
        }
        // Token usage is requested only for streamed responses.
        if (streamResponse) {
            JSONObject tokenUsage = new JSONObject();
            tokenUsage.put("include_usage", true);
            map.put("stream_options", tokenUsage);
        }
        return map;
    }

    /**
     * 根据限定的像素总数缩放各页图片，计算各页Token并返回图片信息
     *
     * @param isFirstPage 是否仅仅使用首页作为原图。
     */
    public static List<ConversionAlgoInfo> transferUrl(List<ConversionAlgoInfo> tieImages, boolean isFirstPage) {
        // The default limit 4194304 equals 2048 × 2048 pixels.
        return transferUrl(tieImages, isFirstPage, 4194304L);
    }

    /**
     * 根据限定的像素总数缩放各页图片，计算各页Token并返回图片信息
     *
     * @param isFirstPage 是否仅仅使用首页作为原图。
     */
    public static List<ConversionAlgoInfo> transferUrl(List<ConversionAlgoInfo> tieImages, boolean isFirstPage, long targetTotalPixels) {
        List<ConversionAlgoInfo> images = new ArrayList<>(16);
        try {
            if (tieImages == null || tieImages.isEmpty()) {
                return images;
            }
            // Sorts the caller's list in place. Later steps resize and tag those same objects, and
            // the returned list holds them, not copies.
            tieImages.sort(Comparator.comparingInt(ConversionAlgoInfo::getPageNum));
            // Only the lowest page number is resized and returned. The other pages are sorted but
            // left unchanged.
            if (isFirstPage) {
                ConversionAlgoInfo tieImage = tieImages.get(0);

                // 根据控制图片大小
                OcrControlUtils.resizeImage(tieImage, targetTotalPixels);
                Integer imageHeight = tieImage.getImageHeight();
                Integer imageWidth = tieImage.getImageWidth();
                int picToken = getPicToken(imageHeight, imageWidth);
                tieImage.setTokens(picToken);


                images.add(tieImage);
            } else {
                for (ConversionAlgoInfo tieImage : tieImages) {
                    // 根据控制图片大小
                    OcrControlUtils.resizeImage(tieImage, targetTotalPixels);
                    Integer imageHeight = tieImage.getImageHeight();
                    Integer imageWidth = tieImage.getImageWidth();
                    int picToken = getPicToken(imageHeight, imageWidth);
                    tieImage.setTokens(picToken);
                }
                images.addAll(tieImages);
            }
        } catch (IOException e) {
            logger.error("文件处理异常", e);
            throw new KDBizException(new ErrorCode("ai.cvp.fileerror", ResManager.loadKDString("文件处理异常，请联系管理员检查。", "CommonUtil_013", "ai-cvp-common", new Object[0])));
        }
        return images;
    }

    /**
     * 根据图片长宽计算Token
     */
    private static int getPicToken(int height, int width) {
        // Uses integer division. For example, 2048 × 2048 gives 4194304 / 784 = 5349. The int
        // product overflows once height × width passes Integer.MAX_VALUE. A null height or width
        // throws when it is unboxed.
        return height * width / 784;
    }

    public static Map<String, String> buildCallBackParam() {
        Map<String, String> map = new HashMap<>(10);
        // All values are strings, including priority and stream. The notify entries name the
        // service and method that receive the streamed result.
        map.put("priority", "0");
        map.put("stream", "true");
        map.put("notify_ms_cloudid", "ai");
        map.put("notify_ms_appid", "cvp");
        map.put("notify_ms_service_name", "OcrService");
        map.put("notify_ms_method_name", "llmStreamResponseHandler");
        map.put("sourceCode", "visual_recognition_service");
        JSONObject visionSourceJson = new JSONObject();
        visionSourceJson.put("sourceApp", "视觉识别服务");
        // The source tag is sent as a JSON string inside a string map.
        map.put("aiccLogKey", visionSourceJson.toJSONString());
        return map;
    }

}
