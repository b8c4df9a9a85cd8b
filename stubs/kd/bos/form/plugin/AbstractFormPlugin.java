// Stand-in for the host platform's AbstractFormPlugin: a form plug-in bound by the host to its view.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.FormModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public FormModel getModel() {
        return (FormModel) view.getService(FormModel.class);
    }

    public IPageCache getPageCache() {
        return (IPageCache) view.getService(IPageCache.class);
    }
}
