// Stand-in for the host platform's AttachmentPanel: keeps its upload listeners; upload/remove fire an UploadEvent from the panel.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void upload(Object[] urls) {
        for (UploadListener listener : uploadListeners) {
            listener.upload(new UploadEvent(this, urls));
        }
    }

    public void remove(Object[] urls) {
        for (UploadListener listener : uploadListeners) {
            listener.remove(new UploadEvent(this, urls));
        }
    }
}
