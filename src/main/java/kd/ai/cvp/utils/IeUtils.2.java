package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.ie.TieCustomOpResult;
import kd.ai.cvp.entity.ie.TieImportExtractResult;
import kd.ai.cvp.entity.ie.TieImportExtractVO;
import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.entity.ie.TieSaveExtractResultVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the data handed back to a business bill from an extraction task. Each mapping entry pairs
 * a source field with a target field, and a dot in either name marks a table column or an entry
 * field. The four combinations are routed as follows: plain to plain goes to the header, plain to
 * dotted goes to entry rows, dotted to plain takes the first table value for the header, and
 * dotted to dotted copies table rows into entry rows.
 */
public class IeUtils {

    private static Log logger = LogFactory.getLog(kd.ai.cvp.utils.IeUtils.class);

    /**
     * 导入到业务单据
     *
     * @param view
     * @param args
     */
    private static void importDataToBusinessBill(IFormView view, String args) {
        // An empty payload only raises the ieBreakOff flag on the custom control; no tip is shown
        // and the view stays open.
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff",  Boolean.TRUE);
            return;
        }
        TieImportExtractVO saveResultVO = JSON.parseObject(args, TieImportExtractVO.class);
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        List<Map<String, TieImportExtractResult>> importData = saveResultVO.getImportData();
        Map<String, List<Map<String, Object>>> importTableData = saveResultVO.getImportTableData();
        String errorMsg = validParam(saveResultVO);
        if (!StringUtils.isEmpty(errorMsg)) {
            view.showTipNotification(ResManager.loadKDString("导入单据失败，参数校验异常：", "IeUtils_69", "ai-cvp-common") + errorMsg);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff",  Boolean.TRUE);
            return;
        }

        //保存回填结果
        TieSaveExtractResultVO saveVO = new TieSaveExtractResultVO();
        saveVO.setTaskId(taskId);
        saveVO.setUpdateData(updateData);
        // The update data is saved before anything is imported. When the save reports false, this
        // method stops without touching the control or the parent.
        boolean saveResultFlag = saveExtractUpdateData(view, JSON.toJSONString(saveVO));
        if (!saveResultFlag) {
            return;
        }

