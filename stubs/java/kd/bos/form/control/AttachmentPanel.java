// Stand-in for the host platform's attachment panel: the runner's event step "upload=[{file}, ...]" uploads files
// (a refused upload prints its message), "remove={file}" removes one; the files a plug-in binds are printed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.standin.Out;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public void bindData(List<Map<String, Object>> files) {
        Out.print(getView(), getKey() + " files: " + Out.json(files));
    }

    @Override
    public void fireEvent(String name, String args) {
        if ("upload".equals(name)) {
            UploadEvent e = new UploadEvent(this, JSON.parseArray(args).toArray());
            new ArrayList<>(listeners).forEach(l -> l.upload(e));
            Out.print(getView(), getKey() + (e.isCancel() ? " upload refused: " + e.getCancelMsg() : " uploaded"));
        } else if ("remove".equals(name)) {
            UploadEvent e = new UploadEvent(this, new Object[] { JSON.parseObject(args) });
            new ArrayList<>(listeners).forEach(l -> l.afterRemove(e));
        } else {
            super.fireEvent(name, args);
        }
    }
}
