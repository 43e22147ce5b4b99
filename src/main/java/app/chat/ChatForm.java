/*
 * Builds one screen's fields from a screen code, keeps which focusable field has focus and how far
 * the body is scrolled, and draws the result. The constructor fills the field vector from a switch
 * on the code, reading saved settings and service flags from MainCanvas, then focuses the first
 * focusable field. Getters and setters all go through field(), so an index outside the form reads
 * as -1, null or false and a write to it is ignored. Layout is not cached: field heights are
 * summed afresh by fieldTop, so scrolling, keepVisible and paint always agree with the current
 * fields and screen size.
 */
package app.chat;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.chat.com.projectgoth.Roshan.Main;

/**
 * The built-in full-screen forms and overlays, chosen by screen code. A form is a column of
 * fields: 0 text, 1 password, 5 action (Continue acts on it), 6 check box, and 2 a paragraph of
 * text that cannot be focused. MainCanvas finds fields by their labels, so the labels here are the
 * ones it compares. Text fields are edited in MainCanvas's TextBox; check boxes keep their
 * identifying text ("Save Password", "Share Mobile", ...) as their value.
 */
public class ChatForm {
    /**
     * Type codes kept as the first element of each field array; isFocusable treats all of them
     * except PARAGRAPH as focusable.
     */
    public static final int TEXT = 0;
    public static final int PASSWORD = 1;
    public static final int PARAGRAPH = 2;
    public static final int ACTION = 5;
    public static final int CHECKBOX = 6;

    public int formId;
    public String title;

    /** Fields, each {Integer type, String label, String value, Boolean checked}. */
    private Vector fields = new Vector();
    /**
     * Stays -1 when the form has only paragraphs (codes 1, 48 and the default case), which makes
     * selectNext and selectPrevious scroll instead of moving focus.
     */
    private int focusedIndex = -1;
    /** Pixels the body is scrolled down by. */
    private int scrollY = 0;

