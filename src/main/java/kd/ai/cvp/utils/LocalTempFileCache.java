/*
 * Keeps binary data as files named "<id>.temp" under a "temp/" folder below a base path, and lets
 * callers write, append, read and delete them by id. Each public operation first makes sure the
 * folder exists, then resolves the id to a file through getFile, which rejects ids that would land
 * outside that folder. A timer started when the class loads deletes temp files that have not been
 * modified for ten minutes. The static cachePath is shared by every path lookup. updateTempFileId
 * works through CvpFileServiceUtils and a FileService to turn a stored document into a temp file
 * id when that id no longer resolves.
 */
package kd.ai.cvp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.tempfile.BaseTempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LocalTempFileCache {
    private static final Log logger;
    private static String cachePath;
    private static final int temp_file_timeout = 600000;
    private static final int temp_file_schdule_period = 600000;
    private static final String temp_file_suffix = "temp";

    static {
        // Schedules the background cleaner as soon as the class is initialised, so cleanup runs
        // whether or not any file is ever saved here.
        startClearTimer();
        // Entries are logged under the BaseTempFileCache logger name, not this class's own.
        logger = LogFactory.getLog(BaseTempFileCache.class);
        // With "./" as the base, files go to "./temp/" relative to the process working directory,
        // and getClientPath's fallback lookup is not reached.
        cachePath = "./";
    }

    /**
     * Every member is static; the throwing constructor stops instances from being created.
     */
    private LocalTempFileCache() {
        throw new KDBizException("init error");
    }

    public static String saveToLocalTempPath(InputStream in) {
        // Builds ids like "tempfile-<random uuid>", stored as "tempfile-<uuid>.temp".
        String id = "tempfile-" + UUID.randomUUID().toString();
        return saveToLocalTempPath(in, id);
    }

    public static String saveToLocalTempPathByAppendType(InputStream inputStream, String fileId) {
        try {
            validExistAndCreate();
            File file = getFile(fileId);
            // Opens in append mode, so calls with the same fileId add their chunks one after
            // another in call order, e.g. for data uploaded in pieces.
            writeToFileByAppendType(file, inputStream);
            return fileId;
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.uploadFailed, new Object[0]);
        }
    }

    public static String saveToLocalTempPath(InputStream in, String fileId) {
        try {
            validExistAndCreate();

            // This check sits inside the try, so a null stream also reaches the caller wrapped as
            // an uploadFailed exception.
            if (in == null){
                throw new KDBizException(ResManager.loadKDString( "待存储的文件不存在，请稍后再试。", "LocalTempFileCache_0", "ai-cvp-common"));
            }
            File file = getFile(fileId);
            // Append is false, so an existing file with this id is truncated and overwritten.
            doWriteToFile(file, in, false);
            return fileId;
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.uploadFailed, new Object[0]);
        }
    }

    public static InputStream getInputStream(String id) {
        try {
            validExistAndCreate();
            File file = getFile(id);
            if (!file.exists()) {
                // A missing file yields null rather than an exception; a returned stream must be
                // closed by the caller.
                return null;
            } else {
                return new FileInputStream(file);
            }
        } catch (Exception e) {
            throw new KDBizException(BosErrorCode.downloadFailed, new Object[]{"id: " + id, e});
        }
    }

    public static boolean remove(String id) {
        try {
            validExistAndCreate();
            File file = getFile(id);
            logger.info("delete file id:{}", id);
            if (file.exists()) {
                Files.delete(file.toPath());
            }

            // Returns true whether or not the file existed; failures surface as a KDException
            // instead of false.
            return true;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, "delete id:" + id, e);
        }
    }

    public static boolean batchRemove(List<String> ids) {
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                try {
                    remove(id);
                } catch (Exception e) {
                    logger.error("移除临时文件异常,异常id:{}", id, e);
                    // Stops at the first failure: ids already removed stay deleted and the
                    // remaining ids are not tried.
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }


    private static void writeToFileByAppendType(File file, InputStream inputStream) {
        if (inputStream != null) {
            doWriteToFile(file, inputStream, true);
        } else {
            throw new KDBizException(ResManager.loadKDString( "待存储的文件不存在，请稍后再试。", "LocalTempFileCache_0", "ai-cvp-common"));
        }
    }


    /**
     * Copies the stream in 8192-byte chunks; the input stream is left open and stays the caller's
     * to close.
     */
    private static void doWriteToFile(File file, InputStream input, boolean isAppend) {
        byte[] buffer = new byte[8192];
        int index = 0;

        try {
            FileOutputStream out = new FileOutputStream(file, isAppend);
            Throwable primaryError = null;

            try {
                // read returns -1 at end of stream, and only the count actually read is written,
                // so a short final chunk is not padded.
                while((index = input.read(buffer)) != -1) {
                    out.write(buffer, 0, index);
                }

                out.flush();
            } catch (Throwable writeError) {
                primaryError = writeError;
                throw writeError;
            } finally {
                if (out != null) {
                    // When the copy already failed, a close error is attached as suppressed so the
                    // original error is the one rethrown.
                    if (primaryError != null) {
                        try {
                            out.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        out.close();
                    }
                }

            }

        } catch (IOException e) {
            // Every IOException from opening, reading, writing, flushing or closing becomes this
            // message-only exception; runtime exceptions pass through unchanged.
            throw new KDBizException(ResManager.loadKDString( "文件处理异常，请联系管理员处理。", "LocalTempFileCache_1", "ai-cvp-common"));
        }
    }

    private static String getClientPath() {
        if (cachePath == null || cachePath.length() == 0) {
            // Runs only when cachePath is null or empty; it then uses the classpath root, or the
            // JVM's user.dir when no root resource is found.
            URL resource = LocalTempFileCache.class.getClassLoader().getResource("");
            cachePath = null != resource ? resource.getPath() : System.getProperty("user.dir");
        }

        if (!StringUtils.isEmpty(cachePath)) {
            // Adds a trailing "/" unless a slash or backslash is already there, since callers
            // append "temp/" directly to the result.
            cachePath = !cachePath.endsWith("/") && !cachePath.endsWith("\\") ? cachePath.concat("/") : cachePath;
        }

        return cachePath;
    }

    private static void validExistAndCreate() {
        File parentFileInfo = getParentFileInfo();
        // Called before each public operation, so a temp folder deleted from outside is created
        // again on next use.
        if (!parentFileInfo.exists()) {
            boolean mkdirs = parentFileInfo.mkdirs();
            if (!mkdirs) {
                throw new KDBizException(ResManager.loadKDString( "系统异常，请稍后再试。", "LocalTempFileCache_2", "ai-cvp-common"));
            }
        }

    }

    public static File getFile(String key) {
        File parent = new File(getClientPath() + "temp/");
        File file = new File(parent, getTempFileName(key));
        // Ids containing path segments such as "../x" resolve to "./x.temp", outside "./temp/",
        // and are rejected here.
        if (!isWithinFolder(parent, file)) {
            throw new KDBizException("invalid file id: " + key);
        }
        return file;
    }

    private static boolean isWithinFolder(File folder, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing, so the check
            // applies to where the file really lands.
            return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
        } catch (IOException e) {
            // A path that cannot be canonicalised counts as outside the folder, so getFile throws
            // for it.
            return false;
        }
    }

    private static String getTempFileName(String key) {
        return key + "." + "temp";
    }

    private static File getParentFileInfo() {
        return new File(getClientPath(), getTempParentPath());
    }

    private static String getTempParentPath() {
        return "temp/";
    }

    private static String getFileId(String path) {
        if (StringUtils.isEmpty(path)) {
            return StringUtils.getEmpty();
        }
        // Takes the text between the last separator and the last dot, e.g.
        // "./temp/tempfile-1a.temp" gives "tempfile-1a", and "a.b.temp" gives "a.b".
        return path.substring(path.lastIndexOf(File.separatorChar) + 1, path.lastIndexOf('.'));
    }


    private static void clearTimeoutKeys() {
        File parentFileInfo = getParentFileInfo();
        if (!parentFileInfo.isDirectory()) {
            return;
        }

        File[] fileDirs = parentFileInfo.listFiles();

        if (fileDirs != null && fileDirs.length > 0) {
            for (File file : fileDirs) {
                // only expired temp files are deleted
                if (!file.exists() || !file.isFile() || !file.getName().endsWith("temp") || file.lastModified() + 600000L >= System.currentTimeMillis()) {
                    continue;
                }
                String fileId = getFileId(file.getPath());
                try {
                    logger.info("fileid:{},lastmodified:{}", fileId, file.lastModified());
                    // Re-resolving through getFile applies the same folder check; a runtime
                    // exception from it ends this pass and is logged by the timer task.
                    File fileToDelete = getFile(fileId);
                    Files.delete(fileToDelete.toPath());
                } catch (IOException e) {
                    logger.error("文件id:{}删除异常，io异常", fileId, e);
                }
            }
        }
    }

    private static void startClearTimer() {
        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    // Catching here matters because an exception escaping a TimerTask stops its
                    // Timer, and no later cleanup would run.
                    LocalTempFileCache.logger.info("执行清除本地临时文件...");
                    LocalTempFileCache.clearTimeoutKeys();
                } catch (Exception e) {
                    LocalTempFileCache.logger.error(e.getMessage());
                }
            }
        };
        Timer timer = new Timer("ai-cvp-localTempFile-cleaner");
        // The first pass runs one second after scheduling, then every 600000 ms (ten minutes).
        timer.schedule(task, 1000L, 600000L);
    }

    /**
     * 临时文件不存在时，将原文档文件转存为临时文件
     *
     * @param tempFileId          临时文件ID。
     * @param cosmicUrl           原文档文件路径。
     * @param fileValidTypeEnum   文件校验类型枚举，用于选择错误消息。
     * @param attachmentFileService 文件服务接口，用于检查原文档是否存在。
     * @return 可用的临时文件ID。
     */
    public static String updateTempFileId(String tempFileId, String cosmicUrl, FileValidTypeEnum fileValidTypeEnum, FileService attachmentFileService) {
        // 检查临时文件是否存在
        boolean localTempFlag = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
        // If the file must be rebuilt, any fileValidTypeEnum other than BASE, null included,
        // selects the comparison-document message.
        logger.info("fileid:{}，存在性：{}", tempFileId, localTempFlag);
        // 如果临时文件不存在
        if (!localTempFlag) {
            // 检查原始文档文件是否存在
            boolean exists = attachmentFileService.exists(cosmicUrl);
            // 如果原始文档文件不存在，抛出异常
            if (!exists) {
                // 根据文件校验类型枚举，选择合适的错误消息
                throw new KDBizException((fileValidTypeEnum == FileValidTypeEnum.BASE)
                        ? ResManager.loadKDString("原文档不存在，请上传后重试！", "LocalTempFileCache_001", "ai-cvp-common")
                        : ResManager.loadKDString("比对文档不存在，请上传后重试！", "LocalTempFileCache_3", "ai-cvp-common"));
            }
            // 将原始文档文件转存为临时文件
            tempFileId = CvpFileServiceUtils.attFile2TempFile(cosmicUrl);
        }
        // When the temp file already exists, cosmicUrl and attachmentFileService are not consulted
        // and the incoming id is returned unchanged; otherwise the id from attFile2TempFile
        // replaces it.
        logger.info("更新缓存结束");
        return tempFileId;
    }


}
