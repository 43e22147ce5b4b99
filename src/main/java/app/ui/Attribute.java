/*
 * Plain holder pairing a number and type code with a key string and its data.
 */
package app.ui;

public class Attribute {
    public int number;
    public int type;
    public String key;
    public String data;

    public Attribute(int number, int type, String key, String data) {
        this.number = number;
        this.type = type;
        this.key = key;
        this.data = data;
    }
}
