/*
 * Stand-in for the two web APIs that the app asks and that can't be reached here: the weather
 * service (/data/2.5/weather) and the geocoder (/geocoding/v1/address). It answers them on port 80
 * of this machine from the places in stubs/places.json; stubs/hosts points their host names here.
 * It is compiled for the tests and the start only, not into the app.
 */
package webapis;

import com.sun.net.httpserver.HttpExchange;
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
import java.time.Clock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiStandIn {
    private static final long DAY = 24 * 60 * 60;

    private final JSONArray places;
    private final Clock clock;
    private final HttpServer server;

    /** Serves stubs/places.json, taking the time of day from the clock. */
    public static WebApiStandIn start(Clock clock) throws IOException, JSONException {
        return new WebApiStandIn(Paths.get("stubs", "places.json"), clock);
    }

    public WebApiStandIn(Path placesFile, Clock clock) throws IOException, JSONException {
        this.places = new JSONArray(new String(Files.readAllBytes(placesFile), StandardCharsets.UTF_8));
        this.clock = clock;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        // No API key is checked, where the real weather service refuses a request without a valid
        // key with status 401.
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, true));
        server.createContext("/geocoding/v1/address", exchange -> answer(exchange, false));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean weather) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            body = (weather ? weather(query) : geocode(query)).toString();
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            // The body holds only message, where the real weather service also sends a cod field
            // with the status.
            body = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return value;
    }

    private static double number(Map<String, String> query, String name) {
        try {
            // Any number passes, even one out of range, while the real weather service refuses a
            // latitude outside -90 to 90 with status 400.
            return Double.parseDouble(required(query, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad parameter " + name);
        }
    }

    /** The places whose name is the location, as the geocoder lists them. */
    private JSONObject geocode(Map<String, String> query) throws JSONException {
        String location = required(query, "location").trim();
        JSONArray locations = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (place.getString("name").equalsIgnoreCase(location)) {
                JSONObject found = new JSONObject();
                JSONObject areas = place.getJSONObject("areas");
                for (Iterator<String> keys = areas.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    found.put(key, areas.getString(key));
                }
                found.put("latLng", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")));
                locations.put(found);
            }
        }
        JSONObject result = new JSONObject()
                .put("providedLocation", new JSONObject().put("location", location))
                .put("locations", locations);
        return new JSONObject().put("results", new JSONArray().put(result));
    }

    /** The current conditions of the place nearest to lat/lon, in the units asked for. */
    private JSONObject weather(Map<String, String> query) throws JSONException {
        double lat = number(query, "lat");
        double lon = number(query, "lon");
        JSONObject place = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject candidate = places.getJSONObject(i);
            double dLat = candidate.getDouble("lat") - lat;
            double dLon = (candidate.getDouble("lng") - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                place = candidate;
            }
        }
        JSONObject now = place.getJSONObject("now");
        double tempC = now.getDouble("tempC");
        double wind = now.getDouble("windMs");
        String units = query.getOrDefault("units", "standard");
        double temp;
        if (units.equals("metric")) {
            temp = tempC;
        } else if (units.equals("imperial")) {
            temp = tempC * 9 / 5 + 32;
            wind = wind * 3600 / 1609.344;
        } else {
            temp = tempC + 273.15;
        }

        // Sunrise at 6:00 and sunset at 18:00 local solar time, from the place's longitude.
        long nowSeconds = clock.millis() / 1000;
        long offset = Math.round(place.getDouble("lng") / 15 * 3600);
        long localMidnight = Math.floorDiv(nowSeconds + offset, DAY) * DAY - offset;
        long sunrise = localMidnight + DAY / 4;
        long sunset = localMidnight + 3 * DAY / 4;
        boolean day = nowSeconds >= sunrise && nowSeconds < sunset;

        JSONObject condition = new JSONObject()
                .put("description", now.getString("description"))
                .put("icon", now.getString("icon") + (day ? "d" : "n"));
        return new JSONObject()
                .put("coord", new JSONObject().put("lat", place.getDouble("lat")).put("lon", place.getDouble("lng")))
                .put("weather", new JSONArray().put(condition))
                .put("main", new JSONObject()
                        .put("temp", round2(temp))
                        .put("pressure", now.getDouble("pressure"))
                        .put("humidity", now.getInt("humidity")))
                .put("wind", new JSONObject().put("speed", round2(wind)))
                .put("sys", new JSONObject().put("sunrise", sunrise).put("sunset", sunset))
                .put("dt", nowSeconds)
                .put("name", place.getString("name"));
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
