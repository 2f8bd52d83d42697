// Stand-in for the game's server (its CGI, device and login endpoints), which is not rebuilt here.
// It runs on 127.0.0.1 for the tests and the example, keeps everything in memory and answers from
// what it is sent, in the errCode/result form that the SDK reads.
package com.syvitia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StandInGameServer {
    public static final int INVALID_EMAIL = 100010;
    public static final int BOUND_IN_OTHER_GAME = 100020;
    public static final int BOUND_IN_THIS_GAME = 100021;
    public static final int WRONG_CODE = 100030;
    public static final int WRONG_PASSWORD = 100040;
    public static final int UNKNOWN_EMAIL = 100041;
    public static final int NOT_AUTHORIZED = 100050;
    public static final int UNKNOWN_DEVICE = 100061;
    public static final int MISSING_FIELD = 100070;

    public static class Account {
        public final String iggId;
        public final String accessKey = UUID.randomUUID().toString();
        final String email;
        final String password;
        final Set<String> games = ConcurrentHashMap.newKeySet();

        Account(String iggId, String email, String password) {
            this.iggId = iggId;
            this.email = email;
            this.password = password;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> messageStates = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<String, Map<String, String>>();
    private long nextIGGId = 10000001;
    /** The resend countdown it gives, in seconds; null gives none. */
    public volatile Integer countdown = 60;

    private StandInGameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInGameServer start() throws IOException {
        return new StandInGameServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account addAccount(String email, String password, String gameId) {
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(String.valueOf(nextIGGId++), email, password);
            accounts.put(email, account);
        }
        account.games.add(gameId);
        return account;
    }

    /** The verification code last mailed to the email, or null. */
    public String verificationCode(String email) {
        return codes.get(email);
    }

    /** What the device registered with the id, or null when it is not registered. */
    public Map<String, String> device(String regId) {
        return devices.get(regId);
    }

    public String messageState(String messageId) {
        return messageStates.get(messageId);
    }

    /** The fields of the last request to the path, or null. */
    public Map<String, String> lastForm(String path) {
        return lastForms.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parse(query);
        lastForms.put(path, form);
        JSONObject result = new JSONObject();
        Integer errCode;
        try {
            errCode = answer(path, form, result);
        } catch (Exception e) {
            errCode = null;
        }
        byte[] body;
        int status = 200;
        if (errCode == null) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            body = new JSONObject(Map.of("errCode", errCode, "result", result)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Integer answer(String path, Map<String, String> form, JSONObject result) throws Exception {
        String email = form.getOrDefault("email", "");
        Account account = accounts.get(email);
        switch (path) {
            case "/public/sendVerificationCodeEmail":
                if (!email.contains("@")) {
                    return INVALID_EMAIL;
                }
                codes.put(email, String.format("%06d", random.nextInt(1000000)));
                if (countdown != null) {
                    result.put("countdown", countdown.intValue());
                }
                return 0;
            case "/public/checkEmail":
                if (!email.contains("@")) {
                    return INVALID_EMAIL;
                }
                if (account == null) {
                    return 0;
                }
                if (account.games.contains(form.get("m_game_id"))) {
                    result.put("iggIdInGame", account.iggId);
                    return BOUND_IN_THIS_GAME;
                }
                result.put("boundIggId", account.iggId);
                return BOUND_IN_OTHER_GAME;
            case "/public/switchByEmail":
                String code = codes.get(email);
                if (code == null || !code.equals(form.get("code"))) {
                    return WRONG_CODE;
                }
                codes.remove(email);
                return login(addAccount(email, form.get("password"), form.get("m_game_id")), result);
            case "/public/switchEmailAccount":
                if (account == null) {
                    return UNKNOWN_EMAIL;
                }
                if (!account.password.equals(form.get("password"))) {
                    return WRONG_PASSWORD;
                }
                account.games.add(form.get("m_game_id"));
                return login(account, result);
            case "/public/registerDevice":
                if (form.getOrDefault("reg_id", "").isEmpty()) {
                    return MISSING_FIELD;
                }
                devices.put(form.get("reg_id"), form);
                return 0;
            case "/public/unregisterDevice":
                return devices.remove(form.getOrDefault("reg_id", "")) == null ? UNKNOWN_DEVICE : 0;
            case "/public/markMessage":
                if (form.getOrDefault("m_qid", "").isEmpty() || form.getOrDefault("m_state", "").isEmpty()) {
                    return MISSING_FIELD;
                }
                messageStates.put(form.get("m_qid"), form.get("m_state"));
                return 0;
            case "/permission/request":
                for (Account known : accounts.values()) {
                    if (known.iggId.equals(form.get("igg_id")) && known.accessKey.equals(form.get("access_key"))) {
                        result.put("auth_code", UUID.randomUUID().toString());
                        return 0;
                    }
                }
                return NOT_AUTHORIZED;
            default:
                return null;
        }
    }

    private static int login(Account account, JSONObject result) throws Exception {
        result.put("iggid", account.iggId);
        result.put("signed_key", account.accessKey);
        result.put("platformUid", account.email);
        return 0;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> form = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
