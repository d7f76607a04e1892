package kd.ai.cvp.core.op;

import java.util.List;

import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;

/**
 * 组合识别操作：用一个组合识别器对一组文件做分类
 */
public interface IClassifierOperate {

    /**
     * 执行分类
     *
     * @param files        需要分类的文件
     * @param classifierId 组合识别器ID
     * @return 转换后的文件与合并后的分类结果
     */
    ClsProcessResult run(List<ClsTargetFile> files, long classifierId);
}
