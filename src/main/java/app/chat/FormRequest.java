/*
 * Collects a form's method, target URL, fixed name/value parameters and indices of page items, and
 * build() turns them into a URL-encoded query. Fixed parameters come first, in insertion order.
 * The referenced fields follow; they are read from ChatSession.pageItems only when build() runs,
 * so they carry what the user has entered by then. The result is a two-slot array: for "get" the
 * query is appended to the URL and the second slot stays null; otherwise it holds the URL and the
 * body separately.
 */
package app.chat;

import java.util.Vector;

public class FormRequest {
    public String method;
    
    public String url;
    
    /**
     * Indices into ChatSession.pageItems, boxed as Integer because Vector holds only objects.
     */
    public Vector fieldRefs;
    
    public Vector params;
   
    public FormRequest(String method, String url) {
        this.fieldRefs = new Vector(1);
        this.params = new Vector(1);
        this.method = method;
        this.url = url;
    }
    
    public void addFieldRef(int index) {
        this.fieldRefs.addElement(new Integer(index));
    }
    
    public void addParam(NameValue param) {
        this.params.addElement(param);
    }
    
    public String[] build() {
        String postQuery = "";
        // A pair is prefixed with "&" only when the query is already non-empty, so no leading
        // separator appears. For example, param a=1 followed by a checked box labelled x gives
        // "a=1&x=on".
        for (int i = 0; i < this.params.size(); i++) {
            NameValue param = (NameValue)this.params.elementAt(i);
            if (postQuery.length() != 0)
                postQuery = String.valueOf(postQuery) + "&"; 
            postQuery = String.valueOf(postQuery) + Device.urlEncode(param.name) + "=" + Device.urlEncode(param.value);
        }
        for (int k = 0; k < this.fieldRefs.size(); k++) {
            int fieldRef = ((Integer)this.fieldRefs.elementAt(k)).intValue();
            Item item = (Item)ChatSession.pageItems.elementAt(fieldRef);
            // Type 4 items send the name and value of their hiddenInput unchanged.
            if (item.type == 4) {
                if (postQuery.length() != 0)
                    postQuery = String.valueOf(postQuery) + "&"; 
                NameValue hidden = item.hiddenInput;
                postQuery = String.valueOf(postQuery) + Device.urlEncode(hidden.name) + "=" + Device.urlEncode(hidden.value);
                continue;
            } 
            // Type 6 items send the select's name with the value of the option at selectedIndex;
            // an index outside the options makes elementAt throw.
            if (item.type == 6) {
                if (postQuery.length() != 0)
                    postQuery = String.valueOf(postQuery) + "&"; 
                Select select = item.select;
                Option option = (Option)select.options.elementAt(select.selectedIndex);
                String value = option.value;
                postQuery = String.valueOf(postQuery) + Device.urlEncode(select.name) + "=" + Device.urlEncode(value);
                continue;
            } 
            // Type 3 items add "label=on" only when checked. Unchecked boxes add nothing, not even
            // a separator.
            if (item.type == 3) {
                CheckBoxItem checkbox = item.checkBox;
                if (checkbox.checked) {
                    if (postQuery.length() != 0)
                        postQuery = String.valueOf(postQuery) + "&"; 
                    postQuery = String.valueOf(postQuery) + Device.urlEncode(checkbox.label) + "=on";
                }
                continue;
            }  
            // Type 8 items with a null value are still sent, with an empty value. Item types other
            // than 3, 4, 6 and 8 are skipped.
            if (item.type == 8) {
                if (postQuery.length() != 0)
                    postQuery = String.valueOf(postQuery) + "&"; 
                TextInput textInput = item.textInput;
                String value = "";
                if (textInput.value != null)
                    value = textInput.value;
                postQuery = String.valueOf(postQuery) + Device.urlEncode(textInput.name) + "=" + Device.urlEncode(value);
            } 
        } 
        String[] page = new String[2];
        // The comparison is case-sensitive: only lower-case "get" builds a query URL, and any
        // other method string goes into the body form. With no fields, the GET URL still ends in
        // "?".
        if (this.method.equals("get")) {
            page[0] = String.valueOf(this.url) + "?" + postQuery;
        } else {
            page[0] = this.url;
            page[1] = postQuery;
        } 
        return page;
    } 
}
