package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.entity.tda.att.AttData;
import kd.ai.cvp.entity.tda.att.AttachmentVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * CVP 公用方法
 */
public class CommonUtil {
    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * 单元格值的转换类型
     */
    public static enum TypeTransferEnum {
        ToBase64Str(1),
        ToCommonStr(2);

        int type;

        TypeTransferEnum(int type){
            this.type = type;
        }
    }

    /**
     * 过滤出允许类型的附件，补全默认的key和名称后加入附件集合
     *
     * @param attachments   附件集合
     * @param contractAttVo 合同附件
     * @param allowTypesArr 允许的文件类型
     */
    private static void validAndAdd(List<AttachmentVO> attachments, AttachmentVO contractAttVo, String[] allowTypesArr) {
        // The attachment is changed in place. Only data entries whose fileType string is in
        // allowTypesArr are kept, and entries with a null fileType are dropped. A null or empty
        // data list is left as is. A blank key defaults to "contractAtt" and a blank name defaults
        // to a localized label.
        String contractKeyName = contractAttVo.getKey();
        String contractName = contractAttVo.getName();
        List<AttData> data = contractAttVo.getData();
        if (data != null && !data.isEmpty()) {
            contractAttVo.setData(data.stream().filter((att) -> {
                return att.getFileType() != null && Arrays.asList(allowTypesArr).contains(att.getFileType().toString());
            }).collect(Collectors.toList()));
        }
        contractAttVo.setKey(StringUtils.isEmpty(contractKeyName) ? "contractAtt" : contractKeyName);
        contractAttVo.setName(StringUtils.isEmpty(contractName) ? ResManager.loadKDString("合同模板附件", "CommonUtil_179", "ai-cvp-common", new Object[0]) : contractName);
        attachments.add(contractAttVo);
    }

    /**
     * 判断字符串中是否存在匹配正则的非空内容
     *
     * @param str      字符串
     * @param regexStr 正则表达式
     * @return 是否匹配
     */
    public static boolean validStrByPattern(String str, String regexStr) {
        // An empty regex returns false without compiling a pattern.
        if (StringUtils.isEmpty(regexStr)) {
            return false;
        }
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(str);
        String result = "";
        // Only the last match found is kept, and the result depends on whether that match is
        // non-empty.
        while (matcher.find()) {
            result = matcher.group();
        }
        return !StringUtils.isEmpty(result);
    }

