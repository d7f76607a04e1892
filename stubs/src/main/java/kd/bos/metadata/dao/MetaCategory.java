/*
 * Stand-in for the host platform's metadata categories (kd.bos).
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
