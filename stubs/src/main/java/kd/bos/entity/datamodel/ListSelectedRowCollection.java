/*
 * Stand-in for the host platform's selected list rows (kd.bos): what a list form (a list F7)
 * hands back to its opener when it closes.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