    public static void validAndGetInputPages(Set<Integer> resultSet, String str) throws KDBizException {
        if (StringUtils.isEmpty(str)) {
            logger.error("\u7528\u6237\u8F93\u5165\u4E3A\u7A7A\u3002\u3002\u3002");
            throw new KDBizException(ResManager.loadKDString("\u8F93\u5165\u5185\u5BB9\u4E3A\u7A7A,\u8BF7\u8F93\u5165\u540E\u518D\u8BD5\u3002", "CommonUtil_180", "ai-cvp-common", new Object[0]));
        } else {
            if (str.contains("\uff0c")) {
                str = str.replace('\uff0c', ',');
            }

            // String.split drops trailing empty parts, so "1,2," would pass the blank-part check
            // below. A trailing comma has to be rejected here first.
            if (str.endsWith(",")) {
                throw new KDBizException(getTIPS_BLANK_INPUT());
            } else {
                // The full-width comma has already been replaced, so mixed separators such as
                // "1，3-5" split the same way.
                String[] split = str.split(",");
                List<String> emptyList = Arrays.stream(split).filter((s) -> {
                    return StringUtils.isEmpty(s.trim());
                }).collect(Collectors.toList());
                if (!emptyList.isEmpty()) {
                    throw new KDBizException(getTIPS_BLANK_INPUT());
                } else {
                    // Tokens are trimmed and deduplicated, so " 2" and "2" count once. Pages are
                    // added to the caller's resultSet without clearing it. Set iteration order is
                    // unspecified, so a later bad token may throw after earlier tokens' pages were
                    // already added.
                    Set<String> strings = Arrays.stream(split).map(String::trim).collect(Collectors.toSet());
                    Iterator<String> iterator = strings.iterator();

                    while(iterator.hasNext()) {
                        String st = iterator.next();
                        if (st.contains("-")) {
                            // "1-2-3" gives three parts and is rejected. "3-" and "-3" leave fewer
                            // than two non-blank parts after filtering, so they are rejected
                            // below.
                            String[] split1 = st.split("-");
                            if (split1.length > 2) {
                                throw new KDBizException(getTIPS());
                            }

                            List<String> collect1 = Arrays.stream(split1).filter((s) -> {
                                return !StringUtils.isEmpty(s.trim());
                            }).map(String::trim).collect(Collectors.toList());
                            if (collect1.size() < 2) {
                                throw new KDBizException(getTIPS());
                            }

                            String smallerStr = collect1.get(0);
                            String biggerStr = collect1.get(1);
                            if (!StringUtils.isEmpty(smallerStr) && !StringUtils.isEmpty(biggerStr)) {
                                // At most five digits keeps both ends far below the int limit, so
                                // parseInt cannot overflow here.
                                if (biggerStr.length() <= 5 && smallerStr.length() <= 5) {
                                    int bigInt = Integer.parseInt(biggerStr);
                                    int smallint = Integer.parseInt(smallerStr);
                                    // The end must be strictly greater than the start, so "5-5" is
                                    // rejected; a single page is written as "5". Example: "3-5"
                                    // adds {3, 4, 5}.
                                    if (smallint >= 1 && bigInt > smallint) {
                                        Set<Integer> set = transferToSet(smallint, bigInt);
                                        if (!set.isEmpty()) {
                                            resultSet.addAll(set);
                                        }
                                        continue;
                                    }

                                    throw new KDBizException(getTIPS());
                                }

                                throw new KDBizException(getTIPS_LARGEST_INPUT());
                            }

                            throw new KDBizException(getTIPS());
                        }

                        resultSet.add(Integer.parseInt(st));
                    }

                }
            }
        }
    }

    public static void validAndGetInputPages(Set<Integer> resultSet, String str, int totalPageCount) throws KDBizException {
        if (StringUtils.isEmpty(str)) {
            logger.error("\u7528\u6237\u8F93\u5165\u4E3A\u7A7A\u3002\u3002\u3002");
            throw new KDBizException(ResManager.loadKDString("\u8F93\u5165\u5185\u5BB9\u4E3A\u7A7A,\u8BF7\u8F93\u5165\u540E\u518D\u8BD5\u3002", "CommonUtil_180", "ai-cvp-common", new Object[0]));
        } else {
            if (str.contains("\uff0c")) {
                str = str.replace('\uff0c', ',');
            }

            if (str.endsWith(",")) {
                throw new KDBizException(getTIPS_BLANK_INPUT());
            } else {
                String[] split = str.split(",");
                List<String> emptyList = Arrays.stream(split).filter((s) -> {
                    return StringUtils.isEmpty(s.trim());
                }).collect(Collectors.toList());
                if (!emptyList.isEmpty()) {
                    throw new KDBizException(getTIPS_BLANK_INPUT());
                } else {
                    Set<String> strings = Arrays.stream(split).map(String::trim).collect(Collectors.toSet());
                    Iterator<String> iterator = strings.iterator();

                    while(iterator.hasNext()) {
                        String st = iterator.next();
                        // The L form is checked before the dash form, so "L4" never reaches range
                        // parsing, and "L-3" fails in parseLSyntax. A lowercase "l" is accepted
                        // too.
                        if (st.toUpperCase().startsWith("L")) {
                            Set<Integer> lPages = parseLSyntax(st, totalPageCount);
                            resultSet.addAll(lPages);
                        } else if (st.contains("-")) {
                            String[] split1 = st.split("-");
                            if (split1.length > 2) {
                                throw new KDBizException(getTIPS());
                            }

                            List<String> collect1 = Arrays.stream(split1).filter((s) -> {
                                return !StringUtils.isEmpty(s.trim());
                            }).map(String::trim).collect(Collectors.toList());
                            if (collect1.size() < 2) {
                                throw new KDBizException(getTIPS());
                            }

                            String smallerStr = collect1.get(0);
                            String biggerStr = collect1.get(1);
                            if (!StringUtils.isEmpty(smallerStr) && !StringUtils.isEmpty(biggerStr)) {
                                if (biggerStr.length() <= 5 && smallerStr.length() <= 5) {
                                    int bigInt = Integer.parseInt(biggerStr);
                                    int smallint = Integer.parseInt(smallerStr);
                                    if (smallint >= 1 && bigInt > smallint) {
                                        Set<Integer> set = transferToSet(smallint, bigInt);
                                        if (!set.isEmpty()) {
                                            resultSet.addAll(set);
                                        }
                                        continue;
                                    }

                                    throw new KDBizException(getTIPS());
                                }

                                throw new KDBizException(getTIPS_LARGEST_INPUT());
                            }

                            throw new KDBizException(getTIPS());
                        } else {
                            resultSet.add(Integer.parseInt(st));
                        }
                    }

                }
            }
        }
    }

