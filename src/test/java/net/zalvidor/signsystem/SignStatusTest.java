/*
 * Registers signs against real ping answers and polls what they show: the clay data below each
 * sign as the state marker, and its four lines. One test pings the test server itself. Another
 * uses a local socket whose answer changes between steps. A third swaps a mock Sign in to see
 * which thread redraws it, and two fire right clicks to see whether a Connect message is sent.
 * Each check goes through waitFor, since the ping timer runs asynchronously once a second.
 */
package net.zalvidor.signsystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SignStatusTest extends TestServer {

    /** What the local peer answers to the legacy ping. */
    private static volatile String answer;

    @Test
    void signShowsTheRealFiguresOfTheTestServer() throws Exception {
        Block block = bungeeSign(2, Bukkit.getPort());
        // No player is online on the test server, so the third line reads 0 of its maximum and the
        // fourth carries its motd; clay data 5 marks EMPTY.
        String[] expected = {"§8● §7Betreten §8●", "§aLobby", "§8§l0 / " + Bukkit.getMaxPlayers(), Bukkit.getMotd()};
        waitFor("an EMPTY sign", () -> clay(block) == 5 && Arrays.equals(expected, lines(block)));
    }

    @Test
    void stateFollowsTheAnswersOfTheServer() throws Exception {
        try(ServerSocket peer = new ServerSocket(0)) {
            answerPings(peer);
            // ServerPing splits this into motd Lobby, 3 online and 10 max, giving an ONLINE sign
            // with clay data 13.
            answer = "Lobby§3§10";
            Block block = bungeeSign(4, peer.getLocalPort());
            waitFor("an ONLINE sign", () -> clay(block) == 13 && lines(block)[2].equals("§8§l3 / 10") && lines(block)[3].equals("Lobby"));
            // A motd of INGAME must show as OFFLINE, with clay data 14 and the loading line.
            answer = "INGAME§1§10";
            waitFor("a running game shown OFFLINE", () -> clay(block) == 14 && lines(block)[2].equals("§cLaden"));
            // 10 of 10 players gives FULL, marked by clay data 1.
            answer = "Lobby§10§10";
            waitFor("a FULL sign", () -> clay(block) == 1 && lines(block)[2].equals("§8§l10 / 10"));
            // Closing the socket makes accept throw, which ends the peer thread; the next ping
            // then fails and the sign must fall back to OFFLINE.
            peer.close();
            waitFor("a stopped server shown OFFLINE", () -> clay(block) == 14 && lines(block)[2].equals("§cLaden"));
        }
    }

    @Test
    void signsAreDrawnOnTheMainThread() throws Exception {
        Block block = bungeeSign(9, Bukkit.getPort());
        waitFor("an EMPTY sign", () -> clay(block) == 5);
        List<Boolean> mainThread = new CopyOnWriteArrayList<>();
        Sign sign = mock(Sign.class);
        // Each redraw records whether it ran on the primary thread.
        when(sign.update()).then(invocation -> mainThread.add(Bukkit.isPrimaryThread()));
        // The plugin's classes are not on the test class path, so its sign is reached by name.
        Object bungeeSign = ((Map<?, ?>) plugin().getClass().getMethod("getBungeeSignMap").invoke(plugin())).get(block.getLocation());
        // Redraws after this reach the mock instead of the block's real sign.
        bungeeSign.getClass().getMethod("setSign", Sign.class).invoke(bungeeSign, sign);
        // At least two frames, so more than one timer run is checked.
        waitFor("two drawn frames", () -> mainThread.size() >= 2);
        assertFalse(mainThread.contains(false), "a sign was drawn off the main thread");
    }

    @Test
    void rightClickOnASignOfARunningServerConnectsThePlayer() throws Exception {
        Block block = bungeeSign(6, Bukkit.getPort());
        waitFor("an EMPTY sign", () -> clay(block) == 5);
        // The player has no permissions, so connecting must not need any.
        Player player = player(false);
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.NORTH));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(message);
        out.writeUTF("Connect");
        out.writeUTF("Lobby");
        // DataOutputStream.writeUTF uses the same length-prefixed format as Guava's writeUTF, so
        // the expected bytes match the listener's message exactly.
        verify(player).sendPluginMessage(plugin(), "BungeeCord", message.toByteArray());
    }

    @Test
    void rightClickOnAnOfflineOrUnregisteredSignSendsNothing() throws Exception {
        // The socket behind freePort is already closed, so nothing listens there, every ping fails
        // and the sign stays OFFLINE.
        Block offline = bungeeSign(7, freePort());
        waitFor("an OFFLINE sign", () -> clay(offline) == 14 && lines(offline)[2].equals("§cLaden"));
        // This sign was never written, so the plugin's sign map holds nothing at its location.
        Block unregistered = sign(8);
        Player player = player(false);
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, offline, BlockFace.NORTH));
        call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, unregistered, BlockFace.NORTH));
        verify(player, never()).sendPluginMessage(any(), any(), any());
    }

    /**
     * Serves one connection at a time: it reads the single request byte, then answers 0xFF, the
     * length in chars and the chars as UTF-16BE. Because answer is read again for each connection,
     * a change takes effect at the next ping.
     */
    private static void answerPings(ServerSocket peer) {
        Thread thread = new Thread(() -> {
            while(true) {
                try(Socket socket = peer.accept()) {
                    socket.getInputStream().read();
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.write(0xFF);
                    out.writeShort(answer.length());
                    out.writeChars(answer);
                } catch(Exception exception) {
                    return;
                }
            }
        });
        // As a daemon the thread cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }
}
