/*
 * Stand-in for the host platform's bill operation status (kd.bos).
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT
}
