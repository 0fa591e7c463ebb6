/*
 * Stand-in for the SDK's servers, which can't be had here: one HTTPS server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver, with the keystore stubs/backend.jks), started in-process by the tests and
 * the example. /v1/register opens the syncKey and the body, refuses an app key it was not given
 * (code 1008) and issues uid, password and RegistrationID; /v1/login answers 0 for a uid it issued
 * and 1011 otherwise; /v3/report checks the Basic digest of the body (401 when wrong) and keeps
 * what it received. Every answered call is listed in calls as "path:code".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import cn.jiguang.alivesdk.util.AuthKeys;

public class BackendStub {
    private static final char[] PASS = "changeit".toCharArray();

    private final HttpsServer server;
    private final KeyStore keyStore;
    private final List<String> appKeys;
    private final AtomicLong nextUid = new AtomicLong(10001);
    /** uid to password of every device registered here. */
    public final Map<Long, String> issued = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public BackendStub(String... appKeys) throws Exception {
        this.appKeys = Arrays.asList(appKeys);
        keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/backend.jks")) {
            keyStore.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/register", ex -> handle(ex, this::register));
        server.createContext("/v1/login", ex -> handle(ex, this::login));
        server.createContext("/v3/report", ex -> handle(ex, this::report));
        server.start();
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String certPem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(keyStore.getCertificate("backend").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        /** The answer as {status, body}. */
        Object[] answer(String[] credentials, byte[] body) throws Exception;
    }

    private void handle(HttpExchange ex, Endpoint endpoint) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] credentials = auth == null ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
            Object[] answer = credentials.length < 2 ? new Object[]{401, ""} : endpoint.answer(credentials, body);
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            calls.add(ex.getRequestURI().getPath() + ":" + (answer[0].equals(200) ? new JSONObject((String) answer[1]).optInt("code") : answer[0]));
            ex.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            calls.add(ex.getRequestURI().getPath() + ":" + e);
        } finally {
            ex.close();
        }
    }

    /** The body opened with the syncKey that the credentials seal with the key id's secret. */
    private static JSONObject open(String[] credentials, byte[] body, String keyId, String secret) throws Exception {
        if (!keyId.equals(credentials[0])) return null;
        String syncKey = new String(aes(Base64.getDecoder().decode(credentials[1]), secret), StandardCharsets.UTF_8);
        return new JSONObject(new String(aes(body, syncKey), StandardCharsets.UTF_8));
    }

    private static byte[] aes(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }

    private Object[] register(String[] credentials, byte[] body) throws Exception {
        JSONObject request = open(credentials, body, AuthKeys.getRegisterKeyId(), AuthKeys.getRegisterSecret());
        if (request == null) return new Object[]{401, ""};
        if (!appKeys.contains(request.optString("appkey"))) return new Object[]{200, "{\"code\":1008}"};
        long uid = nextUid.getAndIncrement();
        String password = UUID.randomUUID().toString();
        issued.put(uid, password);
        return new Object[]{200, new JSONObject().put("code", 0).put("uid", uid).put("password", password)
                .put("RegistrationID", "rid" + uid).toString()};
    }

    private Object[] login(String[] credentials, byte[] body) throws Exception {
        JSONObject request = open(credentials, body, AuthKeys.getLoginKeyId(), AuthKeys.getLoginSecret());
        if (request == null) return new Object[]{401, ""};
        return new Object[]{200, "{\"code\":" + (issued.containsKey(request.optLong("uid")) ? 0 : 1011) + "}"};
    }

    private Object[] report(String[] credentials, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                (credentials[0] + text + AuthKeys.getPassword()).getBytes(StandardCharsets.UTF_8));
        StringBuilder digest = new StringBuilder();
        for (byte b : hash) digest.append(String.format("%02x", b));
        if (!AuthKeys.getUsername().equals(credentials[0]) || !digest.toString().equals(credentials[1])) {
            return new Object[]{401, ""};
        }
        reports.add(new JSONObject(text));
        return new Object[]{200, "{\"code\":0}"};
    }
}
