// Replacement for the dealer's API server, used by runs and tests: answers the app's calls from in-memory state seeded from dealer-data.json.
package dealerapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DealerApiServer {

    /** An account; the JSON the app gets leaves out password, beacon and idDefaultCar. */
    public static class User {
        public Long idUser;
        public Long idLocation;
        public String login;
        public String password;
        public String firstName;
        public String lastName;
        public String phone;
        public int beacon;
        public Long idDefaultCar;
    }

    /** A user's car; the VIN register holds the same fields without the ids. */
    public static class Car {
        public Long idUserCar;
        public Long idUser;
        public String name;
        public String year;
        public String engine;
        public String VIN;
        public String ocDate;
        public String inspectionDate;
    }

    public static class HistoryType {
        public int idCarHistoryType;
        public String name;
    }

    public static class Attachment {
        public String name;
        public String src;
    }

    public static class History {
        public Long idCarHistory;
        public Long idUser;
        public Long idUserCar;
        public String title;
        public String additional;
        public List<HistoryType> historyTypesArray = new ArrayList<>();
        public List<Attachment> attachments = new ArrayList<>();
        public String created_at;
    }

    /** A customer request: kind service, accessories, repurchase, finance, promotion or testdrive. */
    public static class Booking {
        public String kind;
        public Long idUser;
        public Map<String, String> fields = new LinkedHashMap<>();
        public String created_at;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String DATE = "yyyy-MM-dd";
    private static final String HOUR = "yyyy-MM-dd HH:mm";
    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";

    private final JsonObject data;
    private final List<User> users;
    private final List<Car> cars;
    private final List<History> history;
    private final List<HistoryType> historyTypes;
    private final List<Car> vinRegister;
    private final List<Booking> bookings = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> unavailable = new HashSet<>();
    private final Map<String, String> addedErrors = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final byte[] placeholder;
    private final HttpServer http;
    private long lastUserId;
    private long lastCarId;
    private long lastHistoryId;

    public static DealerApiServer start() throws IOException {
        DealerApiServer server = new DealerApiServer();
        server.http.start();
        return server;
    }

    /** Forgets what the calls stored: back to the state of the data file. */
    public synchronized void reset() {
        users.clear();
        users.addAll(seed("users", new TypeToken<List<User>>() {}));
        cars.clear();
        cars.addAll(seed("cars", new TypeToken<List<Car>>() {}));
        history.clear();
        history.addAll(seed("history", new TypeToken<List<History>>() {}));
        bookings.clear();
        uploads.clear();
        unavailable.clear();
        addedErrors.clear();
        lastUserId = maxId(users, u -> u.idUser);
        lastCarId = maxId(cars, x -> x.idUserCar);
        lastHistoryId = maxId(history, h -> h.idCarHistory);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<User> getUsers() {
        return Collections.unmodifiableList(new ArrayList<>(users));
    }

    public synchronized List<Car> getCars() {
        return Collections.unmodifiableList(new ArrayList<>(cars));
    }

    public synchronized List<History> getHistory() {
        return Collections.unmodifiableList(new ArrayList<>(history));
    }

    public synchronized List<Booking> getBookings() {
        return Collections.unmodifiableList(new ArrayList<>(bookings));
    }

    /** Until reset(), answers this path with HTTP 503, as a server that is down. */
    public synchronized void makeUnavailable(String path) {
        unavailable.add(path);
    }

    /**
     * Until reset(), answers this path with HTTP 200 and its usual body, but with this message in
     * "errors", as a server that takes a request and reports a problem with it.
     */
    public synchronized void addError(String path, String message) {
        addedErrors.put(path, message);
    }

    private DealerApiServer() throws IOException {
        InputStream in = DealerApiServer.class.getResourceAsStream("/dealer-data.json");
        if (in == null) {
            throw new FileNotFoundException("dealer-data.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, JsonObject.class);
        }
        users = new ArrayList<>();
        cars = new ArrayList<>();
        history = new ArrayList<>();
        historyTypes = seed("historyTypes", new TypeToken<List<HistoryType>>() {});
        vinRegister = seed("vinRegister", new TypeToken<List<Car>>() {});
        reset();
        placeholder = placeholderPng();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    private <T> List<T> seed(String key, TypeToken<List<T>> type) {
        List<T> list = GSON.fromJson(data.get(key), type.getType());
        return list == null ? new ArrayList<T>() : new ArrayList<>(list);
    }

    // ---- routing ----

    private interface Handler {
        Object handle(Call call) throws Refused;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void routes() {
        on("POST", "/api/auth/register", this::authRegister);
        on("POST", "/api/auth/login", this::authLogin);
        on("POST", "/api/auth/reset", this::authReset);
        on("POST", "/api/auth/update", this::authUpdate);
        on("GET", "/api/auth/car/(\\d+)", this::defaultCar);
        on("POST", "/api/auth/car", this::setDefaultCar);
        on("POST", "/api/check/([^/]+)/(\\d+)", this::checkVin);
        on("POST", "/api/settings/car/create", this::carCreate);
        on("POST", "/api/settings/car/update", this::carUpdate);
        on("POST", "/api/settings/car/delete", this::carDelete);
        on("GET", "/api/history/types", c -> historyTypes);
        on("GET", "/api/history/(\\d+)/(\\d+)", this::historyList);
        on("POST", "/api/history/create", c -> historySave(c, null));
        on("POST", "/api/history/update/(\\d+)", c -> historySave(c, c.pathId(1)));
        on("POST", "/api/history/delete/(\\d+)", this::historyDelete);
        on("GET", "/api/salon/catalog", c -> ok("cars", data.get("catalog")));
        on("GET", "/api/salon/otomoto", c -> ok("cars", data.get("available")));
        on("GET", "/api/used", c -> ok("cars", data.get("used")));
        on("GET", "/api/used/info", c -> moduleInfo("used", null, true));
        on("GET", "/api/service/info", c -> moduleInfo("service", c.id("idLocation"), true));
        on("GET", "/api/accessories/info", c -> moduleInfo("accessories", c.id("idLocation"), true));
        on("GET", "/api/finance/info", c -> moduleInfo("finance", c.id("idLocation"), true));
        on("GET", "/api/b2b/info", c -> moduleInfo("b2b", null, true));
        on("GET", "/api/repurchase/info", c -> moduleInfo("repurchase", null, false));
        on("GET", "/api/entertainment/info", c -> moduleInfo("entertainment", null, false));
        on("GET", "/api/promotions/(\\d+)", c -> ok("promotions", select("promotions", "idCategory", c.pathId(1))));
        on("GET", "/api/finance/products", c -> ok("products", data.get("products")));
        on("GET", "/api/terms", c -> ok("content", data.get("terms")));
        on("GET", "/api/mobileguarantee", c -> ok("text", data.get("guarantee")));
        on("GET", "/api/locations", c -> ok("locations", data.get("locations")));
        on("GET", "/api/notifications", c -> ok("notifications", data.get("notifications")));
        on("GET", "/api/beacon/(\\d+)", c -> ok("notifications", select("notifications", "major", c.pathId(1))));
        on("GET", "/api/testdrive/date/(\\d+)/(\\d+)/([^/]+)", this::testDriveHours);
        on("POST", "/api/testdrive/booking", this::testDriveBooking);
        on("POST", "/api/service/booking", this::serviceBooking);
        on("POST", "/api/accessories/booking", this::accessoriesBooking);
        on("POST", "/api/repurchase/booking", this::repurchaseBooking);
        on("POST", "/api/finance/booking", this::financeBooking);
        on("POST", "/api/promotions/booking", this::promotionBooking);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            boolean down;
            synchronized (this) {
                down = unavailable.contains(path);
            }
            if (down) {
                sendJson(exchange, 503, errors("Serwis chwilowo niedostępny."));
                return;
            }
            if (method.equals("GET") && path.startsWith("/img/")) {
                send(exchange, 200, "image/png", placeholder);
                return;
            }
            if (method.equals("GET") && path.startsWith("/history/")) {
                String name = path.substring("/history/".length());
                byte[] file;
                synchronized (this) {
                    file = uploads.get(name);
                }
                if (file == null) {
                    sendJson(exchange, 404, errors("Nie znaleziono pliku."));
                } else {
                    String type = URLConnection.guessContentTypeFromName(name);
                    send(exchange, 200, type != null ? type : "application/octet-stream", file);
                }
                return;
            }
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    Call call = new Call(exchange, matcher);
                    Object answer;
                    try {
                        synchronized (this) {
                            answer = route.handler.handle(call);
                            if (addedErrors.containsKey(path)) {
                                JsonObject withErrors = GSON.toJsonTree(answer).getAsJsonObject();
                                JsonArray errors = new JsonArray();
                                errors.add(addedErrors.get(path));
                                withErrors.add("errors", errors);
                                answer = withErrors;
                            }
                        }
                    } catch (Refused refused) {
                        sendJson(exchange, 400, errors(refused.getMessage()));
                        return;
                    }
                    sendJson(exchange, 200, answer);
                    return;
                }
            }
            sendJson(exchange, 404, errors("Nie znaleziono."));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, errors("Błąd serwera."));
        } finally {
            exchange.close();
        }
    }

    private static void sendJson(HttpExchange exchange, int code, Object answer) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errors", new ArrayList<String>());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return answer;
    }

    private static Map<String, Object> errors(String message) {
        return Collections.<String, Object>singletonMap("errors", Collections.singletonList(message));
    }

    /** A refused request: answered with HTTP 400 and its message in "errors". */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    private static void check(boolean condition, String message) throws Refused {
        if (!condition) {
            throw new Refused(message);
        }
    }

    // ---- request parameters: query, url-encoded form and multipart parts ----

    private static final class Upload {
        final String filename;
        final byte[] content;

        Upload(String filename, byte[] content) {
            this.filename = filename;
            this.content = content;
        }
    }

    private static final class Call {
        final Matcher path;
        final Map<String, List<String>> fields = new HashMap<>();
        final List<Upload> files = new ArrayList<>();

        Call(HttpExchange exchange, Matcher path) throws IOException {
            this.path = path;
            addPairs(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                addPairs(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                addParts(body, type);
            }
        }

        private void add(String name, String value) {
            if (!fields.containsKey(name)) {
                fields.put(name, new ArrayList<String>());
            }
            fields.get(name).add(value);
        }

        private void addPairs(String text) throws IOException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private void addParts(byte[] body, String type) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!b.find()) {
                return;
            }
            byte[] first = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, first, 0);
            while (pos >= 0) {
                int start = pos + first.length;
                if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                    return;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0) {
                    return;
                }
                int end = indexOf(body, next, headersEnd + 4);
                if (end < 0) {
                    return;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (filename != null) {
                    files.add(new Upload(filename, content));
                } else if (name != null) {
                    add(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = end + 2;
            }
        }

        private static String attribute(String headers, String name) {
            Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        /** The trimmed value, or null when the field is missing. */
        String text(String name) {
            List<String> values = fields.get(name);
            return values == null ? null : values.get(0).trim();
        }

        /** The trimmed value, or null when the field is missing or empty. */
        String given(String name) {
            String value = text(name);
            return value == null || value.isEmpty() ? null : value;
        }

        String required(String name, String message) throws Refused {
            String value = given(name);
            check(value != null, message);
            return value;
        }

        List<String> all(String name) {
            List<String> values = fields.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        /** A numeric id; missing, empty and "null" give null. */
        Long id(String name) throws Refused {
            String value = given(name);
            if (value == null || value.equals("null")) {
                return null;
            }
            try {
                return Long.valueOf(value);
            } catch (NumberFormatException e) {
                throw new Refused("Nieprawidłowa wartość pola " + name + ".");
            }
        }

        Long pathId(int group) {
            return Long.valueOf(path.group(group));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] placeholderPng() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, 0xCCCCCC);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- look-ups ----

    /** The highest seeded id; new ids count on from it and are never reused. */
    private static <T> long maxId(List<T> list, Function<T, Long> id) {
        long max = 0;
        for (T item : list) {
            max = Math.max(max, id.apply(item));
        }
        return max;
    }

    private static String now() {
        return new SimpleDateFormat(STAMP).format(new Date());
    }

    /** The dated text in the given format, or null when it is not one. */
    private static Date parse(String format, String text) {
        SimpleDateFormat parser = new SimpleDateFormat(format);
        parser.setLenient(false);
        try {
            return text == null ? null : parser.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The entries of a data list whose field equals the value. */
    private JsonArray select(String list, String field, long value) {
        JsonArray found = new JsonArray();
        for (JsonElement item : data.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(field).getAsLong() == value) {
                found.add(item);
            }
        }
        return found;
    }

    private JsonObject location(Long idLocation) {
        JsonArray found = idLocation == null ? new JsonArray() : select("locations", "idLocation", idLocation);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private JsonArray consultants(String module, Long idLocation) {
        JsonArray found = new JsonArray();
        for (JsonElement item : data.getAsJsonArray("consultants")) {
            JsonObject consultant = item.getAsJsonObject();
            if (consultant.get("module").getAsString().equals(module)
                    && (idLocation == null || consultant.get("idLocation").getAsLong() == idLocation)) {
                found.add(consultant);
            }
        }
        return found;
    }

    private User user(Long idUser) throws Refused {
        for (User user : users) {
            if (user.idUser.equals(idUser)) {
                return user;
            }
        }
        throw new Refused("Nie znaleziono użytkownika.");
    }

    private User userByLogin(String login) {
        for (User user : users) {
            if (user.login.equalsIgnoreCase(login == null ? "" : login.trim())) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> userView(User user) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("idUser", user.idUser);
        view.put("idLocation", user.idLocation);
        view.put("login", user.login);
        view.put("firstName", user.firstName);
        view.put("lastName", user.lastName);
        view.put("phone", user.phone);
        return view;
    }

    private List<Car> carsOf(User user) {
        List<Car> found = new ArrayList<>();
        for (Car car : cars) {
            if (car.idUser.equals(user.idUser)) {
                found.add(car);
            }
        }
        return found;
    }

    private Car ownCar(User user, Long idCar) throws Refused {
        for (Car car : carsOf(user)) {
            if (car.idUserCar.equals(idCar)) {
                return car;
            }
        }
        throw new Refused("Nie znaleziono samochodu.");
    }

    private Car carByVin(User user, String vin) {
        for (Car car : carsOf(user)) {
            if (car.VIN != null && car.VIN.equalsIgnoreCase(vin)) {
                return car;
            }
        }
        return null;
    }

    private History ownHistory(User user, Long idCarHistory) throws Refused {
        for (History entry : history) {
            if (entry.idCarHistory.equals(idCarHistory) && entry.idUser.equals(user.idUser)) {
                return entry;
            }
        }
        throw new Refused("Nie znaleziono wpisu historii.");
    }

    private static String date(Call call, String name) throws Refused {
        String value = call.given(name);
        check(value == null || parse(DATE, value) != null, "Nieprawidłowa data (rrrr-mm-dd): " + value);
        return value;
    }

    // ---- auth ----

    private Object authRegister(Call c) throws Refused {
        User user = new User();
        user.firstName = c.required("firstName", "Podaj imię.");
        user.lastName = c.required("lastName", "Podaj nazwisko.");
        user.login = c.required("login", "Podaj adres e-mail.");
        user.password = c.required("password", "Podaj hasło.");
        user.phone = c.required("phone", "Podaj numer telefonu.");
        user.idLocation = c.id("idLocation");
        Long beacon = c.id("beacon");
        check(userByLogin(user.login) == null, "Użytkownik o podanym adresie e-mail już istnieje.");
        check(user.password.length() >= 6, "Hasło musi mieć co najmniej 6 znaków.");
        check(location(user.idLocation) != null, "Wybierz lokalizację.");
        user.beacon = beacon == null ? 0 : beacon.intValue();
        user.idUser = ++lastUserId;
        users.add(user);
        return ok("user", userView(user));
    }

    private Object authLogin(Call c) throws Refused {
        User user = userByLogin(c.text("login"));
        check(user != null && user.password.equals(c.text("password")), "Nieprawidłowy login lub hasło.");
        JsonArray consultants = consultants("salon", user.idLocation);
        return ok("user", userView(user), "cars", carsOf(user),
                "consultant", consultants.size() > 0 ? consultants.get(0) : null);
    }

    /** Checks the login; sending the reset e-mail is the part this replacement leaves out. */
    private Object authReset(Call c) throws Refused {
        String login = c.required("login", "Podaj adres e-mail.");
        check(userByLogin(login) != null, "Nie znaleziono użytkownika o podanym adresie e-mail.");
        return ok();
    }

    private Object authUpdate(Call c) throws Refused {
        User user = user(c.id("idUser"));
        check(user.password.equals(c.text("password")), "Podane hasło jest nieprawidłowe.");
        String newPassword = c.given("newPassword");
        if (newPassword != null) {
            check(newPassword.equals(c.text("newPasswordR")), "Nowe hasła nie są takie same.");
            check(newPassword.length() >= 6, "Nowe hasło musi mieć co najmniej 6 znaków.");
        }
        String login = c.given("login");
        check(login == null || userByLogin(login) == null || userByLogin(login) == user,
                "Użytkownik o podanym adresie e-mail już istnieje.");
        Long idLocation = c.id("idLocation");
        check(idLocation == null || location(idLocation) != null, "Nie znaleziono lokalizacji.");

        if (newPassword != null) {
            user.password = newPassword;
        }
        if (login != null) {
            user.login = login;
        }
        if (idLocation != null) {
            user.idLocation = idLocation;
        }
        if (c.given("firstName") != null) {
            user.firstName = c.given("firstName");
        }
        if (c.given("lastName") != null) {
            user.lastName = c.given("lastName");
        }
        if (c.given("phone") != null) {
            user.phone = c.given("phone");
        }
        return ok();
    }

    private Object defaultCar(Call c) throws Refused {
        User user = user(c.pathId(1));
        Car car = null;
        for (Car own : carsOf(user)) {
            if (own.idUserCar.equals(user.idDefaultCar)) {
                car = own;
            }
        }
        return ok("car", car);
    }

    private Object setDefaultCar(Call c) throws Refused {
        User user = user(c.id("idUser"));
        Car car = ownCar(user, c.id("idCar"));
        user.idDefaultCar = car.idUserCar;
        return ok("car", car);
    }

    // ---- cars ----

    private Car addCar(User user, String name, String year, String engine, String vin, String ocDate, String inspectionDate) {
        Car car = new Car();
        car.idUserCar = ++lastCarId;
        car.idUser = user.idUser;
        car.name = name;
        car.year = year;
        car.engine = engine;
        car.VIN = vin;
        car.ocDate = ocDate;
        car.inspectionDate = inspectionDate;
        cars.add(car);
        return car;
    }

    private Object checkVin(Call c) throws Refused {
        User user = user(c.pathId(2));
        String vin = c.path.group(1).trim().toUpperCase(Locale.ROOT);
        check(carByVin(user, vin) == null, "Już dodałeś to auto.");
        Car known = null;
        for (Car registered : vinRegister) {
            if (registered.VIN.equalsIgnoreCase(vin)) {
                known = registered;
            }
        }
        check(known != null, "Nie znaleziono samochodu o numerze VIN " + vin + ".");
        Car car = addCar(user, known.name, known.year, known.engine, known.VIN, known.ocDate, known.inspectionDate);
        return ok("data", Collections.singletonMap("userCar", car));
    }

    private Object carCreate(Call c) throws Refused {
        User user = user(c.id("idUser"));
        String name = c.required("name", "Podaj nazwę samochodu.");
        String year = c.required("year", "Podaj rok produkcji.");
        String engine = c.required("engine", "Podaj silnik.");
        String vin = c.required("VIN", "Podaj numer VIN.").toUpperCase(Locale.ROOT);
        String ocDate = date(c, "ocDate");
        String inspectionDate = date(c, "inspectionDate");
        check(carByVin(user, vin) == null, "Już dodałeś to auto.");
        return ok("userCar", addCar(user, name, year, engine, vin, ocDate, inspectionDate));
    }

    private Object carUpdate(Call c) throws Refused {
        User user = user(c.id("idUser"));
        Car car = ownCar(user, c.id("idCar"));
        String vin = c.given("VIN") == null ? null : c.given("VIN").toUpperCase(Locale.ROOT);
        check(vin == null || carByVin(user, vin) == null || carByVin(user, vin) == car, "Już dodałeś to auto.");
        String ocDate = date(c, "ocDate");
        String inspectionDate = date(c, "inspectionDate");

        if (c.given("name") != null) {
            car.name = c.given("name");
        }
        if (c.given("year") != null) {
            car.year = c.given("year");
        }
        if (c.given("engine") != null) {
            car.engine = c.given("engine");
        }
        if (vin != null) {
            car.VIN = vin;
        }
        if (ocDate != null) {
            car.ocDate = ocDate;
        }
        if (inspectionDate != null) {
            car.inspectionDate = inspectionDate;
        }
        return ok();
    }

    private Object carDelete(Call c) throws Refused {
        User user = user(c.id("idUser"));
        Car car = ownCar(user, c.id("idCar"));
        cars.remove(car);
        if (car.idUserCar.equals(user.idDefaultCar)) {
            user.idDefaultCar = null;
        }
        return ok();
    }

    // ---- history ----

    private Object historyList(Call c) throws Refused {
        User user = user(c.pathId(1));
        Long idCar = c.pathId(2);
        List<History> found = new ArrayList<>();
        for (History entry : history) {
            if (entry.idUser.equals(user.idUser) && entry.idUserCar.equals(idCar)) {
                found.add(0, entry);
            }
        }
        return ok("carHistory", found);
    }

    /** Creates an entry (idCarHistory null) or updates the user's entry; uploads are added to it. */
    private Object historySave(Call c, Long idCarHistory) throws Refused {
        User user = user(c.id("idUser"));
        String title = c.required("title", "Podaj tytuł wpisu.");
        String additional = c.text("additional") == null ? "" : c.text("additional");
        List<HistoryType> types = new ArrayList<>();
        for (String value : c.all("idHistoryType[]")) {
            // a plain id, or the type as a JSON object
            String id = value.trim().startsWith("{")
                    ? GSON.fromJson(value, JsonObject.class).get("idCarHistoryType").getAsString() : value.trim();
            HistoryType type = null;
            for (HistoryType known : historyTypes) {
                if (String.valueOf(known.idCarHistoryType).equals(id)) {
                    type = known;
                }
            }
            check(type != null, "Nieznany rodzaj usługi.");
            types.add(type);
            check(!type.name.equals("Inne") || !additional.isEmpty(), "Opisz usługę „Inne”.");
        }
        check(!types.isEmpty(), "Wybierz przynajmniej jedną usługę.");

        History entry;
        if (idCarHistory == null) {
            Car car = ownCar(user, c.id("idUserCar"));
            entry = new History();
            entry.idCarHistory = ++lastHistoryId;
            entry.idUser = user.idUser;
            entry.idUserCar = car.idUserCar;
            entry.created_at = now();
            history.add(entry);
        } else {
            entry = ownHistory(user, idCarHistory);
        }
        entry.title = title;
        entry.additional = additional;
        entry.historyTypesArray = types;
        for (Upload file : c.files) {
            Attachment attachment = new Attachment();
            attachment.name = file.filename;
            attachment.src = entry.idCarHistory + "_" + (entry.attachments.size() + 1) + "_"
                    + file.filename.replaceAll("[^A-Za-z0-9._-]", "_");
            uploads.put(attachment.src, file.content);
            entry.attachments.add(attachment);
        }
        return ok();
    }

    private Object historyDelete(Call c) throws Refused {
        User user = user(c.id("idUser"));
        History entry = ownHistory(user, c.pathId(1));
        history.remove(entry);
        for (Attachment attachment : entry.attachments) {
            uploads.remove(attachment.src);
        }
        return ok();
    }

    // ---- module texts ----

    private Object moduleInfo(String module, Long idLocation, boolean withConsultants) {
        JsonObject moduleInfo = new JsonObject();
        moduleInfo.add("description", data.getAsJsonObject("modules").get(module));
        return withConsultants
                ? ok("moduleInfo", moduleInfo, "consultants", consultants(module, idLocation))
                : ok("moduleInfo", moduleInfo);
    }

    // ---- test drive ----

    private List<String> openingHours(Long idLocation) {
        JsonArray hours = data.getAsJsonObject("testDriveHours").getAsJsonArray(String.valueOf(idLocation));
        List<String> list = new ArrayList<>();
        if (hours != null) {
            for (JsonElement hour : hours) {
                list.add(hour.getAsString());
            }
        }
        return list;
    }

    private boolean testDriveTaken(Long idLocation, Long idCar, String bookingTime) {
        for (Booking booking : bookings) {
            if (booking.kind.equals("testdrive")
                    && booking.fields.get("idLocation").equals(String.valueOf(idLocation))
                    && booking.fields.get("idCar").equals(String.valueOf(idCar))
                    && booking.fields.get("bookingTime").equals(bookingTime)) {
                return true;
            }
        }
        return false;
    }

    private void checkTestDrive(Long idLocation, Long idCar) throws Refused {
        check(location(idLocation) != null, "Nie znaleziono lokalizacji.");
        check(idCar != null && select("catalog", "idCar", idCar).size() > 0, "Nie znaleziono modelu.");
    }

    /** The location's opening hours on that day, less those booked for the car and those past. */
    private Object testDriveHours(Call c) throws Refused {
        Long idLocation = c.pathId(1);
        Long idCar = c.pathId(2);
        checkTestDrive(idLocation, idCar);
        Date day = parse(DATE, c.path.group(3));
        check(day != null, "Nieprawidłowa data.");
        String date = new SimpleDateFormat(DATE).format(day);
        List<String> times = new ArrayList<>();
        for (String hour : openingHours(idLocation)) {
            Date when = parse(HOUR, date + " " + hour);
            if (when != null && when.after(new Date()) && !testDriveTaken(idLocation, idCar, date + " " + hour)) {
                times.add(hour);
            }
        }
        return ok("times", times);
    }

    private Object testDriveBooking(Call c) throws Refused {
        User user = user(c.id("idUser"));
        Long idLocation = c.id("idLocation");
        Long idCar = c.id("idCar");
        checkTestDrive(idLocation, idCar);
        Date when = parse(HOUR, c.text("bookingTime"));
        check(when != null, "Podaj datę i godzinę jazdy próbnej.");
        String bookingTime = new SimpleDateFormat(HOUR).format(when);
        check(openingHours(idLocation).contains(bookingTime.substring(11)), "Salon nie prowadzi jazd próbnych o tej godzinie.");
        check(when.after(new Date()), "Ten termin już minął.");
        check(!testDriveTaken(idLocation, idCar, bookingTime), "Ten termin jest już zajęty.");
        return book("testdrive", user, "idCar", String.valueOf(idCar), "idLocation", String.valueOf(idLocation),
                "bookingTime", bookingTime);
    }

    // ---- bookings ----

    private Object book(String kind, User user, String... namesAndValues) {
        Booking booking = new Booking();
        booking.kind = kind;
        booking.idUser = user.idUser;
        for (int i = 0; i < namesAndValues.length; i += 2) {
            booking.fields.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        booking.created_at = now();
        bookings.add(booking);
        return ok();
    }

    private Object serviceBooking(Call c) throws Refused {
        User user = user(c.id("idUser"));
        Long idLocation = c.id("idLocation");
        check(location(idLocation) != null, "Nie znaleziono lokalizacji.");
        return book("service", user, "idLocation", String.valueOf(idLocation));
    }

    private Object accessoriesBooking(Call c) throws Refused {
        User user = user(c.id("idUser"));
        String vin = c.required("VIN", "Podaj numer VIN.");
        String model = c.required("model", "Podaj model samochodu.");
        String year = c.required("year", "Podaj rok produkcji.");
        String engine = c.required("engine", "Podaj silnik.");
        String description = c.required("description", "Opisz zamówienie.");
        Long idLocation = c.id("idLocation");
        check(location(idLocation) != null, "Nie znaleziono lokalizacji.");
        return book("accessories", user, "VIN", vin, "model", model, "year", year, "engine", engine,
                "description", description, "idLocation", String.valueOf(idLocation));
    }

    private Object repurchaseBooking(Call c) throws Refused {
        User user = user(c.id("idUser"));
        String model = c.required("model", "Podaj model samochodu.");
        String year = c.required("year", "Podaj rok produkcji.");
        String engine = c.required("engine", "Podaj silnik.");
        return book("repurchase", user, "model", model, "year", year, "engine", engine);
    }

    private Object financeBooking(Call c) throws Refused {
        return book("finance", user(c.id("idUser")));
    }

    private Object promotionBooking(Call c) throws Refused {
        User user = user(c.id("idUser"));
        Long idPromotion = c.id("idPromotion");
        check(idPromotion != null && select("promotions", "idPromotion", idPromotion).size() > 0,
                "Nie znaleziono promocji.");
        return book("promotion", user, "idPromotion", String.valueOf(idPromotion));
    }
}
