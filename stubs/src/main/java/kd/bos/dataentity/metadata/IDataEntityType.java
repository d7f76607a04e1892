/*
 * Stand-in for the host platform's entity type interface (kd.bos).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    /** The number of the main entity this type belongs to. */
    String getExtendName();
}
