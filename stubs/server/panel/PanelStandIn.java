/*
 * Serves a game-server panel's HTTP API from memory. The constructor loads users, servers, online
 * players, log and chat lines and an FTP address from a space-separated data file, and start binds
 * one handler for every path on the loopback address. handle reads each request body as
 * form-encoded pairs and writes the JSON envelope of success, errors and data that answer builds.
 * answer checks the signature as an HMAC-SHA256 hex digest, keyed by the named user's key, over
 * every other name and value joined in the order sent, then dispatches on the method parameter,
 * taking the server id from server_id or else id. answer is synchronized, so requests change the
 * shared user and server maps one at a time.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game-server control panel's HTTP API (2.0). The real panel commands game
 * servers on other machines and is not rebuilt here: this one keeps its users and servers in
 * memory, loaded from a data file (panel.txt beside it), checks each request's signature, answers
 * the methods the apps call and applies the changes they make. Tests start it in-process; alone:
 * java stubs/server/panel/PanelStandIn.java PORT [DATA_FILE]
 */
public class PanelStandIn implements HttpHandler {

    static class User {
        String id, name, key, role;
    }

    static class Server {
        String id, owner, memory, players, port, jarfile, name;
        boolean online, suspended;
        List<String> onlinePlayers = new ArrayList<>(), log = new ArrayList<>(), chat = new ArrayList<>();
    }

    static final List<String> SERVER_METHODS = Arrays.asList("getServerStatus", "getServer", "getServerLog",
            "getServerChat", "getServerBackupStatus", "updateServer", "deleteServer", "startServer",
            "restartServer", "stopServer", "suspendServer", "resumeServer", "sendConsoleCommand");

    final Map<String, User> users = new LinkedHashMap<>();
    final TreeMap<Integer, Server> servers = new TreeMap<>();
    String ftp = "localhost:21";

