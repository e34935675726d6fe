/*
 * Holds the top-level symbols of a parsed HCL configuration and returns the same collection it was
 * built with.
 */
package com.melmenex.plugins.hcl4j;

import com.melmenex.plugins.hcl4j.symbols.Symbol;

import java.util.Collection;

public class HCLObject {

	private final Collection<Symbol> rootBlocks;

	public HCLObject(Collection<Symbol> rootElements) {
		this.rootBlocks = rootElements;
	}

	public Collection<Symbol> getRootBlocks() {
		return this.rootBlocks;
	}
}
