/*
 * Classifies one file against a published classifier and recognizes it at once through the
 * microservice dispatcher, returning a single ClsMServiceSingleData. operate wraps the file in a
 * one-element list for the inherited run pipeline. It then looks only at the first success entry
 * and the first failure entry, and a failure outcome replaces any success outcome. The getClsInfos
 * override reads the published template pushes from cvp_cls_push_template, so run matches against
 * the published configuration rather than the classifier's own template entries.
 */
package kd.ai.cvp.core.op;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsMServiceSingleData;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ClassifierOperateMService extends ClassifierOperateProxy {


    private static Log LOGGER = LogFactory.getLog(ClassifierOperateMService.class);
    private static final String systemType = "ai-cvp-plugin";

    /**
     * 基于 微服务实现，一个组合识别器对应单识别任务
     *
     * @param classifierId 组合识别器ID
     */
    public ClsMServiceSingleData operate(ClsTargetFile file, long classifierId) {
        // Only a non-null file has its URL checked; a blank URL aborts before any classification
        // runs.
        if (Objects.nonNull(file)) {
            if (StringUtils.isBlank(file.getUrl())) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s，分类目标文件地址为空," +
                                "请检查附件服务是否正常", "ClassifierOperateMService_0",
                        "ai-cvp-common", new Object[0]), getOperateName()));
            }
        }
        // The single file goes through the shared run loop, so run's page limit of 50 applies to
        // the pages produced from it.
        List<ClsTargetFile> files = new ArrayList<ClsTargetFile>(1);
        files.add(file);
        ClsProcessResult cla = run(files, classifierId);
        List<ClsFileInfo> claFileInfos = cla.getClsFileInfos();
        List<ClsAlgoResultData.ClassifierInfo> clsSuccess = cla.getClsResult().getClsSuccess();

        ClsMServiceSingleData singleData = null;
        if (Objects.nonNull(clsSuccess) && clsSuccess.size() > 0) {
            // Only the first success is recognized. Its fileId is matched against the page image
            // ids to find the image path, and get() throws NoSuchElementException if no page
            // matches.
            ClsAlgoResultData.ClassifierInfo c = clsSuccess.get(0);
            String imagesId = c.getFileId();
            ClsFileInfo fileInfo = claFileInfos.stream()
                    .filter(f -> imagesId.equals(f.getImageId())).findAny().get();
            String templateNum = c.getTemplateNum();
            // Recognition uses the matched page's own storage type and image path, together with
            // the template number and OCR id chosen by classification.
            AlgoResultData result = RecDispatcherService.dispatcherByMService(fileInfo.getStoragetype(),
                    templateNum, c.getOcrId(), fileInfo.getImagePath());
            String tId =  c.getTId() ;
            String desc = result.getDescription();
            // Error code 0 produces SUCCESS carrying the recognized data. Any other code produces
            // NO_REC with the code as a string; for example, code 5 becomes "5".
            if (0 == result.getErrorCode()) {
                singleData = ClsMServiceSingleData.SUCCESS(tId, templateNum, desc,
                        result.getData());
            } else {
                singleData = ClsMServiceSingleData.NO_REC(tId, templateNum, desc, String.valueOf(result.getErrorCode()));
            }
        }

        List<ClsAlgoResultData.ClassifierInfo> clsFailures = cla.getClsResult().getClsFailure();
        // This check runs after the success branch, so any failure overwrites a success result:
        // one success plus one failure yields NO_CLS. A blank failure description falls back to
        // the "no template matched" message. With neither list populated, null is returned.
        if (Objects.nonNull(clsFailures) && clsFailures.size() > 0) {
            singleData = ClsMServiceSingleData.NO_CLS(StringUtils
                    .isBlank(clsFailures.get(0).getDescription()) ?
                    ResManager.loadKDString("未匹配到模版信息", "ClassifierOperateMService_1",
                            "ai-cvp-common", new Object[0]) : clsFailures.get(0).getDescription());
        }
        return singleData;

    }


    public static final ClassifierOperateMService instance = new ClassifierOperateMService();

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
        return ResManager.loadKDString("【组合识别-微服务服务】", "ClassifierOperateMService_2",
                systemType, new Object[0]);
    }

    /**
     * Unlike the base lookup, this reads the published push rows for the classifier and never
     * checks classifier_method. No rows raises error code 40006, which asks for the classifier to
     * be republished.
     */
    protected List<ClsInfo> getClsInfos(long classifierId) {
        DynamicObjectCollection ds = QueryServiceHelper.query("cvp_cls_push_template",
                "classifyid,included_template,keyoword", new QFilter[]{
                        new QFilter("classifyid", "=", classifierId)});

        if (Objects.isNull(ds) || ds.size() <= 0) {
            throw new KDBizException(new ErrorCode(String.valueOf(40006),
                    ResManager.loadKDString("当前使用的组合识别器已经被修改，请重新发布后使用。",
                            "ClassifierOperateMService_3", "ai-cvp-common", new Object[0])));
        }

        return ds.stream().map(o -> {
            long tId = o.getLong("included_template");
            // An included_template of 0 means the row links no template, and the whole lookup
            // fails instead of skipping that row.
            if (tId == 0) {
                throw new KDBizException(ResManager.
                        loadKDString("模板不存在，可是使用了非关键词类型识别模式。", "ClassifierOperateMService_4",
                                "ai-cvp-common", new Object[0]));
            }
            DynamicObject t = BusinessDataServiceHelper.loadSingle(tId, "cvp_template");
            String templateNum = t.getString("number");
            String ocrId = t.getString("algoid");
            String keywordStr = o.getString("keyoword");
            String[] keywords;
            if (StringUtils.isNotBlank(keywordStr)) {
                keywords = keywordStr.split(",");
            } else {
                keywords = new String[0];
            }
            // Each ClsInfo is keyed by the template id as a string, and keywords are split by
            // comma as in the base class.
            return new ClsInfo(String.valueOf(tId), ocrId, templateNum, keywords);
        }).collect(Collectors.toList());
    }
}
