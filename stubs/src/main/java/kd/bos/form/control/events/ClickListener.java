/*
 * Stand-in for the host platform's click listener (kd.bos).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
