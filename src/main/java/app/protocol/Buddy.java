package app.protocol;

import java.util.Hashtable;

/**
 * One contact of the list. The per-service names and statuses are attributes kept under the
 * field ids the server sends them with:
 * 57 native username, 58 its status; 59 MSN username, 60 its status; 75 Yahoo! ID, 76 its status;
 * 77 AIM username, 78 its status; 61 mobile number; 62 other contact detail (e.g. an e-mail
 * address); 63 display name; 69 merged status; 70 hidden flag (1 = hidden in a collapsed group).
 * Statuses: 1 online, 4 away, 3 busy, 99 offline; a status never set reads 99.
 */
public class Buddy {
    private int buddyId;
    private int groupId;
    /**
     * Keys are Integer field ids; values are always strings, numbers included.
     */
    private Hashtable attributes = new Hashtable();

    /**
     * Builds a contact from its display name, contact id, group id and hidden flag. A contact
     * built only to open a chat with someone (ChatCanvas passes (name, 1, 1, 0)) is not a row of
     * the list; RosterView gives such a chat the slot -1.
     */
    public Buddy(String displayName, int buddyId, int groupId, int hidden) {
        this.buddyId = buddyId;
        this.groupId = groupId;
        if (displayName != null) {
            attributes.put(new Integer(63), displayName);
        }
        // The hidden flag is always stored, as decimal text.
        attributes.put(new Integer(70), String.valueOf(hidden));
    }

    /** Stores an attribute by its field id; a null value removes it. */
    public void setAttribute(int id, String value) {
        if (value == null) {
            attributes.remove(new Integer(id));
        } else {
            attributes.put(new Integer(id), value);
        }
    }

    private String getText(int id) {
        String value = (String) attributes.get(new Integer(id));
        // An empty name counts as no account on that service.
        if (value != null && value.length() == 0) {
            return null;
        }
        return value;
    }

    private int getNumber(int id, int fallback) {
        String value = (String) attributes.get(new Integer(id));
        if (value == null) {
            return fallback;
        }
        try {
            // Padding around a number is ignored; text that does not parse reads as the fallback.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public int getBuddyId() {
        return buddyId;
    }

    public int getGroupId() {
        return groupId;
    }

    /** The display name, or the first username when no display name is known. */
    public String getDisplayName() {
        // Falls back in the order native, MSN, Yahoo!, AIM; null when the contact has none of
        // them.
        String name = getText(63);
        if (name == null) {
            name = getUsername();
        }
        if (name == null) {
            name = getMsnId();
        }
        if (name == null) {
            name = getYahooId();
        }
        if (name == null) {
            name = getAimId();
        }
        return name;
    }

    public String getMobileNumber() {
        return getText(61);
    }

    /** Any detail other than the IM accounts that keeps the contact listed: e-mail or mobile. */
    public String getAlias() {
        String detail = getText(62);
        // An e-mail or other detail wins over the mobile number.
        return detail != null ? detail : getText(61);
    }

    public int getHidden() {
        return getNumber(70, 0);
    }

    public String getUsername() {
        return getText(57);
    }

    public String getMsnId() {
        return getText(59);
    }

    public String getYahooId() {
        return getText(75);
    }

    public String getAimId() {
        return getText(77);
    }

    public int getMig33Status() {
        // A missing or unparsable status reads offline (99).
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
     * The merged status (attribute 69). Until it is set, it is worked out the way ContactList
     * does: the first service with an account that is not offline, in the order native, MSN,
     * Yahoo!, AIM; else the status of the first service with an account; else 99.
     */
    public int getStatus() {
        // -1 marks attribute 69 as unset; once set, its value is returned as it is, 99 included.
        int status = getNumber(69, -1);
        if (status != -1) {
            return status;
        }
        if (getUsername() != null && getMig33Status() != 99) {
            return getMig33Status();
        } else if (getMsnId() != null && getMsnStatus() != 99) {
            return getMsnStatus();
        } else if (getYahooId() != null && getYahooStatus() != 99) {
            return getYahooStatus();
        } else if (getAimId() != null && getAimStatus() != 99) {
            return getAimStatus();
        } else if (getUsername() != null) {
            return getMig33Status();
        } else if (getMsnId() != null) {
            return getMsnStatus();
        } else if (getYahooId() != null) {
            return getYahooStatus();
        } else if (getAimId() != null) {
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