    /**
     * Builds the form for screen code; extra is the text the code needs: the username for 4 and
     * 8, the IM name for 22, the help text for 12, 18 and 35 (and any code without a form).
     */
    public ChatForm(String title, int formId, String extra) {
        this.title = title;
        this.formId = formId;

        // Any code without a case, including the help overlays, falls to the default branch and
        // becomes a single paragraph.
        switch (formId) {
        case 1:
            // With a null clientId the version line is left out, so the paragraph is just the
            // client name.
            addParagraph("Chat client" + (Main.clientId != null ? "\nVersion " + Main.clientId : ""));
            addParagraph("Chat, send photos and visit your pages on the network from your phone.");
            break;
        case 3:
            addParagraph("Add a contact by:");
            addAction("chatnet");
            addAction("Mobile Number");
            // Service actions are added only when their MainCanvas flags are set, so the index of
            // each later action varies; callers must match by label, not position.
            if (MainCanvas.msnEnabled) {
                addAction("MSN");
            }
            if (MainCanvas.yahooEnabled) {
                addAction("Yahoo!");
            }
            if (MainCanvas.aimEnabled) {
                addAction("AIM");
            }
            break;
        case 4:
            addField(TEXT, "chatnet Username", extra);
            // The label is what the user sees; the value "Share Mobile" is the identifying text
            // that getFieldValue returns for this check box.
            addCheckBox("Share my mobile number", "Share Mobile", false);
            addAction("Add Contact");
            break;
        case 8:
            // A null extra gives a paragraph starting with a space, " would like to add you as a
            // contact."
            addParagraph((extra != null ? extra.trim() : "") + " would like to add you as a contact.");
            addCheckBox("Add to my contact list", "Add to Contact List", true);
            addCheckBox("Share my mobile number", "Share Mobile", false);
            addAction("Allow");
            addAction("Reject");
            break;
        case 9:
            addField(TEXT, "Display Name", null);
            addField(TEXT, "chatnet Username", null);
            addField(TEXT, "Mobile Number", null);
            addField(TEXT, "MSN Username", null);
            addField(TEXT, "Yahoo! ID", null);
            addField(TEXT, "AIM Username", null);
            addAction("Save");
            break;
        case 11:
            addField(TEXT, "Room Name", null);
            addAction("Create");
            addAction("Help?");
            break;
        case 13: {
            String server = MainCanvas.readServerSetting(1);
            String port = MainCanvas.readServerSetting(2);
            // A saved server or port wins; only when readServerSetting returns null is the
            // ServerConnection value shown.
            addField(TEXT, "Server", server != null ? server : ServerConnection.host);
            addField(TEXT, "Port", port != null ? port : ServerConnection.port);
            addAction("Connect");
            break;
        }
        case 14:
            addParagraph("Enter the mobile number of your account. Your login details will be sent to it.");
            addField(TEXT, "Mobile Number", null);
            addAction("Submit");
            break;
        case 15:
            addField(TEXT, "Username", null);
            addField(PASSWORD, "Password", null);
            // Each box starts checked only when its setting slot holds exactly 1; slots 1, 4, 5, 7
            // and 6 map to these five boxes in order.
            addCheckBox("Save Password", "Save Password", MainCanvas.readSetting(1) == 1);
            addCheckBox("MSN", "MSN", MainCanvas.readSetting(4) == 1);
            addCheckBox("Yahoo!", "Yahoo!", MainCanvas.readSetting(5) == 1);
            addCheckBox("AIM", "AIM", MainCanvas.readSetting(7) == 1);
            addCheckBox("Show offline contacts", "Show offline contacts", MainCanvas.readSetting(6) == 1);
            addAction("Login");
            addAction("Forgot Details");
            addAction("Connection Type");
            break;
        case 17:
            addField(TEXT, "Destination Number", null);
            addField(TEXT, "Origin Number", null);
            addAction("Call");
            addAction("Help?");
            break;
        case 22:
            // With a null extra the text reads "Enter your IM login details."
            addParagraph("Enter your " + (extra != null ? extra : "IM") + " login details.");
            addField(TEXT, "Username", null);
            addField(PASSWORD, "Password", null);
            addAction("Save");
            break;
        case 23:
            addParagraph("Invite a friend by SMS.");
            addField(TEXT, "Mobile Number", null);
            addField(TEXT, "Your name", null);
            addAction("Invite");
            break;
        case 34:
            addField(TEXT, "Room Name", null);
            addAction("Search");
            addAction("Help?");
            break;
        case 40:
            addParagraph("Enter your mobile number to receive a new activation code.");
            addField(TEXT, "Mobile Number", null);
            addAction("Send");
            break;
        case 41:
            addParagraph("Your account is not activated yet. Enter the activation code you received by SMS.");
            addAction("Enter Code");
            addAction("Resend Code");
            addAction("Remind me later");
            break;
        case 42:
            addParagraph("Choose how to connect to the network.");
            addAction("TCP");
            addAction("HTTP");
            addAction("Manual");
            break;
        case 48:
            addParagraph("Welcome! Chat with your friends, join chat rooms and share photos.");
            addParagraph("Press Continue to choose how to connect.");
            break;
        default:
            // Help overlays (12, 18, 35) and anything else show the text they were given.
            addParagraph(extra != null ? extra : "");
            break;
        }

        // Picks the first focusable field in order; for code 8 the paragraph at index 0 is skipped
        // and the check box at index 1 gets focus.
        for (int i = 0; i < fields.size(); i++) {
            if (isFocusable(i)) {
                focusedIndex = i;
                break;
            }
        }
    }

    private void addField(int type, String label, String value) {
        // Every field gets a Boolean, even non-check boxes, so isChecked can unbox element 3 of
        // any field without a null check.
        fields.addElement(new Object[] { new Integer(type), label, value, new Boolean(false) });
    }

    private void addParagraph(String text) {
        // A paragraph's text lives in the label slot; fieldHeight and paint wrap the label, and
        // its value stays null.
        addField(PARAGRAPH, text, null);
    }

    private void addAction(String label) {
        addField(ACTION, label, null);
    }

    private void addCheckBox(String label, String value, boolean checked) {
        fields.addElement(new Object[] { new Integer(CHECKBOX), label, value, new Boolean(checked) });
    }

