/*
 * Groups the value types of an extraction result as nested classes. A Dict holds one extracted
 * text, its confidence and the Index entries where it was found. Each Index names a page and line
 * and carries a WordsLocation, which is four Coordinate corners. The outer class has no state and
 * only serves as a namespace, so other types refer to GeneralIEResult.Dict and so on.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 提取结果的值类型：字段值、位置及坐标
 */
public class GeneralIEResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One extracted value of a field.
     */
    public static class Dict implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 提取的文本
         */
        private String text;
        /**
         * 文本所在位置，可为空
         */
        private List<Index> indexNew;
        /**
         * 置信度
         */
        private float confidence;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public List<Index> getIndexNew() {
            return indexNew;
        }

        public void setIndexNew(List<Index> indexNew) {
            this.indexNew = indexNew;
        }

        /**
         * Confidence is a primitive float, so it is never missing; a Dict whose confidence was
         * never set reads 0.0f.
         */
        public float getConfidence() {
            return confidence;
        }

        public void setConfidence(float confidence) {
            this.confidence = confidence;
        }
    }

    /**
     * Where a value was found: the page, the whole recognised line and the box of the value.
     */
    public static class Index implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 页码
         */
        private int pageNum;
        /**
         * 所在行的识别文本
         */
        private String words;
        /**
         * 位置
         */
        private WordsLocation wordsLocation;

        /**
         * Primitive int, so an unset page reads as 0, and 0 cannot be told apart from a missing
         * page.
         */
        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public String getWords() {
            return words;
        }

        public void setWords(String words) {
            this.words = words;
        }

        public WordsLocation getWordsLocation() {
            return wordsLocation;
        }

        public void setWordsLocation(WordsLocation wordsLocation) {
            this.wordsLocation = wordsLocation;
        }
    }

    /**
     * Four corners of a box.
     */
    public static class WordsLocation implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Each corner is a separate object, so any of them may be null when not set; nothing here
         * checks that the four form a rectangle.
         */
        private Coordinate leftBottom;//左下
        private Coordinate leftTop;//左上
        private Coordinate rightBottom;//右下
        private Coordinate rightTop;//右上

        public Coordinate getLeftBottom() {
            return leftBottom;
        }

        public void setLeftBottom(Coordinate leftBottom) {
            this.leftBottom = leftBottom;
        }

        public Coordinate getLeftTop() {
            return leftTop;
        }

        public void setLeftTop(Coordinate leftTop) {
            this.leftTop = leftTop;
        }

        public Coordinate getRightBottom() {
            return rightBottom;
        }

        public void setRightBottom(Coordinate rightBottom) {
            this.rightBottom = rightBottom;
        }

        public Coordinate getRightTop() {
            return rightTop;
        }

        public void setRightTop(Coordinate rightTop) {
            this.rightTop = rightTop;
        }
    }

    /**
     * A point in page pixels. The no-argument form is (0,0), which the layout code reads as an
     * unknown position.
     */
    public static class Coordinate implements Serializable {

        private static final long serialVersionUID = 1L;

        private int x;
        private int y;

        /**
         * Leaves x and y at 0, and lets libraries that create objects by reflection build one
         * before setting the fields.
         */
        public Coordinate() {
        }

        /**
         * Sets both axes at once, e.g. new Coordinate(120, 40) gives x 120 and y 40.
         */
        public Coordinate(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }
    }
}
