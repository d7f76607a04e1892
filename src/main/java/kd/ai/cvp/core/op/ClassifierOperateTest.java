/*
 * Runs a classification test on uploaded attachments and returns full recognition results for
 * display. operate first copies every attachment to temporary storage and repoints each file at
 * its copy. It then runs the inherited run pipeline and recognizes each successful match through
 * the bill dispatcher, pairing the OCR output with the template's table layout. Classification
 * failures are added as separate entries. Everything is returned as one ClsTaskDataVO together
 * with the page infos.
 */
package kd.ai.cvp.core.op;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsRecoginzeData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 结构定义上一个组合识别器对应上传N 条识别任务，
 */
public class ClassifierOperateTest extends ClassifierOperateProxy {


    private static Log LOGGER = LogFactory.getLog(ClassifierOperateTest.class);
    private static final String systemType = "ai-cvp-plugin";

    /**
     * A null list throws here. An empty list passes the copy loop and is then rejected by run as
     * empty.
     */
    public ClsTaskDataVO operate(List<ClsTargetFile> files, long classifierId) {
        if (Objects.isNull(files)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s，分类目标文件为空,请检查附件" +
                            "服务是否正常", "ClassifierOperateTest_0",
                    "ai-cvp-common", new Object[0]), getOperateName()));
        }
        //测试都是先缓存文件

        long st = System.currentTimeMillis() ;
        // Changes the caller's file objects in place: each one ends up with TMP storage and a
        // temp-copy URL. A blank URL aborts the whole call, and files earlier in the list stay
        // converted.
        for (ClsTargetFile file : files) {
            file.setStorageType(StorageTypeEnum.TMP);
            String path = file.getUrl();
            if (StringUtils.isNotBlank(path)) {
                String tempPath = CvpFileServiceUtils.attFile2Temp(path);
                file.setUrl(tempPath);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("%s，分类目标文件为空,请检查附件" +
                                "服务是否正常", "ClassifierOperateTest_0",
                        "ai-cvp-common", new Object[0]), getOperateName()));
            }
        }
        // The elapsed value is computed in milliseconds from st and covers only the temp-copy
        // step.
        LOGGER.info(String.format("组合识别-测试，开始>>>> 分类器ID:%s ,文件信息:%s," +
                        "文件转换耗时：%s秒", classifierId, files.toString(),
                (System.currentTimeMillis() - st)));
        ClsProcessResult cla = run(files, classifierId);
        List<ClsFileInfo> claFileInfos = cla.getClsFileInfos();
        List<ClsAlgoResultData.ClassifierInfo> clsSuccess = cla.getClsResult().getClsSuccess();
        List<ClsRecoginzeData> claRecoginzeDatas = new ArrayList<>(clsSuccess.size());
        clsSuccess.forEach(c -> {
            String imagesId = c.getFileId();
            // The success is linked to its page by image id; get() throws NoSuchElementException
            // when no page matches.
            ClsFileInfo fileInfo = claFileInfos.stream()
                    .filter(f -> imagesId.equals(f.getImageId())).findAny().get();
            String imagePath = fileInfo.getImagePath();
            String ocrId = c.getOcrId();
            String templateNum = c.getTemplateNum();
            // The template is fetched by number through a cached lookup. It supplies the display
            // name and, on success, the layout JSON.
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNum);
            String templateName = template.getString("name");
            // Recognition uses this class's storage type, TMP, which matches the temp copies made
            // at the start.
            OcrAlgoDistingshInfo respData = RecDispatcherService.dispatcherByBill(getStorageType(),
                    templateNum, ocrId, imagePath);
            ClsRecoginzeData claRecoginzeData ;
            if (0 == respData.getErrorCode()) {
                //识别成功
                String infoStr = template.getString("temptageinfo");
                // On success, table definitions are parsed from the template's temptageinfo JSON
                // and returned alongside the OCR result.
                TemplateDistInfo templateDistInfo = JSON.parseObject(infoStr,
                        TemplateDistInfo.class);
                DistinguishPos distPos = templateDistInfo.getDistinguishPos();
                List<Table> tables = distPos.getTable();

                claRecoginzeData = ClsRecoginzeData.SUCCESS(imagesId, c.gettId(), templateNum,
                        templateName, tables, respData.getData().getOcrResult(), respData.getDescription());
            } else {
                //识别失败
                String message = respData.getDescription();
                // A recognition error still reports the template number and name, with the
                // dispatcher's description as the message.
                claRecoginzeData = ClsRecoginzeData.ERROR(imagesId, c.gettId(),
                        templateNum, templateName, message);
            }
            claRecoginzeDatas.add(claRecoginzeData);
        });

        // Classification failures become NO_REC entries holding only the fileId and description.
        // They follow all recognition results, which stay in clsSuccess order.
        List<ClsRecoginzeData> failureData = cla.getClsResult().getClsFailure().stream()
                .map(f -> ClsRecoginzeData.NO_REC(f.getFileId(), f.getDescription()))
                .collect(Collectors.toList());
        claRecoginzeDatas.addAll(failureData);
        ClsTaskDataVO claData = new ClsTaskDataVO(claFileInfos, claRecoginzeDatas);
        return claData;
    }

    public static final ClassifierOperateTest instance = new ClassifierOperateTest();

    @Override
    protected int covertPageMaxSize() {
        return 50;
    }

    @Override
    protected StorageTypeEnum getStorageType() {
        // TMP matches the temporary copies that operate creates before classification.
        return StorageTypeEnum.TMP;
    }

    @Override
    protected String getOperateName() {
        return ResManager.loadKDString("【组合识别-测试服务】", "ClassifierOperateTest_1",
                systemType, new Object[0]);
    }
}
