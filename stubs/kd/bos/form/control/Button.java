// Stand-in for the host platform's Button: keeps its click listeners; click() fires an event whose source is the button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {

    private final List<ItemClickListener> clickListeners = new ArrayList<>();

    public Button(String key) {
        super(key);
    }

    public void addClickListener(ItemClickListener listener) {
        clickListeners.add(listener);
    }

    public void click() {
        for (ItemClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }
}
