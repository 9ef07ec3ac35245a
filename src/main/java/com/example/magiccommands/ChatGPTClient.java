/*
 * Turns a player's request into server commands by calling a chat-completions API whose URL, key
 * and model come from the plugin config. getChatGPTResponse keeps one running conversation: a
 * request that is not a follow-up clears it and restarts from the command instructions, and each
 * reply is appended, so a follow-up carries the earlier turns. getChatGPTAnswer sends a lone user
 * turn and leaves that conversation untouched.
 */
package com.example.magiccommands;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import com.google.gson.*;

public class ChatGPTClient {

    private static final String COMMAND_INSTRUCTIONS = "Reply to the Minecraft player's request with server commands only, "
            + "one a line, without the slash. Write {placeholder} for coordinates or details that the request lacks. "
            + "End a line with \" xN\" to run it N times.";
    private static final Pattern MULTIPLY_SUFFIX = Pattern.compile("(.*?)(?: x(\\d+))?");

    private final MagicCommands plugin;
    public final String update121Doc;
    private final List<Map<String, String>> conversation = new ArrayList<>();

    public ChatGPTClient(MagicCommands plugin) {
        this.plugin = plugin;
        try (Scanner scanner = new Scanner(plugin.getResource("1_21_update.yml"), UTF_8)) {
            // With the start-of-input delimiter, next() returns the whole resource as one token;
            // an empty resource makes next() throw.
            update121Doc = scanner.useDelimiter("\\A").next();
        }
    }

    public String getChatGPTResponse(String prompt, boolean isFollowUp) throws IOException {
        if (!isFollowUp) {
            conversation.clear();
            conversation.add(message("system", COMMAND_INSTRUCTIONS));
        }
        conversation.add(message("user", prompt));
        // If complete throws, the user turn stays in the conversation with no reply after it.
        String response = complete(conversation);
        conversation.add(message("assistant", response));
        return response;
    }

    public String getChatGPTAnswer(String prompt) throws IOException {
        return complete(List.of(message("user", prompt)));
    }

    public String[] handleMultiplySuffix(String response) {
        List<String> commands = new ArrayList<>();
        for (String line : response.split("\n")) {
            Matcher matcher = MULTIPLY_SUFFIX.matcher(line.trim());
            matcher.matches();
            // No suffix means one run; "x0" and blank lines add nothing, and a count too large for
            // an int makes parseInt throw.
            for (int i = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)); i > 0 && !matcher.group(1).isEmpty(); i--) {
                commands.add(matcher.group(1));
            }
        }
        return commands.toArray(new String[0]);
    }

    public boolean isVersionAtLeast(String version) {
        String[] server = plugin.getServer().getBukkitVersion().split("-")[0].split("\\.");
        String[] wanted = version.split("\\.");
        for (int i = 0; i < wanted.length; i++) {
            // Parts compare as numbers and missing server parts count as 0: with server 1.21.1,
            // wanted 1.21.2 gives 0, 0, -1 and so false, while 1.9 gives 21 - 9 > 0 and so true.
            int difference = (i < server.length ? Integer.parseInt(server[i]) : 0) - Integer.parseInt(wanted[i]);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return true;
    }

    private static Map<String, String> message(String role, String content) {
        return Map.of("role", role, "content", content);
    }

    // setDoOutput makes it a POST; an error status makes getInputStream throw.
    private String complete(List<Map<String, String>> messages) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(plugin.getConfig().getString("api-url")).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + plugin.getConfig().getString("api-key"));
        connection.getOutputStream().write(new Gson().toJson(Map.of("model", plugin.getConfig().getString("model"), "messages", messages)).getBytes(UTF_8));
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString().trim();
        }
    }
}
