/*
 * Builds a page from tag and text tokens into a vector of Items, lays them out in lines, and
 * paints them between a title bar and a status bar. The constructor decides from the static
 * following flag whether the new page joins the history. receive(null) then runs build, which
 * parses the tokens, records a history entry and asks the client for images. Each later receive
 * call fills the oldest waiting image, and finish stops image handling. The static fields are
 * shared page state that this class resets, rebuilds and reads back when moving through the
 * history.
 */
package app.network;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page view. It builds a page from the tokens of GatewayClient.parseTags, lays it out, draws
 * it between a title bar and a status bar, moves the focus between links and form fields, sends
 * forms, and keeps the pages seen since the view was opened, so that left and right go back and
 * forward among them.
 */
public class ChatSession {
    /** The title in the title bar: the page title, or the title of the focused text field. */
    public static String currentTitle;
    /** The base URL of the page; relative addresses are resolved against it. */
    public static String baseUrl;
    /** The loading state shown in the status bar. */
    public static String status;
    /** The Items of the built page, in page order; null until the page is built. */
    public static Vector content;
    /** What FIRE does on the focused element, shown in the status bar. */
    public static String softKeyLabel;
    /** The form fields of the page (Items); a form request refers to them by index. */
    public static Vector elements;
    /** The tokens of the last page fetched, left here by GatewayClient. */
    public static Vector pageTokens;

    /** Pages seen since the view was opened, as {Items, fields, FormEntry}; count is the shown one. */
    private static ItemList history = new ItemList();
    /** Set when the page itself starts the next load, so that the next page joins the history. */
    private static boolean following = false;

    /**
     * build drops the oldest entry before adding when five are already kept, so the history never
     * holds more than five pages.
     */
    private static final int HISTORY_SIZE = 5;
    /**
     * Colour given to the Graphics when a link's LinkText is first created in layout.
     */
    private static final int LINK_COLOR = 0x0000cc;
    /**
     * Fill colour of the title bar, the status bar and the scroll thumb.
     */
    private static final int BAR_COLOR = 0x8eb3e7;

    /**
     * Canvas used for repaints, the text box and opening the next page.
     */
    private ChatCanvas screen;
    /**
     * Receives one requestImage call per image, in the order build queued them.
     */
    private Listener client;
    /** Whether this session's page joins the history rather than starting it anew. */
    private boolean joining;
    /** Image Items still waiting for their data, in request order. */
    private Vector pendingImages = new Vector();
    /**
     * Cleared by finish; from then on receive ignores image data.
     */
    private boolean loading = true;
    /**
     * Makes the next paintPanel lay the page out again; it is set when a page is built or restored
     * and when an image arrives, because a decoded image replaces the attribute size.
     */
    private boolean dirty = true;
    /** Set by select(), so the next paint gives the focus back its selection mode. */
    private boolean relock = false;
    /**
     * focus is an index into content, or -1 for none; scrollY is the pixel offset of the view into
     * the laid-out page; listHeight is the page height from the last layout.
     */
    private String pageTitle = "";
    private int focus = -1;
    private int scrollY = 0;
    private int listHeight = 0;

    public ChatSession(ChatCanvas screen, Listener client) {
        this.screen = screen;
        this.client = client;
        // Only the session constructed right after getSelection joins the history, because the
        // flag is read here and cleared at once.
        joining = following;
        following = false;
        if (!joining) {
            // A page opened any other way starts a new history.
            history = new ItemList();
        }
        // Clearing the page state makes open show "Loading..." and makes paintPanel draw only the
        // bars until build runs.
        content = null;
        elements = null;
        pageTokens = null;
        currentTitle = "";
        softKeyLabel = null;
        // No element is focused yet, so the menu is not locked.
        ChatCanvas.totalImages = 0;
        ChatCanvas.loadedImages = 0;
        ChatCanvas.menuLocked = false;
    }

    /**
     * Starts the page load: shows "Loading..." until the page arrives.
     */
    public synchronized void open() {
        // The fetch may already have returned, so a built page is left as it is.
        if (content == null) {
            // Shown in the status bar until finish replaces it.
            status = "Loading...";
        }
    }

    /**
     * With null data, builds the page from pageTokens and asks for its images; with data, takes
     * it as the next image asked for (an empty array is a failed fetch, which leaves a blank box).
     */
    public void receive(byte[] data, int offset, int length) {
        // Null data means the tokens are ready; build runs outside the lock and takes the lock
        // only for its final update.
        if (data == null) {
            build();
            return;
        }
        synchronized (this) {
            // Data that arrives after finish, or when no image is waiting, is dropped.
            if (!loading || pendingImages.isEmpty()) {
                return;
            }
            // Data is matched to images by order alone: each answer goes to the oldest waiting
            // Item, so answers must come in the order they were requested.
            Item item = (Item) pendingImages.elementAt(0);
            pendingImages.removeElementAt(0);
            // An empty answer, or data that fails to decode, leaves image null, and paintItem then
            // draws a grey box of the attribute size.
            if (length > 0) {
                try {
                    item.image = Image.createImage(data, offset, length);
                    dirty = true;
                } catch (Exception e) {
                }
            }
            // Counted even when the image failed, so the count can reach the total.
            ChatCanvas.loadedImages++;
        }
        // Repaint is requested after the lock is released.
        screen.repaint();
    }

