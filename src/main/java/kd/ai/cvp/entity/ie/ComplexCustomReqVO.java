/*
 * Bundles the options of one complex document parsing request: a task id, flags for tables,
 * embedded images and page numbers with headers and footers, the table output style, a version,
 * chunking settings and the pages to extract. The four argument constructors each set a longer run
 * of these fields in the same order, from five arguments up to ten, while the no-argument one
 * leaves them all at their defaults. quicklyParse is set only through its setter. The chunk flag
 * and chunk size are Strings, so whoever reads them does the parsing.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class ComplexCustomReqVO implements Serializable {
    // 批次id
    private String bizTaskId;
    // 是否提取表格
    private boolean extractTable;
    // 是否提取文档中的图片
    private boolean extractImageInDoc;
    // 文档版面分析是否要识别页码和页眉页脚内容
    private boolean docWithSiteAndPageNum;
    // 表格输出样式
    private String tableOutType;
    // 复杂场景版本
    private String version;

    // 长文档是否分片
    private String useChunk;

    // 分片大小
    private String chunkSize;

    // 分片分割符
    private List<String> splitChar;

    /**
     * useChunk is text rather than a boolean, so a flag arrives as a string and the reader decides
     * how to interpret it.
     */
    public String getUseChunk() {
        return useChunk;
    }

    public void setUseChunk(String useChunk) {
        this.useChunk = useChunk;
    }

    /**
     * chunkSize is text as well; a size arrives as a string such as "500" and the reader converts
     * it to a number.
     */
    public String getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(String chunkSize) {
        this.chunkSize = chunkSize;
    }

    public List<String> getSplitChar() {
        return splitChar;
    }

    public void setSplitChar(List<String> splitChar) {
        this.splitChar = splitChar;
    }

    // 需要提取的页码
    private List<Integer> extractPages;

    public List<Integer> getExtractPages() {
        return extractPages;
    }

    public void setExtractPages(List<Integer> extractPages) {
        this.extractPages = extractPages;
    }

    /**
     * Leaves the booleans false and every String and list null, so a caller or mapper fills the
     * fields through setters.
     */
    public ComplexCustomReqVO() {
    }

    /**
     * Five-argument form: version, the chunk settings, splitChar and extractPages stay null, so
     * readers must treat null as not given.
     */
    public ComplexCustomReqVO(String bizTaskId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPageNum, String tableOutType) {
        this.bizTaskId = bizTaskId;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
        this.docWithSiteAndPageNum = docWithSiteAndPageNum;
        this.tableOutType = tableOutType;
    }


    /**
     * Adds version to the five-argument form; the chunk settings and extractPages still stay null.
     */
    public ComplexCustomReqVO(String bizTaskId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPageNum, String tableOutType, String version) {
        this.bizTaskId = bizTaskId;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
        this.docWithSiteAndPageNum = docWithSiteAndPageNum;
        this.tableOutType = tableOutType;
        this.version = version;
    }

    /**
     * Adds useChunk, chunkSize and splitChar; the list is assigned directly, so later edits by the
     * caller to that list show here.
     */
    public ComplexCustomReqVO(String bizTaskId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPageNum, String tableOutType, String version, String useChunk, String chunkSize, List<String> splitChar) {
        this.bizTaskId = bizTaskId;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
        this.docWithSiteAndPageNum = docWithSiteAndPageNum;
        this.tableOutType = tableOutType;
        this.version = version;
        this.useChunk = useChunk;
        this.chunkSize = chunkSize;
        this.splitChar = splitChar;
    }

    /**
     * Full form: sets every field except quicklyParse, which keeps its false start value whichever
     * constructor runs.
     */
    public ComplexCustomReqVO(String bizTaskId, boolean extractTable, boolean extractImageInDoc, boolean docWithSiteAndPageNum, String tableOutType, String version, String useChunk, String chunkSize, List<String> splitChar, List<Integer> extractPages) {
        this.bizTaskId = bizTaskId;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
        this.docWithSiteAndPageNum = docWithSiteAndPageNum;
        this.tableOutType = tableOutType;
        this.version = version;
        this.useChunk = useChunk;
        this.chunkSize = chunkSize;
        this.splitChar = splitChar;
        this.extractPages = extractPages;
    }

    // 是否快速解析
    private boolean quicklyParse = false;
    /**
     * Uses the get prefix, while the other boolean accessors in this class use is; keep that in
     * mind when mapping by accessor name.
     */
    public boolean getQuicklyParse() {
        return quicklyParse;
    }

    public void setQuicklyParse(boolean quicklyParse) {
        this.quicklyParse = quicklyParse;
    }

    public String getBizTaskId() {
        return bizTaskId;
    }

    public void setBizTaskId(String bizTaskId) {
        this.bizTaskId = bizTaskId;
    }

    public boolean isExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public boolean isExtractImageInDoc() {
        return extractImageInDoc;
    }

    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    public boolean isDocWithSiteAndPageNum() {
        return docWithSiteAndPageNum;
    }

    public void setDocWithSiteAndPageNum(boolean docWithSiteAndPageNum) {
        this.docWithSiteAndPageNum = docWithSiteAndPageNum;
    }

    public String getTableOutType() {
        return tableOutType;
    }

    public void setTableOutType(String tableOutType) {
        this.tableOutType = tableOutType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
