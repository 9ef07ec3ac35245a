// Stand-in for Bukkit's Player: the one player, Steve; what he is sent is printed.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    public String getName() {
        return "Steve";
    }

    public void sendMessage(String message) {
        System.out.println(message);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public static class Spigot {
        public void sendMessage(BaseComponent... components) {
            System.out.println(ComponentSerializer.toString(components));
        }
    }
}
