/*
 * Collects a form submission and builds its URL-encoded query. The request holds a method, a
 * target URL, literal name/value parameters, and indexes into the shared ChatSession item list.
 * build() encodes the explicit parameters first, then each referenced item in index order
 * according to its type. It returns a two-slot array of URL and body.
 */
package app.ui;

import java.util.Vector;

public class HttpRequest {
    public String method;
    public String url;
    public Vector itemIndexes = new Vector(1);
    public Vector params = new Vector(1);

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public void addIndex(int index) {
        itemIndexes.addElement(new Integer(index));
    }

    public void addParam(NameValue param) {
        params.addElement(param);
    }

    /**
     * For "get", which is compared case-sensitively, the query is appended to the URL after "?"
     * and slot 1 stays null. Any other method keeps the URL unchanged and puts the query in slot 1
     * as the body. With nothing to encode, a GET URL ends in a bare "?".
     */
    public String[] build() {
        String query = "";
        for (int i = 0; i < params.size(); i++) {
            NameValue param = (NameValue) params.elementAt(i);
            // The separator goes only before the second and later pairs, e.g. a=1 then b=2 gives
            // "a=1&b=2".
            if (query.length() != 0) {
                query += "&";
            }
            query += Utils.urlEncode(param.name) + "=" + Utils.urlEncode(param.value);
        }

        for (int i = 0; i < itemIndexes.size(); i++) {
            int index = ((Integer) itemIndexes.elementAt(i))
                    .intValue();
            Item item = (Item) ChatSession.items.elementAt(index);
            // Items of any type other than 4, 6, 3 and 8 add nothing to the query.
            if (item.type == 4) {
                if (query.length() != 0) {
                    query += "&";
                }
                KeyValue hidden = item.keyValue;
                query += Utils.urlEncode(hidden.name) + "=" + Utils.urlEncode(hidden.value);
            } else if (item.type == 6) { // option-set
                if (query.length() != 0) {
                    query += "&";
                }
                Select select = item.select;
                String value = ((Option) select.options
                        .elementAt(select.selectedIndex)).value;
                query += Utils.urlEncode(select.name) + "=" + Utils.urlEncode(value);
            } else if (item.type == 3) { // checkbox
                CheckBox checkBox = item.checkBox;
                // An unchecked box adds nothing; a checked one sends its label as the name with
                // the value "on".
                if (checkBox.checked) {
                    if (query.length() != 0) {
                        query += "&";
                    }
                    query += Utils.urlEncode(checkBox.label) + "=on";
                }
            } else if (item.type == 8) { // input
                if (query.length() != 0) {
                    query += "&";
                }
                TextInput textInput = item.textInput;
                String value = "";
                // A null text is sent as an empty value, so the field name still appears in the
                // query.
                if (textInput.text != null) {
                    value = textInput.text;
                }
                query += Utils.urlEncode(textInput.name) + "=" + Utils.urlEncode(value);
            }
        }

        String[] result = new String[2];

        if (method.equals("get")) {
            result[0] = url + "?" + query;
        } else {
            result[0] = url;
            result[1] = query;

        }

        return result;
    }
}
