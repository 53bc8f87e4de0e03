// Stand-in for a Minecraft copper item that weathers (as the lightning rod): it names the item of each
// weathering stage; the mod asks only for the unaffected one, which is this item itself.
package net.minecraft.world.item;

public class WeatheringCopperItem extends Item {
    public Stages weathering() {
        return new Stages(this);
    }

    public record Stages(Item unaffected) {}
}
