/*
 * Plugin entry point that wires the sign system together. On enable it checks an update page,
 * registers the sign-creation, sign-removal and sign-interaction listeners and the signsystem
 * command, loads stored signs, and starts the ping timer and the sign animation. Other classes
 * reach its shared state through getInstance(): the location-to-sign map, a sign list, and the
 * manager, ping and animator objects. On disable it cancels this plugin's scheduled tasks.
 */
package net.zalvidor.signsystem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zalvidor.signsystem.command.BungeeSignCommand;
import net.zalvidor.signsystem.listener.SignChangeListener;
import net.zalvidor.signsystem.listener.SignInteractListener;
import net.zalvidor.signsystem.manager.SignManager;
import net.zalvidor.signsystem.objects.BungeeSign;
import net.zalvidor.signsystem.objects.SignAnimator;
import net.zalvidor.signsystem.ping.ServerPing;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

public class SignSystem extends JavaPlugin {


    /**
     * Assigned at the start of onEnable and read statically by listeners and UpdateAnouncer; it
     * stays null until the plugin is enabled.
     */
    private static SignSystem instance;
    private final String prefix = "§7[§eSignSystem§7] ";
    private final ServerPing serverPing = new ServerPing();
    private final SignManager signManager = new SignManager();
    private final SignAnimator signAnimator = new SignAnimator();
    /**
     * SignChangeListener puts entries here and BungeeSignCommand looks them up, so a key must
     * equal the Location that Block.getLocation() returns for the sign.
     */
    private final Map<Location, BungeeSign> bungeeSignMap = new ConcurrentHashMap<Location, BungeeSign>();
    private final List<BungeeSign> bungeeSignList = new ArrayList<>();

    @Override
    public void onEnable() {
        // Must run first, since the UpdateAnouncer call below reads getInstance() and would
        // otherwise get null.
        SignSystem.instance = this;

        //Update Anouncer
        try {
            // The system property signsystem.updateurl points the check at another page.
            // The fetch runs on the enable thread, so a slow host delays startup. Only an
            // IOException is caught here, and it is reported as a broadcast.
            new UpdateAnouncer().checkForUpdate(new URL(System.getProperty("signsystem.updateurl", "https://plugins.example/updates/SignSystemUpdateLog.html")));
        } catch (IOException e) {
            Bukkit.broadcastMessage(getPrefix() + "§7Es gab einen Fehler beim überprüfen der aktuellen Version");
        }

        Bukkit.getPluginManager().registerEvents(new SignChangeListener(), this);
        // The executor on the next lines is a second BungeeSignCommand instance; both see the same
        // armed players because that list is static.
        Bukkit.getPluginManager().registerEvents(new BungeeSignCommand(), this);
        Bukkit.getPluginManager().registerEvents(new SignInteractListener(), this);
        this.getCommand("signsystem").setExecutor(new BungeeSignCommand ());
        getSignManager().loadAllSigns();
        getServerPing().startTimer();
        this.signAnimator.loadSignLayout();
        this.signAnimator.startAnimation();
        // Without this registration Bukkit rejects plugin messages that this plugin sends on the
        // BungeeCord channel.
        Bukkit.getServer().getMessenger().registerOutgoingPluginChannel(this,"BungeeCord");
    }

    @Override
    public void onDisable() {
        // Only the tasks of this plugin are cancelled, other plugins keep theirs.
        Bukkit.getScheduler().cancelTasks(this);
    }

    public static SignSystem getInstance() {
        return instance;
    }

    public String getPrefix() {
        return prefix;
    }

    public ServerPing getServerPing() {
        return serverPing;
    }

    public Map<Location, BungeeSign> getBungeeSignMap() {
        return bungeeSignMap;
    }

    public SignManager getSignManager() {
        return signManager;
    }

    public SignAnimator getSignAnimator() {
        return signAnimator;
    }

    public List<BungeeSign> getBungeeSignList() {
        return bungeeSignList;
    }
}
