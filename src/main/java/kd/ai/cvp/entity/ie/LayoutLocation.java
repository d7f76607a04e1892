/*
 * Stores the four corner points of a layout block or text line with the shared Coordinate type.
 * The snake_case names give accessors such as getLeft_top, so the JSON keys stay left_top and the
 * like.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 版面块或文本行的四角坐标
 */
public class LayoutLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Any corner may be null when none was set; nothing ties the four into a rectangle.
     */
    private GeneralIEResult.Coordinate left_top;//左上
    private GeneralIEResult.Coordinate left_bottom;//左下
    private GeneralIEResult.Coordinate right_top;//右上
    private GeneralIEResult.Coordinate right_bottom;//右下

    public GeneralIEResult.Coordinate getLeft_top() {
        return left_top;
    }

    public void setLeft_top(GeneralIEResult.Coordinate left_top) {
        this.left_top = left_top;
    }

    public GeneralIEResult.Coordinate getLeft_bottom() {
        return left_bottom;
    }

    public void setLeft_bottom(GeneralIEResult.Coordinate left_bottom) {
        this.left_bottom = left_bottom;
    }

    public GeneralIEResult.Coordinate getRight_top() {
        return right_top;
    }

    public void setRight_top(GeneralIEResult.Coordinate right_top) {
        this.right_top = right_top;
    }

    public GeneralIEResult.Coordinate getRight_bottom() {
        return right_bottom;
    }

    public void setRight_bottom(GeneralIEResult.Coordinate right_bottom) {
        this.right_bottom = right_bottom;
    }
}
