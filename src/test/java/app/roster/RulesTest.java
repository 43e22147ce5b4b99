/*
 * Checks the client's message encoding, form requests and link resolution by calling them
 * directly, without the emulator. Message and TypedValue are written to bytes and read back with
 * Message.parse. The form test fills the static AppState.items with Item objects and builds
 * FormRequest from their indexes. The link test sets AppState.baseUrl and calls the private
 * resolve through reflection, and the tests that set static state call AppState.cleanup at their
 * end.
 */
package app.roster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** The wire format of Message and TypedValue, and the rules of page forms and links. */
public class RulesTest {
    @Test
    public void everyKindOfFieldSurvivesBytesAndStreams() throws Exception {
        Message message = new Message((short) 500);
        message.addField(new TypedValue((short) 1, (byte) -7));
        message.addField(new TypedValue((short) 2, 123456789));
        message.addField(new TypedValue((short) 3, (short) -2));
        message.addField(new TypedValue((short) 4, "Grüße ✓"));
        message.addField(new TypedValue((short) 5, new byte[] {0, 1, (byte) 255}));
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        message.writeTo(two);
        new Message((short) 2).writeTo(two);
        // Two messages written back to back into one stream must parse as two, so parse has to
        // find where the first ends. The second message carries no fields.
        Message[] parsed = Message.parse(two.toByteArray());
        assertEquals(2, parsed.length);
        assertEquals(2, parsed[1].getType());
        Message back = parsed[0];
        // Re-encoding the parsed message must give the original bytes exactly, a stricter check
        // than reading fields back.
        assertArrayEquals(message.toBytes(), back.toBytes());
        assertEquals(-7, back.getByte((short) 1).byteValue());
        assertEquals(123456789, back.getInt((short) 2).intValue());
        assertEquals(-2, back.getValue((short) 3).asShort().shortValue());
        // The string holds non-ASCII characters, so any encoding that loses characters fails here.
        assertEquals("Grüße ✓", back.getString((short) 4));
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, back.getValue((short) 5).toBytes());
        // A field number that was never added reads as null.
        assertNull(back.getString((short) 9));
    }

    @Test
    public void aCutPacketIsAnErrorAndShortFieldsReadAsNothing() throws Exception {
        Message message = new Message((short) 500);
        message.addField(new TypedValue((short) 4, "hello"));
        byte[] bytes = message.toBytes();
        // Dropping the last two bytes must make parse throw IOException rather than return a
        // partial message.
        byte[] cut = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        try {
            Message.parse(cut);
            fail("a cut packet was read");
        } catch (IOException expected) {
            // the socket reader turns this into "connection lost"
        }
        // Two bytes are too few for an int, and asInt yields null instead of throwing.
        assertNull(new TypedValue((short) 1, new byte[] {1, 2}).asInt());
    }

    @Test
    public void aFormSendsItsButtonAndItsHiddenTextTickedAndChosenFields() throws Exception {
        // Items are added in order, so the indexes 0 to 4 that post.addField reads are the hidden
        // field, the text input, the two check boxes and the select.
        AppState.items = new Vector();
        item(4).field = new NameValue("h", "v 1");
        item(8).textInput = new TextInput("t", "Tom & Jerry = 100%", null, false);
        item(3).checkBox = new CheckBox("c1", true);
        item(3).checkBox = new CheckBox("c2", false);
        Select select = item(6).select = new Select("s");
        select.options.addElement(new Option("one", "One"));
        select.options.addElement(new Option("two", "Two"));
        select.selectedIndex = 1;
        FormRequest post = new FormRequest("post", "http://site/save");
        post.addParam(new NameValue("go", "Send"));
        for (int i = 0; i < 5; i++) {
            post.addField(i);
        }
        FormRequest get = new FormRequest("get", "http://site/find");
        get.addField(1);
        // The post request sends the button pair first, then its fields in index order. Spaces
        // become %20, and &, = and % are escaped. The unticked c2 is left out, and the select
        // sends its chosen option's value "two", not its label.
        assertArrayEquals(new String[] {"http://site/save", "go=Send&h=v%201&t=Tom%20%26%20Jerry%20%3D%20100%25&c1=on&s=two"}, post.build());
        // The get request puts its single field into the query string and returns null in the
        // second slot.
        assertArrayEquals(new String[] {"http://site/find?t=Tom%20%26%20Jerry%20%3D%20100%25", null}, get.build());
        AppState.cleanup();
    }

    private static Item item(int type) {
        // Adding the item to AppState.items makes its position there the index that FormRequest
        // uses.
        Item item = new Item(type);
        AppState.items.addElement(item);
        return item;
    }

    @Test
    public void linksResolveAgainstTheAddressOfThePageShown() throws Exception {
        Method resolve = AppState.class.getDeclaredMethod("resolve", String.class);
        resolve.setAccessible(true);
        AppState.baseUrl = Utils.getHost("http://site/page/account?x=1");
        assertEquals("http://site/page/next?x=1", resolve.invoke(null, "next?x=1"));
        assertEquals("http://site/top/page", resolve.invoke(null, "/top/page"));
        assertEquals("http://other/far", resolve.invoke(null, "http://other/far"));
        AppState.cleanup();
    }
}
