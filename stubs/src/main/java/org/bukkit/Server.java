// Stand-in for a Spigot server, played from the console.
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.Arrays;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();

    public Server() {
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        for (File jar : new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"))) {
            server.pluginManager.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        for (Plugin plugin : server.pluginManager.getPlugins()) {
            plugin.onEnable();
        }
        server.play(new BufferedReader(new InputStreamReader(System.in)));
    }

    public void play(BufferedReader console) throws Exception {
        Player player = new Player();
        for (String line; (line = console.readLine()) != null; ) {
            if (line.startsWith("/")) {
                dispatchCommand(player, line.substring(1));
                continue;
            }
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, line);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                System.out.println("<Steve> " + line);
            }
        }
    }

    public String getBukkitVersion() {
        // Fixed, where a real server reports the version it runs.
        return "1.21.1-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return new BukkitScheduler();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Plugin owner = pluginManager.getCommandOwner(words[0]);
        // Unowned commands are only printed as issued; a real server runs its own, such as summon,
        // and reports unknown ones.
        if (owner == null) {
            System.out.println(sender.getName() + " issued server command: /" + commandLine);
            return true;
        }
        return owner.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
