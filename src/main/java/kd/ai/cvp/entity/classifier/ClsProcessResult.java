/*
 * Pairs the images converted for one classification with the algorithm's result for them. Both are
 * fixed at construction and exposed only by getters, and the list is kept by reference, not
 * copied.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.List;

/**
 * 一次分类的输出：转换出的图片文件信息和算法分类结果
 */
public class ClsProcessResult implements Serializable {

    private static final long serialVersionUID = 2287716905381137743L;

    /**
     * 转换出的图片（PDF每页一张，图片文件本身一张）
     */
    private List<ClsFileInfo> clsFileInfos;
    /**
     * 分类结果
     */
    private ClsAlgoResultData clsResult;

    public ClsProcessResult(List<ClsFileInfo> clsFileInfos, ClsAlgoResultData clsResult) {
        this.clsFileInfos = clsFileInfos;
        this.clsResult = clsResult;
    }

    public List<ClsFileInfo> getClsFileInfos() {
        return clsFileInfos;
    }

    public ClsAlgoResultData getClsResult() {
        return clsResult;
    }
}
