// Stand-in for the game's ranking service (gm-proxy.php) and for the program update server, which
// can't be reached from here. It is not the real service: it answers from a plain data file so that
// ScTicker's own code can run. Run: java stubs/GmProxyServer.java PORT DATAFILE [FILEDIR]
// ScTicker reaches it through its HTTP proxy setting (host localhost, port PORT); the update check
// through -Dprogram.update.url=http://localhost:PORT/<file in FILEDIR>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GmProxyServer {

    /** One line of the data file: nick;locationId;competitionId;levelId;timeMs;metres */
    record Entry(String nick, int locationId, int competitionId, int levelId, Integer time, Integer metres) {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dataFile = new File(args[1]);
        File fileDir = new File(args.length > 2 ? args[2] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("/gm-proxy.php")) {
                    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                    List<Entry> entries = readEntries(dataFile);
                    String xml = "GetRanking".equals(query.get("function")) ? ranking(entries, query) : profile(entries, query.get("nick"));
                    send(exchange, xml == null ? 404 : 200, xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
                } else {
                    File file = new File(fileDir, new File(path).getName());
                    send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, new byte[0]);
            }
        });
        server.start();
        System.out.println("GmProxyServer listening on 127.0.0.1:" + port);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static List<Entry> readEntries(File dataFile) throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split(";", -1);
            entries.add(new Entry(f[0].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                    Integer.parseInt(f[3].trim()), optionalInt(f, 4), optionalInt(f, 5)));
        }
        return entries;
    }

    private static Integer optionalInt(String[] fields, int index) {
        return fields.length > index && !fields[index].trim().isEmpty() ? Integer.valueOf(fields[index].trim()) : null;
    }

    /** The timed results of one competition and level, fastest first. */
    private static List<Entry> results(List<Entry> entries, int competitionId, int levelId) {
        List<Entry> results = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.competitionId() == competitionId && entry.levelId() == levelId && entry.time() != null) {
                results.add(entry);
            }
        }
        results.sort(Comparator.comparing(Entry::time));
        return results;
    }

    private static String ranking(List<Entry> entries, Map<String, String> query) {
        List<Entry> results = results(entries, Integer.parseInt(query.get("competitionId")), Integer.parseInt(query.get("levelId")));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int top = Integer.parseInt(query.getOrDefault("top", "10"));
        StringBuilder xml = new StringBuilder("<rankings>");
        for (int i = offset; i < Math.min(results.size(), offset + top); i++) {
            xml.append("<Ranking>").append(element("nick", results.get(i).nick())).append(element("position", i + 1))
                    .append(element("p1", results.get(i).time())).append("</Ranking>");
        }
        return xml.append("</rankings>").toString();
    }

    /** Null when the data file doesn't know the nick. */
    private static String profile(List<Entry> entries, String nick) {
        StringBuilder rankings = new StringBuilder();
        StringBuilder specifics = new StringBuilder();
        Entry first = null;
        for (Entry entry : entries) {
            if (!entry.nick().equalsIgnoreCase(nick)) {
                continue;
            }
            first = first == null ? entry : first;
            if (entry.time() != null) {
                int position = results(entries, entry.competitionId(), entry.levelId()).indexOf(entry) + 1;
                rankings.append("<Ranking>").append(element("competitionId", entry.competitionId()))
                        .append(element("isQualification", entry.competitionId() == 0)).append(element("levelId", entry.levelId()))
                        .append(element("position", position)).append(element("p1", entry.time())).append("</Ranking>");
            }
            if (entry.metres() != null) {
                specifics.append("<SpecificData>").append(element("competitionId", entry.competitionId()))
                        .append(element("specificId", 13)).append(element("value", entry.metres())).append("</SpecificData>");
            }
        }
        if (first == null) {
            return null;
        }
        return "<profile><playerDetails>" + element("nick", first.nick()) + element("locationId", first.locationId())
                + "</playerDetails><playerRankings>" + rankings + "</playerRankings><playerSpecifics>" + specifics
                + "</playerSpecifics></profile>";
    }

    private static String element(String name, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
