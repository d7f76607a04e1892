/*
 * Stand-in for the host platform's own error codes (kd.bos). Messages take the exception's
 * arguments through String.format.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");
    public static final ErrorCode uploadFailed = new ErrorCode("bos.uploadFailed", "File upload failed.");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "File download failed: %s");
    public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "File delete failed: %s");
    public static final ErrorCode fileIsExistFailed = new ErrorCode("bos.fileIsExistFailed", "File existence check failed: %s");
}
