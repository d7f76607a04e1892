/*
 * Stand-in for the host platform's file service (kd.bos): files kept under a local folder at
 * their storage path. Every call takes a path or a URL naming one (see FileServiceExt); a path
 * that would leave the folder is refused.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;

public class FileService {

    private final Path root;
    private final FileServiceExt ext = new FileServiceExt();

    public FileService(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }

    /** Stores the item's content at its path and returns that path. */
    public String upload(FileItem item) {
        Path file = resolve(item.getPath());
        try (InputStream in = item.getInStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        return item.getPath();
    }

    public boolean exists(String pathOrUrl) {
        return pathOrUrl != null && !pathOrUrl.isBlank() && Files.isRegularFile(resolve(pathOrUrl));
    }

    public InputStream getInputStream(String pathOrUrl) {
        try {
            return Files.newInputStream(resolve(pathOrUrl));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, pathOrUrl);
        }
    }

    public long getFileSize(String pathOrUrl) {
        try {
            return Files.size(resolve(pathOrUrl));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.downloadFailed, pathOrUrl);
        }
    }

    public void delete(String pathOrUrl) {
        try {
            Files.deleteIfExists(resolve(pathOrUrl));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.deleteFailed, pathOrUrl);
        }
    }

    private Path resolve(String pathOrUrl) {
        String path = ext.getRealPath(pathOrUrl);
        Path file = root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDException(BosErrorCode.fileIsExistFailed, "invalid path: " + pathOrUrl);
        }
        return file;
    }
}
