package com.melmenex.plugins.hcl4j.symbols;

import java.util.List;

/**
 * A block such as resource "aws_instance" "web" { ... }: its type and labels in blockNames, the
 * type also as its name.
 */
public class HCLBlock extends BaseSymbol {
	public List<String> blockNames;

	public HCLBlock(List<String> blockNames, Symbol parent, int line, int column, int position) {
		super(blockNames.get(0), parent, line, column, position);
		this.blockNames = blockNames;
	}

	public String getSymbolName() {
		return "Block";
	}
}
