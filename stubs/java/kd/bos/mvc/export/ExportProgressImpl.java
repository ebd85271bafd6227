// Stand-in for the host platform's progress of a task: what the polling form would show is printed.
package kd.bos.mvc.export;

import java.util.Map;

import kd.bos.standin.Out;

public class ExportProgressImpl implements ExportProgress {
    private final String taskId;

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void feedbackProgress(int total, int done) {
        Out.print("progress " + taskId + ": " + done + "/" + total);
    }

    @Override
    public void feedbackCustData(Map<String, Object> data) {
        Out.print("progress " + taskId + " data: " + Out.json(data));
    }

    @Override
    public void fail(String message) {
        Out.print("progress " + taskId + " failed: " + message);
    }

    @Override
    public void complete() {
        Out.print("progress " + taskId + " complete");
    }
}
