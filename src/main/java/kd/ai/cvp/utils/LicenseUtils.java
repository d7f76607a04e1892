/*
 * Decides whether the current tenant may use the visual recognition service, and tracks how much
 * of its traffic quota is reserved and consumed. Each check tries license groups first, then the
 * PROCVPRN traffic package, then the older PROCVPR/PROCVPD groups or product version "1.0". Under
 * PROCVPRN, checkDosageLicense queries a remote counting service for used pages and, under a
 * per-tenant distributed lock, adds the call to a reserved total in the app cache. It also stores
 * the call's own amount under countKey. The ensure* methods must run after a successful check:
 * they report the real call count to the counting service and subtract the countKey amount from
 * the reserved total.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.LicenseTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseApiInfoVO;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.ai.cvp.entity.license.LicenseStatisticsVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class LicenseUtils {
    private LicenseUtils() {
    }

    private static Log logger = LogFactory.getLog(LicenseUtils.class);
    /**
     * Keys of the map that prepareParam fills and checkDosageLicense reads back; if either key is
     * missing, both values stay -1 and the request is refused.
     */
    private static final String TOTALNUMBER = "totalNumber";
    private static final String USEDNUM = "usedNum";
    /**
     * Used both as the AppCache region and as the resource app of some messages, so every
     * reserved-total and per-call entry below lives in the same cache region.
     */
    private static final String APPNAME = "ai-cvp";
    // 无权限错误码
    private static final int NO_AUTHORITY = 40001;

    /* 功能：判断所有新许可组/老许可组R和R+N 及N的许可是否有效
     * @return boolean 真-有许可，假：无任何RN许可
     */
    public static boolean checkLicenseForUI(IFormView view, IFormPlugin plugin, String[] groupNumbers) {
        // 新许可校验 - ERP 标准版许可
        if (checkLicenseByGroups(groupNumbers, true)) {
            // Any one of the given groups is enough here (checkAny true), unlike
            // checkLicense(String[]), which requires every group.
            return true;
        }
        // 新许可校验 - ERP 流量包许可
        if (checkBOSGroupLic("PROCVPRN")) {
            return true;
        }
        // 老许可校验
        if (checkBefore8LicenseD()) {
            // This path accepts PROCVPD or product version "1.0" regardless of tenant type, unlike
            // checkBefore8License, which picks PROCVPD or PROCVPR from getPubTenantType.
            return true;
        }
        // 无权限提示
        String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common");
        String errorMsg = String.format("traceid:%s,errorCode:%s,errorMsg:%s", RequestContext.get().getTraceId(), NO_AUTHORITY, message);
        logger.error("视觉识别服务许可，操作请求信息: " + errorMsg);
        // 弹窗提示
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("license_callback", plugin);
        view.showConfirm(message, MessageBoxOptions.None, callBackListener);
        return false;
    }

    /**
     * 场景：同时校验N及N+R的许可。 同时校验许可和用量
     *
     * @param view
     * @return true：有效，false：无效
     */

    @Deprecated
    public static boolean checkLicenseAndDosage(IFormView view) {
        // Starts true so that a tenant holding the older R or R+N license passes with no usage
        // check at all; only a PROCVPRN-only tenant reaches checkLicenseDosage.
        boolean hasDosageLicense = true;
        // 校验是否有R/R+N的许可
        boolean hasRDLicense = checkHasRDLicense();
        if (!hasRDLicense) {
            // 校验是否有N的许可
            boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
            if (cvprnLicense) {
                logger.info("许可流量版校验用量。。");
                // checkLicenseDosage only shows tips and reserves nothing, so no ensure* call is
                // needed after this check.
                hasDosageLicense = checkLicenseDosage(view);
            } else {
                // 无权限提示
                String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common");
                String errorMsg = String.format("traceid:%s,errorCode:%s,errorMsg:%s", RequestContext.get().getTraceId(), NO_AUTHORITY, message);
                logger.error("视觉识别服务许可，操作请求信息: " + errorMsg);
                // 弹窗提示
                view.showTipNotification(message);
                // The assignment inside the return has no further effect; the method simply
                // returns false after the tip is shown.
                return hasDosageLicense = false;
            }
        }
        return hasDosageLicense;
    }

    public static boolean checkLicenseAndDosage(IFormView view, String[] groupNumbers) {
        // Same flow as the deprecated overload, except the first step accepts any one of
        // groupNumbers before falling back to the older licenses via checkHasAnyGroupLicense.
        boolean hasDosageLicense = true;
        // 校验是否有R/R+N的许可
        boolean hasRDLicense = checkHasAnyGroupLicense(groupNumbers);
        if (!hasRDLicense) {
            // 校验是否有N的许可
            boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
            if (cvprnLicense) {
                logger.info("许可流量版校验用量。。");
                hasDosageLicense = checkLicenseDosage(view);
            } else {
                // 无权限提示
                String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common");
                String errorMsg = String.format("traceid:%s,errorCode:%s,errorMsg:%s", RequestContext.get().getTraceId(), NO_AUTHORITY, message);
                logger.error("视觉识别服务许可，操作请求信息: " + errorMsg);
                // 弹窗提示
                view.showTipNotification(message);
                return hasDosageLicense = false;
            }
        }
        return hasDosageLicense;
    }

    /**
     * 校验许可情况
     *
     * @return true：有效，false：无效
     */
    @Deprecated
    public static boolean checkPureLicense() {
        // 校验是否有R/R+N的许可
        boolean hasRDLicense = checkHasRDLicense();
        // Only the presence of a license is checked; no usage query or reservation happens on any
        // path.
        if (!hasRDLicense) {
            // 校验是否有N的许可
            hasRDLicense = checkBOSGroupLic("PROCVPRN");
        }
        return hasRDLicense;
    }

    /**
     * Every group must be licensed (checkHasGroupLicense uses all-mode), or an older license must
     * be held; otherwise PROCVPRN presence alone is enough.
     */
    public static boolean checkPureLicense(String[] gourpNumbers) {
        // 校验是否有R/R+N的许可
        boolean hasRDLicense = checkHasGroupLicense(gourpNumbers);
        if (!hasRDLicense) {
            // 校验是否有N的许可
            hasRDLicense = checkBOSGroupLic("PROCVPRN");
        }
        return hasRDLicense;
    }

    /**
     * 校验许可分组及模板对应许可分组的许可情况，新许可无效时再校验流量包许可和老许可。
     *
     * @return true：有效，false：无效
     */
    public static boolean checkLicense(String[] groupNumbers, String[] templateNumbers) {
        // Null arrays become empty. With no groups and no templates the set is empty, and an empty
        // group list passes checkLicenseByGroups immediately because no group can fail.
        if (groupNumbers == null) {
            groupNumbers = new String[]{};
        }
        if (templateNumbers == null) {
            templateNumbers = new String[]{};
        }
        // The set merges explicit groups with template-derived ones and drops duplicates. For
        // example, ["AI_CVP_LIC"] plus one valid non-common template still yields only AI_CVP_LIC.
        Set<String> groups = new HashSet<>(Arrays.asList(groupNumbers));
        groups.addAll(getLicGroupsByTemplates(templateNumbers));
        return checkLicense(groups.toArray(new String[]{}));
    }

    public static boolean checkLicense(String[] groupNumbers) {
        // A null array becomes empty, which makes the all-groups check below return true.
        if (groupNumbers == null) {
            groupNumbers = new String[]{};
        }
        // 新许可校验
        if (checkLicenseByGroups(groupNumbers)) {
            return true;
        }
        // ERP 流量包许可校验
        if (checkBOSGroupLic("PROCVPRN")) {
            return true;
        }
        // 老许可校验
        return checkBefore8License();
    }

    public static boolean checkBefore8License() {
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        logger.info("checkBefore8License pubTenantType:" + pubTenantType);
        // Boolean.parseBoolean is true only for "true" in any case. A null or any other value
        // therefore checks PROCVPR, and "true" checks PROCVPD.
        if (Boolean.parseBoolean(pubTenantType)) {
            if (checkBOSGroupLic("PROCVPD")) {
                return true;
            }
        } else {
            if (checkBOSGroupLic("PROCVPR")) {
                return true;
            }
        }
        //产品版本是否为1.0
        String productVersion = LicenseServiceHelper.getProductVersion();
        // Product version "1.0" passes without any group; a null version fails because
        // equalsIgnoreCase(null) is false.
        return "1.0".equalsIgnoreCase(productVersion);
    }

    // 老许可PROCVPD校验
    public static boolean checkBefore8LicenseD() {
        // 校验老许可PROCVPD
        if (checkBOSGroupLic("PROCVPD")) {
            return true;
        }
        //产品版本是否为1.0
        String productVersion = LicenseServiceHelper.getProductVersion();
        return "1.0".equalsIgnoreCase(productVersion);
    }

    // 老许可R并且N。
    private static boolean checkBefore8LicenseAll() {
        // 校验老许可-标准版R
        boolean cvprLicense = checkBOSGroupLic("PROCVPR");
        // 校验老许可-流量版N
        boolean cvpdLicense = checkBOSGroupLic("PROCVPD");
        // Both PROCVPR and PROCVPD must be held; either one alone fails unless the version is
        // "1.0". Both lookups always run, and each may trigger the trial query in
        // checkBOSGroupLic.
        if (cvpdLicense && cvprLicense) {
            return true;
        }
        //产品版本是否为1.0
        String productVersion = LicenseServiceHelper.getProductVersion();
        return "1.0".equalsIgnoreCase(productVersion);
    }

    public static Set<String> getLicGroupsByTemplates(String[] templateNumbers) {
        // Null or empty input returns an empty set without touching the data layer.
        if (ArrayUtils.isEmpty(templateNumbers)) {
            return new HashSet<>(0);
        }
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", templateNumbers)};
        // Template numbers that match no cvp_template row simply contribute no group.
        Map<Object, DynamicObject> col = BusinessDataServiceHelper.loadFromCache("cvp_template", "number,description,isvalid", filters);
        return getLicGroups(col);
    }

    public static Set<String> getLicGroupsByTemplates(Long[] templateIds) {
        if (ArrayUtils.isEmpty(templateIds)) {
            return new HashSet<>(0);
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", templateIds)};
        // Same lookup as the number-based overload, but matching rows by id.
        Map<Object, DynamicObject> col = BusinessDataServiceHelper.loadFromCache("cvp_template", "number,description,isvalid", filters);
        return getLicGroups(col);
    }

    /**
     * Adds exactly one group per loaded row. An invalid template maps to AI_CVP_EXT whatever its
     * number; a valid one in the configured common list maps to AI_CVP_COM; any other valid one
     * maps to AI_CVP_LIC.
     */
    private static Set<String> getLicGroups(Map<Object, DynamicObject> col) {
        Set<String> licGroupNumbers = new HashSet<>();
        for (DynamicObject dyn : col.values()) {
            if (!dyn.getBoolean("isvalid")) {
                licGroupNumbers.add("AI_CVP_EXT");
                continue;
            }
            String tempNumber = dyn.getString("number");
            if (isCommonTemplate(tempNumber)) {
                licGroupNumbers.add("AI_CVP_COM");
                continue;
            }
            licGroupNumbers.add("AI_CVP_LIC");
        }
        return licGroupNumbers;
    }

    public static String getGroupByTemplate(String templateNumber) {
        Set<String> licGroupNumber = getLicGroupsByTemplates(new String[]{templateNumber});
        // Because getLicGroups adds one group per row, an empty set means no template row matched
        // this number.
        if (licGroupNumber.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("未发现模板%s，或者没有对应的许可分组", "LicenseUtils_20", "ai-cvp-common", new Object[0]), templateNumber));
        }
        // A single matching row gives a one-element set, so the iterator returns that row's group.
        return licGroupNumber.iterator().next();
    }

    /**
     * 是否为通用版本
     *
     * @param templateNumber
     * @return
     */
    private static boolean isCommonTemplate(String templateNumber) {
        // Matching is case-insensitive; a null templateNumber never matches, because
        // equalsIgnoreCase(null) is false.
        String[] commonTemps = CvpConfig.current().getCvpCommonTemplates();
        for (String tempNumber : commonTemps) {
            if (tempNumber.equalsIgnoreCase(templateNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否为附加组件中的自定义模板
     *
     * @param templateNumber
     * @return
     */
    public static boolean isCustomTemplate(String templateNumber) {
        // Same case-insensitive matching as isCommonTemplate, but against the configured custom
        // template list.
        String[] customTemps = CvpConfig.current().getCvpCustomTemplates();
        for (String tempNumber : customTemps) {
            if (tempNumber.equalsIgnoreCase(templateNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 校验是否发放了全部许可组的许可。全部才返回true，否则返回false
     *
     * @param groupNumbers
     * @return
     */
    public static boolean checkLicenseByGroups(String[] groupNumbers) {
        // All-mode: one unlicensed group makes the result false.
        return checkLicenseByGroups(groupNumbers, false);
    }

    /**
     * Array order is the priority used by hasAnyLicGroup8.
     */
    private static final String[] licGroupNumbersV8 = new String[]{"AI_CVP_COM", "AI_CVP_LIC", "AI_CVP_EXT", "AI_CVP_DIF"};

    /**
     * 如果有场景对应的许可，则返回此许可；如果没有，则返回空
     *
     * @return
     */
    public static String hasAnyLicGroup8() {
        // Returns the first licensed group in array order. If AI_CVP_LIC and AI_CVP_EXT are both
        // licensed, AI_CVP_LIC is returned. With none licensed the result is "".
        for (String licGroupNumber : licGroupNumbersV8) {
            if (checkBOSGroupLic(licGroupNumber)) {
                return licGroupNumber;
            }
        }
        return "";
    }

    /**
     * 返回许可组对应的许可id
     *
     * @param groupNumber
     * @return
     */
    public static long hasLicIdByGroup8(String groupNumber) {
        // Performs no license check despite its name; it only maps the group to its fixed id, and
        // unknown groups throw.
        return getLicIdByGroup(groupNumber);
    }

    private static long getLicIdByGroup(String groupNumber) {
        // A null groupNumber throws NullPointerException from the string switch before any case is
        // tried.
        switch (groupNumber) {
            case "AI_CVP_COM":
                return 2280612672735339520L;
            case "AI_CVP_LIC":
                return 2280612972519023616L;
            case "AI_CVP_EXT":
                return 2280612511766340608L;
            case "AI_CVP_DIF":
                return 2280612814711168000L;
            default:
                throw new KDBizException("Invalid lic group number: " + groupNumber);
        }
    }


    /**
     * 校验发放了所有许可组的许可才返回true；当校验的某一个组的许可，无制定的许可，即返回false。
     *
     * @param groupNumbers
     * @param checkAny     校验具有其中之一即可
     * @return
     */
    private static boolean checkLicenseByGroups(String[] groupNumbers, boolean checkAny) {
        // Trace with ["A","B"] where only A is licensed: in any-mode A returns true at once; in
        // all-mode A continues and B returns false. An empty array returns true in both modes.
        boolean hasAllGroupLicenses = true;
        // 校验发放了所有许可组的许可才返回true；当校验的某一个组的许可，无制定的许可，即返回false。
        for (String groupNumber : groupNumbers) {
            if (!checkBOSGroupLic(groupNumber)) {
                hasAllGroupLicenses = false;
                if (!checkAny) {
                    return false;
                }
            } else {
                if (checkAny) {
                    return true;
                } else {
                    continue;
                }
            }
        }
        // Reached in any-mode only when no group was licensed (false, or true for an empty array).
        // In all-mode it is reached only when every group passed (true).
        return hasAllGroupLicenses;
    }

    /**
     * 校验是否标准版或者标准版+流量版的组中有其中一个许可组的许可
     *
     * @param groupNumbers
     * @return
     */
    public static boolean checkHasAnyGroupLicense(String[] groupNumbers) {
        // 发放了其中任一许可组的许可即返回true
        if (checkLicenseByGroups(groupNumbers, true)) {
            // Unlike checkPureLicense, PROCVPRN is not consulted; the fallback is the older
            // license chosen by tenant type.
            return true;
        }
        return checkBefore8License();
    }

    /**
     * 校验是否有流量包PROCVPRN的许可
     *
     * @method checkRNLicense
     */
    public static boolean checkRNLicense() {
        // Presence only: no quota query and no cache reservation.
        return checkBOSGroupLic("PROCVPRN");
    }

    public static boolean checkLicenseWithDROrRN(String[] groupNumbers, boolean checkAny) {
        // 校验许可组的许可，checkAny为true时有其中之一即可
        if (checkLicenseByGroups(groupNumbers, checkAny)) {
            // Unlike checkLicenses, the traffic package is accepted here without any usage check.
            return true;
        }
        // 校验新许可-流量版N
        boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
        if (cvprnLicense) {
            return true;
        }
        // The final fallback requires both older groups, so it is stricter than
        // checkBefore8License.
        return checkBefore8LicenseAll();
    }


    @Deprecated
    public static boolean checkHasRDLicense() {
        // Kept as an alias; the older R/R+N decision is the same as checkBefore8License.
        return checkBefore8License();
    }

    /**
     * 校验组的许可再返回客户的场景组件或标准版。
     *
     * @param groupNumbers
     * @return
     */
    public static boolean checkHasGroupLicense(String[] groupNumbers) {
        // All-mode wrapper: every group must be licensed, otherwise the older license decides.
        return checkHasGroupLicenses(groupNumbers, false);
    }

    /**
     * 校验是否有某个组的许可再返回客户的场景组件或标准版。
     *
     * @param groupNumbers
     * @return
     */
    public static boolean checkHasGroupLicenses(String[] groupNumbers, boolean checkAny) {
        // No PROCVPRN step. The ensure* methods call this to decide whether a reservation was made
        // at check time.
        if (checkLicenseByGroups(groupNumbers, checkAny)) {
            return true;
        }
        return checkBefore8License();
    }

    /**
     * 校验组 + 老许可 的场景N
     *
     * @param groupNumbers
     * @return
     */
    public static boolean checkHasGroupLicenseD(String[] groupNumbers) {
        // All-mode wrapper of the overload below.
        return checkHasGroupLicenseD(groupNumbers, false);
    }

    /**
     * 校验组 + 老许可 的场景N
     *
     * @param groupNumbers
     * @return
     */
    public static boolean checkHasGroupLicenseD(String[] groupNumbers, boolean checkAny) {
        // 新许可校验
        if (checkLicenseByGroups(groupNumbers, checkAny)) {
            // Licensed groups pass without any quota query.
            return true;
        }
        // 校验新许可-流量版N
        if (checkBOSGroupLic("PROCVPRN")) {
            // PROCVPRN presence is enough here; usage is not checked.
            return true;
        }
        // The final fallback is PROCVPD or product version "1.0".
        return checkBefore8LicenseD();
    }


    /**
     * 校验是否有N组件的许可，以及用量校验
     *
     * @param view
     * @return
     */
    private static boolean checkLicenseDosage(IFormView view) {
        // 查询许可总页数。
        int totalNumber = LicenseServiceHelper.getTotalNumber(getCVPRNGroupId());
        // Total pages granted to the traffic package group, compared below against the usage from
        // the counting service.
        logger.info(String.format("许可总量：%s", totalNumber));
        // 查询许可本年度已经用量
        long usedNum = queryCVPRNUsedPages();
        // Usage at or over the total fails with a tip. For example, total 1000 and used 1000
        // returns false; used 950 passes with the warning below.
        if (usedNum >= totalNumber) {
            view.showTipNotification(ResManager.loadKDString("视觉识别服务用量已用完，请立即加购流量。", "LicenseUtils_21", "ai-cvp-common", new Object[0]));
            return false;
        } else {
            // The comparison is in double arithmetic. With total 1000 the warning starts at used
            // 901 and does not show at 900.
            if (usedNum > totalNumber * 0.9) {
                view.showTipNotification(ResManager.loadKDString("视觉识别服务当年订阅期内剩余用量不足（<10%），请及时加购流量。", "LicenseUtils_3", "ai-cvp-common", new Object[0]));
            }
        }
        return true;
    }

    /**
     * 获取bos平台上的RN组件的组号。
     *
     * @return 组件组号
     */
    public static long getCVPRNGroupId() {
        // The same id feeds getTotalNumber and getGroupTimeRange, so the total and the
        // subscription period describe the same group.
        return 506L;
    }

    /**
     * 1、取得当前许可订阅期的起止时间
     * 2、查询算法平台本地统计的RN的用量。其中算法平台查询用量的参数包括产品id、许可类型、当前许可期间订阅起始时间和结束时间。
     *
     * @return 已经用量
     */
    private static long queryCVPRNUsedPages() {
        // An empty map means the platform returned no begin or expiry date; that case reaches the
        // exception at the end of this method.
        Map<String, Date> currentMap = getCurrentPeriodDate();
        Date beginDate = null, expireDate = null;
        if (currentMap.size() > 0) {
            beginDate = currentMap.get("beginDate");
            expireDate = currentMap.get("expireDate");
            logger.info(String.format("当前许可时间：起：%s，止：%s", beginDate, expireDate));
        }
        if (null != beginDate && null != expireDate) {

            Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
            String productID = "", prodInstCode = "", productNo = "";
            // When product info is missing, empty strings are sent and the counting service
            // decides the result.
            if (productInfo != null && productInfo.size() > 0) {
                productID = productInfo.get("productID");
                prodInstCode = productInfo.get("prodInstCode");
                productNo = productInfo.get("productNo");
            }
            // 许可类型：临时许可或正式许可
            String licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
            boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
            if (!temporaryLicense) {
                licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
            }
            // 获取租户id等入参
            RequestContext requestContext = RequestContext.get();
            String tenantId = "", tenantCode = "";
            // Falls back to RequestContext.create() when no context is bound to the thread, so the
            // tenant lookups below do not hit null.
            if (requestContext == null) {
                requestContext = RequestContext.create();
            }
            tenantId = requestContext.getTenantId();
            tenantCode = requestContext.getTenantCode();

            LicenseStatisticsVO licenseCallVO = new LicenseStatisticsVO();
            licenseCallVO.setTenantId(tenantId);
            licenseCallVO.setTenantCode(tenantCode);
            licenseCallVO.setLicenseProductNo(productNo);
            licenseCallVO.setLicenseProdInstCode(prodInstCode);
            // The request always carries the product number and instance code; the product id is
            // added only when the instance code is empty.
            if (StringUtils.isEmpty(prodInstCode)) {
                licenseCallVO.setProductId(productID);
            }
            licenseCallVO.setLicenseType(licenseType);
            licenseCallVO.setBeginTime(beginDate.getTime());
            licenseCallVO.setEndTime(expireDate.getTime());
            long usedNum = -1;
            try {
                // Any failure, including a KDBizException raised by queryCurrentLicenseUsage, is
                // replaced by the message about the service host setting. prepareParam instead
                // rethrows KDBizException unchanged.
                usedNum = queryCurrentLicenseUsage(licenseCallVO);
            } catch (Exception e) {
                logger.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
                throw new KDBizException(ResManager.loadKDString("算法服务响应失败，请检查MC配置项cvp.ocr.service.host是否正确", "LicenseUtils_23", "ai-cvp-common", new Object[0]));
            }
            return usedNum;
        } else {
            throw new KDBizException(ResManager.loadKDString("许可查询异常，请联系管理员处理。", "LicenseUtils_22", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 获取当前订阅期的起止日期。许可起止日期缺失时返回空Map。
     *
     * @return
     */
    private static Map<String, Date> getCurrentPeriodDate() {
        // The same group id as getTotalNumber, so the period and the total belong together.
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(getCVPRNGroupId());
        Date beginDate = null, expireDate = null;
        if (groupTimeRange != null) {
            //  许可起始日期
            beginDate = groupTimeRange.get("beginDate");
            //  许可结束日期
            expireDate = groupTimeRange.get("expireDate");
            logger.info(String.format("许可起止日期：起：%s,止：%s", beginDate, expireDate));
            if (null != beginDate && null != expireDate) {
                // Callers read beginDate and expireDate from this result; only those two keys are
                // used.
                return DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
            } else {
                // Missing dates give an empty map rather than an exception; both callers then
                // throw their own "license period" error.
                return new HashMap<>(1);
            }
        }
        // Reached only when the platform returned no time range at all.
        throw new KDBizException(ResManager.loadKDString("许可查询异常，请联系管理员处理。", "LicenseUtils_22", "ai-cvp-common", new Object[0]));
    }

    /**
     * 获取配置项cvp.ocr.service.host，如果不存在，则获取配置项algo.ocr.service.ip。
     *
     * @return
     */
    private static String getMcConfigIp() {
        String host = System.getProperty("cvp.ocr.service.host");
        String hostOld = System.getProperty("algo.ocr.service.ip");
        // cvp.ocr.service.host wins when it is non-empty; otherwise the older property is used,
        // possibly null. The value only appears in log text.
        return StringUtils.isEmpty(host) ? hostOld : host;
    }

    /**
     * 查询许可总量和已用量，在分布式锁内结合缓存中的预调用量校验本次调用量，并记录预调用量。
     *
     * @param callNum
     * @param countKey
     * @return
     * @throws KDBizException
     */
    private static boolean checkDosageLicense(int callNum, String countKey) throws KDBizException {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID = null;
        String productNo = "";
        String prodInstCode = "";
        if (productInfo != null) {
            productID = productInfo.get("productID");
            prodInstCode = productInfo.get("prodInstCode");
            productNo = productInfo.get("productNo");
        }
        // productID is part of both the lock key and the cache key, so an empty value stops the
        // check before anything is reserved.
        if (StringUtils.isEmpty(productID)) {
            logger.error("productID 为空，无法进行相应许可的操作。");
            throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("许可异常，请联系管理员处理", "LicenseUtils_6", APPNAME)));
        }
        // 许可类型：临时许可或正式许可
        String licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
        boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
        if (!temporaryLicense) {
            licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
        }
        RequestContext rc = RequestContext.get();
        // Unlike queryCVPRNUsedPages, a bound request context is required here.
        String tenantCode = rc.getTenantCode();
        String tenantId = rc.getTenantId();
        // The key "cvp_<tenantCode>_<productID>" is also used by clearPresetNumInCache, so
        // reserving and releasing for one tenant and product are serialized.
        String lockObjStr = "cvp_".concat(tenantCode).concat("_").concat(productID);
        DLock lock = DLock.create(lockObjStr, String.format(ResManager.loadKDString("租户id:%s,产品许可id:%s许可用量锁", "LicenseUtils_28", "ai-cvp-common"), tenantCode, productID));
        lock.fastMode();
        boolean lockFlag = false;
        int totalNumber = -1;
        int usedNum = -1;
        try {
            // 准备校验所需要的参数。
            Map<String, Object> paramMap = prepareParam(productID, prodInstCode, productNo, tenantId, tenantCode, licenseType);
            if (paramMap.size() > 0) {
                if (paramMap.get(TOTALNUMBER) != null && paramMap.get(USEDNUM) != null) {
                    totalNumber = Integer.parseInt(paramMap.get(TOTALNUMBER).toString());
                    // prepareParam stores usedNum as a long, and Integer.parseInt reads it back. A
                    // value beyond int range throws NumberFormatException here.
                    usedNum = Integer.parseInt(paramMap.get(USEDNUM).toString());
                }
            }
            // 请求失败场景
            if (totalNumber < 0 || usedNum < 0) {
                logger.error(String.format("总量或使用量错误，totalNumber:%d,usedNum:%d", totalNumber, usedNum));
                throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("请求失败，请联系管理员处理。", "LicenseUtils_8", APPNAME)));
            }
            try {
                // tryLock(2000) returning false is not an error by itself. The code then skips
                // preuseHandle, releases in finally, and throws the generic failure after the try
                // block.
                lockFlag = lock.tryLock(2000);
                if (!lockFlag) {
                    logger.info("锁获取超时，释放锁,锁key:" + lockObjStr);
                }
            } catch (Exception e) {
                logger.error(String.format("获取锁超时,锁key:%s", lockObjStr), e);
                throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("请求失败，环境异常，请稍后再试。若多次出现本提示，请联系管理员处理。", "LicenseUtils_9", APPNAME)));
            }
            logger.info("获取锁状态：：" + lockFlag);
            if (lockFlag) {
                return preuseHandle(countKey, productID, usedNum, totalNumber, callNum);
            } else {
                logger.error("未获取到锁，锁key::" + lockObjStr);
            }
        } finally {
            // unlock only runs when the lock was acquired, but close always runs, so the lock
            // object is released on every path, including exceptions.
            if (lockFlag) {
                logger.info("释放锁。。。锁key：：" + lockObjStr);
                lock.unlock();
            }
            lock.close();
        }
        // Reached only when the lock was not acquired; a successful reservation returns from
        // inside the try.
        throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("许可校验失败，请联系管理员处理。", "LicenseUtils_10", APPNAME)));
    }

    private static Map<String, Object> prepareParam(String productID, String prodInstCode, String productNo, String tenantId, String tenantCode, String licenseType) {
        Map<String, Object> paramMap = new HashMap<>(10);
        // 查询许可的组件总量
        int totalNumber = LicenseServiceHelper.getTotalNumber(getCVPRNGroupId());
        paramMap.put(TOTALNUMBER, totalNumber);
        // 获取当前订阅期的起止日期
        Map<String, Date> currentMap = getCurrentPeriodDate();
        Date beginDate = null, expireDate = null;
        if (currentMap != null && currentMap.size() > 0) {
            //  许可起始日期
            beginDate = currentMap.get("beginDate");
            //  许可结束日期
            expireDate = currentMap.get("expireDate");
        }
        if (null != beginDate && null != expireDate) {
            LicenseStatisticsVO licenseCallVO = new LicenseStatisticsVO();
            licenseCallVO.setTenantId(tenantId);
            licenseCallVO.setTenantCode(tenantCode);
            licenseCallVO.setLicenseProductNo(productNo);
            licenseCallVO.setLicenseProdInstCode(prodInstCode);
            if (StringUtils.isEmpty(prodInstCode)) {
                licenseCallVO.setProductId(productID);
            }
            licenseCallVO.setLicenseType(licenseType);
            licenseCallVO.setBeginTime(beginDate.getTime());
            licenseCallVO.setEndTime(expireDate.getTime());
            long usedNum = -1;
            try {
                // 查询起止日期之间的调用总量。
                usedNum = queryCurrentLicenseUsage(licenseCallVO);
            } catch (KDBizException be) {
                logger.error("业务异常", be);
                throw be;
            } catch (Exception e) {
                logger.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
                throw new KDBizException(new ErrorCode(String.valueOf(40002), ResManager.loadKDString("算法服务响应失败，请检查MC配置项是否正确", "LicenseUtils_12", APPNAME)));
            }
            // Rejects before the lock is taken: with total 500, a usage of 500 or more fails here
            // with error 40004.
            if (usedNum >= totalNumber) {
                throw new KDBizException(new ErrorCode(String.valueOf(40004), ResManager.loadKDString("请求失败，视觉识别服务当年订阅期内用量已用完，请立即加购流量。", "LicenseUtils_13", APPNAME)));
            }
            // USEDNUM is put only on this path; every other path throws, so callers never see a
            // map holding TOTALNUMBER alone.
            paramMap.put(USEDNUM, usedNum);
            return paramMap;
        } else {
            throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("获取当前许可期异常，请联系管理员查看", "LicenseUtils_11", APPNAME)));
        }
    }

    /**
     * 实现逻辑：
     * 1、以租户编码_产品许可id_租户名称作为缓存key，保存预调用总量。
     * 2、以countKey作为缓存key，保存本次的预调用次数。
     * 预调用总量 + 已用量达到总量时报错，否则预调用总量加上本次调用次数。
     *
     * @param countKey 本次调用计数的缓存key。
     * @return
     */
    private static boolean preuseHandle(String countKey, String productID, long usedNum, int totalNumber, int callNum) {
        // callNum below 1 is refused. For example, a service whose multiplier resolves to 0 fails
        // here instead of reserving nothing.
        if (usedNum < 0 || totalNumber < 0 || callNum < 1) {
            throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("请求失败，请联系管理员处理", "LicenseUtils_14", APPNAME)));
        }
        IAppCache appCache = AppCache.get(APPNAME);
        RequestContext rc = RequestContext.get();
        String tenantCode = rc.getTenantCode();
        String name = rc.getTenantInfo().getName();
        // The key is tenant code, product id and tenant name joined by "_". clearPresetNumInCache
        // and refreshPresetNumInCache must build it the same way.
        String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(name);
        logger.info("缓存key：：" + cacheKey);
        // 查询锁内的预调用次数
        String preuseCountStr = (String) appCache.get(cacheKey, String.class);
        long preuseCount = 0L;
        if (!StringUtils.isEmpty(preuseCountStr)) {
            preuseCount = Long.parseLong(preuseCountStr);
        }
        // 校验预调度 + 消耗
        if (preuseCount + usedNum >= totalNumber) {
            throw new KDBizException(new ErrorCode(String.valueOf(40004), ResManager.loadKDString("视觉识别服务当年订阅期内剩余用量不足,无法完成本次识别，请及时加购流量。", "LicenseUtils_15", APPNAME)));
        } else {
            // The reserved total grows by this call. countKey keeps only this call's amount, so
            // the release later subtracts exactly what was added here.
            appCache.put(cacheKey, String.valueOf(preuseCount + callNum));
            // The ensure* methods read this countKey entry back, using countKey as the traceId.
            appCache.put(countKey, String.valueOf(callNum));
        }
        return true;
    }

    /**
     * 查询当前租户当年的许可用量
     *
     * @param licenseCallVO 请求参数
     * @return 当前用量
     * @throws Exception
     */
    private static long queryCurrentLicenseUsage(LicenseStatisticsVO licenseCallVO) throws Exception {
        if (licenseCallVO == null) {
            throw new KDBizException(ResManager.loadKDString("请求调用量异常，请联系管理员处理。", "LicenseUtils_25", "ai-cvp-common"));
        }
        // Serialized with fastjson. The request and the response are both logged at info level.
        String callStr = JSON.toJSONString(licenseCallVO);
        logger.info(String.format("请求计数服务入参：%s", callStr));

        StringEntity entity = new StringEntity(callStr, ContentType.APPLICATION_JSON);
        entity.setContentEncoding("UTF-8");
        long startReqTime = System.currentTimeMillis();
        // The path is relative; OcrHttpClientUtils supplies the host.
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", entity);
        long endReqTime = System.currentTimeMillis();
        logger.info(String.format("请求算法调度用时:%s,结果为：%s", (endReqTime - startReqTime), resultStr));
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        LicenseCallDosageModel callDosageModel = null;
        if (resultData != null) {
            // errorCode 0 with data present returns totalCount from the nested data object. A
            // nonzero code throws the service's description, or a generic message when the
            // description is empty.
            if (resultData.getErrorCode() == 0 && resultData.getData() != null) {
                callDosageModel = JSON.parseObject(resultData.getData().toString(), LicenseCallDosageModel.class);
                return callDosageModel.getTotalCount();
            } else {
                throw new KDBizException(StringUtils.isEmpty(resultData.getDescription()) ? ResManager.loadKDString("请求失败，请联系管理员查看", "LicenseUtils_26", "ai-cvp-common") : resultData.getDescription());
            }
        }
        // Reached when the response body parses to null, for example an empty body.
        throw new KDBizException(ResManager.loadKDString("请求失败，请联系管理员查看", "LicenseUtils_26", "ai-cvp-common"));
    }

    /**
     * 包含许可和流量的校验。
     * 1、流量的处理，分为lic + dos 和 dos only场景，而lic + dos + addition场景，则需要在进算法前拦截，不在该方法中处理
     *
     * @param pageNum        页数。用于后台校验。
     * @param licGroupNumber 许可组
     * @param serviceName    服务名称
     * @param countKey       用来保存到缓存中的用量。
     * @return
     */
    public static boolean checkLicense(int pageNum, String licGroupNumber, String serviceName, String countKey) {
        // Wraps the single group into an array and delegates to the all-groups mode.
        return checkLicense(pageNum, new String[]{licGroupNumber}, serviceName, countKey);
    }

    /**
     * All-mode: every group in licGroupNumbers must be licensed to skip the traffic path.
     */
    public static boolean checkLicense(int pageNum, String[] licGroupNumbers, String serviceName, String countKey) {
        return checkLicenses(pageNum, licGroupNumbers, serviceName, countKey, false);
    }

    /**
     * Returns true or false, or throws from the quota path when the traffic quota is short.
     */
    public static boolean checkLicenses(int pageNum, String[] licGroupNumbers, String serviceName, String countKey, boolean checkAny) {
        logger.info("checkLicenses pageNum:{},groups:{},service:{},countKey:{},checkAny:{}", pageNum, Arrays.toString(licGroupNumbers),
                serviceName, countKey, checkAny);
        // Checked before any license lookup, so a zero page count never reaches the reservation.
        if (pageNum < 1) {
            throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("文件页数异常，请确认后重试。", "LicenseUtils_27", "ai-cvp-common")));
        }

        // 第 1 优先校验新许可有效性
        if (checkLicenseByGroups(licGroupNumbers, checkAny)) {
            // Licensed groups make no reservation. The ensure* methods use the same group check
            // and likewise skip the release, so the two sides stay in step.
            return true;
        }
        // 第 2 优先校验流量包许可及用量
        if (checkRNAndUsage(pageNum, serviceName, countKey)) {
            // checkRNAndUsage returns false only when PROCVPRN is absent. When the package is
            // present but the quota is short it throws, so the older-license fallback below is
            // never tried in that case.
            return true;
        }
        // 第 3 优先校验老许可有效性
        return checkBefore8License();
    }

    private static boolean checkRNAndUsage(int pageNum, String serviceName, String countKey) {
        boolean status;
        // 校验是否有N的许可
        boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
        if (cvprnLicense) {
            int countTimes = 1;
            if (!StringUtils.isEmpty(serviceName)) {
                // The service multiplier scales pages into quota units. For example, multiplier 2
                // and 3 pages reserve 6 units.
                countTimes = LicenseCountServiceNameEnum.getLicenseCountTimesByName(serviceName);
            }
            logger.info("许可消耗倍率：{}", countTimes);
            // checkDosageLicense either returns true or throws, so status is true on this branch
            // whenever it completes.
            status = checkDosageLicense(countTimes * pageNum, countKey);
            logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过）。");
        } else {
            status = false;
        }
        logger.info("许可校验结束。。。");
        return status;
    }


    /**
     * 校验是否有R或R+N的许可，以及用量校验（弃用）
     *
     * @param pageNum    页数。用于后台校验。
     * @return
     */
    @Deprecated
    public static boolean checkLicense(int pageNum, String serviceName, String countKey) {
        logger.info("开始校验许可。。。");
        if (pageNum < 1) {
            throw new KDBizException(new ErrorCode(String.valueOf(40000), ResManager.loadKDString("文件页数异常，请确认后重试。", "LicenseUtils_27", "ai-cvp-common")));

        }
        // True by default, so holders of the older R or R+N license pass with no reservation; no
        // group check is made in this deprecated path.
        boolean status = true;
        boolean hasRDLicense = checkHasRDLicense();
        if (!hasRDLicense) {
            // 校验是否有N的许可
            boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
            if (cvprnLicense) {
                int countTimes = 1;
                if (!StringUtils.isEmpty(serviceName)) {
                    countTimes = LicenseCountServiceNameEnum.getLicenseCountTimesByName(serviceName);
                }
                logger.info("许可消耗倍率：{}", countTimes);

                // Reserves the amount under countKey, which must later be released by one of the
                // ensure* methods.
                status = checkDosageLicense(countTimes * pageNum, countKey);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过）。");
            } else {
                status = false;
            }
        }
        logger.info("许可校验结束。。。");
        return status;
    }

    /**
     * 将本次调用量提交到算法端的计数服务记录
     *
     * @param licenseApiInfoVO 入参
     * @return
     */
    private static boolean genHttpToAlgo(LicenseApiInfoVO licenseApiInfoVO) throws Exception {
        // The body carries tenant, product, license type, source type and the actual call count.
        String callEntityStr = JSON.toJSONString(licenseApiInfoVO);
        logger.info("新增记录对象：{}", callEntityStr);
        StringEntity algoHttpEntity = new StringEntity(callEntityStr, ContentType.APPLICATION_JSON);
        String resultLicenseStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/callApi", algoHttpEntity);
        AlgoResultData resultSaveData = JSON.parseObject(resultLicenseStr, AlgoResultData.class);
        // A null parse result throws here; ensureLicToAlgo catches it and reports false.
        if (0 == resultSaveData.getErrorCode()) {
            // 请求成功
            return (Boolean) resultSaveData.getData();
        } else {
            // 请求失败
            logger.error(String.format("请求插入预调用数据失败，失败描述为：%s", resultSaveData.getDescription()));
            return false;
        }
    }


    /**
     * 在锁内从预调用总量中扣除本次预调用量，并清除本次调用的缓存
     *
     * @param tenantCode 租户编码
     * @param tenantName
     * @param productID  产品许可id
     * @param traceId    缓存key
     * @param taskId     任务缓存key
     */
    private static void clearPresetNumInCache(String tenantCode, String tenantName, String productID, String traceId, String taskId) {
        // Same lock key as checkDosageLicense, so a release cannot interleave with a reservation
        // for the same tenant and product.
        String lockObjStr = "cvp_".concat(tenantCode).concat("_").concat(productID);
        DLock lock = DLock.create(lockObjStr, String.format("核销缓存锁,租户code:%s,产品许可id:%s", tenantCode, productID));
        lock.fastMode();
        boolean lockFlag = false;
        try {
            try {
                lockFlag = lock.tryLock(2000);
            } catch (Exception e) {
                logger.error(String.format("核销获取锁异常,锁key:%s", lockObjStr), e);
            }
            // Proceeds without the lock rather than leaving the reservation in place.
            if (!lockFlag) {
                logger.warn("核销未获取到锁，继续执行清除操作,锁key:" + lockObjStr);
            }
            IAppCache appCache = AppCache.get(APPNAME);

            String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
            logger.info("核销key:" + cacheKey);
            String preUseCountStr = (String) appCache.get(cacheKey, String.class);
            // When no traceId is given, the taskId entry supplies it.
            if (StringUtils.isEmpty(traceId) && StringUtils.isNotEmpty(taskId)) {
                traceId = (String) appCache.get(taskId, String.class);
            }
            String currentCallNumStr = (String) appCache.get(traceId, String.class);
            // Both the reserved total and this call's amount must be cached; otherwise nothing is
            // changed or removed.
            if (!StringUtils.isEmpty(preUseCountStr) && !StringUtils.isEmpty(currentCallNumStr)) {
                try {
                    long preUseCount = Long.parseLong(preUseCountStr);
                    long currentCallNum = Long.parseLong(currentCallNumStr);
                    // For example, a reserved total of 120 minus a call of 20 leaves 100. A call
                    // of 150 would leave 0, since the total never drops below zero.
                    long newCount = Math.max(0, preUseCount - currentCallNum);
                    appCache.put(cacheKey, String.valueOf(newCount));
                } catch (NumberFormatException e) {
                    logger.error(String.format("核销缓存数据格式异常，cacheKey:%s, preUseCountStr:%s, currentCallNumStr:%s",
                            cacheKey, preUseCountStr, currentCallNumStr), e);
                    // Unparseable values drop the reserved total entirely, so it restarts at zero
                    // on the next reservation.
                    appCache.remove(cacheKey);
                }
                // The per-call entry and the task mapping are removed only in this branch, so a
                // later call cannot release the same amount twice.
                appCache.remove(traceId);
                if (StringUtils.isNotEmpty(taskId)) {
                    appCache.remove(taskId);
                }
            }
        } finally {
            if (lockFlag) {
                lock.unlock();
            }
            lock.close();
        }
    }


    /**
     * 异步线程执行完毕之后，需要将本缓存刷新一下有效期。
     *
     * @param tenantCode
     * @param tenantName
     * @param productID
     * @param taskId
     */
    public static void refreshPresetNumInCache(String tenantCode, String tenantName, String productID, String taskId) {
        // Same key layout as preuseHandle, so the reserved total found here is the one the
        // reservation wrote.
        IAppCache appCache = AppCache.get(APPNAME);
        String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
        String preUseCountStr = (String) appCache.get(cacheKey, String.class);
        // Writes back the value just read, unchanged, as the refresh the method is meant to
        // perform.
        appCache.put(cacheKey, preUseCountStr);
        // 同时对traceid的值也进行刷新缓存期
        String traceId = (String) appCache.get(taskId, String.class);
        logger.info(String.format("核销key:%s,taskId:%s,traceId:%s", cacheKey, taskId, traceId));
        // Only when the task maps to a traceId is the per-call entry written back as well.
        if (StringUtils.isNotEmpty(traceId)) {
            String currentCallNumStr = (String) appCache.get(traceId, String.class);
            appCache.put(traceId, currentCallNumStr);
            logger.info(String.format("缓存预调用总量：%s,当前预调用量：%s", preUseCountStr, currentCallNumStr));
        }
    }

    /**
     * 请求成功时，将本次调用量提交到算法端的计数服务记录。
     *
     * @param reqSuc         为true时才提交调用量
     * @param callNum        实际的调用量。
     * @param traceId        追踪ID
     * @param taskId         任务ID
     * @param sourceTypeEnum 调用来源
     * @return 是否记录成功
     */
    public static boolean ensureLicToAlgo(boolean reqSuc, int callNum, String traceId, String taskId, SourceTypeEnum sourceTypeEnum) {
        // 获取参数
        String licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
        // License type is resolved the same way as at check time, so counting and usage queries
        // use the same type.
        boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
        if (!temporaryLicense) {
            licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
        }
        // Requires a bound request context with tenant info.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String tenantCode = rc.getTenantCode();
        String tenantName = rc.getTenantInfo().getName();
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID = "";
        String prodInstCode = "";
        String productNo = "";
        if (productInfo != null && !productInfo.isEmpty()) {
            productID = productInfo.get("productID");
            prodInstCode = productInfo.get("prodInstCode");
            productNo = productInfo.get("productNo");
        }
        // The source type comes from the caller's enum and separates the counts by origin.
        LicenseApiInfoVO licenseApiInfoVO = new LicenseApiInfoVO(tenantId, tenantCode, tenantName, productID, productNo, prodInstCode, licenseType, sourceTypeEnum.getSourceType(), callNum);
        boolean flag = false;
        try {
            // When the business call failed, nothing is sent and the method returns false.
            if (reqSuc) {
                // 请求成功
                flag = genHttpToAlgo(licenseApiInfoVO);
                logger.info(String.format("计数服务新增成功...租户code:%s,产品id：%s,调用次数：%d,traceId:%s,taskId:%s", tenantCode, productID, callNum, traceId, taskId));
            }
        } catch (Exception e) {
            logger.error(String.format("核销部分失败，traceId:%s,taskId:%s,调用量：%d，产品ID：%s,租户code:%s,调用类型：%s", traceId, taskId, callNum, productID, tenantCode, sourceTypeEnum.getSourceType()));
        }
        return flag;
    }


    /**
     * 提交调用量到计数服务。提交失败但业务已成功时保留预扣缓存，否则清除本次预调用缓存。
     *
     * @param reqSuc         业务是否成功
     * @param traceId        追踪ID，为空时通过taskId从缓存中获取
     * @param taskId         任务ID
     * @param callNum        实际的调用量。
     * @param sourceTypeEnum 调用来源
     * @return
     */
    private static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, String taskId, int callNum, SourceTypeEnum sourceTypeEnum) {
        // Cases: success and recorded clears the reservation; failure sends nothing (flag false)
        // and also clears it; success but not recorded keeps the reservation, so those units still
        // count against the quota.
        boolean flag = ensureLicToAlgo(reqSuc, callNum, traceId, taskId, sourceTypeEnum);
        if (reqSuc && !flag) {
            logger.error(String.format("计数服务记录失败但业务已成功，保留预扣缓存数据，traceId:%s,taskId:%s,callNum:%d", traceId, taskId, callNum));
        } else {
            RequestContext rc = RequestContext.get();
            String tenantCode = rc.getTenantCode();
            String tenantName = rc.getTenantInfo().getName();
            Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
            String productID = "";
            if (productInfo != null && !productInfo.isEmpty()) {
                // productID must match the value used when reserving, or the cache key built by
                // clearPresetNumInCache finds nothing.
                productID = productInfo.get("productID");
            }
            // 核销预调用量缓存
            clearPresetNumInCache(tenantCode, tenantName, productID, traceId, taskId);
        }
        return flag;

    }

    /**
     * 没有taskId时，使用traceId进行核销。
     *
     * @param reqSuc         业务是否成功
     * @param traceId        全链路的traceId
     * @param callNum        实际的调用量。
     * @param sourceTypeEnum 调用来源
     * @return
     */
    private static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, int callNum, SourceTypeEnum sourceTypeEnum) {
        logger.info(String.format("计数服务- 自定义模版调用次数：%d,traceId:%s", callNum, traceId));
        // A null taskId means the amount is found through traceId alone.
        return ensureCallNumToAlgo(reqSuc, traceId, null, callNum, sourceTypeEnum);
    }

    /**
     * 异步任务的核销，通过taskId从缓存中获取预调用量。
     *
     * @param reqSuc         业务是否成功
     * @param groupNumber    许可组
     * @param taskId         任务id
     * @param sourceTypeEnum 来源
     * @return 计数是否成功
     */
    public static boolean ensureCallNumToAlgoAsync(boolean reqSuc, String groupNumber, String taskId, SourceTypeEnum sourceTypeEnum) {
        // True whenever no traffic-package release is needed.
        boolean result = true;
        // 校验是否有R/R+N的许可
        boolean hasRDLicense = checkHasGroupLicense(new String[]{groupNumber});
        if (!hasRDLicense) {
            // 校验是否有N的许可
            boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
            if (cvprnLicense) {
                // A missing cache entry makes getAppCachePresetUseNum throw KDBizException, which
                // is not caught here.
                result = ensureCallNumToAlgo(reqSuc, null, taskId, getAppCachePresetUseNum(taskId), sourceTypeEnum);
            }
        }
        return result;
    }

    /**
     * 强制流量包的通用校验方法
     * 只校验流量包许可PROCVPRN及其用量，不校验其他许可组
     *
     * @param pageNum     页数
     * @param serviceName 服务名称
     * @param countKey    计数缓存key
     * @return 是否通过检查
     */
    public static boolean checkLicenseForceFlow(int pageNum, String serviceName, String countKey) {
        // Skips the group and older-license checks entirely: only PROCVPRN and its quota decide.
        logger.info("checkLicenseForceFlow pageNum:{},service:{},countKey:{}", pageNum, serviceName, countKey);

        // Checked before any license lookup, so a zero page count reserves nothing.
        if (pageNum < 1) {
            throw new KDBizException(new ErrorCode(String.valueOf(40000),
                    ResManager.loadKDString("文件页数异常，请确认后重试。", "LicenseUtils_27", "ai-cvp-common")));
        }
        // 直接校验流量包许可PROCVPRN是否有效
        boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
        // Without the traffic package the result is false, with no fallback.
        if (!cvprnLicense) {
            logger.warn("强制流量包-流量包许可无效或已过期(PROCVPRN)");
            return false;
        }
        // 计算消耗倍率
        int countTimes = 1;
        if (!StringUtils.isEmpty(serviceName)) {
            countTimes = LicenseCountServiceNameEnum.getLicenseCountTimesByName(serviceName);
        }
        logger.info("强制流量包-许可消耗倍率：{}", countTimes);
        // 检查流量是否充足（查询用量并预扣）
        boolean status = checkDosageLicense(countTimes * pageNum, countKey);
        logger.info("强制流量包-许可校验结果：{}", status);
        return status;
    }

    /**
     * 强制流量包完成后的核销方法
     *
     * @param reqSuc 是否成功,true时核销，false时清除缓存
     * @param taskId 任务ID
     * @return 是否处理成功
     */
    public static boolean ensureCallNumForceFlow(boolean reqSuc, String taskId) {
        // Any exception below is logged and the initial true is returned.
        boolean result = true;
        try {
            IAppCache appCache = AppCache.get(APPNAME);
            // taskId -> traceId
            String traceId = (String) appCache.get(taskId, String.class);
            if (StringUtils.isEmpty(traceId)) {
                logger.error("强制流量包核销-未找到taskId对应的traceId，taskId:{}", taskId);
                return false;
            }
            // traceId -> callNum
            String callNumStr = (String) appCache.get(traceId, String.class);
            if (StringUtils.isEmpty(callNumStr)) {
                logger.error("强制流量包核销-未找到traceId对应的callNum，taskId:{},traceId:{}", taskId, traceId);
                return false;
            }
            // The reserved amount itself is reported as the call count.
            int callNum = Integer.parseInt(callNumStr);
            // 复用现有核销逻辑
            result = ensureCallNumToAlgo(reqSuc, traceId, taskId, callNum, SourceTypeEnum.TAMPER_DETECT);
        } catch (Exception e) {
            logger.error(String.format("强制流量包核销异常，taskId:%s,reqSuc:%s", taskId, reqSuc), e);
        }
        return result;
    }

    /**
     * 强制流量包的核销（通过 countKey）
     *
     * @param reqSuc   是否成功，true核销，false清除缓存
     * @param countKey 缓存key，即traceId
     * @return 是否处理成功
     */
    public static boolean ensureCallNumForceFlow(boolean reqSuc, String countKey, boolean isCountKey) {
        // The boolean parameter only separates this overload from the taskId one; countKey is used
        // as the traceId.
        boolean result = true;
        try {
            // 从缓存中获取调用量
            int callNum = getAppCachePresetUseNumByTraceId(countKey);
            // 复用现有核销逻辑
            result = ensureCallNumToAlgo(reqSuc, countKey, callNum, SourceTypeEnum.TAMPER_DETECT);
        } catch (Exception e) {
            logger.error(String.format("强制流量包核销异常(countKey)，countKey:%s,reqSuc:%s", countKey, reqSuc), e);
        }
        return result;
    }


    /**
     * Reports the actual consumption instead of the reserved amount, always treating the call as
     * successful.
     */
    public static boolean ensurePracticalCallNumByTaskIdAndPageNum(String taskId, String groupNumber, int pageCount, String serviceName, SourceTypeEnum sourceTypeEnum) {
        boolean result = true;
        // 校验是否有R/R+N的许可
        boolean hasRDLicense = checkHasGroupLicense(new String[]{groupNumber});
        if (!hasRDLicense) {
            // 校验是否有N的许可
            boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
            if (cvprnLicense) {
                int countTimes = 1;
                if (!StringUtils.isEmpty(serviceName)) {
                    countTimes = LicenseCountServiceNameEnum.getLicenseCountTimesByName(serviceName);
                    // Logged only when serviceName is given; otherwise the multiplier stays 1.
                    logger.info("实际许可即将消耗量：{}", countTimes * pageCount);
                }
                // 按实际消耗量（countTimes * pageCount）核销
                result = ensureCallNumToAlgo(true, null, taskId, countTimes * pageCount, sourceTypeEnum);
            }
        }
        return result;
    }


    /**
     * 异常校验
     *
     * @param reqSuc 成功状态
     */
    public static boolean ensureCallNumToAlgo(boolean reqSuc, String groupNumber, String traceId, SourceTypeEnum sourceTypeEnum) {
        // -1 is only a placeholder for the log message if the lookup fails.
        int callNum = -1;
        boolean resultFlag = true;
        try {
            // 校验是否有R/R+N的许可
            boolean hasRDLicense = checkHasGroupLicense(new String[]{groupNumber});
            if (!hasRDLicense) {
                // 校验是否有N的许可
                boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
                if (cvprnLicense) {
                    // The traceId must be the countKey given to the check, since that is where
                    // preuseHandle stored the amount.
                    callNum = getAppCachePresetUseNumByTraceId(traceId);
                    resultFlag = ensureCallNumToAlgo(reqSuc, traceId, callNum, sourceTypeEnum);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and the initial true is returned.
            logger.error(String.format("异常核销失败，traceId:%s,callNum:%d,sourceType:%s", traceId, callNum, SourceTypeEnum.FILEDIFFERENCE), e);
        }
        return resultFlag;
    }

    /**
     * 异常校验
     *
     * @param reqSuc         成功状态
     * @param groupNumbers   许可分组
     * @param traceId        追踪ID
     * @param sourceTypeEnum 调用来源
     */
    public static boolean ensureCallNumToAlgo(boolean reqSuc, String[] groupNumbers, String traceId, SourceTypeEnum sourceTypeEnum) {
        // All-mode wrapper of the checkAny overload.
        return ensureCallNumToAlgo(reqSuc, groupNumbers, traceId, sourceTypeEnum, false);
    }


    /**
     * 异常校验
     *
     * @param reqSuc         成功状态
     * @param groupNumbers   许可分组
     * @param traceId        追踪ID
     * @param sourceTypeEnum 调用来源
     * @param checkAny       是否检查任意许可分组
     */
    public static boolean ensureCallNumToAlgo(boolean reqSuc, String[] groupNumbers, String traceId, SourceTypeEnum sourceTypeEnum, boolean checkAny) {
        // checkAny should match the mode used at check time, so this group check agrees with
        // whether a reservation was made.
        int callNum = -1;
        boolean resultFlag = true;
        try {
            // 校验是否有R/R+N的许可
            boolean hasRDLicense = checkHasGroupLicenses(groupNumbers, checkAny);
            if (!hasRDLicense) {
                // 校验是否有N的许可
                boolean cvprnLicense = checkBOSGroupLic("PROCVPRN");
                if (cvprnLicense) {
                    callNum = getAppCachePresetUseNumByTraceId(traceId);
                    resultFlag = ensureCallNumToAlgo(reqSuc, traceId, callNum, sourceTypeEnum);
                }
            }
        } catch (Exception e) {
            // As in the single-group overload, any exception is logged and the result stays true.
            logger.error(String.format("异常核销失败，traceId:%s,callNum:%d,sourceType:%s", traceId, callNum, SourceTypeEnum.FILEDIFFERENCE), e);
        }
        return resultFlag;
    }

    /**
     * 通过taskId从AppCache中取得traceId，再通过traceId取得预调用量。
     *
     * @param taskId
     */
    private static int getAppCachePresetUseNum(String taskId) {
        // A taskId entry in the cache holds the traceId, and that traceId keys the reserved
        // amount.
        IAppCache appCache = AppCache.get(APPNAME);
        String traceId = (String) appCache.get(taskId, String.class);
        String callNumStr = (String) appCache.get(traceId, String.class);
        logger.info(String.format("appCache:%s,taskId:%s,traceId:%s,callNumStr:%s", appCache, taskId, traceId, callNumStr));
        // An empty or missing amount throws, since nothing can be released without it.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        } else {
            // 缓存中没有预调用量，无法核销
            logger.error(String.format("查询预调用量异常，traceid：%s", traceId));
            throw new KDBizException(ResManager.loadKDString("查询预调用数据异常", "LicenseUtils_19", "ai-cvp-common"));
        }
    }


    /**
     * 以traceId作为缓存key取得预调用量。
     *
     * @param traceId 追踪id
     * @return
     */
    private static int getAppCachePresetUseNumByTraceId(String traceId) {
        // The traceId here is the countKey that preuseHandle wrote.
        IAppCache appCache = AppCache.get(APPNAME);
        String callNumStr = (String) appCache.get(traceId, String.class);
        logger.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        // An empty or missing amount throws with error code 40000.
        if (!StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        } else {
            // 缓存中没有预调用量，无法核销
            logger.error(String.format("查询预调用量异常，traceid：%s", traceId));
            throw new KDBizException(new ErrorCode(String.valueOf(40000),
                    ResManager.loadKDString("查询预调用数据异常", "LicenseUtils_09", "")));
        }
    }

    /**
     * 用户根实体权限验证
     *
     * @return
     */
    public static boolean validApiPermission() {
        logger.info("接口权限验证开始");
        long currUserId = RequestContext.get().getCurrUserId();
        String key_appId = "cvp";
        // The application id is resolved from the app number "cvp" on each call.
        String appId = AppMetadataCache.getAppInfo(key_appId).getAppId();
        String entityNum = "cvp_apphome";
        String permItemId = "4WJRLTE6NY56";
        // Checks the fixed permission item on the cvp_apphome entity for the current user.
        boolean hasRight = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemId);
        logger.info("权限验证结束，结果：{}", hasRight);
        return hasRight;
    }

    /**
     * 单据权限验证
     *
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static boolean validApiPermission(String entityNum, String permItemId) {
        logger.info("接口权限验证开始");
        long currUserId = RequestContext.get().getCurrUserId();
        String key_appId = "cvp";
        String appId = AppMetadataCache.getAppInfo(key_appId).getAppId();
        // Same check as the no-argument overload, with the caller's entity and permission item.
        boolean hasRight = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, permItemId);
        logger.info("权限验证结束，结果：{}", hasRight);
        return hasRight;
    }

    /**
     * 对许可进行校验。有则返回true，否则返回false
     *
     * @param groupNumber
     * @return
     */
    public static boolean checkBOSGroupLic(String groupNumber) {
        // The platform check decides first. Only on failure, and only when trial configuration
        // exists, is the trial answer used.
        boolean hasLic = LicenseServiceHelper.checkPerformGroup(groupNumber).getHasLicense();
        // queryIga always asks about PROCVPRN, so an active trial makes this method true for every
        // group, including the license groups and older ones.
        if (!hasLic && CvpConfig.current().getIGAConfig().length != 0) {
            hasLic = checkIga();
        }
        return hasLic;
    }
    /**
     * 是否试用
     */
    private static Boolean isIGA = null;

    /**
     * Time of the last trial query. Together with isIGA it is shared by every caller in the
     * process, not kept per tenant.
     */
    private static long lastQueryIGATime = 0;

    //试用查询结果缓存的毫秒数
    private static final long IGA_CACHE_DURATION = 60 * 60 * 1000;

    /**
     * Caches the trial answer for IGA_CACHE_DURATION, which is 3,600,000 ms (one hour). The first
     * call and the first call after expiry query the remote service; calls in between reuse isIGA.
     */
    public static boolean checkIga() {
        boolean expired = System.currentTimeMillis() - lastQueryIGATime > IGA_CACHE_DURATION;
        if (isIGA == null || expired) {
            // The class lock lets one thread at a time refresh the cached answer.
            synchronized (LicenseUtils.class) {
                if (isIGA == null || expired) {
                    isIGA = queryIga();
                    lastQueryIGATime = System.currentTimeMillis();
                }
            }
        }
        return isIGA;
    }

    public static boolean queryIga() {
        try {
            // The configuration array is read positionally: index 0 is the base URL and index 1
            // the account id.
            String[] igaConfigs = CvpConfig.current().getIGAConfig();
            if (igaConfigs.length == 0) {
                logger.warn("缺少用户中心变量bos_svc_iga_config_info");
                return false;
            }
            String baseUrl = igaConfigs[0];
            String accountId = igaConfigs[1];
            String groupNumber = "PROCVPRN";
            // A slash is inserted only when the base lacks one. For example, "abc" becomes
            // "abc/kapi/v3/secm/iga/licensetrial/<account>/PROCVPRN".
            String realTokenUrl = baseUrl + ((baseUrl.endsWith("/") ? "" : "/") + String.format("kapi/v3/secm/iga/licensetrial/%s/%s", accountId, groupNumber));
            logger.info("[cvp]用户中心试用url：{}", realTokenUrl);
            // The token is requested from the base URL with a trailing slash ensured.
            String accessToken = AccessTokenUtils.getERPAccessToken(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
            if (StringUtils.isEmpty(accessToken)) {
                logger.warn("[cvp]用户中心获取token为null");
                return false;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("accessToken", accessToken);
            headers.put("Content-Type", "application/json");
            // Sends the GET with 3 attempts through HttpUtils.
            String result = HttpUtils.sendHttpGetWithRetry(realTokenUrl, headers, 3);
            Boolean isTrial = false;
            if (StringUtils.isNotEmpty(result)) {
                JSONObject resultObj = JSON.parseObject(result);
                if (resultObj != null && resultObj.containsKey("data")) {
                    // A null data value makes the unboxing in the return throw; the catch below
                    // then returns false.
                    isTrial = resultObj.getBoolean("data");
                } else {
                    logger.warn("用户中心返回数据格式异常，缺少data字段: {}", result);
                }
            } else {
                logger.warn("用户中心返回结果为空");
            }
            logger.info("[cvp]用户中心试用许可检查结果：{}", isTrial);
            return isTrial;
        }catch (Exception e) {
            // Any failure gives false, and checkIga then caches that false for the full duration.
            logger.error("用户中心是否试用请求异常：{}", e.getMessage(), e);
            return false;
        }
    }

    public static String getVer(){
        // Returns a fixed string literal; nothing else in this class reads it.
        return "2026-2-4 16:24";
    }

    /**
     * 通过反射调用 LicenseServiceHelper.isOverSeaProduct 判断是否海外版产品，方法不存在或调用失败时返回false。
     */
    public static boolean isOverSeaProduct() {
        try {
            // Looked up reflectively, so a LicenseServiceHelper without this method gives false
            // instead of failing.
            Method method = LicenseServiceHelper.class.getMethod("isOverSeaProduct");
            Object result;
            // A static method is invoked without a target; otherwise a new instance is made
            // through the no-argument constructor.
            if (Modifier.isStatic(method.getModifiers())) {
                result = method.invoke(null);
            } else {
                result = method.invoke(LicenseServiceHelper.class.newInstance());
            }
            // Null or any non-Boolean result counts as false.
            return Boolean.TRUE.equals(result);
        } catch (NoSuchMethodException e) {
            logger.debug("isOverSeaProduct: method not found in current version, return false");
            return false;
        } catch (Exception e) {
            logger.error("isOverSeaProduct: invoke error, return false", e);
            return false;
        }
    }

}