    private Object[] field(int index) {
        // Covers -1 too, so focusedIndex of -1 passed to any accessor yields null rather than an
        // exception.
        if (index < 0 || index >= fields.size()) {
            return null;
        }
        return (Object[]) fields.elementAt(index);
    }

    private boolean isFocusable(int index) {
        int type = getFieldType(index);
        // An out-of-range index has type -1 and so is never focusable.
        return type == TEXT || type == PASSWORD || type == ACTION || type == CHECKBOX;
    }

    public int getFieldCount() {
        return fields.size();
    }

    /** The field's type, or -1 for an index outside the form. */
    public int getFieldType(int index) {
        Object[] f = field(index);
        return f == null ? -1 : ((Integer) f[0]).intValue();
    }

    public String getFieldLabel(int index) {
        Object[] f = field(index);
        return f == null ? null : (String) f[1];
    }

    /** Text of a text field, or the identifying text of a check box. */
    public String getFieldValue(int index) {
        Object[] f = field(index);
        return f == null ? null : (String) f[2];
    }

    public void setFieldValue(int index, String value) {
        Object[] f = field(index);
        if (f != null) {
            f[2] = value;
        }
    }

    public boolean isChecked(int index) {
        Object[] f = field(index);
        return f != null && ((Boolean) f[3]).booleanValue();
    }

    public void setChecked(int index, boolean checked) {
        Object[] f = field(index);
        if (f != null) {
            f[3] = new Boolean(checked);
        }
    }

    /** Index of the focused field, or -1 when the form has nothing to focus. */
    public int getSelectedIndex() {
        return focusedIndex;
    }

    public void setSelectedIndex(int index) {
        // Paragraphs and out-of-range indexes are ignored and the current focus is kept.
        if (isFocusable(index)) {
            focusedIndex = index;
            keepVisible(index);
        }
    }

    /** Fills the username and password fields (a null password leaves it empty). */
    public void setLoginFields(String username, String password) {
        for (int i = 0; i < fields.size(); i++) {
            int type = getFieldType(i);
            String label = getFieldLabel(i);
            // Text fields match only by the label "Username", but every PASSWORD field receives
            // the password whatever its label; forms without such fields are left unchanged.
            if (type == TEXT && "Username".equals(label)) {
                setFieldValue(i, username);
            } else if (type == PASSWORD) {
                setFieldValue(i, password);
            }
        }
    }

    /** Up: focus the previous field, or scroll up when there is none. */
    public void selectPrevious() {
        // With focusedIndex -1 the loop starts at -2 and never runs, so the key just scrolls.
        for (int i = focusedIndex - 1; i >= 0; i--) {
            if (isFocusable(i)) {
                focusedIndex = i;
                keepVisible(i);
                return;
            }
        }
        // Scrolls up one line height; scrollBy clamps at 0, so repeated presses reveal a leading
        // paragraph and then stop.
        scrollBy(-lineHeight());
    }

    /** Down: focus the next field, or scroll down when there is none. */
    public void selectNext() {
        // Without a focused field there is no next one to search for, so the key only scrolls.
        if (focusedIndex >= 0) {
            for (int i = focusedIndex + 1; i < fields.size(); i++) {
                if (isFocusable(i)) {
                    focusedIndex = i;
                    keepVisible(i);
                    return;
                }
            }
        }
        scrollBy(lineHeight());
    }

    /** Same as selectPrevious; the overlays call this name for the up key. */
    public void scrollUp() {
        selectPrevious();
    }

    /** Same as selectNext; the overlays call this name for the down key. */
    public void scrollDown() {
        selectNext();
    }

    private static Font font() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private static int lineHeight() {
        return font().getHeight();
    }

    private static int bodyTop() {
        return MainCanvas.barTop + 4;
    }

    private static int bodyHeight() {
        // The body runs from barTop to the screen bottom, less a 4-pixel margin above and below.
        return MainCanvas.screenHeight - MainCanvas.barTop - 8;
    }

    private static int innerWidth() {
        return MainCanvas.screenWidth - 16;
    }

