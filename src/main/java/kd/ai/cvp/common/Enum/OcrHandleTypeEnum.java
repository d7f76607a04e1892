/*
 * Numeric codes 1 to 4 that select how a file is prepared before it is sent to the recognition
 * algorithm.
 */
package kd.ai.cvp.common.Enum;

/**
 * 请求识别算法前对文件的处理方式
 */
public enum OcrHandleTypeEnum {
    // 图片，压缩后识别
    TYPE_IMG(1),
    // pdf 不处理，原样传给算法
    TYPE_PDF_ORIGIN(2),
    // pdf 只识别首页
    TYPE_PDF_FIRSTPAGE(3),
    // pdf 拆分后识别全部页
    TYPE_PDF_ALLPAGES(4);

    private int type;

    OcrHandleTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
