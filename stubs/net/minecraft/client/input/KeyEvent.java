// Stand-in for Minecraft's KeyEvent: a key press with its SDL3 scancode, raw scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public static final int ESCAPE = 41;
    public static final int ENTER = 40;
    public static final int BACKSPACE = 42;
    public static final int SPACE = 44;

    public boolean isEscape() { return key == ESCAPE; }
    public boolean isConfirmation() { return key == ENTER || key == SPACE || key == 88; }
}
