/*
 * Turns a parsed HCLObject back into HCL text by walking its root symbols in order. write recurses
 * through block children, indenting each level two spaces deeper, and writeValue recurses through
 * list and map values. quote re-escapes strings so HCLParser can read them again.
 */
package com.melmenex.plugins.hcl4j;

import com.melmenex.plugins.hcl4j.symbols.HCLArray;
import com.melmenex.plugins.hcl4j.symbols.HCLBlock;
import com.melmenex.plugins.hcl4j.symbols.HCLMap;
import com.melmenex.plugins.hcl4j.symbols.HCLValue;
import com.melmenex.plugins.hcl4j.symbols.Symbol;

import java.util.List;
import java.util.Map;

/**
 * Writes an HCL tree back as HCL text that HCLParser reads again: blocks with their children in
 * order, indented by two spaces; heredocs and other expressions are written as read; comments and
 * the original layout are not kept.
 */
public class HCL2String {

	public String toHcl(HCLObject object) {
		StringBuilder sb = new StringBuilder();
		for (Symbol symbol : object.getRootBlocks()) {
			// A blank line goes before each root block unless nothing precedes it, while root
			// attributes follow one another with no gap.
			if (sb.length() > 0 && symbol instanceof HCLBlock) {
				sb.append('\n');
			}
			write(sb, symbol, "");
		}
		return sb.toString();
	}

	private void write(StringBuilder sb, Symbol symbol, String indent) {
		sb.append(indent).append(symbol.getName());
		if (symbol instanceof HCLBlock) {
			List<String> names = ((HCLBlock) symbol).blockNames;
			// The first entry of blockNames is the block type. Only the labels after it are
			// written here, each quoted again because the parser stores them unquoted.
			for (String label : names.subList(1, names.size())) {
				sb.append(' ').append(quote(label));
			}
			sb.append(" {\n");
			for (Symbol child : symbol.getChildren()) {
				write(sb, child, indent + "  ");
			}
			sb.append(indent).append('}');
		} else {
			sb.append(" = ");
			writeValue(sb, symbol.getValue(), indent);
		}
		sb.append('\n');
	}

	@SuppressWarnings("unchecked")
	private void writeValue(StringBuilder sb, HCLValue value, String indent) {
		if (value instanceof HCLArray) {
			sb.append('[');
			String separator = "";
			for (HCLValue item : (List<HCLValue>) value.value) {
				sb.append(separator);
				writeValue(sb, item, indent);
				separator = ", ";
			}
			sb.append(']');
		} else if (value instanceof HCLMap) {
			sb.append("{\n");
			for (Map.Entry<String, HCLValue> entry : ((Map<String, HCLValue>) value.value).entrySet()) {
				// Map entries sit two spaces deeper than the map's own line, and the closing brace
				// returns to indent.
				sb.append(indent).append("  ").append(entry.getKey()).append(" = ");
				writeValue(sb, entry.getValue(), indent + "  ");
				sb.append('\n');
			}
			sb.append(indent).append('}');
		} else if ("string".equals(value.type)) {
			sb.append(quote((String) value.value));
		} else {
			// Numbers, booleans, references, heredocs and expressions print their stored value.
			// The parser keeps references, heredocs and expressions as written.
			sb.append(value.value);
		}
	}

	/**
	 * Quotes a string, escaping quotes, backslashes and line ends outside its ${...} interpolations.
	 */
	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		int i = 0;
		while (i < s.length()) {
			// Interpolations are copied as they are, because readString keeps them raw; escaping
			// the quotes inside ${...} would change the expression.
			int end = s.startsWith("${", i) ? HCLParser.interpolationEnd(s, i) : -1;
			if (end > 0) {
				sb.append(s, i, end);
				i = end;
				continue;
			}
			char c = s.charAt(i++);
			sb.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : String.valueOf(c));
		}
		return sb.append('"').toString();
	}
}
