package app.network;

public class ItemRef {
  private Object target;

  public ItemRef(TextNode textNode) {
    target = textNode;
  }

  public ItemRef(TagNode tagNode) {
    target = tagNode;
  }

  public ItemRef(String str) {
    target = new String(str);
  }

  public ItemRef() {

  }

  public int getTargetType() {
    if (target == null)
      return 3;
    else if (target instanceof TextNode)
      return 1;
    else if (target instanceof TagNode)
      return 0;
    return 4;
  }

  public TextNode asTextNode() {
    return (TextNode) target;
  }

  public TagNode asTagNode() {
    return (TagNode) target;
  }
}
