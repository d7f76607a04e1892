/*
 * Holds a maximum and a minimum pixel count as two ints with underscored names, giving accessors
 * such as getMax_pixels; both start at 0 and no method checks their order.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class MultiImagePixLimitVO implements Serializable {

    private int max_pixels;
    private int min_pixels;

    public int getMax_pixels() {
        return max_pixels;
    }

    public void setMax_pixels(int max_pixels) {
        this.max_pixels = max_pixels;
    }

    public int getMin_pixels() {
        return min_pixels;
    }

    public void setMin_pixels(int min_pixels) {
        this.min_pixels = min_pixels;
    }



}
