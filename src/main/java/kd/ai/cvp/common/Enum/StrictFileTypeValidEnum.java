/*
 * Maps file extensions to the hexadecimal header codes their content may start with, and turns a
 * header code back into an extension. getFileTypeDetail checks the constants in declaration order
 * and takes the first one whose comma-separated code list contains the given code. Only the code
 * shared by DOCX and OFD is passed on to DistinguishFileType, which reads a longer header from the
 * raw bytes. An empty string means no extension was found.
 */
package kd.ai.cvp.common.Enum;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public enum StrictFileTypeValidEnum {
    PDF("pdf","25504446"),
    /**
     * JPG and JPEG carry the same list and JPG is checked first, so these codes always resolve to
     * "jpg"; likewise DOC wins over WPS.
     */
    JPG("jpg","FFD8FFE0,FFD8FFE1,FFD8FFDB"),
    JPEG("jpeg","FFD8FFE0,FFD8FFE1,FFD8FFDB"),
    PNG("png","89504E47"),
    DOC("doc","D0CF11E0"),
    DOCX("docx", "504B0304"),
    OFD("ofd","504B0304"),
    WPS("wps","D0CF11E0");
    private static final Log log = LogFactory.getLog(StrictFileTypeValidEnum.class);
    private String declareName;

    /**
     * One or more header codes joined by commas, matched by substring.
     */
    private String suitableType;

    StrictFileTypeValidEnum(String declareName, String suitableType){
        this.declareName = declareName;
        this.suitableType = suitableType;
    }

    public String getDeclareName(){
        return this.declareName;
    }

    public String getSuitableType(){
        return this.suitableType;
    }

    /**
     * 校验文件类型详细
     * @param suitableType 后缀文件头需要用的
     * @param bytes 文件头
     * @return 文件后缀
     * @throws IOException
     */
    public static String getFileTypeDetail(String suitableType,byte[] bytes) throws IOException{
        log.info("suitableType:{}",suitableType);
        for(StrictFileTypeValidEnum strictValidEnum:StrictFileTypeValidEnum.values()){
            // A substring test, so a shortened code such as "FFD8" still matches JPG, and a null
            // argument throws NullPointerException.
            if (strictValidEnum.suitableType.contains(suitableType)) {
                // Only the exact shared code reaches the longer check; DOCX is the first match for
                // it.
                if ("504B0304".equals(suitableType)) {
                    // docx与ofd文件头相同，需读取更长的文件头区分
                    return DistinguishFileType(bytes);
                } else {
                    log.info("result:{}",strictValidEnum.getDeclareName());
                    return strictValidEnum.getDeclareName();
                }
            }
        }
        return "";
    }

    /**
     * 区分ofd,docx文件
     * @param bytes 文件头
     * @return 文件后缀
     * @throws IOException
     */
    private static String DistinguishFileType(byte[] bytes) throws IOException {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)) {
            // Ten bytes are requested; each code compared below is 20 hex characters long.
            String longHeadStr = StreamHandleUtils.getTypeResultByLength(byteArrayInputStream, 10);
            log.info("长文件类型：{}", longHeadStr);
            // Substring match against the comma-joined list, so any of the four codes gives
            // "docx".
            if ("504B0304140006000800,504B0304140008080800,504B0304140008000800,504B03040A0000000000"
                    .contains(longHeadStr)) {
                return "docx";
            }
            if ("504B0304140000000800".equals(longHeadStr)) {
                return "ofd";
            }
        }
        // Reached when the longer header matches neither list, so the shared prefix alone yields
        // no extension.
        return "";
    }
}
