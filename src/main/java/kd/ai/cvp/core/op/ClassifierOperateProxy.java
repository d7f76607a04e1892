/*
 * Holds the shared classification pipeline that the operate services build on. run loads the
 * classifier's templates once through the overridable getClsInfos. It then passes files one at a
 * time to ClassifierProxy.execute, giving each call the page budget that remains under
 * covertPageMaxSize. It merges the per-file page infos and the success and failure entries into
 * one ClsProcessResult. Subclasses supply the page limit, the storage type and the operation name
 * used in messages.
 */
package kd.ai.cvp.core.op;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.cls.ClassifierProxy;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public abstract class ClassifierOperateProxy implements IClassifierOperate {


    /**
     * 如何识别任务的文件数超过了可执行的最大文件数
     */
    public ClsProcessResult run(List<ClsTargetFile> files, long classifierId) {
        //文件参数为空
        if (Objects.isNull(files) || files.isEmpty()) {
            throw new KDBizException(ResManager.
                    loadKDString("文件参数为空，请重新上传需要分类的文件", "ClassifierOperateProxy_0",
                            "ai-cvp-common", new Object[0]));
        }
        // count adds up the ClsFileInfo entries returned so far. That is pages, not files, and it
        // is the one budget shared by all files in the call.
        int count = 0;

        // 输入文件数超过最大上限值时，只处理上限数量内的文件
        int execSize = Math.min(files.size(), covertPageMaxSize());

        //下面的步骤只处理当前的可执行的文件
        List<ClsInfo> classifierInfos = getClsInfos(classifierId);
        List<ClsFileInfo> converFiles = new ArrayList<>(execSize);

        ClsAlgoResultData rData = new ClsAlgoResultData();

        for (int i = 0; i < execSize; ++i) {
            // Stops early once the page budget is used up and returns what has been collected. For
            // example, with a limit of 50, a first file yielding 50 pages ends the loop even if
            // more files remain.
            if (count >= covertPageMaxSize()) {
                return new ClsProcessResult(converFiles, rData);
            }
            ClsTargetFile f = files.get(i);
            // The remaining budget is what is passed on. For example, if the first file yields 30
            // pages, the second call gets 50 - 30 = 20.
            int covert = covertPageMaxSize() - count;
            ClsProcessResult processResult = ClassifierProxy.execute(f.getStorageType(),
                    f, classifierInfos, covert);
            List<ClsFileInfo> clsFileInfos = processResult.getClsFileInfos();
            converFiles.addAll(clsFileInfos);
            List<ClsAlgoResultData.ClassifierInfo> clsSuccess = processResult.getClsResult().getClsSuccess();
            List<ClsAlgoResultData.ClassifierInfo> clsFailure = processResult.getClsResult().getClsFailure();
            // A null list from a file is skipped. Other lists are appended in file order, so the
            // merged results keep the order of the input.
            if (Objects.nonNull(clsFailure)) {
                rData.getClsFailure().addAll(clsFailure) ;
            }
            if (Objects.nonNull(clsSuccess)) {
                rData.getClsSuccess().addAll(clsSuccess) ;
            }
            count += clsFileInfos.size();
        }

        return new ClsProcessResult(converFiles, rData);
    }


    /**
     * 查询组合识别器关联的子模板
     */
    protected List<ClsInfo> getClsInfos(long classifierId) {
        // Loads the classifier record. Only classifier_method "1" is accepted; the error message
        // names it the keyword mode. Any other value throws.
        DynamicObject clsIngo = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
        String classifierMethod = clsIngo.getString("classifier_method");
        if (!classifierMethod.equalsIgnoreCase("1")) {
            throw new KDBizException(ResManager.loadKDString("仅支持关键词类型识别模式。",
                    "ClassifierOperateProxy_1", "ai-cvp-common", new Object[0]));
        }
        DynamicObjectCollection tInfos = clsIngo.getDynamicObjectCollection("template_infos");
        return tInfos.stream().map(o -> {
            // Each template entry references a template object. Its primary key loads the full
            // cvp_template record, which supplies the number and algoid.
            DynamicObject row = (DynamicObject) o.get("included_template");
            Object tId = row.getPkValue();
            DynamicObject t = BusinessDataServiceHelper.loadSingle(tId, "cvp_template");
            String templateNum = t.getString("number");
            String ocrId = t.getString("algoid");
            String keywordStr = o.getString("keyoword");
            String[] keywords;
            if (StringUtils.isNotBlank(keywordStr)) {
                // A comma list "a,b," yields "a" and "b"; parts are not trimmed.
                keywords = keywordStr.split(",");
            } else {
                keywords = new String[0];
            }
            return new ClsInfo(String.valueOf(tId), ocrId, templateNum, keywords);
        }).collect(Collectors.toList());
    }


    /**
     * run uses this cap twice: to limit how many files are processed and as the total page budget.
     */
    protected abstract int covertPageMaxSize();

    protected abstract StorageTypeEnum getStorageType();


    protected abstract String getOperateName();


}
