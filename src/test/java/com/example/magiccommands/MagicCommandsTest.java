package com.example.magiccommands;

import static org.junit.Assert.*;

import java.io.*;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.*;

import standin.OpenAiStandIn;

public class MagicCommandsTest {
    private static final Server SERVER = new Server();
    private static MagicCommands plugin;

    @BeforeClass
    public static void enable() throws Exception {
        OpenAiStandIn.main(new String[] {"18089"});
        // This loader hands back the same plugin.yml for any resource, naming a plain JavaPlugin
        // called WorldEdit with no commands, so MagicCommands has another plugin to find.
        SERVER.getPluginManager().load(new ClassLoader() {
            @Override
            public InputStream getResourceAsStream(String name) {
                return new ByteArrayInputStream("name: WorldEdit\nmain: org.bukkit.plugin.java.JavaPlugin".getBytes());
            }
        });
        // Loaded second, so WorldEdit is already registered when the enable loop below runs.
        plugin = (MagicCommands) SERVER.getPluginManager().load(MagicCommandsTest.class.getClassLoader());
        for (Plugin loaded : SERVER.getPluginManager().getPlugins()) {
            loaded.onEnable();
        }
        plugin.getConfig().set("api-url", "http://127.0.0.1:18089/v1/chat/completions");
    }

    private static String play(String lines) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        SERVER.play(new BufferedReader(new StringReader(lines)));
        System.setOut(console);
        return shown.toString();
    }

    @Test
    public void enableSavesTheOtherPlugins() {
        assertEquals("WorldEdit", new FileConfiguration(new File("plugins/MagicCommands/config.yml")).getString("installed-plugins"));
    }

    @Test
    public void magicRunsEachCommandItsNumberOfTimes() throws Exception {
        assertTrue(play("/magic\nsummon zombie x2\n").endsWith("Steve issued server command: /summon zombie\n".repeat(2)));
    }

    @Test
    public void magicSpellOffersAClickableCommand() throws Exception {
        assertTrue(play("/magicspell\ngive @p diamond\n").contains("{\"action\":\"suggest_command\",\"value\":\"/give @p diamond\"}"));
    }

    @Test
    public void magicQuestionShowsTheAnswer() throws Exception {
        assertTrue(play("/magicquestion\nWhat does a mace do?\n").endsWith("[MagicAnswer] §rWhat does a mace do?\n"));
    }

    @Test
    public void placeholderIsFilledByTheNextLine() throws Exception {
        assertTrue(play("/magic\nGo. /tp {placeholder}\n100 64 100\n").endsWith("Steve issued server command: /tp 100 64 100\n"));
    }

    @Test
    public void unreachableApiIsReported() throws Exception {
        String url = plugin.getConfig().getString("api-url");
        // Port 1 is expected to have no listener, so the request fails.
        plugin.getConfig().set("api-url", "http://127.0.0.1:1");
        String shown = play("/magic\nsummon zombie\n");
        // Restored before the assertion, so a failure here leaves the other tests with a working
        // URL.
        plugin.getConfig().set("api-url", url);
        assertTrue(shown.endsWith("Failed to communicate with the API.\n"));
    }

    @Test
    public void clientSplitsCommandsAndComparesVersionsNumberByNumber() {
        ChatGPTClient client = new ChatGPTClient(plugin);
        assertArrayEquals(new String[] {"time set day", "give @p tnt x", "weather clear", "weather clear"},
                client.handleMultiplySuffix(" time set day\n\ngive @p tnt x\nweather clear x2 \n"));
        // The stub server reports 1.21.1; "1.21" stops after two equal parts, so it counts as
        // reached.
        for (String older : new String[] {"1.20.6", "1.21", "1.21.1", "1.9"}) {
            assertTrue(client.isVersionAtLeast(older));
        }
        assertFalse(client.isVersionAtLeast("1.21.2"));
    }
}
