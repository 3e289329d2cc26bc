/*
 * Mutable holder for an arbitrary object plus an integer tag, both reachable by subclasses and
 * through plain getters and setters.
 */
package com.qualavik.mylittlepet.data;

public class TaggedData {
	protected Object data;
	protected int tag;
	
	public TaggedData()
	{}
	
	public Object getData() {
		return data;
	}

	public int getTag() {
		return tag;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
}
