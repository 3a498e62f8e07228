/*
 * Represents one sign bound to a server address and port, together with its last ping result and
 * the SignState derived from it. updateSign asks the plugin's ping service for fresh data, then
 * picks OFFLINE, FULL, EMPTY or ONLINE and fires a SignStateChangeEvent when the state changes.
 */
package net.zalvidor.signsystem.objects;

import net.zalvidor.signsystem.SignSystem;
import net.zalvidor.signsystem.enums.SignState;
import net.zalvidor.signsystem.events.SignStateChangeEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class BungeeSign {

    private final Location location;
    private final String ipAdress;
    private final int port;
    private final String bungeeName;
    /**
     * Set by each ping: [0] the MOTD, [1] current and [2] maximum players as decimal text; the
     * three getters below read it, so they need a successful ping first.
     */
    private String[] information = null;
    private SignState signState;

    private org.bukkit.block.Sign sign;

    public BungeeSign(Location location, String ipAdress, int port, String bungeeName) {
        this.location = location;
        this.ipAdress = ipAdress;
        this.port = port;
        this.bungeeName = bungeeName;
    }

    public Location getLocation() {
        return location;
    }

    public String getIpAdress() {
        return ipAdress;
    }

    public int getPort() {
        return port;
    }

    public String getBungeeName() {
        return bungeeName;
    }

    public void setInformation(String[] information) {
        this.information = information;
    }

    public String getMotd() {
        return information[0];
    }

    public int getCurrentPlayers() {
        return Integer.valueOf(information[1]);
    }

    public int getMaxPlayers() {
        return Integer.valueOf(information[2]);
    }

    public void updateSign() {
        // Cleared first so that a null from the ping leaves it null and the sign is treated as
        // offline.
        information = null;
        setInformation(SignSystem.getInstance().getServerPing().ping(this));
        if(information != null) {
            // A running game is shown like an offline server
            if(information[0].contains("INGAME")) {
                setOfflineServer();
                return;
            }
            setOnlineServer();
        } else {
            setOfflineServer();
        }
    }

    private void setOnlineServer() {
        SignState previousSignState = getSignState();
        // FULL is checked before EMPTY, so a server reporting 0 of 0 players counts as FULL, while
        // 3 of 20 gives ONLINE.
        if(getCurrentPlayers() == getMaxPlayers())
            signState = SignState.FULL;
        else if(getCurrentPlayers() == 0)
            signState = SignState.EMPTY;
        else
            signState = SignState.ONLINE;

        if(previousSignState != signState)
            Bukkit.getPluginManager().callEvent(new SignStateChangeEvent(this));
    }

    private void setOfflineServer() {
        // Only the move into OFFLINE fires an event; a sign already OFFLINE stays quiet on later
        // failed pings.
        if(signState == null || signState == SignState.ONLINE || signState == SignState.EMPTY || signState == SignState.FULL) {
            signState = SignState.OFFLINE;
            Bukkit.getPluginManager().callEvent(new SignStateChangeEvent(this));
        }
    }

    public SignState getSignState() {
        return signState;
    }

    public void setSignState(SignState signState) {
        this.signState = signState;
    }

    public org.bukkit.block.Sign getSign() {
        return sign;
    }

    public void setSign(org.bukkit.block.Sign sign) {
        this.sign = sign;
    }
}
