package app.chat;

import java.util.Hashtable;

/**
 * One contact of the list. The per-service names and statuses are properties kept under the
 * field ids the server sends them with:
 * 57 native username, 58 its status; 59 MSN username, 60 its status; 75 Yahoo! ID, 76 its status;
 * 77 AIM username, 78 its status; 61 mobile number; 62 other contact detail (e.g. an e-mail
 * address); 63 display name; 69 merged (primary) status; 70 collapsed flag (1 = hidden in a
 * collapsed group). Statuses: 1 online, 4 away, 3 busy, 99 offline; a status never set reads 99.
 */
public class Message {
    private int contactId;
    private int groupId;
    /**
     * Keys are Integer field ids and values are Strings; lookups work because Integer keys match
     * by value.
     */
    private Hashtable properties = new Hashtable();

    /**
     * Builds a contact from its display name, contact id, group id and collapsed flag (0 shown,
     * 1 hidden because its group is collapsed). A contact built only to open a chat with someone
     * (MainCanvas passes (name, 1, 1, 0)) is not a row of the list; Colors gives such a chat
     * the id -1.
     */
    public Message(String displayName, int contactId, int groupId, int collapsedFlag) {
        this.contactId = contactId;
        this.groupId = groupId;
        if (displayName != null) {
            properties.put(new Integer(63), displayName);
        }
        // The collapsed flag is always stored, even as "0", so a fresh contact has it.
        properties.put(new Integer(70), String.valueOf(collapsedFlag));
    }

    /** Stores a property by its field id; a null value removes it. */
    public void setProperty(int id, String value) {
        // Hashtable rejects null values, so null means remove the field.
        if (value == null) {
            properties.remove(new Integer(id));
        } else {
            properties.put(new Integer(id), value);
        }
    }

    /** Same as setProperty. */
    public void setField(int id, String value) {
        setProperty(id, value);
    }

    private String getText(int id) {
        String value = (String) properties.get(new Integer(id));
        // An empty name counts as no account on that service.
        if (value != null && value.length() == 0) {
            return null;
        }
        return value;
    }

    /**
     * A missing or non-numeric value gives the fallback; " 4 " trims and parses to 4, "x" gives
     * the fallback.
     */
    private int getNumber(int id, int fallback) {
        String value = (String) properties.get(new Integer(id));
        if (value == null) {
            return fallback;
        }
        try {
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

    /** Moves the contact to another group (the caller re-inserts its row). */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /** The display name, or the first username when no display name is known. */
    public String getDisplayName() {
        // The order is display name, then native, MSN, Yahoo! and AIM names; the result is null
        // when none is set.
        String name = getText(63);
        if (name == null) {
            name = getUsername();
        }
        if (name == null) {
            name = getMsnUsername();
        }
        if (name == null) {
            name = getYahooId();
        }
        if (name == null) {
            name = getAimUsername();
        }
        return name;
    }

    public String getMobileNumber() {
        return getText(61);
    }

    /** Any detail other than the IM accounts that keeps the contact listed: e-mail or mobile. */
    public String getContactInfo() {
        String detail = getText(62);
        // The e-mail or other detail (62) wins over the mobile number (61).
        return detail != null ? detail : getText(61);
    }

    /** Same as getId. */
    public int getUserId() {
        return contactId;
    }

    /** Same as getDisplayName. */
    public String getName() {
        return getDisplayName();
    }

    public int getCollapsedFlag() {
        // A missing or non-numeric flag reads as 0, shown.
        return getNumber(70, 0);
    }

    public String getUsername() {
        return getText(57);
    }

    /** Same as getUsername. */
    public String getMig33Name() {
        return getUsername();
    }

    public String getMsnUsername() {
        return getText(59);
    }

    /** Same as getMsnUsername. */
    public String getMsnName() {
        return getMsnUsername();
    }

    public String getYahooId() {
        return getText(75);
    }

    /** Same as getYahooId. */
    public String getYahooName() {
        return getYahooId();
    }

    public String getAimUsername() {
        return getText(77);
    }

    /** Same as getAimUsername. */
    public String getAimName() {
        return getAimUsername();
    }

    /** Status on the native service. */
    public int getMig33Status() {
        return getNumber(58, 99);
    }

    /** Same as getMig33Status. */
    public int getPresence() {
        return getMig33Status();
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

    /** Same as getMsnStatus. */
    public int getMsnPresence() {
        return getMsnStatus();
    }

    /** Same as getYahooStatus. */
    public int getYahooPresence() {
        return getYahooStatus();
    }

    /** Same as getAimStatus. */
    public int getAimPresence() {
        return getAimStatus();
    }

    /**
     * The merged status (property 69). Until it is set, it is worked out the way ContactList2
     * does: the first service with an account that is not offline, in the order native, MSN,
     * Yahoo!, AIM; else the status of the first service with an account; else 99.
     */
    public int getPriority() {
        // -1 stands for unset, so a stored 69 of -1 or a non-number is worked out below. For
        // example, native 99 and MSN 4 give 4; native 99 and MSN 99 give native's 99.
        int status = getNumber(69, -1);
        if (status != -1) {
            return status;
        }
        // An empty username counts as no account, because getText returns null for it.
        if (getUsername() != null && getMig33Status() != 99) {
            return getMig33Status();
        } else if (getMsnUsername() != null && getMsnStatus() != 99) {
            return getMsnStatus();
        } else if (getYahooId() != null && getYahooStatus() != 99) {
            return getYahooStatus();
        } else if (getAimUsername() != null && getAimStatus() != 99) {
            return getAimStatus();
        } else if (getUsername() != null) {
            return getMig33Status();
        } else if (getMsnUsername() != null) {
            return getMsnStatus();
        } else if (getYahooId() != null) {
            return getYahooStatus();
        } else if (getAimUsername() != null) {
            return getAimStatus();
        }
        return 99;
    }

    /** Same as getPriority. */
    public int getOverallPresence() {
        return getPriority();
    }

    /** True when the contact is online on at least one service. */
    public boolean isOnline() {
        // Away (4) and busy (3) count as online too.
        return getPriority() != 99;
    }
}
