/*
 * Carries the state and results of one extraction task. Task identity, status and end date live in
 * fields inherited from TieExtractCommon. This class adds progress, the parsed document contents,
 * the rule-based, table and large-model extraction results, page layout and size data, images,
 * result ordering, multi-plan results and the compared file. The two short constructors fill only
 * identity, status and either progress or the file, so every result field stays null until its
 * setter is called. The fields marked transient are dropped whenever an instance goes through Java
 * serialization.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.ie.algoExtractDetailRet.TieDocContents;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * 智能抽取扩展数据
 */
public class TieExtractData extends TieExtractCommon implements Serializable {
    /**
     * Declared explicitly so the stream ID stays the same when fields are added or removed; Java
     * serialization then matches fields by name and leaves absent ones at their defaults.
     */
    private static final long serialVersionUID = 980557962569911563L;
    /**
     * 完整解析结果
     */
    private List<TieDocContents> tieDocContents;
    /**
     * 抽取结果
     */
    private GeneralIE tieInfo;
    /**
     * 表格抽取结果
     */
    private TableIE tieTableInfo;
    /**
     * 大模型抽取结果
     */
    private Map<String, List<GeneralIEResult.Dict>> llmInfo;
    /**
     * 大模型抽取结果-表格
     */
    private Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo;
    /**
     * 图片信息
     */
    private List<ConversionAlgoInfo> tieImages;
    /**
     * 版面数据
     */
    private transient List<DocTotalRecLayoutDataVO> layoutData;

    /**
     * 大模型布局数据
     */
    private List<VLLMComplexRecResultVO> llmLayoutData;

    /**
     * 页面尺寸信息
     */
    private transient List<ComplexPageInfo> pageInfo;
    /**
     * 页面组合数据
     */
    private List<PageRecResult> pageRecResults;
    /**
     * 文件顺序
     */
    private List<ExtractSeq> extractSeq;

    /**
     * 大模型文件顺序
     */
    private List<ExtractSeq> llmSeq;
    /**
     * Accessors are named getIsUpdate and setIsUpdate, so JavaBean introspection exposes this as a
     * property called isUpdate; isNew and isMultiple follow the same pattern.
     */
    private boolean isUpdate;
    private Object updateData;



    /**
     * Explicit false equals the default for a boolean field; unlike withCTIEResult it is not
     * transient, so its value survives Java serialization.
     */
    private boolean isNew = false;
    /**
     * 是否包含智能抽取结果
     */
    private transient boolean withCTIEResult = true;

    /**
     * Declared in this class, not inherited: getProgress and setProgress read and write this
     * field, while the other overridden accessors use the fields of TieExtractCommon.
     */
    private String progress;

    private boolean isMultiple;
    private List<MultiplePlanResult> multipleResult;

    /**
     * Set only by the constructor taking a StartComparisonFile or by setFileData; the progress
     * constructor leaves it null.
     */
    private StartComparisonFile fileData;

    /**
     * Leaves every field at its initial value (withCTIEResult true, the rest null or false), so an
     * empty instance can be built and then filled through setters.
     */
    public TieExtractData() {
    }

    /**
     *
     * @param traceId 追踪ID
     * @param taskId 任务ID
     * @param status 状态
     * @param progress 进度
     */
    public TieExtractData(String traceId, String taskId, String status, String progress) {
        // Assigns inherited fields directly, so TieExtractCommon must keep traceId, taskId and
        // status accessible to this class.
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Same shape as the progress constructor but stores the file and leaves progress null; the two
     * differ only in the type of the fourth argument, so new TieExtractData(a, b, c, null) does
     * not compile without a cast.
     */
    public TieExtractData(String traceId, String taskId, String status, StartComparisonFile fileData) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.fileData = fileData;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public StartComparisonFile getFileData() {
        return fileData;
    }

    public void setFileData(StartComparisonFile fileData) {
        this.fileData = fileData;
    }

    public boolean getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public Object getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Object updateData) {
        this.updateData = updateData;
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getProgress() {
        return progress;
    }

    @Override
    public void setProgress(String progress) {
        this.progress = progress;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<TieDocContents> getTieDocContents() {
        return tieDocContents;
    }

    public void setTieDocContents(List<TieDocContents> tieDocContents) {
        this.tieDocContents = tieDocContents;
    }

    public GeneralIE getTieInfo() {
        return tieInfo;
    }

    public void setTieInfo(GeneralIE tieInfo) {
        this.tieInfo = tieInfo;
    }

    public TableIE getTieTableInfo() {
        return tieTableInfo;
    }

    public void setTieTableInfo(TableIE tieTableInfo) {
        this.tieTableInfo = tieTableInfo;
    }

    public List<ConversionAlgoInfo> getTieImages() {
        return tieImages;
    }

    public void setTieImages(List<ConversionAlgoInfo> tieImages) {
        this.tieImages = tieImages;
    }

    public List<ExtractSeq> getExtractSeq() {
        return extractSeq;
    }

    public void setExtractSeq(List<ExtractSeq> extractSeq) {
        this.extractSeq = extractSeq;
    }

    /**
     * layoutData is transient, so after a Java serialize and deserialize round trip this returns
     * null even if a list had been set.
     */
    public List<DocTotalRecLayoutDataVO> getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) {
        this.layoutData = layoutData;
    }

    /**
     * pageInfo is transient as well, so a deserialized copy has no page size list.
     */
    public List<ComplexPageInfo> getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(List<ComplexPageInfo> pageInfo) {
        this.pageInfo = pageInfo;
    }

    public List<PageRecResult> getPageRecResults() {
        return pageRecResults;
    }

    public void setPageRecResults(List<PageRecResult> pageRecResults) {
        this.pageRecResults = pageRecResults;
    }

    public Map<String, List<GeneralIEResult.Dict>> getLlmInfo() {
        return llmInfo;
    }

    public void setLlmInfo(Map<String, List<GeneralIEResult.Dict>> llmInfo) {
        this.llmInfo = llmInfo;
    }

    public Map<String, List<Map<String, GeneralIEResult.Dict>>> getLlmTableInfo() {
        return llmTableInfo;
    }

    public void setLlmTableInfo(Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
        this.llmTableInfo = llmTableInfo;
    }

    public List<ExtractSeq> getLlmSeq() {
        return llmSeq;
    }

    public void setLlmSeq(List<ExtractSeq> llmSeq) {
        this.llmSeq = llmSeq;
    }

    /**
     * A newly built object starts with true, but the field is transient and Java deserialization
     * does not run field initializers, so a deserialized copy reports false.
     */
    public boolean getWithCTIEResult() {
        return withCTIEResult;
    }

    public void setWithCTIEResult(boolean withCTIEResult) {
        this.withCTIEResult = withCTIEResult;
    }

    /**
     * Unlike layoutData this list is not transient, so the large-model layout pages are serialized
     * with the object and VLLMComplexRecResultVO with its nested types must stay Serializable.
     */
    public List<VLLMComplexRecResultVO> getLlmLayoutData() {
        return llmLayoutData;
    }

    public void setLlmLayoutData(List<VLLMComplexRecResultVO> llmLayoutData) {
        this.llmLayoutData = llmLayoutData;
    }

    public boolean getIsMultiple() {
        return isMultiple;
    }

    public void setIsMultiple(boolean multiple) {
        isMultiple = multiple;
    }

    public List<MultiplePlanResult> getMultipleResult() {
        return multipleResult;
    }

    public void setMultipleResult(List<MultiplePlanResult> multipleResult) {
        this.multipleResult = multipleResult;
    }
}
