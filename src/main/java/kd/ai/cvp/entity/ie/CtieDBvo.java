/*
 * Holds the state of one extraction task: a numeric task id, document name and path, request
 * options like those of ComplexExtractVO, a status and progress text, callback data and result,
 * layout and page text, and a page count. Every field has a getter and setter, and no method
 * checks or links one field against another.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Map;

public class CtieDBvo implements Serializable {

    /**
     * Primitive long, so an unset id reads as 0 rather than null and cannot be told apart from a
     * real id of 0.
     */
    private long taskId;

    private String docName;


    private String docPath;

    /**
     * The only field here with a non-default start value: it stays true until setReqModel(false)
     * is called.
     */
    private boolean reqModel=true;

    private String status;

    private String progressInfo;

    /**
     * String-to-String map, stored and returned by reference, so changes made through either side
     * are visible to both.
     */
    private Map<String,String> callbackInfo;

    private String callbackResult;

    private String layoutData;

    private String pageInfo;

    /**
     * Primitive int, so it reads 0 both before it is set and for a document counted as having no
     * pages.
     */
    private int pageCount;

    /**
     * Named tableOutputType here but tableOutType in ComplexExtractVO and ComplexCustomReqVO, so
     * copying values between them needs explicit mapping.
     */
    private String tableOutputType;

    private boolean extractTable;

    private boolean extractImageInDoc;

    /**
     * Matches docWithSiteAndPage in ComplexExtractVO and docWithSiteAndPageNum in
     * ComplexCustomReqVO.
     */
    private boolean docWithSiteAndPage;

    private String version;



    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocPath() {
        return docPath;
    }

    public void setDocPath(String docPath) {
        this.docPath = docPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
    }

    public Map<String, String> getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(Map<String, String> callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getCallbackResult() {
        return callbackResult;
    }

    public void setCallbackResult(String callbackResult) {
        this.callbackResult = callbackResult;
    }

    public String getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(String layoutData) {
        this.layoutData = layoutData;
    }

    public String getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(String pageInfo) {
        this.pageInfo = pageInfo;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getTableOutputType() {
        return tableOutputType;
    }

    public void setTableOutputType(String tableOutputType) {
        this.tableOutputType = tableOutputType;
    }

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

    public boolean getDocWithSiteAndPage() {
        return docWithSiteAndPage;
    }

    public void setDocWithSiteAndPage(boolean docWithSiteAndPage) {
        this.docWithSiteAndPage = docWithSiteAndPage;
    }

    /**
     * This boolean uses the is prefix, while the other booleans in this class use get.
     */
    public boolean isReqModel() {
        return reqModel;
    }

    public void setReqModel(boolean reqModel) {
        this.reqModel = reqModel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
