package com.valvono.plugin.terraform;

/**
 * A metadata tag that InjectMetadata writes into a resource's tags block.
 */
public class Tag {
    private final String key;
    private final String value;

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * The form the tags take in the step's comment.
     */
    @Override
    public String toString() {
        return key + "=" + value;
    }
}
