// Stand-in for Minecraft's InputWithModifiers: a key or mouse input with its held modifier bits, in
// SDL3's numbering as the game now uses it (shift 0x3, control 0xC0, alt 0x300, gui 0xC00).
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & 0x3) != 0; }
    default boolean hasControlDown() { return (modifiers() & 0xC0) != 0; }
    default boolean hasAltDown() { return (modifiers() & 0x300) != 0; }
}
