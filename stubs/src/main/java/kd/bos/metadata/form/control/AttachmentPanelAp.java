/*
 * Stand-in for the host platform's attachment panel layout item (kd.bos).
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {

    public AttachmentPanelAp(String key, LocaleString name) {
        super(key, name);
    }
}
