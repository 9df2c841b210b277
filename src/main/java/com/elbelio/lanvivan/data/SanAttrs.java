package com.elbelio.lanvivan.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The attributes of a class, in order, each with a key. SanObject reads them by position.
 */
public class SanAttrs implements Serializable {
	private static final long serialVersionUID = 2871406322952610938L;
	protected ArrayList<String>			keyList = new ArrayList<String>();
	protected ArrayList<Object>			valueList = new ArrayList<Object>();

	/**
	 * Adds an attribute at the next position. A null value keeps that position empty.
	 */
	public SanAttrs put(String key, Object value) {
		keyList.add(key);
		valueList.add(value);
		return this;
	}

	/**
	 * Returns the value at a position, or null where none is set.
	 */
	public Object get(int index) {
		return index < valueList.size() ? valueList.get(index) : null;
	}
}
