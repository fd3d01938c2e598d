package mic.app.gastosdecompras.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A stand-in for the app's server, which can't be had here. It holds everything in memory: accounts
 * (users with passwords and a disabled flag), subscriptions, sub users, preferences, projects,
 * categories, movements and backup files. It checks passwords, stamps server_date on every write and
 * answers with what it holds. The mail it would send (password recovery) is recorded in {@link #mails}
 * instead of being sent.
 * <p>
 * Every route is a POST of a JSON object that carries the session's keys (owner, pk_user, pk_sub_user,
 * fk_subscription). A success answers 200 with a JSON object; a refusal answers 400 with {"message": ...}.
 * Rows are kept as the JSON objects the app sends, keyed by their pk.
 */
public class StubServer {

    public final Map<Integer, JSONObject> users = new TreeMap<>();
    public final Map<Integer, JSONObject> subscriptions = new TreeMap<>();
    public final Map<Integer, JSONObject> subUsers = new TreeMap<>();
    public final Map<Integer, JSONObject> preferences = new TreeMap<>();
    public final Map<Integer, JSONObject> projects = new TreeMap<>();
    public final Map<Integer, JSONObject> categories = new TreeMap<>();
    public final Map<Integer, JSONObject> movements = new TreeMap<>();
    public final List<Backup> backups = new ArrayList<>();
    public final List<Mail> mails = new ArrayList<>();

    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;

    /** A database file the app uploaded for the account of email. */
    public static class Backup {
        public final String idBackup, email, name, date;
        public final byte[] data;

        Backup(String idBackup, String email, String name, String date, byte[] data) {
            this.idBackup = idBackup;
            this.email = email;
            this.name = name;
            this.date = date;
            this.data = data;
        }
    }

    /** A mail the real server would have sent. */
    public static class Mail {
        public final String to, subject, body;

