/*
 * Turns a sign written by an admin into a registered BungeeSign, then restyles the block the sign
 * hangs on whenever its state changes. onSet validates the marker, address, port and server-name
 * lines, stores the sign in the shared map and through SignManager, and overwrites the text with
 * placeholder lines. onSignChangeState handles SignStateChangeEvent by scheduling a main-thread
 * task that sets the attached block from the sign's current state.
 */
package net.zalvidor.signsystem.listener;

import net.zalvidor.signsystem.SignSystem;
import net.zalvidor.signsystem.events.SignStateChangeEvent;
import net.zalvidor.signsystem.objects.BungeeSign;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.material.Sign;

public class SignChangeListener implements Listener{

    //BungeeSign Set

    @EventHandler
    public void onSet(SignChangeEvent event){
        if(!event.getPlayer().hasPermission("signsystem.admin")) return;
        // The marker match ignores case, so [bungeesign] also works; signs written by non-admins
        // are left untouched.
        if(!event.getLine(0).equalsIgnoreCase("[BungeeSign]")) return;
        // The lines are checked in order, so each attempt reports only the first empty line.
        if(event.getLine(1).equals("")){
            event.getPlayer().sendMessage(SignSystem.getInstance().getPrefix() + "§7Du musst in der zweiten Zeile eine §eIP Adresse§7 angeben§8.");
            return;
        }else if(event.getLine(2).equals("")){
            event.getPlayer().sendMessage(SignSystem.getInstance().getPrefix() + "§7Du musst in der dritten Zeile einen §ePort§7 angeben§8.");
            return;
        }else if(event.getLine(3).equals("")){
            event.getPlayer().sendMessage(SignSystem.getInstance().getPrefix() + "§7Du musst in der vierten Zeile den §eBungeeServer Namen§7 angeben§8.");
            return;
        }

        //Set BungeeSign
        String ipAdress = event.getLine(1);
        int port = 0;

        try {
            // Any int is accepted, so "-1" or "99999" pass; only non-numeric text such as "abc" or
            // numbers outside int range are rejected.
            port = Integer.parseInt(event.getLine(2));
        } catch (NumberFormatException exception) {
            event.getPlayer().sendMessage(SignSystem.getInstance().getPrefix() + "§7Als §ePort §7musst du eine §eZahl §7angeben§8.");
            return;
        }

        String bungeeName = event.getLine(3);

        // Built from integer block coordinates with zero yaw and pitch, so it equals the
        // Block.getLocation() that BungeeSignCommand looks up; put replaces any sign already
        // stored at this spot.
        Location location = new Location(event.getBlock().getWorld(), event.getBlock().getX(), event.getBlock().getY(), event.getBlock().getZ());
        BungeeSign bungeeSign = new BungeeSign(location, ipAdress, port, bungeeName);
        SignSystem.getInstance().getBungeeSignMap().put(location, bungeeSign);
        SignSystem.getInstance().getSignManager().addSign(location, new String[]{ipAdress, String.valueOf(port), bungeeName});

        // setLine on the event replaces the admin's typed text with these four lines before the
        // sign is saved.
        event.setLine(0, "§8§m-----------");
        event.setLine(1, "§cServer");
        event.setLine(2, "§cNeustarten!");
        event.setLine(3, "§8§m-----------");

    }

    @EventHandler
    public void onSignChangeState(SignStateChangeEvent event){
        BungeeSign bungeeSign = event.getBungeeSign();
        // The cast assumes the block still holds sign material data; the attached face leads to
        // the block a wall sign hangs on or a sign post stands on.
        Sign sign = (Sign) bungeeSign.getSign().getData();

        Block signBlock = bungeeSign.getSign().getBlock();
        final Block attachedBlock = signBlock.getRelative(sign.getAttachedFace());

        // Scheduled with no delay, so the block change runs on the main server thread at a later
        // tick, and the state is read when the task runs, not when the event was fired.
        Bukkit.getScheduler().scheduleSyncDelayedTask(SignSystem.getInstance(), new Runnable() {
            @Override
            public void run() {

                switch (bungeeSign.getSignState()){

                    case ONLINE:
                        attachedBlock.setType(Material.STAINED_CLAY);
                        // setType is immediately followed by a write of an id and data value;
                        // physics is applied only on that second write.
                        attachedBlock.setTypeIdAndData(159, (byte) 13, true);
                        break;
                    case OFFLINE:
                        attachedBlock.setType(Material.STAINED_CLAY);
                        attachedBlock.setTypeIdAndData(159, (byte) 14, true);
                        break;
                    case FULL:
                        attachedBlock.setType(Material.STAINED_CLAY);
                        attachedBlock.setTypeIdAndData(159, (byte) 1, true);
                        break;
                    case EMPTY:
                        attachedBlock.setType(Material.STAINED_CLAY);
                        attachedBlock.setTypeIdAndData(159, (byte) 5, true);
                        break;
                }

            }
        });
    }
}