    /**
     * 解析 Ln 语法，返回文档最后 n 页的页码
     */
    private static Set<Integer> parseLSyntax(String token, int totalPageCount) throws KDBizException {
        // The first character is dropped whatever its case, because the caller matched it
        // case-insensitively.
        String numPart = token.substring(1);
        if (!numPart.isEmpty() && numPart.matches("\\d+")) {
            // "L0" has no leading zero by this rule and is rejected by the n <= 0 check instead.
            if (numPart.length() > 1 && numPart.startsWith("0")) {
                throw new KDBizException(ResManager.loadKDString("L语法格式无效，不允许前导零，请直接输入数字如L4。", "CommonUtil_34", "ai-cvp-common", new Object[0]));
            } else if (numPart.length() > 5) {
                throw new KDBizException(ResManager.loadKDString("输入页码范围过大，请按要求输入。", "CommonUtil_35", "ai-cvp-common", new Object[0]));
            } else {
                int n = Integer.parseInt(numPart);
                if (n <= 0) {
                    throw new KDBizException(ResManager.loadKDString("L语法格式无效，L后数字必须大于0。", "CommonUtil_36", "ai-cvp-common", new Object[0]));
                } else if (totalPageCount <= 0) {
                    throw new KDBizException(ResManager.loadKDString("无法解析L语法，文档总页数未知。", "CommonUtil_37", "ai-cvp-common", new Object[0]));
                } else {
                    // The start is clamped to page 1. For 10 pages, "L4" gives 7..10, and "L20"
                    // gives 1..10 rather than failing.
                    int startPage = Math.max(1, totalPageCount - n + 1);
                    Set<Integer> pages = new TreeSet<>();

                    for(int i = startPage; i <= totalPageCount; ++i) {
                        pages.add(i);
                    }

                    return pages;
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("L语法格式无效，L后必须跟正整数。", "CommonUtil_33", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 
     * @param taskId 任务taskId
     * @param traceId 回调traceId
     */
    public static void setTaskIdAndTraceIdRelation(String taskId,String traceId) {
        //判断是否有许可
        boolean cvprn_License = LicenseUtils.checkBOSGroupLic("PROCVPRN");
        // The license is checked before the version. Nothing is cached for version "1.0" or
        // without the license. The cache key is taskId and the value is traceId.
        String productVersion = LicenseServiceHelper.getProductVersion();
        // 1.0版本不存储
        if("1.0".equalsIgnoreCase(productVersion)) {
            return ;
        }
        if(cvprn_License) {
            IAppCache appCache = AppCache.get("ai-cvp");
            appCache.put(taskId, traceId);
            logger.info("存储任务id:{},countKey:{}",taskId,traceId);
        }
    }

    /**
     * 根据文件id下载文件并上传，返回永久的url
     *
     * @param imageId  图片id
     * @return permanentUrl
     * @throws Exception
     */
    public static String getPermanentUrlByImagePath(String imageId, String fileType, String fileName, String entityNumber) throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<OcrParam> params= new ArrayList<>(2);
        // Backslashes become forward slashes before imageId is sent as the fileId download
        // parameter.
        if(StringUtils.isNotEmpty(imageId)&&imageId.contains("\\")){
            imageId=imageId.replace("\\","/");
        }
        params.add(new OcrParam("fileId",imageId));
        byte[] bytes = OcrHttpClientUtils.httpGetImageUrl("/vrsp/file/download", params);
        // fileName, not imageId, is passed as the stored name, so the upload is named
        // fileName.fileType. imageId is used only to download the bytes.
        return getPermanentUrlByBytes(bytes,fileName,fileType,entityNumber,service);
    }


    /**
     * 把元素放入集合 give elements put the <code>Set</code>
     */
    private static Set<Integer> transferToSet(int smallint, int bigint) throws KDBizException {
        if (smallint >= 1 && bigint >= 1) {
            if (bigint > smallint) {
                Set<Integer> set = new TreeSet<>();

                // The range includes both ends. For (3, 5), i runs 2..4 and adds 3, 4, 5 in
                // ascending TreeSet order.
                for(int i = smallint - 1; i < bigint; ++i) {
                    set.add(i + 1);
                }

                return set;
            }
        }

        throw new KDBizException(ResManager.loadKDString("\u81EA\u5B9A\u4E49\u63D0\u53D6\u8303\u56F4\u65E0\u6548\uff0c\u8BF7\u91CD\u65B0\u8F93\u5165\u3002", "CommonUtil_181", "ai-cvp-common", new Object[0]));
    }

    /**
     * 异步去删除本地临时文件
     * 
     * @param tempFileId
     */
	public static void asyncClearTempFile(String tempFileId) {
		// The method returns before the file is removed, and the removal result is only logged.
		ThreadUtils.get().execute(() -> {
			boolean removeFlag = LocalTempFileCache.remove(tempFileId);
			logger.info("删除临时文件结果：{},文件id:{}", removeFlag, tempFileId);
		});
	}


    /**
     * 传入一张图片的inputsteam 使用指定的获取永久url方法
     * 获取永久地址  image地址
     *
     * @param inputStream
     * @param imageId
     * @return permanentUrl 图片在ImageService永久地址
     */

    public static String getPermanentUrlByImageService(InputStream inputStream, String imageId, String fileType, String entityNumber) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        return getPermanentUrl(inputStream, imageId, fileType, entityNumber, imageFileService);
    }

    public static String getPermanentImageUrlByBytes(byte[] bytes, String imageId, String fileType, String entityNumber) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        // The bytes are wrapped in a stream so the shared getPermanentUrl path can upload them to
        // the image file service.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            return getPermanentUrl(inputStream, imageId, fileType, entityNumber, imageFileService);
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("ai.cvp.file_error", ResManager.loadKDString("文件不存在，请联系管理员检查。", "CommonUtil_008", "ai-cvp-common", new Object[0])));
        }
    }

