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

    public void addParam(NameValue nvl) {
        params.addElement(nvl);
    }

    public String[] build() {
        String param_url = "";
        for (int i = 0; i < params.size(); i++) {
            NameValue param = (NameValue) params.elementAt(i);
            if (param_url.length() != 0) {
                param_url += "&";
            }
            param_url += Utils.urlEncode(param.name) + "=" + Utils.urlEncode(param.value);
        }

        for (int i = 0; i < itemIndexes.size(); i++) {
            int index = ((Integer) itemIndexes.elementAt(i))
                    .intValue();
            Item item = (Item) ChatSession.items.elementAt(index);
            if (item.type == 4) {
                if (param_url.length() != 0) {
                    param_url += "&";
                }
                KeyValue nvl = item.keyValue;
                param_url += Utils.urlEncode(nvl.name) + "=" + Utils.urlEncode(nvl.value);
            } else if (item.type == 6) { // option-set
                if (param_url.length() != 0) {
                    param_url += "&";
                }
                Select select = item.select;
                String value = ((Option) select.options
                        .elementAt(select.selectedIndex)).value;
                param_url += Utils.urlEncode(select.name) + "=" + Utils.urlEncode(value);
            } else if (item.type == 3) { // checkbox
                CheckBox cbox = item.checkBox;
                if (cbox.checked) {
                    if (param_url.length() != 0) {
                        param_url += "&";
                    }
                    param_url += Utils.urlEncode(cbox.label) + "=on";
                }
            } else if (item.type == 8) { // input
                if (param_url.length() != 0) {
                    param_url += "&";
                }
                TextInput textInput = item.textInput;
                String myStr = "";
                if (textInput.text != null) {
                    myStr = textInput.text;
                }
                param_url += Utils.urlEncode(textInput.name) + "=" + Utils.urlEncode(myStr);
            }
        }

        String[] ret = new String[2];

        if (method.equals("get")) {
            ret[0] = url + "?" + param_url;
        } else {
            ret[0] = url;
            ret[1] = param_url;

        }

        return ret;
    }
}
