// Stands in for the app's PHP backend: a small HTTP server on 127.0.0.1 that answers the app's
// endpoints from its own JSON data file and writes every change back to that file.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Routes on the last path segment ("Name.php"), whatever host or directory the app used. Any other
 * path is served as a file from the "images" folder beside the data file. Start with
 * {@code start(port, dataFile)} (port 0 picks a free one) or {@code main(port, dataFile)}.
 */
public final class BackendServer {
    private static final int MAX_DEVICES = 5;

    private final HttpServer server;
    private final File dataFile;
    private final Path images;
    private final JSONObject db;

    private BackendServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile.getAbsoluteFile();
        this.images = new File(this.dataFile.getParentFile(), "images").toPath().normalize();
        try {
            db = new JSONObject(new String(Files.readAllBytes(this.dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port, File dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(s.port());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String reply = null;
            if (name.endsWith(".php")) {
                Map<String, String> p = params(ex);
                synchronized (this) {
                    reply = answer(name.substring(0, name.length() - 4), p);
                }
            }
            if (reply != null) {
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                Path f = images.resolve(path.replaceFirst("^/+", "")).normalize();
                if (f.startsWith(images) && Files.isRegularFile(f)) {
                    String type = URLConnection.guessContentTypeFromName(f.toString());
                    send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string and form-encoded body, merged. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    private String answer(String name, Map<String, String> p) throws JSONException {
        String maid = p.getOrDefault("maid", "");
        JSONObject r = new JSONObject();
        switch (name) {
            case "GetDeviceSignOut_v1":
                r.put("renew", renew(maid, p.getOrDefault("serialid", ""), p.getOrDefault("pattern", "")));
                break;
            case "GetWebsiteList_v6":
                websiteList(r);
                r.put("renew", renew(maid, p.getOrDefault("serialid", ""), p.getOrDefault("pattern", "")));
                break;
            case "GetYoutubeList_v6": {
                JSONObject ch = find("channels", "webid", p.get("webid"));
                JSONArray data = new JSONArray();
                if (ch != null) {
                    JSONArray tracks = list(ch, "tracks");
                    for (int i = 0; i < tracks.length(); i++) data.put(track(tracks.getJSONObject(i)));
                }
                r.put("data", data.toString());
                r.put("bdata", beats(ch).toString());
                break;
            }
            case "GetCardList_v1":
                cardList(r, maid, p.get("cid"));
                break;
            case "GetEMailProof_v2": {
                JSONObject m = find("members", "maid", maid);
                r.put("is_proof", m != null && m.optBoolean("proven") ? "0" : "1");
                r.put("a_version", config().optInt("a_version"));
                JSONArray cards = new JSONArray();
                for (JSONObject c : where("cards", "maid", maid)) cards.put(card(c));
                r.put("card_data", cards.toString());
                break;
            }
            case "GetMemberInfo_v1": {
                JSONObject m = find("members", "accid", p.get("accid"));
                if (m == null) return r.put("decide", "2").toString();
                if (!m.optString("password").equals(unbase64(p.get("pswd"))) || m.optString("password").isEmpty())
                    return r.put("decide", "3").toString();
                signIn(r, m, p);
                break;
            }
            case "SendMemberInfo_v1":
                memberInfo(r, p);
                break;
            case "SendDeviceSignOut_v1": {
                JSONArray devices = arr("devices");
                boolean freed = false;
                for (int i = devices.length() - 1; i >= 0; i--) {
                    JSONObject d = devices.getJSONObject(i);
                    if (d.optString("maid").equals(maid) && d.optString("wdid").equals(p.get("wdid"))
                            && d.optString("serialid").equals(p.get("serialid"))) {
                        devices.remove(i);
                        freed = true;
                    }
                }
                if (freed) record("signouts", p, "maid", "wdid", "serialid", "pattern");
                r.put("result", freed ? "1" : "0");
                break;
            }
            case "SendNewVerifyToMember_v1": {
                JSONObject m = find("members", "accid", p.get("accid"));
                boolean sent = m != null && !m.optBoolean("proven");
                if (sent) record("resends", p, "accid");
                r.put("renew", sent ? 1 : 0);
                break;
            }
            case "SendChannelToCard_v2":
                channelToCard(r, maid, p.getOrDefault("cjson", "[]"));
                break;
            case "SendYoutubeToCardList_v1": {
                JSONObject c = find("cards", "cid", p.get("cid"));
                if (c == null || !c.optString("maid").equals(maid) || p.get("stid") == null) {
                    r.put("result", "0");
                    break;
                }
                JSONObject s = cardSong(c.optString("cid"), p.get("stid"), p.getOrDefault("webid", ""));
                s.put("is_del", p.getOrDefault("parameter", "0"));
                save();
                r.put("result", "1").put("clid", s.optString("clid")).put("is_del", s.optString("is_del"));
                break;
            }
            case "SendTrackToFailureNotification_v2":
                record("failures", p, "maid", "track", "stype", "img", "serialid", "pattern");
                r.put("result", "1");
                break;
            case "sendFeedBack_v2":
                record("feedback", p, "maid", "nameTxt", "mailTxt", "subjectTxt", "noteTxt");
                r.put("result", "1");
                break;
            default:
                return null;
        }
        return r.toString();
    }

    /**
     * "1" while this serial is one of the member's devices. A serial that is not listed (its place
     * was freed after a full sign-in) takes a free place, unless it was itself signed out since.
     */
    private String renew(String maid, String serial, String pattern) throws JSONException {
        if (find("members", "maid", maid) == null) return "0";
        for (JSONObject d : where("devices", "maid", maid))
            if (d.optString("serialid").equals(serial)) return "1";
        for (JSONObject s : where("signouts", "maid", maid))
            if (s.optString("serialid").equals(serial)) return "0";
        return admit(maid, serial, pattern).length() == 0 ? "1" : "0";
    }

    private void websiteList(JSONObject r) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray channels = arr("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i), o = new JSONObject();
            o.put("webid", c.optString("webid")).put("aiid", c.optString("aiid"))
                    .put("count", String.valueOf(list(c, "tracks").length()))
                    .put("wtype", c.optString("wtype", "0")).put("path_img", c.optString("path_img"))
                    .put("phpname", c.optString("phpname"));
            names(c, o, "wtitle", "wtitle", "wtitle_tw", "wtitle_ch", "wtitle_jp");
            data.put(o);
        }
        JSONArray top = new JSONArray(), mp = new JSONArray(), goods = new JSONArray();
        for (int i = 0; i < arr("categories").length(); i++) {
            JSONObject c = arr("categories").getJSONObject(i), o = new JSONObject().put("aiid", c.optString("aiid"));
            top.put(names(c, o, "ainame", "ainame", "ainame_tw", "ainame_ch", "ainame_jp"));
        }
        for (int i = 0; i < arr("mpdata").length(); i++) {
            JSONObject c = arr("mpdata").getJSONObject(i);
            JSONObject o = new JSONObject().put("aiid", c.optString("aiid")).put("path_img", c.optString("path_img"));
            mp.put(names(c, o, "ainame", "ainame", "ainame_tw", "ainame_ch", "ainame_jp"));
        }
        for (int i = 0; i < arr("goods").length(); i++) {
            JSONObject g = arr("goods").getJSONObject(i);
            goods.put(new JSONObject().put("mg_sku", g.optString("mg_sku")).put("mgimg", g.optString("mgimg"))
                    .put("mgtype", g.optString("mgtype")).put("mgshow", g.optString("mgshow", "0"))
                    .put("is_close", g.optString("is_close", "0")));
        }
        JSONObject cfg = config();
        r.put("a_version", cfg.optInt("a_version")).put("adkey3", cfg.optString("adkey3"))
                .put("adkey4", cfg.optString("adkey4")).put("data", data.toString())
                .put("mdata", top.toString()).put("goods_data", goods.toString()).put("mpdata", mp.toString());
    }

    /** Songs of every channel linked to the member's card, with the card's own is_del marks. */
    private void cardList(JSONObject r, String maid, String cid) throws JSONException {
        JSONObject c = find("cards", "cid", cid);
        JSONArray data = new JSONArray();
        JSONObject first = null;
        if (c != null && c.optString("maid").equals(maid)) {
            JSONArray links = list(c, "webids");
            for (int i = 0; i < links.length(); i++) {
                JSONObject ch = find("channels", "webid", links.getString(i));
                if (ch == null) continue;
                if (first == null) first = ch;
                JSONArray tracks = list(ch, "tracks");
                for (int j = 0; j < tracks.length(); j++) {
                    JSONObject t = tracks.getJSONObject(j);
                    JSONObject s = cardSong(cid, t.optString("stid"), ch.optString("webid"));
                    data.put(track(t).put("clid", s.optString("clid")).put("webid", s.optString("webid"))
                            .put("is_del", s.optString("is_del")));
                }
            }
            save();
        }
        r.put("data", data.toString()).put("bdata", beats(first).toString());
    }

    private void memberInfo(JSONObject r, Map<String, String> p) throws JSONException {
        String matype = p.getOrDefault("matype", "10"), accid = p.getOrDefault("accid", "");
        JSONObject m = find("members", "accid", accid);
        if (m != null && matype.equals("10")) {
            r.put("decide", "2");
            return;
        }
        if (m == null) {
            m = new JSONObject().put("maid", nextId("members", "maid", 1000)).put("accid", accid)
                    .put("accname", p.getOrDefault("accname", "")).put("matype", matype)
                    .put("uid", p.getOrDefault("id", ""))
                    .put("ma_img", p.getOrDefault("maimg", p.getOrDefault("ma_img", "")))
                    .put("password", matype.equals("10") ? unbase64(p.get("pswd")) : "")
                    .put("proven", false);
            arr("members").put(m);
        }
        signIn(r, m, p);
    }

    /** decide 1 with the member and, when this new serial finds five devices, those five. */
    private void signIn(JSONObject r, JSONObject m, Map<String, String> p) throws JSONException {
        JSONArray info = new JSONArray().put(new JSONObject().put("maid", m.optString("maid"))
                .put("accid", m.optString("accid")).put("accname", m.optString("accname"))
                .put("matype", m.optString("matype")).put("ma_img", m.optString("ma_img")));
        JSONArray full = admit(m.optString("maid"), p.getOrDefault("serialid", ""), p.getOrDefault("pattern", ""));
        save();
        r.put("decide", "1").put("info_data", info.toString()).put("device_data", full.toString());
    }

    /** Lists the serial for the member; returns [] when it is (now) listed, else the full list. */
    private JSONArray admit(String maid, String serial, String pattern) throws JSONException {
        JSONArray mine = new JSONArray();
        for (JSONObject d : where("devices", "maid", maid)) {
            if (d.optString("serialid").equals(serial)) {
                d.put("pattern", pattern).put("sdate", now());
                save();
                return new JSONArray();
            }
            mine.put(d);
        }
        if (mine.length() >= MAX_DEVICES) return mine;
        arr("devices").put(new JSONObject().put("wdid", nextId("devices", "wdid", 1)).put("maid", maid)
                .put("serialid", serial).put("pattern", pattern).put("sdate", now()));
        save();
        return new JSONArray();
    }

    /** Each entry sets a card's name and its links (";"-joined webids, "" for none). */
    private void channelToCard(JSONObject r, String maid, String cjson) throws JSONException {
        JSONArray done = new JSONArray();
        JSONArray in;
        try {
            in = new JSONArray(cjson);
        } catch (JSONException e) {
            r.put("result", "0").put("cjson", "[]");
            return;
        }
        for (int i = 0; i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            JSONObject c = find("cards", "cid", e.optString("cid"));
            if (c == null || !c.optString("maid").equals(maid)) continue;
            JSONArray links = new JSONArray();
            for (String w : e.optString("webid").split(";"))
                if (!w.isEmpty() && find("channels", "webid", w) != null) links.put(w);
            c.put("webids", links);
            if (e.has("cardname")) c.put("cname", e.optString("cardname"));
            done.put(new JSONObject().put("cid", c.optString("cid")).put("cardname", c.optString("cname"))
                    .put("webid", join(links)));
        }
        save();
        r.put("result", done.length() > 0 ? "1" : "0").put("cjson", done.toString());
    }

    // ---- data helpers ----

    private JSONObject card(JSONObject c) throws JSONException {
        JSONArray links = new JSONArray(), webids = list(c, "webids");
        for (int i = 0; i < webids.length(); i++) links.put(new JSONObject().put("webid", webids.getString(i)));
        return new JSONObject().put("cid", c.optString("cid")).put("cname", c.optString("cname"))
                .put("cgrid", c.optString("cgrid")).put("data", links.toString())
                .put("edate", c.optString("edate")).put("ctype", c.optString("ctype")).put("oid", c.optString("oid"));
    }

    private static JSONObject track(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject().put("stid", t.optString("stid"))
                .put("xx", t.optString("xx")).put("yy", t.optString("yy"));
        return names(t, o, "title", "en_name", "tw_name", "ch_name", "jp_name");
    }

    private JSONArray beats(JSONObject channel) throws JSONException {
        return channel != null && channel.has("bdata") ? channel.getJSONArray("bdata") : arr("bdata");
    }

    private JSONObject cardSong(String cid, String stid, String webid) throws JSONException {
        for (JSONObject s : where("cardsongs", "cid", cid))
            if (s.optString("stid").equals(stid)) return s;
        JSONObject s = new JSONObject().put("clid", nextId("cardsongs", "clid", 1)).put("cid", cid)
                .put("stid", stid).put("webid", webid).put("is_del", "0");
        arr("cardsongs").put(s);
        return s;
    }

    /** Copies localized names, a missing one falling back to the base field. */
    private static JSONObject names(JSONObject src, JSONObject dst, String base, String... keys) throws JSONException {
        for (String k : keys) dst.put(k, src.optString(k, src.optString(base)));
        return dst;
    }

    private JSONObject config() {
        JSONObject c = db.optJSONObject("config");
        return c == null ? new JSONObject() : c;
    }

    private JSONArray arr(String key) throws JSONException {
        JSONArray a = db.optJSONArray(key);
        if (a == null) db.put(key, a = new JSONArray());
        return a;
    }

    private static JSONArray list(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        java.util.List<JSONObject> found = where(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private java.util.List<JSONObject> where(String list, String key, String value) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray a = arr(list);
        for (int i = 0; value != null && i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equals(value)) out.add(a.getJSONObject(i));
        return out;
    }

    private String nextId(String list, String key, long first) throws JSONException {
        long max = first - 1;
        JSONArray a = arr(list);
        for (int i = 0; i < a.length(); i++) {
            try {
                max = Math.max(max, Long.parseLong(a.getJSONObject(i).optString(key)));
            } catch (NumberFormatException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    private void record(String list, Map<String, String> p, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, p.getOrDefault(k, ""));
        arr(list).put(o.put("date", now()));
        save();
    }

    private static String join(JSONArray a) throws JSONException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(i == 0 ? "" : ";").append(a.getString(i));
        return b.toString();
    }

    private static String unbase64(String s) {
        try {
            return s == null ? "" : new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void save() throws JSONException {
        try {
            Path tmp = dataFile.toPath().resolveSibling(dataFile.getName() + ".tmp");
            Files.write(tmp, db.toString(2).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
