package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of objects. Each element is a SanObject of the list's own class, whose members are the
 * members of every element.
 */
public class SanList implements SanDataNode, Serializable {
	private static final long serialVersionUID = 7740123590261433841L;
	protected SanClassImpl				clazz;
	protected SanDataNode				parentDataNode;
	protected ArrayList<SanObject>		objList = new ArrayList<SanObject>();

	protected SanList(SanDataNode parent, SanClassImpl clazz) {
		this.clazz = clazz;
		this.parentDataNode = parent;
	}

	/**
	 * The method for Clone. Elements are cloned with the new list as their parent.
	 */
	protected SanList clone(SanDataNode parent) {
		SanList list = new SanList(parent, clazz);
		for (SanObject obj : objList) {
			list.objList.add(obj.clone(list));
		}
		return list;
	}

	/**
	 * This method is not public. Do not use from outside of the san data class.
	 */
	protected void optimizeMemoryUsage() {
		objList.trimToSize();
		for (SanObject obj : objList) {
			obj.optimizeMemoryUsage();
		}
	}

	/**
	 * Returns the index of the element by identity, so equal elements keep their own indexes.
	 */
	protected int indexOf(SanObject obj) {
		for (int i = 0; i < objList.size(); i++) {
			if (objList.get(i) == obj) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The element has written key[i] already, so the list adds no segment of its own.
	 */
	protected void connectParentObjNode(ArrayList<String> objPathList) {
		((SanObject) parentDataNode).connectParentObjNode(objPathList);
	}

	/**
	 * Appends a new element and returns it.
	 */
	public SanObject newObj() {
		SanObject obj = new SanObject(this, clazz);
		objList.add(obj);
		return obj;
	}

	public SanObject getObj(int index) {
		return objList.get(index);
	}

	public int size() {
		return objList.size();
	}

	@Override
	public SanDataNode parentDataNode() {
		return parentDataNode;
	}

	@Override
	public String objPath() {
		return String.format("%s.%s", parentDataNode.objPath(), clazz.key());
	}

	/**
	 * Lists compare by the values of their elements, in order.
	 */
	@Override
	public boolean equals(Object anotherObj) {
		return anotherObj instanceof SanList && objList.equals(((SanList) anotherObj).objList);
	}

	@Override
	public int hashCode() {
		return objList.hashCode();
	}
}
