/*
 * Stand-in for the host platform's string helpers in kd.bos.dataentity: the same as kd.bos.util's.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
}
