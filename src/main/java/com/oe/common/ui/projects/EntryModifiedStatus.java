package com.oe.common.ui.projects;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum EntryModifiedStatus {
    /**
     * This entry is unmodified.
     */
    NOT_MODIDFIED("not-modified"),
    /**
     * Modified entry
     */
    MODIFIFED("modified"),
    /**
     * New entry
     */
    NEW("new"),
    /**
     * This entry is not itself modified, but contains entries that are.
     */
    CHILDREN("children");

    /**
     * The style string is fixed per constant by the constructor.
     */
    String style = "";

    EntryModifiedStatus(String style ) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }

    /**
     * The list holds one style per constant, in declaration order, for example four entries
     * starting with "not-modified".
     */
    public static List<String> allStyles() {
        return Arrays.asList(values()).stream()
            .map(EntryModifiedStatus::getStyle)
            .collect(Collectors.toList());
    }
}
