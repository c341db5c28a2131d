/*
 * Identifies a topic by a type and an id, either of which may be null; the no-argument constructor
 * and setters let it be built field by field and serialized.
 */
package com.alvavia.xpush.message;

import java.io.Serializable;

/**
 * A message topic: its type (4 characters on the wire) and its id.
 * Equal when type and id are equal.
 */
public class Topic implements Serializable {
	private static final long serialVersionUID = -1427905384125466217L;

	private String type;
	private String id;

	public Topic() {
	}

	public Topic(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		// Combines type then id with the prime 31, counting null as 0; Topic(null, null) gives 31
		// * 31 = 961.
		int result = 31 + ((type == null) ? 0 : type.hashCode());
		return 31 * result + ((id == null) ? 0 : id.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// Matches hashCode: both fields compared, two nulls counting as equal; changing a field
		// after a Topic goes into a hash set or map key hides it from lookup.
		if (this == obj) return true;
		if (!(obj instanceof Topic)) return false;

		Topic other = (Topic) obj;
		return (type == null ? other.type == null : type.equals(other.type))
			&& (id == null ? other.id == null : id.equals(other.id));
	}

	@Override
	public String toString() {
		return "Topic [type=" + type + ", id=" + id + "]";
	}
}
