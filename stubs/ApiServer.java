import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands in for the app's API server, which can't be had: plain Java, state in memory. It prints
 * each SMS code it "sends" (the stand-in for the SMS gateway) and each captcha it draws.
 * Start: java stubs/ApiServer.java [port, default 8080] [captcha on|off, default on]
 */
public class ApiServer {
    private final boolean captchaOn;
    private final Random random = new Random();
    private final Set<String> boundPhones = new HashSet<String>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private String captcha = "";

    ApiServer(boolean captchaOn) {
        this.captchaOn = captchaOn;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api = new ApiServer(args.length < 2 || args[1].equals("on"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + port + ", captcha " + (api.captchaOn ? "on" : "off"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        switch (exchange.getRequestURI().getPath()) {
            case "/verify/config":
                reply(exchange, "{\"ret\":0,\"data\":{\"open\":" + (captchaOn ? 1 : 0) + "}}");
                break;
            case "/verify/pic":
                captcha = "";
                for (int i = 0; i < 4; i++) {
                    captcha += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
                }
                System.out.println("captcha " + captcha);
                send(exchange, "image/png", drawCaptcha());
                break;
            case "/user/sendsms":
                String phone = form.get("phone");
                if (captchaOn && (captcha.isEmpty() || !captcha.equalsIgnoreCase(form.get("code")))) {
                    fail(exchange, 1, "图形验证码错误");
                } else if (boundPhones.contains(phone)) {
                    fail(exchange, 705, "该手机号已绑定其他账号");
                } else {
                    String code = String.format("%06d", random.nextInt(1000000));
                    smsCodes.put(phone, code);
                    System.out.println("SMS " + phone + " " + code);
                    reply(exchange, "{\"ret\":0}");
                }
                break;
            case "/user/bindphone":
                String code = smsCodes.get(form.get("phone"));
                if (code == null || !code.equals(form.get("code"))) {
                    fail(exchange, 1, "短信验证码错误");
                } else {
                    smsCodes.remove(form.get("phone"));
                    boundPhones.add(form.get("phone"));
                    if ("3".equals(form.get("type"))) {
                        boundPhones.remove(form.get("old_phone"));
                    }
                    reply(exchange, "{\"ret\":0}");
                }
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return form;
    }

    private byte[] drawCaptcha() throws IOException {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 80, 30);
        graphics.setColor(new Color(30, 60, 160));
        graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
        graphics.drawString(captcha, 6, 23);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void fail(HttpExchange exchange, int ret, String text) throws IOException {
        reply(exchange, "{\"ret\":" + ret + ",\"text\":\"" + text + "\"}");
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        send(exchange, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