    public PanelStandIn(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split(" ", 3);
            if (f.length < 2 || f[0].startsWith("#")) {
                continue;
            }
            if (f[0].equals("user")) {
                String[] u = line.trim().split(" ");
                User user = new User();
                user.id = u[1];
                user.name = u[2];
                user.key = u[3];
                user.role = u[4];
                users.put(user.name, user);
            } else if (f[0].equals("server")) {
                String[] s = line.trim().split(" ", 8);
                Server server = new Server();
                server.id = s[1];
                server.owner = s[2];
                server.memory = s[3];
                server.players = s[4];
                server.port = s[5];
                server.jarfile = s[6];
                server.name = s[7];
                servers.put(Integer.valueOf(server.id), server);
            } else if (f[0].equals("players")) {
                server(f[1]).onlinePlayers.add(f[2]);
            } else if (f[0].equals("log")) {
                server(f[1]).log.add(time() + f[2]);
            } else if (f[0].equals("chat")) {
                server(f[1]).chat.add(time() + f[2]);
            } else if (f[0].equals("ftp")) {
                ftp = f[1];
            }
        }
    }

    /** Starts a stand-in on this machine's loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new PanelStandIn(data));
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/server/panel/panel.txt");
        HttpServer http = start(Integer.parseInt(args[0]), data);
        System.out.println("Panel stand-in at http://localhost:" + http.getAddress().getPort() + "/api.php");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = toJson(answer(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    synchronized Map<String, Object> answer(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        StringBuilder signed = new StringBuilder();
        String signature = "";
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            String name = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (name.equals("_MulticraftAPIKey")) {
                signature = value;
            } else {
                p.put(name, value);
                signed.append(name).append(value);
            }
        }
        User user = users.get(p.get("_MulticraftAPIUser"));
        if (user == null) {
            return error("Invalid API user");
        }
        if (!hmac(user.key, signed.toString()).equals(signature)) {
            return error("Invalid API key");
        }
        String method = String.valueOf(p.get("_MulticraftAPIMethod"));
        Server server = server(p.containsKey("server_id") ? p.get("server_id") : p.get("id"));
        Map<String, Object> data = new LinkedHashMap<>();
        switch (method) {
            case "getCurrentUser":
                data.put("User", map("id", user.id, "name", user.name, "global_role", user.role));
                return ok(data);
            case "getUserId":
                for (User u : users.values()) {
                    if (u.name.equals(p.get("name"))) {
                        return ok(map("id", u.id));
                    }
                }
                return error("User not found");
            case "listServers":
            case "listServersByOwner":
                Map<String, Object> list = new LinkedHashMap<>();
                for (Server s : servers.values()) {
                    if (method.equals("listServers") || s.owner.equals(p.get("user_id"))) {
                        list.put(s.id, s.name);
                    }
                }
                data.put("Servers", list);
                return ok(data);
            case "createServer":
                Server created = new Server();
                created.id = String.valueOf(servers.isEmpty() ? 1 : servers.lastKey() + 1);
                created.owner = user.id;
                created.name = p.getOrDefault("name", "");
                created.memory = "1024";
                created.players = Integer.parseInt(p.getOrDefault("players", "0")) > 0 ? p.get("players") : "20"; //0: the default
                created.port = String.valueOf(25564 + Integer.parseInt(created.id));
                created.jarfile = "minecraft_server.jar";
                servers.put(Integer.valueOf(created.id), created);
                return ok(map("id", created.id));
        }
        if (!SERVER_METHODS.contains(method)) {
            return error("No such API function");
        }
        if (server == null) {
            return error("Server not found");
        }
        switch (method) {
            case "getServerStatus":
                List<Object> players = new ArrayList<>();
                if (server.online && p.containsKey("player_list")) {
                    for (String name : server.onlinePlayers) {
                        players.add(map("name", name));
                    }
                }
                return ok(map("status", server.online ? "online" : "offline",
                        "onlinePlayers", server.online ? server.onlinePlayers.size() : 0,
                        "maxPlayers", Integer.valueOf(server.players), "players", players));
            case "getServer":
                data.put("Server", map("id", server.id, "name", server.name, "memory", server.memory,
                        "players", server.players, "port", server.port, "jarfile", server.jarfile,
                        "suspended", server.suspended ? "1" : "0"));
                return ok(data);
            case "getServerLog":
            case "getServerChat":
                List<Object> lines = new ArrayList<>();
                for (String line : method.equals("getServerLog") ? server.log : server.chat) {
                    lines.add(map("line", line));
                }
                return ok(lines);
            case "getServerBackupStatus":
                return ok(map("status", "none", "ftp", ftp));
            case "updateServer":
                String field = unquote(p.get("field")), value = unquote(p.get("value"));
                if (field.equals("name")) {
                    server.name = value;
                } else if (field.equals("memory")) {
                    server.memory = value;
                } else if (field.equals("players")) {
                    server.players = value;
                } else if (field.equals("port")) {
                    server.port = value;
                } else if (field.equals("jarfile")) {
                    server.jarfile = value;
                } else {
                    return error("Unknown field: " + field);
                }
                return ok(data);
            case "deleteServer":
                servers.remove(Integer.valueOf(server.id));
                return ok(data);
            case "startServer":
            case "restartServer":
                if (server.suspended) {
                    return error("Server suspended");
                }
                server.online = true;
                server.log.add(time() + "[INFO] Server " + (method.equals("startServer") ? "started" : "restarted"));
                return ok(data);
            case "stopServer":
            case "suspendServer":
                server.online = false;
                server.suspended |= method.equals("suspendServer");
                server.log.add(time() + "[INFO] Server stopped");
                return ok(data);
            case "resumeServer":
                server.suspended = false;
                return ok(data);
            case "sendConsoleCommand":
                String command = p.getOrDefault("command", "");
                server.log.add(time() + "[INFO] Console: " + html(command));
                if (command.startsWith("say ")) {
                    server.chat.add(time() + "&lt;Server&gt; " + html(command.substring(4)));
                }
                return ok(data);
        }
        return error("No such API function");
    }

    Server server(String id) {
        try {
            return servers.get(Integer.valueOf(id));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static String unquote(String value) {
        return value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'") ? value.substring(1, value.length() - 1) : String.valueOf(value);
    }

    //The panel's log and chat lines are HTML
    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String time() {
        return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm "));
    }

    static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> ok(Object data) {
        return map("success", true, "errors", new ArrayList<>(), "data", data);
    }

    static Map<String, Object> error(String message) {
        return map("success", false, "errors", Arrays.asList(message), "data", new ArrayList<>());
    }

    static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.append(json.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return json.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder json = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                json.append(json.length() > 1 ? "," : "").append(toJson(item));
            }
            return json.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder json = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return json.append('"').toString();
        }
        return String.valueOf(value);
    }
}
