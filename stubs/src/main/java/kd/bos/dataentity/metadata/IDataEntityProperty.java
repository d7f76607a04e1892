/*
 * Stand-in for the host platform's entity property interface (kd.bos).
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The position of the property in its type. */
    int getOrdinal();

    LocaleString getDisplayName();

    /** The type that holds the property. */
    IDataEntityType getParent();
}
