/*
 * An immutable pair of key and label. CVRPlugin builds these from resource names, and
 * onFilterSelected reads back the key.
 */
package com.elnotra.cvr;

/**
 * A filter menu entry: the key is a CvrEvent type name, the label is shown in the menu.
 */
public class FilterOption {
    private final String key;
    private final String label;

    public FilterOption(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
