/*
 * Carries one box-selection recognition request for information extraction and, after recognition,
 * its result back to the page. fastjson maps the incoming pageNo and request_data keys onto
 * pageNum and requestData. shapeId and data keep their own names in JSON.
 */
package kd.ai.cvp.common;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * @desc: 信息提取框选识别：前端入参 {"shapeId","pageNo","request_data"}，回传时带上识别结果 data
 */
public class IeRecognizeVO implements Serializable {

    private static final long serialVersionUID = 8578612995488680409L;

    private String shapeId; //OCR识别框ID，方便前端画图
    @JSONField(name = "pageNo")
    private int pageNum; //框所在的页码
    @JSONField(name = "request_data")
    private String requestData; //框选区域图片base64
    private String data; //识别结果

    /**
     * The no-argument constructor and the setters let fastjson build this object from request
     * JSON.
     */
    public IeRecognizeVO() {
    }

    /**
     * Sets all four values at once, including the recognition result.
     */
    public IeRecognizeVO(String shapeId, int pageNum, String requestData, String data) {
        this.shapeId = shapeId;
        this.pageNum = pageNum;
        this.requestData = requestData;
        this.data = data;
    }

    public String getShapeId() {
        return shapeId;
    }

    public void setShapeId(String shapeId) {
        this.shapeId = shapeId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