        Mail(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private interface Route {
        JSONObject answer(JSONObject request) throws Exception;
    }

    /** A request the server turns down; its message goes back to the app. */
    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    public StubServer() {
        routes.put("/user/register", this::register);
        routes.put("/user/login", this::login);
        routes.put("/user/send_password", this::sendPassword);
        routes.put("/user/update", this::updateUser);
        routes.put("/user/disable", this::disableUser);
        routes.put("/user/verify_password", this::verifyPassword);
        routes.put("/user/change_password", this::changePassword);
        routes.put("/sub_user/insert", this::insertSubUser);
        routes.put("/sub_user/update", this::updateSubUser);
        routes.put("/sub_user/disable", this::disableSubUser);
        routes.put("/sub_user/change_password", this::changePassword);
        routes.put("/sync", this::sync);
        routes.put("/movement/save", this::saveMovement);
        routes.put("/movement/delete", this::deleteMovement);
        routes.put("/project/save", this::saveProject);
        routes.put("/backup/upload", this::uploadBackup);
        routes.put("/backup/list", this::listBackups);
        routes.put("/backup/get", this::getBackup);
    }

    /** Listens on the loopback address; port 0 takes any free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                throw new Refused("Unknown route " + exchange.getRequestURI().getPath());
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route.answer(new JSONObject(body));
        } catch (Refused e) {
            code = 400;
            answer = new JSONObject(Collections.singletonMap("message", e.getMessage()));
        } catch (Exception e) {
            code = 500;
            answer = new JSONObject(Collections.singletonMap("message", e.toString()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // region accounts

    private JSONObject register(JSONObject request) throws Exception {
        String email = request.getString("email");
        refuseUsedEmail(email, null);
        int pkUser = next(users, 0);
        JSONObject user = new JSONObject()
                .put("pk_user", pkUser)
                .put("email", email)
                .put("name", "")
                .put("password", request.getString("password"))
                .put("fk_currency", request.getInt("fk_currency"))
                .put("server_date", now())
                .put("disabled", false);
        users.put(pkUser, user);
        int pkSubscription = next(subscriptions, 0);
        subscriptions.put(pkSubscription, new JSONObject()
                .put("pk_subscription", pkSubscription)
                .put("fk_user", pkUser)
                .put("subscription_start", day(0))
                .put("subscription_finish", day(1))
                .put("type", request.optInt("is_pro"))
                .put("finish", 0));
        int pkPreference = next(preferences, 0);
        preferences.put(pkPreference, new JSONObject()
                .put("pk_preference", pkPreference)
                .put("fk_user", pkUser)
                .put("symbol_side", 0)
                .put("show_symbol", 1)
                .put("show_isocode", 0)
                .put("decimal_format", 0)
                .put("decimal_number", 2)
                .put("date_format", 1)
                .put("time_format", 1)
                .put("server_date", now()));
        return new JSONObject().put("user", out(user));
    }

    /** An owner or a sub user: the session's keys and everything of the account's subscription. */
    private JSONObject login(JSONObject request) throws Exception {
        String email = request.getString("email");
        JSONObject user = find(users, email);
        JSONObject subUser = find(subUsers, email);
        JSONObject account = user != null ? user : subUser;
        if (account == null) {
            throw new Refused("Unknown email");
        }
        if (!account.getString("password").equals(request.getString("password"))) {
            throw new Refused("Wrong password");
        }
        if (account.optBoolean("disabled") || account.optInt("deleted") == 1) {
            throw new Refused("This account is disabled");
        }
        int pkSubscription = user != null ? subscriptionOf(user) : subUser.getInt("fk_subscription");
        JSONObject subscription = subscriptions.get(pkSubscription);
        return data(pkSubscription)
                .put("owner", user != null ? 1 : 0)
                .put("pk_user", subscription.getInt("fk_user"))
                .put("pk_sub_user", user != null ? 0 : subUser.getInt("pk_sub_user"))
                .put("fk_subscription", pkSubscription)
                .put("email", email)
                .put("finish", subscription.getInt("finish"));
    }

    private JSONObject sendPassword(JSONObject request) throws Exception {
        mails.add(new Mail(request.getString("email"), "Password recovery",
                "Your password is: " + request.getString("password")));
        return new JSONObject();
    }

    private JSONObject updateUser(JSONObject request) throws Exception {
        JSONObject user = account(request);
        JSONObject sent = request.getJSONObject("user");
        refuseUsedEmail(sent.getString("email"), user);
        user.put("email", sent.getString("email")).put("name", sent.opt("name")).put("server_date", now());
        return new JSONObject().put("user", out(user));
    }

    private JSONObject disableUser(JSONObject request) throws Exception {
        account(request).put("disabled", true).put("server_date", now());
        return new JSONObject();
    }

    /** Checks the password of the session's account, an owner or a sub user. */
    private JSONObject verifyPassword(JSONObject request) throws Exception {
        if (!account(request).getString("password").equals(request.getString("password"))) {
            throw new Refused("Wrong password");
        }
        return new JSONObject();
    }

    /** Changes the password of the session's account, an owner or a sub user. */
    private JSONObject changePassword(JSONObject request) throws Exception {
        JSONObject account = account(request);
        account.put("password", request.getString("password")).put("server_date", now());
        if (account.has("pk_user")) {
            return new JSONObject().put("user", out(account));
        }
        return new JSONObject().put("sub_users", new JSONArray().put(out(account)));
    }

    // endregion

    // region sub users

    /** At most 5 sub users per subscription; the email must be unused by users and sub users. */
    private JSONObject insertSubUser(JSONObject request) throws Exception {
        int pkSubscription = subscription(request);
        int count = 0;
        for (JSONObject row : subUsers.values()) {
            if (row.getInt("fk_subscription") == pkSubscription) {
                count++;
            }
        }
        if (count >= 5) {
            throw new Refused("The subscription already has 5 sub users");
        }
        JSONObject subUser = request.getJSONObject("sub_user");
        refuseUsedEmail(subUser.getString("email"), null);
        int pkSubUser = next(subUsers, 0);
        subUser.put("pk_sub_user", pkSubUser)
                .put("fk_subscription", pkSubscription)
                .put("deleted", 0)
                .put("server_date", now());
        subUsers.put(pkSubUser, subUser);

        JSONObject preference = request.getJSONObject("preference");
        int pkPreference = next(preferences, 0);
        preference.remove("fk_user");
        preference.remove("local_update");
        preference.put("pk_preference", pkPreference).put("fk_sub_user", pkSubUser).put("server_date", now());
        preferences.put(pkPreference, preference);
        return new JSONObject()
                .put("sub_users", new JSONArray().put(out(subUser)))
                .put("preferences", new JSONArray().put(preference));
    }

    /** Email, name, permissions and the deleted flag (0 restores the sub user). */
    private JSONObject updateSubUser(JSONObject request) throws Exception {
        JSONObject sent = request.getJSONObject("sub_user");
        JSONObject subUser = heldSubUser(request, sent.getInt("pk_sub_user"));
        refuseUsedEmail(sent.getString("email"), subUser);
        for (String key : new String[]{"email", "name", "column_add", "column_update", "column_delete", "deleted"}) {
            subUser.put(key, sent.opt(key));
        }
        subUser.put("server_date", now());
        return new JSONObject().put("sub_users", new JSONArray().put(out(subUser)));
    }

    private JSONObject disableSubUser(JSONObject request) throws Exception {
        JSONObject subUser = heldSubUser(request, request.getJSONObject("sub_user").getInt("pk_sub_user"));
        subUser.put("deleted", 1).put("server_date", now());
        return new JSONObject().put("sub_users", new JSONArray().put(out(subUser)));
    }

    private JSONObject heldSubUser(JSONObject request, int pkSubUser) throws Exception {
        JSONObject subUser = subUsers.get(pkSubUser);
        if (subUser == null || subUser.getInt("fk_subscription") != subscription(request)) {
            throw new Refused("Unknown sub user");
        }
        return subUser;
    }

    // endregion

    // region projects, categories and movements

    /**
     * Stores the app's pending rows (projects and categories first, then movements with their keys
     * moved along), removes deleted_movements, and answers with everything of the subscription plus
     * "ids": for each table the local pks that got another pk, {"old": new}.
     */
    private JSONObject sync(JSONObject request) throws Exception {
        int pkSubscription = subscription(request);
        JSONObject maxPk = request.getJSONObject("max_pk");
        JSONObject projectIds = new JSONObject();
        JSONObject categoryIds = new JSONObject();
        JSONObject movementIds = new JSONObject();

        JSONArray rows = request.getJSONArray("projects");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i).put("fk_subscription", pkSubscription);
            save(projects, "pk_project", row, maxPk.getInt("projects"), projectIds);
        }
        rows = request.getJSONArray("categories");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i).put("fk_subscription", pkSubscription);
            save(categories, "pk_category", row, maxPk.getInt("categories"), categoryIds);
        }
        rows = request.getJSONArray("movements");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int fkProject = row.getInt("fk_project");
            int fkCategory = row.getInt("fk_category");
            row.put("fk_project", projectIds.optInt(String.valueOf(fkProject), fkProject));
            row.put("fk_category", categoryIds.optInt(String.valueOf(fkCategory), fkCategory));
            save(movements, "pk_movement", row, maxPk.getInt("movements"), movementIds);
        }
        rows = request.getJSONArray("deleted_movements");
        for (int i = 0; i < rows.length(); i++) {
            movements.remove(rows.getInt(i));
        }
        return data(pkSubscription).put("ids", new JSONObject()
                .put("projects", projectIds)
                .put("categories", categoryIds)
                .put("movements", movementIds));
    }

    private JSONObject saveMovement(JSONObject request) throws Exception {
        subscription(request);
        JSONObject ids = new JSONObject();
        int pk = save(movements, "pk_movement", request.getJSONObject("movement"),
                request.getJSONObject("max_pk").getInt("movements"), ids);
        return new JSONObject()
                .put("movements", new JSONArray().put(movements.get(pk)))
                .put("ids", new JSONObject().put("movements", ids));
    }

    private JSONObject deleteMovement(JSONObject request) throws Exception {
        subscription(request);
        movements.remove(request.getInt("pk_movement"));
        return new JSONObject();
    }

    /** Inserts, updates or (with deleted 1) deletes a project; deleted projects are kept, flagged. */
    private JSONObject saveProject(JSONObject request) throws Exception {
        JSONObject row = request.getJSONObject("project").put("fk_subscription", subscription(request));
        JSONObject ids = new JSONObject();
        int pk = save(projects, "pk_project", row, request.getJSONObject("max_pk").getInt("projects"), ids);
        return new JSONObject()
                .put("projects", new JSONArray().put(projects.get(pk)))
                .put("ids", new JSONObject().put("projects", ids));
    }

    /**
     * A row that was synced before (it has a server_date) and is held updates the held one. Any other
     * row is new: it keeps its pk if that is free, else it gets one above the pks of both sides
     * (clientMax is the app's highest local pk). A changed pk is put in ids as {"old": new}.
     */
    private int save(Map<Integer, JSONObject> table, String pkKey, JSONObject row, int clientMax, JSONObject ids)
            throws JSONException {
        int old = row.optInt(pkKey);
        int pk = old;
        boolean update = table.containsKey(pk) && !row.isNull("server_date");
        if (!update && (pk == 0 || table.containsKey(pk))) {
            pk = next(table, clientMax);
        }
        if (old != 0 && old != pk) {
            ids.put(String.valueOf(old), pk);
        }
        row.remove("local_update");
        row.remove("local_delete");
        table.put(pk, row.put(pkKey, pk).put("server_date", now()));
        return pk;
    }

    // endregion

    // region backups

    private JSONObject uploadBackup(JSONObject request) throws Exception {
        String idBackup = String.valueOf(backups.size() + 1);
        backups.add(new Backup(idBackup, request.getString("email"), request.getString("name"), now(),
                Base64.getDecoder().decode(request.getString("data"))));
        return new JSONObject();
    }

    private JSONObject listBackups(JSONObject request) throws Exception {
        JSONArray list = new JSONArray();
        for (Backup backup : backups) {
            if (backup.email.equals(request.getString("email"))) {
                list.put(new JSONObject()
                        .put("id_backup", backup.idBackup)
                        .put("name", backup.name)
                        .put("date", backup.date));
            }
        }
        return new JSONObject().put("backups", list);
    }

    private JSONObject getBackup(JSONObject request) throws Exception {
        for (Backup backup : backups) {
            if (backup.idBackup.equals(request.getString("id_backup"))
                    && backup.email.equals(request.getString("email"))) {
                return new JSONObject()
                        .put("name", backup.name)
                        .put("data", Base64.getEncoder().encodeToString(backup.data));
            }
        }
        throw new Refused("Unknown backup");
    }

    // endregion

    // region helpers

    /** The session's account: the user (owner 1, pk_user) or the sub user (pk_sub_user). */
    private JSONObject account(JSONObject request) throws Refused {
        JSONObject account = request.optInt("owner") == 1
                ? users.get(request.optInt("pk_user"))
                : subUsers.get(request.optInt("pk_sub_user"));
        if (account == null || account.optBoolean("disabled") || account.optInt("deleted") == 1) {
            throw new Refused("Not logged in");
        }
        return account;
    }

    /** The pk of the session account's subscription. */
    private int subscription(JSONObject request) throws Exception {
        JSONObject account = account(request);
        return account.has("pk_user") ? subscriptionOf(account) : account.getInt("fk_subscription");
    }

    private int subscriptionOf(JSONObject user) throws JSONException {
        for (JSONObject subscription : subscriptions.values()) {
            if (subscription.getInt("fk_user") == user.getInt("pk_user")) {
                return subscription.getInt("pk_subscription");
            }
        }
        throw new JSONException("No subscription for user " + user.getInt("pk_user"));
    }

    /** Everything the server holds for a subscription, as the app's sync and login take it in. */
    private JSONObject data(int pkSubscription) throws JSONException {
        JSONObject subscription = subscriptions.get(pkSubscription);
        int pkUser = subscription.getInt("fk_user");
        JSONArray subUserRows = new JSONArray();
        Set<Integer> subUserPks = new HashSet<>();
        for (JSONObject row : subUsers.values()) {
            if (row.getInt("fk_subscription") == pkSubscription) {
                subUserRows.put(out(row));
                subUserPks.add(row.getInt("pk_sub_user"));
            }
        }
        JSONArray preferenceRows = new JSONArray();
        for (JSONObject row : preferences.values()) {
            if (row.optInt("fk_user", -1) == pkUser || subUserPks.contains(row.optInt("fk_sub_user", -1))) {
                preferenceRows.put(row);
            }
        }
        JSONArray projectRows = new JSONArray();
        Set<Integer> projectPks = new HashSet<>();
        for (JSONObject row : projects.values()) {
            if (row.getInt("fk_subscription") == pkSubscription) {
                projectRows.put(row);
                projectPks.add(row.getInt("pk_project"));
            }
        }
        JSONArray categoryRows = new JSONArray();
        for (JSONObject row : categories.values()) {
            if (row.getInt("fk_subscription") == pkSubscription) {
                categoryRows.put(row);
            }
        }
        JSONArray movementRows = new JSONArray();
        for (JSONObject row : movements.values()) {
            if (projectPks.contains(row.getInt("fk_project"))) {
                movementRows.put(row);
            }
        }
        return new JSONObject()
                .put("user", out(users.get(pkUser)))
                .put("subscription", subscription)
                .put("sub_users", subUserRows)
                .put("preferences", preferenceRows)
                .put("projects", projectRows)
                .put("categories", categoryRows)
                .put("movements", movementRows);
    }

    /** A user or sub user row as it is sent out: without its password and disabled flag. */
    private static JSONObject out(JSONObject row) throws JSONException {
        JSONObject copy = new JSONObject(row.toString());
        copy.remove("password");
        copy.remove("disabled");
        return copy;
    }

    private static JSONObject find(Map<Integer, JSONObject> table, String email) {
        for (JSONObject row : table.values()) {
            if (email.equalsIgnoreCase(row.optString("email"))) {
                return row;
            }
        }
        return null;
    }

    /** Refuses an email that a user or sub user other than self has. */
    private void refuseUsedEmail(String email, JSONObject self) throws Refused {
        JSONObject user = find(users, email);
        JSONObject subUser = find(subUsers, email);
        if ((user != null && user != self) || (subUser != null && subUser != self)) {
            throw new Refused("The email is already in use");
        }
    }

    /** A pk above both the table's and floor. */
    private static int next(Map<Integer, JSONObject> table, int floor) {
        return Math.max(floor, table.isEmpty() ? 0 : Collections.max(table.keySet())) + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /** Today plus years, "yyyy/MM/dd". */
    private static String day(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, years);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(calendar.getTime());
    }

    // endregion
}
