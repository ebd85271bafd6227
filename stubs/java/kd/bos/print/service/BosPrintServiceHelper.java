// Stand-in for the host platform's print service (a plain stand-in: the renderer is not rebuilt). A template
// is known by its number; a print job is printed as a line and answered with one attachment per task.
package kd.bos.print.service;

import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.standin.Out;

public class BosPrintServiceHelper {
    private static int tasks;

    private BosPrintServiceHelper() {
    }

    public static String getTplIdByNum(String number) {
        return number;
    }

    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach("print" + (++tasks));
        int n = 0;
        for (PrintTask task : work.getTaskList()) {
            String attachId = attach.getTaskId() + "-" + (++n);
            attach.getAttachDetail().add(new PrtAttach.AttachDetail(attachId, attachId + "." + work.getExpType()));
            Out.print("print: template " + task.getTplId() + ", rows " + task.getPkIds() + ", " + work.getExpType()
                    + ", " + work.getPrintLang() + " -> " + attachId);
        }
        return attach;
    }
}
