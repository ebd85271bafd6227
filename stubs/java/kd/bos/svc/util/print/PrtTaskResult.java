// Stand-in for the host platform's print task result.
package kd.bos.svc.util.print;

public class PrtTaskResult {
    /** An attachment of a print task. */
    public static class Attach {
        private String attachId;

        public String getAttachId() {
            return attachId;
        }

        public void setAttachId(String attachId) {
            this.attachId = attachId;
        }
    }
}
