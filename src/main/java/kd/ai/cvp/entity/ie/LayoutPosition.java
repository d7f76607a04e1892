/*
 * Keeps the left edge and the vertical span of a block as xmin, ymin and ymax; no right edge is
 * stored.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 大模型版面块的坐标范围
 */
public class LayoutPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    private int xmin;//最小x
    private int ymin;//最小y
    /**
     * With ymin 100 and ymax 160 the block is 60 units tall; all three values default to 0 when
     * unset.
     */
    private int ymax;//最大y

    public int getXmin() {
        return xmin;
    }

    public void setXmin(int xmin) {
        this.xmin = xmin;
    }

    public int getYmin() {
        return ymin;
    }

    public void setYmin(int ymin) {
        this.ymin = ymin;
    }

    public int getYmax() {
        return ymax;
    }

    public void setYmax(int ymax) {
        this.ymax = ymax;
    }
}
