// Stand-in for the host platform's Html control: keeps the HTML content the page would show.
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public Html(String key) {
        super(key);
    }

    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
