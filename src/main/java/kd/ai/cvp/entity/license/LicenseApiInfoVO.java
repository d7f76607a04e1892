/*
 * Carries one request to record metered interface usage under a license and rejects bad input
 * while it is built. The constructor checks the call count first, then six required strings, then
 * requires that a product id or an instance code is present. Any failure throws KDBizException
 * with the same localized parameter-error message. The private check helpers hold all the
 * validation, and the getters and setters are plain and do not re-validate.
 */
package kd.ai.cvp.entity.license;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 接口授权计次信息类
 */
public class LicenseApiInfoVO {
    // 租户Id
    private String tenantId;
    // 集团统一编码
    private String tenantCode;
    // 企业名称
    private String tenantName;
    // 企业对应云市场商品id
    private String licenseProductId;
    // 设备码
    private String licenseProductNo;
    // 云市场商品实例编码
    private String licenseProdInstCode;
    // 计量计费类型
    private String licenseType;
    // 资源类型
    private String sourceType;
    // 计次消耗数
    private int callNum;

    public LicenseApiInfoVO(String tenantId, String tenantCode, String tenantName, String licenseProductId,
                            String licenseProductNo, String licenseProdInstCode, String licenseType, String sourceType, int callNum) {
        // Pattern.matches needs the whole decimal text to match, so it must start with a digit
        // from 1 to 9: 5 passes, 0 fails, and -3 fails on the minus sign. Any positive int passes,
        // since Integer.MAX_VALUE has 10 digits and the pattern allows up to 11.
        checkPatternValue("^[1-9]{1}[0-9]{0,10}$", String.valueOf(callNum));
        this.tenantId = checkStringValue(tenantId);
        this.tenantCode = checkStringValue(tenantCode);
        this.tenantName = checkStringValue(tenantName);
        this.licenseProductNo = checkStringValue(licenseProductNo);
        this.licenseType = checkStringValue(licenseType);
        this.sourceType = checkStringValue(sourceType);
        // Only one of the two identifiers is needed: a blank productId with instCode "X" passes,
        // and both are stored as given, blank value included; only both blank is rejected.
        if (StringUtils.isBlank(licenseProductId) && StringUtils.isBlank(licenseProdInstCode)){
            throw new KDBizException(ResManager.loadKDString("参数错误", "LicenseApiInfoVO_0", "ai-cvp-common", new Object[0]));
        }
        this.licenseProductId = licenseProductId;
        this.licenseProdInstCode = licenseProdInstCode;
        this.callNum = callNum;
    }
    //非空判断
    private String checkStringValue(String v){
        if (StringUtils.isBlank(v)){
            throw new KDBizException(ResManager.loadKDString("参数错误", "LicenseApiInfoVO_0", "ai-cvp-common", new Object[0]));
        }
        return v;
    }

    private void checkPatternValue(String patern, String v){
        if (!Pattern.matches(patern, v)){
            throw new KDBizException(ResManager.loadKDString("参数错误", "LicenseApiInfoVO_0", "ai-cvp-common", new Object[0]));
        }
    }
    public String getTenantCode() {
        return tenantCode;
    }

    /**
     * Setters bypass the constructor checks, so a blank value or a zero call count can be stored
     * after construction.
     */
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getLicenseProductId() {
        return licenseProductId;
    }

    public void setLicenseProductId(String licenseProductId) {
        this.licenseProductId = licenseProductId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getLicenseProductNo() {
        return licenseProductNo;
    }

    public void setLicenseProductNo(String licenseProductNo) {
        this.licenseProductNo = licenseProductNo;
    }

    public String getLicenseProdInstCode() {
        return licenseProdInstCode;
    }

    public void setLicenseProdInstCode(String licenseProdInstCode) {
        this.licenseProdInstCode = licenseProdInstCode;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public int getCallNum() {
        return callNum;
    }

    public void setCallNum(int callNum) {
        this.callNum = callNum;
    }
}
