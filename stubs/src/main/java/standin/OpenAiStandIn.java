// Stand-in for OpenAI's chat completions API: echoes the request's last sentence.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.*;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;

public class OpenAiStandIn {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            JsonArray messages = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8))
                    .getAsJsonObject().getAsJsonArray("messages");
            String line = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString().split("\n")[0];
            String content = line.substring(line.lastIndexOf(". ") + 1).trim();
            byte[] reply = new Gson().toJson(Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", content)))))
                    .getBytes(UTF_8);
            // Always 200 whatever the model or key, where the real API rejects a bad key with an
            // error status.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
