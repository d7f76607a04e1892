/*
 * Stand-in for the host platform's data entity state (kd.bos): which properties of a
 * DynamicObject count as changed by the user, by property ordinal.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Ordinals of the properties set since creation or load and not cleared. */
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }
}
