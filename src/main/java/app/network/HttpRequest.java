package app.network;

import java.util.Vector;

public class HttpRequest {
  public String method;
  public String url;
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

  public String[] buildRequest() {
    String[] req = new String[2];
    String params = "";

    for (int i = 0; i < this.params.size(); i++) {
      NameValue param = (NameValue) this.params.elementAt(i);
      if (params.length() != 0) params += "&";
      params += param.name;
      params += "=";
      params += param.value;
    }
    for (int i = 0; i < this.indexes.size(); i++) {
      int elemIndex = ((Integer) this.indexes.elementAt(i)).intValue();
      Item item = (Item) ChatSession.elements.elementAt(elemIndex);
      int type = item.type;
      if (type == 4) {
        if (params.length() != 0) params += "&";

        HiddenInput hidden = item.hiddenInput;

        params += hidden.name;
        params += "=";
        params += hidden.value;
      }
      else if (type == 6) {
        if (params.length() != 0) params += "&";
        Select sel = item.select;
        String option = ((Option) sel.options.elementAt(sel.selectedIndex)).value;
        params += sel.name;
        params += "=";
        params += option;
      }
      else if (type == 3) {
        CheckIcon chk = item.checkIcon;
        if (chk.checked) {
          if (params.length() != 0) params += "&";

          params += chk.label;
          params += "=on";
        }
      }
      else if (type == 8) {
        if (params.length() != 0) params += "&";

        TextInput textInput = item.textInput;

        String value = "";
        if (textInput.value != null) value = textInput.value;

        params += textInput.name;
        params += "=";
        params += value;
      }
    }
    params = DeviceUtil.replace(params, " ", "%20");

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
