/*
 * Stand-in for the phone's camera under MicroEmulator: the Player that
 * Manager.createPlayer("capture://video") returns. Plain Java, never part of the suite jar.
 */
package camerastub;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

/**
 * A camera player: the usual Player states, and one VideoControl (viewfinder and snapshots).
 */
public final class CameraPlayer implements Player {

    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private final CameraVideoControl videoControl = new CameraVideoControl(this);
    private long startedAt = 0;

    public synchronized int getState() {
        return state;
    }

    public void realize() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }
    }

    public void prefetch() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
        }
        videoControl.startPreview();
        notifyListeners(PlayerListener.STARTED, Long.valueOf(0));
    }

    public void stop() throws MediaException {
        long at;
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            at = getMediaTime();
            state = PREFETCHED;
        }
        videoControl.stopPreview();
        notifyListeners(PlayerListener.STOPPED, Long.valueOf(at));
    }

    public void deallocate() {
        synchronized (this) {
            if (state == CLOSED) {
                throw new IllegalStateException("player is closed");
            }
            if (state == STARTED) {
                try {
                    stop();
                } catch (MediaException e) {
                }
            }
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
        }
        videoControl.stopPreview();
        MIDletBridge.removeMediaPlayer(this);
        notifyListeners(PlayerListener.CLOSED, null);
    }

    /**
     * Seeking always fails here with MediaException, even in UNREALIZED, where MMAPI throws
     * IllegalStateException instead.
     */
    public long setMediaTime(long now) throws MediaException {
        checkOpen();
        throw new MediaException("a camera cannot seek");
    }

    public synchronized long getMediaTime() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
        if (state != STARTED) {
            return TIME_UNKNOWN;
        }
        return (System.currentTimeMillis() - startedAt) * 1000;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-raw";
    }

    /**
     * The count is only checked for 0 and otherwise ignored, and the state is not checked, while
     * MMAPI also throws IllegalStateException when the player is STARTED or CLOSED.
     */
    public void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
    }

    /**
     * A closed player still takes and drops listeners in this stub, while MMAPI's
     * addPlayerListener and removePlayerListener throw IllegalStateException in CLOSED.
     */
    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkControls();
        return new Control[] { videoControl };
    }

    public Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        checkControls();
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) {
            return videoControl;
        }
        return null;
    }

    private synchronized void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    private synchronized void checkControls() {
        if (state == CLOSED || state == UNREALIZED) {
            throw new IllegalStateException("player is " + (state == CLOSED ? "closed" : "not realized"));
        }
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
