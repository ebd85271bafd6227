// Stand-in for the host platform's file service: the files stored in memory by their path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.standin.Store;

public class FileService {
    /** The file at this path, or null when there is none. */
    public InputStream getInputStream(String path) {
        Object bytes = Store.settings("fileservice").get(path);
        return bytes == null ? null : new ByteArrayInputStream((byte[]) bytes);
    }
}
