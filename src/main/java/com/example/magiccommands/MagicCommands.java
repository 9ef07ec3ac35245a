/*
 * Turns a player's chat messages into server commands, clickable spell suggestions or answers
 * through the client. Each of the three commands sets a per-player flag, and the player's next
 * chat message is cancelled, unflagged and sent to the client on an async task, with the installed
 * plugin list added to the prompt. Commands and messages that come back are scheduled onto the
 * main thread. A response containing {placeholder} is stored per player, and the player's next
 * unflagged chat message fills it in before the command is dispatched.
 */
package com.example.magiccommands;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class MagicCommands extends JavaPlugin implements Listener {

    private ChatGPTClient chatGPTClient;
    /**
     * Keyed by player, and only ever holding true: an entry means the player's next chat message
     * is a request, and onPlayerChat removes it when that message arrives.
     */
    private final Map<Player, Boolean> awaitingResponse = new ConcurrentHashMap<>();
    private final Map<Player, Boolean> awaitingSpell = new ConcurrentHashMap<>();
    /**
     * Holds a response that still contains {placeholder}. Its presence also makes the next /magic
     * or /magicspell request a follow-up, sent without the plugin list.
     */
    private final Map<Player, String> pendingRequests = new ConcurrentHashMap<>();
    private final Map<Player, Boolean> awaitingQuestion = new ConcurrentHashMap<>();
    /**
     * Filled once in onEnable and read by every prompt; it stays empty if no other plugin is
     * loaded.
     */
    private String installedPluginsList = "";

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists, so updateInstalledPlugins has a file to
        // update.
        saveDefaultConfig();
        chatGPTClient = new ChatGPTClient(this);
        getLogger().info(ChatColor.GREEN + "MagicCommands has been enabled");
        // Without this registration onPlayerChat never receives chat events and the flags are
        // never consumed.
        getServer().getPluginManager().registerEvents(this, this);

        // List installed plugins and store in the class-level variable
        updateInstalledPlugins();
    }

    /**
     * Builds a comma-separated list of loaded plugins, skipping this one, and stores it in the
     * field and under the installed-plugins config key. For example, A, MagicCommands and B become
     * "A, B, ", which is then trimmed to "A, B".
     */
    private void updateInstalledPlugins() {
        Plugin[] plugins = Bukkit.getPluginManager().getPlugins();
        StringBuilder pluginNames = new StringBuilder();
        for (Plugin plugin : plugins) {
            if (!plugin.getName().equalsIgnoreCase("MagicCommands")) {
                pluginNames.append(plugin.getName()).append(", ");
            }
        }
        // The guard keeps setLength from going negative when no other plugin was appended.
        if (pluginNames.length() > 0) {
            pluginNames.setLength(pluginNames.length() - 2); // Remove the last comma and space
        }
        installedPluginsList = pluginNames.toString();

        FileConfiguration config = getConfig();
        config.set("installed-plugins", installedPluginsList); // Update the configuration with installed plugins
        saveConfig();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Names are compared case-insensitively. Non-player senders get nothing, but the method
        // still returns true. An unknown name returns false so Bukkit shows the usage text.
        if (command.getName().equalsIgnoreCase("magic")) {
            if (sender instanceof Player player) {
                player.sendMessage(ChatColor.AQUA + "What do you want to do?");
                awaitingResponse.put(player, true);
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("magicquestion")) {
            if (sender instanceof Player player) {
                player.sendMessage(ChatColor.AQUA + "What is your question?");
                awaitingQuestion.put(player, true);
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("magicspell")) {
            if (sender instanceof Player player) {
                player.sendMessage(ChatColor.AQUA + "What spell do you want to cast?");
                awaitingSpell.put(player, true);
            }
            return true;
        }
        return false;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // The branches are checked in this order. If a player has several flags set, only the
        // first one is handled, and the others wait for later messages.
        if (awaitingResponse.getOrDefault(player, false)) {
            // Cancelling keeps the request out of public chat.
            event.setCancelled(true);
            String request = event.getMessage();
            // The flag is removed before the async task starts, so a second message is not taken
            // as another request.
            awaitingResponse.remove(player);

            player.sendMessage(ChatColor.YELLOW + "Processing your request...");

            // Run the command sending in a background task
            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    boolean isFollowUp = pendingRequests.containsKey(player);
                    // For a list "A, B" and the request "give diamonds", the prompt becomes
                    // "Installed plugins: A, B. give diamonds".
                    String prompt = isFollowUp ? request : "Installed plugins: " + installedPluginsList + ". " + request;
                    String response = chatGPTClient.getChatGPTResponse(prompt, isFollowUp);
                    if (!response.isEmpty()) {
                        getLogger().info("Received command: " + response);

                        // Check for placeholders
                        if (response.contains("{placeholder}")) {
                            // Store the pending request
                            pendingRequests.put(player, response);
                            // The stored response is completed by the pendingRequests branch at
                            // the end of onPlayerChat.
                            player.sendMessage(ChatColor.RED + "The command requires additional information. Please provide the coordinates or necessary details.");
                        } else {
                            // No placeholders, handle commands with a multiply suffix
                            pendingRequests.remove(player);
                            String[] splitCommands = chatGPTClient.handleMultiplySuffix(response);
                            for (String playerCommand : splitCommands) {
                                if (playerCommand.startsWith("/")) {
                                    // dispatchCommand takes the command without its leading slash.
                                    playerCommand = playerCommand.substring(1);
                                }
                                // The lambda needs an effectively final copy, because
                                // playerCommand is reassigned.
                                String finalPlayerCommand = playerCommand;
                                // Each command is dispatched as the player in its own main-thread
                                // task, so they run in the order they were scheduled.
                                getServer().getScheduler().runTask(this, () -> getServer().dispatchCommand(player, finalPlayerCommand));
                            }
                        }
                    } else {
                        player.sendMessage(ChatColor.RED + "The response did not contain a valid command. Please try again.");
                    }
                } catch (IOException e) {
                    player.sendMessage(ChatColor.RED + "Failed to communicate with the API.");
                    e.printStackTrace();
                }
            });
        } else if (awaitingSpell.getOrDefault(player, false)) {
            event.setCancelled(true);
            String request = event.getMessage();
            awaitingSpell.remove(player);

            player.sendMessage(ChatColor.YELLOW + "Preparing your spell...");

            // Run the command sending in a background task
            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    boolean isFollowUp = pendingRequests.containsKey(player);
                    String prompt = isFollowUp ? request : "Installed plugins: " + installedPluginsList + ". " + request;
                    String response = chatGPTClient.getChatGPTResponse(prompt, isFollowUp);
                    if (!response.isEmpty()) {
                        getLogger().info("Received spell command: " + response);

                        // Check for placeholders
                        if (response.contains("{placeholder}")) {
                            // Store the pending request
                            pendingRequests.put(player, response);
                            player.sendMessage(ChatColor.RED + "The command requires additional information. Please provide the coordinates or necessary details.");
                        } else {
                            // No placeholders, handle commands with a multiply suffix
                            pendingRequests.remove(player);
                            String[] splitCommands = chatGPTClient.handleMultiplySuffix(response);
                            for (String playerCommand : splitCommands) {
                                if (playerCommand.startsWith("/")) {
                                    playerCommand = playerCommand.substring(1);
                                }
                                // The spell path never runs the command. Instead it sends a
                                // clickable line for each command, and the player must send it
                                // themselves.
                                TextComponent message = new TextComponent(ChatColor.LIGHT_PURPLE + "Click here to cast your spell: ");
                                TextComponent commandComponent = new TextComponent(ChatColor.GOLD + "/" + playerCommand);
                                // SUGGEST_COMMAND puts the text into the player's chat box instead
                                // of running it.
                                commandComponent.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/" + playerCommand));
                                message.addExtra(commandComponent);
                                getServer().getScheduler().runTask(this, () -> player.spigot().sendMessage(message));
                            }
                        }
                    } else {
                        player.sendMessage(ChatColor.RED + "The response did not contain a valid command. Please try again.");
                    }
                } catch (IOException e) {
                    player.sendMessage(ChatColor.RED + "Failed to communicate with the API.");
                    e.printStackTrace();
                }
            });
        } else if (awaitingQuestion.getOrDefault(player, false)) {
            event.setCancelled(true);
            String question = event.getMessage();
            awaitingQuestion.remove(player);

            player.sendMessage(ChatColor.YELLOW + "Processing your question...");

            getServer().getScheduler().runTaskAsynchronously(this, () -> {
                try {
                    // Questions are never follow-ups, always carry the plugin list, and go through
                    // getChatGPTAnswer instead of getChatGPTResponse.
                    String prompt = "Assume the questions are about Minecraft unless it really seems like it's not. Installed plugins: " + installedPluginsList + ". " + question;

                    // The update text is appended only when the version check passes and the text
                    // is non-empty.
                    if (chatGPTClient.isVersionAtLeast("1.21") && !chatGPTClient.update121Doc.isEmpty()) {
                        prompt += "\n\n1_21_update.yml contains all new additions to 1.21:\n" + chatGPTClient.update121Doc;
                    }

                    String answer = chatGPTClient.getChatGPTAnswer(prompt);
                    if (!answer.isEmpty()) {
                        getLogger().info("Received answer: " + answer);
                        // The answer is sent from a main-thread task, with a blue prefix followed
                        // by a colour reset.
                        getServer().getScheduler().runTask(this, () -> player.sendMessage(ChatColor.BLUE + "[MagicAnswer] " + ChatColor.RESET + answer));
                    } else {
                        player.sendMessage(ChatColor.RED + "The response did not contain a valid answer. Please try again.");
                    }
                } catch (IOException e) {
                    player.sendMessage(ChatColor.RED + "Failed to communicate with the API.");
                    e.printStackTrace();
                }
            });
        } else if (pendingRequests.containsKey(player)) {
            event.setCancelled(true);
            String additionalInfo = event.getMessage();
            // remove returns the stored command and clears it, so each placeholder response is
            // filled only once.
            String pendingCommand = pendingRequests.remove(player);
            // Every occurrence is replaced with the same text. For example, "/tp {placeholder}"
            // with "100 64 200" becomes "/tp 100 64 200".
            String finalCommand = pendingCommand.replace("{placeholder}", additionalInfo);

            player.sendMessage(ChatColor.YELLOW + "Processing the final command...");

            // Handle commands with a multiply suffix
            String[] commands = chatGPTClient.handleMultiplySuffix(finalCommand);
            for (String command : commands) {
                // replaceFirst with "^/" strips at most one leading slash, the same as the
                // startsWith check in the request branch.
                getServer().getScheduler().runTask(this, () -> getServer().dispatchCommand(player, command.replaceFirst("^/", "")));
            }
        }
    }
}
