// Stand-in for the host platform's print result: the task and its attachments.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private final String taskId;
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public PrtAttach(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    /** One printed file. */
    public static class AttachDetail {
        private final String attachId;
        private final String filePath;

        public AttachDetail(String attachId, String filePath) {
            this.attachId = attachId;
            this.filePath = filePath;
        }

        public String getAttachId() {
            return attachId;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
