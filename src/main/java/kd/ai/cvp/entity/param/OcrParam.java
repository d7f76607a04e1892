/*
 * Holds one name-value pair for an algorithm GET request's query string. The value is an untyped
 * Object, so any type can be stored.
 */
package kd.ai.cvp.entity.param;

import java.io.Serializable;

/**
 * @desc: 算法 GET 请求的一个查询参数（参数名=值）
 */
public class OcrParam implements Serializable {

    private static final long serialVersionUID = 2864400563080225623L;

    private String kParam; //参数名
    private Object value; //参数值

    public OcrParam() {
    }

    public OcrParam(String kParam, Object value) {
        this.kParam = kParam;
        this.value = value;
    }

    public String getkParam() {
        return kParam;
    }

    public void setkParam(String kParam) {
        this.kParam = kParam;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Accepts any type, including null. clearObject produces the same null state while keeping
     * kParam.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * 清空参数值，参数名保留，以便同一对象在循环中复用
     */
    public void clearObject() {
        this.value = null;
    }
}
