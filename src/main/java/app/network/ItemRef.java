/*
 * Wraps a contact, a contact group, a string or nothing, and reports which one it holds.
 */
package app.network;

public class ItemRef {
  private Object target;

  public ItemRef(Contact textNode) {
    target = textNode;
  }

  public ItemRef(ContactGroup tagNode) {
    target = tagNode;
  }

  public ItemRef(String str) {
    target = new String(str);
  }

  public ItemRef() {

  }

  /**
   * 3 for empty, 1 for a contact, 0 for a group, and 4 for anything else, such as a string.
   */
  public int getTargetType() {
    if (target == null)
      return 3;
    else if (target instanceof Contact)
      return 1;
    else if (target instanceof ContactGroup)
      return 0;
    return 4;
  }

  public Contact asContact() {
    return (Contact) target;
  }

  public ContactGroup asGroup() {
    return (ContactGroup) target;
  }
}
