/*
 * Removes registered signs in two steps. An admin first runs the command with removesign, which
 * arms them by adding them to a static list. Their next break of a sign block uses up that arming
 * and, if the location is a known sign, asks SignManager to remove it.
 */
package net.zalvidor.signsystem.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zalvidor.signsystem.SignSystem;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BungeeSignCommand implements CommandExecutor, Listener{

    /**
     * CopyOnWriteArrayList keeps duplicates, so running the command twice adds the player twice,
     * and after the first removal they stay armed for one more break.
     */
    private static final List<Player> breakList = new CopyOnWriteArrayList<Player>();
    //BungeeSign
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get no reply.
        if(!(sender instanceof Player)) return true;
        Player player = (Player) sender;
        if(!sender.hasPermission("signsystem.admin")) {
            player.performCommand("/");
            return true;
        }
        // Zero or several arguments show the usage line; a single argument other than removesign
        // falls through to return false.
        if(args.length != 1) {
            sender.sendMessage(SignSystem.getInstance().getPrefix() + "§e/BungeeSign RemoveSign");
            return true;
        } else {
            if(args[0].equalsIgnoreCase("removesign")) {
                player.sendMessage(SignSystem.getInstance().getPrefix() + "§7Zerstöre das §eSchild§7, welches du entfernen möchtest§8.");
                breakList.add(player);
                return true;
            }
        }
        // Returning false makes Bukkit print the command's usage text for an unknown argument.
        return false;
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event){
        if(!event.getPlayer().hasPermission("signsystem.admin")) return;
        if(event.getBlock().getType() != Material.SIGN && event.getBlock().getType() != Material.SIGN_POST && event.getBlock().getType() != Material.WALL_SIGN) return;
        if(breakList.contains(event.getPlayer())) {
            // The arming is used up even when the sign turns out to be unknown, so a failed
            // attempt needs the command again; the break event is left uncancelled, so the block
            // is destroyed either way.
            breakList.remove(event.getPlayer());

            if (!existsLocation(event.getBlock().getLocation())) {
                event.getPlayer().sendMessage(SignSystem.getInstance().getPrefix() + "§7Dieses §eBungeeSign §7konnte nicht gefunden werden. Vorgang abgebrochen§8.");
                return;
            }
            SignSystem.getInstance().getSignManager().removeSign(event.getBlock().getLocation());
            event.getPlayer().sendMessage(SignSystem.getInstance().getPrefix() + "§7Das §eBungeeSign §7wurde entfernt§8.");
        }
    }

    /**
     * Linear scan with Location.equals, which compares world, coordinates, yaw and pitch; a block
     * location has zero yaw and pitch, which matches the keys SignChangeListener stores.
     */
    public boolean existsLocation(Location location){
        for(Location signLocation : SignSystem.getInstance().getBungeeSignMap().keySet()){
            if(signLocation.equals(location)) return true;
        }
        return false;
    }
}
