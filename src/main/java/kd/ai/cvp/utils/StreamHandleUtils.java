/*
 * Reads the first bytes of a stream as an upper-case hex head string and checks it against the
 * heads that FileTypeValidEnum lists for one or more file extensions, answering with a localized
 * message or a boolean. It also copies, measures and closes streams. For a stored attachment it
 * picks a path by extension. Images are copied to bytes, saved as a new attachment and wrapped in
 * one ClsPicTaskVO. Word files are converted to PDF first. PDFs are split into page images, and
 * each page's cvp_cls_file record becomes one ClsPicTaskVO, with Base64 content only on request.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.cvp.common.Enum.FileTypeValidEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsPicTaskVO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 流处理工具类
 */
public class StreamHandleUtils {

    private static final Log logger = LogFactory.getLog(StreamHandleUtils.class);

    /**
     * Hex head prefix accepted when the allowed types include "bmp"; it is matched with
     * startsWith, so any head beginning with these two bytes passes.
     */
    public static final String bmpStartCode="424D";

    /**
     * close流
     *
     * @param closeable
     */
    public static void closeResource(Closeable closeable) {
        // A null argument is ignored, and an IOException from close is swallowed, so a call in a
        // finally block never adds a second exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                closeable = null;
            }
        }
    }

    /**
     * 字节数组转换为16进制字符串
     *
     * @param src
     * @return
     */
    private static String bytesToHexString(byte[] src) {

        StringBuilder builder = new StringBuilder();

        // Null or empty input yields null rather than an empty string; getTypeResult(byte[])
        // returns "" for empty arrays before reaching here.
        if (src != null && src.length > 0) {

            for (int i = 0; i < src.length; i++) {

                // Masking with 0xFF maps a signed byte to 0..255 first; e.g. byte -1 gives "FF",
                // and byte 5 gives "5", which is padded to "05" below.
                String hv = Integer.toHexString(src[i] & 0xFF).toUpperCase();

                if (hv.length() < 2) {
                    builder.append(0);
                }

                builder.append(hv);
            }
        } else {
            return null;
        }

        return builder.toString();
    }

    /**
     * 文件类型校验
     *
     * @param in       文件流
     * @param typeName 真实文件类型
     * @return 校验失败时的提示信息，校验通过时为空字符串
     * @throws IOException
     */
    public static String validFileType(InputStream in, String typeName) throws IOException {
        // The head is the first four bytes as eight hex characters; it is empty only when the
        // stream was already at its end.
        String result = getTypeResult(in);
        logger.info("流类型：{}", result);
        if (!StringUtils.isEmpty(result)) {
            List<String> suitableTypeByName = FileTypeValidEnum.getSuitableTypeByName(typeName);
            logger.info("图片类型：{}", JSON.toJSONString(suitableTypeByName));
            // When the extension has no listed heads, any readable head passes, so unlisted
            // extensions are not rejected.
            if (!(suitableTypeByName == null || suitableTypeByName.isEmpty())) {
                if (!suitableTypeByName.contains(result)) {
                    return ResManager.loadKDString("文件流格式与文件后缀格式不一致，文件校验失败",
                            "StreamHandleUtils_0", "ai-cvp-common");
                }
            }
            // The empty string signals success, so callers test for emptiness, not null.
            return "";
        }
        return ResManager.loadKDString("文件流格式错误，文件校验失败", "StreamHandleUtils_1", "ai-cvp-common");
    }

    public static String getTypeResult(InputStream in) throws IOException {
        // Reads four bytes and advances the stream past them.
        return getTypeResultByLength(in, 4);
    }

    public static String getTypeResult(byte[] bytes) {
        int len = 4;
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // Shorter arrays are converted whole, e.g. a 2-byte array gives a 4-character head instead
        // of 8.
        if (bytes.length < 4) {
            len = bytes.length;
        }
        byte[] newBytes = Arrays.copyOf(bytes, len);
        return bytesToHexString(newBytes);
    }

    public static String getTypeResultByLength(InputStream in, int headLenth) throws IOException {
        byte[] b = new byte[headLenth];
        // Only end of stream is checked: if fewer than headLenth bytes arrive, the unfilled slots
        // stay zero and show as "00" in the head.
        if (in.read(b) != -1) {
            return bytesToHexString(b);
        } else {
            return "";
        }
    }

    public static boolean validFileTypeInTypes(String streamHead, List<String> types) {
        if (StringUtils.isEmpty(streamHead)) {
            return false;
        }
        if (types == null || types.isEmpty()) {
            return false;
        }
        // Heads of every requested extension are merged into one set, so a single lookup covers
        // all types.
        Set<String> suitableSet = new HashSet<>();
        types.forEach(t -> {
            List<String> suitTypes = FileTypeValidEnum.getSuitableTypeByName(t);
            suitableSet.addAll(suitTypes);
        });
        if(!suitableSet.isEmpty() && suitableSet.contains(streamHead)){
            return true;
        }
        // bmp gets a prefix match in addition to the exact set match.
        if(types.contains("bmp") && streamHead.startsWith(bmpStartCode)){
            return true;
        }
        return false;
    }

    /**
     * 校验文件类型是否在list中
     *
     * @param in
     * @param types
     * @return
     * @throws IOException
     */
    public static boolean validFileTypeInTypes(InputStream in,List<String> types)throws IOException{
        // Consumes the first four bytes of in, so a caller needing the full content must copy it
        // beforehand.
        String result = getTypeResult(in);
        return validFileTypeInTypes(result,types);
    }


    /**
     * 复制输入流
     *
     * @param inputStream
     * @return
     */
    public static byte[] copyStream(InputStream inputStream) {
        // Reads in 1024-byte chunks until end of stream; a null stream yields an empty array.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // 读取输入流数据并写入到输出流
            if (null != inputStream) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
            }
            return outputStream.toByteArray();
        } catch (IOException ie) {
            // On a read failure the partial data is dropped and an empty array is returned instead
            // of an exception.
            logger.error("io exception", ie);
            return new byte[0];
        } finally {
            // The source stream is closed here in every case, so callers must not read it
            // afterwards.
            StreamHandleUtils.closeResource(inputStream);
        }
    }


    public static String getFileTypeWithByteArr(byte[] bytes) throws IOException {
        // The head is read from a separate ByteArrayInputStream, so getFileTypeDetail still
        // receives the full bytes array together with the head.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            String headStr = StreamHandleUtils.getTypeResult(inputStream);
            logger.info("文件头字符串：{}", headStr);
            if (StringUtils.isNotEmpty(headStr)) {
                String type = CvpFileUtils.getFileTypeDetail(headStr, bytes);
                logger.info("文件类型：" + type);
                return type;
            }
            // Reached for an empty array, where no head can be read.
            return null;
        }
    }

    /**
     * 获取流大小
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static long getStreamSize(InputStream in) throws IOException {
        if (in == null) {
            // -1 marks a null stream, so it differs from an empty stream, which gives 0.
            return -1;
        }
        //每次流读取的存储数据
        int perSize = 8192;
        byte[] bs = new byte[perSize];
        // 总数据流大小
        long total = 0;
        int len;
        // The stream is read to its end and is neither closed nor reset; e.g. 20000 bytes arrive
        // as 8192 + 8192 + 3616.
        while ((len = in.read(bs)) != -1) {
            total += len;
        }
        return total;
    }

    /**
     * 获取流图片信息
     *
     * @param realPath
     * @param fileId
     * @param fileType
     * @param fileName
     * @return
     */
    public static List<ClsPicTaskVO> getImageInfosWithBase64(String realPath, String fileId, String fileType, String fileName, boolean picToBase64) {
        logger.error("文件类型：{}", fileType);
        // Lower-casing makes the switch case-insensitive, so "PDF" and "pdf" take the same branch.
        String fileTypeLower = fileType.toLowerCase();
        List<ClsPicTaskVO> clsPicTaskVOS = null;
        // The attachment stream opened from realPath is closed by try-with-resources once the
        // chosen branch finishes.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(realPath)){
            switch (fileTypeLower) {
                case "pdf":
                    clsPicTaskVOS = getPdfPicsByPdfStream(inputStream, fileName, picToBase64);
                    break;
                case "jpg":
                case "jpeg":
                case "png":
                case "bmp":
                    clsPicTaskVOS = getPicsByStream(inputStream, fileId, fileName, picToBase64);
                    break;
                case "doc":
                case "docx":
                    clsPicTaskVOS = getWordPicsByWordStream(inputStream, fileName, picToBase64);
                    break;
                // Any other extension fails with a business exception instead of returning an
                // empty list.
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的文件类型，请核实后再试。", "StreamHandleUtils_2"
                            , "ai-cvp-common"));
            }
        } catch (IOException e) {
            // IO failures are logged and rethrown as a KDBizException, so callers handle one
            // exception type.
            logger.error("io error", e);
            throw new KDBizException(ResManager.loadKDString("获取文件图片信息异常", "StreamHandleUtils_3", "ai-cvp-common"));
        }
        return clsPicTaskVOS;
    }


    /**
     * 获取图片的cls数据
     *
     * @param inputStream
     * @param fileId
     * @param fileName
     * @param toBase64
     * @return
     * @throws IOException
     */
    private static List<ClsPicTaskVO> getPicsByStream(InputStream inputStream, String fileId, String fileName, boolean toBase64) throws IOException {
        List<ClsPicTaskVO> list = new ArrayList<>();
        ClsPicTaskVO clsPicTaskVO;
        ByteArrayInputStream in = null;
        try {
            clsPicTaskVO = new ClsPicTaskVO();
            // copyStream closes inputStream, so only bytes is used from here on.
            byte[] bytes = copyStream(inputStream);
            // Base64 is filled only on request; the picture is saved as a new attachment either
            // way, giving one VO with page number 1.
            if (toBase64) {
                in = new ByteArrayInputStream(bytes);
                String base64 = OcrControlUtils.getImageBase64ByIO(in);
                clsPicTaskVO.setPicBase64(base64);
            }
            clsPicTaskVO.setPageNum(1);
            String imageAttUrl = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, fileName, bytes);
            clsPicTaskVO.setPicUrl(imageAttUrl);
            // Here picFileId is the passed-in fileId, while the PDF path uses the primary key of
            // each cvp_cls_file record.
            clsPicTaskVO.setPicFileId(fileId);
            list.add(clsPicTaskVO);
        } finally {
            StreamHandleUtils.closeResource(in);
        }
        return list;
    }


    /**
     * 获取文件pdf图片列表
     *
     * @param wordStream
     * @param fileName
     * @return
     * @throws IOException
     */
    private static List<ClsPicTaskVO> getWordPicsByWordStream(InputStream wordStream, String fileName, boolean toBase64) throws IOException {
        try {
            // The converted PDF stream is closed after its pages are read, and the outer finally
            // closes the Word stream even when conversion fails.
            try (InputStream inputStream = CommonUtil.convertDoc2PdfByInputStream(wordStream)) {
                return getPdfPicsByPdfStream(inputStream, fileName, toBase64);
            }
        } finally {
            StreamHandleUtils.closeResource(wordStream);
        }
    }


    /**
     * 获取pdf文件内图片，并转换为base64
     *
     * @param pdfStream
     * @return
     */
    private static List<ClsPicTaskVO> getPdfPicsByPdfStream(InputStream pdfStream, String fileName, boolean toBase64) throws IOException {
        List<ClsPicTaskVO> list = new ArrayList<>();
        // The PDF becomes page image records and only their ids come back; an empty id list gives
        // an empty result with no database load.
        List<Long> ids = OcrControlUtils.getImageClsFileIdByPdfInputStream(pdfStream, fileName);
        if (!ids.isEmpty()) {
            // A new cvp_cls_file object is built only to get its entity type for the bulk load by
            // ids.
            DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("cvp_cls_file");
            DynamicObject[] filesArr = BusinessDataServiceHelper.load(ids.toArray(), fileObj.getDynamicObjectType());
            for (DynamicObject picFile : filesArr) {
                ClsPicTaskVO clsPicTaskVO = new ClsPicTaskVO();
                InputStream in = null;
                try {
                    String fileurl = picFile.getString("fileurl");
                    clsPicTaskVO.setPicUrl(fileurl);
                    if (toBase64) {
                        in = FileServiceFactory.getAttachmentFileService().getInputStream(fileurl);
                        clsPicTaskVO.setPicBase64(OcrControlUtils.getImageBase64ByIO(in));
                    }
                    String pageNum = picFile.getString("pagenum");
                    // pagenum is read as a string and parsed to int.
                    clsPicTaskVO.setPageNum(Integer.parseInt(pageNum));
                    Object fileIdObj = picFile.getPkValue();
                    clsPicTaskVO.setPicFileId(fileIdObj.toString());
                    list.add(clsPicTaskVO);
                } finally {
                    StreamHandleUtils.closeResource(in);
                }
            }
        }
        return list;
    }
}
