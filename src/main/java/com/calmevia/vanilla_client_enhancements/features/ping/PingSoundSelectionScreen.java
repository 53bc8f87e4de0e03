/*
 * Lets the user choose the ping or retract sound from every registered sound event plus every
 * sound the sound manager reports, filter by text and category, page through matches, tune volume,
 * pitch and variation, preview, and apply. The working choice lives in selected and options, and
 * ClientConfig changes only when Apply is pressed, which saves and closes. Each init rebuilds the
 * catalog and the fixed widgets, then refreshResults swaps in only the result rows for the current
 * page. Choosing a sound or resetting to defaults triggers a full rebuild, so the Apply and test
 * buttons reflect whether the new choice is available.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.calmevia.vanilla_client_enhancements.config.PingSoundOptions;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class PingSoundSelectionScreen extends MvceScreen {
    private final boolean retracted;
    private String selected;
    private PingSoundOptions options;
    private String query = "";
    private PingSounds.Category category = PingSounds.Category.ALL;
    private List<String> catalog = List.of();
    private List<String> filtered = List.of();
    private EditBox search;
    private final List<MvceButton> resultWidgets = new ArrayList<>();
    private MvceButton previousPage;
    private MvceButton nextPage;
    private MvceButton categoryButton;
    private final PingSoundPreview preview = new PingSoundPreview();
    private int page;
    private int rows;
    private int lastPage;
    private int searchDelay = -1;

    PingSoundSelectionScreen(Screen parent, boolean retracted) {
        super(parent, Component.translatable(retracted ?
                "screen.mvce.ping_settings.retract_sound" : "screen.mvce.ping_settings.ping_sound"));
        this.retracted = retracted;
        // The working copies start from the stored config, so Cancel leaves the config as it was.
        this.selected = ClientConfig.pingSound(retracted);
        this.options = ClientConfig.pingSoundOptions(retracted);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.mvce.sound_picker." + key, args);
    }

    @Override
    protected Component pageDescription() {
        return tr("description");
    }

    private int listWidth() {
        // Caps the list at 700 pixels and otherwise leaves a 16-pixel margin on each side; for
        // width 500 the list is 468 wide at x 16.
        return Math.min(700, width - 32);
    }

    private int listX() {
        return (width - listWidth()) / 2;
    }

    @Override
    protected void init() {
        ArrayList<String> sounds = new ArrayList<>();
        BuiltInRegistries.SOUND_EVENT.keySet().forEach(id -> sounds.add(id.toString()));
        minecraft.getSoundManager().getAvailableSounds().forEach(id -> sounds.add(id.toString()));
        catalog = sounds; resultWidgets.clear();
        int x = listX(), w = listWidth(); EditBox previous = search;
        boolean restoreFocus = previous != null && previous.isFocused();
        // Passing the old EditBox lets the new box carry over its state across rebuilds, and focus
        // is restored below if it had it.
        search = new EditBox(font, x, 45, w - 140, 20, previous, tr("search"));
        search.setMaxLength(256); search.setValue(query); search.setHint(tr("search"));
        // Each keystroke resets to the first page and restarts a three-tick countdown, so
        // filtering runs in tick once typing pauses rather than on every character.
        search.setResponder(value -> { query = value; page = 0; searchDelay = 3; });
        addRenderableWidget(search); if (restoreFocus) setFocused(search);
        categoryButton = button(x + w - 134, 45, 134, Component.translatable(category.translationKey()), () -> cycleCategory(1));
        // A normal click moves forward through the categories and a secondary press moves
        // backward.
        categoryButton.withSecondaryPress(() -> cycleCategory(-1));
        categoryButton.setTooltip(Tooltip.create(tr("category_hint")));

        int shared = (w - 12) / 3;
        // Each slider replaces the whole immutable options record, keeping the other two fields
        // from the current value.
        addRenderableWidget(new SoundSlider(x, 69, shared, "volume", 0, 1, options.volume(), value -> options = new PingSoundOptions((float) value, options.pitch(), options.variation())));
        addRenderableWidget(new SoundSlider(x + shared + 6, 69, shared, "pitch", .5, 2, options.pitch(), value -> options = new PingSoundOptions(options.volume(), (float) value, options.variation())));
        // The third slider takes the leftover width so the row ends exactly at the list's right
        // edge.
        addRenderableWidget(new SoundSlider(x + 2 * (shared + 6), 69, w - 2 * (shared + 6), "variation", 0, .5, options.variation(), value -> options = new PingSoundOptions(options.volume(), options.pitch(), (float) value)));

        // Rows fit into the space between the results top and the page buttons at 24 pixels each:
        // height 290 gives 4 rows, and at least 1 is kept so refreshResults never divides by zero.
        rows = Math.max(1, (height - 194) / 24);
        previousPage = button(x, height - 91, 50, Component.literal("‹"), () -> changePage(-1));
        nextPage = button(x + w - 50, height - 91, 50, Component.literal("›"), () -> changePage(1));
        int cell = (w - 12) / 3;
        // Rebuilding after a reset makes the sliders show the default values and rechecks
        // availability for Apply.
        button(x, height - 62, cell, tr("default"), () -> { stopPreview(); selected = PingSounds.defaultId(retracted); options = PingSoundOptions.defaults(retracted); rebuildWidgets(); });
        button(x + cell + 6, height - 62, cell, tr("test_selected"), () -> playPreview(selected)).withoutClickSound().active = available(selected);
        button(x + 2 * (cell + 6), height - 62, w - 2 * (cell + 6), tr("stop"), this::stopPreview).withoutClickSound();
        button(x, height - 29, (w - 6) / 2, CommonComponents.GUI_CANCEL, this::onClose);
        button(x + (w + 6) / 2, height - 29, (w - 6) / 2, tr("apply"), () -> { ClientConfig.setPingSound(retracted, selected, options); ClientConfig.save(); onClose(); }).active = available(selected);
        refreshResults();
    }

    private void refreshResults() {
        // Focus is cleared before removal so it never rests on a widget that is no longer on the
        // screen.
        for (MvceButton widget : resultWidgets) {
            if (getFocused() == widget) setFocused(null);
            removeWidget(widget);
        }
        resultWidgets.clear();
        filtered = PingSounds.matching(catalog, query, category);
        // With 25 matches and 4 rows, lastPage is 6, giving 7 pages; with no matches, (0 - 1) / 4
        // truncates to 0, so there is still one page.
        lastPage = Math.max(0, (filtered.size() - 1) / rows);
        // Keeps the page in range after the match count shrinks, for example after a new filter or
        // category.
        page = Math.clamp(page, 0, lastPage);
        int x = listX(), w = listWidth();
        for (int index = page * rows; index < Math.min(filtered.size(), (page + 1) * rows); index++) {
            // The row slot comes from the index within the page: with 4 rows, page 2 shows indices
            // 8 to 11 at y 99, 123, 147 and 171.
            String id = filtered.get(index); int y = 99 + (index % rows) * 24;
            String source = sourceName(id);
            // The category prefix appears only under ALL, since any other filter already implies
            // the category.
            Component name = soundName(id, category == PingSounds.Category.ALL);
            // The source label takes at most 140 pixels or a third of the button, whichever is
            // smaller.
            MvceButton choose = button(x, y, w - 76, name, () -> { stopPreview(); selected = id; rebuildWidgets(); }).withLeadingLabel(Component.literal(source), Math.min(140, (w - 76) / 3)).selectedWhen(() -> selected.equals(id));
            choose.setTooltip(Tooltip.create(Component.literal(source + " | ").append(name).append("\n" + id)));
            // A sound with no event in the sound manager cannot be tested, and its tooltip says so
            // instead.
            MvceButton test = button(x + w - 70, y, 70, tr("test"), () -> playPreview(id)).withoutClickSound(); test.active = available(id);
            if (!test.active) test.setTooltip(Tooltip.create(tr("unavailable"))); resultWidgets.add(choose); resultWidgets.add(test);
        }
        previousPage.active = page > 0; nextPage.active = page < lastPage;
    }
    private static String sourceName(String id) {
        // Resolves a namespace to the display name of the Fabric mod with that id, passing null
        // when no such mod is loaded.
        return PingSounds.sourceName(id, namespace -> FabricLoader.getInstance().getModContainer(namespace).map(mod -> mod.getMetadata().getName()).orElse(null));
    }
    private static Component soundName(String id, boolean includeCategory) {
        Component name = Component.literal(PingSounds.displayName(id));
        return includeCategory ? Component.translatable(PingSounds.Category.of(id).translationKey()).append(" · ").append(name) : name;
    }

    private MvceButton button(int x, int y, int w, Component label, Runnable action) { MvceButton button = MvceWidgets.button(x, y, w, 20, font, label, action); addRenderableWidget(button); return button; }
    private boolean available(String id) { return minecraft.getSoundManager().getSoundEvent(Identifier.parse(id)) != null; }
    private void playPreview(String id) { preview.play(minecraft, id, options); }
    private void stopPreview() { preview.stop(); }
    /**
     * floorMod wraps both ways: going back from index 0 lands on the last selectable category.
     */
    private void cycleCategory(int direction) { List<PingSounds.Category> values = PingSounds.Category.selectableValues(); category = values.get(Math.floorMod(values.indexOf(category) + direction, values.size())); categoryButton.setMessage(Component.translatable(category.translationKey())); page = 0; refreshResults(); }
    private void changePage(int direction) { page = Math.clamp(page + direction, 0, lastPage); refreshResults(); }
    /**
     * After the last keystroke the countdown goes 3, 2, 1, 0, so the refilter runs on the third
     * tick; -1 means no refresh is pending.
     */
    @Override public void tick() { if (searchDelay >= 0 && --searchDelay <= 0) { searchDelay = -1; refreshResults(); } }
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Only wheel motion over the results band, from the first row down to the page buttons,
        // changes pages; scrolling down moves to the next page.
        if (dy != 0 && x >= listX() && x < listX() + listWidth() && y >= 99 && y < height - 91) {
            changePage(dy < 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Cut to the list width so a long source and name never spill past the results.
        String chosen = tr("selected", sourceName(selected) + " | " + PingSounds.displayName(selected)).getString();
        graphics.centeredText(font, Component.literal(font.plainSubstrByWidth(chosen, listWidth())), width / 2, height - 110, 0xFFAEB6C9);
        // Pages are shown counting from 1, followed by the total number of matches.
        graphics.centeredText(font, tr("page", page + 1, lastPage + 1, filtered.size()), width / 2, height - 85, 0xFFAEB6C9);
        if (filtered.isEmpty()) graphics.centeredText(font, tr("empty"), width / 2, 106, 0xFFAEB6C9);
    }
    private final class SoundSlider extends AbstractSliderButton {
        private final String key; private final double min; private final double max; private final DoubleConsumer changed;
        SoundSlider(int x, int y, int width, String key, double min, double max, double current, DoubleConsumer changed) {
            // The slider stores a 0 to 1 fraction: pitch 1.0 on the 0.5 to 2 range starts at 0.5 /
            // 1.5, about 0.333.
            super(x, y, width, 20, Component.empty(), (current - min) / (max - min)); this.key = key; this.min = min; this.max = max; this.changed = changed;
            setTooltip(Tooltip.create(tr(key + "_hint"))); updateMessage();
        }
        /**
         * Maps the fraction back to the range and rounds to two decimals: a fraction of 0.3333 on
         * the pitch range gives 0.99995, shown as 1.0.
         */
        private double amount() { return Math.round((min + value * (max - min)) * 100.0) / 100.0; }
        /**
         * Volume is shown as a whole percentage and the other values with two decimals, formatted
         * with Locale.ROOT so the decimal mark does not change with the system locale.
         */
        @Override protected void updateMessage() { setMessage(tr(key, key.equals("volume") ? Math.round(amount() * 100) : String.format(Locale.ROOT, "%.2f", amount()))); }
        /**
         * Any change stops the current preview, so the next test plays with the new options.
         */
        @Override protected void applyValue() { stopPreview(); changed.accept(amount()); }
        /**
         * Release adds nothing, because values already reach the options record through applyValue
         * as the slider moves.
         */
        @Override public void onRelease(MouseButtonEvent event) {}
    }
    /**
     * Stops a preview that is still playing when the picker closes or is replaced.
     */
    @Override public void removed() { stopPreview(); super.removed(); }
}
