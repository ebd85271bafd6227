// Stand-in for the host platform's progress of a long export or import, which its form polls.
package kd.bos.mvc.export;

import java.util.Map;

public interface ExportProgress {
    void feedbackProgress(int total, int done);

    void feedbackCustData(Map<String, Object> data);

    void fail(String message);

    void complete();
}
