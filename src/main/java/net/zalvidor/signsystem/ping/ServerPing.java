package net.zalvidor.signsystem.ping;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.zalvidor.signsystem.SignSystem;
import net.zalvidor.signsystem.objects.BungeeSign;

import org.bukkit.Bukkit;

/**
 * Asks the servers of the signs for their status with the legacy server list ping: the single
 * byte 0xFE, answered by 0xFF, a length in chars and "motd§online§max" in UTF-16BE.
 */
public class ServerPing {

    /**
     * Returns motd, current players and max players in that order, or null when the server
     * cannot be reached or its answer cannot be read.
     */
    public String[] ping(BungeeSign bungeeSign) {
        try (Socket socket = new Socket()) {
            // Connecting and every later read give up after 1500 ms, so a dead or silent server
            // yields null instead of blocking the timer thread.
            socket.connect(new InetSocketAddress(bungeeSign.getIpAdress(), bungeeSign.getPort()), 1500);
            socket.setSoTimeout(1500);
            socket.getOutputStream().write(0xFE);
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
            if(dataInputStream.read() != 0xFF) return null;
            // The length counts chars, not bytes. readShort is signed, so a negative length throws
            // and ends in null.
            char[] answer = new char[dataInputStream.readShort()];
            for(int i = 0; i < answer.length; i++)
                answer[i] = dataInputStream.readChar();
            String status = new String(answer);
            // The player counts are the last two fields, so a motd may hold § itself.
            int max = status.lastIndexOf('§');
            // "Lobby§3§10" gives max 7 and online 5, so the result is "Lobby", "3", "10". With
            // fewer than two § the index is -1, substring throws and the result is null.
            int online = status.lastIndexOf('§', max - 1);
            return new String[]{status.substring(0, online), status.substring(online + 1, max), status.substring(max + 1)};
        } catch(Exception exception) {
            // Any failure, including a malformed answer, becomes null.
            return null;
        }
    }

    public void startTimer() {
        // This runs off the main thread because each ping can block for seconds. It first runs
        // after 20 ticks and then every 20 ticks.
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(SignSystem.getInstance(), new Runnable() {
            @Override
            public void run() {
                for(BungeeSign bungeeSign : SignSystem.getInstance().getBungeeSignList())
                    bungeeSign.updateSign();
            }
        }, 20, 20);
    }
}
