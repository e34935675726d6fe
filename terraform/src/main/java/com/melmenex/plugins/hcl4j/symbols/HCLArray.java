/*
 * Array node of an HCL value tree whose value is an ArrayList. The parent-taking constructors also
 * add the new node to a parent array, or put it under a key in a parent map.
 */
package com.melmenex.plugins.hcl4j.symbols;

import java.util.ArrayList;
import java.util.List;

public class HCLArray extends HCLValue {
	public String parentKey;

	public HCLArray() {
		super("array",null);
		this.value = new ArrayList<HCLValue>();
	}

	public HCLArray(HCLArray parent) {
		super("array",null);
		this.parent = parent;
		parent.add(this);
		this.value = new ArrayList<HCLValue>();
	}

	public HCLArray(HCLMap parent, String key) {
		super("array",null);
		this.parent = parent;
		// The key is kept on the node as well, so a child can name the slot it occupies in its
		// parent map.
		this.parentKey = key;
		parent.add(key, this);
		this.value = new ArrayList<HCLValue>();
	}

	@SuppressWarnings("unchecked")
	public void add(HCLValue val) {
		((List)value).add(val);
	}
}
