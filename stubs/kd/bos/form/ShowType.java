// Stand-in for the host platform's ShowType: where a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, NewTabPage
}
