/*
 * Custom Bukkit event that carries the BungeeSign whose state changed; SignChangeListener handles
 * it by restyling the block behind the sign.
 */
package net.zalvidor.signsystem.events;

import net.zalvidor.signsystem.objects.BungeeSign;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SignStateChangeEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private BungeeSign bungeeSign;

    public SignStateChangeEvent(BungeeSign bungeeSign) {
        this.bungeeSign = bungeeSign;
    }

    public BungeeSign getBungeeSign() {
        return bungeeSign;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit finds this static method by reflection when registering listeners, and getHandlers
     * returns the same shared list.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
