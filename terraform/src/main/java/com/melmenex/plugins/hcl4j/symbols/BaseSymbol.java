/*
 * Holds the state shared by the nodes of the HCL tree: name, value, source line, column, position
 * and length, a parent link, and two ordered member lists. appendAttribute and appendChild set the
 * added symbol's parent to this node before storing it, so the parent always points at the last
 * node that took it in. The getters hand out the live lists themselves, so changes made through
 * them change this node.
 */
package com.melmenex.plugins.hcl4j.symbols;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What blocks and attributes share: name, value, place in the source and parent. The children are
 * a block's members in source order, blocks and attributes alike; the attributes are kept apart as
 * well.
 */
public abstract class BaseSymbol implements Symbol {
	private String name;
	private HCLValue value;
	private Symbol parent;
	private final Integer line;
	private final Integer column;
	private final Integer position;
	/**
	 * Not set by the constructor, so it stays null until setLength is called.
	 */
	private Integer length;
	/**
	 * Each append method adds only to its own list, so a symbol meant to appear in both must be
	 * appended to both.
	 */
	private final List<Symbol> attributes = new ArrayList<>();
	private final List<Symbol> children = new ArrayList<>();

	/**
	 * The source coordinates are fixed here for good, while the name and parent can still be
	 * replaced through their setters.
	 */
	protected BaseSymbol(String name, Symbol parent, int line, int column, int position) {
		this.name = name;
		this.parent = parent;
		this.line = line;
		this.column = column;
		this.position = position;
	}

	public Integer getLine() {
		return line;
	}

	public Integer getColumn() {
		return column;
	}

	public Integer getPosition() {
		return position;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public HCLValue getValue() {
		return value;
	}

	public void setValue(HCLValue value) {
		this.value = value;
	}

	public Collection<Symbol> getAttributes() {
		return attributes;
	}

	public void appendAttribute(Symbol symbol) {
		// Overrides whatever parent the symbol was built with, so the tree links follow the append
		// calls.
		symbol.setParent(this);
		attributes.add(symbol);
	}

	public Collection<Symbol> getChildren() {
		return children;
	}

	public void appendChild(Symbol symbol) {
		symbol.setParent(this);
		children.add(symbol);
	}

	public Symbol getParent() {
		return parent;
	}

	public void setParent(Symbol parent) {
		this.parent = parent;
	}
}
