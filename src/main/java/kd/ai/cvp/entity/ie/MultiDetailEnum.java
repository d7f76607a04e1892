/*
 * Defines two detail levels, each with a string label and a minimum picture token length;
 * getCurrentMultiDetail always returns LOW.
 */
package kd.ai.cvp.entity.ie;

public enum MultiDetailEnum {

    HIGH("high",5120), LOW("low",1312);

    private String detail;

    private int minPicTokenLen;

    MultiDetailEnum(String detail, int minPicTokenLen) {
        this.detail = detail;
        this.minPicTokenLen = minPicTokenLen;
    }

    public String getDetail() {
        return detail;
    }

    public int getMinPicTokenLen() {
        return minPicTokenLen;
    }

    /**
     * Reads no setting or argument, so every caller gets LOW, with detail "low" and minPicTokenLen
     * 1312.
     */
    public static MultiDetailEnum getCurrentMultiDetail(){
        return LOW;
    }



}
