// Stand-in for Minecraft's Items: the items the mod names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only the items listed here exist, while Minecraft registers every game item, so any other id has
 * no entry.
 */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item ANVIL = register("anvil");
    public static final Item BARRIER = register("barrier");
    public static final Item BLUE_ICE = register("blue_ice");
    public static final Item BOOK = register("book");
    public static final Item BUCKET = register("bucket");
    public static final Item CHEST = register("chest");
    public static final Item CLOCK = register("clock");
    public static final Item COMPARATOR = register("comparator");
    public static final Item COMPASS = register("compass");
    public static final Item DROPPER = register("dropper");
    public static final Item EMERALD = register("emerald");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    public static final Item FEATHER = register("feather");
    public static final Item FILLED_MAP = register("filled_map");
    public static final Item FIREWORK_ROCKET = register("firework_rocket");
    public static final Item FLINT_AND_STEEL = register("flint_and_steel");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item GOLDEN_APPLE = register("golden_apple");
    public static final Item GRASS_BLOCK = register("grass_block");
    public static final Item HONEYCOMB = register("honeycomb");
    public static final Item HOPPER = register("hopper");
    public static final Item IRON_BARS = register("iron_bars");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book");
    public static final Item LAVA_BUCKET = register("lava_bucket");
    public static final WeatheringCopperItem LIGHTNING_ROD =
            BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("lightning_rod"), new WeatheringCopperItem());
    public static final Item MACE = register("mace");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item OAK_DOOR = register("oak_door");
    public static final Item PAPER = register("paper");
    public static final Item PLAYER_HEAD = register("player_head");
    public static final Item POTION = register("potion");
    public static final Item RECOVERY_COMPASS = register("recovery_compass");
    public static final Item REDSTONE = register("redstone");
    public static final Item SHIELD = register("shield");
    public static final Item SKELETON_SKULL = register("skeleton_skull");
    public static final Item SPAWNER = register("spawner");
    public static final Item SPYGLASS = register("spyglass");
    public static final Item TARGET = register("target");
    public static final Item TNT = register("tnt");
    public static final Item WITHER_ROSE = register("wither_rose");
    public static final Item WRITABLE_BOOK = register("writable_book");
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg");

    private Items() {}

    private static Item register(String name) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), new Item());
    }
}
