/*
 * Unit tests that need no emulator or server: AttributeRecord is serialized and parsed,
 * FormRequest builds a request from page items, and HttpWorker turns a failed exchange into a
 * reply. Each test builds its inputs by hand and compares exact bytes, strings or fields.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.Vector;

import org.junit.Test;

import app.protocol.com.projectgoth.Roshan.Main;

/** The wire format, a form's request, and the transport's error reply. */
public class RulesTest {
    @Test
    public void recordsRoundTripBackToBackAndACutRecordFails() throws Exception {
        // A record of command 200 with a string holding a non-ASCII letter, an int and a negative
        // byte; two copies written back to back must parse as two records with every value intact
        // in the second, so the parser ends each record exactly where the next begins.
        AttributeRecord login = new AttributeRecord((short) 200);
        login.addValue(new TypedValue((short) 1, "Zoë"));
        login.addValue(new TypedValue((short) 2, 7));
        login.addValue(new TypedValue((short) 3, (byte) -1));
        byte[] one = login.toBytes();
        byte[] two = new byte[one.length * 2];
        System.arraycopy(one, 0, two, 0, one.length);
        System.arraycopy(one, 0, two, one.length, one.length);
        AttributeRecord[] read = AttributeRecord.parse(two);
        assertEquals(2, read.length);
        assertEquals(200, read[1].getCommand());
        assertEquals("Zoë", read[1].getString((short) 1));
        assertEquals(Integer.valueOf(7), read[1].getInt((short) 2));
        assertEquals(Byte.valueOf((byte) -1), read[1].getByte((short) 3));
        // Serializing the first parsed record must give back the original bytes.
        assertArrayEquals(one, read[0].toBytes());
        try {
            // With the last byte dropped, reading must end in EOFException rather than return a
            // partly filled record.
            new AttributeRecord().readFrom(new ByteArrayInputStream(one, 0, one.length - 1));
            throw new AssertionError("a cut record was read");
        } catch (EOFException e) {
            // the socket reader reports the connection lost
        }
    }

    @Test
    public void aFormSendsItsFieldsByPostOrInTheAddressByGet() {
        PageItem hidden = new PageItem(4);
        hidden.name = "h";
        hidden.value = "v 1";
        PageItem box = new PageItem(3);
        box.toggle = new ToggleItem("c", false);
        PageItem select = new PageItem(6);
        select.name = "s";
        select.options = new Vector();
        select.options.addElement(new String[] {"two", "Two"});
        PageItem text = new PageItem(8);
        text.name = "t";
        text.input = new FormField("t", "Tom & Jerry = 100%", null, false);
        Vector fields = new Vector();
        FormRequest post = new FormRequest("post", "http://h/save");
        post.buttonName = "go";
        post.buttonValue = "Send";
        for (PageItem item : new PageItem[] {hidden, box, select, text}) {
            post.fieldIndexes.addElement(Integer.valueOf(fields.size()));
            fields.addElement(item);
        }
        // The post request puts the button's name and value first, then each indexed field in
        // order: h=v%201, the unchecked box left out, s with the first string of its option pair,
        // and t with space, &, = and % percent-encoded.
        assertArrayEquals(new String[] {"http://h/save", "go=Send&h=v%201&s=two&t=Tom%20%26%20Jerry%20%3D%20100%25"}, post.build(fields));
        box.toggle.selected = true;
        FormRequest get = new FormRequest("get", "http://h/find");
        // Only index 1, the box, is listed; now checked it gives c=on, and for get the pairs go
        // after ? in the address while the second element, the body, is null.
        get.fieldIndexes.addElement(Integer.valueOf(1));
        assertArrayEquals(new String[] {"http://h/find?c=on", null}, get.build(fields));
    }

    @Test
    public void anHttpExchangeThatFailsIsAnErrorRecord() throws Exception {
        // Points the HTTP proxy at port 1 on localhost so the connection fails; exchange must
        // still return a record, command 0 with string field 2 starting Connection Error., rather
        // than throw.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "1");
        Main.connectionMode = Main.HTTP_MODE;
        AttributeRecord[] reply = new HttpWorker(null).exchange(new AttributeRecord((short) 2));
        assertEquals(0, reply[0].getCommand());
        assertTrue(reply[0].getString((short) 2).startsWith("Connection Error."));
    }
}
