/*
 * STAND-IN for the face service (the online or offline face server the AI app calls over HTTP).
 * JSON over HTTP on loopback only: /token, /face/detect (gender, age and glasses of each face, or
 * adding the face to the face set under a name), /face/identify (scores of a face against the
 * face set), /face/info (the name of a registered face) and /face/compare (the score of two
 * faces). Each answer has a result code ("00000000" for success) and a message. In the online
 * role each token call hands out a new token that the face requests must carry; in the offline
 * role (start(port, true)) the token is the offline server's fixed "123zk456" and face requests
 * are taken whatever token they carry.
 *
 * Every answer is computed from the pictures sent: a face is a skin region that
 * ZKFaceDetectService finds and that holds dark features (eyes, brows, mouth); its descriptor is
 * the grid of its dark share, and two faces score the square of the correlation of their
 * descriptors (0 to 1000). The dark rows of the face's middle strip give the rest: lines on the forehead (age),
 * a bridge between the eyes (glasses) and a moustache above the mouth (a man).
 */
package com.quanetia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanetia.biometric.ZKFaceDetectService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class FaceServer {

    private static final String SUCCESS = "00000000";
    /** Descriptor grid, columns by rows over the face's box. */
    private static final int GW = 32, GH = 40;
    private static final Map<Integer, HttpServer> servers = new HashMap<>();

    private static final String OFFLINE_TOKEN = "123zk456";

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final boolean offline;
    private final Map<String, Face> faceSet = new LinkedHashMap<>();

    private FaceServer(boolean offline) {
        this.offline = offline;
    }

    /** Starts an online server on 127.0.0.1 (port 0: a free one) and returns its port. */
    public static int start(int port) throws IOException {
        return start(port, false);
    }

    /** Starts a server in the offline (true) or online role on 127.0.0.1 and returns its port. */
    public static synchronized int start(int port, boolean offline) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FaceServer faces = new FaceServer(offline);
        server.createContext("/", faces::handle);
        server.start();
        servers.put(server.getAddress().getPort(), server);
        return server.getAddress().getPort();
    }

    public static synchronized void stop(int port) {
        HttpServer server = servers.remove(port);
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            answer = answer(exchange.getRequestURI().getPath(),
                    JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject());
        } catch (RuntimeException e) {
            answer = error("10000002", "bad request");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private synchronized JsonObject answer(String path, JsonObject request) {
        JsonObject ok = error(SUCCESS, "success");
        if ("/token".equals(path)) {
            String token = offline ? OFFLINE_TOKEN : UUID.randomUUID().toString();
            tokens.add(token);
            ok.addProperty("token", token);
            return ok;
        }
        if (!offline && (!request.has("token") || request.get("token").isJsonNull() || !tokens.contains(request.get("token").getAsString()))) {
            return error("10000001", "invalid token");
        }
        switch (path) {
            case "/face/detect": {
                List<Face> faces = faces(request.get("image").getAsString());
                if (request.get("mode").getAsInt() == 1) {
                    if (faces.isEmpty()) {
                        return error("20000001", "no face found");
                    }
                    Face face = faces.get(0);
                    face.name = request.get("name").getAsString();
                    String faceId = "face" + (faceSet.size() + 1);
                    faceSet.put(faceId, face);
                    ok.addProperty("faceId", faceId);
                    return ok;
                }
                JsonArray list = new JsonArray();
                for (Face face : faces) {
                    JsonObject item = new JsonObject();
                    item.addProperty("gender", face.man ? 1 : 0);
                    item.addProperty("age", face.age);
                    JsonObject features = new JsonObject();
                    features.addProperty("glasses", face.glasses ? "Common" : "None");
                    item.add("faceFeatures", features);
                    list.add(item);
                }
                ok.add("faces", list);
                return ok;
            }
            case "/face/identify": {
                List<Face> faces = faces(request.get("image").getAsString());
                if (faces.isEmpty()) {
                    return error("20000001", "no face found");
                }
                List<JsonObject> scores = new ArrayList<>();
                for (Map.Entry<String, Face> entry : faceSet.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("faceId", entry.getKey());
                    item.addProperty("score", faces.get(0).score(entry.getValue()));
                    scores.add(item);
                }
                scores.sort((a, b) -> b.get("score").getAsInt() - a.get("score").getAsInt());
                JsonArray list = new JsonArray();
                scores.forEach(list::add);
                ok.add("resultScores", list);
                return ok;
            }
            case "/face/info": {
                Face face = faceSet.get(request.get("faceId").getAsString());
                if (face == null) {
                    return error("20000002", "face not found");
                }
                ok.addProperty("name", face.name);
                return ok;
            }
            case "/face/compare": {
                List<Face> first = faces(request.get("image1").getAsString());
                List<Face> second = faces(request.get("image2").getAsString());
                if (first.isEmpty() || second.isEmpty()) {
                    return error("20000001", "no face found");
                }
                ok.addProperty("score", first.get(0).score(second.get(0)));
                return ok;
            }
            default:
                return error("10000003", "unknown request " + path);
        }
    }

    private static JsonObject error(String code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    /** The faces of a base64 picture (JPEG or PNG), largest first. */
    static List<Face> faces(String base64) {
        List<Face> faces = new ArrayList<>();
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return faces;
        }
        if (image == null) {
            return faces;
        }
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
        byte[] bgr = new byte[w * h * 3];
        for (int i = 0; i < rgb.length; i++) {
            bgr[i * 3] = (byte) rgb[i];
            bgr[i * 3 + 1] = (byte) (rgb[i] >> 8);
            bgr[i * 3 + 2] = (byte) (rgb[i] >> 16);
        }
        long context = ZKFaceDetectService.createContext();
        try {
            int[] count = new int[1];
            if (ZKFaceDetectService.detect(context, bgr, w, h, null, count) != 0) {
                return faces;
            }
            for (int i = 0; i < count[0]; i++) {
                int[] rect = new int[4];
                ZKFaceDetectService.getFaceRect(ZKFaceDetectService.getFaceContext(context, i), rect);
                Face face = Face.of(rgb, w, rect);
                if (face != null) {
                    faces.add(face);
                }
            }
            faces.sort((a, b) -> b.area - a.area);
        } finally {
            ZKFaceDetectService.closeContext(context);
        }
        return faces;
    }

    static class Face {
        final double[] grid = new double[GW * GH];
        final boolean[] inside = new boolean[GW * GH];
        boolean man, glasses;
        int age, area;
        String name;

        /** The face in rect of the picture, or null when the region holds no dark features. */
        static Face of(int[] rgb, int width, int[] rect) {
            int x0 = rect[0], y0 = rect[1], w = rect[2], h = rect[3];
            double[] lum = new double[w * h];
            boolean[] oval = new boolean[w * h];
            double sum = 0;
            int n = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = rgb[(y0 + y) * width + x0 + x];
                    lum[y * w + x] = 0.299 * ((c >> 16) & 0xff) + 0.587 * ((c >> 8) & 0xff) + 0.114 * (c & 0xff);
                    double u = (x + 0.5) / w - 0.5, v = (y + 0.5) / h - 0.5;
                    oval[y * w + x] = u * u + v * v <= 0.2;
                    if (oval[y * w + x]) {
                        sum += lum[y * w + x];
                        n++;
                    }
                }
            }
            double dark = 0.6 * sum / Math.max(n, 1);
            int darkCount = 0;
            for (int i = 0; i < lum.length; i++) {
                if (oval[i] && lum[i] < dark) {
                    darkCount++;
                }
            }
            if (darkCount < n / 100 + 1) {
                return null;
            }
            Face face = new Face();
            face.area = w * h;
            for (int gy = 0; gy < GH; gy++) {
                for (int gx = 0; gx < GW; gx++) {
                    double s = 0;
                    int m = 0;
                    for (int y = gy * h / GH; y < (gy + 1) * h / GH; y++) {
                        for (int x = gx * w / GW; x < (gx + 1) * w / GW; x++) {
                            s += lum[y * w + x] < dark ? 1 : 0;
                            m++;
                        }
                    }
                    double u = (gx + 0.5) / GW - 0.5, v = (gy + 0.5) / GH - 0.5;
                    face.inside[gy * GW + gx] = u * u + v * v <= 0.2 && m > 0;
                    face.grid[gy * GW + gx] = m > 0 ? s / m : 0;
                }
            }
            // dark runs of the middle strip, top to bottom: forehead lines, glasses' bridge, moustache and mouth
            int lines = 0, bridges = 0, below = 0;
            boolean wasDark = false;
            for (int y = 0; y < h; y++) {
                int d = 0, m = 0;
                for (int x = (int) (w * 0.44); x < w * 0.56; x++) {
                    if (oval[y * w + x]) {
                        m++;
                        d += lum[y * w + x] < dark ? 1 : 0;
                    }
                }
                boolean isDark = m > 0 && d * 2 >= m;
                if (isDark && !wasDark) {
                    double v = (double) y / h;
                    if (v < 0.3) {
                        lines++;
                    } else if (v < 0.55) {
                        bridges++;
                    } else {
                        below++;
                    }
                }
                wasDark = isDark;
            }
            face.age = 22 + 12 * lines;
            face.glasses = bridges > 0;
            face.man = below >= 2;
            return face;
        }

        /** The square of the correlation of the two darkness grids inside the oval, as 0 to 1000. */
        int score(Face other) {
            double ma = 0, mb = 0;
            int n = 0;
            for (int i = 0; i < grid.length; i++) {
                if (inside[i]) {
                    ma += grid[i];
                    mb += other.grid[i];
                    n++;
                }
            }
            ma /= n;
            mb /= n;
            double ab = 0, aa = 0, bb = 0;
            for (int i = 0; i < grid.length; i++) {
                if (inside[i]) {
                    ab += (grid[i] - ma) * (other.grid[i] - mb);
                    aa += (grid[i] - ma) * (grid[i] - ma);
                    bb += (other.grid[i] - mb) * (other.grid[i] - mb);
                }
            }
            double r = aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
            return r <= 0 ? 0 : (int) Math.round(1000 * r * r);
        }
    }
}
