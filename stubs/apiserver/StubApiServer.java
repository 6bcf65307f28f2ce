// Stand-in for the app's HTTP API servers (the hosts AppConstants2 names: manhua.comicsite.example and its
// ad, CDN and game hosts). It answers each m/a pair from the data in data.json (another file can be named);
// what the app posts is kept in memory and shown back by the lists that read it. Images, emotion zips,
// m3u8 playlists with their segments and APKs are made here, not fetched.
// The SMS codes it "sends" are random unless the system property stubapi.smscode fixes them.
// Run alone: java -cp CLASSES apiserver.StubApiServer [data.json [port]]  (port 80 by default);
// in-process: StubApiServer.start() / start(port, dataFile) and stop().
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StubApiServer {

    /** One endpoint: computes its answer (a Map/List for JSON, a String for text, byte[] for a file). */
    interface Handler {
        Object run(Request q) throws Exception;
    }

    /** A request: query and form parameters merged, plus the path. */
    static class Request {
        final Map<String, String> p = new HashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        String path = "", type;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k, int d) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return d;
            }
        }

        /** The signed-in user, under whichever name the caller sends it. */
        String uid() {
            for (String k : new String[]{"Luid", "login_uid", "uid", "from_uid"})
                if (!s(k).isEmpty() && !"0".equals(s(k))) return s(k);
            return "";
        }
    }

    static final String CDN = "http://cdn.comicsite.example/";
    static final String API = "http://manhua.comicsite.example/?pf=1";
    static final Map<String, Handler> HANDLERS = new TreeMap<String, Handler>(String.CASE_INSENSITIVE_ORDER);
    static Map<String, Object> db;
    static HttpServer server;

    public static void main(String[] args) throws Exception {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 80, args.length > 0 ? args[0] : null);
        System.out.println("stub API server on port " + server.getAddress().getPort());
    }

    /** Port 80, data from the system property stubapi.data or stubs/apiserver/data.json. */
    public static void start() throws IOException {
        start(80, null);
    }

    public static synchronized void start(int port, String dataFile) throws IOException {
        if (server != null) return;
        String f = dataFile != null ? dataFile : System.getProperty("stubapi.data", "stubs/apiserver/data.json");
        db = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(f)), StandardCharsets.UTF_8));
        chat(chat);
        server = HttpServer.create(new InetSocketAddress(port), 50);
        server.createContext("/", StubApiServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ------------------------------------------------------------------ HTTP

    static void serve(HttpExchange x) throws IOException {
        Request q = new Request();
        q.path = x.getRequestURI().getRawPath();
        params(q, x.getRequestURI().getRawQuery());
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        InputStream is = x.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) in.write(buf, 0, n);
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        if (in.size() > 0 && (ct == null || ct.contains("urlencoded")))
            params(q, new String(in.toByteArray(), StandardCharsets.UTF_8));
        else if (ct != null && ct.contains("multipart/form-data"))
            multipart(q, in.toByteArray(), ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
        int code = 200;
        byte[] out;
        try {
            Object r;
            synchronized (StubApiServer.class) {
                r = route(q);
            }
            if (r == null) {
                code = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (r instanceof byte[]) {
                out = (byte[]) r;
                String range = x.getRequestHeaders().getFirst("Range"); // a resumed download asks for the rest, as a CDN answers it
                // Only the open form "bytes=N-" is honoured. "bytes=0-99", a suffix such as
                // "bytes=-500", or several ranges get the whole body with 200, where a server that
                // serves byte ranges answers these with 206 too.
                if (range != null && range.matches("bytes=\\d+-")) {
                    // A start past the end is clamped rather than refused. For a 1504-byte .ts
                    // segment, "bytes=2000-" gives 206 with "bytes 1504-1503/1504" and an empty
                    // body, where HTTP answers such a range with 416.
                    int from = Math.min(out.length, Integer.parseInt(range.substring(6, range.length() - 1)));
                    x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (out.length - 1) + "/" + out.length);
                    out = java.util.Arrays.copyOfRange(out, from, out.length);
                    code = 206;
                }
            } else if (r instanceof String) {
                out = ((String) r).getBytes(StandardCharsets.UTF_8);
                if (q.type == null) q.type = "text/plain; charset=utf-8";
            } else {
                out = Json.write(r).getBytes(StandardCharsets.UTF_8);
                q.type = "application/json; charset=utf-8";
            }
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", q.type == null ? "application/octet-stream" : q.type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(code, head ? -1 : out.length);
        if (!head) {
            OutputStream os = x.getResponseBody();
            os.write(out);
        }
        x.close();
    }

    static void params(Request q, String raw) {
        if (raw == null) return;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
                String v = e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8");
                q.p.put(k, v);
            } catch (Exception ignored) {
                // a malformed pair is skipped
            }
        }
    }

    /** Form fields go to the parameters, file parts (those with a filename) to q.files. */
    static void multipart(Request q, byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) q.files.put(name.group(1), bytes);
            else q.p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    /** Files the app uploaded, served back at their path. */
    static final Map<String, byte[]> UPLOADS = new HashMap<String, byte[]>();

    static Object route(Request q) throws Exception {
        String a = q.p.get("a"), m = q.p.get("m");
        if (a != null) {
            Handler h = m == null ? null : HANDLERS.get(m + "." + a);
            if (h == null) // an URL that lost its m= (e.g. PRAISE_COMMENT_NO_PREFIX, ALBUM_COMMENT): by the action alone
                for (Map.Entry<String, Handler> e : HANDLERS.entrySet())
                    if (e.getKey().toLowerCase().endsWith("." + a.toLowerCase())) h = e.getValue();
            return h == null ? null : h.run(q);
        }
        String p = q.path.toLowerCase();
        if (UPLOADS.containsKey(q.path)) {
            q.type = "image/jpeg";
            return UPLOADS.get(q.path);
        }
        if (p.matches(".*\\.(png|jpe?g|gif|webp|bmp)$")) {
            q.type = "image/png";
            return png(0xFF000000 | (p.hashCode() & 0x7F7F7F) + 0x303030, 96, 96);
        }
        if (p.endsWith(".m3u8")) {
            q.type = "application/vnd.apple.mpegurl";
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int k = 0; k < 3; k++) b.append("#EXTINF:10.0,\n").append("seg").append(k).append(".ts\n");
            return b.append("#EXT-X-ENDLIST\n").toString();
        }
        if (p.endsWith(".ts")) {
            q.type = "video/mp2t";
            byte[] ts = new byte[188 * 8];
            for (int k = 0; k < ts.length; k += 188) { // null packets (PID 0x1FFF)
                ts[k] = 0x47; ts[k + 1] = 0x1F; ts[k + 2] = (byte) 0xFF; ts[k + 3] = 0x10;
                for (int j = 4; j < 188; j++) ts[k + j] = (byte) 0xFF;
            }
            return ts;
        }
        if (p.endsWith(".zip")) {
            q.type = "application/zip";
            return emotionZip(p.replaceAll(".*/", "").replace(".zip", ""));
        }
        if (p.endsWith(".apk")) return apk(q);
        if (p.endsWith("/search.data")) return lines(names(L("videos"), "name"), names(L("comics"), "name"));
        if (p.endsWith("/tips.data")) return lines(L("group_tips"));
        if (p.endsWith(".html")) {
            q.type = "text/html; charset=utf-8";
            return "<html><body>" + str(db.get("rules")) + "</body></html>";
        }
        return null;
    }

    /** An emotion package: <id>#<name>.png faces plus the tab icons. */
    static byte[] emotionZip(String pack) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (Object f : L("emotion_faces")) files.put(f + ".png", png(0xFF000000 | (f + pack).hashCode() & 0xFFFFFF, 48, 48));
        files.put("big.png", png(0xFFFFA000, 48, 48));
        files.put("small.png", png(0xFF00A0FF, 24, 24));
        return zip(files);
    }

    static String lines(List... lists) {
        StringBuilder b = new StringBuilder();
        for (List l : lists) for (Object o : l) b.append(b.length() > 0 ? "\n" : "").append(o);
        return b.toString();
    }

    static byte[] apk(Request q) throws IOException {
        q.type = "application/vnd.android.package-archive";
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("AndroidManifest.xml", ("<manifest package=\"stub." + q.path.replaceAll("\\W", "") + "\"/>").getBytes(StandardCharsets.UTF_8));
        files.put("classes.dex", new byte[]{'d', 'e', 'x', '\n', '0', '3', '5', 0});
        return zip(files);
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            ZipEntry entry = new ZipEntry(e.getKey());
            entry.setTime(0); // the same file every time it is asked for (resumed downloads append to it)
            z.putNextEntry(entry);
            z.write(e.getValue());
            z.closeEntry();
        }
        z.close();
        return b.toByteArray();
    }

    /** A plain solid w x h PNG of colour argb. */
    static byte[] png(int argb, int w, int h) throws IOException {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, o = 0; y < h; y++) {
            raw[o++] = 0;
            for (int x = 0; x < w; x++) {
                raw[o++] = (byte) (argb >> 16);
                raw[o++] = (byte) (argb >> 8);
                raw[o++] = (byte) argb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(b, "IHDR", ihdr);
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        int n = data.length;
        b.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        b.write(t);
        b.write(data);
        long c = crc.getValue();
        b.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ------------------------------------------------------------------ data helpers

    static List L(String table) {
        Object l = db.get(table);
        if (l == null) db.put(table, l = new ArrayList<Object>());
        return (List) l;
    }

    static Map<String, Object> M(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    static int num(Object o) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean same(Object a, Object b) {
        return !str(a).isEmpty() && str(a).equals(str(b));
    }

    static Map<String, Object> find(String table, String key, Object v) {
        for (Object o : L(table)) if (same(((Map) o).get(key), v)) return (Map<String, Object>) o;
        return null;
    }

    static List<Map<String, Object>> where(String table, String key, Object v) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Object o : L(table)) if (same(((Map) o).get(key), v)) r.add((Map<String, Object>) o);
        return r;
    }

    static List<Object> list(Map<String, Object> m, String key) {
        Object l = m.get(key);
        if (l == null) m.put(key, l = new ArrayList<Object>());
        return (List<Object>) l;
    }

    /** Whether list l holds value v (compared as text). */
    static boolean has(List l, Object v) {
        for (Object o : l) if (same(o, v)) return true;
        return false;
    }

    static void toggle(List l, Object v, boolean on) {
        for (int k = l.size() - 1; k >= 0; k--) if (same(l.get(k), v)) l.remove(k);
        if (on) l.add(str(v));
    }

    static int nextId(String table, String key) {
        int max = 0;
        for (Object o : L(table)) max = Math.max(max, num(((Map) o).get(key)));
        return max + 1;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static List names(List l, String key) {
        List r = new ArrayList();
        for (Object o : l) r.add(((Map) o).get(key));
        return r;
    }

    static boolean match(String word, Map<String, Object> m, String... keys) {
        if (word.isEmpty()) return true;
        for (String k : keys) if (str(m.get(k)).contains(word)) return true;
        return false;
    }

    static <X> List<X> sorted(List<X> l, Comparator<? super X> c) {
        List<X> r = new ArrayList<X>(l);
        Collections.sort(r, c);
        return r;
    }

    static Comparator<Object> byNum(final String key, final boolean desc) {
        return (a, b) -> {
            int d = Integer.compare(num(((Map) a).get(key)), num(((Map) b).get(key)));
            return desc ? -d : d;
        };
    }

    /** One page by page (from 1) and limit. */
    static <X> List<X> page(List<X> l, Request q, int limit) {
        limit = q.i("limit", q.i("perpage", limit));
        int from = Math.max(0, (q.i("page", 1) - 1) * limit);
        return new ArrayList<X>(l.subList(Math.min(from, l.size()), Math.min(from + limit, l.size())));
    }

    /** One page after the item whose key is last_id: {list, last_id, have_next(bool)}. */
    static Map<String, Object> after(List l, Request q, String key, int limit, java.util.function.Function<Object, Object> f) {
        limit = q.i("limit", q.i("list_num", q.i("last_num", limit)));
        int from = 0;
        String last = q.s("last_id");
        if (!last.isEmpty() && !"0".equals(last))
            for (int k = 0; k < l.size(); k++) if (same(((Map) l.get(k)).get(key), last)) from = k + 1;
        int to = Math.min(from + limit, l.size());
        List out = new ArrayList();
        for (Object o : l.subList(Math.min(from, to), to)) out.add(f.apply(o));
        Object lastId = to > from ? ((Map) l.get(to - 1)).get(key) : last.isEmpty() ? "0" : last;
        return M("list", out, "last_id", str(lastId), "have_next", to < l.size(), "list_num", out.size(), "total", l.size());
    }

    /** have_next as 1/0 (int) instead of a boolean. */
    static Map<String, Object> intNext(Map<String, Object> m) {
        m.put("have_next", Boolean.TRUE.equals(m.get("have_next")) ? 1 : 0);
        return m;
    }

    static Map<String, Object> ok(String msg) {
        return M("flag", "1", "msg", msg, "success", "1");
    }

    static Map<String, Object> fail(String flag, String msg) {
        return M("flag", flag, "msg", msg);
    }

    // ------------------------------------------------------------------ views on the data

    static Map<String, Object> user(Object id) {
        Map<String, Object> u = find("users", "id", id);
        if (u == null) return M("id", str(id), "uid", str(id), "nickname", "", "username", "", "head_pic", "", "sex", "0", "superscript", "0");
        return M("id", u.get("id"), "uid", u.get("id"), "nickname", u.get("nickname"), "username", u.get("nickname"),
                "head_pic", u.get("head_pic"), "sex", str(u.get("sex")), "sign", str(u.get("sign")),
                "superscript", str(u.get("superscript")), "hx_username", str(u.get("hx_username")),
                "city", str(u.get("city")), "birthday", str(u.get("birthday")), "mobile", str(u.get("mobile")));
    }

    static List users(List ids) {
        List r = new ArrayList();
        for (Object id : ids) r.add(user(id));
        return r;
    }

    static List<Object> episodes(Map<String, Object> v) {
        return list(v, "episodes");
    }

    static String epUrl(Object vid, Object ep) {
        return CDN + "video/" + vid + "/" + ep + ".m3u8";
    }

    static Map<String, Object> video(Object o) {
        Map<String, Object> v = (Map<String, Object>) o;
        int cur = episodes(v).size();
        return M("video_id", v.get("video_id"), "id", v.get("video_id"), "name", v.get("name"), "cover", v.get("cover"),
                "pic", v.get("cover"), "intro", v.get("intro"), "area", v.get("area"), "category", v.get("category"),
                "score", str(v.get("score")), "is_over", str(v.get("is_over")), "isOver", str(v.get("is_over")),
                "cur_num", cur, "total_num", Math.max(cur, num(v.get("total_num"))), "update_time", v.get("update_time"),
                "update", str(cur), "type", 1);
    }

    static Map<String, Object> comic(Object o) {
        Map<String, Object> c = (Map<String, Object>) o;
        List<Object> eps = list(c, "episodes");
        String lastup = eps.isEmpty() ? "" : str(((Map) eps.get(eps.size() - 1)).get("name"));
        return M("id", c.get("id"), "video_id", c.get("id"), "name", c.get("name"), "cover", c.get("cover"), "pic", c.get("cover"),
                "intro", c.get("intro"), "isOver", str(c.get("isOver")), "is_over", str(c.get("isOver")), "score", str(c.get("score")),
                "artist", c.get("artist"), "lastup", lastup, "update", lastup, "type", 2, "update_time", minute(c.get("update_time")),
                "is_ad", "0", "goToType", "", "tips_time", str(c.get("update_time")), "tips_content", str(c.get("tips")),
                "is_new", num(c.get("update_time")) > now() - 7 * 86400 ? "1" : "0");
    }

    static List<Map<String, Object>> comments(String module, Object mid) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Object o : L("comments")) {
            Map<String, Object> c = (Map<String, Object>) o;
            if ((module.isEmpty() || same(c.get("module"), module)) && (mid == null || same(c.get("mid"), mid))) r.add(c);
        }
        return sorted(r, byNum("id", true));
    }

    static Map<String, Object> comment(Object o, String viewer) {
        Map<String, Object> c = (Map<String, Object>) o;
        Map<String, Object> r = new LinkedHashMap<String, Object>(c);
        List good = list(c, "good");
        r.remove("good");
        r.put("good_num", str(good.size()));
        r.put("reply_num", str(replies(c.get("id")).size()));
        r.put("is_praise", has(good, viewer) ? "1" : "0");
        r.put("to_uid", str(c.get("to_uid")));
        r.put("comment_id", str(c.get("comment_id")));
        r.put("create_time", minute(c.get("create_time")));
        r.put("from_user", user(c.get("from_uid")));
        if (!str(c.get("to_uid")).isEmpty() && !"0".equals(str(c.get("to_uid")))) r.put("to_user", user(c.get("to_uid")));
        Map<String, Object> subject = subject(str(c.get("module")), c.get("mid"));
        r.put("mname", subject.get("name"));
        r.put("mpic", subject.get("pic"));
        r.put("mdesc", subject.get("intro"));
        r.put("mcategory", str(subject.get("category")));
        r.put("showday", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(num(c.get("create_time")) * 1000L)));
        return r;
    }

    static List<Map<String, Object>> replies(Object id) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Object o : L("comments")) if (same(((Map) o).get("comment_id"), id)) r.add((Map<String, Object>) o);
        return r;
    }

    /** What a comment's module/mid names: a video, comic, game, sheet or album feed. */
    static Map<String, Object> subject(String module, Object mid) {
        if ("video".equals(module)) {
            Map<String, Object> v = find("videos", "video_id", mid);
            if (v != null) return video(v);
        } else if ("book".equals(module) || "cartoon".equals(module) || "comic".equals(module)) {
            Map<String, Object> c = find("comics", "id", mid);
            if (c != null) return comic(c);
        } else if ("game".equals(module)) {
            Map<String, Object> g = find("games", "id", mid);
            if (g != null) return M("name", g.get("name"), "pic", g.get("icon"), "intro", g.get("intro"));
        } else if ("sheet".equals(module)) {
            Map<String, Object> s = find("sheets", "id", mid);
            if (s != null) return M("name", s.get("name"), "pic", s.get("cover"), "intro", s.get("intro"));
        }
        return M("name", "", "pic", "", "intro", "");
    }

    static boolean badWord(String text) {
        Map bw = (Map) db.get("badwords");
        if (bw != null) for (Object w : (List) bw.get("deny")) if (text.contains(str(w))) return true;
        return false;
    }

    // ------------------------------------------------------------------ the endpoints: one line (or a few) each

    static void on(String m, String a, Handler h) {
        HANDLERS.put(m + "." + a, h);
    }

    static {
        // --- start: welcome ad, ad click, device registration, bad words, update check, activity stats
        on("Api", "getAd", q -> {
            Map<String, Object> ad = find("ads", "adplace_id", q.s("adplace_id"));
            if (ad == null) return M("type", "-1");
            Map<String, Object> r = new LinkedHashMap<String, Object>(ad);
            Map<String, Object> g = find("groups", "id", ad.get("our_group_id"));
            r.put("is_member", g != null && has(list(g, "members"), q.uid()));
            return r;
        });
        on("Api", "clickAdLog", q -> {
            Map<String, Object> ad = find("ads", "ad_id", q.s("ad_id"));
            if (ad == null) return fail("0", "no such ad");
            ad.put("clicks", num(ad.get("clicks")) + 1);
            return M("msg", "clicks: " + ad.get("clicks"), "flag", "1");
        });
        on("Activity", "createUser", q -> {
            if (q.s("uid").isEmpty() || q.s("key").isEmpty()) return M("error", "1");
            if (!has(L("devices"), q.s("uid"))) L("devices").add(q.s("uid"));
            return M("error", "0");
        });
        on("New", "badwords", q -> Json.write(db.get("badwords")));
        on("Cartoon", "checkUpdate", q -> {
            Map<String, Object> ver = new LinkedHashMap<String, Object>((Map) db.get("version"));
            ver.put("url", CDN + "apk/app-" + ver.get("versionCode") + ".apk");
            List<Object> vs = new ArrayList<Object>();
            for (String id : q.s("ids").split(",")) {
                Map<String, Object> v = find("videos", "video_id", id);
                if (v != null) vs.add(M("id", id, "update", str(episodes(v).size())));
            }
            long lastTime = q.i("lastTime", 0);
            boolean message = false, sysmsg = false;
            for (Object o : L("messages")) message |= same(((Map) o).get("did"), q.s("did")) && num(((Map) o).get("time")) > lastTime;
            for (Object o : L("sysmsgs")) sysmsg |= same(((Map) o).get("uid"), q.s("uid")) && num(((Map) o).get("id")) > q.i("msg_last_time", 0);
            return M("version", ver, "video", vs, "message", message, "sysmsg", sysmsg, "activity", db.get("activity"));
        });
        on("User", "userActiveStatis", q -> {
            L("active").add(M("uid", q.s("uid"), "time", now()));
            return ok("");
        });
        on("NewUser", "updateUserShowLocation", q -> {
            Map<String, Object> u = find("users", "id", q.uid());
            if (u == null) return fail("0", "no such user");
            u.put("show_location", q.s("flag"));
            return ok("设置成功");
        });

        // --- home feed (CommentParser.getIndexInfo reads the HomeData names) and channels
        on("NewIndex", "Index", q -> {
            List<Object> banners = new ArrayList<Object>(), hot = new ArrayList<Object>(), day = new ArrayList<Object>();
            for (Object o : L("banners")) banners.add(o);
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1; // 0 = Sunday
            for (Object o : sorted(L("videos"), byNum("hot", true))) hot.add(item(video(o), o, today));
            for (Object o : L("videos")) if (num(((Map) o).get("update_day")) == today) day.add(item(video(o), o, today));
            if (day.isEmpty()) day.addAll(hot);
            List<Object> rec = new ArrayList<Object>(), hotSheets = new ArrayList<Object>(), person = new ArrayList<Object>();
            for (Object o : L("sheets")) {
                Map s = (Map) o;
                Map<String, Object> it = M("id", s.get("id"), "name", s.get("name"), "pic", s.get("cover"), "intro", s.get("intro"), "time", "", "is_update", false);
                if (Boolean.TRUE.equals(s.get("rec"))) rec.add(it);
                else person.add(it);
            }
            for (Object o : sorted(L("sheets"), (a, b) -> list((Map) b, "likes").size() - list((Map) a, "likes").size()))
                hotSheets.add(M("id", ((Map) o).get("id"), "name", ((Map) o).get("name"), "pic", ((Map) o).get("cover"), "intro", ((Map) o).get("intro"), "time", "", "is_update", false));
            List<Object> cosers = new ArrayList<Object>(), games = new ArrayList<Object>(), groups = new ArrayList<Object>();
            for (Object o : L("cosers")) cosers.add(M("id", ((Map) o).get("id"), "name", ((Map) o).get("name"), "pic", ((Map) o).get("pic"), "intro", ((Map) o).get("desc"), "time", "", "is_update", false));
            for (Object o : L("games")) games.add(M("id", ((Map) o).get("id"), "name", ((Map) o).get("name"), "pic", ((Map) o).get("icon")));
            for (Object o : L("groups")) groups.add(M("name", ((Map) o).get("name"), "pic", ((Map) o).get("pic"), "url", API + "&m=Share&a=groupShare&id=" + ((Map) o).get("id")));
            int half = (games.size() + 1) / 2;
            return M("scoll", banners, "hot_video", hot, "dayVideo", day, "rec_sheet", rec, "hot_sheet", hotSheets,
                    "person_sheet", person, "corser", cosers, "horScrollGrame", games.subList(0, half),
                    "gridGame", games.subList(half, games.size()), "rec_group", groups);
        });
        on("Cartoon", "channelgroupNew", q -> {
            List<Object> top = new ArrayList<Object>(), all = new ArrayList<Object>();
            for (Object o : L("topics")) top.add(M("id", ((Map) o).get("id"), "name", ((Map) o).get("name"), "pic", ((Map) o).get("pic"), "is_lock", false));
            for (Object o : where("channels", "ctype", "0")) all.add(M("id", ((Map) o).get("id"), "name", ((Map) o).get("name"), "pic", ((Map) o).get("pic"), "is_lock", Boolean.TRUE.equals(((Map) o).get("is_lock"))));
            return java.util.Arrays.asList(M("name", "专题", "list", top), M("name", "频道", "list", all));
        });

        // --- DongManApiClient: lists, search, series/comic info, comments
        on("Cartoon", "newListVideo", q -> {
            List l = sorted(L("videos"), byNum("update_time", true));
            List r = new ArrayList();
            for (Object o : page(l, q, 15)) r.add(video(o));
            return M("count", l.size(), "list", r);
        });
        Handler comicList = q -> {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Object o : sorted(L("comics"), byNum("update_time", true)))
                if (q.i("tab", 1) != 2 || "0".equals(str(((Map) o).get("isOver")))) l.add(comic(o)); // tab 2: still running
            return M("count", l.size(), "list", page(l, q, 10));
        };
        on("Cartoon", "newIndex", comicList);
        on("Cartoon", "index", comicList);
        on("Api", "listByType", q -> {
            List<Map<String, Object>> l = where("videos", "type", q.s("id"));
            l = sorted(l, byNum(q.i("order", 1) == 1 ? "update_time" : "hot", true));
            List r = new ArrayList();
            for (Object o : page(l, q, 15)) r.add(video(o));
            return M("count", l.size(), "list", r);
        });
        on("Cartoon", "search", q -> {
            List r = new ArrayList();
            int type = q.i("type", 0);
            if (type != 2) for (Object o : L("videos")) if (match(q.s("word"), (Map) o, "name", "intro", "category")) r.add(video(o));
            if (type != 1) for (Object o : L("comics")) if (match(q.s("word"), (Map) o, "name", "intro", "artist")) r.add(comic(o));
            return M("count", r.size(), "list", page(r, q, 10));
        });
        on("Cartoon", "hotWord", q -> {
            List v = names(sorted(L("videos"), byNum("hot", true)), "name"), c = names(sorted(L("comics"), byNum("hot", true)), "name");
            List all = new ArrayList();
            for (int k = 0; k < Math.max(v.size(), c.size()); k++) {
                if (k < v.size()) all.add(v.get(k));
                if (k < c.size()) all.add(c.get(k));
            }
            return M("all", all, "video", v, "cartoon", c);
        });
        on("Api", "mainTop", q -> { // the videos by hot, in groups of one channel each
            Map<String, List> groups = new LinkedHashMap<String, List>();
            for (Object o : sorted(L("videos"), byNum("hot", true))) groups.computeIfAbsent(str(((Map) o).get("type")), k -> new ArrayList()).add(video(o));
            return M("rec", new ArrayList(groups.values()));
        });
        on("Api", "allTopic", q -> M("count", L("topics").size(), "list", page(L("topics"), q, 14)));
        on("Api", "topicDetail", q -> {
            Map<String, Object> t = find("topics", "id", q.s("id"));
            if (t == null) return M("list", new ArrayList(), "info", M("name", "", "intro", ""));
            List r = new ArrayList();
            for (Object id : list(t, "videos")) if (find("videos", "video_id", id) != null) r.add(video(find("videos", "video_id", id)));
            return M("list", page(r, q, 100), "info", M("name", t.get("name"), "intro", str(t.get("intro"))));
        });
        on("Cartoon", "listByType", q -> { // a comic channel: its comics, newest first
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Object o : sorted(where("comics", "type", q.s("id")), byNum("update_time", true))) l.add(comic(o));
            return M("count", l.size(), "list", page(l, q, 15));
        });
        on("Api", "allTypes", q -> types(0, "videos"));
        on("Cartoon", "allTypes", q -> types(1, "comics"));
        on("Api", "getInfo", q -> {
            Map<String, Object> v = find("videos", "video_id", q.s("video_id"));
            if (v == null) return M("error", 1);
            Map<String, Object> r = video(v);
            r.put("publish_time", str(v.get("publish_time")));
            r.put("character", str(v.get("character")));
            r.put("director", str(v.get("director")));
            r.put("error", 0);
            r.put("update_string", str(v.get("update_string")));
            r.put("comment_num", str(comments("video", v.get("video_id")).size()));
            r.put("praiseNum", list(v, "marks").size());
            r.put("categorys", java.util.Arrays.asList(M("id", str(v.get("type")), "name", v.get("category"))));
            r.put("from_site", java.util.Arrays.asList(M("id", "1", "from", "stub")));
            r.put("watchUser", users(watchers(v.get("video_id"), "video")));
            r.put("episode", eps(v));
            r.put("canDownload", !Boolean.FALSE.equals(v.get("canDownload")));
            return r;
        });
        on("Api", "getEP", q -> {
            Map<String, Object> v = find("videos", "video_id", q.s("id"));
            return v == null ? M("list", new ArrayList(), "canDownload", false) : M("list", eps(v), "canDownload", !Boolean.FALSE.equals(v.get("canDownload")));
        });
        Handler play = q -> { // the fetchers' shape (ours, see M3u8Fetcher): the segments of the episode's m3u8 are its splits
            Map<String, Object> e = findEp(q.s("id"));
            Map<String, Object> sv = find("videos", "video_id", q.s("series_id"));
            if (e == null && sv != null && !episodes(sv).isEmpty()) e = findEp(str(((Map) episodes(sv).get(0)).get("id")));
            if (e == null) return fail("0", "no such episode");
            Map<String, Object> v = (Map<String, Object>) e.get("_video");
            String url = epUrl(v.get("video_id"), e.get("id"));
            return M("flag", "1", "name", v.get("name") + " " + e.get("name"), "resource_url", url, "current_from", "stub",
                    "from_websites", java.util.Arrays.asList("stub"), "from_ids", java.util.Arrays.asList("1"),
                    "clears", java.util.Arrays.asList(1), "current_clear", 1, "seconds", java.util.Arrays.asList(10, 10, 10), "urls",
                    java.util.Arrays.asList(url.replaceFirst("[^/]*$", "seg0.ts"), url.replaceFirst("[^/]*$", "seg1.ts"), url.replaceFirst("[^/]*$", "seg2.ts")));
        };
        on("Api", "play", play);
        on("Api", "newPlay", play);
        on("Cartoon", "cartoonInfo", q -> {
            Map<String, Object> c = find("comics", "id", q.s("id"));
            if (c == null) return M("error", 1);
            Map<String, Object> r = comic(c);
            r.put("comment_num", str(comments("book", c.get("id")).size())); // comics' comments are module "book" (CartoonDetailActivity)
            for (String kind : new String[]{"hua", "juan", "fanwai"}) {
                List l = new ArrayList();
                for (Object o : list(c, "episodes"))
                    if (kind.equals(str(((Map) o).get("kind")).isEmpty() ? "hua" : ((Map) o).get("kind")))
                        l.add(M("id", ((Map) o).get("id"), "name", ((Map) o).get("name")));
                r.put(kind, l);
            }
            r.put("watchUser", users(watchers(c.get("id"), "book")));
            return r;
        });
        on("Cartoon", "getPics", q -> {
            List r = new ArrayList();
            for (Object c : L("comics"))
                for (Object e : list((Map) c, "episodes"))
                    if (same(((Map) e).get("id"), q.s("id")))
                        for (int k = 1; k <= Math.max(1, num(((Map) e).get("pages"))); k++)
                            r.add(CDN + "comic/" + ((Map) c).get("id") + "/" + q.s("id") + "/" + k + ".png");
            return r;
        });
        on("Cartoon", "failRecommend", q -> {
            List r = new ArrayList();
            for (Object o : sorted(L("videos"), byNum("hot", true))) if (!same(((Map) o).get("video_id"), q.s("id"))) r.add(video(o));
            return r;
        });
        // jokes (乐一乐): the list, one joke, good/bad votes by device
        java.util.function.Function<Object, Object> joke = o -> {
            Map<String, Object> j = (Map<String, Object>) o;
            return M("id", str(j.get("id")), "content", str(j.get("content")), "first_pic_type", str(j.get("first_pic_type")),
                    "pic", list(j, "pic"), "pic_thumb", list(j, "pic_thumb"), "good_num", list(j, "good").size(), "bad_num", list(j, "bad").size(),
                    "count_comment", comments("joke", j.get("id")).size(), "first_pic_width", num(j.get("first_pic_width")), "first_pic_height", num(j.get("first_pic_height")));
        };
        on("Index", "jokeList", q -> {
            List r = new ArrayList();
            for (Object o : sorted(L("jokes"), byNum("id", true))) r.add(joke.apply(o));
            return M("count", r.size(), "list", page(r, q, 10));
        });
        on("Index", "jokeDetail", q -> find("jokes", "id", q.s("id")) == null ? M("error", "1") : joke.apply(find("jokes", "id", q.s("id"))));
        on("Index", "jokeVote", q -> {
            Map<String, Object> j = find("jokes", "id", q.s("id"));
            if (j == null || !q.s("type").matches("good|bad")) return M("error", "1");
            list(j, q.s("type")).add(q.s("uid"));
            return M("error", "0");
        });

        // comments: list, by user, post, replies, praise, delete
        on("Index", "commentList", q -> {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> c : comments(q.s("module"), q.s("mid"))) if (str(c.get("comment_id")).isEmpty() || "0".equals(str(c.get("comment_id")))) l.add(c);
            if ("hot".equals(q.s("order"))) l = sorted(l, (a, b) -> list(b, "good").size() - list(a, "good").size());
            final String viewer = q.s("login_uid");
            return intNext(after(l, q, "id", 10, o -> comment(o, viewer)));
        });
        Handler byUid = q -> {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            String who = q.s("uid").isEmpty() ? q.uid() : q.s("uid");
            for (Map<String, Object> c : comments("", null)) if (same(c.get("from_uid"), who)) l.add(c);
            final String viewer = q.uid();
            Map<String, Object> r = intNext(after(l, q, "id", 10, o -> comment(o, viewer)));
            if ("1".equals(q.s("new"))) r.put("have_next", str(r.get("have_next")));
            return r;
        };
        on("Index", "commentByUid", byUid);
        on("Index", "doComment", q -> {
            String content = q.s("content");
            if (q.s("from_uid").isEmpty() || q.s("mid").isEmpty()) return fail("-1", "参数错误");
            if (badWord(content)) return fail("2", "含有敏感词");
            if (content.length() > 500) return fail("3", "太长");
            if (content.length() < 5 && !"albumFeed".equals(q.s("module"))) return fail("4", "太短");
            Map<String, Object> c = M("id", nextId("comments", "id"), "module", q.s("module"), "mid", q.s("mid"), "content", content,
                    "from_uid", q.s("from_uid"), "to_uid", q.s("to_uid"), "comment_id", q.s("comment_id"), "create_time", str(now()), "good", new ArrayList());
            L("comments").add(c);
            return M("flag", "1", "msg", "发布成功", "data", comment(c, q.s("from_uid")));
        });
        on("Index", "commentReplyList", q -> {
            Map<String, Object> c = find("comments", "id", q.s("comment_id"));
            if (c == null) return M("flag", "-2", "msg", "评论已删除");
            Map<String, Object> head = comment(c, q.s("uid"));
            head.put("praise_users", users(list(c, "good")));
            final String viewer = q.s("uid");
            Map<String, Object> r = intNext(after(replies(c.get("id")), q, "id", 10, o -> comment(o, viewer)));
            r.put("flag", "1");
            r.put("comment", head);
            return r;
        });
        on("Index", "praiseComment", q -> {
            Map<String, Object> c = find("comments", "id", q.s("id"));
            if (c == null) return fail("-1", "评论不存在");
            toggle(list(c, "good"), q.uid(), !"2".equals(q.s("flag")));
            return ok(str(list(c, "good").size()));
        });
        on("Index", "delUserComment", q -> {
            int n = 0;
            for (String id : q.s("comment_id").split(",")) {
                Map<String, Object> c = find("comments", "id", id);
                if (c != null && same(c.get("from_uid"), q.uid())) { L("comments").remove(c); n++; }
            }
            return n > 0 ? ok("删除成功") : fail("0", "删除失败");
        });

        // users: search, recommended users and labels
        on("Index", "searchUserPage", q -> {
            List rec = new ArrayList();
            for (Object o : L("users")) rec.add(user(((Map) o).get("id")));
            return M("label", L("labels"), "recUser", rec);
        });
        on("Index", "searchUser", q -> {
            List l = new ArrayList();
            for (Object o : L("users")) if (match(q.s("nickname"), (Map) o, "nickname")) l.add(o);
            return intNext(after(l, q, "id", 10, o -> user(((Map) o).get("id"))));
        });
    }

    static {
        // --- accounts: login, register, codes, binding, labels
        on("New", "phoneLogin", q -> {
            Map<String, Object> u = find("users", "mobile", q.s("mobile"));
            if (u == null || !same(u.get("password"), q.s("password"))) return fail("0", "手机号或密码错误");
            return M("flag", "1", "msg", "登录成功", "user", me(u, false));
        });
        on("User", "pfLoginMobile", q -> {
            String key = q.s("pf_type") + ":" + q.s("pf_id");
            Map<String, Object> u = find("users", "pf", key);
            boolean isNew = u == null;
            if (isNew) {
                u = M("id", nextId("users", "id"), "pf", key, "nickname", q.s("nickname"), "head_pic", q.s("headpic"), "sex", q.s("sex"), "sign", q.s("sign"));
                L("users").add(u);
            }
            return M("flag", "1", "msg", "登录成功", "user", me(u, isNew));
        });
        Handler sendCode = q -> {
            if (q.s("mobile").isEmpty()) return fail("-1", "请输入手机号");
            boolean known = find("users", "mobile", q.s("mobile")) != null;
            if (known != "resetPwdSdCode".equals(q.s("a"))) return fail(known && "bindPhoneSdCode".equals(q.s("a")) && !same(find("users", "mobile", q.s("mobile")).get("id"), q.s("uid")) ? "3" : "2", known ? "手机号已注册" : "手机号未注册");
            String code = System.getProperty("stubapi.smscode", String.valueOf(100000 + Math.abs((q.s("mobile") + now()).hashCode()) % 900000));
            L("codes").add(M("mobile", q.s("mobile"), "code", code));
            return ok("验证码已发送：" + code);
        };
        on("New", "phoneRegisterSdCode", sendCode);
        on("New", "resetPwdSdCode", sendCode);
        on("User", "bindPhoneSdCode", sendCode);
        on("New", "phoneRegister", q -> {
            if (!codeOk(q)) return fail("0", "验证码错误");
            if (find("users", "mobile", q.s("mobile")) != null) return fail("2", "手机号已注册");
            Map<String, Object> u = M("id", nextId("users", "id"), "mobile", q.s("mobile"), "password", q.s("password"),
                    "nickname", "用户" + q.s("mobile").replaceAll(".*(\\d{4})$", "$1"), "sex", "0", "head_pic", CDN + "pic/user0.png");
            L("users").add(u);
            return M("flag", "1", "msg", "注册成功", "is_new", "1", "user", me(u, true));
        });
        on("New", "resetPwd", q -> {
            Map<String, Object> u = find("users", "mobile", q.s("mobile"));
            if (u == null || !codeOk(q)) return fail("0", "验证码错误");
            u.put("password", q.s("password"));
            return ok("密码已重置");
        });
        on("User", "bindPhone", q -> {
            Map<String, Object> u = find("users", "id", q.uid());
            if (u == null || !codeOk(q)) return fail("0", "验证码错误");
            u.put("mobile", q.s("mobile"));
            return ok("绑定成功");
        });
        on("User", "editUserInfo", q -> {
            Map<String, Object> u = find("users", "id", q.s("uid"));
            if (u == null || u.get("accesskey") != null && !same(u.get("accesskey"), q.s("accesskey"))) return fail("0", "请先登录");
            for (String k : new String[]{"nickname", "sex", "birthday", "sign"}) u.put(k, q.s(k));
            return ok("保存成功");
        });
        on("User", "labelPageNew", q -> {
            Map<String, Object> u = find("users", "id", q.uid());
            List r = new ArrayList();
            for (Object o : L("labels"))
                r.add(M("id", ((Map) o).get("id"), "name", ((Map) o).get("name"), "is_select", u != null && has(list(u, "labels"), ((Map) o).get("id")) ? 1 : 0));
            return r;
        });
        on("User", "selectLabelNew", q -> {
            Map<String, Object> u = find("users", "id", q.uid());
            if (u == null) return fail("0", "请先登录");
            List l = new ArrayList();
            for (String id : q.s("label").split(",")) if (!id.trim().isEmpty()) l.add(id.trim());
            u.put("labels", l);
            return ok("保存成功");
        });

        // --- follows, fans, profile and its timeline
        on("User", "doFocus", q -> {
            Map<String, Object> u = find("users", "id", q.s("uid"));
            if (u == null || find("users", "id", q.s("focus_uid")) == null) return fail("0", "用户不存在");
            toggle(list(u, "focus"), q.s("focus_uid"), !"2".equals(q.s("type")));
            return ok("1".equals(q.s("type")) ? "关注成功" : "已取消关注");
        });
        on("User", "myFocusNew", q -> {
            Map<String, Object> u = find("users", "id", q.s("uid"));
            List f = u == null ? new ArrayList() : list(u, "focus");
            if (f.isEmpty()) { // none followed: suggested users
                List s = new ArrayList();
                for (Object o : L("users")) if (!same(((Map) o).get("id"), q.s("uid"))) s.add(((Map) o).get("id"));
                return M("flag", "0", "count", 0, "data", users(s.subList(0, Math.min(40, s.size())))); // a full page: the app steps through 40
            }
            return M("flag", "1", "count", f.size(), "data", users(page(f, q, 20)));
        });
        on("User", "myFans", q -> {
            List f = fans(q.s("uid"));
            return M("count", f.size(), "list", users(page(f, q, 20)));
        });
        on("NewUser", "userPage", q -> {
            Map<String, Object> u = find("users", "id", q.s("uid"));
            if (u == null) return M("error", "1");
            Map<String, Object> r = user(u.get("id"));
            r.put("group_num", str(groupsOf(u.get("id")).size()));
            r.put("focus", str(list(u, "focus").size()));
            r.put("fans", str(fans(u.get("id")).size()));
            r.put("is_focus", find("users", "id", q.s("Luid")) != null && has(list(find("users", "id", q.s("Luid")), "focus"), u.get("id")));
            String b = str(u.get("birthday"));
            r.put("age", b.length() >= 4 ? str(Calendar.getInstance().get(Calendar.YEAR) - num(b.substring(0, 4))) : "");
            List tips = new ArrayList();
            for (Object l : list(u, "labels")) { Map lb = find("labels", "id", l); if (lb != null) tips.add(lb.get("name")); }
            r.put("new_tips", tips);
            Map<String, Object> tl = after(timeline(u.get("id"), q.s("Luid")), q, "key", 10, o -> o);
            r.put("time_line", tl.get("list"));
            r.put("last_id", tl.get("last_id"));
            r.put("have_next", tl.get("have_next"));
            if (!q.p.containsKey("Luid") && q.p.containsKey("login_uid")) { // the older profile screens ask with login_uid alone and read this form
                r.put("is_focus", find("users", "id", q.s("login_uid")) != null && has(list(find("users", "id", q.s("login_uid")), "focus"), u.get("id")) ? 1 : 0);
                if ("".equals(r.get("age"))) r.put("age", "0"); // these screens read the age as a number
                r.put("focus", users(list(u, "focus")));
                r.put("focus_num", list(u, "focus").size());
                r.put("like_num", list(u, "like").size());
                r.put("comments_num", commentsBy(u.get("id")));
                List like = new ArrayList(), label = new ArrayList();
                for (Object id : list(u, "like")) {
                    Map<String, Object> v = find("videos", "video_id", id);
                    if (v != null) like.add(M("id", str(id), "update", str(episodes(v).size()), "name", v.get("name"), "cover", v.get("cover")));
                }
                for (Object l : list(u, "labels")) { Map lb = find("labels", "id", l); if (lb != null) label.add(M("id", str(lb.get("id")), "name", lb.get("name"))); }
                r.put("like", like);
                r.put("label", label);
                r.put("tips", Json.write(tips)); // a JSON array sent as a string
                for (String k : new String[]{"ran", "zhai", "fu", "rou", "hei", "meng", "process", "show_like", "show_comment"}) r.put(k, str(u.get(k)));
                r.put("needQa", !u.containsKey("ran")); // not yet tested: no scores
            }
            return r;
        });
        on("User", "labelUsers", q -> { // the users who carry the label named by tips
            Map<String, Object> lb = find("labels", "name", q.s("tips"));
            List ids = new ArrayList();
            for (Object o : L("users")) if (lb != null && has(list((Map<String, Object>) o, "labels"), lb.get("id"))) ids.add(((Map) o).get("id"));
            return users(ids);
        });
        on("NewUser", "timeLine", q -> after(timeline(q.s("uid"), q.s("Luid")), q, "key", 10, o -> o));

        // --- sheets
        on("Sheet", "getUserCreateSheet", q -> {
            List r = new ArrayList();
            for (Map<String, Object> sh : where("sheets", "owner", q.s("uid")))
                r.add(M("id", sh.get("id"), "name", sh.get("name"), "cover", sh.get("cover"), "video_num", str(list(sh, "videos").size())));
            return r;
        });
        on("New", "sheetListByUid_android", q -> {
            List l = new ArrayList();
            for (Object o : L("sheets")) {
                Map<String, Object> sh = (Map<String, Object>) o;
                if (same(sh.get("owner"), q.s("uid")) || has(list(sh, "likes"), q.s("uid"))) l.add(sh);
            }
            final String who = q.s("uid");
            return after(l, q, "id", 10, o -> {
                Map<String, Object> r = sheet((Map<String, Object>) o, who);
                r.put("sheet_type", same(((Map) o).get("owner"), who) ? "1" : "0");
                return r;
            });
        });
        on("NewIndex", "hotSheet", q -> {
            final String who = q.uid();
            return after(sorted(L("sheets"), (a, b) -> list((Map) b, "likes").size() - list((Map) a, "likes").size()), q, "id", 10, o -> sheet((Map<String, Object>) o, who));
        });
        on("New", "videoSheetInfo", q -> {
            Map<String, Object> sh = find("sheets", "id", q.s("id"));
            if (sh == null) return fail("0", "片单不存在");
            List vs = new ArrayList();
            for (Object id : list(sh, "videos")) { Map<String, Object> v = find("videos", "video_id", id); if (v != null) vs.add(v); }
            Map<String, Object> r = after(vs, q, "video_id", 10, o -> video(o));
            r.put("flag", "1");
            r.put("msg", "");
            r.put("sheet", sheet(sh, q.uid()));
            r.put("video_list", r.remove("list"));
            r.put("like_user", users(list(sh, "likes")));
            return r;
        });
        on("New", "sheetLikeUsers", q -> {
            Map<String, Object> sh = find("sheets", "id", q.s("id"));
            List l = new ArrayList();
            if (sh != null) for (Object u : list(sh, "likes")) l.add(user(u));
            return after(l, q, "id", 20, o -> o);
        });
        on("New", "likeSheet", q -> {
            Map<String, Object> sh = find("sheets", "id", q.s("id"));
            if (sh == null || q.uid().isEmpty()) return fail("0", "操作失败");
            toggle(list(sh, "likes"), q.uid(), !"2".equals(q.s("flag")));
            return ok("2".equals(q.s("flag")) ? "已取消" : "已喜欢");
        });
        on("Sheet", "cancelLikeSheets", q -> {
            for (String id : q.s("ids").concat(",").concat(q.s("sheet_id")).split(",")) {
                Map<String, Object> sh = find("sheets", "id", id);
                if (sh != null) toggle(list(sh, "likes"), q.uid(), false);
            }
            return ok("已取消");
        });
        on("New", "addToVideoSheet", q -> {
            Map<String, Object> sh = find("sheets", "id", q.s("sheet_id"));
            if (sh == null || !same(sh.get("owner"), q.uid())) return fail("0", "片单不存在");
            if (has(list(sh, "videos"), q.s("video_id"))) return fail("2", "已在片单中");
            list(sh, "videos").add(q.s("video_id"));
            return ok("添加成功");
        });
        on("New", "delFromVideoSheet", q -> {
            Map<String, Object> sh = find("sheets", "id", q.s("sheet_id"));
            if (sh == null || !same(sh.get("owner"), q.uid())) return fail("0", "片单不存在");
            for (String id : q.s("video_id").split(",")) toggle(list(sh, "videos"), id, false);
            return ok("删除成功");
        });
        on("New", "createVideoSheet", q -> {
            Map<String, Object> sh = M("id", nextId("sheets", "id"), "name", q.s("name"), "intro", q.s("intro"), "cover", q.s("cover").isEmpty() ? CDN + "pic/sheet0.png" : q.s("cover"),
                    "owner", q.uid(), "videos", new ArrayList(), "likes", new ArrayList(), "create_time", now());
            L("sheets").add(sh);
            Map<String, Object> r = ok("创建成功");
            r.put("id", sh.get("id"));
            return r;
        });
        on("New", "editVideoSheet", q -> {
            Map<String, Object> sh = find("sheets", "id", q.s("id"));
            if (sh == null) return fail("0", "片单不存在");
            for (String k : new String[]{"name", "intro", "cover"}) if (!q.s(k).isEmpty()) sh.put(k, q.s(k));
            return ok("保存成功");
        });
        on("New", "delVideoSheet", q -> {
            Map<String, Object> sh = find("sheets", "id", q.s("id").isEmpty() ? q.s("sheet_id") : q.s("id"));
            if (sh == null || !same(sh.get("owner"), q.uid())) return fail("0", "删除失败");
            L("sheets").remove(sh);
            return ok("删除成功");
        });
        on("Sheet", "sheetCommentList", q -> {
            final String viewer = q.uid();
            List l = new ArrayList();
            for (Map<String, Object> c : comments("sheet", q.s("id"))) if (num(c.get("comment_id")) == 0) l.add(c);
            return after(l, q, "id", 10, o -> comment(o, viewer));
        });
        on("Sheet", "delSheetComment", q -> {
            Map<String, Object> c = find("comments", "id", q.s("comment_id"));
            Map<String, Object> sh = find("sheets", "id", q.s("sheet_id"));
            if (c == null || sh == null || !(same(c.get("from_uid"), q.uid()) || same(sh.get("owner"), q.uid()))) return fail("0", "删除失败");
            L("comments").remove(c);
            return ok("删除成功");
        });

        // --- video extras: mark, danmaku, schedule, sync, reports, feedback
        on("Api", "markVideo", q -> {
            Map<String, Object> v = find("videos", "video_id", q.s("video_id"));
            if (v == null) return fail("0", "视频不存在");
            List<Object> scores = list(v, "scores");
            if ("0".equals(q.s("new")) && !scores.isEmpty()) scores.set(scores.size() - 1, num(scores.get(scores.size() - 1)) + q.i("score", 0)); // a changed rating comes as the difference
            else scores.add(q.i("score", 0));
            double sum = 0;
            for (Object o : scores) sum += num(o);
            v.put("score", String.format("%.1f", sum / scores.size()));
            if (!q.uid().isEmpty() && !has(list(v, "marks"), q.uid())) list(v, "marks").add(q.uid());
            return M("flag", 1, "msg", "评分成功", "score", v.get("score"));
        });
        on("Index", "getDanmu", q -> {
            List r = new ArrayList();
            for (Object o : L("danmu"))
                if (same(((Map) o).get("video"), q.s("video")) && same(((Map) o).get("ep"), q.s("ep")))
                    r.add(M("c", ((Map) o).get("video_time") + ",16777215,1,25", "m", ((Map) o).get("content")));
            return java.util.Arrays.asList(r);
        });
        on("Index", "commitDanmu", q -> {
            if (badWord(q.s("content"))) return M("msg", "含有敏感词", "flag", "2");
            L("danmu").add(M("video", q.s("video"), "ep", q.s("ep"), "content", q.s("content"), "video_time", q.s("video_time"), "from_uid", q.s("from_uid")));
            return M("msg", "发送成功", "flag", "1");
        });
        on("Api", "updateTime", q -> {
            List week = new ArrayList();
            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            for (int d = 0; d < 7; d++) {
                List day = new ArrayList();
                for (Map<String, Object> v : where("videos", "update_day", d))
                    day.add(M("video_id", v.get("video_id"), "name", v.get("name"), "cur_num", episodes(v).size(), "cover", v.get("cover"),
                            "is_update", d == today, "time", str(v.get("update_string"))));
                week.add(day);
            }
            return week;
        });
        Handler sync = q -> { // like / watched: what the app sends (data) is stored per user, the stored list comes back
            Map<String, Object> u = find("users", "id", q.s("id"));
            if (u == null) return new ArrayList();
            boolean like = "like".equalsIgnoreCase(q.s("a"));
            List<Object> mine = list(u, like ? "like" : "watched");
            // the app's records "id,flag,time,...;": flag 0 deletes; a played one is kept under the names the answer gives its fields
            String[] keys = {"id", "", "time", "ep", "watchtime", "ep_id", "", "ep_name", "playType", "mUrl"};
            for (String record : q.s("data").split(";")) {
                String[] f = record.split(",", keys.length);
                if (f[0].isEmpty()) continue;
                for (int k = mine.size() - 1; k >= 0; k--)
                    if (same(mine.get(k) instanceof Map ? ((Map) mine.get(k)).get("id") : mine.get(k), f[0])) mine.remove(k);
                if (f.length > 1 && "0".equals(f[1])) continue;
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                for (int k = 0; k < f.length; k++) if (!keys[k].isEmpty()) o.put(keys[k], f[k]);
                mine.add(like ? f[0] : o);
            }
            if (!like) {
                List r = new ArrayList();
                for (Object o : mine) {
                    Map<String, Object> v = o instanceof Map ? null : find("videos", "video_id", o);
                    Map e = v == null || episodes(v).isEmpty() ? null : (Map) episodes(v).get(0);
                    if (o instanceof Map) r.add(o);
                    else if (e != null) r.add(M("id", str(o), "ep_id", str(e.get("id")), "ep_name", e.get("name"), "ep", "1", "watchtime", "0",
                            "time", str(v.get("update_time")), "playType", "0", "mUrl", epUrl(o, e.get("id"))));
                }
                return r;
            }
            List r = new ArrayList();
            for (Object id : mine) {
                Map<String, Object> v = find("videos", "video_id", id), c = find("comics", "id", id), x = v != null ? video(v) : c != null ? comic(c) : null;
                if (x != null) r.add(M("info", M("id", x.get("id"), "update", x.get("update"), "name", x.get("name"), "cover", x.get("cover"))));
            }
            return r;
        };
        on("User", "like", sync);
        on("User", "watched", sync);
        Handler report = q -> {
            L("reports").add(new LinkedHashMap<String, Object>(q.p));
            return ok("已提交");
        };
        on("Api", "reportError", report);
        on("Cartoon", "reportError", report);
        on("Group", "report", report);
        on("Group", "reportUser", q -> find("users", "id", q.s("report_uid")) == null ? fail("0", "用户不存在") : report.run(q));
        on("Api", "feedback", q -> {
            L("messages").add(M("did", q.s("did"), "content", q.s("feedback"), "send", 1, "time", now()));
            return M("success", "1");
        });
        on("Cartoon", "message", q -> {
            List r = new ArrayList();
            for (Map<String, Object> m : where("messages", "did", q.s("did")))
                if (num(m.get("time")) > q.i("lastTime", 0)) r.add(M("content", m.get("content"), "send", m.get("send"), "time", m.get("time")));
            return r;
        });

        // --- games, cosers, home lists
        on("Game", "gameList", q -> {
            List r = new ArrayList();
            for (Object o : L("games")) r.add(M("gid", ((Map) o).get("id"), "id", ((Map) o).get("id"), "name", ((Map) o).get("name"), "pic", ((Map) o).get("icon")));
            return M("gameList", r);
        });
        on("Game", "gameInfo", q -> {
            Map<String, Object> g = find("games", "id", q.s("id"));
            if (g == null) return fail("0", "游戏不存在");
            Map<String, Object> info = new LinkedHashMap<String, Object>(g);
            List pk = new ArrayList();
            for (Object o : list(g, "packages"))
                pk.add(M("name", ((Map) o).get("name"), "date", ((Map) o).get("date"), "package_id", ((Map) o).get("package_id"), "gid", g.get("id")));
            info.put("package", pk);
            info.remove("packages");
            final String viewer = q.uid();
            Map<String, Object> r = after(comments("game", g.get("id")), q, "id", 50, o -> comment(o, viewer));
            r.put("commentList", r.remove("list"));
            r.put("flag", "1");
            r.put("info", info);
            return r;
        });
        on("Game", "packageInfo", q -> {
            Map<String, Object> pk = pkg(q.s("package_id"));
            if (pk == null) return fail("0", "礼包不存在");
            Object code = ((Map) pk.get("taken")).get(q.uid());
            return M("flag", "1", "msg", "", "info", M("intro", pk.get("intro"), "explain", pk.get("explain")), "state", code != null ? "1" : "0", "code", str(code));
        });
        on("Game", "packageReceive", q -> {
            Map<String, Object> pk = pkg(q.s("package_id"));
            if (pk == null || q.uid().isEmpty()) return fail("0", "请先登录");
            Map taken = (Map) pk.get("taken");
            if (taken.get(q.uid()) == null) {
                List codes = list(pk, "codes");
                if (codes.isEmpty()) return fail("2", "礼包已领完");
                taken.put(q.uid(), codes.remove(0));
            }
            return M("flag", "1", "msg", "领取成功", "info", M("code", taken.get(q.uid())));
        });
        on("Html", "appDownload", q -> apk(q));
        on("NewIndex", "hotVideo", q -> after(sorted(L("videos"), byNum("hot", true)), q, "video_id", 9, o -> video(o)));
        on("NewIndex", "recContent", q -> after(L("comics"), q, "id", 15, o -> {
            Map<String, Object> r = comic(o);
            r.put("url", API + "&m=Cartoon&a=cartoonInfo&id=" + ((Map) o).get("id"));
            return r;
        }));
        on("Activity", "coserList", q -> {
            List r = new ArrayList();
            for (Object o : page(L("cosers"), q, 16)) r.add(coser((Map<String, Object>) o, q.s("uid")));
            return M("list", r, "count", L("cosers").size());
        });
        on("Activity", "coserDetail", q -> {
            Map<String, Object> c = find("cosers", "id", q.s("id"));
            return c == null ? M("error", "1") : coser(c, q.s("uid"));
        });
        on("Activity", "praiseCoser", q -> {
            Map<String, Object> c = find("cosers", "id", q.s("id"));
            if (!has(L("devices"), q.s("uid"))) return M("error", "3");
            if (c == null) return M("error", "1");
            toggle(list(c, "praise"), q.s("uid"), true);
            return M("error", "0", "num", list(c, "praise").size());
        });
        on("Activity", "actionList", q -> { // exhibitions, with their wish count and whether user_id wishes to go
            List r = new ArrayList();
            for (Object o : L("exhibitions")) {
                Map<String, Object> e = new LinkedHashMap<String, Object>((Map<String, Object>) o);
                List wish = (List) e.remove("wish");
                e.put("count_wish", wish.size());
                e.put("praised", has(wish, q.s("user_id")));
                r.add(e);
            }
            return M("list", r);
        });
        on("Activity", "wish", q -> {
            Map<String, Object> e = find("exhibitions", "id", q.s("id"));
            if (!has(L("devices"), q.s("uid"))) return M("error", "3");
            if (e == null || q.s("user_id").isEmpty()) return M("error", "1");
            toggle(list(e, "wish"), q.s("user_id"), true);
            return M("error", "0");
        });
        on("Api", "rankDetail", q -> { // a bare array of the rank's videos
            Map<String, Object> rank = find("ranks", "id", q.s("id"));
            List r = new ArrayList();
            if (rank != null) for (Object id : list(rank, "videos")) r.add(video(find("videos", "video_id", id)));
            return r;
        });
        on("Api", "recApps", q -> {
            List r = new ArrayList();
            for (Object o : L("rec_apps")) if (q.s("category").isEmpty() || same(((Map) o).get("category"), q.s("category"))) r.add(o);
            return M("list", r);
        });
    }

    static boolean codeOk(Request q) {
        for (Object o : L("codes")) if (same(((Map) o).get("mobile"), q.s("mobile")) && same(((Map) o).get("code"), q.s("code"))) return true;
        return false;
    }

    /** The signed-in user's own record, as the login answers carry it. */
    static Map<String, Object> me(Map<String, Object> u, boolean isNew) {
        Map<String, Object> r = user(u.get("id"));
        if (!u.containsKey("accesskey")) u.put("accesskey", Integer.toHexString(("k" + u.get("id") + now()).hashCode()));
        if (!u.containsKey("hx_username")) u.put("hx_username", String.format("kdm_u%27s", str(u.get("id"))).replace(" ", "0")); // 32 characters: the app tells a one-to-one chat from a group by that length
        if (!u.containsKey("hx_password")) u.put("hx_password", "hx" + u.get("id"));
        r.put("accesskey", u.get("accesskey"));
        r.put("hx_username", u.get("hx_username"));
        r.put("hx_password", u.get("hx_password"));
        r.put("focus_num", list(u, "focus").size());
        r.put("fans_num", fans(u.get("id")).size());
        r.put("like_num", list(u, "like").size());
        r.put("watched_num", list(u, "watched").size());
        r.put("comment_num", commentsBy(u.get("id")));
        r.put("is_new", isNew ? "1" : "0");
        r.put("sheet_num", str(where("sheets", "owner", u.get("id")).size()));
        r.put("group_num", str(groupsOf(u.get("id")).size()));
        r.put("show_location", str(u.get("show_location")));
        return r;
    }

    static int commentsBy(Object uid) {
        int n = 0;
        for (Object c : L("comments")) if (same(((Map) c).get("from_uid"), uid)) n++;
        return n;
    }

    static List fans(Object uid) {
        List r = new ArrayList();
        for (Object o : L("users")) if (has(list((Map<String, Object>) o, "focus"), uid)) r.add(((Map) o).get("id"));
        return r;
    }

    static List<Map<String, Object>> groupsOf(Object uid) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Object o : L("groups")) if (has(list((Map<String, Object>) o, "members"), uid)) r.add((Map<String, Object>) o);
        return r;
    }

    /** A user's timeline (type 1 video comment, 2 sheet, 3 coser comment, 4 group, 5 followed user), newest first, timed as date and minute. */
    static List timeline(Object uid, String viewer) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : comments("video", null))
            if (same(c.get("from_uid"), uid)) {
                Map<String, Object> v = subject("video", c.get("mid"));
                Map<String, Object> e = timelineItem("c" + c.get("id"), c.get("mid"), "1", c.get("create_time"), v.get("name"), v.get("pic"), c.get("content"), v.get("intro"));
                e.put("vid", c.get("mid"));
                r.add(e);
            }
        for (Map<String, Object> c : comments("coser", null)) {
            Map<String, Object> co = find("cosers", "id", c.get("mid"));
            if (same(c.get("from_uid"), uid) && co != null)
                r.add(timelineItem("c" + c.get("id"), co.get("id"), "3", c.get("create_time"), co.get("name"), co.get("pic"), c.get("content"), co.get("desc")));
        }
        for (Map<String, Object> sh : where("sheets", "owner", uid))
            r.add(timelineItem("s" + sh.get("id"), sh.get("id"), "2", str(sh.get("create_time")), sh.get("name"), sh.get("cover"), sh.get("intro"), str(list(sh, "videos").size())));
        for (Map<String, Object> g : groupsOf(uid)) {
            Map<String, Object> e = timelineItem("g" + g.get("id"), g.get("id"), "4", "", g.get("name"), g.get("icon"), g.get("name"), str(list(g, "members").size()));
            e.put("desc3", g.get("desc"));
            e.put("is_member", has(list(g, "members"), viewer));
            e.put("hx_id", g.get("hx_id"));
            r.add(e);
        }
        Map<String, Object> u = find("users", "id", uid);
        for (Object f : u == null ? new ArrayList() : list(u, "focus")) {
            Map<String, Object> fu = user(f);
            r.add(timelineItem("u" + f, f, "5", "", fu.get("nickname"), fu.get("head_pic"), fu.get("sign"), ""));
        }
        r = sorted(r, (a, b) -> str(b.get("time")).compareTo(str(a.get("time"))));
        for (Map<String, Object> e : r)
            if (!str(e.get("time")).isEmpty()) e.put("time", minute(e.get("time")));
        return r;
    }

    /** A time kept in seconds as the app shows it: date and minute. */
    static String minute(Object seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(num(seconds) * 1000L));
    }

    /** One timeline entry: id is its target (video, coser, sheet, group or user), key the paging cursor. */
    static Map<String, Object> timelineItem(String key, Object id, String type, Object time, Object title, Object pic, Object desc1, Object desc2) {
        return M("key", key, "id", str(id), "type", type, "time", time, "title", title, "pic", pic, "desc1", desc1, "desc2", desc2,
                "desc3", "", "desc4", "", "is_member", false, "hx_id", "0");
    }

    static Map<String, Object> sheet(Map<String, Object> sh, String viewer) {
        return M("id", sh.get("id"), "name", sh.get("name"), "intro", sh.get("intro"), "cover", sh.get("cover"), "pic", sh.get("cover"),
                "like_num", str(list(sh, "likes").size()), "is_like", has(list(sh, "likes"), viewer), "video_num", str(list(sh, "videos").size()),
                "owner", user(sh.get("owner")), "uid", str(sh.get("owner")));
    }

    static Map<String, Object> pkg(String id) {
        for (Object g : L("games")) for (Object p : list((Map<String, Object>) g, "packages")) if (same(((Map) p).get("package_id"), id)) return (Map<String, Object>) p;
        return null;
    }

    static Map<String, Object> coser(Map<String, Object> c, String viewer) {
        return M("id", c.get("id"), "name", c.get("name"), "pic", c.get("pic"), "num", list(c, "praise").size(), "comment_num", comments("coser", c.get("id")).size(),
                "praise", has(list(c, "praise"), viewer), "desc", c.get("desc"), "pics", c.get("pics"), "pic_width", c.get("pic_width"), "pic_height", c.get("pic_height"));
    }

    static {
        // --- fan groups: lists, search, info, create/edit, members, levels, notices
        on("Group", "mygroup", q -> {
            List own = new ArrayList(), member = new ArrayList();
            for (Map<String, Object> g : groupsOf(q.s("uid"))) (same(g.get("owner"), q.s("uid")) ? own : member).add(group(g, q));
            return M("own", own, "member", member);
        });
        on("Group", "groupInfo", q -> {
            Map<String, Object> g = q.s("hx_id").isEmpty() && q.s("hx_group").isEmpty() ? find("groups", "id", q.s("id")) : find("groups", "hx_id", q.s("hx_id") + q.s("hx_group"));
            if (g == null) return M("error", "1", "flag", "0", "msg", "群组不存在");
            Map<String, Object> r = group(g, q);
            r.put("error", "0");
            r.put("owner", member(g, g.get("owner")));
            r.put("tips", list(g, "tips"));
            List dep = new ArrayList();
            for (Object u : list(g, "deputies")) dep.add(member(g, u));
            r.put("deputy", dep);
            List plain = new ArrayList();
            for (Object u : list(g, "members")) if (!same(u, g.get("owner")) && !has(list(g, "deputies"), u)) plain.add(member(g, u));
            Map<String, Object> pg = after(plain, q, "id", 20, o -> o);
            r.put("member", pg.get("list"));
            r.put("have_next", pg.get("have_next"));
            r.put("last_id", pg.get("last_id"));
            Map<String, Object> mine = member(g, q.uid());
            r.put("user_level_group", mine.get("user_level_group"));
            r.put("user_level_group_tip", mine.get("user_level_group_tip"));
            r.put("level_day", str(num(g.get("level")) * 7));
            r.put("level_percent", str(Math.min(100, list(g, "members").size() * 100 / Math.max(1, limitOf(g)))));
            r.put("user_score", str(comments("", null).size()));
            r.put("level_tips", list(g, "levels_tip"));
            boolean pics = false; // an album of the group holds pictures
            for (Map<String, Object> a : where("albums", "group", g.get("id"))) pics |= !list(a, "pics").isEmpty();
            r.put("have_new_pic", pics);
            return r;
        });
        Handler groupSearch = q -> {
            List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
            for (Object o : L("groups"))
                if (match(q.s("word"), (Map<String, Object>) o, "name", "desc", "city") || has(list((Map<String, Object>) o, "tips"), q.s("word"))) l.add((Map<String, Object>) o);
            if ("1".equals(q.s("needPage"))) return after(l, q, "id", 10, o -> group((Map<String, Object>) o, q));
            List r = new ArrayList();
            for (Map<String, Object> g : page(l, q, 20)) r.add(group(g, q));
            return r;
        };
        on("Group", "search", groupSearch);
        on("New", "recGroupTypeClick", q -> {
            List<Map<String, Object>> l = where("groups", "type", q.s("id"));
            if (!q.s("level").isEmpty()) l = where("groups", "level", q.s("level"));
            return after(l, q, "id", 10, o -> group((Map<String, Object>) o, q));
        });
        on("New", "nearbyGroup", q -> after(nearby(q), q, "id", 10, o -> group((Map<String, Object>) o, q)));
        on("Group", "newGroupList", q -> {
            Map<String, Object> r = after(nearby(q), q, "id", 10, o -> group((Map<String, Object>) o, q));
            r.put("last_id", num(r.get("last_id")));
            r.put("need_tips", groupsOf(q.uid()).isEmpty());
            return r;
        });
        on("New", "groupHomePage", q -> {
            List rec = new ArrayList(), near = new ArrayList();
            for (Object o : L("banners")) rec.add(M("id", ((Map) o).get("id"), "title", "", "pic", ((Map) o).get("pic"), "goto_type", ((Map) o).get("type")));
            for (Map<String, Object> g : nearby(q)) near.add(group(g, q));
            return M("rec", rec, "tips", L("group_tips"), "nearby", near);
        });
        on("Search", "search", q -> {
            String w = q.s("word");
            switch (q.i("tab", 1)) {
                case 1: {
                    List r = new ArrayList();
                    for (Object o : L("videos")) if (match(w, (Map) o, "name", "intro", "category")) r.add(video(o));
                    return M("list", r);
                }
                case 2: {
                    List l = new ArrayList();
                    for (Object o : L("users")) if (match(w, (Map) o, "nickname", "sign")) l.add(user(((Map) o).get("id")));
                    Map<String, Object> r = after(l, q, "id", 10, o -> o);
                    r.put("have_next", Boolean.TRUE.equals(r.get("have_next")) ? "1" : "0");
                    return r;
                }
                case 3:
                    q.p.remove("needPage");
                    return groupSearch.run(q);
                default: {
                    List l = new ArrayList();
                    for (Object o : L("sheets")) if (match(w, (Map) o, "name", "intro")) l.add(o);
                    return after(l, q, "id", 10, o -> sheet((Map<String, Object>) o, q.uid()));
                }
            }
        });
        on("Group", "checkCreateGroup", q -> {
            if (find("users", "id", q.s("uid")) == null) return M("flag", "0", "why", "1");
            return where("groups", "owner", q.s("uid")).size() >= 3 ? M("flag", "0", "why", "2") : M("flag", "1", "why", "");
        });
        on("Group", "createGroup", q -> {
            if (q.s("name").isEmpty()) return fail("0", "请输入群名称");
            int id = nextId("groups", "id");
            Map<String, Object> g = M("id", id, "hx_id", "hxg" + id, "icon", CDN + "pic/group0.png", "pic", CDN + "pic/groupbg0.png", "create_time", str(now()), "owner", q.s("owner").isEmpty() ? q.uid() : q.s("owner"), "level", 1, "total", 50,
                    "deputies", new ArrayList(), "members", new ArrayList(java.util.Arrays.asList(q.s("owner").isEmpty() ? q.uid() : q.s("owner"))),
                    "ban", new ArrayList(), "applies", new ArrayList(), "type", 1, "add_need_check", "0", "superscript", "0",
                    "levels_tip", ((Map) L("level_tips").get(0)).get("list"));
            editGroup(g, q);
            L("groups").add(g);
            toChat(g);
            Map<String, Object> r = ok("创建成功");
            r.put("id", id);
            r.put("hx_id", g.get("hx_id"));
            return r;
        });
        on("Group", "editGroup", q -> {
            Map<String, Object> g = find("groups", "id", q.s("id"));
            if (g == null) return fail("0", "群组不存在");
            editGroup(g, q);
            Map<String, Object> r = ok("保存成功");
            r.put("id", g.get("id"));
            return r;
        });
        on("New", "editGroupPageData", q -> { // the icons and backgrounds the groups use, to choose from
            List icons = new ArrayList(), pics = new ArrayList();
            for (Object o : L("groups")) {
                if (!icons.contains(((Map) o).get("icon"))) icons.add(((Map) o).get("icon"));
                if (!pics.contains(((Map) o).get("pic"))) pics.add(((Map) o).get("pic"));
            }
            return M("icons", icons, "pics", pics);
        });
        on("New", "updateGroupCheckState", q -> set("groups", q.s("id"), "add_need_check", q.s("add_need_check")));
        on("New", "updateGroupLocation", q -> {
            set("groups", q.s("id"), "city", q.s("city"));
            return set("groups", q.s("id"), "location", q.s("location"));
        });
        Handler addMember = q -> {
            Map<String, Object> g = grp(q);
            Object uid = who(q);
            if (g == null || uid == null) return fail("0", "群组或用户不存在");
            if (has(list(g, "members"), uid)) return M("flag", "1", "msg", "已在群中", "pass", true);
            if (list(g, "members").size() >= limitOf(g)) return fail("2", "群已满");
            if ("1".equals(str(g.get("add_need_check"))) && !"1".equals(q.s("realAdd"))) {
                toggle(list(g, "applies"), uid, true);
                return M("flag", "1", "msg", "已申请，等待审核", "pass", false);
            }
            toggle(list(g, "applies"), uid, false);
            list(g, "members").add(str(uid));
            toChat(g);
            return M("flag", "1", "msg", "加入成功", "pass", true);
        };
        on("Group", "addmember", addMember);
        on("Group", "apply", addMember);
        on("Group", "refuse", q -> {
            Map<String, Object> g = grp(q);
            if (g != null && who(q) != null) toggle(list(g, "applies"), who(q), false);
            return ok("已拒绝");
        });
        on("Group", "delGroup", q -> {
            Map<String, Object> g = grp(q);
            if (g == null || !same(g.get("owner"), q.s("uid"))) return fail("0", "只有群主可以解散");
            L("groups").remove(g);
            list(g, "members").clear();
            toChat(g);
            return ok("已解散");
        });
        on("Group", "delmember", q -> {
            Map<String, Object> g = grp(q);
            Object uid = who(q);
            if (g == null || uid == null || !has(list(g, "members"), uid)) return fail("0", "不在群中");
            if (same(uid, g.get("owner"))) return fail("2", "群主不能退群");
            toggle(list(g, "members"), uid, false);
            toggle(list(g, "deputies"), uid, false);
            toChat(g);
            return ok("已移出");
        });
        on("Group", "delmembers", q -> {
            Map<String, Object> g = grp(q);
            if (g == null) return fail("0", "群组不存在");
            for (String u : q.s("uids").split(",")) if (!same(u, g.get("owner"))) { toggle(list(g, "members"), u, false); toggle(list(g, "deputies"), u, false); }
            toChat(g);
            return ok("已移出");
        });
        on("Group", "setBan", q -> {
            Map<String, Object> g = grp(q);
            if (g == null) return fail("0", "群组不存在");
            toggle(list(g, "ban"), q.s("uid"), !"0".equals(q.s("ban")) && !q.s("ban").isEmpty());
            return ok(has(list(g, "ban"), q.s("uid")) ? "已禁言" : "已解除禁言");
        });
        on("Group", "setDeputy", q -> {
            Map<String, Object> g = grp(q);
            if (g == null || !has(list(g, "members"), q.s("uid"))) return fail("0", "不在群中");
            if (list(g, "deputies").size() >= adminsOf(g)) return M("flag", "0", "msg", "副群主已满", "is_full", true);
            toggle(list(g, "deputies"), q.s("uid"), true);
            return M("flag", "1", "msg", "设置成功", "is_full", list(g, "deputies").size() >= adminsOf(g));
        });
        on("Group", "delDeputy", q -> {
            Map<String, Object> g = grp(q);
            if (g == null) return fail("0", "群组不存在");
            toggle(list(g, "deputies"), q.s("uid"), false);
            return ok("已解除");
        });
        on("Group", "inviteFans", q -> { L("invites").add(new LinkedHashMap<String, Object>(q.p)); return ok("邀请已发送"); });
        on("Group", "invite", q -> { L("invites").add(new LinkedHashMap<String, Object>(q.p)); return ok("邀请已发送"); });
        on("Group", "addFloater", q -> { L("invites").add(new LinkedHashMap<String, Object>(q.p)); return ok("已发送"); });
        Handler members = q -> {
            Map<String, Object> g = grp(q);
            if (g == null) return fail("0", "群组不存在");
            List l = new ArrayList();
            for (Object u : list(g, "members")) if (!same(u, g.get("owner")) && !has(list(g, "deputies"), u)) l.add(member(g, u));
            Map<String, Object> r = after(l, q, "id", 20, o -> o);
            r.put("members", r.remove("list"));
            r.put("owner", member(g, g.get("owner")));
            List dep = new ArrayList();
            for (Object u : list(g, "deputies")) dep.add(member(g, u));
            r.put("deputys", dep);
            r.put("is_member", has(list(g, "members"), q.uid()));
            r.put("is_owner", same(g.get("owner"), q.uid()));
            r.put("is_deputy", has(list(g, "deputies"), q.uid()));
            r.put("is_full", list(g, "deputies").size() >= adminsOf(g));
            return r;
        };
        on("Group", "GroupUser", members);
        on("Group", "GroupUserSimple", members);
        on("Group", "GroupUserSearch", q -> {
            Map<String, Object> g = grp(q);
            List r = new ArrayList();
            if (g != null) for (Object u : list(g, "members")) { Map<String, Object> m = member(g, u); if (match(q.s("search"), m, "nickname")) r.add(m); }
            return r;
        });
        on("Group", "groupNum", q -> L("group_num"));
        on("Group", "levelRule", q -> M("content", db.get("rules")));
        on("Group", "recLevelTips", q -> L("level_tips"));
        on("Group", "tips", q -> java.util.Arrays.asList(M("list", L("group_tips"))));
        on("Group", "setLevelsTip", q -> {
            List l = new ArrayList();
            for (String t : q.s("tips").split(",")) if (!t.isEmpty()) l.add(t);
            return set("groups", q.s("group"), "levels_tip", l);
        });
        on("Group", "noticeList", q -> {
            Map<String, Object> g = grp(q);
            List<Map<String, Object>> l = sorted(where("notices", "group", q.s("group")), (a, b) -> "1".equals(str(b.get("is_top"))) != "1".equals(str(a.get("is_top"))) ? ("1".equals(str(b.get("is_top"))) ? 1 : -1) : num(b.get("id")) - num(a.get("id")));
            Map<String, Object> r = after(l, q, "id", 10, o -> notice((Map<String, Object>) o));
            r.put("is_deputy", g != null && (has(list(g, "deputies"), q.uid()) || same(g.get("owner"), q.uid())));
            return r;
        });
        on("Group", "getNoticeInfo", q -> {
            Map<String, Object> n = find("notices", "id", q.s("id"));
            if (n == null) return M("error", true, "msg", "公告已删除");
            Map<String, Object> r = notice(n);
            Map<String, Object> g = find("groups", "id", n.get("group"));
            r.put("error", false);
            r.put("msg", "");
            r.put("is_deputy", g != null && (has(list(g, "deputies"), q.uid()) || same(g.get("owner"), q.uid())));
            return r;
        });
        on("Group", "setTop", q -> set("notices", q.s("id"), "is_top", "1"));
        on("Group", "cancelTop", q -> set("notices", q.s("id"), "is_top", "0"));
        on("Group", "delNotice", q -> {
            Map<String, Object> n = find("notices", "id", q.s("id"));
            if (n == null) return fail("0", "公告不存在");
            L("notices").remove(n);
            return ok("已删除");
        });
        on("Group", "addNotice", q -> {
            Map<String, Object> n = M("id", nextId("notices", "id"), "group", q.s("group"), "is_top", "0", "create_uid", q.uid(), "create_time", str(now()));
            L("notices").add(n);
            for (String k : new String[]{"title", "content", "pic"}) n.put(k, q.s(k));
            n.put("update_time", str(now()));
            Map<String, Object> r = ok("发布成功");
            r.put("id", n.get("id"));
            return r;
        });
        on("Group", "editNotice", q -> {
            Map<String, Object> n = find("notices", "id", q.s("id"));
            if (n == null) return fail("0", "公告不存在");
            for (String k : new String[]{"title", "content", "pic"}) if (q.p.containsKey(k)) n.put(k, q.s(k));
            n.put("update_time", str(now()));
            return ok("保存成功");
        });

        // --- group albums and their feeds
        on("Ablum", "albums", q -> {
            List r = new ArrayList();
            for (Map<String, Object> a : where("albums", "group", q.s("group"))) r.add(album(a));
            return r;
        });
        on("Ablum", "albumFeed", q -> {
            Map<String, Object> g = grp(q);
            Object gid = g == null ? q.s("group") : g.get("id");
            List<Map<String, Object>> l = where("feeds", "group", gid);
            if (!q.s("album_id").isEmpty()) l = where("feeds", "album_id", q.s("album_id"));
            final String viewer = q.uid();
            Map<String, Object> r = after(sorted(l, byNum("id", true)), q, "id", 10, o -> feed((Map<String, Object>) o, viewer));
            r.put("last_id", num(r.get("last_id")));
            List as = new ArrayList();
            for (Map<String, Object> a : where("albums", "group", gid)) as.add(album(a));
            r.put("albums", as);
            r.put("album_count", as.size());
            if (!as.isEmpty()) r.put("album", as.get(0));
            r.put("albumFeedRelateI_new", related(q.uid()).size() > 0);
            return r;
        });
        on("Ablum", "albumFeed_detail", q -> {
            Map<String, Object> f = find("feeds", "id", q.s("id"));
            if (f == null) return M("flag", "0", "msg", "动态已删除");
            Map<String, Object> r = feed(f, q.uid());
            final String viewer = q.uid();
            Map<String, Object> pg = after(comments("albumFeed", f.get("id")), q, "id", 10, o -> comment(o, viewer));
            r.put("comment", pg.get("list"));
            r.put("have_next", pg.get("have_next"));
            r.put("last_id", pg.get("last_id"));
            r.put("flag", "1");
            return r;
        });
        on("Ablum", "praiseAlbumFeed", q -> {
            Map<String, Object> f = find("feeds", "id", q.s("id"));
            if (f == null) return fail("0", "动态已删除");
            toggle(list(f, "praise"), q.uid(), !"2".equals(q.s("flag")));
            return ok(str(list(f, "praise").size()));
        });
        on("Ablum", "createAblum", q -> {
            Map<String, Object> a = M("id", nextId("albums", "id"), "group", q.s("group"), "name", q.s("name"), "intro", q.s("intro"), "type", "1",
                    "uid", q.uid(), "create_time", str(now()), "cover", CDN + "pic/album0.png", "pics", new ArrayList());
            L("albums").add(a);
            Map<String, Object> r = ok("创建成功");
            r.put("id", a.get("id"));
            r.put("pic", a.get("cover"));
            return r;
        });
        on("Ablum", "albumInfo", q -> {
            Map<String, Object> a = find("albums", "id", q.s("id"));
            if (a == null) return fail("0", "相册不存在");
            Map<String, Object> g = find("groups", "id", a.get("group"));
            Map<String, List> byTitle = new LinkedHashMap<String, List>();
            for (Object p : list(a, "pics")) {
                String t = str(((Map) p).get("title"));
                if (!byTitle.containsKey(t)) byTitle.put(t, new ArrayList());
                byTitle.get(t).add(p);
            }
            List pics = new ArrayList();
            for (Map.Entry<String, List> e : byTitle.entrySet()) pics.add(M("title", e.getKey(), "list", e.getValue()));
            return M("flag", "1", "is_deputy", g != null && (has(list(g, "deputies"), q.uid()) || same(g.get("owner"), q.uid())), "album", album(a), "pics", pics);
        });
        on("Ablum", "uploadPic", q -> {
            Map<String, Object> a = find("albums", "id", q.s("album"));
            if (a == null || q.files.isEmpty()) return fail("0", "上传失败");
            int id = 0;
            for (Object o : L("albums")) for (Object pic : list((Map<String, Object>) o, "pics")) id = Math.max(id, num(((Map) pic).get("id")));
            List<Object> ids = new ArrayList<Object>();
            String first = null;
            for (byte[] img : q.files.values()) {
                String path = "/upload/" + (++id) + ".jpg";
                UPLOADS.put(path, img);
                list(a, "pics").add(M("id", id, "title", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "thumb", CDN.replaceAll("/$", "") + path, "pic", CDN.replaceAll("/$", "") + path));
                ids.add(id);
                if (first == null) first = CDN.replaceAll("/$", "") + path;
            }
            L("feeds").add(M("id", nextId("feeds", "id"), "album_id", a.get("id"), "group", a.get("group"), "uid", q.uid(), "cont", q.s("cont"),
                    "pics", ids, "praise", new ArrayList(), "create_time", str(now())));
            Map<String, Object> r = ok("上传成功");
            r.put("pic", first);
            return r;
        });
        on("Ablum", "editAblum", q -> {
            set("albums", q.s("id"), "intro", q.s("intro"));
            return set("albums", q.s("id"), "name", q.s("name"));
        });
        on("Ablum", "delPic", q -> {
            for (Object a : L("albums"))
                for (String id : q.s("ids").split(",")) {
                    List ps = list((Map<String, Object>) a, "pics");
                    for (int k = ps.size() - 1; k >= 0; k--) if (same(((Map) ps.get(k)).get("id"), id)) ps.remove(k);
                }
            return ok("已删除");
        });
        on("Ablum", "delAlbum", q -> {
            Map<String, Object> a = find("albums", "id", q.s("id"));
            if (a == null) return fail("0", "相册不存在");
            L("albums").remove(a);
            return ok("已删除");
        });
        on("Ablum", "albumFeedRelatedI", q -> after(related(q.uid()), q, "id", 10, o -> o));
        on("Ablum", "albumFeedRelatedI_clear", q -> {
            Map<String, Object> u = find("users", "id", q.uid());
            if (u != null) u.put("related_seen", now());
            return ok("已清除");
        });

        // --- system messages
        on("New", "getSysmsg", q -> {
            List<Map<String, Object>> l = sorted(where("sysmsgs", "uid", q.s("uid")), byNum("id", true));
            Map<String, Object> r = after(l, q, "id", 10, o -> {
                Map<String, Object> m = new LinkedHashMap<String, Object>((Map) o);
                Map<String, Object> g = find("groups", "hx_id", m.get("hx_id"));
                m.put("is_member", g != null && has(list(g, "members"), q.s("uid")));
                m.put("update_time", minute(m.get("update_time")));
                return m;
            });
            r.put("del_id", l.isEmpty() ? "0" : str(l.get(0).get("id")));
            return r;
        });
        on("New", "haveSysmsg", q -> M("flag", where("sysmsgs", "uid", q.s("uid")).isEmpty() ? "0" : "1"));
        on("New", "clearSysmsg", q -> {
            for (Map<String, Object> m : where("sysmsgs", "uid", q.s("uid"))) if (num(m.get("id")) <= q.i("del_id", Integer.MAX_VALUE)) L("sysmsgs").remove(m);
            return ok("已清除");
        });
        on("New", "delSysmsg", q -> {
            Map<String, Object> m = find("sysmsgs", "id", q.s("id"));
            if (m != null) L("sysmsgs").remove(m);
            return ok("已删除");
        });

        // --- chat helpers
        on("Group", "getGroupUserByHxUsername", q -> {
            Map<String, Object> g = find("groups", "hx_id", q.s("hx_group"));
            List r = new ArrayList();
            for (String hx : (q.s("hxids") + "," + q.s("hx_username")).split(",")) {
                Map<String, Object> u = hx.isEmpty() ? null : find("users", "hx_username", hx);
                if (u != null) r.add(g == null ? member(M("owner", "", "deputies", new ArrayList(), "levels_tip", ((Map) L("level_tips").get(0)).get("list")), u.get("id")) : member(g, u.get("id")));
            }
            return r;
        });
        on("Group", "getGroupByHxUsername", q -> {
            List r = new ArrayList();
            for (String hx : q.s("hxids").split(",")) {
                Map<String, Object> g = hx.isEmpty() ? null : find("groups", "hx_id", hx);
                r.add(g == null ? M("id", "", "name", "", "icon", "", "superscript", "0", "error", "1") : M("id", g.get("id"), "name", g.get("name"), "icon", g.get("icon"), "superscript", str(g.get("superscript"))));
            }
            return r;
        });
        on("Group", "card", q -> {
            Map<String, Object> g = find("groups", "hx_id", q.s("hx_group"));
            if (g == null || !has(list(g, "members"), q.s("uid"))) return fail("0", "不在群中");
            List<Object> cards = list(g, "cards");
            String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
            if (has(cards, q.s("uid") + "@" + today)) return fail("2", "今天已经打过卡了");
            cards.add(q.s("uid") + "@" + today);
            return M("flag", "1", "msg", "打卡成功", "content", user(q.s("uid")).get("nickname") + " 打卡成功，本群今日第" + cards.size() + "位", "pic", g.get("icon"));
        });
        on("Group", "activeGroup", q -> set("groups", str(find("groups", "hx_id", q.s("hx_group")) == null ? "" : find("groups", "hx_id", q.s("hx_group")).get("id")), "active_time", now()));
        on("Group", "chatMessage", q -> { L("chat_log").add(new LinkedHashMap<String, Object>(q.p)); return ok(""); });
        on("Index", "chatQuestion", q -> L("chat_questions"));
        on("Emoji", "emojiList", q -> { // packages of data.json's emotions, each zip holding the emotion_faces
            List r = new ArrayList();
            for (Object o : L("emotions")) {
                Map<String, Object> e = (Map<String, Object>) o;
                String dir = CDN + "manhua/emotion/" + e.get("id") + "/";
                List faces = new ArrayList();
                for (Object f : L("emotion_faces")) faces.add(M("url", dir + f + ".png"));
                r.add(M("name", e.get("name"), "desc", e.get("desc"), "filesize", emotionZip(str(e.get("id"))).length / 1024 + 1 + "KB", "url", CDN + "manhua/emotion/zip/" + e.get("id") + ".zip",
                        "head", dir + "head.png", "icon", dir + "small.png", "downloadType", "1", "isGif", str(e.get("isGif")), "faces_list", faces));
            }
            return r;
        });
        on("Group", "ChatTop", q -> { // the chat's pull-down: its group's topped notices (type 1) and albums (type 2)
            Map<String, Object> g = find("groups", "hx_id", q.s("hx_group"));
            List r = new ArrayList();
            for (Map<String, Object> n : where("notices", "group", g == null ? null : g.get("id")))
                if ("1".equals(str(n.get("is_top")))) { Map<String, Object> t = notice(n); t.put("type", 1); r.add(t); }
            for (Map<String, Object> a : where("albums", "group", g == null ? null : g.get("id")))
                r.add(M("id", a.get("id"), "pic", a.get("cover"), "title", a.get("name"), "content", a.get("intro"), "update_time", minute(a.get("create_time")), "type", 2));
            return r;
        });
    }

    static Map<String, Object> set(String table, String id, String key, Object v) {
        Map<String, Object> m = find(table, "id", id);
        if (m == null) return fail("0", "不存在");
        m.put(key, v);
        return ok("保存成功");
    }

    static void editGroup(Map<String, Object> g, Request q) {
        for (String k : new String[]{"name", "desc", "icon", "pic", "city", "location"}) if (q.p.containsKey(k)) g.put(k, q.s(k));
        if (q.p.containsKey("tips")) {
            List l = new ArrayList();
            for (String t : q.s("tips").split(",")) if (!t.isEmpty()) l.add(t);
            g.put("tips", l);
        }
    }

    /** The chat service that the app's server registers its groups with: chat id and the members' chat names, owner first. The chat stand-in sets it when it runs in this JVM. */
    static java.util.function.BiConsumer<String, List<String>> chat;

    public static synchronized void chat(java.util.function.BiConsumer<String, List<String>> service) {
        chat = service;
        if (db != null) for (Object g : L("groups")) toChat((Map<String, Object>) g);
    }

    /** Registers a group's members (none once dissolved) with the chat service. */
    static void toChat(Map<String, Object> g) {
        if (chat == null) return;
        List<String> names = new ArrayList<String>();
        for (Object uid : list(g, "members")) {
            Map<String, Object> u = find("users", "id", uid);
            if (u != null && u.get("hx_username") != null) names.add(same(uid, g.get("owner")) ? 0 : names.size(), str(u.get("hx_username")));
        }
        chat.accept(str(g.get("hx_id")), names);
    }

    /** The group a request names by group/id or by its chat id hx_group/hx_id. */
    static Map<String, Object> grp(Request q) {
        for (String k : new String[]{"group", "group_id", "id"}) if (!q.s(k).isEmpty() && find("groups", "id", q.s(k)) != null) return find("groups", "id", q.s(k));
        for (String k : new String[]{"hx_group", "hx_id"}) if (!q.s(k).isEmpty()) return find("groups", "hx_id", q.s(k));
        return null;
    }

    /** The user a member call is about: uid, or by chat name hx_uid. */
    static Object who(Request q) {
        if (!q.s("hx_uid").isEmpty()) {
            Map<String, Object> u = find("users", "hx_username", q.s("hx_uid"));
            return u == null ? null : u.get("id");
        }
        return q.s("uid").isEmpty() ? null : q.s("uid");
    }

    static int limitOf(Map<String, Object> g) {
        List n = L("group_num");
        return n.isEmpty() ? 500 : num(((Map) n.get(Math.min(n.size(), Math.max(1, num(g.get("level")))) - 1)).get("person"));
    }

    static int adminsOf(Map<String, Object> g) {
        List n = L("group_num");
        return n.isEmpty() ? 3 : num(((Map) n.get(Math.min(n.size(), Math.max(1, num(g.get("level")))) - 1)).get("admin"));
    }

    static List<Map<String, Object>> nearby(Request q) {
        final double lat = parse(q.s("location_x")), lng = parse(q.s("location_y"));
        return sorted((List<Map<String, Object>>) L("groups"), (a, b) -> Double.compare(dist(a, lat, lng), dist(b, lat, lng)));
    }

    static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Kilometres from (lat, lng) to the group's "lat,lng" location. */
    static double dist(Map<String, Object> g, double lat, double lng) {
        String[] p = str(g.get("location")).split(",");
        if (p.length < 2) return 0;
        double dy = (parse(p[0]) - lat) * 111, dx = (parse(p[1]) - lng) * 111 * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dx * dx + dy * dy);
    }

    static Map<String, Object> group(Map<String, Object> g, Request q) {
        String me = q.uid();
        List<Object> members = list(g, "members");
        List dep = new ArrayList();
        for (Object u : list(g, "deputies")) dep.add(user(u));
        List danmu = new ArrayList();
        for (Object o : L("chat_log")) if (same(((Map) o).get("hx_to"), g.get("hx_id"))) danmu.add(((Map) o).get("msg"));
        return M("id", g.get("id"), "name", g.get("name"), "desc", g.get("desc"), "total", str(limitOf(g)), "cur_num", str(members.size()),
                "level", str(g.get("level")), "icon", g.get("icon"), "pic", g.get("pic"), "hx_id", g.get("hx_id"), "is_member", has(members, me),
                "is_owner", same(g.get("owner"), me), "is_deputy", has(list(g, "deputies"), me), "superscript", str(g.get("superscript")),
                "city", str(g.get("city")), "distance", String.format("%.1fkm", dist(g, parse(q.s("location_x")), parse(q.s("location_y")))),
                "is_black", false, "deputy", dep, "hot_value", str(members.size() * 10 + comments("", null).size()), "danmu", danmu,
                "add_need_check", str(g.get("add_need_check")), "is_full", members.size() >= limitOf(g), "isBan", has(list(g, "ban"), me),
                "add_time", str(g.get("create_time")));
    }

    /** A user as a group member: the user plus its level in the group and its ban state. */
    static Map<String, Object> member(Map<String, Object> g, Object uid) {
        Map<String, Object> u = user(uid);
        int level = same(uid, g.get("owner")) ? 4 : has(list(g, "deputies"), uid) ? 3 : Math.min(2, where("comments", "from_uid", uid).size());
        List tips = list(g, "levels_tip");
        u.put("user_level_group", str(level));
        u.put("user_level_group_tip", tips.size() > level ? tips.get(level) : "");
        u.put("isBan", has(list(g, "ban"), uid));
        u.put("last_time", str(now() - 3600L * num(uid)));
        u.put("user_last_time_type", str(Math.min(3, 1 + num(uid) % 3)));
        u.put("content", u.get("sign"));
        return u;
    }

    static Map<String, Object> notice(Map<String, Object> n) {
        Map<String, Object> r = new LinkedHashMap<String, Object>(n);
        r.put("create_user", user(n.get("create_uid")));
        r.put("is_top", str(n.get("is_top")));
        r.put("update_time", minute(n.get("update_time")));
        return r;
    }

    static Map<String, Object> album(Map<String, Object> a) {
        return M("id", a.get("id"), "name", a.get("name"), "intro", a.get("intro"), "cover", a.get("cover"), "type", str(a.get("type")),
                "group", a.get("group"), "uid", a.get("uid"), "create_time", a.get("create_time"), "update_time", a.get("create_time"),
                "pic_num", list(a, "pics").size(), "comment_num", 0, "prase_num", 0);
    }

    static Map<String, Object> feed(Map<String, Object> f, String viewer) {
        List pics = new ArrayList();
        Map<String, Object> a = find("albums", "id", f.get("album_id"));
        if (a != null) for (Object p : list(a, "pics")) if (has(list(f, "pics"), ((Map) p).get("id"))) pics.add(p);
        List praise = new ArrayList();
        for (Object u : list(f, "praise")) {
            Map<String, Object> pu = user(u);
            pu.put("uid", u);
            praise.add(pu);
        }
        List cs = new ArrayList();
        for (Map<String, Object> c : comments("albumFeed", f.get("id"))) cs.add(comment(c, viewer));
        return M("id", f.get("id"), "create_time", minute(f.get("create_time")), "praise_num", list(f, "praise").size(), "comment_num", cs.size(),
                "is_praise", has(list(f, "praise"), viewer), "cont", f.get("cont"), "pics", pics, "praise_users", praise, "comment", cs,
                "album", a == null ? M() : album(a), "user", user(f.get("uid")));
    }

    /** Comments on a user's album feeds by others, newest first. */
    static List related(String uid) {
        List r = new ArrayList();
        Map<String, Object> u = find("users", "id", uid);
        long seen = u == null ? 0 : num(u.get("related_seen"));
        for (Map<String, Object> c : comments("albumFeed", null)) {
            Map<String, Object> f = find("feeds", "id", c.get("mid"));
            if (f == null || !same(f.get("uid"), uid) || same(c.get("from_uid"), uid) || num(c.get("create_time")) <= seen) continue;
            Map<String, Object> fu = user(c.get("from_uid"));
            r.add(M("id", c.get("id"), "album_id", f.get("album_id"), "group_id", f.get("group"), "feed_id", f.get("id"), "type", "1",
                    "to_uid", uid, "from_uid", c.get("from_uid"), "content", c.get("content"), "update_time", minute(c.get("create_time")), "from_user", fu));
        }
        return r;
    }

    static Map<String, Object> item(Map<String, Object> v, Object raw, int today) {
        return M("id", v.get("video_id"), "name", v.get("name"), "pic", v.get("cover"), "intro", v.get("intro"),
                "time", str(((Map) raw).get("update_string")), "is_update", num(((Map) raw).get("update_day")) == today);
    }

    static Map<String, Object> types(int ctype, String table) {
        List r = new ArrayList();
        for (Object o : L("channels")) {
            Map ch = (Map) o;
            if (num(ch.get("ctype")) != ctype) continue;
            List<Map<String, Object>> in = where(table, "type", ch.get("id"));
            StringBuilder names = new StringBuilder();
            for (Map<String, Object> v : in) names.append(names.length() > 0 ? "、" : "").append(v.get("name"));
            r.add(M("id", ch.get("id"), "name", ch.get("name"), "pic", ch.get("pic"), "count", in.size(), "videos", names.toString()));
        }
        return M("list", r);
    }

    static List eps(Map<String, Object> v) {
        List r = new ArrayList();
        for (Object o : episodes(v)) {
            Map e = (Map) o;
            String url = epUrl(v.get("video_id"), e.get("id"));
            r.add(M("have", true, "id", str(e.get("id")), "vid", str(e.get("id")), "name", e.get("name"), "from_site", "stub",
                    "url", url, "mUrl", url, "playType", num(e.get("playType"))));
        }
        return r;
    }

    static Map<String, Object> findEp(String id) {
        for (Object v : L("videos"))
            for (Object e : episodes((Map<String, Object>) v))
                if (same(((Map) e).get("id"), id)) {
                    Map<String, Object> r = new LinkedHashMap<String, Object>((Map) e);
                    r.put("_video", v);
                    return r;
                }
        return null;
    }

    /** Users who commented on or marked the item. */
    static List watchers(Object mid, String module) {
        List ids = new ArrayList();
        for (Map<String, Object> c : comments(module, mid)) if (!has(ids, c.get("from_uid"))) ids.add(str(c.get("from_uid")));
        Map<String, Object> v = "video".equals(module) ? find("videos", "video_id", mid) : find("comics", "id", mid);
        if (v != null) for (Object u : list(v, "marks")) if (!has(ids, u)) ids.add(str(u));
        return ids;
    }
}
