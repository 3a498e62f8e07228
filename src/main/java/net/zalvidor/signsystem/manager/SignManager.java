/*
 * Keeps the plugin's sign registry in signs.yml, where TotalSigns holds the count and sections
 * named 1 to TotalSigns each hold one sign's world, coordinates, address, port and name.
 * loadAllSigns registers every stored sign at startup, addSign appends a section and registers the
 * new sign at once, and removeSign unregisters a sign and closes the gap. Each method keeps the
 * file, the plugin's list and map, and the static location list in step.
 */
package net.zalvidor.signsystem.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalvidor.signsystem.SignSystem;
import net.zalvidor.signsystem.objects.BungeeSign;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

public class SignManager {

    private final File file;
    private final YamlConfiguration yamlConfiguration;

    public SignManager() {
        file = new File("plugins//SignSystem//signs.yml");
        this.yamlConfiguration = YamlConfiguration.loadConfiguration(file);
    }

    private static List<Location> bungeeSignLocations = new ArrayList<>();

    public void loadAllSigns() {
        // A first run writes a file holding only TotalSigns 0, so the count read below exists.
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch(IOException ignored) {
            }
            yamlConfiguration.set("TotalSigns", 0);
            try {
                yamlConfiguration.save(file);
            } catch(IOException ignored) {
            }

        }
        int totalSigns = yamlConfiguration.getInt("TotalSigns");
        if(totalSigns == 0) {
            SignSystem.getInstance().getLogger().info("Could not load BungeeSigns...");
            return;
        }
        // Sections are numbered from 1, so with TotalSigns 3 the loop reads sections 1, 2 and 3.
        for(int i = 1; i < totalSigns + 1; i++) {
            Location location = getLocation(i);
            String[] information = {yamlConfiguration.getString(i + ".IPAdress"), yamlConfiguration.getString(i + ".Port"), yamlConfiguration.getString(i + ".BungeeName")};
            BungeeSign bungeeSign = new BungeeSign(location, information[0], Integer.valueOf(information[1]), information[2]);
            // The block at each stored location must still be a sign, since the cast fails on any
            // other block state.
            org.bukkit.block.Sign sign = (org.bukkit.block.Sign) location.getBlock().getState();
            bungeeSign.setSign(sign);
            SignSystem.getInstance().getBungeeSignList().add(bungeeSign);
            SignSystem.getInstance().getBungeeSignMap().put(location, bungeeSign);
            bungeeSignLocations.add(location);
        }
    }

    /**
     * information holds the address, the port as decimal text and the name, in that order,
     * matching the file keys.
     */
    public void addSign(Location location, String[] information) {
        bungeeSignLocations.add(location);
        BungeeSign bungeeSign = new BungeeSign(location, information[0], Integer.valueOf(information[1]), information[2]);
        bungeeSign.setSign((org.bukkit.block.Sign) location.getBlock().getState());
        SignSystem.getInstance().getBungeeSignList().add(bungeeSign);
        SignSystem.getInstance().getBungeeSignMap().put(location, bungeeSign);
        // The count is raised first and its new value used as the section key, so with three signs
        // stored the new one goes to section 4.
        yamlConfiguration.set("TotalSigns", yamlConfiguration.getInt("TotalSigns") + 1);
        int totalSigns = yamlConfiguration.getInt("TotalSigns");
        yamlConfiguration.set(totalSigns + ".X", location.getX());
        yamlConfiguration.set(totalSigns + ".Y", location.getY());
        yamlConfiguration.set(totalSigns + ".Z", location.getZ());
        yamlConfiguration.set(totalSigns + ".WorldName", location.getWorld().getName());
        yamlConfiguration.set(totalSigns + ".IPAdress", information[0]);
        yamlConfiguration.set(totalSigns + ".Port", information[1]);
        yamlConfiguration.set(totalSigns + ".BungeeName", information[2]);
        try {
            yamlConfiguration.save(file);
        } catch(IOException ignored) {
        }
    }

    /**
     * Takes the sign out of the map, the list and signs.yml. The sections after it move down one,
     * so the file keeps sections 1 to TotalSigns.
     */
    public void removeSign(Location location) {
        bungeeSignLocations.remove(location);
        // The map's remove returns the BungeeSign stored for this location, which is then taken
        // out of the list too.
        SignSystem.getInstance().getBungeeSignList().remove(SignSystem.getInstance().getBungeeSignMap().remove(location));
        int totalSigns = yamlConfiguration.getInt("TotalSigns");
        boolean removed = false;
        // Until a match is found each section is only compared; after it, each section i is copied
        // to i-1. With TotalSigns 4 and a match at 2, section 3 goes to 2 and 4 to 3.
        for(int i = 1; i < totalSigns + 1; i++) {
            if(removed)
                yamlConfiguration.createSection(String.valueOf(i - 1), yamlConfiguration.getConfigurationSection(String.valueOf(i)).getValues(false));
            else
                removed = getLocation(i).equals(location);
        }
        if(!removed) return;
        // After the shift the last section repeats the one below it, so it is cleared and the
        // count lowered.
        yamlConfiguration.set(String.valueOf(totalSigns), null);
        yamlConfiguration.set("TotalSigns", totalSigns - 1);
        try {
            yamlConfiguration.save(file);
        } catch(IOException ignored) {
        }
    }

    /**
     * Coordinates are read as whole numbers, giving the block position compared in removeSign.
     */
    private Location getLocation(int i) {
        return new Location(Bukkit.getWorld(yamlConfiguration.getString(i + ".WorldName")), yamlConfiguration.getInt(i + ".X"), yamlConfiguration.getInt(i + ".Y"), yamlConfiguration.getInt(i + ".Z"));
    }
}
