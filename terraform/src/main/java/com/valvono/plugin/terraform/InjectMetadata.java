package com.valvono.plugin.terraform;

import com.melmenex.plugins.hcl4j.HCLObject;
import com.melmenex.plugins.hcl4j.HCLParserException;
import com.melmenex.plugins.hcl4j.symbols.HCLAttribute;
import com.melmenex.plugins.hcl4j.symbols.HCLBlock;
import com.melmenex.plugins.hcl4j.symbols.HCLValue;
import com.melmenex.plugins.hcl4j.symbols.Symbol;

import java.util.Arrays;

/**
 * Adds request tags to aws_ and azurerm_ resource blocks, changing the parsed tree in place.
 */
public class InjectMetadata {

    private static final String PREFIX_AWS = "aws_";
    private static final String PREFIX_AZURERM = "azurerm_";
    private static final String TYPE_STRING = "string";
    private static final String BLOCK_RESOURCE = "resource";
    private static final String BLOCK_TAGS = "tags";

    /**
     * Inject tags into the main configuration, it will modify in place everything it finds
     *
     * @param configuration HCL object
     * @param tags          a list of fields with values
     */
    public void injectTags(HCLObject configuration, Tag... tags) throws HCLParserException {
        // we only care about aws and azure resources
        //
        for (Symbol symbol : configuration.getRootBlocks()) {
            // Only top-level blocks are scanned, so resources nested elsewhere are not touched.
            if (BLOCK_RESOURCE.equals(symbol.getName()) && symbol instanceof HCLBlock) {
                HCLBlock block = (HCLBlock) symbol;

                // if we have AWS and AZURE blocks
                //
                if (block.blockNames.stream().anyMatch(s -> s.startsWith(PREFIX_AZURERM) || s.startsWith(PREFIX_AWS))) {
                    HCLBlock tagBlock = getTagBlock(symbol);
                    for (Tag tag : tags) {
                        // The key is quoted because the ':' in the prefix is not valid in a bare
                        // HCL identifier.
                        HCLAttribute hclTag = getTag(tagBlock, String.format("\"%s\"", tag.getKey()));
                        // A matching existing tag gets its value replaced instead of a second one
                        // being created.
                        hclTag.setValue(new HCLValue(TYPE_STRING, tag.getValue()));
                    }
                }
            }
        }
    }

    /**
     * Locate the exisiting tags blocks, if we can't find one create a new one
     *
     * @param symbol root block id
     * @return an exisiting or new tag block
     */
    private HCLBlock getTagBlock(Symbol symbol) {
        // Only the first tags block found is used.
        for (Symbol child : symbol.getChildren()) {
            if (BLOCK_TAGS.equals(child.getName()) && child instanceof HCLBlock) {
                return (HCLBlock) child;
            }
        }

        HCLBlock tagBlock = new HCLBlock(Arrays.asList(BLOCK_TAGS), symbol, -1, -1, -1);
        symbol.appendChild(tagBlock);

        return tagBlock;
    }

    /**
     * Locate the exisiting attribute, if we can't find one create a new one
     *
     * @param tagBlock tag block id
     * @return an exisiting or new tag
     */
    private HCLAttribute getTag(HCLBlock tagBlock, String tagName) {
        for (Symbol tag : tagBlock.getChildren()) {
            // Matches the name as passed or wrapped in one more pair of quotes.
            if ((tagName.equals(tag.getName()) || String.format("\"%s\"", tagName).equals(tag.getName())) && tag instanceof HCLAttribute) {
                return (HCLAttribute) tag;
            }
        }

        // The new attribute has no value yet; the caller sets it.
        HCLAttribute hclTag = new HCLAttribute(tagName, null, -1, -1, -1);
        tagBlock.appendAttribute(hclTag);
        tagBlock.appendChild(hclTag);

        return hclTag;
    }
}