    private int fieldHeight(int index) {
        int fh = lineHeight();
        switch (getFieldType(index)) {
        case PARAGRAPH:
            // A paragraph is one line height per wrapped line plus 4; three lines at a 13-pixel
            // font give 43.
            return Device.wrapText(getFieldLabel(index), font(), innerWidth()).size() * fh + 4;
        case TEXT:
        case PASSWORD:
            // A label row, a box row and 10 pixels of padding; a 13-pixel font gives 36.
            return fh + fh + 4 + 6;
        case CHECKBOX:
            // At least 14 pixels so the check box graphic fits even with a small font; 13 pixels
            // gives 18.
            return (fh > 14 ? fh : 14) + 4;
        case ACTION:
            // Button height plus margin; a 13-pixel font gives 21. Unknown types take no space.
            return fh + 4 + 4;
        default:
            return 0;
        }
    }

    /**
     * Sums the heights of all fields above, re-wrapping paragraphs each time;
     * fieldTop(fields.size()) is therefore the total content height used by barHeight.
     */
    private int fieldTop(int index) {
        int y = 0;
        for (int i = 0; i < index; i++) {
            y += fieldHeight(i);
        }
        return y;
    }

    private int barHeight() {
        return fieldTop(fields.size());
    }

    private void scrollBy(int delta) {
        // max is negative when the content is shorter than the body; the upper clamp runs first,
        // so the lower one then leaves scrollY at 0.
        int max = barHeight() - bodyHeight();
        scrollY += delta;
        if (scrollY > max) {
            scrollY = max;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * Moves the view by the least amount: the field's top is aligned when it is above the view,
     * its bottom when below. With a body 200 high, a field at 250 of height 36 ends at 286, so
     * scrollY becomes 86.
     */
    private void keepVisible(int index) {
        int top = fieldTop(index);
        int bottom = top + fieldHeight(index);
        if (top < scrollY) {
            scrollY = top;
        } else if (bottom > scrollY + bodyHeight()) {
            scrollY = bottom - bodyHeight();
        }
        // The paragraph just above the first field stays in view with it.
        if (index > 0 && getFieldType(index - 1) == PARAGRAPH) {
            int paragraphTop = fieldTop(index - 1);
            // The paragraph is pulled into view only when it and the field fit together; otherwise
            // the field alone stays visible.
            if (paragraphTop < scrollY && bottom - paragraphTop <= bodyHeight()) {
                scrollY = paragraphTop;
            }
        }
    }

    /** Draws the whole screen: a title bar in the header strip and the fields below it. */
    public void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        int top = MainCanvas.barTop;
        Font plain = font();
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        g.setClip(0, 0, w, h);
        // Draws the header one row at a time, shading from the lighter blue at row 0 to the darker
        // blue at row top - 1.
        for (int i = 0; i < top; i++) {
            int[] rgb = Colors.gradientColor(136, 170, 221, 51, 85, 153, i, 0, top - 1);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(0, i, w, i);
        }
        g.setFont(bold);
        g.setColor(255, 255, 255);
        g.drawString(MainCanvas.truncateText(title != null ? title : "", w - 8, g), 4,
                (top - bold.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

        // The body: a blue frame round a white area, as for the contact list.
        g.setColor(142, 179, 231);
        g.fillRect(0, top, w, h - top);
        g.setColor(255, 255, 255);
        g.fillRect(2, top + 2, w - 4, h - top - 4);

        int bodyTop = bodyTop();
        int bodyHeight = bodyHeight();
        // Clipping to the white area keeps fields scrolled partly out of the body from drawing
        // over the frame or header.
        g.setClip(2, top + 2, w - 4, h - top - 4);
        g.setFont(plain);

        int x = 8;
        int right = w - 9;
        int fh = plain.getHeight();
        // y starts scrollY above the body top and advances by each field's height whether or not
        // it is drawn, so positions match fieldTop.
        int y = bodyTop - scrollY;
        for (int i = 0; i < fields.size(); i++) {
            int fieldHeight = fieldHeight(i);
            // Fields wholly above or below the body are skipped, but their height is still added
            // to y below.
            if (y + fieldHeight >= bodyTop && y <= bodyTop + bodyHeight) {
                boolean focused = i == focusedIndex;
                String label = getFieldLabel(i);
                switch (getFieldType(i)) {
                case PARAGRAPH: {
                    Vector lines = Device.wrapText(label, plain, innerWidth());
                    g.setColor(0, 0, 0);
                    for (int j = 0; j < lines.size(); j++) {
                        g.drawString((String) lines.elementAt(j), x, y + 2 + j * fh, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case TEXT:
                case PASSWORD: {
                    g.setColor(51, 85, 153);
                    g.drawString(label, x, y + 2, Graphics.LEFT | Graphics.TOP);
                    // The box starts one pixel under the label row and is fh + 2 high, which keeps
                    // it inside the fh * 2 + 10 that fieldHeight gives.
                    int boxTop = y + 2 + fh + 1;
                    int boxBottom = boxTop + fh + 2;
                    Device.drawField(g, x, right, boxTop, boxBottom);
                    if (focused) {
                        Device.drawFocus(g, x, right, boxTop, boxBottom);
                    }
                    String value = getFieldValue(i) != null ? getFieldValue(i) : "";
                    if (getFieldType(i) == PASSWORD) {
                        // Only the drawn text is masked, one asterisk per character; the stored
                        // value keeps the real password.
                        StringBuffer masked = new StringBuffer();
                        for (int j = 0; j < value.length(); j++) {
                            masked.append('*');
                        }
                        value = masked.toString();
                    }
                    g.setColor(0, 0, 0);
                    g.drawString(MainCanvas.truncateText(value, right - x - 6, g), x + 3, boxTop + 2,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case CHECKBOX: {
                    // The box graphic sits at the left and the label 16 pixels to its right; the
                    // bold font for a focused label is reset to plain so later fields are not
                    // bold.
                    new CheckBoxItem(label, isChecked(i)).paint(g, x, y + 1, focused);
                    if (focused) {
                        g.setFont(bold);
                    }
                    g.setColor(0, 0, 0);
                    g.drawString(MainCanvas.truncateText(label, right - x - 16, g), x + 16, y + 2,
                            Graphics.LEFT | Graphics.TOP);
                    g.setFont(plain);
                    break;
                }
                case ACTION: {
                    // The button is the label width plus 12 pixels of padding, capped at the right
                    // edge; the label is then truncated to fit inside it.
                    int buttonRight = x + plain.stringWidth(label) + 12;
                    if (buttonRight > right) {
                        buttonRight = right;
                    }
                    int buttonTop = y + 2;
                    int buttonBottom = buttonTop + fh + 3;
                    Device.drawButtonFrame(g, x, buttonRight, buttonTop, buttonBottom);
                    // Fills the inside of the frame, leaving its outer lines, with a
                    // white-to-light-blue shade.
                    for (int j = buttonTop + 2; j <= buttonBottom - 2; j++) {
                        int[] rgb = Colors.gradientColor(255, 255, 255, 188, 212, 246, j, buttonTop + 1, buttonBottom - 1);
                        g.setColor(rgb[0], rgb[1], rgb[2]);
                        g.drawLine(x + 1, j, buttonRight - 1, j);
                    }
                    if (focused) {
                        Device.drawFocusFrame(g, x, buttonRight, buttonTop, buttonBottom);
                    }
                    g.setColor(0, 0, 0);
                    g.drawString(MainCanvas.truncateText(label, buttonRight - x - 10, g), x + 6, buttonTop + 2,
                            Graphics.LEFT | Graphics.TOP);
                    break;
                }
                default:
                    break;
                }
            }
            y += fieldHeight;
        }

        // The up arrow shows when content is scrolled off the top, the down arrow when content
        // remains below the body.
        if (scrollY > 0) {
            MainCanvas.drawArrowUp(g, w - 8, bodyTop);
        }
        if (scrollY + bodyHeight < barHeight()) {
            MainCanvas.drawArrowDown(g, w - 11, h - 4);
        }
        // Restores the full-screen clip so drawing done after this form is not cut to the body
        // area.
        g.setClip(0, 0, w, h);
    }

    /** ChatForm keeps no static state, so there is nothing to reset. */
    public static void cleanup() {
    }
}
