/*
 * Collects a form's fixed parameters and the indexes of its input items in AppState.items. build()
 * turns both into a URL-encoded name=value string joined by '&', fixed parameters first and then
 * items in the order they were added. For "get" the string becomes the URL's query; otherwise it
 * is returned apart as the request body.
 */
package app.roster;

import java.util.Vector;

public class FormRequest{

 public String method;
 public String baseUrl;

 public Vector fieldIndexes;
 public Vector params;

 public FormRequest(String method, String baseUrl){
  fieldIndexes = new Vector(1);
  params = new Vector(1);
  this.method = method;
  this.baseUrl = baseUrl;
 }

 public void addField(int index){
  fieldIndexes.addElement(new Integer(index));
 }

 public void addParam(NameValue param){
  params.addElement(param);
 }

 public String[] build(){
  // ret[0] is the URL; ret[1] is the body and stays null on the get route.
  String[] ret = new String[2];
  String data = "";
  for(int i=0; i<params.size(); i++){
   NameValue param = (NameValue)params.elementAt(i);
   if(data.length() != 0){
    data += "&";
   }
   data += Utils.urlEncode(param.name) + "=" + Utils.urlEncode(param.value);
  }
  for(int i=0; i<fieldIndexes.size(); i++){
   int index = ((Integer)fieldIndexes.elementAt(i)).intValue();
   Item item = (Item)AppState.items.elementAt(index);
   // Item types other than 3, 4, 6 and 8 add nothing.
   switch(item.type){
    default: break;
    case 4:
     if(data.length() != 0){
      data += "&";
     }
     data += Utils.urlEncode(item.field.name) + "=" + Utils.urlEncode(item.field.value);
     break;
    case 6:
     if(data.length() != 0){
      data += "&";
     }
     Select select = item.select;
     String val = ((Option)select.options.elementAt(select.selectedIndex)).value;
     data += Utils.urlEncode(select.name) + "=" + Utils.urlEncode(val);
     break;
    // A check box adds label=on only when checked, so an unchecked box adds neither a pair nor an
    // '&'.
    case 3:
     CheckBox check = item.checkBox;
     if(check.checked){
      if(data.length() != 0){
       data += "&";
      }
      data += Utils.urlEncode(check.label) + "=on";
     }
     break;
    case 8:
     if(data.length() != 0){
      data += "&";
     }
     TextInput input = item.textInput;
     String text = "";
     if(input.text != null){
      text = input.text;
     }
     data += Utils.urlEncode(input.name) + "=" + Utils.urlEncode(text);
     break;
   }
  }
  // The comparison is case-sensitive: only "get" appends the query, and "GET" takes the body
  // route. With no pairs at all, the get URL ends in a bare "?".
  if(method.equals("get")){
   ret[0] = baseUrl + "?" + data;
  }else{
   ret[0] = baseUrl;
   ret[1] = data;
  }
  return ret;
 }

}
