package com.elbelio.lanvivan.data;

/**
 * A node of a san data tree: an object or a list of objects.
 */
public interface SanDataNode {
	public SanDataNode parentDataNode();

	/**
	 * Returns the path of this node from the root, like "person.items[1]".
	 */
	public String objPath();
}
