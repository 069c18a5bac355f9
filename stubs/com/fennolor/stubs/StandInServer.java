package com.fennolor.stubs;

import com.fennolor.sdk.util.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the SDK's game server (a game's server is not rebuilt here): a JDK HttpServer on
 * loopback, on a free port, that answers each /account2/... path the SDK posts to with rescode "0"
 * and the fields its reply handler reads, computed from the request, or with an error code when
 * the request does not hold. It also serves the files of one folder under /files/, with Range, for
 * the offline download.
 * It holds the private half of the test key pair whose public half is the manifest's zlAppKey.
 */
public class StandInServer {
    private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBAKYduWlS9R4/CtgywejsAhegg2D9rsdKO5dxCTh8Hx7prVI8dctRhdZHXa+4cLWq5E+VBmNc6lbDt+VEoA7IT60w2NBZQlCUYBenQ3sf7oPeZ2djKfGZvLDBgZiM6WZI2zjOL4QlljJPJfKpK2XnUGpSj3hvyKdGfncflKJXDA+xAgMBAAECgYB0nblkL1DVAvzh+gAXPFfbrluM44qnbX2YO0p11O0kDngWm0s2iOykGUWz7o9xeZ7+H2h0qO36KzwWP679sbH8igji3H+s5z8J0Q2vcisxtf2mxjI81z8UtefWbtOeqrPqjYSnPzXNL9sJe6SX0VwGGiqQJcGY4689cqME2loYgQJBANLuKAyhZ8pTjilxw7nxx1eUt9qeFWiRZcVrPP4rUCa4ugFHQUbjk406jXlUp48lcsevRjeBV34LiGdSnTsq6O0CQQDJnD2z7nHl+1lIRYn+szjkZRw3FIBOki/v3X03tMwG4LgJlZJ75KEhOQUtch9ldMYvwH1Exvw+z5q2Hl35NX1VAkABfyEXndmPrPIYRy9dVWLVsz9utKpwOH/hW7ZuEz6ZV7wyICBNcXXtjZnNX5VkxZ4/3nWAFVHamhhYq1RkRBStAkAkHZUAEorcw/XueGaL9dcPMv2m8Ek7yfxEX8z6mayi3saZEO44u3AR34EJ7xOovQ5zp2vJUkwFhHMWhMIYzngxAkA+xFOZ9rqioQOC8utZl1i88/9zTzfzQVFzYTpla2xTeFqvnB6E4zYOpRxh/22aIEF/C//WRq1zt3PXk5HSM5rW";

    private final HttpServer server;
    private final File fileRoot;
    private final Map<String, String> passwords = new HashMap<>();
    /** Each request as "PATH {form fields}", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(File fileRoot) throws IOException {
        this.fileRoot = fileRoot;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server; tests and the example point the app's zlSvrUrl setting at url(). */
    public static StandInServer start(File fileRoot) throws IOException {
        return new StandInServer(fileRoot);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                serveFile(exchange, new File(fileRoot, path.substring("/files/".length())));
                return;
            }
            Map<String, String> form = readForm(exchange.getRequestBody());
            requests.add(path + " " + form);
            JSONObject reply = answer(path, form);
            if (reply == null) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, reply.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws Exception {
        JSONObject reply = new JSONObject().put("rescode", "0");
        if (form.getOrDefault("appid", "").isEmpty()) {
            return error("10001", "appid is missing");
        }
        switch (path) {
            case "/account2/register": {
                String name = form.getOrDefault("name", "");
                synchronized (passwords) {
                    if (name.isEmpty() || passwords.containsKey(name)) {
                        return error("10002", "account name is taken or empty");
                    }
                    passwords.put(name, passwordMd5(form.get("passwd")));
                }
                return reply.put("userid", userId(name));
            }
            case "/account2/login_with_passwd": {
                String name = form.getOrDefault("name", "");
                String md5;
                synchronized (passwords) {
                    md5 = passwords.get(name);
                }
                if (md5 == null || !md5.equals(passwordMd5(form.get("passwd")))) {
                    return error("10003", "wrong account name or password");
                }
                return account(reply, "1", name, name);
            }
            case "/account2/third_sdk_login":
            case "/account2/third_login_with_token_ext": {
                String platform = form.getOrDefault("platform", "");
                String token = form.getOrDefault("token", "");
                if (token.isEmpty()) {
                    return error("10072", "third-party token is empty").put("err_messige", "");
                }
                return account(reply, "2", platform + ":" + token, platform + " player");
            }
            case "/account2/get_googleplay_billid_with_openid":
            case "/account2/getXiaoMiBillidWithUserId": {
                String orderId = form.getOrDefault("order_id", "");
                String productId = form.getOrDefault("product_id", "");
                if (orderId.isEmpty() || productId.isEmpty()) {
                    return error("10041", "order id or product id is missing");
                }
                return reply.put("billid", "bill-" + md5(orderId + "/" + productId).substring(0, 16));
            }
            case "/account2/check_google_receipt_with_openid": {
                if (form.getOrDefault("signature", "").isEmpty()) {
                    return error("10122", "receipt has no signature");
                }
                String signedBill = new JSONObject(form.getOrDefault("signed_data", "{}")).optString("obfuscatedAccountId");
                return form.getOrDefault("bill_id", "").equals(signedBill) ? reply : error("10039", "receipt matches another bill id");
            }
            case "/account2/checkXiaoMiReceiptWithUserId":
                return form.getOrDefault("purchase_token", "").isEmpty() || form.getOrDefault("bill_id", "").isEmpty()
                        ? error("10037", "receipt check invalid") : reply;
            case "/account2/xiaomiPayInit":
                return reply.put("webhook_url", url() + "/xiaomi/webhook/" + form.get("appid"));
            default:
                return null;
        }
    }

    private static JSONObject account(JSONObject reply, String usertype, String key, String showname) throws Exception {
        return reply.put("token", md5(key + System.nanoTime())).put("openid", "open-" + md5(key).substring(0, 12))
                .put("userid", userId(key)).put("usertype", usertype).put("showname", showname).put("showtype", "1");
    }

    private static String userId(String key) {
        return String.valueOf(Math.abs((long) key.hashCode()));
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("rescode", code).put("messige", message);
    }

    private static String md5(String text) {
        return MD5Util.MD5Encode(text, "UTF-8");
    }

    /** passwd is RSA(md5 + "|" + seconds) with the app key: the md5 part. */
    private static String passwordMd5(String passwd) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        String plain = new String(cipher.doFinal(Base64.getDecoder().decode(passwd)), "UTF-8");
        return plain.substring(0, plain.indexOf('|'));
    }

    private static Map<String, String> readForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), "UTF-8");
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The whole file, or from "Range: bytes=N-" on with 206; 416 past its end. */
    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        if (start >= file.length() && start > 0) {
            send(exchange, 416, new byte[0]);
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // the client paused or cancelled mid-file
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
