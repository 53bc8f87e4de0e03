/*
 * Walks through the punishment screen from the challenge configuration screen that "ch gui" opens.
 * It edits a profile's actions and damage and saves it, opens the mob selection, renames the
 * profile, deletes it while the protected default cannot be deleted, and resets a health
 * reduction. Every click() ticks once, so the server's answers are applied before the next
 * assertion.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import static com.calmevia.vanilla_client_enhancements.features.challenges.MccTestGame.click;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MccTestGame.drawn;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MccTestGame.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PunishmentScreenTest {
    /**
     * PunishmentModelsTest parses its catalog and state from this file as well.
     */
    static final Path DATA = Path.of("src/test/resources/mcc/punishments.json");

    @TempDir
    Path dir;

    @Test
    void profilesAreEditedSavedRenamedDeletedUnlessProtectedAndHealthIsReset() throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(DATA));
        MccUiClient.sendServerCommand("ch gui");
        client.tick(); // the server's answer arrives on the next tick
        assertInstanceOf(ChallengeConfigurationScreen.class, client.gui.screen());
        click(client, "Punishments");
        assertInstanceOf(PunishmentScreen.class, client.gui.screen());
        assertTrue(drawn(client, "Standard") != null && drawn(client, "Mild") != null);

        // Edit "Mild": its target, a second action and that action's damage, then save
        click(client, "Mild");
        // Before the Damage action is added, no damage value of 5 is drawn.
        assertNull(drawn(client, "5"));
        click(client, "ALL");
        click(client, "Damage");
        click(client, "+");
        click(client, "Save Mild");
        // Saving stores the added action and the damage raised to 5, and the revision reported
        // after the save is 6.
        PunishmentModels.Profile mild = MccUiClient.punishmentState().profile("mild");
        assertEquals(List.of("SPAWN_MOBS", "DAMAGE"), mild.actions());
        assertEquals("PLAYER", mild.target());
        assertEquals(new JsonPrimitive(5), mild.parameters().get("punishment_damage"));
        assertEquals(6, MccUiClient.punishmentState().revision());

        // The mob icon opens the data selection screen; onClose returns to the punishment editor.
        click(client, "minecraft:zombie");
        assertInstanceOf(ChallengeDataSelectionScreen.class, client.gui.screen());
        client.gui.screen().onClose();

        click(client, "Rename Profile");
        EditBox name = (EditBox) widget(client, "Profile name");
        // A blank name disables Done, matching validName(); a real name renames the profile while
        // its id stays "mild".
        name.setValue("   ");
        assertFalse(widget(client, "Done").active);
        name.setValue("Gentle");
        click(client, "Done");
        assertEquals("Gentle", MccUiClient.punishmentState().profile("mild").name());

        // The default profile is in use; the other one goes after its confirmation
        client.gui.screen().onClose();
        click(client, "Standard");
        // The default profile cannot be deleted, so its delete button is inactive.
        assertFalse(widget(client, "Delete Profile").active);
        client.gui.screen().onClose();
        click(client, "Gentle");
        // Deleting the other profile goes through a confirmation; once it is accepted, only the
        // standard profile is left.
        click(client, "Delete Profile");
        assertInstanceOf(ConfirmScreen.class, client.gui.screen());
        click(client, "Yes");
        assertEquals(List.of("standard"), MccUiClient.punishmentState().profiles().stream().map(PunishmentModels.Profile::id).toList());

        click(client, "Health Reductions");
        // Clicking a player's entry asks for confirmation; Yes clears the reductions and returns
        // to the punishment screen.
        click(client, "0b5e3f4a-2c1d-4e6f-9a8b-7c6d5e4f3a2b");
        click(client, "Yes");
        assertTrue(MccUiClient.punishmentState().healthReductions().isEmpty());
        assertInstanceOf(PunishmentScreen.class, client.gui.screen());
        // Closing the screen keeps it from carrying over into later tests.
        client.setScreenAndShow(null);
    }
}
