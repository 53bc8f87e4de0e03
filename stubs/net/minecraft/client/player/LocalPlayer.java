// Stand-in for Minecraft's LocalPlayer: the player this client controls; system messages shown to it
// are recorded (and printed by the example host).
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public final List<Component> messages = new ArrayList<>();

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }
}
