/*
 * Builds the URL and body for a form submission from fixed name/value pairs and from form items
 * looked up by index in ChatSession.elements.
 */
package app.network;

import java.util.Vector;

public class HttpRequest {
  public String method;
  public String url;
  /**
   * Positions in ChatSession.elements whose current values are submitted.
   */
  public Vector indexes = new Vector(1);
  public Vector params = new Vector(1);

  public HttpRequest(String method, String url) {
    this.method = method;
    this.url = url;
  }

  public void addIndex(int index) {
    this.indexes.addElement(new Integer(index));
  }

  public void addParam(NameValue nv) {
    this.params.addElement(nv);
  }

  /**
   * Fixed params come first, then items in the order added, joined with "&". Index 0 of the result
   * is the URL and index 1 is the body, which is null for "get".
   */
  public String[] buildRequest() {
    String[] req = new String[2];
    String params = "";

    for (int i = 0; i < this.params.size(); i++) {
      NameValue param = (NameValue) this.params.elementAt(i);
      if (params.length() != 0) params += "&";
      params += DeviceUtil.urlEncode(param.name);
      params += "=";
      params += DeviceUtil.urlEncode(param.value);
    }
    for (int i = 0; i < this.indexes.size(); i++) {
      int elemIndex = ((Integer) this.indexes.elementAt(i)).intValue();
      Item item = (Item) ChatSession.elements.elementAt(elemIndex);
      int type = item.type;
      // Type 4 sends a hidden name and value, type 6 the chosen option's value, type 3 "label=on"
      // only when checked, and type 8 the text value, with null treated as empty. Other types are
      // skipped.
      if (type == 4) {
        if (params.length() != 0) params += "&";

        HiddenInput hidden = item.hiddenInput;

        params += DeviceUtil.urlEncode(hidden.name);
        params += "=";
        params += DeviceUtil.urlEncode(hidden.value);
      }
      else if (type == 6) {
        if (params.length() != 0) params += "&";
        Select sel = item.select;
        String option = ((Option) sel.options.elementAt(sel.selectedIndex)).value;
        params += DeviceUtil.urlEncode(sel.name);
        params += "=";
        params += DeviceUtil.urlEncode(option);
      }
      else if (type == 3) {
        CheckIcon chk = item.checkIcon;
        if (chk.checked) {
          if (params.length() != 0) params += "&";

          params += DeviceUtil.urlEncode(chk.label);
          params += "=on";
        }
      }
      else if (type == 8) {
        if (params.length() != 0) params += "&";

        TextInput textInput = item.textInput;

        String value = "";
        if (textInput.value != null) value = textInput.value;

        params += DeviceUtil.urlEncode(textInput.name);
        params += "=";
        params += DeviceUtil.urlEncode(value);
      }
    }
    // The comparison is case-sensitive, so "GET" takes the POST-style branch. A "get" with no
    // params still ends the URL with "?".
    if (this.method.equals("get")) {
      req[0] = this.url + "?" + params;
    }
    else {
      req[0] = this.url;
      req[1] = params;
    }

    return req;
  }
}
