package com.elbelio.lanvivan.data;

import java.util.List;

/**
 * A class description: the key, type and attributes of a member, and the classes of its members.
 */
public interface SanClass {
	public int index();

	public String key();

	public String type();

	public SanAttrs attrs();

	public Object attr(String key) throws SanDataException;

	public SanClass parentClass();

	public String path();

	public int memberIndex(String memberKey) throws SanDataException;

	public SanClass memberClass(int index);

	public SanClass memberClass(String memberKey) throws SanDataException;

	public int numberOfMembers();

	public List<String> memberKeyList();

	public List<SanClass> memberClassList();
}
