// Stand-in for the host platform's file service extension: a stored path is its real path.
package kd.bos.fileservice.extension;

public class FileServiceExt {
    public String getRealPath(String path) {
        return path;
    }
}
