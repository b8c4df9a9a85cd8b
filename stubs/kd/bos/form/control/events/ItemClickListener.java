// Stand-in for the host platform's ItemClickListener: told when a control is clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ItemClickListener {

    void click(EventObject evt);
}
