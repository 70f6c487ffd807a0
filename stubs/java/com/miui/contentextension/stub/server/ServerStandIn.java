// Stand-in for the app's servers (middle platform, CMS, new CMS and blacklist hosts): a small HTTP server on 127.0.0.1,
// reached through the JVM proxy settings, that computes each answer from the request. It translates nothing:
// translate answers a landing page that carries the query. image/recognize hands the picture on to Debian's tesseract
// OCR (eng+chi_sim) and segments the text it reads. Configs, the blacklist and the commerce rules come from the data
// files beside it.
package com.miui.contentextension.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.ansj.domain.Term;
import org.ansj.splitWord.analysis.ToAnalysis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerStandIn {
    /** One request as the server understood it: `_encparam` already decoded into params. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String host, String path, Map<String, String> params, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    // The `_encparam` AES key, IV and the blacklist signing salt, as the app's code gives them.
    private static final byte[] AES_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] AES_IV = "0102030405060708".getBytes(StandardCharsets.US_ASCII);
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";
    private static final String SEARCH_URL = "https://www.bing.com/search?q=";
    private static final String TRANSLATE_URL = "https://www.bing.com/translator?text=";
    private static final int CARDS_MAX = 3;
    private static final Pattern MAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern LINK = Pattern.compile("(https?://|www\\.)[^\\s,，。]+");
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d -]{5,16}\\d");

    private static HttpServer sServer;
    private static final List<Request> sRequests = new CopyOnWriteArrayList<>();
    private static final Map<String, int[]> sFailures = new ConcurrentHashMap<>();

    /** Starts the server once on a free loopback port and returns the port. */
    public static synchronized int start() throws IOException {
        if (sServer == null) {
            ToAnalysis.parse("预热");    // loads the dictionaries now, not within a request's 3 s read timeout
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", ServerStandIn::handle);
            sServer.start();
        }
        return sServer.getAddress().getPort();
    }

    /** The requests handled since the last clear, oldest first. */
    public static List<Request> requests() {
        return new ArrayList<>(sRequests);
    }

    public static void clear() {
        sRequests.clear();
        sFailures.clear();
    }

    /** Until the next clear, requests to path get this HTTP status, or with 200 this `code` (`status` for the blacklist). */
    public static void fail(String path, int httpStatus, int code) {
        sFailures.put(path, new int[]{httpStatus, code});
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            parsePairs(uri.getRawQuery(), true, params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parsePairs(body, false, params);
            }
            String enc = params.remove("_encparam");
            if (enc != null) {
                parsePairs(decrypt(enc), false, params);
            }
            Request request = new Request(exchange.getRequestMethod(), host, path, params, body);
            sRequests.add(request);
            System.out.println("[server stand-in] " + request);

            JsonElement answer = answer(path, params);
            int[] failure = sFailures.get(path);
            if (answer == null || (failure != null && failure[0] != 200)) {
                send(exchange, answer == null ? 404 : failure[0], "{}");
                return;
            }
            if (failure != null) {
                JsonObject object = answer.getAsJsonObject();
                object.addProperty(object.has("status") ? "status" : "code", failure[1]);
                object.remove("data");
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{}");
        }
    }

    private static JsonElement answer(String path, Map<String, String> params) throws Exception {
        String passage = params.getOrDefault("passage", "");
        switch (path) {
            case "/api/passage/recommend": {
                JsonObject payload = new JsonObject();
                payload.add("cards", searchCards(words(passage)));
                payload.add("wordsList", wordList(passage));
                return middle(payload.toString());
            }
            case "/api/passage/words": {
                JsonObject payload = new JsonObject();
                payload.add("cards", searchCards(words(passage)));
                return middle(payload.toString());
            }
            case "/api/passage/segment": {
                JsonObject payload = new JsonObject();
                payload.add("wordList", wordList(passage));
                return middle(payload.toString());
            }
            case "/api/passage/buildUrl":
                return middle(SEARCH_URL + encode(params.getOrDefault("searchWord", "")));
            case "/api/passage/translate": {
                JsonObject payload = new JsonObject();
                payload.addProperty("landingPage", TRANSLATE_URL + encode(params.getOrDefault("queryWords", "")));
                return middle(payload.toString());
            }
            case "/api/image/recognize":
                return middle(recognize(params.getOrDefault("image", "")).toString());
            case "/api/passage/copy/parse": {
                JsonObject payload = new JsonObject();
                payload.add("cards", contactCards(passage));
                return middle(payload.toString());
            }
            case "/api/config/commonConfig":
                return commonConfig(params.getOrDefault("hash", ""));
            case "/api/config/appConfig": {
                JsonObject result = new JsonObject();
                result.addProperty("code", 0);
                result.addProperty("message", "ok");
                result.add("result", data("app_config.json"));
                return result;
            }
            case "/hot_app/queryTransferBlacklist":
                return blacklist(params);
            case "/api/passage/copy/rules": {
                JsonObject result = new JsonObject();
                result.addProperty("result", "ok");
                result.addProperty("code", 0);
                result.addProperty("description", "");
                result.add("data", data("commerce_rules.json"));
                return result;
            }
            default:
                return null;
        }
    }

    /** The middle platform's envelope: the payload AES-encoded in `data`. */
    private static JsonObject middle(String payload) throws Exception {
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("data", encrypt(payload));
        result.addProperty("description", "ok");
        result.addProperty("ver", "1");
        return result;
    }

    /** Configuration data is sent with its hash; when the app already has that hash only the hash is sent. */
    private static JsonObject commonConfig(String appHash) throws Exception {
        JsonObject file = data("common_config.json").getAsJsonObject();
        JsonObject config = file.getAsJsonObject("data");
        String hash = md5Hex(config.toString());
        JsonObject inner = new JsonObject();
        inner.addProperty("hash", hash);
        if (!hash.equals(appHash)) {
            inner.add("data", config);
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", 0);
        result.addProperty("result", encrypt(inner.toString()));
        result.add("updateIntervalMinutes", file.get("updateIntervalMinutes"));
        return result;
    }

    /** The list goes to a first request or one older than the list; a bad signature gets status 1. */
    private static JsonObject blacklist(Map<String, String> params) throws Exception {
        JsonObject file = data("cloud_blacklist.json").getAsJsonObject();
        long updated = file.get("updated").getAsLong();
        JsonObject result = new JsonObject();
        TreeMap<String, String> signed = new TreeMap<>(params);
        String sign = signed.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append('&').append(SIGN_SALT);
        String expected = md5Hex(Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)));
        if (!expected.equalsIgnoreCase(sign)) {
            result.addProperty("status", 1);
            result.addProperty("msg", "bad sign");
            return result;
        }
        boolean isNew = "true".equals(params.get("isFirst")) || parseLong(params.get("lmts")) < updated;
        JsonObject data = new JsonObject();
        data.addProperty("isNew", isNew);
        data.addProperty("lastTimeStamp", String.valueOf(updated));
        data.add("blacklist", isNew ? file.get("blacklist") : new JsonArray());
        result.addProperty("status", 0);
        result.addProperty("msg", "ok");
        result.add("data", data);
        return result;
    }

    /** The words tesseract reads on the picture, segmented as a passage; a picture with no text gives none. */
    private static JsonObject recognize(String image) throws IOException, InterruptedException {
        File file = File.createTempFile("recognize", ".img");
        try {
            Files.write(file.toPath(), Base64.getMimeDecoder().decode(image));
            ProcessBuilder command = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "eng+chi_sim")
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            command.environment().put("OMP_THREAD_LIMIT", "1");    // one thread answers in well under the app's 3 s
            Process tesseract = command.start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            tesseract.waitFor();
            // tesseract sets Chinese characters apart; the passage endpoints see them joined
            text = text.replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "").trim();
            JsonObject payload = new JsonObject();
            payload.add("cards", searchCards(words(text)));
            payload.add("wordsList", wordList(text));
            return payload;
        } finally {
            file.delete();
        }
    }

    /** The passage's words as ansj segments them, without blanks. */
    private static List<String> words(String passage) {
        List<String> words = new ArrayList<>();
        for (Term term : ToAnalysis.parse(passage).getTerms()) {
            String word = text(passage, term);
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Word objects; needBlank tells that blank text follows the word in the passage. */
    private static JsonArray wordList(String passage) {
        JsonArray list = new JsonArray();
        for (Term term : ToAnalysis.parse(passage).getTerms()) {
            String word = text(passage, term);
            if (word.isEmpty()) {
                continue;
            }
            int end = term.getOffe() + term.getRealName().length();
            list.add(word(word, end < passage.length() && Character.isWhitespace(passage.charAt(end))));
        }
        return list;
    }

    /** The term's own text in the passage, as ansj's names are lowercase. */
    private static String text(String passage, Term term) {
        int start = Math.min(term.getOffe(), passage.length());
        int end = Math.min(start + (term.getRealName() == null ? 0 : term.getRealName().length()), passage.length());
        return passage.substring(start, end).trim();
    }

    private static JsonObject word(String word, boolean needBlank) {
        JsonObject object = new JsonObject();
        object.addProperty("word", word);
        object.addProperty("needBlank", needBlank);
        return object;
    }

    /** A web-search card for each of the leading words that hold a letter or digit. */
    private static JsonArray searchCards(List<String> words) {
        JsonArray cards = new JsonArray();
        for (String word : words) {
            if (cards.size() == CARDS_MAX || !word.codePoints().anyMatch(Character::isLetterOrDigit)) {
                continue;
            }
            String query = encode(word);
            JsonObject card = card(word, "Search the web", SEARCH_URL + query,
                    "#Intent;action=android.intent.action.WEB_SEARCH;S.query=" + query + ";end", null);
            card.addProperty("position", cards.size());
            cards.add(card);
        }
        return cards;
    }

    /** A card for each mail address, link and phone number in the copied text, in that order. */
    private static JsonArray contactCards(String text) {
        JsonArray cards = new JsonArray();
        String rest = text;
        Matcher mail = MAIL.matcher(rest);
        while (mail.find()) {
            cards.add(card(mail.group(), "Send mail", null, "mailto:" + mail.group(), "MAIL"));
        }
        rest = MAIL.matcher(rest).replaceAll(" ");
        Matcher link = LINK.matcher(rest);
        while (link.find()) {
            String url = link.group().startsWith("www.") ? "https://" + link.group() : link.group();
            cards.add(card(link.group(), "Open link", url, url, "URL"));
        }
        rest = LINK.matcher(rest).replaceAll(" ");
        Matcher phone = PHONE.matcher(rest);
        while (phone.find()) {
            String number = phone.group().replaceAll("[ -]", "");
            cards.add(card(phone.group(), "Call", null, "tel:" + number, "PHONE"));
        }
        return cards;
    }

    private static JsonObject card(String title, String action, String detailUrl, String intent, String cat) {
        JsonObject card = new JsonObject();
        card.addProperty("title", title);
        JsonArray subTitle = new JsonArray();
        JsonObject sub = new JsonObject();
        sub.addProperty("title", action);
        sub.addProperty("color", "#333333");
        sub.addProperty("darkColor", "#CCCCCC");
        subTitle.add(sub);
        card.add("subTitle", subTitle);
        card.addProperty("sourceIcon", "");
        if (detailUrl != null) {
            card.addProperty("detailUrl", detailUrl);
        }
        card.addProperty("intent", intent);
        if (cat != null) {
            card.addProperty("cat", cat);
        }
        return card;
    }

    private static JsonElement data(String name) throws IOException {
        try (InputStream in = ServerStandIn.class.getResourceAsStream(name)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Adds k=v pairs; a query keeps '+' (Retrofit sends it raw), a form body reads it as a blank. */
    private static void parsePairs(String text, boolean query, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (query) {
                value = value.replace("+", "%2B");
            }
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