    /**
     * Lays the new page out and gives the focus to its first element on the first screen.
     */
    public synchronized void render(Graphics g) {
        // Runs after build, since layout walks content; build leaves scrollY at 0, so the view
        // covers page heights 0 to viewHeight.
        layout(g);
        int viewHeight = viewHeight();
        for (int i = 0; i < content.size(); i++) {
            Item item = (Item) content.elementAt(i);
            if (item.isFocusable() && item.y < viewHeight) {
                setFocus(i);
                break;
            }
        }
    }

    /**
     * Ends the load: images that arrive later are dropped.
     */
    public synchronized void finish() {
        // Only the first call changes the status.
        if (loading) {
            status = "Loading Complete";
        }
        loading = false;
        // With the queue empty, receive drops any image data that arrives later.
        pendingImages.removeAllElements();
    }

    /**
     * Draws the title bar, the page and the status bar. Returns whether the focused element leads
     * to a page, which the page menu offers as "Continue".
     */
    public synchronized boolean paintPanel(Graphics g) {
        int width = ChatCanvas.screenWidth;
        int barHeight = barHeight();
        int top = barHeight;
        int viewHeight = viewHeight();

        // The title and the FIRE label are rebuilt on every paint; paintItem sets softKeyLabel
        // again for a focused image.
        currentTitle = pageTitle;
        softKeyLabel = null;

        // Clears the page area to white before the Items are drawn.
        g.setClip(0, 0, width, ChatCanvas.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, top, width, viewHeight);

        if (content != null) {
            if (dirty) {
                layout(g);
            }
            // After a checkbox, select or text field changes, the menu lock is set again from
            // whether anything is focused.
            if (relock) {
                relock = false;
                ChatCanvas.menuLocked = focus >= 0;
            }
            // Clipping to the view cuts off Items that are partly above or below it.
            g.setClip(0, top, width, viewHeight);
            for (int i = 0; i < content.size(); i++) {
                Item item = (Item) content.elementAt(i);
                // Page coordinates become screen coordinates: for example an Item at y 100 with
                // scrollY 60 and a bar 15 high is drawn at 55.
                int y = top + item.y - scrollY;
                // Hidden inputs (type 4) and breaks (type 7) have no drawing, and Items wholly
                // outside the view are skipped.
                if (item.type != 4 && item.type != 7 && y + item.height >= top
                        && y < top + viewHeight) {
                    paintItem(g, item, item.x, y, i == focus);
                }
            }
            // The scroll bar appears only when the page is taller than the view. For example, with
            // a view of 200, a page of 800 and scrollY 300, the thumb starts 75 pixels down and is
            // 50 high, and it is never less than 4.
            if (listHeight > viewHeight) {
                int barTop = top + scrollY * viewHeight / listHeight;
                int barSize = Math.max(4, viewHeight * viewHeight / listHeight);
                g.setColor(0xd0d0d0);
                g.fillRect(width - 4, top, 3, viewHeight);
                g.setColor(BAR_COLOR);
                g.fillRect(width - 4, barTop, 3, barSize);
            }
        }

        // The bars are drawn after the page with the full clip, so page content never covers them.
        g.setClip(0, 0, width, ChatCanvas.screenHeight);
        Font font = font(Font.STYLE_PLAIN);
        g.setColor(BAR_COLOR);
        g.fillRect(0, 0, width, barHeight);
        g.fillRect(0, top + viewHeight, width, barHeight);

        g.setColor(0, 0, 0);
        g.setFont(font(Font.STYLE_BOLD));
        g.drawString(ChatCanvas.truncate(currentTitle == null ? "" : currentTitle, width - 4, g),
                2, 1, Graphics.LEFT | Graphics.TOP);

        g.setFont(font);
        // The label's width plus 4 is kept free on the right, so the left-aligned status text is
        // truncated before it reaches the label.
        int labelWidth = 0;
        if (softKeyLabel != null) {
            labelWidth = font.stringWidth(softKeyLabel) + 4;
            g.drawString(softKeyLabel, width - 2, top + viewHeight + 1, Graphics.RIGHT | Graphics.TOP);
        }
        if (status != null) {
            g.drawString(ChatCanvas.truncate(status, width - 4 - labelWidth, g), 2,
                    top + viewHeight + 1, Graphics.LEFT | Graphics.TOP);
        }

        Item item = focused();
        // True for a submit button, or for a link or image that has a url.
        return item != null && (item.type == 5 || ((item.type == 1 || item.type == 2) && item.url != null));
    }

