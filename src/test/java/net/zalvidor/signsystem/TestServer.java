package net.zalvidor.signsystem;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

/**
 * One real CraftBukkit 1.8.8 server for all tests, started in target/server with the built plugin
 * jar in its plugins folder. The plugin's classes are not on the test class path, so the tests
 * reach it through the Bukkit API, or by reflection. The first test that is created starts it.
 */
abstract class TestServer {

    /** What the console sender prints once the server is up. */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    static {
        // The working directory is target/server.
        try {
            Files.createDirectories(Paths.get("plugins"));
            // The built jar in the parent directory replaces any copy from an earlier run.
            Files.copy(Paths.get("../SignSystem.jar"), Paths.get("plugins/SignSystem.jar"), StandardCopyOption.REPLACE_EXISTING);
            // Without signs.yml every run starts with an empty sign store.
            Files.deleteIfExists(Paths.get("plugins/SignSystem/signs.yml"));
            // The server only starts with the Minecraft EULA accepted.
            Files.write(Paths.get("eula.txt"), "eula=true\n".getBytes());
            // With nether and end disabled, getWorlds().get(0) is the only, flat world that the
            // signs are placed in.
            Files.write(Paths.get("server.properties"), "level-type=FLAT\nallow-nether=false\n".getBytes());
            Files.write(Paths.get("bukkit.yml"), "settings:\n  allow-end: false\n".getBytes());
            // A missing page makes the startup update check fail without any network access.
            System.setProperty("signsystem.updateurl", new File("missing-page.html").toURI().toString());
            // A free port avoids clashing with another server, and Bukkit.getPort() returns it for
            // the status tests to ping.
            org.bukkit.craftbukkit.Main.main(new String[]{"--nojline", "--noconsole", "--online-mode", "false", "--port", String.valueOf(freePort())});
            // main returns while the server is still starting on other threads, so this waits up
            // to 600 × 100 ms = 60 s for the plugin to enable.
            for(int i = 0; i < 600 && (Bukkit.getServer() == null || Bukkit.getPluginManager().getPlugin("SignSystem") == null || !Bukkit.getPluginManager().getPlugin("SignSystem").isEnabled()); i++)
                Thread.sleep(100);
            // This blocks until the main thread runs scheduled tasks, so the tick loop is up
            // before any test starts.
            Bukkit.getScheduler().callSyncMethod(plugin(), Bukkit::isPrimaryThread).get(60, TimeUnit.SECONDS);
            // Redirected only after startup, so console holds only later output.
            System.setOut(new PrintStream(console, true, "UTF-8"));
        } catch(Exception exception) {
            // A failed start fails class initialisation, so every test in the class errors.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /** Fails when the plugin did not enable. */
    static Plugin plugin() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("SignSystem");
        assertTrue(plugin != null && plugin.isEnabled(), "SignSystem is not enabled");
        return plugin;
    }

    static int freePort() throws Exception {
        try(ServerSocket serverSocket = new ServerSocket(0)) {
            return serverSocket.getLocalPort();
        }
    }

    /**
     * World, event and command calls go to the main thread; a stuck task fails after 30 s.
     */
    static <T> T sync(Callable<T> task) throws Exception {
        return Bukkit.getScheduler().callSyncMethod(plugin(), task).get(30, TimeUnit.SECONDS);
    }

    static void call(Event event) throws Exception {
        sync(() -> {
            Bukkit.getPluginManager().callEvent(event);
            return null;
        });
    }

    static void reload() throws Exception {
        sync(() -> {
            Bukkit.reload();
            return null;
        });
    }

    static Player player(boolean admin) {
        Player player = mock(Player.class);
        // Both hasPermission overloads are stubbed, so every check gives the same answer.
        when(player.hasPermission(anyString())).thenReturn(admin);
        when(player.hasPermission(any(Permission.class))).thenReturn(admin);
        return player;
    }

    /** A standing sign on dirt, x blocks east of the spawn, on top of the flat world's ground. */
    static Block sign(int x) throws Exception {
        return sync(() -> {
            Location spawn = Bukkit.getWorlds().get(0).getSpawnLocation();
            Block block = spawn.getWorld().getBlockAt(spawn.getBlockX() + x, 4, spawn.getBlockZ());
            // The dirt gives the standing sign a block to rest on.
            block.getRelative(BlockFace.DOWN).setType(Material.DIRT);
            block.setType(Material.SIGN_POST);
            return block;
        });
    }

    /** Writes the lines as a player finishing the sign would, and returns them as the event left them. */
    static String[] write(Block block, Player player, String... lines) throws Exception {
        // SignChangeEvent keeps the given array, so edits made by the listeners show up in lines.
        call(new SignChangeEvent(block, player, lines));
        return lines;
    }

    /** A sign that an admin wrote for the server "Lobby" at 127.0.0.1 on the port. */
    static Block bungeeSign(int x, int port) throws Exception {
        Block block = sign(x);
        write(block, player(true), "[BungeeSign]", "127.0.0.1", String.valueOf(port), "Lobby");
        return block;
    }

    static String[] lines(Block block) throws Exception {
        return sync(() -> ((Sign) block.getState()).getLines());
    }

    /** The data of the stained clay below a standing sign, or -1 for another block. */
    static int clay(Block block) throws Exception {
        return sync(() -> {
            Block below = block.getRelative(BlockFace.DOWN);
            // For stained clay the data value is its colour.
            return below.getType() == Material.STAINED_CLAY ? below.getData() : -1;
        });
    }

    static YamlConfiguration signsFile() {
        // The file is read fresh from disk each time, so it reflects the plugin's last save.
        return YamlConfiguration.loadConfiguration(new File("plugins/SignSystem/signs.yml"));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // This polls up to 100 × 100 ms = 10 s before failing.
        for(int i = 0; i < 100; i++) {
            if(condition.call()) return;
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }
}
