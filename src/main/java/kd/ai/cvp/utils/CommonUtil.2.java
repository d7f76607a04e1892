package kd.ai.cvp.utils;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Common utilities: file validation, page counting for Word, OFD, PDF and Excel files,
 * and duplicate-content checks.
 */
public class CommonUtil {

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * 文件校验
     *
     * @param tempFileId:暂存列表中文件id
     * @param fileName:文件名称
     * @param fileTypeEnum:文件校验类型
     * @param allowTypes:允许上传的文件类型这里，多个用 , 分割
     * @param maxFileSize:文件大小限制
     * @param maxFileNum:文件页数限制
     * @return 页数、文件id与文件类型
     */
    public static AlgoPageNumAndFileIdVO fileValid(String tempFileId, String fileName,
                                                   FileValidTypeEnum fileTypeEnum,
                                                   String allowTypes, long maxFileSize, int maxFileNum) throws Exception {
        if (StringUtils.isEmpty(tempFileId)) {
            throw new KDBizException(BosErrorCode.nullError, ResManager.loadKDString("校验失败，文件不存在，请联系管理员处理。", "CommonUtil_170", "ai-cvp-common"));
        }
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = new AlgoPageNumAndFileIdVO();
        try {
            logger.info("validFileType begin...");
            // 允许的文件类型列表
            List<String> allowTypesList = Arrays.asList(allowTypes.split(","));
            String fileType = "";
            byte[] bytes = null;


            // The stream is read fully into memory and closed here. Later page counting reparses
            // these bytes, so the storage stream is read only once.
            try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempFileId);) {
                if (inputStream == null) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_010", "ai-cvp-common")));
                }
                //读取文件 byte 是为了支持同一个流多次读取
                bytes = StreamHandleUtils.copyStream(inputStream);

