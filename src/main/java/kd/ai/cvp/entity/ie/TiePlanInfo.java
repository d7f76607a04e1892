/*
 * Holds one extraction plan, its settings plus the list of fields to extract, and flattens it into
 * a map. toMap copies each setting under a column-style key, mostly the property name prefixed
 * with f. It then turns each TiePlanField into its own map and writes the whole list as one
 * fastjson string under ffields. The Boolean and Integer settings are wrapper types, so null means
 * not set and is copied into the map as null.
 */
package kd.ai.cvp.entity.ie;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 方案信息
 */
public class TiePlanInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 方案代码（对应 fnumber） */
    private String number;

    /** 方案名称（对应 fname） */
    private String name;

    /** 备注说明（对应 fdescription） */
    private String description;

    /** 抽取业务大类（对应 fbusinessconfig） */
    private String businessconfig;

    /** 是否通用抽取（对应 fcommonextract） */
    private Boolean commonextract;

    /** 是否大模型抽取（对应 fusellmextract） */
    private Boolean usellmextract;

    /** 大模型提取合同主标题（对应 fextractcontracttitle） */
    private Boolean extractcontracttitle;

    /** 是否使用大模型进行匹配（对应 fsplitcombinebyllm） */
    private Boolean splitcombinebyllm;

    /** 是否订制局点（对应 fneedsite） */
    private Boolean needsite;

    /** 文档描述（对应 fdocdescrip） */
    private String docdescrip;

    /** 提取方式（对应 fextract_way） */
    private String extractWay;

    /** 多文件提取版本（对应 fmulti_model） */
    private String multiModel;

    /** 解析模式（对应 fdoc_extract_model） */
    private String docExtractModel;

    /** 使用的大模型（对应 fllm） */
    private String fllm;

    /** 对应 fextractpages */
    private String extractpages;

    /** reserve_tokens */
    private Integer reserveTokens;

    /** 该方案定义的抽取字段列表 */
    private List<TiePlanField> fields;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getBusinessconfig() { return businessconfig; }
    public void setBusinessconfig(String businessconfig) { this.businessconfig = businessconfig; }

    public Boolean getCommonextract() { return commonextract; }
    public void setCommonextract(Boolean commonextract) { this.commonextract = commonextract; }

    public Boolean getUsellmextract() { return usellmextract; }
    public void setUsellmextract(Boolean usellmextract) { this.usellmextract = usellmextract; }

    public Boolean getExtractcontracttitle() { return extractcontracttitle; }
    public void setExtractcontracttitle(Boolean extractcontracttitle) { this.extractcontracttitle = extractcontracttitle; }

    public Boolean getSplitcombinebyllm() { return splitcombinebyllm; }
    public void setSplitcombinebyllm(Boolean splitcombinebyllm) { this.splitcombinebyllm = splitcombinebyllm; }

    public Boolean getNeedsite() { return needsite; }
    public void setNeedsite(Boolean needsite) { this.needsite = needsite; }

    public String getDocdescrip() { return docdescrip; }
    public void setDocdescrip(String docdescrip) { this.docdescrip = docdescrip; }

    public String getExtractWay() { return extractWay; }
    public void setExtractWay(String extractWay) { this.extractWay = extractWay; }

    public String getMultiModel() { return multiModel; }
    public void setMultiModel(String multiModel) { this.multiModel = multiModel; }

    public String getDocExtractModel() { return docExtractModel; }
    public void setDocExtractModel(String docExtractModel) { this.docExtractModel = docExtractModel; }

    public String getFllm() { return fllm; }
    public void setFllm(String fllm) { this.fllm = fllm; }

    public String getExtractpages() { return extractpages; }
    public void setExtractpages(String extractpages) { this.extractpages = extractpages; }

    public Integer getReserveTokens() { return reserveTokens; }
    public void setReserveTokens(Integer reserveTokens) { this.reserveTokens = reserveTokens; }

    public List<TiePlanField> getFields() { return fields; }
    public void setFields(List<TiePlanField> fields) { this.fields = fields; }

    /**
     * 转换为 Map，字段列表以 JSON 字符串存入 ffields
     */
    public Map<String, Object> toMap() {
        // At most 17 keys go in; with the default load factor 0.75 a capacity of 32 gives a resize
        // threshold of 24, so the map is not rehashed while it is filled.
        Map<String, Object> map = new HashMap<>(32);
        // HashMap accepts null values, so an unset property still produces its key mapped to null;
        // containsKey cannot tell a set value from an unset one.
        map.put("fnumber", number);
        map.put("fname", name);
        map.put("fdescription", description);
        map.put("fbusinessconfig", businessconfig);
        map.put("fcommonextract", commonextract);
        map.put("fusellmextract", usellmextract);
        map.put("fextractcontracttitle", extractcontracttitle);
        map.put("fsplitcombinebyllm", splitcombinebyllm);
        map.put("fneedsite", needsite);
        map.put("fdocdescrip", docdescrip);
        map.put("fextract_way", extractWay);
        map.put("fmulti_model", multiModel);
        map.put("fdoc_extract_model", docExtractModel);
        map.put("fllm", fllm);
        map.put("fextractpages", extractpages);
        // The one key without the f prefix, matching the reserve_tokens name in the field comment;
        // readers of the map must use exactly this spelling.
        map.put("reserve_tokens", reserveTokens);
        // When fields is null the ffields key is left out entirely; an empty list still writes it,
        // as the string "[]".
        if (fields != null) {
            List<Map<String, Object>> fieldMaps = new ArrayList<>(fields.size());
            // Every element must be non-null, since toMap is called on it directly; a null entry
            // throws NullPointerException and no map is returned.
            for (TiePlanField field : fields) {
                fieldMaps.add(field.toMap());
            }
            // Stored as JSON text rather than a nested list. Under fastjson's default settings,
            // map entries with null values are omitted. A field with only extractfield "amount"
            // set is therefore written as {"fextractfield":"amount"}.
            map.put("ffields", JSON.toJSONString(fieldMaps));
        }
        return map;
    }

    /**
     * 方案中定义的单条抽取字段
     */
    public static class TiePlanField implements Serializable {

        private static final long serialVersionUID = 1L;

        /** 提取字段名（对应 fextractfield） */
        private String extractfield;

        /** 提取字段类型（对应 ffieldtype） */
        private Long fieldtype;

        /** 字段描述，基于此描述进行提取（对应 fexdescription） */
        private String exdescription;

        /** 抽取字段结果（对应 foutput） */
        private String output;

        /** 表格名称（对应 ftablename） */
        private String tablename;

        public String getExtractfield() { return extractfield; }
        public void setExtractfield(String extractfield) { this.extractfield = extractfield; }

        public Long getFieldtype() { return fieldtype; }
        public void setFieldtype(Long fieldtype) { this.fieldtype = fieldtype; }

        public String getExdescription() { return exdescription; }
        public void setExdescription(String exdescription) { this.exdescription = exdescription; }

        public String getOutput() { return output; }
        public void setOutput(String output) { this.output = output; }

        public String getTablename() { return tablename; }
        public void setTablename(String tablename) { this.tablename = tablename; }

        public Map<String, Object> toMap() {
            // Five keys against a capacity of 16 (threshold 12), so there is no resize; null
            // properties are kept as null values, as in TiePlanInfo.toMap.
            Map<String, Object> map = new HashMap<>(16);
            map.put("fextractfield", extractfield);
            map.put("ffieldtype", fieldtype);
            map.put("fexdescription", exdescription);
            map.put("foutput", output);
            map.put("ftablename", tablename);
            return map;
        }
    }
}
