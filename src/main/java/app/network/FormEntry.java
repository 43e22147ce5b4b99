/*
 * Plain holder for one form entry's id, position, name and value, with no behavior of its own.
 */
package app.network;

public class FormEntry {
  public int position;
  public int id;
  public String name;
  public String value;

  public FormEntry(int id, int position, String name, String value) {
    this.id = id;
    this.position = position;
    this.name = name;
    this.value = value;
  }
}
