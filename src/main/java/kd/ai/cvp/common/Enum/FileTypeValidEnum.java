/*
 * Ties each accepted file extension to the hex signatures its content is expected to start with,
 * so a declared extension can be checked against the stream's leading bytes. getSuitableTypeByName
 * turns an extension into its list of allowed signatures. No byte comparison is done here.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 图片验证。后缀与流中二进制校验
 */
public enum FileTypeValidEnum {

    /**
     * 图片的类型后缀对应的流中前8位字符
     */
    PDF("pdf", "25504446"),
    /**
     * JPG, JPEG and PNG list the same four signatures in different orders. DOCX and OFD share one
     * signature, and so do DOC and WPS.
     */
    JPG("jpg", "FFD8FFE0,FFD8FFE1,FFD8FFDB,89504E47"),
    JPEG("jpeg", "FFD8FFE0,FFD8FFE1,FFD8FFDB,89504E47"),
    PNG("png", "89504E47,FFD8FFE0,FFD8FFE1,FFD8FFDB"),
    DOC("doc", "D0CF11E0"),
    DOCX("docx", "504B0304"),
    OFD("ofd", "504B0304"),
    WPS("wps", "D0CF11E0");

    private static final Log log = LogFactory.getLog(FileTypeValidEnum.class);

    private String declareName;

    private String suitableType;

    FileTypeValidEnum(String declareName, String suitableType) {
        this.declareName = declareName;
        this.suitableType = suitableType;
    }

    public String getDeclareName() {
        return declareName;
    }

    public String getSuitableType() {
        return suitableType;
    }


    /**
     * Matches the extension case-insensitively, so "PDF" finds PDF, then splits the signature
     * string on commas, so "jpg" gives four entries. A match returns a fixed-size list. A null or
     * unlisted name such as "bmp" returns an immutable empty list.
     */
    public static List<String> getSuitableTypeByName(String name) {
        FileTypeValidEnum[] values = FileTypeValidEnum.values();
        List<String> lists = Arrays.stream(values).filter(v -> v.getDeclareName().equalsIgnoreCase(name))
                .map(FileTypeValidEnum::getSuitableType).collect(Collectors.toList());
        if (!lists.isEmpty()) {
            return Arrays.asList(lists.get(0).split(","));
        }
        return Collections.emptyList();
    }


}
