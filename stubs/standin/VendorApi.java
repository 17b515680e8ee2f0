// Stand-in for the speaker maker's web API (himalayanapi, feedbackapi, upgradeapi, versionlogapi at api.vendor.example), on 127.0.0.1 only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers the app's form posts (POST http://api.vendor.example/&lt;api&gt;, the host pointed at
 * 127.0.0.1 by stubs/hosts) from the devices, firmware and release notes in vendor-api.json, and
 * keeps the feedback it is sent. Every answer is a JSON object whose "code" is 0 on success; a
 * device that the data does not hold (imei, and mac where it is sent) gets code 2. It also serves
 * a solid PNG at /img/&lt;name&gt;.png for the images it hands out. The public fields are the
 * switches; set them before or while running.
 */
public class VendorApi {
    public static final int PORT = 80;

    /** When non-zero, every API request is answered with this code and errorMsg. */
    public volatile int errorCode;
    public volatile String errorMsg = "服务器维护中";
    /** Answer feedback with result false and keep nothing. */
    public volatile boolean refuseFeedback;
    /** Every feedback form kept, in order of arrival. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The data loaded from vendor-api.json; a test may change it. */
    public final JSONObject data;

    private final int port;
    private HttpServer server;

    public VendorApi() {
        this(PORT);
    }

    public VendorApi(int port) {
        this.port = port;
        try (InputStream in = VendorApi.class.getResourceAsStream("vendor-api.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("vendor-api.json", e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = PORT, code = 0;
        String msg = null;
        boolean refuse = false;
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "port": port = Integer.parseInt(value); break;
                case "error":
                    String[] cm = value.split(":", 2);
                    code = Integer.parseInt(cm[0]);
                    msg = cm.length > 1 ? cm[1] : null;
                    break;
                case "refuse": refuse = true; break;
                default:
                    System.err.println("usage: VendorApi [port=80] [error=CODE[:MSG]] [refuse]");
                    return;
            }
        }
        VendorApi api = new VendorApi(port);
        api.errorCode = code;
        if (msg != null) api.errorMsg = msg;
        api.refuseFeedback = refuse;
        api.start();
        System.out.println("vendor web API stand-in on 127.0.0.1:" + api.getPort());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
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
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                body = png(path);
                type = "image/png";
            } else {
                Map<String, String> form = form(exchange);
                JSONObject answer = errorCode != 0 ? error(errorCode, errorMsg)
                        : answer(path.substring(1), form, exchange.getRemoteAddress().getAddress().getHostAddress());
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=UTF-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String api, Map<String, String> form, String remote) throws JSONException {
        String comm = form.containsKey("comm") ? form.get("comm") : "";
        switch (api + "/" + comm) {
            case "feedbackapi/createfeedback": return createFeedback(form, remote);
            case "upgradeapi/upgrade": return upgrade(form);
            case "versionlogapi/findnewversioninfo": return versionInfo(form);
            case "himalayanapi/banner": return banner(form);
            case "himalayanapi/albumid": return albumIds(form);
            default: return error(404, "未知请求: " + api + " " + comm);
        }
    }

    private JSONObject createFeedback(Map<String, String> form, String remote) throws JSONException {
        String content = form.containsKey("feedbackcontent") ? form.get("feedbackcontent") : "";
        if (!form.containsKey("feedbackremoteaddress") || form.get("feedbackremoteaddress").isEmpty()) {
            form.put("feedbackremoteaddress", remote);
        }
        boolean kept = !refuseFeedback && !content.isEmpty();
        if (kept) {
            feedback.add(form);
        }
        JSONObject answer = ok().put("comm", "createfeedback").put("result", kept)
                .put("content", kept ? "feedback " + feedback.size() + " kept" : "feedback not kept");
        for (String key : new String[]{"feedbackcontent", "feedbackiphone", "feedbackemail", "feedbackremoteaddress"}) {
            answer.put(key, form.containsKey(key) ? form.get(key) : "");
        }
        return answer;
    }

    /**
     * The device's record with the firmware on offer: cversion is what it runs, sversion the offer.
     * With no firmware in the data, result is null.
     */
    private JSONObject upgrade(Map<String, String> form) throws JSONException {
        JSONObject device = device(form.get("deviceimei"), form.get("devicemac"));
        if (device == null) {
            return unknownDevice();
        }
        if (!data.has("firmware")) {
            return ok().put("result", JSONObject.NULL);
        }
        JSONObject result = new JSONObject().put("imei", device.getString("imei")).put("mac", device.getString("mac"))
                .put("unimei", device.optString("unimei")).put("cversion", device.getString("cversion"));
        JSONObject firmware = data.getJSONObject("firmware");
        for (Iterator<String> keys = firmware.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, firmware.get(key));
        }
        return ok().put("result", result);
    }

    /** Each form field but comm names the note it asks for; the answer holds that note under the field's name. */
    private JSONObject versionInfo(Map<String, String> form) throws JSONException {
        JSONObject notes = data.getJSONObject("versionlog");
        JSONObject answer = ok();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getKey().equals("comm")) {
                answer.put(field.getKey(), notes.optString(field.getValue()));
            }
        }
        return answer;
    }

    private JSONObject banner(Map<String, String> form) throws JSONException {
        JSONObject device = device(form.get("deviceimei"), null);
        if (device == null) {
            return unknownDevice();
        }
        JSONArray banners = device.optJSONArray("banner");
        return ok().put("result", banners != null ? banners : new JSONArray());
    }

    /** The album-id lists as a JSON string in content; result false when the device has none. */
    private JSONObject albumIds(Map<String, String> form) throws JSONException {
        JSONObject device = device(form.get("deviceimei"), form.get("devicemac"));
        if (device == null) {
            return unknownDevice();
        }
        JSONObject albums = device.optJSONObject("albums");
        return ok().put("comm", "albumid").put("result", albums != null)
                .put("content", albums != null ? albums.toString() : "");
    }

    /** The record with this imei and, when mac is given, this mac (compared without separators or case). */
    private JSONObject device(String imei, String mac) throws JSONException {
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.getString("imei").equals(imei)
                    && (mac == null || plainMac(device.getString("mac")).equals(plainMac(mac)))) {
                return device;
            }
        }
        return null;
    }

    private static String plainMac(String mac) {
        return mac.replace(":", "").replace("-", "").toUpperCase();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok");
    }

    private static JSONObject unknownDevice() throws JSONException {
        return error(2, "未找到该设备");
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** The posted form (and any query), decoded as UTF-8, in order. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String text : new String[]{query, body}) {
            if (text == null || text.isEmpty()) continue;
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    /** A 320x120 image of one colour, chosen by the name. */
    private static byte[] png(String name) throws IOException {
        Color[] colours = {new Color(0xC0392B), new Color(0x2980B9), new Color(0x27AE60), new Color(0x8E44AD)};
        BufferedImage image = new BufferedImage(320, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = colours[Math.floorMod(name.hashCode(), colours.length)].getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