                // The file type comes from the content bytes, not from the file name's extension.
                fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                if (fileType == null || StringUtils.isEmpty(fileType)) {
                    throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("获取文件类型异常，请联系管理员检查。", "CommonUtil_011", "ai-cvp-common")));
                }
                // The match is exact and case-sensitive against the comma-separated entries of
                // allowTypes. The entries are not trimmed, so they must carry no spaces and must
                // use the same spelling as the detected type.
                if (!allowTypesList.contains(fileType)) {
                    throw new KDBizException(new ErrorCode("30111", getTypeStr(fileTypeEnum).concat(ResManager.loadKDString("格式不是系统支持的格式，请确认后再试。", "CommonUtil_171", "ai-cvp-common"))));
                }
            }

            int pageNum = -1;
            logger.info("文件类型：" + fileType);
            InputStream secondInpuStream = null;
            try {
                List<String> imageSupportList = Arrays.asList("jpg,jpeg,png,bmp".split(","));
                long begin = System.currentTimeMillis();
                if (imageSupportList.contains(fileType)) {
                    logger.info("上传图片类型文件。");
                    // Images always count as one page, whatever their size.
                    pageNum = 1;
                } else if ("pdf".equals(fileType)) {
                    logger.info("开始自研获取pdf页码数");
                    // PDF pages are counted straight from the byte array, so no extra stream is
                    // opened.
                    pageNum = getPdfPageNumByInputStream(bytes);
                } else if ("ofd".equals(fileType)) {
                    logger.info("开始查询ofd文档的页数");
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    if (StringUtils.isEmpty(fileName)) {
                        throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数异常，文件为空请检查后重试。", "CommonUtil_032", "ai-cvp-common")));
                    }
                    pageNum = getOfdPageNum(secondInpuStream, fileName);

                } else if ("docx,doc,wps".contains(fileType)) {
                    // docx,doc,wps 类型文档的页数及文件id通过 getWordOrOfdPages 获取
                    logger.info("开始查询word文档的页数");
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    if (StringUtils.isEmpty(fileName)) {
                        throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "CommonUtil_032", "ai-cvp-common"));
                    }
                    AlgoPageNumAndFileIdVO wordOrOfdPages = getWordOrOfdPages(secondInpuStream, fileName);
                    pageNum = wordOrOfdPages.getPageNum();
                    // Only the Word branch fills in a file id. For the other types it stays unset
                    // on the result.
                    algoPageNumAndFileIdVO.setFileId(wordOrOfdPages.getFileId());
                } else if ("xls,xlsx".contains(fileType)) {
                    // excel 文件页数使用sheet页数
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    // For Excel, the page count is the sheet count. POI's getNumberOfSheets
                    // includes hidden sheets, and a workbook with no sheets yields 0, which passes
                    // the check below.
                    pageNum = getExcelSheetNum(secondInpuStream);

                } else {
                    throw new KDBizException(ResManager.loadKDString("未知异常，请联系管理员处理。", "CommonUtil_172", "ai-cvp-common"));
                }

                logger.info("记录时间：{}，页数：{}", (System.currentTimeMillis() - begin), pageNum);

                // -1 is the initial value. A negative count from a counting helper is rejected. A
                // count equal to maxFileNum is still accepted.
                if (pageNum < 0) {
                    logger.error("获取pdf页码异常。");
                    throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "CommonUtil_032", "ai-cvp-common"));
                } else if (pageNum > maxFileNum) {
                    throw new KDBizException(ResManager.loadKDString("%1$s页数超出%2$s页,请重新上传。", "CommonUtil_174", "ai-cvp-common", getTypeStr(fileTypeEnum), maxFileNum));
                }
                algoPageNumAndFileIdVO.setPageNum(pageNum);
                algoPageNumAndFileIdVO.setFileType(fileType);
            } finally {
                // The in-memory stream is closed whether counting succeeds or throws. It is still
                // null for image and PDF files.
                StreamHandleUtils.closeResource(secondInpuStream);
            }
        } catch (IOException e) {
            logger.error("io 异常，请查看。", e);
            throw new KDBizException(ResManager.loadKDString("系统io 异常，请联系管理员处理。", "CommonUtil_175", "ai-cvp-common"));
        }
        return algoPageNumAndFileIdVO;
    }

    /**
     * 文件重复性校验，比较两个临时文件内容的哈希值。
     *
     * @param baseTempFileId    基础对比文件id
     * @param compareTempFileId 对比文件id
     */
    public static void md5SumValid(String baseTempFileId, String compareTempFileId) {
        try {
            long beginMd5Valid = System.currentTimeMillis();
            logger.info("文件重复交验开始");
            try (
                    InputStream baseInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, baseTempFileId);
                    InputStream compareInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareTempFileId)
            ) {
                if (baseInputStream == null || compareInputStream == null) {
                    throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_010", "ai-cvp-common"));
                }
                byte[] salt = new byte[16];
                SecureRandom random = new SecureRandom();
                random.nextBytes(salt);

                // Both files are hashed with the same random salt, so equal digests mean equal
                // content. Because the salt is new on every call, a digest cannot be compared with
                // one from another call.
                String baseMD5Str = calculateHash(baseInputStream, salt);
                String compareMD5Str = calculateHash(compareInputStream, salt);
                logger.info("重复性校验结束，耗时：{}", (System.currentTimeMillis() - beginMd5Valid));
                // Identical content is an error here. Different content returns normally without a
                // result.
                if (baseMD5Str.equals(compareMD5Str)) {
                    throw new KDBizException(new ErrorCode("30110", ResManager.loadKDString("两篇文档为同一篇，请上传不同版本的文档进行比对。", "CommonUtil_01", "ai-cvp-common")));
                }
            }
        } catch (IOException e) {
            // Only read failures are mapped to 41008. The duplicate error above is not an
            // IOException, so it passes through unchanged.
            throw new KDBizException(new ErrorCode("41008", ResManager.loadKDString("文件重复性校验失败，请稍后重试。若重复出现，请联系管理员处理。", "CommonUtil_012", "ai-cvp-common")));
        }
    }

    /**
     * 使用流计算内容的hash值
     *
     * @param is   is
     * @param salt salt
     * @return String
     * @throws IOException IOException
     */
    private static String calculateHash(InputStream is, byte[] salt) throws IOException {
        // The whole stream is held in memory before hashing, so memory use grows with file size.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int numBytesRead;
        while ((numBytesRead = is.read(buffer)) != -1) {
            outputStream.write(buffer, 0, numBytesRead);
        }
        outputStream.flush();
        HashFunction hashFunction = Hashing.hmacSha512(salt);
        HashCode hashCode = hashFunction.hashBytes(outputStream.toByteArray());
        return hashCode.toString();
    }

    /**
     * 获取本地临时文件页数与位置
     *
     * @param byteArr  文件内容
     * @param fileName 文件名
     * @param fileType 文件类型
     * @return AlgoPageNumAndFileIdVO
     * @throws Exception Exception
     */
    public static AlgoPageNumAndFileIdVO getFilePageNumAndFilePath(byte[] byteArr, String fileName, String fileType) throws Exception {
        if (StringUtils.isEmpty(fileType)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知文件类型，请核实后再试。", "CommonUtil_201", "ai-cvp-common")));
        } else {
            // 都转为小写
            fileType = fileType.toLowerCase();
        }


        // Unlike fileValid, this method has no allowed-type check, no page limit and no negative
        // check. The computed count is returned as is. fileType is lowercased first, so callers
        // may pass any case.
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = new AlgoPageNumAndFileIdVO();
        InputStream inputStream = null;
        int pageNum = -1;
        try {
            long begin = System.currentTimeMillis();
            if ("jpg,jpeg,png,bmp".contains(fileType)) {
                logger.info("上传图片类型文件。");
                pageNum = 1;
            } else if ("pdf".equalsIgnoreCase(fileType)) {
                logger.info("开始自研获取pdf页码数");
                pageNum = getPdfPageNumByInputStream(byteArr);
            } else if ("ofd".equalsIgnoreCase(fileType)) {
                logger.info("开始查询ofd文档的页数");
                inputStream = new ByteArrayInputStream(byteArr);
                if (StringUtils.isEmpty(fileName)) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数异常，文件为空请检查后重试。", "CommonUtil_032", "ai-cvp-common")));
                }
                pageNum = getOfdPageNum(inputStream, fileName);

            } else if ("doc,docx,wps".contains(fileType)) {
                logger.info("开始查询word文档的页数");
                inputStream = new ByteArrayInputStream(byteArr);
                if (StringUtils.isEmpty(fileName)) {
                    throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "CommonUtil_032", "ai-cvp-common"));
                }
                AlgoPageNumAndFileIdVO wordOrOfdPages = getWordOrOfdPages(inputStream, fileName);
                pageNum = wordOrOfdPages.getPageNum();
                algoPageNumAndFileIdVO.setFileId(wordOrOfdPages.getFileId());
            } else if ("xls,xlsx".contains(fileType)) {
                // excel 文件页数使用sheet页数
                logger.info("开始查询excel文档的页数");
                inputStream = new ByteArrayInputStream(byteArr);
                pageNum = getExcelSheetNum(inputStream);

            } else {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知文件类型，请核实后再试。", "CommonUtil_306", "ai-cvp-common")));
            }
            // Every branch above either sets pageNum or throws, so -1 is never returned from a
            // completed branch.
            logger.info("记录时间：{}，页数：{}", (System.currentTimeMillis() - begin), pageNum);
        } finally {
            StreamHandleUtils.closeResource(inputStream);
        }
        algoPageNumAndFileIdVO.setPageNum(pageNum);
        return algoPageNumAndFileIdVO;
    }

    private static int getExcelSheetNum(InputStream inputStream) {
        // WorkbookFactory detects both the xls and the xlsx format from the stream. Any parsing
        // failure is reported as 40000.
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            int numberOfSheets = workbook.getNumberOfSheets();
            return numberOfSheets;
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("系统异常，获取文件失败", "CommonUtil_307", "ai-cvp-common")));
        } catch (Exception e) {
            logger.error("加载excel文档出错", e);
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("系统异常，获取文件失败", "CommonUtil_307", "ai-cvp-common")));
        }
    }

    /**
     * 查询ofd文档页数，通过统计 Document.xml 中的 ofd:Page 元素获取
     *
     * @param secondInpuStream 压缩流资源
     * @param fileName         文件名
     * @return int — 文档页码数
     */
    private static int getOfdPageNum(InputStream secondInpuStream, String fileName) {
        // 目标描述的文件名
        String targetName = "Document.xml";
        // 页数
        int count = 0;
        try (
                ZipInputStream zis = new ZipInputStream(secondInpuStream);
        ) {
            ZipEntry nextEntry = zis.getNextEntry();
            while (nextEntry != null) {
                // The limit is 50 × 1024 × 1024 = 52428800 bytes. getSize() returns -1 when the
                // entry header has no size, so the running count below enforces the same limit
                // while reading.
                if (nextEntry.getSize() > 52428800) {
                    throw new IOException("File too large");
                }
                String entryName = nextEntry.getName();
                // Only the first entry whose name contains "Document.xml" is read, whatever its
                // folder. The loop breaks after it.
                if (entryName.equals(targetName) || entryName.contains(targetName)) {
                    byte[] resultByteArr = new byte[0];
                    byte[] buffer = new byte[1024];
                    long totalRead = 0;
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        totalRead += len;
                        if (totalRead > 52428800) {
                            throw new IOException("File too large");
                        }
                        byte[] newByte = Arrays.copyOfRange(buffer, 0, len);
                        resultByteArr = ArrayUtils.addAll(resultByteArr, newByte);
                    }
                    String str = new String(resultByteArr, StandardCharsets.UTF_8);
                    // This counts only self-closing ofd:Page tags followed by a space. A Page
                    // element with a separate closing tag is not counted.
                    String regex = "<ofd:Page [^<^>]*/>";
                    Matcher matcher = Pattern.compile(regex).matcher(str);
                    while (matcher.find()) {
                        String group = matcher.group();
                        if (StringUtils.isNotEmpty(group)) {
                            count++;
                        }
                    }
                    break;
                } else {
                    // 获取下一个文件
                    nextEntry = zis.getNextEntry();
                }
            }
        } catch (IOException ie) {
            logger.error("获取页码数异常，io异常", ie);
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("系统异常，获取文件页数异常。", "CommonUtil_022", "ai-cvp-common")));
        }

        logger.info("文件名：{},页码数：{}", fileName, count);
        // An archive without a matching entry, or with no matching tags, ends here with count 0
        // and fails with 30112.
        if (count < 1) {
            throw new KDBizException(new ErrorCode("30112", ResManager.loadKDString("获取文档页数异常，请联系管理员处理。", "CommonUtil_023", "ai-cvp-common")));
        }
        return count;
    }

}
