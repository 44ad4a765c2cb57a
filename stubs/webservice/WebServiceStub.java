package webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's JSON web service (WCFPhone.svc and NewUserCenterService.svc), whose hosts
 * can't be had here. It answers the operations that the app POSTs, from the seed data in seed.json
 * beside it, keeps the questions and records that the app adds in memory, and serves the lawyers'
 * photos (one placeholder image). It listens on 127.0.0.1:80; a hosts file maps the service's host
 * names there.
 */
public class WebServiceStub {

    static final Path DIR = Path.of("stubs", "webservice");
    private static final Pattern FILTER = Pattern.compile("userId=(\\d+)(?: and lawyerId=(\\d+))?");

    private static HttpServer server;
    private static JsonObject data;

    /** Starts the stand-in once per JVM, with the seed data. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        data = JsonParser.parseString(Files.readString(DIR.resolve("seed.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", WebServiceStub::handle);
        server.start();
    }

    /** Stops the stand-in, as a service out of reach; start() starts it again with the seed data. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/photo/")) {
            body = Files.readAllBytes(DIR.resolve("photo.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement answer;
            synchronized (WebServiceStub.class) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), JsonParser.parseString(request).getAsJsonObject());
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonElement answer(String operation, JsonObject in) {
        switch (operation) {
            case "getQuestionKindList":
                return data.get("qKinds");
            case "getBeGoodList":
                return data.get("beGoods");
            case "getChildAreaList":
                return select("areas", a -> a.get("UpId").getAsInt() == in.get("upId").getAsInt());
            case "getFilterLawyers": {
                int areaId = in.get("areaId").getAsInt();
                int goodId = in.get("BegoodIds").getAsInt();
                return page(select("lawyers", l -> (areaId == 0 || inArea(l.get("AreaId").getAsInt(), areaId))
                        && (goodId == 0 || l.getAsJsonArray("BeGoodIds").contains(new JsonPrimitive(goodId)))), in);
            }
            case "getUserBase": {
                JsonObject lawyer = first("lawyers", in.get("userId").getAsInt());
                return lawyer == null ? JsonNull.INSTANCE : lawyer;
            }
            case "getUserInfo": {
                JsonObject user = first("users", in.get("userId").getAsInt());
                if (user == null) {
                    user = first("lawyers", in.get("userId").getAsInt());
                }
                if (user == null) {
                    return JsonNull.INSTANCE;
                }
                JsonObject info = new JsonObject();
                info.add("UserName", user.get("UserName"));
                return info;
            }
            case "getPageQuestionList": {
                Matcher m = FILTER.matcher(in.get("Filter").getAsString());
                if (!m.matches()) {
                    return null;
                }
                JsonArray questions = select("questions", q -> q.get("userId").getAsString().equals(m.group(1))
                        && (m.group(2) == null || q.get("LawyerId").getAsString().equals(m.group(2))));
                // newest first; asList() is a view of the selected rows
                questions.asList().sort(Comparator.comparingInt((JsonElement q) -> q.getAsJsonObject().get("Id").getAsInt()).reversed());
                return page(questions, in);
            }
            case "AddQuestion":
                return new JsonPrimitive(add("questions", parse(in, "Question")));
            case "AddQuestionWithRecord": {
                int id = add("questions", parse(in, "Question"));
                JsonObject record = parse(in, "QRecord");
                record.addProperty("QId", id);
                add("records", record);
                return new JsonPrimitive(id);
            }
            case "AddQuestionRecord":
                return new JsonPrimitive(add("records", parse(in, "QuestionRecord")));
            default:
                return null;
        }
    }

    /** Whether area lies in (or is) the area with id ancestor, following each area's UpId. */
    private static boolean inArea(int area, int ancestor) {
        while (area != 0) {
            if (area == ancestor) {
                return true;
            }
            area = first("areas", area).get("UpId").getAsInt();
        }
        return false;
    }

    private static JsonArray select(String table, Predicate<JsonObject> test) {
        JsonArray rows = new JsonArray();
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (test.test(row.getAsJsonObject())) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The row whose Id (or UserId) is id, or null. */
    private static JsonObject first(String table, int id) {
        JsonArray rows = select(table, r -> (r.has("Id") ? r.get("Id") : r.get("UserId")).getAsInt() == id);
        return rows.isEmpty() ? null : rows.get(0).getAsJsonObject();
    }

    /** Page cPage (from 1) of pSize rows. */
    private static JsonArray page(JsonArray rows, JsonObject in) {
        int size = in.get("pSize").getAsInt();
        int from = (in.get("cPage").getAsInt() - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = from; i >= 0 && i < rows.size() && i < from + size; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    /** The object that the request carries as JSON text under key. */
    private static JsonObject parse(JsonObject in, String key) {
        return JsonParser.parseString(in.get(key).getAsString()).getAsJsonObject();
    }

    /** Stores the row under a new Id, and returns that Id. */
    private static int add(String table, JsonObject row) {
        JsonArray rows = data.getAsJsonArray(table);
        int id = 1;
        for (JsonElement r : rows) {
            id = Math.max(id, r.getAsJsonObject().get("Id").getAsInt() + 1);
        }
        row.addProperty("Id", id);
        rows.add(row);
        return id;
    }
}