        //查询出字段结构，然后组装数据
        AlgoResultDataVO resultData = setAlgoResultData(taskId, importData, importTableData);
        // Every failure from setAlgoResultData carries code 20010, and only 0 means the data map
        // was built.
        if (resultData.getRepCode() != 0) {
            logger.error("导入出错，请联系管理员处理。");
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "importExtractInfo", new TieCustomOpResult(false, 40000, ResManager.loadKDString("导入失败,", "IeUtils_70", "ai-cvp-common") + resultData.getRepMessage(), RequestContext.get().getTraceId()));
            return;
        }
        // The data goes to the parent before success is recorded, and close comes last because
        // both earlier calls go through this view.
        view.returnDataToParent(SerializationUtils.toJsonString(resultData));
        //记录导入结果
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "importExtractInfo", new TieCustomOpResult(true, 0, ResManager.loadKDString("成功","IeUtils_71","ai-cvp-common") , RequestContext.get().getTraceId()));
        view.close();
    }

    /**
     * Looks up the history by taskId, then the relate config of its business object. The mapping
     * list is stored in that config's JSON under the template primary key.
     */
    private static AlgoResultDataVO setAlgoResultData(String taskId, List<Map<String, TieImportExtractResult>> importData, Map<String, List<Map<String, Object>>> importTableData) {
        DynamicObject historyObj = queryHistory(taskId);
        if (historyObj == null) {
            return new AlgoResultDataVO(20010, ResManager.loadKDString("历史记录已被删除,导入单据失败。", "IeUtils_72", "ai-cvp-common"), null);
        }
        DynamicObject busObj = historyObj.getDynamicObject("businessobj");
        DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
        if (busObj != null && mouldObj != null) {
            DynamicObject relateConfigObj = queryRelateConfig(busObj.getPkValue());
            if (relateConfigObj == null) {
                return new AlgoResultDataVO(20010, ResManager.loadKDString("业务对象未做提取关联设置，请先设置。", "IeUtils_74", "ai-cvp-common"), null);
            }
            String relateConfigObjString = relateConfigObj.getString("relateconfig");
            if (StringUtils.isEmpty(relateConfigObjString)) {
                return new AlgoResultDataVO(20010, ResManager.loadKDString("提取关联设置中的映射关系为空,导入单据失败。", "IeUtils_75", "ai-cvp-common"), null);
            }
            JSONObject relateObj = JSON.parseObject(relateConfigObjString);
            // JSON object keys are strings, so the primary key is turned into text before the
            // lookup.
            String templateIdStr = String.valueOf(mouldObj.getPkValue());
            Object templateConfig = relateObj.get(templateIdStr);
            if (templateConfig == null) {
                return new AlgoResultDataVO(20010, ResManager.loadKDString("当前提取方案未配置字段映射关系，请先在提取关联设置中配置。", "IeUtils_75_1", "ai-cvp-common"), null);
            }
            TieRelateConfigField tieRelateConfigField = JSON.parseObject(templateConfig.toString(), TieRelateConfigField.class);
            List<Map<String, String>> value = tieRelateConfigField.getValue();
            return new AlgoResultDataVO(0, ResManager.loadKDString("导入成功", "IeUtils_76", "ai-cvp-common"), getDataMap(value, importData, importTableData));
        } else {
            return new AlgoResultDataVO(20010, ResManager.loadKDString("业务对象为空,导入单据失败。", "IeUtils_73", "ai-cvp-common"), null);
        }
    }


    /**
     * 组装回填的内容
     *
     * @param value
     * @param importData
     * @param importTableData
     * @return
     */
    private static Map<String, Object> getDataMap(List<Map<String, String>> value, List<Map<String, TieImportExtractResult>> importData, Map<String, List<Map<String, Object>>> importTableData) {
        // The result always holds both "textOcr" and "tablesOcr", even when empty, because
        // importData and importTableData are optional under validParam.
        Map<String, Object> result = new HashMap<>(16);
        Map<String, String> extractResultMap = rebuildExtractResult(importData);
        Map<String, List<Map<String, Object>>> resultTableMap = rebuildExtractTableResult(importTableData);

        // 预初始化变量，确保后续赋值安全
        Map<String, Object> textOcr = new HashMap<>();
        if (!extractResultMap.isEmpty()) {
            textOcr = handleCommonFields(value, extractResultMap);
        }

        // 先处理 普通字段明细
        Map<String, List<Map<String, Object>>> normalToEntryData = new HashMap<>();
        if (!extractResultMap.isEmpty()) {
            normalToEntryData = handleNormalToEntry(value, extractResultMap);
        }

        // 再处理 表格明细字段映射
        if (!resultTableMap.isEmpty()) {
            Map<String, Object> tableToHeaderData = handleTableToHeader(value, resultTableMap);
            // Header values taken from tables are written after the plain ones, so a table value
            // wins when both map to the same target field.
            textOcr.putAll(tableToHeaderData);
        }

        Map<String, List<Map<String, Object>>> tableEntryData = new HashMap<>();
        if (!resultTableMap.isEmpty()) {
            tableEntryData = handleBizFields(value, resultTableMap);
        }

        // 合并两个明细数据
        Map<String, List<Map<String, Object>>> tableOcr = mergeNormalAndTableEntry(normalToEntryData, tableEntryData);

        result.put("textOcr", textOcr);
        result.put("tablesOcr", tableOcr);
        return result;
    }


    private static Map<String, Object> handleCommonFields(List<Map<String, String>> value, Map<String, String> extractResultMap) {
        Map<String, Object> textOcr = new HashMap<>(16);
        for (Map<String, String> obj : value) {
            // Only the first key of each mapping map is read, so each entry is expected to hold a
            // single pair. An empty mapping map makes this index throw.
            String key = obj.keySet().toArray(new String[0])[0];
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            if (key.contains(".")) {
                continue;
            }
            String targetField = obj.get(key);
            if (StringUtils.isEmpty(targetField)) {
                continue;
            }
            if (targetField.contains(".")) {
                continue;
            }
            // containsKey is used instead of a null check, so a source extracted with a null value
            // still writes null onto its target.
            boolean flag = extractResultMap.containsKey(key);
            if (flag) {
                textOcr.put(targetField, extractResultMap.get(key));
            }
        }
        textOcr.remove("");
        return textOcr;
    }

    private static Map<String, List<Map<String, Object>>> handleNormalToEntry(List<Map<String, String>> value, Map<String, String> extractResultMap) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        if (value == null || value.isEmpty() || extractResultMap == null || extractResultMap.isEmpty()) {
            return result;
        }

        // 关键：用 Map 按 entryKey 收集所有字段的所有值
        Map<String, Map<String, List<String>>> entryFieldValues = new HashMap<>();

        for (Map<String, String> obj : value) {
            String sourceField = obj.keySet().toArray(new String[0])[0];
            if (StringUtils.isEmpty(sourceField) || sourceField.contains(".")) continue;

            String targetField = obj.get(sourceField);
            if (StringUtils.isEmpty(targetField) || !targetField.contains(".")) continue;

            String sourceValue = extractResultMap.get(sourceField);
            if (sourceValue == null) continue;

            int dotIndex = targetField.indexOf('.');
            String entryKey = targetField.substring(0, dotIndex);
            String fieldKey = targetField.substring(dotIndex + 1);

            entryFieldValues
                    .computeIfAbsent(entryKey, k -> new HashMap<>())
                    .computeIfAbsent(fieldKey, k -> new ArrayList<>())
                    .add(sourceValue);
        }

        // 对每个 entryKey，按最大行数组装多行数据
        for (Map.Entry<String, Map<String, List<String>>> entry : entryFieldValues.entrySet()) {
            String entryKey = entry.getKey();
            Map<String, List<String>> fieldValues = entry.getValue();

            // 找出该分录下所有字段中的最大值数量
            int maxRows = fieldValues.values().stream().mapToInt(List::size).max().orElse(0);

            List<Map<String, Object>> rows = new ArrayList<>(16);
            for (int i = 0; i < maxRows; i++) {
                Map<String, Object> row = new HashMap<>(16);
                for (Map.Entry<String, List<String>> fieldEntry : fieldValues.entrySet()) {
                    String fieldKey = fieldEntry.getKey();
                    List<String> values = fieldEntry.getValue();
                    // 值不足的行用最后一个值补齐
                    String val = i < values.size() ? values.get(i) : values.get(values.size() - 1);
                    row.put(entryKey + "." + fieldKey, val);
                }
                rows.add(row);
            }
            if (!rows.isEmpty()) {
                result.put(entryKey, rows);
            }
        }
        return result;
    }

    private static Map<String, List<Map<String, Object>>> mergeNormalAndTableEntry(
            Map<String, List<Map<String, Object>>> normalEntryData,
            Map<String, List<Map<String, Object>>> tableEntryData) {

        Map<String, List<Map<String, Object>>> merged = new HashMap<>(16);

        if ((normalEntryData == null || normalEntryData.isEmpty()) &&
                (tableEntryData == null || tableEntryData.isEmpty())) {
            return merged;
        }

        // 收集所有 entryKey
        Set<String> allEntries = new HashSet<>();
        if (normalEntryData != null) allEntries.addAll(normalEntryData.keySet());
        if (tableEntryData != null) allEntries.addAll(tableEntryData.keySet());

        for (String entryKey : allEntries) {
            List<Map<String, Object>> normalRows = normalEntryData != null ?
                    normalEntryData.getOrDefault(entryKey, Collections.emptyList()) : Collections.emptyList();
            List<Map<String, Object>> tableRows = tableEntryData != null ?
                    tableEntryData.getOrDefault(entryKey, Collections.emptyList()) : Collections.emptyList();

            // 按索引合并行
            int maxSize = Math.max(normalRows.size(), tableRows.size());
            // An entry whose row lists are both empty is left out of the merged result.
            if (maxSize == 0) continue;

            List<Map<String, Object>> mergedRows = new ArrayList<>(16);

            for (int i = 0; i < maxSize; i++) {
                Map<String, Object> row = new HashMap<>();

                // 先放表格明细字段
                if (i < tableRows.size()) {
                    row.putAll(tableRows.get(i));
                }

                // 再放普通字段明细
                if (i < normalRows.size()) {
                    row.putAll(normalRows.get(i)); // 这里会覆盖表格中同名字段
                }

                mergedRows.add(row);
            }

            merged.put(entryKey, mergedRows);
        }

        return merged;
    }

    /**
     * Returns entry rows keyed by entry. Row keys in tableResult carry their own table prefix, so
     * a dotted mapping naming another table finds nothing in this table's rows.
     */
    private static Map<String, List<Map<String, Object>>> handleBizFields(List<Map<String, String>> value, Map<String, List<Map<String, Object>>> tableResult) {
        Map<String, List<Map<String, Object>>> tables = new HashMap<>(16);
        if (tableResult == null || tableResult.isEmpty()) {
            return tables;
        }
        if (value == null || value.isEmpty()) {
            return tables;
        }
        tableResult.forEach((k, v) -> {
            List<Map<String, Object>> valueList = new ArrayList<>();
            v.forEach(m -> {
                Map<String, Object> mappedRow = new HashMap<>(); // 每行一个 map
                value.forEach(map -> {
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    entries.forEach(ent -> {
                        String key = ent.getKey();
                        String value11 = ent.getValue();
                        if (!key.contains(".")) {
                            return;
                        }
                        if (StringUtils.isEmpty(value11)) {
                            return;
                        }
                        if (value11.contains(".")) {
                            if (m.get(key) != null) {
                                mappedRow.put(value11, m.get(key)); // 只存当前行的字段
                            }
                        }
                    });
                });
                // Rows that received no mapped value are still added as empty maps, which keeps
                // row indexes aligned with the source table.
                valueList.add(mappedRow); // 每行独立添加
            });

            // A table with no mapped value in any row is dropped entirely.
            boolean hasData = valueList.stream().anyMatch(row -> !row.isEmpty());


            if (hasData) {
                // 提取目标分录 key（从 mappedRow 的 keys 中找 entry key）
                String targetEntryKey = resolveTargetEntryKey(valueList);
                String actualKey = targetEntryKey != null ? targetEntryKey : k; // 优先用映射后的 key

                // When two tables land on the same entry, their rows are merged by index. The
                // table visited later wins on same-named fields, and that order follows the
                // HashMap.
                if (tables.containsKey(actualKey)) {
                    tables.put(actualKey, mergeEntryRows(tables.get(actualKey), valueList));
                } else {
                    tables.put(actualKey, valueList);
                }
            }
        });
        return tables;
    }



    private static Map<String, Object> handleTableToHeader(List<Map<String, String>> value, Map<String, List<Map<String, Object>>> tableResult) {
        Map<String, Object> result = new HashMap<>(16);
        if (value == null || value.isEmpty() || tableResult == null || tableResult.isEmpty()) {
            return result;
        }

        for (Map<String, String> mapping : value) {
            String sourceField = mapping.keySet().toArray(new String[0])[0]; // 如 "goodstablist1.docucode"
            if (StringUtils.isEmpty(sourceField) || !sourceField.contains(".")) {
                continue;
            }

            String targetField = mapping.get(sourceField); // 如 "doccode"

            if (StringUtils.isEmpty(targetField) || targetField.contains(".")) {
                continue; // 只处理表格 → 单头字段（目标字段无点）
            }

            // The text before the first dot names the table. For example, "goodstablist1.docucode"
            // looks in table "goodstablist1".
            String tableKey = sourceField.substring(0, sourceField.indexOf('.')); // "goodstablist1"
            List<Map<String, Object>> rows = tableResult.get(tableKey);
            if (rows == null || rows.isEmpty()) {
                continue;
            }

            // 取表格中第一个非空的字段值
            for (Map<String, Object> row : rows) {
                Object val = row.get(sourceField); // 注意：row 里的 key 带表格前缀
                if (val != null) {
                    result.put(targetField, val);
                    break;
                }
            }
        }
        return result;
    }

    private static String resolveTargetEntryKey(List<Map<String, Object>> valueList) {
        for (Map<String, Object> row : valueList) {
            for (String fieldKey : row.keySet()) {
                if (fieldKey.contains(".")) {
                    return fieldKey.substring(0, fieldKey.indexOf("."));
                }
            }
        }
        return null;
    }

    /**
     * Merges rows by index, with newRows overwriting existing fields. For example, 3 existing rows
     * and 1 new row give 3 rows, and only the first is changed.
     */
    private static List<Map<String, Object>> mergeEntryRows(List<Map<String, Object>> existingRows, List<Map<String, Object>> newRows) {
        // 按行索引逐行合并
        int maxSize = Math.max(existingRows.size(), newRows.size());
        List<Map<String, Object>> merged = new ArrayList<>(16);
        for (int i = 0; i < maxSize; i++) {
            Map<String, Object> row = new HashMap<>();
            if (i < existingRows.size()) {
                row.putAll(existingRows.get(i));
            }
            if (i < newRows.size()) {
                row.putAll(newRows.get(i));
            }
            merged.add(row);
        }
        return merged;
    }

    /**
     * Prefixes every column with its table key so that row keys match the dotted source names used
     * in mappings. For example, column "docucode" in table "goodstablist1" becomes
     * "goodstablist1.docucode". An empty table still keeps its key with no rows.
     */
    private static Map<String, List<Map<String, Object>>> rebuildExtractTableResult(Map<String, List<Map<String, Object>>> importTableData) {
        Map<String, List<Map<String, Object>>> table = new HashMap<>();
        if (importTableData == null || importTableData.isEmpty()) {
            return table;
        }
        importTableData.forEach((key, value) -> {
            List<Map<String, Object>> allRows = new ArrayList<>();
            if (!value.isEmpty()) {
                value.forEach(v -> {
                    Set<Map.Entry<String, Object>> entries = v.entrySet();
                    Map<String, Object> rowMap = new HashMap<>();
                    entries.forEach(en -> {
                        String key1 = en.getKey();
                        Object value1 = en.getValue();
                        rowMap.put(key.concat(".").concat(key1), value1);
                    });
                    allRows.add(rowMap);
                });
            }
            table.put(key, allRows);
        });
        return table;
    }

    /**
     * Flattens all extracted maps into one. A key that repeats takes the value from the later map.
     */
    private static Map<String, String> rebuildExtractResult(List<Map<String, TieImportExtractResult>> importData) {
        Map<String, String> map = new HashMap<>();
        if (importData == null || importData.isEmpty()) {
            return map;
        }
        importData.forEach(m -> {
            Set<Map.Entry<String, TieImportExtractResult>> entries = m.entrySet();
            entries.forEach(e -> {
                TieImportExtractResult value = e.getValue();
                map.put(e.getKey(), value.getValue());
            });
        });
        return map;
    }


    /**
     * 查询提取关联设置
     *
     * @param pkValue
     * @return
     */
    private static DynamicObject queryRelateConfig(Object pkValue) {
        QFilter filter = new QFilter("businessobj", "=", pkValue);
        QFilter[] filters = {filter};
        String selectFields = "id,relateconfig";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", selectFields, filters);
    }

    /**
     * 查询历史记录
     *
     * @param taskId
     * @return
     */
    private static DynamicObject queryHistory(String taskId) {
        QFilter filter = new QFilter("taskid", "=", taskId);
        QFilter[] filters = {filter};
        String selectFields = "id,businessobj,iemould";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", selectFields, filters);
    }


    /**
     * 保存校验
     *
     * @param saveResultVO
     */
    private static String validParam(TieImportExtractVO saveResultVO) {
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        saveResultVO.getImportData();
        saveResultVO.getImportTableData();
        // Only taskId and updateData are required; import data for plain fields and tables may be
        // absent.
        if (StringUtils.isEmpty(taskId) || Objects.isNull(updateData)) {
            return ResManager.loadKDString("必要参数为空，请联系管理员处理。", "IeUtils_65", "ai-cvp-common");
        }
        return "";
    }

}
