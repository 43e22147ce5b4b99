package app.dispatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The screen of one MIDlet: what it shows now, and what it shows next.
 */
public class DisplayManager {
    private final Display display;

    private DisplayManager(Display display) {
        this.display = display;
    }

    /**
     * Each call makes a new wrapper, but all wrappers for one MIDlet share its single Display.
     */
    public static DisplayManager getInstance(MIDlet midlet) {
        return new DisplayManager(Display.getDisplay(midlet));
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    /**
     * The new screen may not be visible yet when this returns.
     */
    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }
}