    /**
     * Moves the focus to the previous element on screen, or scrolls up when there is none.
     */
    public synchronized void moveUp() {
        if (content == null) {
            return;
        }
        int viewHeight = viewHeight();
        int candidate = -1;
        // With a focus, the search starts just above it; without one, it starts from the last Item
        // and only Items whose top lies above the bottom of the view qualify.
        for (int i = (focus >= 0 ? focus : content.size()) - 1; i >= 0; i--) {
            Item item = (Item) content.elementAt(i);
            if (item.isFocusable() && (focus >= 0 || item.y < scrollY + viewHeight)) {
                candidate = i;
                break;
            }
        }
        Item item = candidate >= 0 ? (Item) content.elementAt(candidate) : null;
        // The previous element is focused only if some part of it lies below the top of the view;
        // otherwise the page scrolls instead.
        if (item != null && item.y + item.height > scrollY) {
            setFocus(candidate);
            // Scrolls up so the top of the newly focused element shows.
            if (item.y < scrollY) {
                scrollY = item.y;
            }
        } else if (scrollY > 0) {
            // Scrolls by two text lines, not past the top; for example, scrollY 40 with a 13-pixel
            // font becomes 14.
            scrollY = Math.max(0, scrollY - step());
            Item current = focused();
            // A focus that has left the view entirely below is dropped.
            if (current != null && current.y >= scrollY + viewHeight) {
                setFocus(-1);
            }
        }
    }

    /**
     * Moves the focus to the next element on screen, or scrolls down when there is none.
     */
    public synchronized void moveDown() {
        if (content == null) {
            return;
        }
        int viewHeight = viewHeight();
        int candidate = -1;
        // With no focus, focus + 1 is 0, so the search starts at the first Item, and only Items
        // whose bottom lies below the top of the view qualify.
        for (int i = focus + 1; i < content.size(); i++) {
            Item item = (Item) content.elementAt(i);
            if (item.isFocusable() && (focus >= 0 || item.y + item.height > scrollY)) {
                candidate = i;
                break;
            }
        }
        Item item = candidate >= 0 ? (Item) content.elementAt(candidate) : null;
        // The next element is focused only if its top lies above the bottom of the view; otherwise
        // the page scrolls instead.
        if (item != null && item.y < scrollY + viewHeight) {
            setFocus(candidate);
            // Scrolls down so the bottom of the element shows, never beyond maxScroll.
            if (item.y + item.height > scrollY + viewHeight) {
                scrollY = Math.min(maxScroll(), item.y + item.height - viewHeight);
            }
        } else if (scrollY < maxScroll()) {
            scrollY = Math.min(maxScroll(), scrollY + step());
            Item current = focused();
            // A focus that has scrolled wholly above the view is dropped.
            if (current != null && current.y + current.height <= scrollY) {
                setFocus(-1);
            }
        }
    }

    /**
     * Scrolls up by a screen and focuses the first element then in view.
     */
    public synchronized void pageUp() {
        if (content != null) {
            // Moves by a screen less two lines, so two lines stay in view; for example, a 200 view
            // with a 26 step takes scrollY from 400 to 226.
            scrollY = Math.max(0, scrollY - viewHeight() + step());
            focusFirstInView();
        }
    }

    /**
     * Scrolls down by a screen and focuses the first element then in view.
     */
    public synchronized void pageDown() {
        if (content != null) {
            // Same overlap as pageUp, capped at maxScroll.
            scrollY = Math.min(maxScroll(), scrollY + viewHeight() - step());
            focusFirstInView();
        }
    }

    /**
     * Goes back to the page seen before this one.
     */
    public synchronized void previousPage() {
        // The current scroll and focus are saved first, so that coming back with nextPage restores
        // them.
        if (content != null && history.index > 0) {
            saveState();
            history.index--;
            restore();
        }
    }

    /**
     * Goes forward again to the page left by previousPage.
     */
    public synchronized void nextPage() {
        // Only possible after previousPage, because build drops the entries after the current one
        // when a page joins.
        if (content != null && history.index < history.items.size() - 1) {
            saveState();
            history.index++;
            restore();
        }
    }

    /**
     * Acts on the focused element: follows a link, presses a button, ticks a box, chooses the
     * next option of a select, or opens the text box to edit a field.
     */
    public void activateSelection() {
        // The link is worked out under the lock but opened after it is released.
        String[] link = null;
        synchronized (this) {
            Item item = focused();
            if (item == null) {
                return;
            }
            // Checkbox: flips the tick; relock makes the next paint recompute the menu lock.
            if (item.type == 3) {
                item.checkIcon.checked = !item.checkIcon.checked;
                relock = true;
            } else if (item.type == 6) {
                // Select: moves on to the next option.
                item.select.next();
                relock = true;
            } else if (item.type == 8) {
                // Text field: the current value is cut to 320 characters, the size given to the
                // text box.
                relock = true;
                String text = item.textInput.value;
                if (text.length() > 320) {
                    text = text.substring(0, 320);
                }
                ChatCanvas.pendingAction = 47;
                screen.showTextBox(item.textInput.title, text, 320, item.textInput.password
                        ? javax.microedition.lcdui.TextField.PASSWORD
                        : javax.microedition.lcdui.TextField.ANY);
            } else {
                // Links, images and buttons go through getSelection, which saves the page state
                // and marks the next page as joining the history.
                link = getSelection();
            }
        }
        if (link != null) {
            // link[1] is the post data, or null for a plain fetch.
            screen.openSession(link[0], link[1], 47);
        }
    }

