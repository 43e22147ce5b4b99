package app.roster;

/**
 * A title and URL with a scroll offset and a focus index, which starts at 0.
 */
public class Record{

 public String title;
 public String url;
 public int scrollY;
 public int focus = 0;

 public Record(int scrollY, int focus, String title, String url){
  this.scrollY = scrollY;
  this.focus = focus;
  this.title = title;
  this.url = url;
 }

}
