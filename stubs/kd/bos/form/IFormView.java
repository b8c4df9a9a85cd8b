// Stand-in for the host platform's IFormView: one open page (see FormView).
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    Control getControl(String key);

    void setVisible(Boolean visible, String... keys);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    Object getService(Class<?> type);

    IFormView getViewNoPlugin(String pageId);

    void activate();

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);
}
