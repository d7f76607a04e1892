package kd.ai.cvp.core.cls;

import java.util.List;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;

/**
 * 分类执行器：按文件类型把文件转换为图片并请求分类算法
 */
public interface IClassifierExecutor {

    /**
     * 分类
     *
     * @param storageType       文件存储类型
     * @param file              需要分类的文件信息
     * @param classifierInfos   分类模版信息
     * @param covertPageMaxSize 最大识别页数
     * @return 转换后的文件与分类结果
     */
    ClsProcessResult classify(StorageTypeEnum storageType, ClsTargetFile file, List<ClsInfo> classifierInfos, int covertPageMaxSize);
}
