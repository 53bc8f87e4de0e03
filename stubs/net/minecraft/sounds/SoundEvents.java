// Stand-in for Minecraft's SoundEvents: the game's sounds the mod plays or offers, registered by id.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only five sounds exist here, while Minecraft registers hundreds, so any other game sound is
 * absent.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = register("ui.button.click");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = register("block.note_block.pling");
    public static final Holder<SoundEvent> END_PORTAL_FRAME_FILL = register("block.end_portal_frame.fill");
    public static final Holder<SoundEvent> ALLAY_ITEM_TAKEN = register("entity.allay.item_taken");
    public static final Holder<SoundEvent> EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");

    private SoundEvents() {}

    private static Holder<SoundEvent> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Holder.direct(BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id)));
    }
}