    public static DynamicObject queryDBForUpdate(String taskId){
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        // Only these fields are loaded, so any field a caller reads or saves on the returned
        // object must be listed here.
        return BusinessDataServiceHelper.loadSingle("cvp_ctie_history","id,taskid,docname,istest,extractimageindoc,tableoutputtype,extractstatus,docwithsiteandpage,progressinfo,callback,callbackresult,layoutdata_tag,pageinfo_tag,modifytime,createtime,chunklist_tag",new QFilter[]{qFilter});
    }

    /**
     * 输入文件字节数组和文件名，返回文件永久地址
     *
     * @param bytes
     * @return
     */
    public static String getPermanentUrlByBytes(byte[] bytes, String imageId, String fileType, String entityNumber, FileService fileService) {
        try(ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            return getPermanentUrl(in, imageId, fileType, entityNumber,fileService);
        }catch (IOException ie){
            throw new KDBizException(new ErrorCode("ai.cvp.ioerror.1001", ResManager.loadKDString("文件获取异常，请联系管理员检查。", "CommonUtil_004", "ai-cvp-common", new Object[0])));
        }
    }

    /**
     * 获取永久地址 image地址
     *
     * @param in
     * @param imageId
     * @return permanentUrl 图片在ImageService永久地址
     */
    public static String getPermanentUrl(InputStream in, String imageId, String fileType, String entityNumber, FileService fileService) {
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();

        //类似 imageId.fileType
        String fullFileName = String.format("%s.%s", imageId, fileType);
        //上传的文件路径 /tenantId/accountId/20200701/cvp_ctie_history/imageId.fileType
        String path = getUploadFileUrl(tenantId, accountId, entityNumber, fullFileName);
        FileItem item = new FileItem(fullFileName, path, in);
        return fileService.upload(item);
    }

