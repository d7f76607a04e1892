/*
 * Describes the layout of a Word paragraph or table as text plus character ranges. It holds the
 * text lines, a total length, and lists of [start, end] pairs for underlined, bracketed and table
 * spans. It is a plain bean, and nothing here checks that a pair has two entries or that start
 * does not exceed end.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: Word 段落/表格版面信息（文本、长度及下划线、括号、表格的字符位置区间）
 */
public class ParagraphLayouts implements Serializable {

    private static final long serialVersionUID = 2899646239104236621L;

    private List<String> texts; //文本，表格每行一条
    private int length; //文本总长度
    private List<List<Integer>> underline_position; //下划线位置区间[起,止]
    private List<List<Integer>> bracket_position; //括号位置区间[起,止]
    private List<List<Integer>> table_position; //表格位置区间[起,止]

    public List<String> getTexts() {
        return texts;
    }

    public void setTexts(List<String> texts) {
        this.texts = texts;
    }

    /**
     * length is stored, not computed from texts. Whoever fills the object has to keep it in step
     * with them.
     */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Each inner list is one [start, end] pair of character offsets. For example, [[3, 7]] marks a
     * single underlined span between offsets 3 and 7.
     */
    public List<List<Integer>> getUnderline_position() {
        return underline_position;
    }

    public void setUnderline_position(List<List<Integer>> underline_position) {
        this.underline_position = underline_position;
    }

    public List<List<Integer>> getBracket_position() {
        return bracket_position;
    }

    public void setBracket_position(List<List<Integer>> bracket_position) {
        this.bracket_position = bracket_position;
    }

    public List<List<Integer>> getTable_position() {
        return table_position;
    }

    public void setTable_position(List<List<Integer>> table_position) {
        this.table_position = table_position;
    }
}
