// Stand-in for the host platform's UploadListener: told when files are uploaded to or removed from an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {

    void upload(UploadEvent evt);

    void remove(UploadEvent evt);
}
