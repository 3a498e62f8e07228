/*
 * Downloads a text page and compares it with the plugin's version. If the version string appears
 * anywhere in the page, the console is told the plugin is current; otherwise the whole page is
 * printed as update information. Connect and read errors reach the caller as IOException.
 */
package net.zalvidor.signsystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.bukkit.Bukkit;

public class UpdateAnouncer {


    public void checkForUpdate(URL url) throws IOException {

        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            char[] data = new char[5000];
            // Reads chunks of up to 5000 chars until read returns -1 at end of stream, and appends
            // only the i chars that were actually filled.
            for (int i; (i = bufferedReader.read(data)) != -1;) {
                stringBuilder.append(data, 0, i);
            }
        } finally {
            IOUtils.closeQuietly(bufferedReader);
        }
        String updateLog = stringBuilder.toString();

        // This is a plain substring test, so version 1.2 also counts as found on a page that only
        // contains 1.23.
        if(updateLog.contains(SignSystem.getInstance().getDescription().getVersion())) {
            Bukkit.getConsoleSender().sendMessage(SignSystem.getInstance().getPrefix() + "§7Das §aSignSystem §7ist up to date§8.");
        } else {
            Bukkit.getConsoleSender().sendMessage(SignSystem.getInstance().getPrefix() + "§7Ein Update des §aSignSystemes§7 wurde gefunden!");
            Bukkit.getConsoleSender().sendMessage(SignSystem.getInstance().getPrefix() + "§7Informationen: §6" + updateLog);
            Bukkit.getConsoleSender().sendMessage(SignSystem.getInstance().getPrefix() + "§7Du kannst dir das §aPlugin §7erneut herunterladen und erhältst die neuste Version§8.");

        }
    }
}
