package kd.ai.cvp.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.classifier.ClsTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ClsUtils {

    private static Log logger = LogFactory.getLog(ClsUtils.class);
    /**
     * 校验分类模板表格中关键词字段的格式和唯一性。
     * 新关键词只能包含中文、逗号、数字或大小写字母，最多5个，不能互相重复，也不能与其他行的关键词重复；
     * 校验不通过时给出提示并将关键词恢复为旧关键词。
     * 新关键词为空白（非 null）时，将关键词字段设置为空字符串。
     *
     * @param change
     * @param view
     * @return 关键词是否合法
     */
    public static boolean checkKeywords(ChangeData change, IFormView view) {
        String newStr = (String) change.getNewValue();
        String oldStr = (String) change.getOldValue();
        IDataModel model = view.getModel();

        DynamicObjectCollection entryDatas = model.getEntryEntity("template_infos");

        Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5,a-zA-Z0-9]+$");
        int index = change.getRowIndex();
        //校验
        if (StringUtils.isNotBlank(newStr)) {
            boolean status = !pattern.matcher(newStr).find();
            if (status) {
                // index is zero-based, so the message shows index+1 as the row number the user
                // sees.
                view.showTipNotification(String.format(ResManager.loadKDString("模版分类关键字【第%s行】输入数据不合规", "ClsUtils_6", "ai-cvp-common", new Object[0]), index+1));
                model.setValue("keyoword", oldStr, index);
                return false;
            }
            // String.split drops trailing empty strings, so a value made only of commas, such as
            // ",,", yields length 0. That case is handled below by restoring the old value without
            // a tip.
            String[] keywords = newStr.split(",");
            int length = keywords.length;
            if (length == 0) {
                model.setValue("keyoword", oldStr, index);
                return false;
            }
            if (length > 5) {
                view.showTipNotification(String.format(ResManager.loadKDString("模版分类关键字【第%s行】最多支持输入5个关键词", "ClsUtils_7", "ai-cvp-common", new Object[0]), index+1));
                model.setValue("keyoword", oldStr, index);
                return false;
            }
            // A set smaller than the array means a repeat inside this row: "a,b,a" has length 3
            // but a set size of 2.
            Set<String> kset =  Arrays.stream(keywords).collect(Collectors.toSet());
            if (length != kset.size()) {
                model.setValue("keyoword", oldStr, index);
                view.showTipNotification(String.format(ResManager.loadKDString("模版分类关键字【第%s行】关键词重复", "ClsUtils_8", "ai-cvp-common", new Object[0]), index+1));
                return false;
            }
            // kset keeps growing with every other row's keywords. A keyword that appears in two
            // other rows therefore also fails this check, not only one that clashes with the
            // edited row.
            for (int i = 0; i < entryDatas.size(); i++) {
                // The edited row is skipped so that its own stored value is not compared with the
                // new keywords.
                if (i==index) {
                    continue;
                }
                String k = entryDatas.get(i).getString("keyoword");
                if (StringUtils.isNotBlank(k)) {

                    String[] ks =k.split(",");
                    if (Objects.nonNull(ks)) {
                        for (String s : ks) {
                            boolean isAdd = kset.add(s);
                            if (!isAdd) {
                                model.setValue("keyoword", oldStr, index);
                                view.showTipNotification(String.format(ResManager.loadKDString("模版分类关键字【第%s行】关键词重复", "ClsUtils_8", "ai-cvp-common", new Object[0]), index+1));
                                return false;
                            }
                        }
                    }

                }
            }
        } else {
            // A null new value leaves the field untouched, and the method still returns true.
            if (Objects.nonNull(newStr)) {
                model.setValue("keyoword", "", index);
            }
        }
        return true;
    }

    /**
     * 校验分类对应的服务组是否有许可
     * @param longClsId
     */
    public static boolean validLicense(long longClsId) {
        // Only resolves the groups; whether they are licensed is decided by
        // LicenseUtils.checkLicense.
        String[] groups = getLicGroupNumbersByClsId(longClsId);
        return LicenseUtils.checkLicense(groups);

    }

    /**
     * Multi-file check. Pages are summed over all files and one license check is made for the
     * total. The count key uses a hash of the path list in place of a file id.
     */
    public static void validLicense(String[] realPaths , boolean isTest , String taskId , long longClsId) throws Exception{
        if (isTest) {
            logger.info("test task not valid license");
            return;
        } else {
            // Example: taskId "t1", clsId 5 and a path hash of 97 give the key "cls_llm_t1_5_97".
            String countKey = getClsLicenseCountKey(taskId , String.valueOf(longClsId) , String.valueOf(computeHashCode(realPaths)));
            int alllFilePages = 0;
            for (String realPath : realPaths){
                Map<String, Object> map = CommonUtil.validFileUrl(realPath);
                byte[] bytes = (byte[]) map.get("bytes");
                String fileType = (String) map.get("fileType");
                String fileName = (String) map.get("fileName");
                // 根据文件获取页码数
                AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = validFileAndGetPageNum(bytes , fileType , fileName);
                logger.info("文件名称:{},页码数:{},bytes大小：{}", new Object[]{map.get("fileName"), algoPageNumAndFileIdVO.getPageNum(), bytes.length});
                // 计算总页码数
                int pageCount = algoPageNumAndFileIdVO.getPageNum();
                // Negative counts are already rejected inside validFileAndGetPageNum, which lets
                // zero through, so zero is caught here.
                if (pageCount == 0) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("获取文件页码数异常，请联系管理员处理。", "ClsUtils_2", "ai-cvp-common", new Object[0])), new Object[0]);
                }
                alllFilePages += pageCount;
            }

            if (!LicenseUtils.checkLicense(alllFilePages, getLicGroupNumbersByClsId(longClsId), LicenseCountServiceNameEnum.COMBINATION_OCR.getName(), countKey)) {
                throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "ClsUtils_1", "ai-cvp-common", new Object[0]));
            }

        }
    }

    /**
     * XORs (i*17 + hashCode) over all entries, so the order of paths matters. For ["a"] the result
     * is 97; for ["a","a"] it is 97 ^ 114 = 19. An empty array gives 0, and int overflow wraps
     * silently.
     */
    private static int computeHashCode(String[] strings){
        int hashCode = 0;
        for (int i = 0; i < strings.length; i++) {
            hashCode = hashCode ^ (i*17 + strings[i].hashCode());
        }
        return hashCode;
    }

    /**
     * Single-file check. Unlike the array version, it rejects any page count <= 0 and uses the
     * caller's fileId in the count key.
     */
    public static void validLicense(String realPath ,boolean isTest , String taskId , long longClsId , String fileId) throws Exception {
        if (isTest) {
            logger.info("test task not valid license");
        } else {
            Map<String, Object> map = CommonUtil.validFileUrl(realPath);
            byte[] bytes = (byte[]) map.get("bytes");
            String fileType = (String) map.get("fileType");
            String fileName = (String) map.get("fileName");
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = validFileAndGetPageNum(bytes, fileType, fileName);
            int pageNum = algoPageNumAndFileIdVO.getPageNum();
            logger.info("文件名称:{},页码数:{},bytes大小：{}", new Object[]{map.get("fileName"), pageNum, bytes.length});
            if (pageNum <= 0) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("获取文件页码数异常，请联系管理员处理。", "ClsUtils_2", "ai-cvp-common", new Object[0])), new Object[0]);
            } else {

                if (!LicenseUtils.checkLicense(pageNum, getLicGroupNumbersByClsId(longClsId), LicenseCountServiceNameEnum.COMBINATION_OCR.getName(), getClsLicenseCountKey(taskId , String.valueOf(longClsId) , fileId))) {
                    throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "ClsUtils_1", "ai-cvp-common", new Object[0]));
                }
            }
        }
    }



    private static String getClsLicenseCountKey(String taskId, String clsId, String fileId) {
        return String.format("cls_llm_%s_%s_%s", taskId, clsId, fileId);
    }

    /**
     * 许可校验
     * @param pageNum
     * @param clsId
     */
    public static boolean validLicense(int pageNum, long clsId, String serviceName, String countKey) {
        if (pageNum < 1) {
            throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("文件页数异常，请确认后重试。", "ClsUtils_0", "ai-cvp-common", new Object[0])), new Object[0]);
        } else {
            if (!LicenseUtils.checkLicense(pageNum, getLicGroupNumbersByClsId(clsId), serviceName, countKey)) {
                throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "ClsUtils_1", "ai-cvp-common", new Object[0]));
            }
            return true;
        }


    }

    /**
     * clsPk is parsed as a long from its toString(). The consumption result is only logged, never
     * returned.
     */
    public static void ensureLic(boolean reqResult,boolean isTest , Object clsPk , String countkey) {
        if (!isTest) {
            boolean ensureFlag = LicenseUtils.ensureCallNumToAlgo(reqResult, getLicGroupNumbersByClsId(Long.parseLong(clsPk.toString())), countkey, SourceTypeEnum.CLASSIFIER);
            logger.info("ensure result:{}", ensureFlag);
        } else {
            logger.info("test classifier..");
        }
    }

    /**
     * Returns true for tests. Otherwise it returns true only when the classifier's groups have no
     * license of their own, the BOS group "PROCVPRN" is licensed, and ensureLicToAlgo succeeds.
     */
    public static boolean ensureLic(boolean reqResult,boolean isTest , long clsId , String taskId , int pages) {
        if (isTest) {
            return true;
        }
        // Computed outside the try, so an unsupported method or template type still throws to the
        // caller. Exceptions inside the try are logged, and false is returned.
        String[] groupNumbers = getLicGroupNumbersByClsId(clsId);
        int callNum = -1;
        boolean resultFlag = false;
        try {
            boolean hasRDLicense = LicenseUtils.checkHasGroupLicense(groupNumbers);
            if (!hasRDLicense) {
                if (LicenseUtils.checkBOSGroupLic("PROCVPRN")) {
                    resultFlag = LicenseUtils.ensureLicToAlgo(reqResult, pages, RequestContext.get().getTraceId(), taskId, SourceTypeEnum.CLASSIFIER);
                }
            }
        } catch (Exception e) {
            logger.error(String.format("异常核销失败，taskId:%s,callNum:%d,sourceType:%s", taskId, callNum, SourceTypeEnum.CLASSIFIER), e);
        }
        return resultFlag;
    }


    public static void ensureLic(boolean reqResult, boolean isTest, Object clsHisPk, Object clsPk , String fileId) {
        // Builds the same cls_llm_ key shape as the single-file validLicense, with clsHisPk in the
        // task slot. It only matches that check if the same values are passed in.
        String countKey = getClsLicenseCountKey(clsHisPk.toString() , clsPk.toString() , fileId);
        ensureLic(reqResult , isTest , clsPk , countKey);
    }


    /**
     * 获取分类对应的服务组list
     * @return
     */
    public static String[] getLicGroupNumbersByClsNumbers(List<String> clsNumbers) {
        QFilter[] filters = {new QFilter("number", "in", clsNumbers)};
        return getLicGroupNumbers(filters);
    }

    /**
     * Maps classifier rows to license group numbers. Method "1" contributes its included_template
     * id. Method "3" branches on keycode: "preset" contributes tempid, "custom" or "ie" add the
     * AI_CVP_EXT group, and any other keycode or method throws. Template ids are then turned into
     * groups by LicenseUtils. The HashSet removes duplicates, so the order of the returned array
     * is unspecified.
     */
    private static String[] getLicGroupNumbers(QFilter[] filters) {
        String tempformid = String.format("%s.%s", "template_infos", "tempformid");
        String tempid = String.format("%s.%s", "template_infos", "tempid");
        String keycode = String.format("%s.%s", "template_infos", "keycode");
        String included_template = String.format("%s.%s", "template_infos", "included_template");
        // Entry fields are selected with a "template_infos." prefix and read back from each row
        // under that same dotted name.
        String selectFields = String.format("%s,%s,%s,%s,%s", "classifier_method", included_template, tempformid, tempid, keycode);
        DynamicObjectCollection col = QueryServiceHelper.query("cvp_cls_info", selectFields, filters);
        Set<String> licGroups = new HashSet<>();
        Set<Long> tempIds = new HashSet<>();
        Iterator<DynamicObject> iterator = col.iterator();

        while(iterator.hasNext()) {
            DynamicObject dyn = iterator.next();
            String classifierMethod = dyn.getString("classifier_method");
            if (classifierMethod.equalsIgnoreCase("1")) {
                tempIds.add(dyn.getLong(included_template));
            } else {
                String tempType;
                if (classifierMethod.equalsIgnoreCase("3")) {
                    tempType = dyn.getString(keycode);
                    // Rows with an empty keycode contribute nothing rather than failing.
                    if (!StringUtils.isNotEmpty(tempType)) {
                        continue;
                    }

                    switch(tempType) {
                        case "preset":
                            tempIds.add(dyn.getLong(tempid));
                            break;
                        case "custom":
                        case "ie":
                            licGroups.add("AI_CVP_EXT");
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("不支持的模板类型:", "ClsUtils_3", "ai-cvp-common", new Object[0]) + tempType);
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("不支持的分类方法:", "ClsUtils_4", "ai-cvp-common", new Object[0]) + classifierMethod);
                }
            }
        }

        Set<String> presetGroups = LicenseUtils.getLicGroupsByTemplates(tempIds.toArray(new Long[0]));
        licGroups.addAll(presetGroups);
        return licGroups.toArray(new String[0]);
    }
    /**
     * 获取分类对应的服务组list
     * @param longClsId
     * @return
     */
    public static String[] getLicGroupNumbersByClsId(long longClsId) {
        QFilter[] filters = {new QFilter("id", "=", longClsId)};
        return getLicGroupNumbers(filters);
    }
    /**
     * Only a negative page count throws here; zero is returned as is, and callers check it
     * themselves.
     */
    public static AlgoPageNumAndFileIdVO validFileAndGetPageNum(byte[] bytes, String fileType, String fileName) throws Exception{
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.getFilePageNumAndFilePath(bytes, fileName, fileType);
        int pageNum = algoPageNumAndFileIdVO.getPageNum();
        if (pageNum < 0) {
            throw new KDBizException(ResManager.loadKDString("系统异常，获取pdf页码异常。", "ClsUtils_5", "ai-cvp-common", new Object[0]));
        } else {
            return algoPageNumAndFileIdVO;
        }
    }

    /**
     * For each template row that has both tempid and keycode, it looks up the template and writes
     * its type name into temptypename. If the entry has no rows, nothing runs, and the operation
     * column's visibility is left unchanged.
     */
    public static void initDescData(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows =  model.getEntryEntity("template_infos");
        if (Objects.nonNull(rows) && !rows.isEmpty()) {

            for (int i = 0; i < rows.size(); i++) {
                DynamicObject rowObj = (DynamicObject) rows.get(i);

                DynamicObject row = (DynamicObject)rowObj.get("included_template");
                String tempid = rowObj.getString("tempid");

                String keyCode = rowObj.getString("keycode");
                if (StringUtils.isNotEmpty(tempid) && StringUtils.isNotEmpty(keyCode)) {
                    DynamicObject obj = CommonUtil.getReturnObjInfo(tempid , keyCode);
                    if (obj != null) {
                        String templateName =CommonUtil.getTemplateType(obj , keyCode);
                        view.getModel().setValue("temptypename" , templateName, i);
                    }

                }
                Object classifier_method = model.getValue("classifier_method");
                if (classifier_method != null) {
                    String classifierMethod = classifier_method.toString();
                    // The column is shown for every classifier method except KEY_WORDS and
                    // PICTURE. The header value is read on each row, but the outcome is the same
                    // every time.
                    if (!ClsTypeEnum.KEY_WORDS.getType().equals(classifierMethod) && !ClsTypeEnum.PICTURE.getType().equals(classifierMethod)) {

                        view.setVisible(true , new String[]{"operationcolumnap"});
                    } else {
                        view.setVisible(false , new String[]{"operationcolumnap"});
                    }
                }
            }

        }
    }



    /**
     * Replaces the cvp_cls_push_template records of this classifier with one new record per
     * template row, copying included_template and keyoword. With no template rows, existing
     * records are kept and true is returned.
     */
    public static boolean complete(DynamicObject cls) {
        cls.getString("status");
        Object billPk = cls.getPkValue();
        boolean exists = QueryServiceHelper.exists("cvp_cls_push_template", new QFilter[]{new QFilter("classifyid", "=", billPk)});
        DynamicObjectCollection templates = cls.getDynamicObjectCollection("template_infos");
        if (templates != null && templates.size() > 0) {
            if (exists) {
                int delNum = DeleteServiceHelper.delete("cvp_cls_push_template", new QFilter[]{new QFilter("classifyid", "=", billPk)});
                // If records existed but none were deleted, it stops before saving and returns
                // false, so no duplicate set is created.
                if (delNum <= 0) {
                    return false;
                }
            }
            DynamicObject[] ds = new DynamicObject[templates.size()];
            for (int i = 0; i < templates.size(); i++) {
                DynamicObject t = templates.get(i);
                DynamicObject dataEntity = ORM.create().newDynamicObject("cvp_cls_push_template");
                dataEntity.set("classifyid", billPk);
                dataEntity.set("included_template", t.get("included_template"));
                dataEntity.set("keyoword", t.get("keyoword"));
                ds[i] = dataEntity;
            }
            SaveServiceHelper.save(ds);
        }

        return true;
    }
}
