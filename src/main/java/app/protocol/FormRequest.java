package app.protocol;

import java.util.Vector;

/**
 * What a submit button of a page form sends: the form's method and action, the button's own
 * name=value, and the indexes (into the page's form fields) of the fields of its form.
 */
public class FormRequest {
    public String method;
    public String url;
    public String buttonName;
    public String buttonValue;
    public Vector fieldIndexes = new Vector(1);

    public FormRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * Returns {url, post data}: a GET puts the parameters in the url ("url?a=1&b=2") and has no
     * post data. Hidden fields, selects and text inputs send name=value; a check box sends
     * name=on only when ticked. Names and values are sent URL-encoded (Utils.urlEncode).
     */
    public String[] build(Vector fields) {
        StringBuffer params = new StringBuffer();
        // The button's own pair goes first, and only when the button has a name.
        if (buttonName != null) {
            append(params, buttonName, buttonValue);
        }
        for (int i = 0; i < fieldIndexes.size(); i++) {
            // The indexes count into the fields Vector of the page the button was built on, so the
            // caller must pass that same Vector.
            PageItem item = (PageItem) fields.elementAt(((Integer) fieldIndexes.elementAt(i)).intValue());
            if (item.type == 4) {
                append(params, item.name, item.value);
            } else if (item.type == 6) {
                String[] option = item.chosenOption();
                append(params, item.name, option != null ? option[0] : "");
            } else if (item.type == 3) {
                if (item.toggle.selected) {
                    append(params, item.toggle.label, "on");
                }
            } else if (item.type == 8) {
                append(params, item.name, item.input.value != null ? item.input.value : "");
            }
        }
        String data = params.toString();
        // The method is compared in lower case. Any method other than "get" posts. With no fields
        // a GET still gets a trailing "?".
        if (method.equals("get")) {
            return new String[] { url + "?" + data, null };
        }
        return new String[] { url, data };
    }

    private static void append(StringBuffer params, String name, String value) {
        // '&' goes only between pairs, never before the first.
        if (params.length() != 0) {
            params.append('&');
        }
        params.append(Utils.urlEncode(name)).append('=').append(Utils.urlEncode(value));
    }
}
