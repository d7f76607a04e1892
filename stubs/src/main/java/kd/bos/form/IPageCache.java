/*
 * Stand-in for the host platform's page cache interface (kd.bos): text values kept for one page.
 */
package kd.bos.form;

public interface IPageCache {

    String getPageId();

    String get(String key);

    void put(String key, String value);

    /** A large value; kept in the same place as the others. */
    String getBigObject(String key);
}
