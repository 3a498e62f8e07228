/*
 * Lists the four states a BungeeSign can report; SignChangeListener picks a block data value for
 * each.
 */
package net.zalvidor.signsystem.enums;

public enum SignState {

    ONLINE,
    OFFLINE,
    FULL,
    EMPTY
    ;
}
