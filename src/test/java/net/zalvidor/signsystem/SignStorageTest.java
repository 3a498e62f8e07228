/*
 * Checks how signs are stored in signs.yml: an admin writing a [BungeeSign] sign, writes that are
 * rejected, the command's replies, and removal by the command followed by breaking the block, also
 * across reloads. The file is read fresh for each check. Counts are taken relative to the current
 * TotalSigns, since the other tests share the same server and file.
 */
package net.zalvidor.signsystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

class SignStorageTest extends TestServer {

    @Test
    void adminWritesASignThatIsSaved() throws Exception {
        Block block = sign(10);
        // A new sign is saved under the next number; for example, TotalSigns 3 means section "4".
        int saved = signsFile().getInt("TotalSigns") + 1;
        String[] lines = write(block, player(true), "[BungeeSign]", "127.0.0.1", "25566", "Lobby");
        // write returns the array the event held, so this shows the plugin replaced the typed
        // lines with its placeholder.
        assertArrayEquals(new String[]{"§8§m-----------", "§cServer", "§cNeustarten!", "§8§m-----------"}, lines);
        YamlConfiguration signs = signsFile();
        assertEquals(saved, signs.getInt("TotalSigns"));
        assertEquals(block.getX(), signs.getInt(saved + ".X"));
        assertEquals(block.getY(), signs.getInt(saved + ".Y"));
        assertEquals(block.getZ(), signs.getInt(saved + ".Z"));
        assertEquals(block.getWorld().getName(), signs.getString(saved + ".WorldName"));
        assertEquals("127.0.0.1", signs.getString(saved + ".IPAdress"));
        // get instead of getInt checks that the port was stored as the string "25566".
        assertEquals("25566", signs.get(saved + ".Port"));
        assertEquals("Lobby", signs.getString(saved + ".BungeeName"));
    }

    @Test
    void missingLinesABadPortOrNoPermissionSaveNothing() throws Exception {
        Block block = sign(11);
        int totalSigns = signsFile().getInt("TotalSigns");
        Player admin = player(true);
        // Each of these four writes lacks one line or gives a port that is not a number, and each
        // must bring its own message.
        write(block, admin, "[BungeeSign]", "", "25566", "Lobby");
        write(block, admin, "[BungeeSign]", "127.0.0.1", "", "Lobby");
        write(block, admin, "[BungeeSign]", "127.0.0.1", "25566", "");
        write(block, admin, "[BungeeSign]", "127.0.0.1", "port", "Lobby");
        verify(admin).sendMessage(contains("zweiten Zeile"));
        verify(admin).sendMessage(contains("dritten Zeile"));
        verify(admin).sendMessage(contains("vierten Zeile"));
        verify(admin).sendMessage(contains("eine §eZahl"));
        String[] text = {"[BungeeSign]", "127.0.0.1", "25566", "Lobby"};
        // clone keeps text unchanged for the comparison, so a player without permission must find
        // the lines exactly as typed.
        assertArrayEquals(text, write(block, player(false), text.clone()));
        // None of the five writes may have saved a sign.
        assertEquals(totalSigns, signsFile().getInt("TotalSigns"));
    }

    @Test
    void commandAnswersAndAnUnknownSignIsNotRemoved() throws Exception {
        Player admin = player(true);
        sync(() -> Bukkit.dispatchCommand(admin, "signsystem"));
        verify(admin).sendMessage(contains("/BungeeSign RemoveSign"));
        sync(() -> Bukkit.dispatchCommand(admin, "signsystem unknown"));
        // An unknown subcommand is answered with the usage line.
        verify(admin).sendMessage("/signsystem removesign");
        // Under the bungeesign label, removesign must ask for a sign to be broken rather than
        // print the usage.
        sync(() -> Bukkit.dispatchCommand(admin, "bungeesign removesign"));
        verify(admin).sendMessage(contains("Schild"));
        verify(admin, never()).sendMessage("/bungeesign removesign");
        // The admin is now in removal mode, and breaking a sign that was never registered must be
        // reported as not found.
        call(new BlockBreakEvent(sign(14), admin));
        verify(admin).sendMessage(contains("konnte nicht gefunden werden"));
    }

    @Test
    void savedSignsLoadAfterAReloadAndARemovedSignIsGone() throws Exception {
        Block first = sign(12);
        Block second = sign(13);
        Player admin = player(true);
        write(first, admin, "[BungeeSign]", "127.0.0.1", "25566", "First");
        write(second, admin, "[BungeeSign]", "127.0.0.1", "25566", "Second");
        // After the reload, both signs come from the file and not from memory.
        reload();
        int totalSigns = signsFile().getInt("TotalSigns");
        remove(admin, first);
        YamlConfiguration signs = signsFile();
        // Removal keeps the sections numbered from 1 to TotalSigns with no gap: the count drops by
        // one, no remaining section names First, and the highest number is gone.
        assertEquals(totalSigns - 1, signs.getInt("TotalSigns"));
        for(int i = 1; i < totalSigns; i++)
            assertNotEquals("First", signs.getString(i + ".BungeeName"), "section " + i);
        assertFalse(signs.contains(String.valueOf(totalSigns)));
        sync(() -> {
            // The removed sign's block is cleared, and after another reload the second sign must
            // still load from the renumbered file so it can be removed.
            first.setType(Material.AIR);
            return null;
        });
        reload();
        // A fresh admin is needed because remove's verify expects exactly one matching message per
        // mock.
        remove(player(true), second);
    }

    /**
     * The command must come first to put the admin into removal mode before the block is broken.
     */
    private static void remove(Player admin, Block block) throws Exception {
        sync(() -> Bukkit.dispatchCommand(admin, "signsystem removesign"));
        call(new BlockBreakEvent(block, admin));
        verify(admin).sendMessage(contains("wurde entfernt"));
    }
}
