/*
 * Stand-in for the host platform's file service factory (kd.bos): the attachment and image
 * services keep their files in the folders "attachment" and "image" under the system property
 * "cvp.file.dir" (default: "cvp-files" in the temp directory).
 */
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    private static final Path ROOT = Paths.get(System.getProperty("cvp.file.dir",
            Paths.get(System.getProperty("java.io.tmpdir"), "cvp-files").toString()));

    private static final FileService ATTACHMENT = new FileService(ROOT.resolve("attachment"));
    private static final FileService IMAGE = new FileService(ROOT.resolve("image"));

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
