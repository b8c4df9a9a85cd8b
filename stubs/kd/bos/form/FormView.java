// Stand-in for the host platform's form view: one page in memory, recording the forms and messages it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.Control;

/**
 * showForm and showMessage only record their argument in memory, where the platform sends them on
 * to the client. showForm also builds the child page at once, so getViewNoPlugin can find the
 * child page straight after the call.
 */
public class FormView implements IFormView {

    private final FormShowParameter showParameter;
    private final FormView parent;
    private final Map<String, FormView> pages;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final FormModel model = new FormModel();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private boolean activated;

    public FormView(String formId, FormShowParameter showParameter) {
        this(formId, showParameter, null);
    }

    public FormView(String formId, FormShowParameter showParameter, FormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        showParameter.setFormId(formId);
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString());
        }
        showParameter.setRootPageId(parent == null ? showParameter.getPageId() : parent.showParameter.getRootPageId());
        // the pages of one root, shared by every view under it
        this.pages = parent == null ? new HashMap<>() : parent.pages;
        pages.put(showParameter.getPageId(), this);
    }

    public <T extends Control> T addControl(T control) {
        controls.put(control.getKey(), control);
        return control;
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    public FormModel getModel() {
        return model;
    }

    @Override
    public Object getService(Class<?> type) {
        if (type == IPageCache.class) {
            return pageCache;
        }
        if (type == FormModel.class) {
            return model;
        }
        return null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pages.get(pageId);
    }

    @Override
    public void activate() {
        activated = true;
    }

    public boolean isActivated() {
        return activated;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // a page's pending actions go to its client; this in-memory host has none
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        new FormView(parameter.getFormId(), parameter, this);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    private static class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
