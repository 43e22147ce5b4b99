/*
 * Starts a minimal MIDlet whose canvas records each key code its handler receives. It then checks
 * key dispatch, the result of handleCommand for a Back command, image loading, and a record store
 * written, closed and read back.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.Midlets;

public class DispatchTest {
    /** A MIDlet whose canvas records the keys its handler receives. */
    public static class KeyMidlet extends MIDlet {
        /**
         * Static so that the test can read what the anonymous canvas stores; it is never cleared.
         */
        static final Vector keys = new Vector();

        protected void startApp() {
            DisplayManager.getInstance(this).setCurrent(new BaseCanvas() {
                public void handleKey(int keyCode) {
                    keys.addElement(Integer.valueOf(keyCode));
                }

                protected void paint(Graphics g) {
                }
            });
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void keyPressesReachTheCanvasHandlerAndResourcesLoad() throws Exception {
        MIDlet midlet = Midlets.start(KeyMidlet.class.getName());
        BaseCanvas canvas = (BaseCanvas) DisplayManager.getInstance(midlet).getCurrent();
        Midlets.key(midlet, BaseCanvas.KEY_NUM5);
        Midlets.key(midlet, -1);
        Midlets.waitUntil(() -> KeyMidlet.keys.size() == 2, 5000);
        // 53 is the MIDP code for KEY_NUM5, and -1 arrives unchanged, with both keys in the order
        // pressed.
        assertEquals("[53, -1]", KeyMidlet.keys.toString());
        assertFalse(ResourceUtil.handleCommand(canvas, new Command("Back", Command.BACK, 1), canvas));

        Image splash = ResourceUtil.loadImage("/k.png", -115, 1);
        assertEquals(118, splash.getWidth());
        assertEquals(62, splash.getHeight());

        // The store is created, given one record, closed and reopened without create; the first
        // record added gets id 1 and still holds 1.
        RecordStore store = ResourceUtil.openStore("Sound", true, -115, 1);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        store = ResourceUtil.openStore("Sound", false, -115, 1);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
