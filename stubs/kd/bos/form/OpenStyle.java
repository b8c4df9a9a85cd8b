// Stand-in for the host platform's open style: the target container key and show type of a form to open.
package kd.bos.form;

public class OpenStyle {

    private String targetKey;
    private ShowType showType;

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
