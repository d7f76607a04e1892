/*
 * Holds a regular expression whose Chinese text must stay untranslated.
 */
package kd.ai.cvp.common;

public class CvpNotTransConstants {

	/**
	 * Matches text such as 表格3": "not found, where no [ or { occurs between the colon and not
	 * found.
	 */
	public static final String KDLLMResultCallBack_REGEX_01 = "表格[0-9]+\":[^\\[{]*not found";

}
