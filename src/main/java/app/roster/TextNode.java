package app.roster;

import java.util.Hashtable;

/**
 * One contact of the list. The per-service names and statuses are fields kept under the ids the
 * server sends them with:
 * 57 native username, 58 its status; 59 MSN username, 60 its status; 75 Yahoo! ID, 76 its status;
 * 77 AIM username, 78 its status; 61 mobile number; 62 other contact detail (e.g. an e-mail
 * address); 63 display name; 69 merged status; 70 hidden flag (1 = hidden in a collapsed group).
 * Statuses: 1 online, 4 away, 3 busy, 99 offline; a status never set reads 99.
 */
public class TextNode {
    private int id;
    private int groupId;
    private Hashtable fields = new Hashtable();

    /**
     * Builds a contact from its display name, contact id, group id and hidden flag. A contact
     * built only to open a chat with someone (ChatCanvas passes (name, 1, 1, 0)) is not a row of
     * the list; Colors gives such a chat the id -1.
     */
    public TextNode(String displayName, int id, int groupId, int hiddenFlag) {
        this.id = id;
        this.groupId = groupId;
        // With no display name stored, getDisplayName falls back to the usernames.
        if (displayName != null) {
            fields.put(new Integer(63), displayName);
        }
        // The flag is stored as text like the server's fields and is read back through getNumber.
        fields.put(new Integer(70), String.valueOf(hiddenFlag));
    }

    /** Stores a field by its id; a null value removes it. */
    public void setField(int fieldId, String value) {
        // Hashtable rejects null values, so a null clears the field instead.
        if (value == null) {
            fields.remove(new Integer(fieldId));
        } else {
            fields.put(new Integer(fieldId), value);
        }
    }

    /** Same as setField. */
    public void setAttribute(int fieldId, String value) {
        setField(fieldId, value);
    }

    private String getText(int fieldId) {
        String value = (String) fields.get(new Integer(fieldId));
        // An empty name counts as no account on that service.
        if (value != null && value.length() == 0) {
            return null;
        }
        return value;
    }

    private int getNumber(int fieldId, int fallback) {
        String value = (String) fields.get(new Integer(fieldId));
        if (value == null) {
            return fallback;
        }
        try {
            // Surrounding spaces are allowed: " 4" reads 4. Text that is not a number, such as
            // "x", gives the fallback instead of an exception.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public int getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    /** The display name, or the first username when no display name is known. */
    public String getDisplayName() {
        // The order is display name, then native, MSN, Yahoo! and AIM username. An empty string
        // counts as missing at each step, and the result is null when none is set.
        String name = getText(63);
        if (name == null) {
            name = getUsername();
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

    /** Same as getDisplayName. */
    public String getName() {
        return getDisplayName();
    }

    public String getMobile() {
        return getText(61);
    }

    /** Any detail other than the IM accounts that keeps the contact listed: e-mail or mobile. */
    public String getDetail() {
        String detail = getText(62);
        // The e-mail or other detail is preferred over the mobile number.
        return detail != null ? detail : getText(61);
    }

    public int getHiddenFlag() {
        // A missing or non-numeric flag reads 0, which means not hidden.
        return getNumber(70, 0);
    }

    public String getUsername() {
        return getText(57);
    }

    /** Same as getUsername. */
    public String getMig33Id() {
        return getUsername();
    }

    public String getMsnName() {
        return getText(59);
    }

    /** Same as getMsnName. */
    public String getMsnId() {
        return getMsnName();
    }

    public String getYahooName() {
        return getText(75);
    }

    /** Same as getYahooName. */
    public String getYahooId() {
        return getYahooName();
    }

    public String getAimName() {
        return getText(77);
    }

    /** Same as getAimName. */
    public String getAimId() {
        return getAimName();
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

    /** Same as getMsnStatus. */
    public int getMsnPresence() {
        return getMsnStatus();
    }

    public int getYahooStatus() {
        return getNumber(76, 99);
    }

    /** Same as getYahooStatus. */
    public int getYahooPresence() {
        return getYahooStatus();
    }

    public int getAimStatus() {
        return getNumber(78, 99);
    }

    /** Same as getAimStatus. */
    public int getAimPresence() {
        return getAimStatus();
    }

    /**
     * The merged status (field 69). Until it is set, it is worked out the way RosterList does:
     * the first service with an account that is not offline, in the order native, MSN, Yahoo!,
     * AIM; else the status of the first service with an account; else 99.
     */
    public int getStatus() {
        // -1 marks an unset field 69, so a stored value of -1 is also treated as unset.
        int status = getNumber(69, -1);
        if (status != -1) {
            return status;
        }
        // For example, with native offline and MSN away, the result is 4, even if Yahoo! is
        // online.
        if (getUsername() != null && getMig33Status() != 99) {
            return getMig33Status();
        } else if (getMsnName() != null && getMsnStatus() != 99) {
            return getMsnStatus();
        } else if (getYahooName() != null && getYahooStatus() != 99) {
            return getYahooStatus();
        } else if (getAimName() != null && getAimStatus() != 99) {
            return getAimStatus();
        } else if (getUsername() != null) {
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
        // Away (4) and busy (3) both count as online here; only 99 does not.
        return getStatus() != 99;
    }
}
