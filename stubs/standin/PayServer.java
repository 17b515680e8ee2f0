// Stand-in for the WeChat-pay order server (appDome/weixinpay.do) that PayRequestFactory asks for a prepay order, on 127.0.0.1 only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers each POST to /appDome/weixinpay.do with a new prepay order: {"code":0,"msg":"ok",
 * "parameter":"&lt;order JSON as a string&gt;"}, the order holding appid, partnerid, prepayid,
 * package, noncestr, timestamp and sign (MD5 of the sorted fields and a key). Nothing is charged.
 * The app reaches it through the system property xiaobo.pay.url.
 */
public class PayServer {
    public static final int PORT = 8081;
    public static final String PATH = "/appDome/weixinpay.do";
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String PARTNER_ID = "1900000109";
    private static final String KEY = "stand-in-signing-key";

    /** The order field left out of every answer (e.g. "sign"), or null for whole orders. */
    public volatile String omit;
    /** Every order handed out, as sent. */
    public final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The form body of every order request, as posted. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public PayServer() {
        this(PORT);
    }

    public PayServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        int port = PORT;
        String omit = null;
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "port": port = Integer.parseInt(value); break;
                case "omit": omit = value; break;
                default:
                    System.err.println("usage: PayServer [port=8081] [omit=FIELD]");
                    return;
            }
        }
        PayServer pay = new PayServer(port);
        pay.omit = omit;
        pay.start();
        System.out.println("pay server stand-in on http://127.0.0.1:" + pay.getPort() + PATH);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject order = order();
            orders.add(order);
            byte[] body = new JSONObject().put("code", 0).put("msg", "ok").put("parameter", order.toString())
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject order() throws JSONException, NoSuchAlgorithmException {
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", APP_ID);
        fields.put("partnerid", PARTNER_ID);
        fields.put("prepayid", "wx" + System.currentTimeMillis() + (orders.size() + 1));
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", new BigInteger(64, random).toString(16));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(signed.append("key=").append(KEY).toString().getBytes(StandardCharsets.UTF_8));
        fields.put("sign", String.format("%032X", new BigInteger(1, digest)));
        if (omit != null) {
            fields.remove(omit);
        }
        return new JSONObject(fields);
    }
}
