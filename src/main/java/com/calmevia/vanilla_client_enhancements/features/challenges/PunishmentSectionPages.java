package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.ArrayList;
import java.util.List;

/** Splits a module's detail rows (punishment header, own punishments, module settings) into pages that fit. */
final class PunishmentSectionPages {
    static final int PROFILE_HEIGHT = 50;
    static final int SETTING_HEIGHT = 46;
    static final int HEADING_HEIGHT = 20;

    private PunishmentSectionPages() { }

    /** One row: a setting by its index, or (index -1) the punishment profile header. */
    record Entry(int settingIndex, boolean punishment) {
        boolean profile() {
            return settingIndex < 0;
        }
    }

    /** A row placed on its page, y from the page's top; a section heading of headingHeight comes first. */
    record Row(Entry entry, int y, int headingHeight) { }

    /**
     * Fills pages of the given height in order, at least one row on each. With own punishments expanded,
     * each section's first setting on a page gets its heading.
     */
    static List<List<Row>> paginate(List<Entry> entries, int height, boolean expanded) {
        List<List<Row>> pages = new ArrayList<>();
        List<Row> page = new ArrayList<>();
        int y = 0;
        Entry previous = null;
        for (Entry entry : entries) {
            int rowHeight = entry.profile() ? PROFILE_HEIGHT : SETTING_HEIGHT;
            int heading = heading(entry, page.isEmpty() ? null : previous, expanded);
            if (!page.isEmpty() && y + heading + rowHeight > height) {
                pages.add(page);
                page = new ArrayList<>();
                y = 0;
                heading = heading(entry, null, expanded);
            }
            page.add(new Row(entry, y, heading));
            y += heading + rowHeight;
            previous = entry;
        }
        if (!page.isEmpty() || pages.isEmpty()) pages.add(page);
        return pages;
    }

    private static int heading(Entry entry, Entry previous, boolean expanded) {
        boolean sectionStart = previous == null || previous.profile() || previous.punishment() != entry.punishment();
        return expanded && !entry.profile() && sectionStart ? HEADING_HEIGHT : 0;
    }
}
