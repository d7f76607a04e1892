/*
 * Single-letter codes for the business kind of an extraction: contract A, common table B and CAD
 * drawing C. getBizType normalises a caller's code to one of these letters.
 */
package kd.ai.cvp.common.Enum;

import org.apache.commons.lang3.StringUtils;

public enum IeExtractBizType {
    BIZ_TYPE_CONTRACT("A"),
    BIZ_TYPE_COMMON_TABLE("B"),
    BIZ_TYPE_CAD_DRAWING("C");

    private String extractBizType;

    IeExtractBizType(String extractBizType) {
        this.extractBizType = extractBizType;
    }

    public String getExtractBizType() {
        return extractBizType;
    }

    /**
     * Changes the letter on the shared constant, and getBizType then matches against the new
     * letter.
     */
    public void setExtractBizType(String extractBizType) {
        this.extractBizType = extractBizType;
    }

    /**
     * Null or blank input defaults to contract "A". Otherwise a case-insensitive match returns the
     * canonical letter, so "b" gives "B". The input is not trimmed before matching, so " b"
     * returns null.
     */
    public static String getBizType(String type) {
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(type.trim())) {
            return BIZ_TYPE_CONTRACT.getExtractBizType();
        }
        IeExtractBizType[] values = IeExtractBizType.values();
        for (IeExtractBizType value : values) {
            if (value.getExtractBizType().equalsIgnoreCase(type)) {
                return value.getExtractBizType();
            }
        }
        return null;
    }

}
