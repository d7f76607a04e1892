/*
 * Carries the filters for a license call-count query: tenant identity, device and product
 * identifiers, the metering type and a time window. It is a mutable bean with no logic. Every
 * field starts null and is filled through its setter before the object is passed to the query.
 * Being Serializable, it can be stored or sent as a whole.
 */
package kd.ai.cvp.entity.license;

import java.io.Serializable;

/**
 * @desc: 查询许可调用量（/vrsp/license/queryCallNumByType）入参
 */
public class LicenseStatisticsVO implements Serializable {

    private static final long serialVersionUID = 997860931448308383L;

    // 租户Id
    private String tenantId;
    // 集团统一编码
    private String tenantCode;
    // 设备码
    private String licenseProductNo;
    // 云市场商品实例编码
    private String licenseProdInstCode;
    // 企业对应云市场商品id，无实例编码时才传
    private String productId;
    // 计量计费类型
    private String licenseType;
    // 统计开始时间（毫秒）
    private Long beginTime;
    // 统计结束时间（毫秒）
    private Long endTime;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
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

    /**
     * Nothing in this class enforces the either-or with licenseProdInstCode. Both may be set, or
     * both left null.
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Returns a boxed Long, so an unset start stays null. Unboxing it into a long without a check
     * throws NullPointerException.
     */
    public Long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * Like the start time, this is null until set. Nothing here checks that the end does not come
     * before the start.
     */
    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
