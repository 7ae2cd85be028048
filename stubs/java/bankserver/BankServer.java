/*
 * Stand-in for the bank's fund-verification server (a payment service that cannot be had here).
 * It answers the screens' ".do" form posts under any base path on 127.0.0.1, one session per
 * cookie: I issues an image code (a Base64 PNG, the code printed to the log), T checks it and
 * "sends" an SMS code (printed), V/S/C/R check the SMS code. It cannot decrypt the password, so it
 * does not judge it. Run alone: java -cp target/classes bankserver.BankServer [port]
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class BankServer {
    /** The seven segments of each digit: top, top-right, bottom-right, bottom, bottom-left, top-left, middle. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private final HttpServer server;
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The codes last issued, as the log shows them (for whoever plays the user). */
    public volatile String lastImageCode;
    public volatile String lastSmsCode;

    public BankServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BankServer s = new BankServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("[bank] listening on 127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String id = cookie != null && cookie.contains("BANKSESSION=") ? cookie.replaceAll(".*BANKSESSION=([^;]*).*", "$1") : null;
        if (id == null || !sessions.containsKey(id)) {
            id = Long.toHexString(random.nextLong());
            sessions.put(id, new ConcurrentHashMap<>());
            ex.getResponseHeaders().add("Set-Cookie", "BANKSESSION=" + id + "; Path=/");
        }
        Map<String, String> session = sessions.get(id);
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = ex.getRequestURI().getPath();
        String op = path.endsWith(".do") ? path.substring(path.lastIndexOf('/') + 1, path.length() - 3) : "";
        String answer;
        if (op.equals("KH0007")) {
            answer = "{\"status\":\"1\"}";
        } else if (!op.startsWith("nonpartyVerify_sdk_")) {
            answer = fail("未知交易");
        } else if (form.getOrDefault("orderid", "").isEmpty()) {
            answer = fail("缺少交易流水号");
        } else {
            answer = answer(op.substring(op.length() - 1), form, session, id);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String op, Map<String, String> form, Map<String, String> session, String id) throws IOException {
        switch (op) {
            case "I": {
                String code = String.format("%04d", random.nextInt(10000));
                session.put("img", code);
                lastImageCode = code;
                System.out.println("[bank] image code for session " + id + ": " + code);
                return "{\"flag\":\"1\",\"checkCode\":\"" + Base64.getEncoder().encodeToString(png(code)) + "\"}";
            }
            case "T": {
                if (session.get("img") == null || !session.get("img").equals(form.get("checkCode"))) {
                    return fail("图片验证码错误");
                }
                String sms = String.format("%06d", random.nextInt(1000000));
                session.put("sms", sms);
                lastSmsCode = sms;
                System.out.println("[bank] SMS code to mobile " + form.get("mobile") + ": " + sms);
                return "{\"flag\":\"1\",\"remark\":\"短信已发送\"}";
            }
            case "V":
            case "S":
            case "C":
            case "R":
                if (session.get("sms") == null || !session.get("sms").equals(form.get("checkCode"))) {
                    return fail("动态密码错误");
                }
                if (form.getOrDefault("newPassword", "").isEmpty() || (op.equals("C") && form.getOrDefault("oldPassword", "").isEmpty())) {
                    return fail("缺少密码");
                }
                session.remove("sms");
                return "{\"flag\":\"1\",\"remark\":\"交易成功\",\"orderid\":\"" + form.get("orderid") + "\"}";
            default:
                return fail("未知交易");
        }
    }

    private static String fail(String remark) {
        return "{\"flag\":\"0\",\"remark\":\"" + remark + "\"}";
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The code drawn as seven-segment digits, so no font is needed. */
    private static byte[] png(String code) throws IOException {
        BufferedImage image = new BufferedImage(24 * code.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x1E6FD9));
        int[][] bars = {{2, 0, 12, 3}, {13, 2, 3, 15}, {13, 19, 3, 15}, {2, 33, 12, 3}, {0, 19, 3, 15}, {0, 2, 3, 15}, {2, 17, 12, 3}};
        for (int i = 0; i < code.length(); i++) {
            int mask = SEGMENTS[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((mask & (1 << s)) != 0) {
                    g.fillRect(6 + i * 24 + bars[s][0], 2 + bars[s][1], bars[s][2], bars[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
