/*
 * Describes a tree of named, typed members whose attributes are held by key. Each child class is
 * appended to its parent's parallel key and class lists, so a member's index is its creation
 * order. Lookups by key scan that key list and throw an INVALID_KEY exception on a miss. Two
 * classes are equal when their key, type and member classes match in order.
 */
package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A class description. A new class joins its parent's members at the next index.
 */
public class SanClassImpl implements SanClass, Serializable {
	private static final long serialVersionUID = -6027834153402297425L;
	protected int						index;
	protected String					key;
	protected String					type;
	protected SanAttrs					attrs;
	protected SanClassImpl				parentClass;
	protected ArrayList<String>			memberKeyList = new ArrayList<String>();
	protected ArrayList<SanClass>		memberClassList = new ArrayList<SanClass>();

	/**
	 * The parent class is null for a root, and null attributes mean none.
	 */
	public SanClassImpl(SanClassImpl parentClass, String key, String type, SanAttrs attrs) {
		this.parentClass = parentClass;
		this.key = key;
		this.type = type;
		// Null attributes become an empty set, so attr() can always search a key list.
		this.attrs = attrs == null ? new SanAttrs() : attrs;
		if (parentClass != null) {
			// The count is read before this class is added, so the first member gets 0 and the
			// eleventh gets 10.
			this.index = parentClass.numberOfMembers();
			// Both lists grow together, so a position found in the key list picks the same member
			// from the class list.
			parentClass.memberKeyList.add(key);
			parentClass.memberClassList.add(this);
		}
	}

	/**
	 * Creates a root object of this class.
	 */
	public SanObject newObj() {
		return new SanObject(null, this);
	}

	@Override
	public int index() {
		return index;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public String type() {
		return type;
	}

	@Override
	public SanAttrs attrs() {
		return attrs;
	}

	@Override
	public Object attr(String key) throws SanDataException {
		// indexOf returns the first match, so with duplicate keys the earliest one wins. A key
		// that is present with a null value returns null rather than throwing.
		int index = attrs.keyList.indexOf(key);
		if (index < 0) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_KEY, String.format("key=%s, attr=%s",
					this.path(), key));
		}
		return attrs.get(index);
	}

	@Override
	public SanClass parentClass() {
		return parentClass;
	}

	@Override
	public String path() {
		// Joins keys from the root down, giving for example person.address.city.
		return parentClass == null ? key : String.format("%s.%s", parentClass.path(), key);
	}

	@Override
	public int memberIndex(String memberKey) throws SanDataException {
		int index = memberKeyList.indexOf(memberKey);
		if (index < 0) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_KEY, String.format("key=%s.%s",
					this.path(), memberKey));
		}
		return index;
	}

	@Override
	public SanClass memberClass(int index) {
		// An index out of range throws IndexOutOfBoundsException from the list.
		return memberClassList.get(index);
	}

	@Override
	public SanClass memberClass(String memberKey) throws SanDataException {
		return memberClass(memberIndex(memberKey));
	}

	@Override
	public int numberOfMembers() {
		return memberClassList.size();
	}

	@Override
	public List<String> memberKeyList() {
		// This returns the class's own list, so changing it changes this class.
		return memberKeyList;
	}

	@Override
	public List<SanClass> memberClassList() {
		return memberClassList;
	}

	/**
	 * Classes compare by structure: key, type and member classes in order.
	 */
	@Override
	public boolean equals(Object anotherObj) {
		if (!(anotherObj instanceof SanClassImpl)) {
			return false;
		}
		SanClassImpl another = (SanClassImpl) anotherObj;
		// The parent, index and attributes are not compared. Member classes are compared by this
		// same method, so the whole subtree must match.
		return key.equals(another.key) && type.equals(another.type) && memberClassList.equals(another.memberClassList);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal classes hash alike.
		return Objects.hash(key, type, memberClassList);
	}
}
