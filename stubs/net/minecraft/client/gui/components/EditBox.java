// Stand-in for Minecraft's EditBox: a one-line text field that holds its text, takes typed characters
// and Backspace while focused, and calls its responder on each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class EditBox extends AbstractWidget {
    public static final Style SEARCH_HINT_STYLE = new Style(0xFF808080);

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) value = previous.value;
    }

    public String getValue() { return value; }

    /**
     * Skips the responder when the cut value equals the current one, while the game's setValue
     * notifies it on every accepted value. Unlike the game, there is also no filter.
     */
    public void setValue(String value) {
        String next = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (next.equals(this.value)) return;
        this.value = next;
        if (responder != null) responder.accept(next);
    }

    public void insertText(String text) {
        if (editable) setValue(value + text);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setTextColor(int color) { this.textColor = color; }
    /**
     * Empty body, so the colour is dropped; the game uses it to draw the text while the box is not
     * editable.
     */
    public void setTextColorUneditable(int color) {}

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled here; the game's box also takes arrows, Delete, Home, End,
        // select-all and copy and paste.
        if (!isFocused() || !editable || event.key() != KeyEvent.BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF808080);
        } else {
            graphics.text(font, value, getX() + 4, getY() + (height - 8) / 2, textColor);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(getMessage());
    }
}
