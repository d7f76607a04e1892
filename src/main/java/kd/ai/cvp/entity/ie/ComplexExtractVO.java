/*
 * Describes one open API request for complex extraction: a file path on the platform, table and
 * image flags, the table output style, a page flag, a version and a quick-parse flag. @ApiModel
 * and @ApiParam annotate the class and most fields for the platform's open API; docWithSiteAndPage
 * and version have no @ApiParam.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ComplexExtractVO implements Serializable {

    @ApiParam("苍穹文件路径")
    private String fileUrl;

    @ApiParam("是否提取文档中表格")
    private boolean extractTable;

    @ApiParam("是否提取文档中图片")
    private boolean extractImageInDoc;

    @ApiParam("表格提取后表格输出的样式")
    private String tableOutType;

    /**
     * Counterpart of docWithSiteAndPageNum in ComplexCustomReqVO under a shorter name, so copying
     * between the two needs an explicit mapping.
     */
    private boolean docWithSiteAndPage;

    private String version;

    /**
     * Starts false in every new instance, the same value the other booleans have by default; the
     * initialiser only makes it explicit.
     */
    @ApiParam("是否快速解析文本")
    private boolean quicklyParse = false;

    public boolean getQuicklyParse() {
        return quicklyParse;
    }

    public void setQuicklyParse(boolean quicklyParse) {
        this.quicklyParse = quicklyParse;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * Every boolean accessor in this class uses the get prefix, not is.
     */
    public boolean getExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public boolean getExtractImageInDoc() {
        return extractImageInDoc;
    }

    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    public String getTableOutType() {
        return tableOutType;
    }

    public void setTableOutType(String tableOutType) {
        this.tableOutType = tableOutType;
    }

    public boolean getDocWithSiteAndPage() {
        return docWithSiteAndPage;
    }

    public void setDocWithSiteAndPage(boolean docWithSiteAndPage) {
        this.docWithSiteAndPage = docWithSiteAndPage;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
