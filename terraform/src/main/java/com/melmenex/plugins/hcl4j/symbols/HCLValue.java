package com.melmenex.plugins.hcl4j.symbols;

/**
 * A value in the HCL tree: its type ("string", "number", "boolean", "reference", "heredoc" and
 * "expression" with the text as written, or "map" and "array" for HCLMap and HCLArray), the value
 * itself and the map or array that holds it.
 */
public class HCLValue {
	public String type;
	public Object value;
	public HCLValue parent;

	public HCLValue(String type, Object value) {
		this.type = type;
		this.value = value;
	}
}
