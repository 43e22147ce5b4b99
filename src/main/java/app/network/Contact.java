package app.network;

import java.util.Hashtable;

/**
 * One contact of the list. The per-service names and statuses are properties kept under the
 * field ids the server sends them with:
 * 57 native username, 58 its status; 59 MSN username, 60 its status; 75 Yahoo! ID, 76 its status;
 * 77 AIM username, 78 its status; 61 mobile number; 62 other contact detail (e.g. an e-mail
 * address); 63 display name; 69 merged (primary) status; 70 collapsed flag (1 = hidden in a
 * collapsed group). Statuses: 1 online, 4 away, 3 busy, 99 offline; a status never set reads 99.
 */
public class Contact {
    private int contactId;
    private int groupId;
    private Hashtable properties = new Hashtable();

    /**
     * Builds a contact from its display name, contact id, group id and collapsed flag (0 shown,
     * 1 hidden because its group is collapsed). A contact built only to open a chat with someone
     * (ChatCanvas passes (name, 1, 1, 0)) is not a row of the list; Colors gives such a chat
     * the id -1.
     */
    public Contact(String displayName, int contactId, int groupId, int collapsedFlag) {
        this.contactId = contactId;
        this.groupId = groupId;
        if (displayName != null) {
            // With no display name stored, getDisplayName falls back to the usernames.
            properties.put(new Integer(63), displayName);
        }
        // Stored as text like every property; getHiddenFlag parses it back.
        properties.put(new Integer(70), String.valueOf(collapsedFlag));
    }

    /** Stores a property by its field id; a null value removes it. */
    public void setField(int id, String value) {
        if (value == null) {
            // A removed property reads as null or as the getter's fallback.
            properties.remove(new Integer(id));
        } else {
            properties.put(new Integer(id), value);
        }
    }


    private String getText(int id) {
        String value = (String) properties.get(new Integer(id));
        // An empty name counts as no account on that service.
        if (value != null && value.length() == 0) {
            return null;
        }
        return value;
    }

    private int getNumber(int id, int fallback) {
        String value = (String) properties.get(new Integer(id));
        if (value == null) {
            return fallback;
        }
        try {
            // A value that is not a number after trimming also yields the fallback.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public int getId() {
        return contactId;
    }

    public int getGroupId() {
        return groupId;
    }


    /** The display name, or the first username when no display name is known. */
    public String getDisplayName() {
        // Fallback order is native, MSN, Yahoo!, AIM; null when no name is known at all.
        String name = getText(63);
        if (name == null) {
            name = getMig33Name();
        }
        if (name == null) {
            name = getMsnName();
        }
        if (name == null) {
            name = getYahooName();
        }
        if (name == null) {
            name = getAimName();
        }
        return name;
    }

    public String getMobile() {
        return getText(61);
    }

    /** Any detail other than the IM accounts that keeps the contact listed: e-mail or mobile. */
    public String getOtherAddress() {
        String detail = getText(62);
        // The detail in field 62 wins over the mobile number.
        return detail != null ? detail : getText(61);
    }

    public int getHiddenFlag() {
        return getNumber(70, 0);
    }

    public String getMig33Name() {
        return getText(57);
    }


    public String getMsnName() {
        return getText(59);
    }


    public String getYahooName() {
        return getText(75);
    }


    public String getAimName() {
        return getText(77);
    }

    /** Status on the native service. */
    public int getMig33Status() {
        return getNumber(58, 99);
    }


    public int getMsnStatus() {
        return getNumber(60, 99);
    }

    public int getYahooStatus() {
        return getNumber(76, 99);
    }

    public int getAimStatus() {
        return getNumber(78, 99);
    }

    /**
     * The merged status (property 69). Until it is set, it is worked out the way ContactTree
     * does: the first service with an account that is not offline, in the order native, MSN,
     * Yahoo!, AIM; else the status of the first service with an account; else 99.
     */
    public int getStatus() {
        // -1 marks "not set"; a field 69 that does not parse counts as not set too.
        int status = getNumber(69, -1);
        if (status != -1) {
            return status;
        }
        // Example: native account offline (99) and MSN away (4) gives 4.
        if (getMig33Name() != null && getMig33Status() != 99) {
            return getMig33Status();
        } else if (getMsnName() != null && getMsnStatus() != 99) {
            return getMsnStatus();
        } else if (getYahooName() != null && getYahooStatus() != 99) {
            return getYahooStatus();
        } else if (getAimName() != null && getAimStatus() != 99) {
            return getAimStatus();
        } else if (getMig33Name() != null) {
            return getMig33Status();
        } else if (getMsnName() != null) {
            return getMsnStatus();
        } else if (getYahooName() != null) {
            return getYahooStatus();
        } else if (getAimName() != null) {
            return getAimStatus();
        }
        return 99;
    }


    /** True when the contact is online on at least one service. */
    public boolean isOnline() {
        // Away and busy count as online; only 99 does not.
        return getStatus() != 99;
    }
}