    /**
     * Returns the page the focused link or button leads to as {url, post data or null}, or null.
     * The caller opens it, so the page is remembered in the history.
     */
    public synchronized String[] getSelection() {
        // When there is a target, the scroll and focus are saved and the static flag is set, so
        // the next ChatSession constructed keeps this page behind it in the history.
        String[] link = target(focused());
        if (link != null) {
            saveState();
            following = true;
        }
        return link;
    }

    /**
     * Puts the text typed in the text box into the focused text field.
     */
    public synchronized void sendText(String text) {
        // The text is kept only if the focus is still on a text field.
        Item item = focused();
        if (item != null && item.type == 8) {
            item.textInput.value = text;
            relock = true;
        }
    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        // Also starts a new, empty history and clears the joining flag.
        currentTitle = null;
        baseUrl = null;
        status = null;
        content = null;
        softKeyLabel = null;
        elements = null;
        pageTokens = null;
        history = new ItemList();
        following = false;
    }

    /**
     * Builds the page from pageTokens, enters it in the history, and asks for its images.
     */
    private void build() {
        // Local state used while walking the tokens: style holds font style bits, linkUrl and
        // linkText collect an open link, activateSelection is the open select and option its open
        // option, and method, action, formFields and formButtons describe the open form.
        // formFields holds indexes into fields.
        Vector tokens = pageTokens;
        Vector page = new Vector();
        Vector fields = new Vector();
        Vector images = new Vector();
        String title = "";
        int style = Font.STYLE_PLAIN;
        boolean inTitle = false;
        String linkUrl = null;
        StringBuffer linkText = null;
        Select activateSelection = null;
        Option option = null;
        String method = "get";
        String action = null;
        Vector formFields = null;
        Vector formButtons = null;

        // Null tokens give an empty page.
        for (int t = 0; tokens != null && t < tokens.size(); t++) {
            String token = (String) tokens.elementAt(t);
            // Text tokens are sent, in this order, to the title, the open option, nowhere (text
            // inside a select but outside an option), the open link, or the page as words.
            if (!token.startsWith("<")) {
                String text = decode(token);
                if (inTitle) {
                    title = (title + text).trim();
                } else if (option != null) {
                    option.text = (option.text + text).trim();
                } else if (activateSelection != null) {
                    continue;
                } else if (linkText != null) {
                    linkText.append(text);
                } else {
                    addWords(page, text, style);
                }
                continue;
            }
            // Comments, doctype and processing instructions are skipped; a tag not listed below
            // has no effect.
            if (token.startsWith("<!") || token.startsWith("<?")) {
                continue;
            }
            String name = tagName(token);
            Hashtable attrs = attributes(token);
            if (name.equals("title")) {
                inTitle = true;
            } else if (name.equals("/title")) {
                inTitle = false;
            } else if (name.equals("br")) {
                // A break of height 0 always starts a new line in layout.
                page.addElement(new Item(7));
            } else if (name.equals("p") || name.equals("/p")) {
                // A paragraph break starts a new line only when the current line has content, then
                // adds 4 pixels.
                Item item = new Item(7);
                item.height = 4;
                page.addElement(item);
            } else if (name.equals("b") || name.equals("strong")) {
                // Styles combine as bits, so bold inside italic draws bold italic.
                style |= Font.STYLE_BOLD;
            } else if (name.equals("/b") || name.equals("/strong")) {
                style &= ~Font.STYLE_BOLD;
            } else if (name.equals("i") || name.equals("em")) {
                style |= Font.STYLE_ITALIC;
            } else if (name.equals("/i") || name.equals("/em")) {
                style &= ~Font.STYLE_ITALIC;
            } else if (name.equals("a")) {
                String href = (String) attrs.get("href");
                // A link without href keeps its text but becomes a plain text Item (type 0).
                linkUrl = href == null ? null : resolve(href);
                linkText = new StringBuffer();
            } else if (name.equals("/a")) {
                if (linkText != null) {
                    // The whole link text becomes one Item, not separate words, so layout
                    // truncates it to the line width instead of wrapping it; an empty link adds
                    // nothing.
                    String text = linkText.toString().trim();
                    if (text.length() > 0) {
                        Item item = new Item(linkUrl != null ? 1 : 0);
                        item.text = text;
                        item.style = style;
                        item.url = linkUrl;
                        page.addElement(item);
                    }
                }
                linkUrl = null;
                linkText = null;
            } else if (name.equals("img")) {
                String src = (String) attrs.get("src");
                if (src != null) {
                    Item item = new Item(2);
                    item.src = resolve(src);
                    // An image inside a link takes the link's url, so it can be followed.
                    item.url = linkUrl;
                    // Width and height come from the attributes, with 16 when an attribute is
                    // missing or not a number; layout replaces them once the image loads.
                    item.width = number((String) attrs.get("width"), 16);
                    item.height = number((String) attrs.get("height"), 16);
                    page.addElement(item);
                    // Queue order matches the order of requestImage calls and of the answers to
                    // receive.
                    images.addElement(item);
                }
            } else if (name.equals("form")) {
                // A new form first closes any form still open.
                closeForm(formFields, formButtons);
                String value = (String) attrs.get("method");
                method = value == null ? "get" : value.toLowerCase();
                value = (String) attrs.get("action");
                // With no action, the form goes to the current page's address.
                action = value == null ? baseUrl : resolve(value);
                formFields = new Vector();
                formButtons = new Vector();
            } else if (name.equals("/form")) {
                closeForm(formFields, formButtons);
                formFields = null;
                formButtons = null;
            } else if (name.equals("input")) {
                String type = (String) attrs.get("type");
                // An input without a type is a text field.
                type = type == null ? "text" : type.toLowerCase();
                String field = (String) attrs.get("name");
                String value = (String) attrs.get("value");
                Item item = null;
                if (type.equals("hidden")) {
                    item = new Item(4);
                    item.hiddenInput = new HiddenInput(field, value == null ? "" : value);
                } else if (type.equals("text") || type.equals("password")) {
                    item = new Item(8);
                    item.textInput = new TextInput(field, value == null ? "" : value,
                            (String) attrs.get("title"), type.equals("password"));
                } else if (type.equals("checkbox")) {
                    item = new Item(3);
                    item.checkIcon = new CheckIcon(field, attrs.get("checked") != null);
                } else if (type.equals("submit")) {
                    // A submit button is made only inside a form; it gets its own request with the
                    // form's method and action, and a named button also sends its own name and
                    // value.
                    if (formButtons != null) {
                        Item button = new Item(5);
                        button.button = new Button(value == null ? "Submit" : value);
                        button.request = new HttpRequest(method, action);
                        if (field != null) {
                            button.request.addParam(new NameValue(field, value == null ? "" : value));
                        }
                        page.addElement(button);
                        formButtons.addElement(button);
                    }
                }
                // An unnamed field, and any input type not handled above, is left off the page.
                if (item != null && field != null) {
                    page.addElement(item);
                    if (formFields != null) {
                        // The index is taken before the field is added, so it is the field's
                        // position in fields.
                        formFields.addElement(new Integer(fields.size()));
                    }
                    fields.addElement(item);
                }
            } else if (name.equals("select")) {
                activateSelection = new Select((String) attrs.get("name"));
                Item item = new Item(6);
                item.select = activateSelection;
                page.addElement(item);
                // A select always joins the page and the field list, but only a named one joins
                // the form's fields.
                if (formFields != null && activateSelection.name != null) {
                    formFields.addElement(new Integer(fields.size()));
                }
                fields.addElement(item);
            } else if (name.equals("option") || name.equals("/option")) {
                // Both <option> and </option> end the open option, so options without an end tag
                // still close.
                endOption(activateSelection, option);
                option = null;
                if (activateSelection != null && name.equals("option")) {
                    option = new Option((String) attrs.get("value"), "");
                    if (attrs.get("selected") != null) {
                        // The index this option is about to take; when several options are marked
                        // selected, the last one wins.
                        activateSelection.selectedIndex = activateSelection.options.size();
                    }
                    activateSelection.options.addElement(option);
                }
            } else if (name.equals("/select")) {
                endOption(activateSelection, option);
                option = null;
                // A select with no options gets one empty option, so it always has text to show.
                if (activateSelection != null && activateSelection.options.size() == 0) {
                    activateSelection.options.addElement(new Option("", ""));
                }
                activateSelection = null;
            }
        }
        // A form still open at the end of the tokens is closed here.
        closeForm(formFields, formButtons);

        synchronized (this) {
            // A joining page drops any pages after the current one; for example, with four entries
            // and index 1, entries 2 and 3 go.
            if (joining) {
                while (history.items.size() > history.index + 1) {
                    history.items.removeElementAt(history.items.size() - 1);
                }
            } else {
                history.items.removeAllElements();
            }
            // Keeps at most HISTORY_SIZE entries: with five kept and index 4, the oldest goes and
            // the new page lands at index 4.
            if (history.items.size() >= HISTORY_SIZE) {
                history.items.removeElementAt(0);
            }
            Object[] entry = new Object[3];
            entry[0] = page;
            entry[1] = fields;
            // The FormEntry keeps the scroll position in id, the focus in position, the title in
            // name and the base address in value; it starts at scroll 0 with no focus.
            entry[2] = new FormEntry(0, -1, title, baseUrl);
            history.items.addElement(entry);
            history.index = history.items.size() - 1;

            pageTitle = title;
            pendingImages = images;
            focus = -1;
            scrollY = 0;
            dirty = true;
            elements = fields;
            content = page;
            ChatCanvas.totalImages = images.size();
            ChatCanvas.loadedImages = 1;
        }
        // Images are requested outside the lock, in queue order, so receive can take answers while
        // requests are still going out.
        ChatCanvas.loadStage = 1;
        screen.repaint();
        for (int i = 0; i < images.size(); i++) {
            client.requestImage(((Item) images.elementAt(i)).src);
        }
    }

