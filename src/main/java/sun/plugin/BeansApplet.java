package sun.plugin;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;

/**
 * An applet that holds and shows a bean read from a serialized object.
 */
@SuppressWarnings("deprecation")
public class BeansApplet extends Applet {
    public Object bean;

    public BeansApplet(Object bean) {
        this.bean = bean;
        if (bean instanceof Component) {
            setLayout(new BorderLayout());
            add((Component) bean, BorderLayout.CENTER);
        }
    }
}
