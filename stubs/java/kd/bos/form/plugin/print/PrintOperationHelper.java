// Stand-in for the host platform's print helper: a mobile preview is printed.
package kd.bos.form.plugin.print;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.standin.Out;
import kd.bos.svc.util.print.PrtTaskResult;

public class PrintOperationHelper {
    private PrintOperationHelper() {
    }

    public static void mobilePreview(IFormView view, IFormView parent, String taskId, List<PrtTaskResult.Attach> attaches) {
        Out.print(view, "preview print " + taskId + ": "
                + attaches.stream().map(PrtTaskResult.Attach::getAttachId).collect(Collectors.joining(", ")));
    }
}
