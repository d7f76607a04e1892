/*
 * Base for recognizers: getRecIn opens the file to recognize from the temp-file cache or the
 * attachment service, based on its storage type, and both recognizers shown here call it inside
 * try-with-resources so the returned stream is closed after the request.
 */
package kd.ai.cvp.core.ocr;

import java.io.IOException;
import java.io.InputStream;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.param.ClsRecParams;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

/**
 * 识别基础类
 */
public abstract class AbsRec implements IRecognize {

    /**
     * 获取识别的输入流
     *
     * @param storageType
     * @param path
     * @return
     * @throws IOException
     */
    protected InputStream getRecIn(StorageTypeEnum storageType, String path) throws IOException {
        InputStream in;
        // Only TMP and ATTACHMENT are handled; any other storage type stops recognition with a
        // business exception before any stream is opened.
        switch (storageType) {
            case TMP:
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
                break;
            case ATTACHMENT:
                in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("被识别文件非苍穹文件服务存储，无法获取到文件资源", "AbsRec_0", "ai-cvp-common", new Object[0]));
        }
        // Callers get the stream returned by getZipImageInputStream with the flag true, not the
        // raw stream from storage.
        return OcrControlUtils.getZipImageInputStream(in, true);
    }

    /**
     * 分类识别逻辑
     *
     * @param params {@link ClsRecParams}
     * @return
     */
    protected OcrAlgoDistingshInfo dataNormaRec(ClsRecParams params) {
        return null;
    }

}