    /**
     * 获取上传文件路径
     *
     * @param tenantId
     * @param accountId
     * @param entityNumber
     * @param fileName
     * @return fileUrl
     */
    public static String getUploadFileUrl(String tenantId, String accountId, String entityNumber, String fileName) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. The day
        // folder comes from the server's current date, so the same file uploaded on different days
        // gets different paths.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String day = sf.format(new Date());
        return String.format("/%s/%s/%s/%s/%s", tenantId, accountId, day, entityNumber, fileName);
    }


    /**
     * 获取模板单元格中编码字段对应的位置
     *
     * @param theRow
     * @return cell site
     */
    public static int getCellSiteByField(Row theRow, String fieldCode) {
        Iterator<Cell> iterator = theRow.iterator();
        while (iterator.hasNext()) {
            Cell nextCell = iterator.next();
            // Every cell in the row must be a string or blank cell, since POI's getStringCellValue
            // throws for numeric and other types. Returns -1 when no cell holds fieldCode.
            String cellValue = nextCell.getStringCellValue();
            if (!StringUtils.isEmpty(cellValue)&&cellValue.equals(fieldCode)){
                return nextCell.getColumnIndex();
            }
        }
        return -1;
    }


    /**
     * 按类型对指定单元格的值进行BASE64编码或解码，写入新建的单元格
     *
     * @param theRow:原始行
     * @param col           列
     * @param typeEnum      值的类型
     */
    public static void updateStringCellForOutputExcel(Row theRow, int col, TypeTransferEnum typeEnum) {
        Cell oldCell = theRow.getCell(col);
        if (null==oldCell){
            oldCell = theRow.createCell(col);
        }
        // The old value is read before createCell, because the new cell takes the same column and
        // replaces the old one. A missing cell is created first so an empty row cell still yields
        // a string.
        String oldCellValue = oldCell.getStringCellValue();
        Cell newCell = theRow.createCell(col);
        if (typeEnum == TypeTransferEnum.ToBase64Str) {
            oldCellValue = encodeASBase64(oldCellValue);
        } else if (typeEnum == TypeTransferEnum.ToCommonStr) {
            oldCellValue = decodeBase64Str(oldCellValue);
        }
        newCell.setCellValue(oldCellValue);

    }

    /**
     * 转换为BASE64字符串
     *
     * @param str
     * @return base64Str
     */
    public static String encodeASBase64(String str) {
        // null passes through unchanged. UTF-8 is used in both directions, so decodeBase64Str
        // restores the original text.
        if (null==str){
            return str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getEncoder().encode(str.getBytes(utf8)),utf8);
    }

    /**
     * 解码BASE64字符串
     *
     * @param base64Str
     * @return commonStr
     */
    public static String decodeBase64Str(String base64Str) {
        // Input that is not valid Base64 makes the JDK decoder throw IllegalArgumentException.
        if (null==base64Str){
            return base64Str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getDecoder().decode(base64Str.getBytes(utf8)),utf8);
    }


    /**
     * 清理上传的图片
     *
     * @param path                文件路径
     * @param fileServiceTypeEnum 上传文件的方式
     */
    public static void clearUploadFile(String path, FileServiceTypeEnum fileServiceTypeEnum) {
        FileService service = null;
        // A null or unknown type logs and returns without deleting anything.
        if (fileServiceTypeEnum == FileServiceTypeEnum.IMAGE_FILE_SERVICE) {
            service = FileServiceFactory.getImageFileService();
        } else if (fileServiceTypeEnum == FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE) {
            service = FileServiceFactory.getAttachmentFileService();
        } else {
            logger.error("未知的文件上传方式，无法清理。");
            return;
        }
        // The path is checked for existence before deleting. A delete failure is only logged, so
        // callers never see it.
        if (!StringUtils.isEmpty(path) && service.exists(path)) {
            logger.info("删除上传的源文件。。。");
            try {
                service.delete(path);
            } catch (Exception e) {
                logger.error("删除文件异常，请管理员查看日志",e);
            }
        }

    }

    /**
     * 加密字符串
     *
     * @param str
     * @return 加密后的字符串
     */
    public static String encryptString(String str) {
        // null and empty strings are returned unchanged and are never passed to Encrypters.
        return !StringUtils.isEmpty(str)?Encrypters.encode(str):str;
    }

    /**
     * 解密字符串
     *
     * @param str
     * @return 解密后的字符串
     */
    public static String decodeString(String str) {
        // null and empty strings are returned unchanged and are never passed to Encrypters.
        return !StringUtils.isEmpty(str)?Encrypters.decode(str):str;
    }


    /**
     * @param images  压缩图片的集合
     * @param taskId  任务id
     * @param isTest  是否测试
     * @param isOutUrl  是否返回url
     * 批量压缩图片，并上传图片返回对应的文件id
     * @return
     */
    public static List<String> batchUploadImagesNew(List<ConversionAlgoInfo> images, String taskId, boolean isTest, boolean isOutUrl) throws Exception {
        if (images != null && !images.isEmpty()) {
            // On success the caller gets the same keys returned by getZipFileKeys. Any failure
            // while downloading deletes those zip and temp files before the business error is
            // thrown.
            List<String> zipFileKeys = getZipFileKeys(taskId);
            if (zipFileKeys != null && !zipFileKeys.isEmpty()) {
                try {
                    doDownloadAllFiles(images, zipFileKeys, isTest,isOutUrl,taskId);
                    return zipFileKeys;
                } catch (Exception e) {
                    deleteZipAndTempFile(zipFileKeys);
                    throw new KDBizException(new ErrorCode("41008", ResManager.loadKDString("保存文件失败，请稍后再试，若多次出现请联系管理员处理。", "CommonUtil_100", "ai-cvp-common", new Object[0])));
                }
            } else {
                throw new KDBizException(new ErrorCode("41009", ResManager.loadKDString("获取压缩文件或分片文件失败，请稍后重试。", "CommonUtil_001", "ai-cvp-common", new Object[0])));
            }
        } else {
            logger.error("图片为空。。。");
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("图片为空，请联系管理员检查。", "CommonUtil_002", "ai-cvp-common", new Object[0])));
        }
    }

    /**
     * 获取带当前账套id的地址
     * @param path path
     * @return url
     */
    public static String getAccountUrl(String path){
        return getAccountCookieUrl(path, RequestContext.get().getAccountId());
    }

    /**
     * 按账套id拼接地址，账套id为空时使用当前账套id
     * @param path path
     * @param accountId accountId 账套id
     * @return url
     */
    private static String getAccountCookieUrl(String path,String accountId){
        return getUrlByParams(path, StringUtils.isNotEmpty(accountId)?accountId:RequestContext.get().getAccountId());
    }

}
