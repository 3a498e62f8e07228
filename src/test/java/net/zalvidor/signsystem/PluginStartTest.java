/*
 * Checks that the plugin starts up on the shared test server and then drives its update check
 * through each outcome. The first test looks at the command, its second label, the outgoing
 * BungeeCord channel and signs.yml. The second rewrites a local page, points the
 * signsystem.updateurl property at it, reloads, and reads what the console printed.
 */
package net.zalvidor.signsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PluginStartTest extends TestServer {

    @Test
    void pluginEnablesWithCommandChannelAndSignsFile() {
        PluginCommand command = Bukkit.getPluginCommand("signsystem");
        assertEquals(plugin(), command.getPlugin());
        // Looking up bungeesign must return the very same PluginCommand object as signsystem.
        assertEquals(command, Bukkit.getPluginCommand("bungeesign"));
        assertTrue(Bukkit.getMessenger().isOutgoingChannelRegistered(plugin(), "BungeeCord"));
        YamlConfiguration signs = signsFile();
        // getInt gives 0 for a missing key too, so contains is what proves the key was written.
        assertTrue(signs.contains("TotalSigns"));
        assertEquals(0, signs.getInt("TotalSigns"));
    }

    @Test
    void updateCheckReportsItsThreeOutcomes() throws Exception {
        // The whole trimmed output must equal the up-to-date line, so the reload may print nothing
        // else.
        assertEquals("[SignSystem] Das SignSystem ist up to date.", checkUpdate("Neu: SignSystem 1.0"));
        String update = checkUpdate("Neu: SignSystem 2.0");
        assertTrue(update.contains("Ein Update des SignSystemes wurde gefunden!"), update);
        assertTrue(update.contains("Informationen: Neu: SignSystem 2.0"), update);
        // With null no page exists, so fetching it fails and the error line must appear.
        assertTrue(checkUpdate(null).contains("Es gab einen Fehler beim"));
    }

    /** Runs onEnable again with the update page holding the text, or missing for null. */
    private static String checkUpdate(String page) throws Exception {
        File file = new File("update-page.html");
        // Deleting first keeps a page from an earlier call from leaking into the null case.
        Files.deleteIfExists(file.toPath());
        if(page != null)
            Files.write(file.toPath(), page.getBytes("UTF-8"));
        System.setProperty("signsystem.updateurl", file.toURI().toString());
        // console collects System.out since the server came up, so it is cleared to return only
        // this reload's output.
        console.reset();
        reload();
        return console.toString("UTF-8").trim();
    }
}
