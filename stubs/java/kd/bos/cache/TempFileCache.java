// Stand-in for the host platform's temp file cache: files uploaded for a run (the runner's --temp-file) by
// their url, held in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.standin.Store;

public class TempFileCache {
    /** The file at this url, or null when there is none. */
    public InputStream getInputStream(String url) {
        Object bytes = Store.settings("tempfile").get(url);
        return bytes == null ? null : new ByteArrayInputStream((byte[]) bytes);
    }
}
