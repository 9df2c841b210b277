/*
 * Holds one node of a typed data tree: one value slot per member of its class descriptor, holding
 * boxed numbers, booleans, strings, BitSet, int[], byte[], or nested SanObject and SanList nodes.
 * Calls for class metadata are passed on to the descriptor. Each typed get or put looks up the
 * member's slot by key, checks the member's declared type name, applies attribute limits on put,
 * and reads or writes the slot. Parent links let objPath build a dotted path for error messages.
 * String parsing and formatting helpers let putMember and parseAndPutMember accept values of any
 * supported type and route them to the typed puts.
 */
package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SanObject implements SanClass, SanDataNode, Serializable {
	private static final long serialVersionUID = -1229287801166257091L;
	/**
	 * Class descriptor that supplies member keys, member types and attributes. copyTo copies only
	 * the reference, so clones share it with the original.
	 */
	protected SanClassImpl				clazz;
	/**
	 * Node that owns this object. It is null for a root and for the result of the no-argument
	 * clone(). objPath walks these links upward.
	 */
	protected SanDataNode				parentDataNode;
	/**
	 * One slot per member, addressed by the index memberIndex returns for a key. A null slot means
	 * the member was never set; typed getters then return a default instead of null.
	 */
	protected ArrayList<Object>			valueList;

	/**
	 * The constructor for Clone.
	 */
	protected SanObject() {
	}

	/**
	 * Pads the list with one null per member because ArrayList.set needs an index below size();
	 * without the padding, every later put would throw IndexOutOfBoundsException.
	 */
	protected SanObject(SanDataNode parent, SanClassImpl clazz) {
		this.clazz = clazz;
		this.parentDataNode = parent;
		valueList = new ArrayList<Object>(clazz.numberOfMembers());
		for (int i = 0; i < clazz.numberOfMembers(); i++) {
			valueList.add(null);
		}
		// Capacity already equals the member count, so this only makes sure no spare capacity is
		// kept per node.
		valueList.trimToSize();
	}

	/**
	 * The method for Clone.
	 */
	protected void copyTo(SanObject obj) {
		// parentDataNode is not copied here; clone(parent) sets it before calling this method.
		obj.clazz = this.clazz;
		if (this.valueList == null) {
			obj.valueList = null;
		}
		else {
			// Starts as a shallow copy. The loop then replaces each mutable value with its own
			// copy, and immutable wrappers and strings stay shared.
			obj.valueList = new ArrayList<Object>(this.valueList);
			for (int i = 0; i < this.valueList.size(); i++) {
				Object val = this.valueList.get(i);
				if (val != null) {
					if (val instanceof SanObject) {
						// The child is cloned with the copy as its parent, so parent links and
						// objPath inside the copy point into the copy and not back into the
						// original tree.
						obj.valueList.set(i, ((SanObject) val).clone(obj));
					}
					else if (val instanceof SanList) {
						obj.valueList.set(i, ((SanList) val).clone(obj));
					}
					else if (val instanceof Integer || val instanceof Long || val instanceof Float || val instanceof Double
							|| val instanceof Boolean || val instanceof String) {
					}
					else if (val instanceof BitSet) {
						obj.valueList.set(i, ((BitSet) val).clone());
					}
					else if (val instanceof int[]) {
						obj.valueList.set(i, ((int[]) val).clone());
					}
					else if (val instanceof byte[]) {
						obj.valueList.set(i, ((byte[]) val).clone());
					}
				}
			}
		}
	}

	/**
	 * The method for Clone.
	 */
	protected SanObject clone(SanDataNode parent) {
		// The parent is set first, so any code reached through copyTo already sees the copy's
		// parent.
		SanObject obj = new SanObject();
		obj.parentDataNode = parent;
		copyTo(obj);
		return obj;
	}

	/**
	 * Returns a deep copy with no parent.
	 */
	@Override
	public SanObject clone() {
		return clone(null);
	}
	
	/**
	 * This method and the ones below up to memberClassList only pass calls on to clazz, so a node
	 * answers class questions such as key, type and member layout exactly as its descriptor does.
	 */
	@Override
	public int index() {
		return clazz.index();
	}

	@Override
	public String key() {
		return clazz.key();
	}

	@Override
	public String type() {
		return clazz.type();
	}

	@Override
	public SanAttrs attrs() {
		return clazz.attrs();
	}

	@Override
	public Object attr(String key) throws SanDataException {
		return clazz.attr(key);
	}

	@Override
	public SanClass parentClass() {
		return clazz.parentClass();
	}

	@Override
	public String path() {
		return clazz.path();
	}

	@Override
	public int memberIndex(String memberKey) throws SanDataException {
		return clazz.memberIndex(memberKey);
	}

	@Override
	public SanClass memberClass(int index) {
		return clazz.memberClass(index);
	}

	@Override
	public SanClass memberClass(String memberKey) throws SanDataException {
		return clazz.memberClass(memberKey);
	}

	@Override
	public int numberOfMembers() {
		return clazz.numberOfMembers();
	}

	@Override
	public List<String> memberKeyList() {
		return clazz.memberKeyList();
	}

	@Override
	public List<SanClass> memberClassList() {
		return clazz.memberClassList();
	}

	/**
	 * This method is not public. Do not use from outside of the san data class.
	 */
	protected void optimizeMemoryUsage() {
		// Recurses into nested objects and lists so the whole subtree gets the call. Slots holding
		// other types are skipped.
		for (Object o: valueList) {
			if (o instanceof SanObject) {
				((SanObject) o).optimizeMemoryUsage();
			}
			else if (o instanceof SanList) {
				((SanList) o).optimizeMemoryUsage();
			}
		}
	}

	@Override
	public int hashCode() {
		// Uses the List.hashCode formula, but hashes int[] and byte[] by content. This keeps it
		// consistent with equalsValuesOf, which compares arrays by content. Example: values [null,
		// 5] give 31*(31*1+0)+5 = 966.
		int result = 1;
		for (Object o: valueList) {
			if (o == null) {
				result = 31 * result + 0;
			}
			else if (o instanceof int[]) { 
				result = 31 * result + Arrays.hashCode((int[]) o);
			}
			else if (o instanceof byte[]) { 
				result = 31 * result + Arrays.hashCode((byte[]) o);
			}
			else {
				result = 31 * result + o.hashCode();
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object anotherObj) {
		if (anotherObj == this) {
			return true;
		}
		if (!(anotherObj instanceof SanObject)) {
			return false;
		}
		// Two nodes are equal only when their descriptors are equal and their slots match one for
		// one.
		SanObject another = (SanObject) anotherObj;

		// Compare only a structure regardless of elements
		if (!this.clazz.equals(another.clazz)) {
			return false;
		}

		return equalsValuesOf(another);
	}

	/**
	 * Compares slots pairwise. A set slot never equals an unset one, and values of different
	 * runtime classes never match, so Integer 1 and Long 1 differ. Arrays are compared by content.
	 * Nested SanObjects are compared by values only, without repeating the descriptor check.
	 */
	protected boolean equalsValuesOf(SanObject another) {
		if (another == this) {
			return true;
		}
		if (!(another instanceof SanObject)) {
			return false;
		}

		ListIterator<Object> t = this.valueList.listIterator();
		ListIterator<Object> a = another.valueList.listIterator();

		while (t.hasNext() && a.hasNext()) {
			Object thisValue = t.next();
			Object anotherValue = a.next();
			if (thisValue == null) {
				if (anotherValue == null) {
					continue;
				}
				return false;
			}
			if (anotherValue == null) {
				return false;
			}
			// Checking the class first lets the array branches below cast anotherValue without a
			// ClassCastException.
			if (!thisValue.getClass().equals(anotherValue.getClass())) {
				return false;
			}
			if (thisValue instanceof int[]) {
				if (!Arrays.equals((int[]) thisValue, (int[]) anotherValue)) {
					return false;
				}
			}
			else if (thisValue instanceof byte[]) {
				if (!Arrays.equals((byte[]) thisValue, (byte[]) anotherValue)) {
					return false;
				}
			}
			else if (thisValue instanceof SanObject) {
				if (!((SanObject) thisValue).equalsValuesOf((SanObject) anotherValue)) {
					return false;
				}
			}
			else {
				if (!thisValue.equals(anotherValue)) {
					return false;
				}
			}
		}
		// 要素数が両方同じなら両方hasNextがfalseになって抜けてくる
		return !t.hasNext() && !a.hasNext();
	}

	@Override
	public SanDataNode parentDataNode() {
		return parentDataNode;
	}

	/**
	 * Adds path segments from this node up to the root, so the list ends up leaf-first. A node
	 * inside a list adds its key followed by its position, for example item[2], where the position
	 * comes from the parent list's indexOf.
	 */
	protected void connectParentObjNode(ArrayList<String> objPathList) {
		SanDataNode parent = parentDataNode();
		if (parent == null) {
			objPathList.add(this.key());
		}
		else if (parent instanceof SanObject) {
			objPathList.add(this.key());
			((SanObject) parent).connectParentObjNode(objPathList);
		}
		else if (parent instanceof SanList) {
			SanList parentList = (SanList) parent;
			objPathList.add(String.format("%s[%d]", this.key(), parentList.indexOf(this)));
			parentList.connectParentObjNode(objPathList);
		}
	}

	@Override
	public String objPath() {
		// Example: a root keyed r that holds an object keyed c gives the list [c, r]. Reading it
		// backwards and joining with dots gives r.c.
		ArrayList<String> objPathList = new ArrayList<String>();
		this.connectParentObjNode(objPathList);
		StringBuilder objPath = null;
		ListIterator<String> i = objPathList.listIterator(objPathList.size());
		while (i.hasPrevious()) {
			if (objPath == null) {
				objPath = new StringBuilder(256);
			}
			else {
				objPath.append(".");
			}
			objPath.append(i.previous());
		}
		return objPath.toString();
	}

	/**
	 * Note that the member type must be Object.
	 */
	public SanObject getObj(String key) throws SanDataException {
		// memberIndex throws for an unknown key, so the type check below only runs for real
		// members.
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("Object")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE, String.format("key=%s.%s, type=%s",
					this.objPath(), key, "Object"));
		}
		// Returns null when the member has never been created. Unlike the scalar getters, no
		// default object is built here.
		return (SanObject) valueList.get(index);
	}

	/**
	 * Create and Get Object with a key.
	 * If there is already an object with the key, previous object is discarded and replaced by a new one.
	 * The new object is created with a default value.
	 * Note that the member type must be Object.
	 */
	public SanObject newObj(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("Object")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE, String.format("key=%s.%s, type=%s",
					this.objPath(), key, "Object"));
		}
		// The new child gets this node as its parent, so its objPath starts with this node's path.
		// Its slots all begin unset.
		SanObject ret = new SanObject(this, (SanClassImpl) memberClass(index));
		valueList.set(index, ret);
		return ret;
	}

	/**
	 * Removes the object with a key and returns the previous one.
	 * Note that the member type must be Object.
	 */
	 public SanObject deleteObj(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("Object")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE, String.format("key=%s.%s, type=%s",
					this.objPath(), key, "Object"));
		}
		// ArrayList.set returns the previous value, so the caller gets the removed child, or null
		// if none was set.
		return (SanObject) valueList.set(index, null);
	 }

	/**
	 * Note that the member type must be List.
	 */
	public SanList getList(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("List")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "List"));
		}
		// Returns null when no list has been created for the member. Call newList first to get
		// one.
		return (SanList) valueList.get(index);
	}

	/**
	 * Create and Get List with a key.
	 * If there is already an object with the key, previous object is discarded and replaced by a new one.
	 * The new object is created with a default value.
	 * Note that the member type must be List.
	 */
	public SanList newList(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("List")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "List"));
		}
		// Replaces any earlier list in the slot. The new list gets this node as its parent.
		SanList ret = new SanList(this, (SanClassImpl) memberClass(index));
		valueList.set(index, ret);
		return ret;
	}
	
	/**
	 * Removes the list with a key and returns the previous one.
	 * Note that the member type must be List.
	 */
	 public SanList deleteList(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("List")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "List"));
		}
		return (SanList) valueList.set(index, null);
	 }

	/**
	 * Returns the raw value of a member regardless of its type.
	 */
	public Object getMember(String key) throws SanDataException {
		// Skips every type check and returns the stored reference itself. Unset members give null,
		// and arrays and BitSets come back without being copied.
		return valueList.get(memberIndex(key));
	}

	/**
	 * Puts a value of any supported type; the value type must match the member type.
	 * Object and List members are not supported.
	 */
	public Object putMember(String key, Object newValue) throws SanDataException {
		// The member's declared type name is compared with the type name derived from the value's
		// runtime class. Java widening does not apply: an Integer put into a long member throws
		// INVALID_TYPE.
		String classType = memberClass(memberIndex(key)).type();

		if (classType.equals("Object") || classType.equals("List")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.UNSUPPORTED_TYPE, String.format(
					"putMember{key=%s.%s, type=%s}", this.objPath(), key, classType));
		}
		// A null value gives a null type name, so the type check is skipped and putValue receives
		// null.
		String newValueType = parseValueType(newValue);
		if (newValueType != null) {
			if (!classType.equals(newValueType)) {
				throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE, String.format("key=%s.%s, type=%s",
						this.objPath(), key, newValueType));
			}
		}
		// putValue calls the matching typed put, which checks the type again and also applies the
		// attribute limits.
		return putValue(key, newValue);
	}

	/**
	 * Returns the value of a member as a string.
	 * Object and List members are not supported.
	 */
	public String getMemberToString(String key) throws SanDataException {
		int index = memberIndex(key);
		String classType = memberClass(index).type();

		if (classType.equals("Object") || classType.equals("List")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.UNSUPPORTED_TYPE, String.format(
					"getMemberToString{key=%s.%s, type=%s}", this.objPath(), key, classType));
		}

		// An unset member gives null here, because valueToString maps null to null.
		return valueToString(valueList.get(index));
	}

	/**
	 * Parses a string according to the member type, puts it and returns the previous value as a string.
	 * Object and List members are not supported.
	 */
	public String parseAndPutMember(String key, String newValueString) throws SanDataException {
		String classType = memberClass(memberIndex(key)).type();

		if (classType.equals("Object") || classType.equals("List")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.UNSUPPORTED_TYPE, String.format(
					"parseAndPutMember{key=%s.%s, type=%s}", this.objPath(), key, classType));
		}

		// parseValue returns null both for text it cannot parse and for type names it does not
		// handle, and both cases are reported as INVALID_VALUE_FORMAT.
		Object newValue = parseValue(classType, newValueString);
		if (newValue == null) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE_FORMAT, String.format(
					"parseAndPutMember{key=%s.%s, value=%s}", this.objPath(), key, newValueString));
		}
		// The previous value comes from the typed put, which turns an unset slot into its default.
		// Replacing an unset int therefore returns "0", not null.
		return valueToString(putValue(key, newValue));
	}

	public int getInt(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("int")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "int"));
		}
		Object ret = valueList.get(index);
		// An unset member reads as 0, the same as a stored 0.
		return ret == null ? 0 : (Integer) ret;
	}

	public int putInt(String key, int newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("int")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "int"));
		}
		// Attribute slot 2 of an int member lists the only allowed values. When it is present, the
		// min and max checks are skipped. Example: allowed {1, 2, 4} accepts 2 and rejects 3.
		int[] possibleValues = (int[]) memberClass.attrs().get(2);
		if (possibleValues != null) {
			boolean exists = false;
			for (int v : possibleValues) {
				if (newValue == v) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
						String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
			}
		}
		else {
			// Update limits according to a attr
			int max = Integer.MAX_VALUE;
			int min = Integer.MIN_VALUE;
			Integer attrsMax = (Integer) memberClass.attrs().get(0);
			Integer attrsMin = (Integer) memberClass.attrs().get(1);
			if (attrsMax != null) {
				max = attrsMax;
			}
			if (attrsMin != null) {
				min = attrsMin;
			}
			if (newValue > max || newValue < min) {
				throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
						String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
			}
		}
		Object oldValue = valueList.set(index, newValue);
		// Returns the replaced value, or 0 if the member was unset.
		return oldValue == null ? 0 : (Integer) oldValue;
	}

	public long getLong(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("long")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "long"));
		}
		Object ret = valueList.get(index);
		return ret == null ? 0L : (Long) ret;
	}

	public long putLong(String key, long newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("long")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "long"));
		}
		// Update limits according to a attr
		long max = Long.MAX_VALUE;
		long min = Long.MIN_VALUE;
		Long attrsMax = (Long) memberClass.attrs().get(0);
		Long attrsMin = (Long) memberClass.attrs().get(1);
		if (attrsMax != null) {
			max = attrsMax;
		}
		if (attrsMin != null) {
			min = attrsMin;
		}
		if (newValue > max || newValue < min) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
					String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
		}
		Object oldValue = valueList.set(index, newValue);
		return oldValue == null ? 0l : (Long) oldValue;
	}

	public float getFloat(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("float")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "float"));
		}
		Object ret = valueList.get(index);
		return ret == null ? 0f : (Float) ret;
	}

	public float putFloat(String key, float newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("float")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "float"));
		}
		// Update limits according to a attr
		float max = Float.MAX_VALUE;
		// The default lower bound is -Float.MAX_VALUE, because Float.MIN_VALUE is the smallest
		// positive float and would reject every negative value.
		float min = -Float.MAX_VALUE;
		Float attrsMax = (Float) memberClass.attrs().get(0);
		Float attrsMin = (Float) memberClass.attrs().get(1);
		if (attrsMax != null) {
			max = attrsMax;
		}
		if (attrsMin != null) {
			min = attrsMin;
		}
		if (newValue > max || newValue < min) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
					String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
		}
		Object oldValue = valueList.set(index, newValue);
		return oldValue == null ? 0f : (Float) oldValue;
	}

	public double getDouble(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("double")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "double"));
		}
		Object ret = valueList.get(index);
		return ret == null ? 0d : (Double) ret;
	}

	public double putDouble(String key, double newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("double")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "double"));
		}
		// Update limits according to a attr
		double max = Double.MAX_VALUE;
		// The default lower bound is -Double.MAX_VALUE for the same reason: Double.MIN_VALUE is
		// positive.
		double min = -Double.MAX_VALUE;
		Double attrsMax = (Double) memberClass.attrs().get(0);
		Double attrsMin = (Double) memberClass.attrs().get(1);
		if (attrsMax != null) {
			max = attrsMax;
		}
		if (attrsMin != null) {
			min = attrsMin;
		}
		if (newValue > max || newValue < min) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
					String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
		}
		Object oldValue = valueList.set(index, newValue);
		return oldValue == null ? 0.0d : (Double) oldValue;
	}

	public boolean getBoolean(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("boolean")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "boolean"));
		}
		Object ret = valueList.get(index);
		return ret == null ? false : (Boolean) ret;
	}

	public boolean putBoolean(String key, boolean newValue) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("boolean")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "boolean"));
		}
		// Boolean members have no attribute limits; only the type is checked.
		Object oldValue = valueList.set(index, newValue);
		return oldValue == null ? false : (Boolean) oldValue;
	}

	public String getString(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("String")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "String"));
		}
		Object ret = valueList.get(index);
		// An unset String member reads as an empty string, never as null.
		return ret == null ? "" : (String) ret;
	}

	public String putString(String key, String newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("String")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "String"));
		}
		// Update limits according to a attr
		int max = Integer.MAX_VALUE;
		int min = Integer.MIN_VALUE;
		Integer attrsMax = (Integer) memberClass.attrs().get(0);
		Integer attrsMin = (Integer) memberClass.attrs().get(1);
		if (attrsMax != null) {
			max = attrsMax;
		}
		if (attrsMin != null) {
			min = attrsMin;
		}
		int len = newValue.length();
		if (len > max || len < min) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
					String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
		} 
		Object oldValue = valueList.set(index, newValue);
		return oldValue == null ? "" : (String) oldValue;
	}

	public BitSet getBitSet(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("BitSet")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "BitSet"));
		}
		Object ret = valueList.get(index);
		// An unset member gives a new empty BitSet that is not stored, so changes to it are lost.
		// A stored BitSet is returned by reference.
		return ret == null ? new BitSet() : (BitSet) ret;
	}

	/**
	 * Packs the bits into ints, most significant bit first.
	 */
	protected int[] getBitSetToIntArray(String key) throws SanDataException {
		BitSet bitSet = getBitSet(key);
		if (bitSet == null) {
			return new int[] { 0 };
		}
		// Bit i goes into int i/32, counting from the most significant bit. Example: bits 0 and 33
		// give length 34, so two ints: ret[0] = 0x80000000 and ret[1] = 0x40000000. An empty set
		// gives an empty array.
		int len = bitSet.length();
		int[] ret = new int[(len >>> 5) + ((len & 0x1f) != 0 ? 1 : 0)];
		for (int i = 0; i < len; i++) {
			if (bitSet.get(i)) {
				ret[i >>> 5] |= Integer.MIN_VALUE >>> (i & 0x1f);
			}
		}
		return ret;
	}

	public BitSet putBitSet(String key, BitSet newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("BitSet")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "BitSet"));
		}
		// Update limits according to a attr
		int max = Integer.MAX_VALUE;
		Integer attrsMax = (Integer) memberClass.attrs().get(0);
		if (attrsMax != null) {
			max = attrsMax;
		}
		if (newValue.length() > max) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
					String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
		}
		Object oldValue = valueList.set(index, newValue);
		return oldValue == null ? new BitSet() : (BitSet) oldValue;
	}

	/**
	 * Unpacks ints into bits, most significant bit first.
	 */
	protected void putBitSetFromIntArray(String key, int[] newValues) throws SanDataException {
		// A null array leaves the member unchanged.
		if (newValues == null) {
			return;
		}
		BitSet bs = new BitSet();
		// The reverse of getBitSetToIntArray. Example: {0x80000000, 0x40000000} sets bits 0 and
		// 33. putBitSet then applies the maximum-length check to the rebuilt set.
		for (int i = 0; i < (newValues.length * Integer.SIZE); i++) {
			if ((newValues[i >>> 5] & Integer.MIN_VALUE >>> (i & 0x1f)) != 0) {
				bs.set(i);
			}
		}
		putBitSet(key, bs);
	}

	public int[] getIntArray(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("int[]")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "int[]"));
		}
		Object ret = valueList.get(index);
		// When unset, returns a new zero-filled array of the length given by attribute slot 0, or
		// an empty array when no length is set. This array is not stored. A stored array is
		// returned by reference, so changing it changes the member.
		if (ret == null) {
			Integer attrsLength = (Integer) memberClass(index).attrs().get(0);
			int length;
			if (attrsLength != null) {
				length = attrsLength;
			}
			else {
				length = 0;
			}
			int[] newInstance = new int[length];
			Arrays.fill(newInstance, 0);
			return newInstance;
		}
		return (int[]) ret;
	}

	public int[] putIntArray(String key, int[] newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("int[]")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "int[]"));
		}
		int length;
		// For int[] members, slot 0 is the exact required length, slot 1 the maximum per element
		// and slot 2 the minimum per element. Both element checks run only when a length is set.
		// Example: length 3 with max {5, 5, 5} rejects [1, 6, 0] at index 1.
		Integer attrsLength = (Integer) memberClass.attrs().get(0);
		if (attrsLength != null) {
			length = attrsLength;
			if (newValue.length != length) {
				throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
						String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
			}
			int[] attrsMax = (int[]) memberClass.attrs().get(1);
			if (attrsMax != null) {
				for (int i = 0; i < newValue.length; i++) {
					if (newValue[i] > attrsMax[i]) {
						throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
								String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
					}
				}
			}
			int[] attrsMin = (int[]) memberClass.attrs().get(2);
			if (attrsMin != null) {
				for (int i = 0; i < newValue.length; i++) {
					if (newValue[i] < attrsMin[i]) {
						throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
								String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
					}
				}
			}
		}
		else {
			length = 0;
		}
		// The caller's array is stored as is, not copied.
		Object oldValue = valueList.set(index, newValue);
		if (oldValue == null) {
			int[] newInstance = new int[length];
			Arrays.fill(newInstance, 0);
			return newInstance;
		}
		return (int[]) oldValue;
	}

	public byte[] getByteArray(String key) throws SanDataException {
		int index = memberIndex(key);
		if (!memberClass(index).type().equals("byte[]")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "byte[]"));
		}
		Object ret = valueList.get(index);
		if (ret == null) {
			// Same default as getIntArray: zeros of the length from attribute slot 0, not stored.
			Integer attrsLength = (Integer) memberClass(index).attrs().get(0);
			int length;
			if (attrsLength != null) {
				length = attrsLength;
			}
			else {
				length = 0;
			}
			byte[] newInstance = new byte[length];
			Arrays.fill(newInstance, (byte) 0);
			return newInstance;
		}
		return (byte[]) ret;
	}

	public byte[] putByteArray(String key, byte[] newValue) throws SanDataException {
		int index = memberIndex(key);
		SanClass memberClass = memberClass(index);
		if (!memberClass.type().equals("byte[]")) {
			throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_TYPE,
					String.format("key=%s.%s, type=%s", this.objPath(), key, "byte[]"));
		}
		int length;
		// Only the exact length from slot 0 is checked. Byte arrays have no per-element bounds.
		Integer attrsLength = (Integer) memberClass.attrs().get(0);
		if (attrsLength != null) {
			length = attrsLength;
			if (newValue.length != length) {
				throw SanDataErrorCode.newException(SanDataErrorCode.INVALID_VALUE,
						String.format("key=%s.%s, value=%s", this.objPath(), key, newValue));
			}
		}
		else {
			length = 0;
		}
		Object oldValue = valueList.set(index, newValue);
		if (oldValue == null) {
			byte[] newInstance = new byte[length];
			Arrays.fill(newInstance, (byte) 0);
			return newInstance;
		}
		return (byte[]) oldValue;
	}

	/**
	 * Output formats match the parsers, so a value can be written as text and parsed back: int[]
	 * prints as [1, -2], BitSet as {0, 3}, and byte[] as 01-FF. Null and unsupported types give
	 * null.
	 */
	protected static String valueToString(Object value) {
		String ret = null;

		if (value == null) {
		}
		else if (value instanceof Integer) {
			ret = value.toString();
		}
		else if (value instanceof Long) {
			ret = value.toString();
		}
		else if (value instanceof Float) {
			ret = value.toString();
		}
		else if (value instanceof Double) {
			ret = value.toString();
		}
		else if (value instanceof Boolean) {
			ret = value.toString();
		}
		else if (value instanceof String) {
			ret = value.toString();
		}
		else if (value instanceof BitSet) {
			ret = value.toString();
		}
		else if (value instanceof int[]) {
			ret = Arrays.toString((int[]) value);
		}
		else if (value instanceof byte[]) {
			ret = byteArrayValueToString((byte[]) value);
		}

		return ret;
	}

	protected static String byteArrayValueToString(byte[] value) {
		if (value == null) {
			return null;
		}
		if (value.length == 0) {
			return "";
		}
		// Each byte takes three characters, two hex digits and a dash. %X prints a negative byte
		// as unsigned, so {1, -1} gives "01-FF-", and the dash after the last byte is removed
		// below.
		StringBuilder retStrBuilder = new StringBuilder(value.length * 3);
		for (byte a : value) {
			retStrBuilder.append(String.format("%02X-", a));
		}
		// Drop the trailing separator
		retStrBuilder.replace(retStrBuilder.length() - 1, retStrBuilder.length(), "");
		return retStrBuilder.toString();
	}

	/**
	 * Maps a value's runtime class to the member type names used by the typed accessors. Null
	 * gives null, so callers can tell "no value" apart from "Unknown", which is used for any other
	 * class.
	 */
	protected static String parseValueType(Object value) {
		String typeName = null;
		if (value == null) {
		}
		else if (value instanceof SanObject) {
			typeName = "Object";
		}
		else if (value instanceof SanList) {
			typeName = "List";
		}
		else if (value instanceof Integer) {
			typeName = "int";
		}
		else if (value instanceof Long) {
			typeName = "long";
		}
		else if (value instanceof Float) {
			typeName = "float";
		}
		else if (value instanceof Double) {
			typeName = "double";
		}
		else if (value instanceof Boolean) {
			typeName = "boolean";
		}
		else if (value instanceof String) {
			typeName = "String";
		}
		else if (value instanceof BitSet) {
			typeName = "BitSet";
		}
		else if (value instanceof int[]) {
			typeName = "int[]";
		}
		else if (value instanceof byte[]) {
			typeName = "byte[]";
		}
		else {
			typeName = "Unknown";
		}
		return typeName;
	}

	protected static Object parseValue(String type, String valueString) {
		Object value = null;
		// NumberFormatException from any branch, including the array and BitSet parsers, is caught
		// here and turned into a null result. Boolean parsing never fails: any text other than a
		// case-insensitive "true" gives false.
		try {
			if (type.equals("int")) {
				value = Integer.parseInt(valueString);
			}
			else if (type.equals("long")) {
				value = Long.parseLong(valueString);
			}
			else if (type.equals("float")) {
				value = Float.parseFloat(valueString);
			}
			else if (type.equals("double")) {
				value = Double.parseDouble(valueString);
			}
			else if (type.equals("boolean")) {
				value = Boolean.parseBoolean(valueString);
			}
			else if (type.equals("String")) {
				value = valueString;
			}
			else if (type.equals("BitSet")) {
				value = parseBitSet(valueString);
			}
			else if (type.equals("int[]")) {
				value = parseIntArray(valueString);
			}
			else if (type.equals("byte[]")) {
				value = parseByteArray(valueString);
			}
		}
		catch (NumberFormatException e) {
		}
		return value;
	}

	protected static BitSet parseBitSet(String valueString) {
		BitSet value = null;
		if (valueString == null) {
			return null;
		}
		// find searches for a match anywhere in the string. Text such as "{ }" with only
		// whitespace inside the braces gives an empty set.
		Pattern blankStrPattern = Pattern.compile("\\s*\\{(\\s*)\\}\\s*");
		Matcher blankStrMatcher = blankStrPattern.matcher(valueString);
		if (blankStrMatcher.find()) {
			value = new BitSet();
		}
		else {
			Pattern valueListPattern = Pattern.compile("\\s*\\{(.*)\\}\\s*");
			Pattern valuePattern = Pattern.compile("\\s*(\\d+)");
			Matcher valueListMatcher = valueListPattern.matcher(valueString);
			if (!valueListMatcher.find()) {
				return null;
			}
			// Example: "{0, 3}" captures "0, 3", which splits into "0" and " 3" and sets bits 0
			// and 3. An empty element such as the one in "{1,,2}" fails the number match, so the
			// whole parse returns null.
			String[] valueStrArray = valueListMatcher.group(1).split(",");
			if (valueStrArray.length == 0) {
				return null;
			}
			BitSet bitSetValue = new BitSet();
			for (String valueStr : valueStrArray) {
				Matcher valueMatcher = valuePattern.matcher(valueStr);
				if (!valueMatcher.find()) {
					return null;
				}
				bitSetValue.set(Integer.parseInt(valueMatcher.group(1)));
			}
			value = bitSetValue;
		}
		return value;
	}

	protected static int[] parseIntArray(String valueString) {
		int[] value = null;
		if (valueString == null) {
			return null;
		}
		// An empty list such as "[ ]" gives a zero-length array.
		Pattern blankStrPattern = Pattern.compile("\\s*\\[(\\s*)\\]\\s*");
		Matcher blankStrMatcher = blankStrPattern.matcher(valueString);
		if (blankStrMatcher.find()) {
			value = new int[] {};
		}
		else {
			Pattern valueListPattern = Pattern.compile("\\s*\\[(.*)\\]\\s*");
			// Example: "[3, -4]" gives {3, -4}. A number outside the int range throws
			// NumberFormatException, which parseValue turns into null.
			Pattern valuePattern = Pattern.compile("\\s*(-?\\d+)");
			Matcher valueListMatcher = valueListPattern.matcher(valueString);
			if (!valueListMatcher.find()) {
				return null;
			}
			String[] valueStrArray = valueListMatcher.group(1).split(",");
			if (valueStrArray.length == 0) {
				return null;
			}
			int[] intArrayValue = new int[valueStrArray.length];
			for (int i = 0; i < valueStrArray.length; i++) {
				Matcher valueMatcher = valuePattern.matcher(valueStrArray[i]);
				if (!valueMatcher.find()) {
					return null;
				}
				intArrayValue[i] = Integer.parseInt(valueMatcher.group(1));
			}
			value = intArrayValue;
		}
		return value;
	}

	protected static byte[] parseByteArray(String valueString) {
		byte[] value = null;
		if (valueString == null) {
			return null;
		}
		// The dash-separated hex form is tried first. Input containing brackets cannot match it
		// and falls through to the decimal list form. A bare "12" therefore reads as hex 0x12,
		// which is 18.
		value = parseByteArray1(valueString);
		if (value == null) {
			value = parseByteArray2(valueString);
		}
		return value;
	}

	/**
	 * Parse and return a byte array value from the string like XX-XX-XX-XX.
	 */
	protected static byte[] parseByteArray1(String valueString) {
		byte[] value = null;
		if (valueString == null) {
			return null;
		}
		// Blank or whitespace-only input gives an empty array.
		Pattern blankStrPattern = Pattern.compile("^(\\s*)$");
		Matcher blankStrMatcher = blankStrPattern.matcher(valueString);
		if (blankStrMatcher.find()) {
			value = new byte[] {};
		}
		else {
			Pattern valueListPattern = Pattern.compile("^([^\\[\\]]+)$");
			// Each dash-separated token must be one or two hex digits with optional spaces around
			// them. Example: "0A-ff" gives {10, -1}, because 255 cast to byte is -1.
			Pattern valuePattern = Pattern.compile("^\\s*([0-9a-fA-F]{1,2})\\s*$");
			Matcher valueListMatcher = valueListPattern.matcher(valueString);
			if (!valueListMatcher.find()) {
				return null;
			}
			String[] valueStrArray = valueListMatcher.group(1).split("-");
			if (valueStrArray.length == 0) {
				return null;
			}
			byte[] byteArrayValue = new byte[valueStrArray.length];
			for (int i = 0; i < valueStrArray.length; i++) {
				Matcher valueMatcher = valuePattern.matcher(valueStrArray[i]);
				if (!valueMatcher.find()) {
					return null;
				}
				byteArrayValue[i] = (byte) Integer.parseInt(valueMatcher.group(1), 16);
			}
			value = byteArrayValue;
		}
		return value;
	}

	/**
	 * Parse and return a byte array value from the string like [127, 0, -1, -128].
	 * Note that this format is the same as the int array one.
	 */
	protected static byte[] parseByteArray2(String valueString) {
		byte[] value = null;
		if (valueString == null) {
			return null;
		}
		Pattern blankStrPattern = Pattern.compile("\\s*\\[(\\s*)\\]\\s*");
		Matcher blankStrMatcher = blankStrPattern.matcher(valueString);
		if (blankStrMatcher.find()) {
			value = new byte[] {};
		}
		else {
			Pattern valueListPattern = Pattern.compile("\\s*\\[(.*)\\]\\s*");
			// Each element is parsed with Byte.parseByte, so values outside -128 to 127 throw
			// NumberFormatException, which parseValue turns into null.
			Pattern valuePattern = Pattern.compile("\\s*(-?\\d+)");
			Matcher valueListMatcher = valueListPattern.matcher(valueString);
			if (!valueListMatcher.find()) {
				return null;
			}
			String[] valueStrArray = valueListMatcher.group(1).split(",");
			if (valueStrArray.length == 0) {
				return null;
			}
			byte[] byteArrayValue = new byte[valueStrArray.length];
			for (int i = 0; i < valueStrArray.length; i++) {
				Matcher valueMatcher = valuePattern.matcher(valueStrArray[i]);
				if (!valueMatcher.find()) {
					return null;
				}
				byteArrayValue[i] = Byte.parseByte(valueMatcher.group(1));
			}
			value = byteArrayValue;
		}
		return value;
	}

	/**
	 * Dispatches to the typed put method matching the class of the value.
	 */
	protected Object putValue(String key, Object newValue) throws SanDataException {
		// The typed put is chosen by the value's runtime class, and that put checks the type and
		// limits again. A null or unsupported value matches no branch, stores nothing and returns
		// null.
		Object ret = null;
		if (newValue instanceof Integer) {
			ret = putInt(key, (Integer) newValue);
		}
		else if (newValue instanceof Long) {
			ret = putLong(key, (Long) newValue);
		}
		else if (newValue instanceof Float) {
			ret = putFloat(key, (Float) newValue);
		}
		else if (newValue instanceof Double) {
			ret = putDouble(key, (Double) newValue);
		}
		else if (newValue instanceof Boolean) {
			ret = putBoolean(key, (Boolean) newValue);
		}
		else if (newValue instanceof String) {
			ret = putString(key, (String) newValue);
		}
		else if (newValue instanceof BitSet) {
			ret = putBitSet(key, (BitSet) newValue);
		}
		else if (newValue instanceof int[]) {
			ret = putIntArray(key, (int[]) newValue);
		}
		else if (newValue instanceof byte[]) {
			ret = putByteArray(key, (byte[]) newValue);
		}
		return ret;
	}
}
