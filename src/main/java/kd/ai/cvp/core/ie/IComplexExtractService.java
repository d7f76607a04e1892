/*
 * Abstract holder for a complex extraction request. It keeps the image root path, the request
 * parameters, the callback map and the caller tag behind plain accessors, and subclasses implement
 * createComplexExtractTaskForCls to create the task and return its result as a string.
 */
package kd.ai.cvp.core.ie;

import java.util.Map;

import kd.ai.cvp.entity.ie.ComplexCustomReqVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 复杂抽取相关接口类
 */
public abstract class IComplexExtractService {

    /**
     * Log entries are written under ComplexExtractService's logger name, and this logger is shared
     * with subclasses.
     */
    protected static final Log logger = LogFactory.getLog(ComplexExtractService.class);

    // 图片根路径
    protected String realPath;
    // 复杂请求参数
    protected ComplexCustomReqVO reqVO;
    // 异步回调对象
    protected Map<String, String> callbackMap;
    // 算法调用来源
    protected String callFrom;


    // 创建复杂信息提取任务
    public abstract String createComplexExtractTaskForCls();


    public String getRealPath() {
        return this.realPath;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public ComplexCustomReqVO getReqVO() {
        return this.reqVO;
    }

    public void setReqVO(ComplexCustomReqVO reqVO) {
        this.reqVO = reqVO;
    }

    public Map<String, String> getCallbackMap() {
        return this.callbackMap;
    }

    public void setCallbackMap(Map<String, String> callbackMap) {
        this.callbackMap = callbackMap;
    }

    public String getCallFrom() {
        return this.callFrom;
    }

    public void setCallFrom(String callFrom) {
        this.callFrom = callFrom;
    }
}
