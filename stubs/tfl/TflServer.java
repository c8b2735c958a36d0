// Stand-in for the TfL API (a server that cannot be had here): serves the two calls BusWatch
// makes, computed from stops.txt, lines.txt and the clock, with the JDK's own HTTP server.
//   GET /StopPoint?lat=..&lon=..&radius=..   the stops within radius metres of the point
//   GET /StopPoint/{naptanId}/Arrivals       the coming arrivals at that stop (next 30 minutes)
// Each line's vehicles leave its first stop every few minutes, counted from the epoch; a
// vehicle's id is its line and its departure's number, so it stays the same along the route.
// Run: java stubs/tfl/TflServer.java [port] [data folder]   (defaults: 8089, stubs/tfl)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads stops.txt and lines.txt once at start, then answers both calls from memory on the JDK's
 * HTTP server. Arrivals come from a fixed timetable on each line's headway, not from the live
 * vehicle predictions that TfL serves.
 */
public class TflServer {

    record Stop(String id, String name, String indicator, double lat, double lon, String compassPoint) {
    }

    record Line(String name, String destination, int every, List<String> stops, List<Integer> offsets) {
    }

    static final Map<String, Stop> STOPS = new LinkedHashMap<>();
    static final List<Line> LINES = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/tfl");
        for (String[] f : rows(data.resolve("stops.txt"))) {
            STOPS.put(f[0], new Stop(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4]),
                    f.length > 5 ? f[5] : ""));
        }
        for (String[] f : rows(data.resolve("lines.txt"))) {
            List<String> stops = new ArrayList<>();
            List<Integer> offsets = new ArrayList<>();
            int minutes = 0;
            for (String stop : f[3].trim().split("\\s+")) {
                String[] s = stop.split(":");
                minutes += Integer.parseInt(s[1]);
                stops.add(s[0]);
                offsets.add(minutes);
            }
            LINES.add(new Line(f[0], f[1], Integer.parseInt(f[2]), stops, offsets));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/StopPoint", TflServer::handle);
        server.start();
        System.out.println("TfL stand-in on http://127.0.0.1:" + port + ": " + STOPS.size() + " stops, "
                + LINES.size() + " lines");
    }

    static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return rows;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        if (path.equals("/StopPoint")) {
            // Any stopTypes parameter is ignored, so every stop within the radius is returned
            // whatever its kind, whereas TfL filters the search by the stopTypes it is given.
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            try {
                body = stopsNear(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                        Double.parseDouble(query.getOrDefault("radius", "200")));
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"message\": \"lat, lon and radius must be numbers\"}";
            }
        } else if (path.matches("/StopPoint/[^/]+/Arrivals")) {
            body = arrivals(path.split("/")[2], Instant.now());
        } else {
            status = 404;
            body = "{\"message\": \"no such resource\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static String stopsNear(double lat, double lon, double radius) {
        List<String> found = new ArrayList<>();
        for (Stop stop : STOPS.values()) {
            if (metres(lat, lon, stop.lat(), stop.lon()) <= radius) {
                List<String> lines = new ArrayList<>();
                for (Line line : LINES) {
                    if (line.stops().contains(stop.id())) {
                        lines.add("{\"name\": " + quote(line.name()) + "}");
                    }
                }
                String properties = stop.compassPoint().isEmpty() ? ""
                        : "{\"key\": \"CompassPoint\", \"value\": " + quote(stop.compassPoint()) + "}";
                // Only these fields are written, whereas TfL's stop points carry many more, such
                // as modes.
                found.add("{\"naptanId\": " + quote(stop.id()) + ", \"commonName\": " + quote(stop.name())
                        + ", \"indicator\": " + quote(stop.indicator()) + ", \"lat\": " + stop.lat()
                        + ", \"lon\": " + stop.lon() + ", \"lines\": [" + String.join(", ", lines)
                        + "], \"additionalProperties\": [" + properties + "]}");
            }
        }
        return "{\"stopPoints\": [" + String.join(",\n", found) + "]}";
    }

    /** The vehicles due at the stop in the next 30 minutes, soonest first; an unknown stop has none. */
    static String arrivals(String stopId, Instant now) {
        Stop stop = STOPS.get(stopId);
        TreeMap<Long, String> due = new TreeMap<>();
        long nowMinute = now.getEpochSecond() / 60;
        for (Line line : LINES) {
            int at = line.stops().indexOf(stopId);
            if (stop == null || at < 0) {
                continue;
            }
            long offset = line.offsets().get(at);
            // departures whose arrival here falls in [now, now + 30 min]
            for (long k = (nowMinute - offset) / line.every(); k * line.every() + offset <= nowMinute + 30; k++) {
                long arrival = (k * line.every() + offset) * 60;
                if (arrival >= now.getEpochSecond()) {
                    // Each arrival has only these five fields, whereas TfL's predictions also
                    // carry others such as timeToStation. The vehicleId is the line and departure
                    // number, not a vehicle's registration as TfL gives.
                    due.put(arrival * 1000 + due.size(), "{\"lineName\": " + quote(line.name())
                            + ", \"destinationName\": " + quote(line.destination())
                            + ", \"vehicleId\": " + quote(line.name() + "-" + (k % 10000))
                            + ", \"stationName\": " + quote(stop.name())
                            + ", \"expectedArrival\": " + quote(Instant.ofEpochSecond(arrival).toString()) + "}");
                }
            }
        }
        return "[" + String.join(",\n", due.values()) + "]";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
