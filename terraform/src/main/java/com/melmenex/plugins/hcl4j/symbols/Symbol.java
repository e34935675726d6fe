/*
 * Contract for nodes of the parsed HCL tree: source position (line, column, position, length), a
 * name, an optional value, separate attribute and child collections, and a parent link that
 * callers set.
 */
package com.melmenex.plugins.hcl4j.symbols;

import java.util.Collection;

public interface Symbol {

	/**
	 * Provides symbolic name of the symbol
	 *
	 * @return
	 */
	public String getSymbolName();

	public Integer getLine();

	public Integer getColumn();

	public Integer getPosition();

	public Integer getLength();

	public void setLength(Integer length);

	public String getName();

	public void setName(String name);

	public HCLValue getValue();

	public void setValue(HCLValue value);

	public Collection<Symbol> getAttributes();

	public void appendAttribute(Symbol symbol);

	public Collection<Symbol> getChildren();

	public void appendChild(Symbol symbol);

	public Symbol getParent();

	public void setParent(Symbol parent);
}