    /**
     * Gives each submit button of a form the indexes of all the form's fields.
     */
    private static void closeForm(Vector formFields, Vector formButtons) {
        // Returns when no form is open.
        if (formFields == null || formButtons == null) {
            return;
        }
        // Each submit button of the form gets the indexes of all the form's named fields, so any
        // of its buttons can send them.
        for (int i = 0; i < formButtons.size(); i++) {
            HttpRequest request = ((Item) formButtons.elementAt(i)).request;
            for (int j = 0; j < formFields.size(); j++) {
                request.addIndex(((Integer) formFields.elementAt(j)).intValue());
            }
        }
    }

    /**
     * An option without a value sends its text.
     */
    private static void endOption(Select activateSelection, Option option) {
        // Only options still missing a value take their text.
        if (activateSelection != null && option != null && option.value == null) {
            option.value = option.text;
        }
    }

    /**
     * Adds one Item per word of the text.
     */
    private static void addWords(Vector page, String text, int style) {
        int start = -1;
        // Runs one step past the end so that a word ending the text is closed; any character up to
        // space separates words, so "a  bc" gives "a" and "bc", and blank text adds nothing.
        for (int i = 0; i <= text.length(); i++) {
            boolean space = i == text.length() || text.charAt(i) <= ' ';
            if (space && start >= 0) {
                Item item = new Item(0);
                item.text = text.substring(start, i);
                item.style = style;
                page.addElement(item);
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
    }

    /**
     * Places every Item of the page in lines as wide as the screen.
     */
    private void layout(Graphics g) {
        // Items flow from left to right between x 3 and screen width − 6, one space apart; the
        // height of a line is that of its tallest Item.
        int left = 3;
        int right = ChatCanvas.screenWidth - 6;
        Font plain = font(Font.STYLE_PLAIN);
        int space = plain.charWidth(' ');
        int x = left;
        int y = 2;
        int lineHeight = plain.getHeight();

        for (int i = 0; i < content.size(); i++) {
            Item item = (Item) content.elementAt(i);
            Font font = font(item.style);
            int gap = space;
            if (item.type == 7) {
                if (item.height == 0 || x > left) {
                    y += lineHeight + 1;
                }
                y += item.height;
                x = left;
                lineHeight = plain.getHeight();
                continue;
            } else if (item.type == 4) {
                // Hidden inputs take no space.
                continue;
            } else if (item.type == 0) {
                item.width = font.stringWidth(item.text);
                item.height = font.getHeight();
            } else if (item.type == 1) {
                g.setFont(font);
                // The LinkText is created once, on the first layout; later layouts only truncate
                // its text again.
                if (item.link == null) {
                    g.setColor(LINK_COLOR);
                    item.link = new LinkText(g, item.text);
                }
                item.link.text = ChatCanvas.truncate(item.text, right - left, g);
                item.width = font.stringWidth(item.link.text);
                item.height = font.getHeight();
            } else if (item.type == 2) {
                // Until the image arrives, the attribute size stays in use.
                if (item.image != null) {
                    item.width = item.image.getWidth();
                    item.height = item.image.getHeight();
                }
            } else if (item.type == 3) {
                item.width = 12;
                item.height = 14;
            } else if (item.type == 5) {
                item.width = plain.stringWidth(item.button.label) + 10;
                item.height = plain.getHeight() + 3;
            } else if (item.type == 6) {
                int width = 0;
                for (int j = 0; j < item.select.options.size(); j++) {
                    width = Math.max(width, plain.stringWidth(((Option) item.select.options.elementAt(j)).text));
                }
                // Widest option plus 16 for the arrow, capped at the line width.
                item.width = Math.min(right - left, width + 16);
                item.height = plain.getHeight() + 3;
            } else if (item.type == 8) {
                // Two thirds of the line, but at least 60 or the whole line if it is narrower; a
                // 170 line gives 113.
                item.width = Math.max(Math.min(60, right - left), (right - left) * 2 / 3);
                item.height = plain.getHeight() + 3;
            }
            // An Item wraps only when it is not first on its line, so an Item wider than the line
            // sits alone on its own line and runs past it.
            if (x > left && x + item.width > right) {
                y += lineHeight + 1;
                x = left;
                lineHeight = plain.getHeight();
            }
            item.x = x;
            item.y = y;
            x += item.width + gap;
            lineHeight = Math.max(lineHeight, item.height);
        }
        // Height of all lines plus 2 pixels.
        listHeight = y + lineHeight + 2;
        // Clamps the scroll, since the page height may have changed, for example when images load
        // or a history page is restored.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll()));
        dirty = false;
    }

    /**
     * Draws one Item at the given screen position.
     */
    private void paintItem(Graphics g, Item item, int x, int y, boolean focused) {
        if (item.type == 0) {
            g.setFont(font(item.style));
            g.setColor(0, 0, 0);
            g.drawString(item.text, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (item.type == 1) {
            item.link.paint(g, x, y, focused);
        } else if (item.type == 2) {
            if (item.image != null) {
                g.drawImage(item.image, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(0xc0c0c0);
                g.drawRect(x, y, item.width - 1, item.height - 1);
            }
            if (focused) {
                g.setColor(0, 0, 0);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawRect(x - 1, y - 1, item.width + 1, item.height + 1);
                g.setStrokeStyle(Graphics.SOLID);
                // Any focused image sets this label, which paintPanel shows in the status bar.
                softKeyLabel = "Open link";
            }
        } else if (item.type == 3) {
            item.checkIcon.paint(g, x, y, focused);
        } else if (item.type == 5) {
            item.button.paint(g, x, y, x + item.width, y + item.height, focused);
        } else if (item.type == 6) {
            int right = x + item.width;
            int bottom = y + item.height;
            DeviceUtil.drawBox(g, x, right, y, bottom);
            if (focused) {
                DeviceUtil.drawHighlight(g, x, right, y, bottom);
            }
            g.setColor(0, 0, 0);
            g.setFont(font(Font.STYLE_PLAIN));
            // Leaves 14 pixels for the arrow drawn at the right of the box.
            g.drawString(ChatCanvas.truncate(item.select.getText(), item.width - 14, g), x + 2,
                    y + 1, Graphics.LEFT | Graphics.TOP);
            ChatCanvas.drawDownArrow(g, right - 6, y + (item.height / 2) + 3);
        } else if (item.type == 8) {
            item.textInput.paint(g, x, y, x + item.width, y + item.height, focused);
        }
    }

    /**
     * Returns {url, post data} for an element that leads to a page, or null.
     */
    private static String[] target(Item item) {
        if (item == null) {
            return null;
        }
        // A link or image returns no post data, so it is fetched without a body.
        if ((item.type == 1 || item.type == 2) && item.url != null) {
            String[] link = new String[2];
            link[0] = item.url;
            return link;
        }
        if (item.type == 5) {
            // A button returns its request's {url, post data}.
            return item.request.buildRequest();
        }
        return null;
    }

    /**
     * Keeps the shown page's scroll position and focus in its history entry.
     */
    private void saveState() {
        // Guards against an empty history, before any page has been built.
        if (history.index < history.items.size()) {
            FormEntry state = (FormEntry) ((Object[]) history.items.elementAt(history.index))[2];
            state.id = scrollY;
            state.position = focus;
        }
    }

    /**
     * Shows the history entry at history.index.
     */
    private void restore() {
        Object[] entry = (Object[]) history.items.elementAt(history.index);
        FormEntry state = (FormEntry) entry[2];
        // Content and fields come from the entry, the title and base address from its FormEntry.
        content = (Vector) entry[0];
        elements = (Vector) entry[1];
        pageTitle = state.name;
        baseUrl = state.value;
        scrollY = state.id;
        // Goes through setFocus so the menu lock follows the restored focus.
        setFocus(state.position);
        // Forces layout, so listHeight is that of the restored page before its scroll is used.
        dirty = true;
    }

    private void setFocus(int index) {
        focus = index;
        // The menu is locked exactly while an element is focused.
        ChatCanvas.menuLocked = index >= 0;
    }

    private Item focused() {
        // The bounds check also covers a focus index that does not fit the shown page.
        if (content == null || focus < 0 || focus >= content.size()) {
            return null;
        }
        return (Item) content.elementAt(focus);
    }

    private void focusFirstInView() {
        int viewHeight = viewHeight();
        for (int i = 0; i < content.size(); i++) {
            Item item = (Item) content.elementAt(i);
            // Only Items wholly inside the view qualify; when there are none, the focus is
            // cleared.
            if (item.isFocusable() && item.y >= scrollY && item.y + item.height <= scrollY + viewHeight) {
                setFocus(i);
                return;
            }
        }
        setFocus(-1);
    }

    private static Font font(int style) {
        return Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
    }

    private static int barHeight() {
        // Height of each bar: one text line plus 3 pixels.
        return font(Font.STYLE_PLAIN).getHeight() + 3;
    }

    private static int viewHeight() {
        // The page area lies between the title bar and the status bar.
        return ChatCanvas.screenHeight - 2 * barHeight();
    }

    private static int step() {
        // Scroll step of two text lines.
        return font(Font.STYLE_PLAIN).getHeight() * 2;
    }

    private int maxScroll() {
        // Zero when the page fits in the view.
        return Math.max(0, listHeight - viewHeight());
    }

    /**
     * Makes an address absolute against roomName; it is kept as it is when there is no base.
     */
    private static String resolve(String url) {
        // An address with a scheme, or any address when there is no base, is returned unchanged.
        url = url.trim();
        if (url.indexOf("://") != -1 || baseUrl == null) {
            return url;
        }
        String base = baseUrl;
        int hostStart = base.indexOf("://");
        if (url.startsWith("//")) {
            return (hostStart == -1 ? "http:" : base.substring(0, hostStart + 1)) + url;
        }
        if (url.startsWith("/")) {
            int pathStart = hostStart == -1 ? -1 : base.indexOf('/', hostStart + 3);
            return (pathStart == -1 ? base : base.substring(0, pathStart)) + url;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return base + url;
    }

    /**
     * The tag's name in lower case, with a leading "/" for an end tag.
     */
    private static String tagName(String token) {
        // Skips "<" and an end-tag "/", then reads up to a space, ">" or "/"; for example, "<br/>"
        // gives "br" and "</A>" gives "/a".
        int end = 1;
        if (end < token.length() && token.charAt(end) == '/') {
            end++;
        }
        while (end < token.length() && token.charAt(end) > ' ' && token.charAt(end) != '>'
                && !(token.charAt(end) == '/' && end > 1)) {
            end++;
        }
        return token.substring(1, end).toLowerCase();
    }

    /**
     * The tag's attributes by lower-case name; one without a value maps to "".
     */
    private static Hashtable attributes(String token) {
        Hashtable attrs = new Hashtable();
        int i = 1;
        int length = token.length();
        // Skips past the tag name to reach the attributes.
        while (i < length && token.charAt(i) > ' ' && token.charAt(i) != '>') {
            i++;
        }
        while (i < length) {
            // Spaces and "/" between attributes are skipped.
            while (i < length && (token.charAt(i) <= ' ' || token.charAt(i) == '/')) {
                i++;
            }
            int start = i;
            while (i < length && token.charAt(i) > ' ' && "=>/".indexOf(token.charAt(i)) == -1) {
                i++;
            }
            // A ">" or the end of the token leaves no name, which ends the loop.
            if (i == start) {
                break;
            }
            String name = token.substring(start, i).toLowerCase();
            while (i < length && token.charAt(i) <= ' ') {
                i++;
            }
            String value = "";
            if (i < length && token.charAt(i) == '=') {
                i++;
                while (i < length && token.charAt(i) <= ' ') {
                    i++;
                }
                if (i < length && (token.charAt(i) == '"' || token.charAt(i) == '\'')) {
                    char quote = token.charAt(i);
                    int end = token.indexOf(quote, i + 1);
                    // With no closing quote, the value runs to the token's last character, which
                    // is left out.
                    if (end == -1) {
                        end = length - 1;
                    }
                    value = token.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    // An unquoted value runs up to a space or ">".
                    while (i < length && token.charAt(i) > ' ' && token.charAt(i) != '>') {
                        i++;
                    }
                    value = token.substring(start, i);
                }
            }
            // Values are decoded, so title="A &amp; B" maps to "A & B"; a name that appears twice
            // keeps its last value.
            attrs.put(name, decode(value));
        }
        return attrs;
    }

    /**
     * Replaces the character references &amp; &lt; &gt; &quot; &apos; &nbsp; and &#N;.
     */
    private static String decode(String text) {
        // Text with no "&" is returned as it is.
        if (text.indexOf('&') == -1) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            // Only a ";" within 8 characters of the "&" makes a reference; otherwise the "&" is
            // copied and scanning goes on from the next character.
            if (end == -1 || end - i > 8) {
                buffer.append(c);
                i++;
                continue;
            }
            String name = text.substring(i + 1, end);
            if (name.equals("amp")) {
                buffer.append('&');
            } else if (name.equals("lt")) {
                buffer.append('<');
            } else if (name.equals("gt")) {
                buffer.append('>');
            } else if (name.equals("quot")) {
                buffer.append('"');
            } else if (name.equals("apos")) {
                buffer.append('\'');
            } else if (name.equals("nbsp")) {
                buffer.append(' ');
            } else if (name.startsWith("#") && number(name.substring(1), -1) >= 0) {
                buffer.append((char) number(name.substring(1), 0));
            } else {
                buffer.append(c);
                i++;
                continue;
            }
            i = end + 1;
        }
        return buffer.toString();
    }

    /**
     * Surrounding spaces are ignored; null or unparsable text gives the fallback, because the
     * exception is caught.
     */
    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
