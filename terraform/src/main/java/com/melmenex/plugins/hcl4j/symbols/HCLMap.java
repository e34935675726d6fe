/*
 * Map node of an HCL value tree whose value is a LinkedHashMap, so entries keep insertion order.
 * The parent-taking constructors register the node with a parent array, or under a key in a parent
 * map.
 */
package com.melmenex.plugins.hcl4j.symbols;

import java.util.LinkedHashMap;
import java.util.Map;

public class HCLMap extends HCLValue {
	public String parentKey;

	public HCLMap() {
		super("map",null);
		this.value = new LinkedHashMap<String, HCLValue>();
	}

	public HCLMap(HCLArray parent) {
		super("map",null);
		this.parent = parent;
		parent.add(this);
		this.value = new LinkedHashMap<String, HCLValue>();
	}

	public HCLMap(HCLMap parent, String key) {
		super("map",null);
		this.parent = parent;
		this.parentKey = key;
		parent.add(key, this);
		this.value = new LinkedHashMap<String, HCLValue>();
	}

	/**
	 * This is Map.put, so adding an existing key replaces the earlier value in its original
	 * position.
	 */
	@SuppressWarnings("unchecked")
	public void add(String key, HCLValue value) {
		((Map)this.value).put(key, value);
	}
}
