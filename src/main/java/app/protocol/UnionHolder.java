/*
 * Wraps a buddy, a contact group, a string or nothing, and reports which one it holds through a
 * type code.
 */
package app.protocol;

public class UnionHolder {
	private Object value;

	public UnionHolder(Buddy buddy) {
		
		value = buddy;
	}

	public UnionHolder(ContactGroup group) {
		
		value = group;
	}

	public UnionHolder(String label) {
		
		value = new String(label);
	}

	public UnionHolder() {
		
	}

	/**
	 * Returns 3 when empty, 1 for a buddy, 0 for a group, and 4 for anything else, including a
	 * label.
	 */
	public int getType() {
		if (value == null) {
			return 3;
		}
		if (value instanceof Buddy) {
			return 1;
		}
		if (value instanceof ContactGroup) {
			return 0;
		}
		return 4;
	}

	public Buddy asContact() {
		return (Buddy) value;
	}

	public ContactGroup asGroup() {
		return (ContactGroup) value;
	}
}
