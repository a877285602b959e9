/*
 * Ordered, growable list of the filter options that the menu turns into rows.
 */
package com.elnotra.cvr;

import java.util.ArrayList;

public class FilterOptionList {
    private ArrayList<FilterOption> options;

    public FilterOptionList() {
        options = new ArrayList<FilterOption>();
    }

    public void addOption(FilterOption option) {
        options.add(option);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<FilterOption> getOptions() {
        return options;
    }

    public int getCount() {
        return options.size();
    }

    public void clear() {
        options.clear();
    }

    public FilterOption findOption(String key) {
        for (FilterOption option : options) {
            // Returns the first option whose key equals the given key, or null when none does.
            if (option.getKey().equals(key)) {
                return option;
            }
        }

        return null;
    }
}
