package net.zalvidor.signsystem.listener;

import net.zalvidor.signsystem.SignSystem;
import net.zalvidor.signsystem.enums.SignState;
import net.zalvidor.signsystem.objects.BungeeSign;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

public class SignInteractListener implements Listener{

    //BungeeSign Connect

    @EventHandler
    public void onInteract(PlayerInteractEvent event){
        // Only a right click on a block has a clicked block to look up; every other action returns
        // before getClickedBlock is read.
        if(event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Signs are keyed by block location, so only the exact block of a registered sign matches.
        BungeeSign bungeeSign = SignSystem.getInstance().getBungeeSignMap().get(event.getClickedBlock().getLocation());
        // OFFLINE also stands for a running game, so nobody is sent there.
        if(bungeeSign == null || bungeeSign.getSignState() == SignState.OFFLINE) return;

        // Asks the BungeeCord proxy to move the player to the sign's server.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // The proxy reads the subchannel "Connect" first and the target server name second;
        // writeUTF gives each a two-byte length prefix.
        out.writeUTF("Connect");
        out.writeUTF(bungeeSign.getBungeeName());
        event.getPlayer().sendPluginMessage(SignSystem.getInstance(), "BungeeCord", out.toByteArray());
    }
}
