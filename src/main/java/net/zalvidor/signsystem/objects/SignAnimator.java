/*
 * Redraws every registered sign on a repeating task: signs in an online state show the server
 * name, player count and MOTD, while offline signs cycle through a fixed set of frames.
 * loadSignLayout fills the frames and must run before the task starts, startAnimation schedules
 * nextAnimation, and nextAnimation advances one shared frame index and redraws every sign.
 */
package net.zalvidor.signsystem.objects;

import java.util.ArrayList;
import java.util.List;

import net.zalvidor.signsystem.SignSystem;
import net.zalvidor.signsystem.enums.SignState;
import net.zalvidor.signsystem.events.SignStateChangeEvent;

import org.bukkit.Bukkit;

public class SignAnimator {

    private final List<String[]> signAnimationOnline;
    private final List<String[]> signAnimationOffline;

    public SignAnimator() {
        this.signAnimationOnline = new ArrayList<>();
        this.signAnimationOffline = new ArrayList<>();
    }

    public void setSign(BungeeSign bungeeSign) {
        // A sign never pinged has no state yet, so it is marked OFFLINE and announced before
        // drawing.
        if(bungeeSign.getSignState() == null) {
            bungeeSign.setSignState(SignState.OFFLINE);
            Bukkit.getPluginManager().callEvent(new SignStateChangeEvent(bungeeSign));
        }

        switch(bungeeSign.getSignState()) {
            case ONLINE:
            case FULL:
            case EMPTY:
                // If drawing fails, such as when the sign has no ping data, the sign drops to
                // OFFLINE and gets an offline frame on the next pass.
                try {
                    bungeeSign.getSign().setLine(0, "§8● §7Betreten §8●");
                    bungeeSign.getSign().setLine(1, "§a" + bungeeSign.getBungeeName());
                    bungeeSign.getSign().setLine(2, "§8§l" + bungeeSign.getCurrentPlayers() + " / " + bungeeSign.getMaxPlayers());
                    bungeeSign.getSign().setLine(3, bungeeSign.getMotd());
                    bungeeSign.getSign().update();
                } catch(Exception exception) {
                    bungeeSign.setSignState(SignState.OFFLINE);
                    Bukkit.getPluginManager().callEvent(new SignStateChangeEvent(bungeeSign));
                }
                break;
            case OFFLINE:
                // All offline signs read the same index, so they show the same frame at the same
                // time.
                String[] signDesign = signAnimationOffline.get(signAnimationNumberOffline);
                bungeeSign.getSign().setLine(0, signDesign[0]);
                bungeeSign.getSign().setLine(1, signDesign[1]);
                bungeeSign.getSign().setLine(2, signDesign[2]);
                bungeeSign.getSign().setLine(3, signDesign[3]);
                bungeeSign.getSign().update();
                break;
        }
    }

    public int signAnimationNumberOnline = 0;
    public int signAnimationNumberOffline = 0;

    public void nextAnimation() {
        // Wraps after the last frame: with six frames, index 5 goes back to 0.
        if(signAnimationNumberOffline == signAnimationOffline.size() - 1)
            signAnimationNumberOffline = 0;
        else
            signAnimationNumberOffline++;

        for(BungeeSign bungeeSign : SignSystem.getInstance().getBungeeSignList())
            setSign(bungeeSign);
    }

    public void loadSignLayout() {
        String[] offlineanimation1 = {"§8» §8«", "§cServer", "§cLaden", "§8» §8«"};
        String[] offlineanimation2 = {"§8» §c● §8«", "§cServer", "§cLaden", "§8» §c● §8«"};
        String[] offlineanimation3 = {"§8» §c● ● §8«", "§cServer", "§cLaden", "§8» §c● ● §8«"};
        String[] offlineanimation4 = {"§8» §c● ● ● §8«", "§cServer", "§cLaden", "§8» §c● ● ● §8«"};
        String[] offlineanimation5 = {"§8» §c● ● §8«", "§cServer", "§cLaden", "§8» §c● ● §8«"};
        String[] offlineanimation6 = {"§8» §c● §8«", "§cServer", "§cLaden", "§8» §c● §8«"};
        signAnimationOffline.add(offlineanimation1);
        signAnimationOffline.add(offlineanimation2);
        signAnimationOffline.add(offlineanimation3);
        signAnimationOffline.add(offlineanimation4);
        signAnimationOffline.add(offlineanimation5);
        signAnimationOffline.add(offlineanimation6);
    }

    public void startAnimation() {
        // Runs on the server thread after 10 ticks and again every 10 ticks, so the frame changes
        // twice a second.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(SignSystem.getInstance(), new Runnable() {
            @Override
            public void run() {
                nextAnimation();
            }
        }, 10, 10);
    }
}
