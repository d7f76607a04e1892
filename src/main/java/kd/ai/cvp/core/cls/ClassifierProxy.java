/*
 * Chooses the classification strategy for a target file by its type and runs it: PDFs are rendered
 * page by page, listed image types are sent directly, and anything else is rejected.
 */
package kd.ai.cvp.core.cls;

import java.util.Arrays;
import java.util.List;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 图片分类代理模块
 * 根据文件类型进行分类
 */
public abstract class ClassifierProxy implements IClassifierExecutor {

    /**
     * pdf 最大转图片页数
     */
    private static final int default_max_cover_page = 500;

    /**
     * 分类器 执行分类策略
     *
     * @param storageType       文件存储类型
     * @param file              需要分类的文件信息
     * @param classifierInfos   分类模版信息
     * @param covertPageMaxSize 最大识别页数
     * @return 输出分类结果
     */
    public static ClsProcessResult execute(StorageTypeEnum storageType, ClsTargetFile file, List<ClsInfo> classifierInfos, int covertPageMaxSize) {
        // A cap of zero or less falls back to 500 pages; the cap only affects PDF rendering.
        if (covertPageMaxSize <= 0) covertPageMaxSize = default_max_cover_page;
        ClassifierProxy proxy;
        // Type matching ignores case, and a null file type matches neither branch, so it ends in
        // the unsupported-type error.
        if ("pdf".equalsIgnoreCase(file.getFileType())) {
            proxy = ClassifierPDFImpl.instance;
        } else if (Arrays.stream(ClsCommon.ViewParam.FILE_IMAGE_TYPE).anyMatch(t -> t.equalsIgnoreCase(file.getFileType()))) {
            proxy = ClassifierImageImpl.instance;
        } else {
            throw new KDBizException(ResManager.loadKDString("该文件类型不支持，请重新上传需要分类的文件", "ClassifierProxy_0", "ai-cvp-common"));
        }
        return proxy.classify(storageType, file, classifierInfos, covertPageMaxSize);
    }

}
