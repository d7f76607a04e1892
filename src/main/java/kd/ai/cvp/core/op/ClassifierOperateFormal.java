/*
 * Records a classification task for a business bill and leaves the processing to the task service
 * instead of classifying here. operate builds one cvp_classifier_task object with status "new" and
 * adds one entry row per target file, each marked as awaiting classification in attachment
 * storage. It saves the task and then triggers ClassifierService.excuteTask; it does not call the
 * inherited run pipeline.
 */
package kd.ai.cvp.core.op;

import java.util.List;
import java.util.Objects;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.task.cls.ClassifierService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 结构定义上一个组合识别器对应上传N 条识别任务，
 */
public class ClassifierOperateFormal extends ClassifierOperateProxy {


    private static final String systemType = "ai-cvp-plugin";

    /**
     * A null list throws. An empty list still saves a task with no file rows. When the method
     * returns normally, the result is always true.
     */
    public boolean operate(List<ClsTargetFile> files, String bussinessBillId, long classifierId) {
        if (Objects.isNull(files)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s，分类目标文件为空", "ClassifierOperateFormal_0",
                    "ai-cvp-common", new Object[0]), getOperateName()));
        }
        DynamicObject clsTask = ORM.create().newDynamicObject("cvp_classifier_task");
        DynamicObjectCollection clsFileInfos = clsTask.getDynamicObjectCollection("cvp_cls_original_info");
        clsTask.set("billid", bussinessBillId);
        clsTask.set("classifierid", classifierId);
        clsTask.set("billstatus", "new");
        files.forEach(f -> {
            DynamicObject clsFileInfo = clsFileInfos.addNew();
            clsFileInfo.set("filename", f.getFileName());
            clsFileInfo.set("filetype", f.getFileType());
            clsFileInfo.set("filepath", f.getUrl());
            clsFileInfo.set("filesize", f.getFileSize());
            // Every row gets attachment storage, whatever storage type the file object carries.
            clsFileInfo.set("storagetype", StorageTypeEnum.ATTACHMENT.getStorageType());
            clsFileInfo.set("clstype", "await");
        });
        // The task is saved before the executor is triggered, so the new record is already stored
        // when execution starts.
        SaveServiceHelper.save(new DynamicObject[]{clsTask});
        ClassifierService.excuteTask();
        return true;
    }

    public static final ClassifierOperateFormal instance = new ClassifierOperateFormal();

    @Override
    protected int covertPageMaxSize() {
        return 50;
    }

    @Override
    protected StorageTypeEnum getStorageType() {
        return StorageTypeEnum.ATTACHMENT;
    }

    @Override
    protected String getOperateName() {
        return ResManager.loadKDString("【组合识别-操作服务】", "ClassifierOperateFormal_1",
                systemType, new Object[0]);
    }
}
