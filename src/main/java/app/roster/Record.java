package app.roster;

/**
 * A title and URL with a code and a position, which starts at 0.
 */
public class Record{

 public String title;
 public String url;
 public int code;
 public int position = 0;

 public Record(int code, int position, String title, String url){
  this.code = code;
  this.position = position;
  this.title = title;
  this.url = url;
 }

}
