package com.melmenex.plugins.hcl4j;

import com.melmenex.plugins.hcl4j.symbols.HCLArray;
import com.melmenex.plugins.hcl4j.symbols.HCLAttribute;
import com.melmenex.plugins.hcl4j.symbols.HCLBlock;
import com.melmenex.plugins.hcl4j.symbols.HCLMap;
import com.melmenex.plugins.hcl4j.symbols.HCLValue;
import com.melmenex.plugins.hcl4j.symbols.Symbol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HCL text, such as a Terraform configuration, into a tree: blocks with their labels and
 * nested blocks, attributes whose values are strings (with ${...} interpolations kept as written),
 * numbers, booleans, bare references, lists, maps, heredocs (<<EOF and <<-EOF, kept as written)
 * and any other expression (a function call, arithmetic, a conditional), kept as written to the
 * end of the value. Comments are skipped.
 */
public class HCLParser {
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][\\w-]*");
	private static final Pattern REFERENCE = Pattern.compile("[A-Za-z_][\\w-]*(\\.[\\w*-]+|\\[[^\\]\\n]*\\])*");
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
	private static final Pattern HEREDOC = Pattern.compile("<<-?([A-Za-z_][\\w-]*)\\r?\\n");
	/** An operator after a value read: the value is an expression, read as a whole. */
	private static final Pattern OPERATOR = Pattern.compile("[ \\t]*(?!//|/\\*)[-+*/%<>=!&|?(]");

	private String text;
	private int pos;

	/**
	 * Parses a whole configuration into an HCLObject of its top-level blocks and attributes.
	 */
	public HCLObject parse(String text) throws HCLParserException, IOException {
		this.text = text;
		this.pos = 0;
		List<Symbol> root = new ArrayList<>();
		parseBody(null, root);
		if (pos < text.length()) {
			throw error("unexpected '}'");
		}
		return new HCLObject(root);
	}

	/**
	 * Reads members up to a '}' or the end: name = value is an attribute, name followed by labels
	 * and '{' a block. Root members go into root, others into the parent block.
	 */
	private void parseBody(Symbol parent, List<Symbol> root) throws HCLParserException {
		while (true) {
			skip();
			if (pos >= text.length() || peek() == '}') {
				return;
			}
			int start = pos;
			String key = readKey();
			skip();
			Symbol symbol;
			if (peek() == '=') {
				pos++;
				skip();
				symbol = new HCLAttribute(key, parent, line(start), column(start), start);
				symbol.setValue(parseValue(null, null));
				if (parent != null) {
					parent.appendAttribute(symbol);
				}
			} else {
				List<String> names = new ArrayList<>();
				names.add(unquote(key));
				while (peek() != '{') {
					names.add(unquote(readKey()));
					skip();
				}
				pos++;
				symbol = new HCLBlock(names, parent, line(start), column(start), start);
				parseBody(symbol, null);
				expect('}');
			}
			symbol.setLength(pos - start);
			if (parent != null) {
				parent.appendChild(symbol);
			} else {
				root.add(symbol);
			}
		}
	}

	/**
	 * Reads one value and adds it to the parent map (under key) or array, when there is one.
	 */
	private HCLValue parseValue(HCLValue parent, String key) throws HCLParserException {
		char c = peek();
		if (c == '[') {
			HCLArray array = parent instanceof HCLMap ? new HCLArray((HCLMap) parent, key)
					: parent instanceof HCLArray ? new HCLArray((HCLArray) parent) : new HCLArray();
			pos++;
			while (skip() && peek() != ']') {
				parseValue(array, null);
				skip();
				if (peek() == ',') {
					pos++;
				} else if (peek() != ']') {
					throw error("expected ',' or ']'");
				}
			}
			expect(']');
			return array;
		}
		if (c == '{') {
			HCLMap map = parent instanceof HCLMap ? new HCLMap((HCLMap) parent, key)
					: parent instanceof HCLArray ? new HCLMap((HCLArray) parent) : new HCLMap();
			pos++;
			while (skip() && peek() != '}') {
				String name = readKey();
				skip();
				if (peek() == '=' || peek() == ':') {
					pos++;
					skip();
				} else if (peek() != '{') {
					throw error("expected '='");
				}
				parseValue(map, name);
				skip();
				if (peek() == ',') {
					pos++;
				}
			}
			expect('}');
			return map;
		}
		HCLValue value = null;
		Matcher m;
		int start = pos;
		if (c == '"') {
			value = new HCLValue("string", readString());
		} else if ((m = match(NUMBER)) != null) {
			String number = m.group();
			value = new HCLValue("number", m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(number) : Double.valueOf(number));
		} else if ((m = match(REFERENCE)) != null) {
			String word = m.group();
			value = "true".equals(word) || "false".equals(word) ? new HCLValue("boolean", Boolean.valueOf(word)) : new HCLValue("reference", word);
		} else if ((m = match(HEREDOC)) != null) {
			Matcher end = Pattern.compile("^[ \\t]*" + Pattern.quote(m.group(1)) + "$", Pattern.MULTILINE).matcher(text);
			if (!end.find(pos)) {
				throw error("unterminated heredoc");
			}
			pos = end.end();
			value = new HCLValue("heredoc", text.substring(start, pos));
		}
		if (value == null || match(OPERATOR) != null) {
			pos = start;
			value = new HCLValue("expression", readExpression());
		}
		value.parent = parent;
		if (parent instanceof HCLArray) {
			((HCLArray) parent).add(value);
		} else if (parent instanceof HCLMap) {
			((HCLMap) parent).add(key, value);
		}
		return value;
	}

	/**
	 * Reads an expression as written up to the end of its line, a ',', a comment or a closing
	 * bracket it did not open, following brackets, parentheses and quoted strings.
	 */
	private String readExpression() throws HCLParserException {
		int start = pos;
		int depth = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			boolean comment = c == '#' || text.startsWith("//", pos) || text.startsWith("/*", pos);
			if (depth == 0 && (comment || c == '\n' || c == ',' || ")]}".indexOf(c) >= 0)) {
				break;
			}
			if (comment) {
				skip();
			} else if (c == '"') {
				readString();
			} else {
				depth += "([{".indexOf(c) >= 0 ? 1 : ")]}".indexOf(c) >= 0 ? -1 : 0;
				pos++;
			}
		}
		String expression = text.substring(start, pos).trim();
		if (expression.isEmpty()) {
			throw error(pos < text.length() ? "unexpected '" + peek() + "'" : "unexpected end");
		}
		return expression;
	}

	/**
	 * A name or label as written: an identifier, or a string with its quotes.
	 */
	private String readKey() throws HCLParserException {
		int start = pos;
		if (peek() == '"') {
			readString();
			return text.substring(start, pos);
		}
		Matcher m = match(IDENTIFIER);
		if (m == null) {
			throw error(pos < text.length() ? "unexpected '" + peek() + "'" : "unexpected end");
		}
		return m.group();
	}

	/**
	 * Reads a quoted string and returns its text with escapes resolved outside interpolations.
	 */
	private String readString() throws HCLParserException {
		int start = pos++;
		StringBuilder sb = new StringBuilder();
		while (pos < text.length() && text.charAt(pos) != '\n') {
			char c = text.charAt(pos);
			if (c == '"') {
				pos++;
				return sb.toString();
			}
			if (text.startsWith("${", pos)) {
				int end = interpolationEnd(text, pos);
				if (end < 0) {
					break;
				}
				sb.append(text, pos, end);
				pos = end;
			} else if (c == '\\' && pos + 1 < text.length()) {
				char e = text.charAt(pos + 1);
				sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
				pos += 2;
			} else {
				sb.append(c);
				pos++;
			}
		}
		pos = start;
		throw error("unterminated string");
	}

	/**
	 * Where the interpolation that starts at start ("${") ends, past its '}'; -1 when it does not.
	 * Braces and quoted strings inside it are followed.
	 */
	static int interpolationEnd(String s, int start) {
		int depth = 0;
		boolean quoted = false;
		for (int i = start + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return i + 1;
			}
		}
		return -1;
	}

	private static String unquote(String key) {
		return key.startsWith("\"") ? key.substring(1, key.length() - 1) : key;
	}

	/**
	 * Skips white space and comments (#, // and slash-star blocks); true while text is left.
	 */
	private boolean skip() throws HCLParserException {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '#' || text.startsWith("//", pos)) {
				int end = text.indexOf('\n', pos);
				pos = end < 0 ? text.length() : end;
			} else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				if (end < 0) {
					throw error("unterminated comment");
				}
				pos = end + 2;
			} else {
				return true;
			}
		}
		return false;
	}

	private char peek() {
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private void expect(char c) throws HCLParserException {
		skip();
		if (peek() != c) {
			throw error("expected '" + c + "'");
		}
		pos++;
	}

	private Matcher match(Pattern pattern) {
		Matcher m = pattern.matcher(text).region(pos, text.length());
		if (!m.lookingAt()) {
			return null;
		}
		pos = m.end();
		return m;
	}

	private int line(int at) {
		return (int) text.substring(0, at).chars().filter(ch -> ch == '\n').count() + 1;
	}

	private int column(int at) {
		return at - text.lastIndexOf('\n', at - 1);
	}

	private HCLParserException error(String what) {
		return new HCLParserException(String.format("%s at line %d, column %d", what, line(pos), column(pos)));
	}
}
