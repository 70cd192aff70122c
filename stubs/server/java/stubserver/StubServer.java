/*
 * Stand-in for the app's backend server, which can't be had here: a small working replacement
 * that answers every request the app makes (DBHandler's *.cshtml / *.php requests, the uploads of
 * Helper.uploadFile, the images and the pages the WebViews load) from a real store, an in-memory
 * H2 database made from schema.sql and seed.sql, and a files root in a temp folder. It binds to
 * 127.0.0.1 and sets http.proxyHost/http.proxyPort, so every http://*.example request of the app
 * reaches it; one store answers all host names. Billing is not rebuilt: the pay page answers
 * "unpaid". Pushes are only recorded (push_log); delivering them is the GCM stand-in's part.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class StubServer {

    /** Access key of the seeded institute (seed.sql). */
    public static String ADMIN_KEY = "ADMINKEY12";

    private static HttpServer server;
    private static Connection db;
    private static Path root;

    public static synchronized int start() {
        if (server != null) return server.getAddress().getPort();
        try {
            // The driver class itself, not DriverManager: a test sandbox may load H2 in its own class loader.
            db = new org.h2.Driver().connect("jdbc:h2:mem:stubserver;DB_CLOSE_DELAY=-1", new Properties());
            root = Files.createTempDirectory("stubserver");
            reset();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root)));
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.clearProperty("http.nonProxyHosts");
        return port;
    }

    /** Back to the seed state: the store from schema.sql + seed.sql, the files root with its placeholders. */
    public static synchronized void reset() {
        try (Statement st = db.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            for (String file : new String[] {"/schema.sql", "/seed.sql"}) {
                try (InputStream in = StubServer.class.getResourceAsStream(file)) {
                    String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
                    for (String s : sql.split(";\\s*(\\n|$)")) if (!s.isBlank()) st.execute(s);
                }
            }
            deleteTree(root);
            for (String dir : new String[] {"", "images/"}) {
                placeholder(root.resolve(dir + "nophoto.jpg"), Color.LIGHT_GRAY, Color.GRAY, 0);
                placeholder(root.resolve(dir + "movie.jpg"), Color.DARK_GRAY, Color.RED, 1);
            }
            for (Object[] row : query("SELECT url FROM info"))
                placeholder(root.resolve(row[0] + ".jpg"), new Color(0x1E5AA8), Color.WHITE, 2);
        } catch (Exception e) {
            throw new IllegalStateException("stub server store not reset", e);
        }
    }

    public static synchronized List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    // ---------------------------------------------------------------- requests and replies

    /** One request: its parameters come from the query string and, for a form POST, the body. */
    static class Req {
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();
        byte[] body, file;
        String contentType = "text/plain; charset=utf-8";
        int status = 200;

        Req(HttpExchange ex) { this.ex = ex; }

        String s(String name) { return params.getOrDefault(name, ""); }

        int i(String name) { return Integer.parseInt(s(name).trim()); }

        String host() { return ex.getRequestHeaders().getFirst("Host"); }
    }

    interface Handler { String run(Req r) throws Exception; }

    private static final Map<String, Handler> ROUTES = new HashMap<>();

    private static void on(String path, int type, Handler h) { ROUTES.put(path + "#" + type, h); }

    private static void on(String path, Handler h) { ROUTES.put(path, h); }

    private static void handle(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        String reply;
        try {
            r.body = ex.getRequestBody().readAllBytes();
            form(r, ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded"))
                form(r, new String(r.body, StandardCharsets.UTF_8));
            synchronized (StubServer.class) {
                reply = route(r, ex.getRequestURI().getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 500;
            r.contentType = "text/plain; charset=utf-8";
            reply = "error";
        }
        if (reply == null) { r.status = 404; reply = "not found"; }
        byte[] out = r.file != null ? r.file : reply.getBytes(StandardCharsets.UTF_8);
        if (reply.startsWith("<?xml")) r.contentType = "text/xml; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String route(Req r, String path) throws Exception {
        Handler h = ROUTES.get(path + "#" + r.s("type").trim());
        if (h == null) h = ROUTES.get(path);
        if (h != null) return h.run(r);
        Path f = root.resolve(clampPath(path));
        if (Files.isRegularFile(f)) {
            r.file = Files.readAllBytes(f);
            r.contentType = path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            return "";
        }
        if (path.startsWith("/s/")) {
            List<Object[]> l = query("SELECT long_url FROM short_link WHERE code=?", path.substring(3));
            if (l.isEmpty()) return null;
            r.status = 302;
            r.ex.getResponseHeaders().set("Location", l.get(0)[0].toString());
            return "";
        }
        List<Object[]> info = query("SELECT title, dt, body FROM info WHERE url=?", clampPath(path));
        if (!info.isEmpty()) {
            String[] t = info.get(0)[0].toString().split("!!!");
            return page(r, t[0], (t.length > 1 ? "<h2>" + esc(t[1]) + "</h2>" : "")
                    + "<p>" + esc(info.get(0)[1]) + "</p><p>" + esc(info.get(0)[2]) + "</p>");
        }
        if (path.endsWith(".cshtml")) return sharedPage(r, path);
        return null;
    }

    private static void form(Req r, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            r.params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** One-line XML list: a row per result row, attributes a, b, c, ... so name order is position order. */
    static String xml(List<Object[]> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
        for (Object[] row : rows) {
            sb.append("<row");
            for (int i = 0; i < row.length; i++) sb.append(' ').append((char) ('a' + i)).append("=\"").append(esc(row[i])).append('"');
            sb.append("/>");
        }
        return sb.append("</root>").toString();
    }

    static String esc(Object o) {
        String s = o == null ? "" : o.toString();
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\t': sb.append("&#9;"); break;
                default: if (c >= 0x20) sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A bare integer reply (-1 when there is none). */
    static String num(List<Object[]> rows) {
        Object v = rows.isEmpty() ? null : rows.get(0)[0];
        return v == null ? "-1" : v.toString();
    }

    static String ok(boolean done) { return done ? "ok" : "fail"; }

    static String page(Req r, String title, String bodyHtml) {
        r.contentType = "text/html; charset=utf-8";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>";
    }

    /**
     * The app's value list, e.g. {@code 'a', 'b','c'}, as n values. The text at index text may
     * hold quotes of its own, so surplus pieces are joined back into it.
     */
    static String[] vals(String v, int n, int text) {
        v = v.trim();
        if (v.startsWith("'")) v = v.substring(1);
        if (v.endsWith("'")) v = v.substring(0, v.length() - 1);
        List<String> p = new ArrayList<>(Arrays.asList(v.split("'\\s*,\\s*'", -1)));
        if (p.size() < n) throw new IllegalArgumentException("expected " + n + " values: " + v);
        while (p.size() > n) p.set(text, p.get(text) + "', '" + p.remove(text + 1));
        return p.toArray(new String[0]);
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    /** The app's unpadded y-M-d as yyyy-MM-dd. */
    static String day(String d) {
        String[] p = d.trim().split("-");
        return String.format("%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    static String month(Req r) { return String.format("%04d-%02d-%%", r.i("year"), r.i("month")); }

    static int[] ids(String joined) {
        return Arrays.stream(joined.split("_")).filter(s -> !s.isBlank()).mapToInt(s -> Integer.parseInt(s.trim())).distinct().toArray();
    }

    /**
     * A list newest first. mode 0: the first `no` rows; 1: the next `no` rows below the cursor
     * parameter; 2: every row above it (the app's refresh).
     */
    static String paged(Req r, String select, String idCol, String cursor, int mode, Object... params) {
        List<Object> p = new ArrayList<>(Arrays.asList(params));
        String sql = select;
        if (mode > 0) { sql += " AND " + idCol + (mode == 1 ? " < ?" : " > ?"); p.add(r.i(cursor)); }
        sql += " ORDER BY " + idCol + " DESC";
        if (mode < 2) { sql += " LIMIT ?"; p.add(r.i("no")); }
        return xml(query(sql, p.toArray()));
    }

    // ---------------------------------------------------------------- access keys

    /** 0 for the institute's own key, the manager id for a manager key of that institute, -1 otherwise. */
    static int keyOf(int iid, String key) {
        List<Object[]> r = query("SELECT 0 FROM institute WHERE institute_id=? AND access_key=?"
                + " UNION ALL SELECT manager_id FROM manager WHERE institute_id=? AND access_key=?", iid, key, iid, key);
        return r.isEmpty() ? -1 : ((Number) r.get(0)[0]).intValue();
    }

    static boolean keyUsed(String key) {
        return !query("SELECT 1 FROM institute WHERE access_key=? UNION ALL SELECT 1 FROM manager WHERE access_key=?"
                + " UNION ALL SELECT 1 FROM student WHERE access_key=?", key, key, key).isEmpty();
    }

    static boolean studentKey(int sid, String key) {
        return !query("SELECT 1 FROM student WHERE student_id=? AND access_key=?", sid, key).isEmpty();
    }

    // ---------------------------------------------------------------- files

    /** A URL path as a path under the files root: '..' is resolved and never climbs above it. */
    static String clampPath(String path) {
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.equals("..")) { if (!seg.isEmpty()) seg.remove(seg.size() - 1); }
            else if (!s.isEmpty() && !s.equals(".")) seg.add(s);
        }
        return String.join("/", seg);
    }

    /** A path the app names, under the files root, or null when it leaves it. */
    static Path under(String rel) {
        Path p = root.resolve(rel).normalize();
        return p.startsWith(root) && !rel.startsWith("/") ? p : null;
    }

    static void deleteTree(Path p) {
        if (p == null || !Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(root)).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void placeholder(Path p, Color bg, Color fg, int shape) throws IOException {
        BufferedImage im = new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, 90, 90);
        g.setColor(fg);
        if (shape == 0) g.fillOval(20, 20, 50, 50);
        else if (shape == 1) g.fillPolygon(new int[] {32, 32, 66}, new int[] {22, 68, 45}, 3);
        else g.fillRect(20, 30, 50, 30);
        g.dispose();
        Files.createDirectories(p.getParent());
        ImageIO.write(im, "jpg", p.toFile());
    }

    /** The bytes turned by deg degrees clockwise, or as sent when they are no image. */
    static byte[] rotate(byte[] data, int deg) throws IOException {
        BufferedImage s = ImageIO.read(new ByteArrayInputStream(data));
        if (s == null || deg % 360 == 0) return data;
        boolean swap = deg % 180 != 0;
        int w = s.getWidth(), h = s.getHeight();
        BufferedImage d = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = d.createGraphics();
        g.translate(d.getWidth() / 2.0, d.getHeight() / 2.0);
        g.rotate(Math.toRadians(deg));
        g.translate(-w / 2.0, -h / 2.0);
        g.drawImage(s, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(d, "jpg", out);
        return out.toByteArray();
    }

    /** Makes dir and its small/ and large/ folders. */
    static String mkdirs(String dir) throws IOException {
        Path p = under(dir);
        if (p == null) return "fail";
        for (String sub : new String[] {"", "small", "large"}) Files.createDirectories(p.resolve(sub));
        return "ok";
    }

    static String rmdir(String dir) {
        Path p = under(dir);
        if (p == null || !Files.isDirectory(p)) return "fail";
        deleteTree(p);
        p.toFile().delete();
        return "ok";
    }

    /** The picture names of one content: its file and the extras name_1.jpg .. name_n.jpg. */
    static List<String> pictures(String fname, int more) {
        List<String> l = new ArrayList<>(List.of(fname));
        for (int i = 1; i <= more; i++) l.add(fname.substring(0, fname.length() - 4) + "_" + i + ".jpg");
        return l;
    }

    // ---------------------------------------------------------------- data work shared by routes

    static final String PAGE_COLUMNS = "content_id, title, dt, filename, view_count, feedback, content_type, more_pic_count, feedback2, by_parent";
    static final String PAGE_COLUMNS_WITH_SENT = "content_id, title, dt, filename, view_count, feedback, content_type, more_pic_count, is_sent, feedback2, by_parent";
    static final String BOARD_COLUMNS = "content_id, title, dt, filename, view_count, content_type, more_pic_count";
    static final String CLASS_BOARD_COLUMNS = BOARD_COLUMNS + ", (SELECT d.name FROM division d WHERE d.division_id=c.division_id), division_id";
    static final String STUDENT_ROW = "SELECT s.name, s.student_id, s.access_key, d.name, d.division_id, s.last_datetime,"
            + " s.read_flag, s.contents_count, s.last_feedback_datetime, s.save_count, s.student_year"
            + " FROM student s JOIN student_division sd ON sd.student_id=s.student_id JOIN division d ON d.division_id=sd.division_id"
            + " WHERE s.institute_id=?";
    static final String DIVISION_ROW = "SELECT d.division_id, d.name,"
            + " (SELECT COUNT(*) FROM student_division sd WHERE sd.division_id=d.division_id) FROM division d WHERE ";
    static final String QNA_ROW = "SELECT message_id, message, student_id, message_datetime, to_institute, reply,"
            + " reply_datetime, b_pay, tuition FROM qna WHERE student_id=? AND institute_id=?";

    /** The student list (one row per membership); a manager key sees its mapped classes only. */
    static String students(Req r, boolean byName) {
        int iid = r.i("iid"), who = keyOf(iid, r.s("k"));
        if (who < 0) return xml(List.of());
        String sql = STUDENT_ROW + (who > 0 ? " AND d.division_id IN (SELECT division_id FROM manager_division WHERE manager_id=?)" : "")
                + (byName ? " ORDER BY s.name, s.student_id, sd.seq" : " ORDER BY s.last_datetime, s.student_id, sd.seq");
        return xml(who > 0 ? query(sql, iid, who) : query(sql, iid));
    }

    /** pexif 104/10404/80104 (one student or a board) and 105/80105 (a copy for each student of msid). */
    static String insertContent(Req r, boolean multi, int sent, int byParent) {
        String val = r.s("val");
        int n = sent == 0 ? 10 : 9;
        int[] sids = multi ? ids(r.s("msid")) : new int[] {0};
        if (sids.length == 0) return "fail";
        for (int sid : sids) {
            String[] v = vals(multi ? "'" + sid + val : val, n, 3);
            int student = Integer.parseInt(v[0].trim()), ct = Integer.parseInt(v[7].trim());
            update("INSERT INTO content(student_id, institute_id, division_id, title, dt, filename, view_count,"
                    + " content_type, more_pic_count, is_sent, by_parent) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                    student, Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()), v[3], v[4], v[5],
                    Integer.parseInt(v[6].trim()), ct, Integer.parseInt(v[8].trim()), sent, byParent);
            if (ct == 0 || ct == 3)
                update("UPDATE student SET contents_count=contents_count+1, save_count=save_count+? WHERE student_id=?", 1 - sent, student);
        }
        return "ok";
    }

    /** Registration keys a push goes to: targetType 0 a student, 1 a class, 2 an institute, 3 students a_b_c. */
    static String pushTargets(int targetType, String target) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        List<Object[]> rows = new ArrayList<>();
        if (targetType == 3) for (int sid : ids(target)) rows.addAll(query("SELECT reg_key FROM push_item WHERE student_id=?", sid));
        else if (targetType == 1) rows = query("SELECT reg_key FROM push_item WHERE institute_id>0 AND (division_id=?"
                + " OR student_id IN (SELECT student_id FROM student_division WHERE division_id=?))", Integer.parseInt(target), Integer.parseInt(target));
        else rows = query("SELECT reg_key FROM push_item WHERE institute_id>0 AND " + (targetType == 2 ? "institute_id=?" : "student_id=?"), Integer.parseInt(target));
        for (Object[] row : rows) keys.add(row[0].toString());
        return String.join(",", keys);
    }

    static String logPush(Req r, String endpoint, String akey, Integer sid, Integer iid, String targets) {
        update("INSERT INTO push_log(created, endpoint, ty, push_type, msg, akey, student_id, institute_id, targets)"
                + " VALUES (?,?,?,?,?,?,?,?,?)", now(), endpoint, r.i("ty"), r.s("type"), r.s("msg"), akey, sid, iid, targets);
        return "ok";
    }

    /** The page a short link names: the content's title and picture. */
    static String sharedPage(Req r, String path) {
        List<Object[]> l = query("SELECT c.title, c.dt, s.dir, s.fname FROM short_link s JOIN content c ON c.content_id=s.content_id"
                + " WHERE s.page_path=?", path);
        if (l.isEmpty()) return null;
        Object[] c = l.get(0);
        String img = c[3].toString().startsWith("np") ? "" : "<img style=\"max-width:100%\" src=\"" + esc(c[2] + "/large/" + c[3]) + "\">";
        return page(r, c[0].toString(), "<p>" + esc(c[1]) + "</p>" + img);
    }

    // ---------------------------------------------------------------- the routing table

    private static final String SLX = "/slxco.cshtml", SSL = "/ssls.cshtml", EXIF = "/exif.cshtml",
            EXUF = "/exuf.cshtml", EXDSE = "/exdse.cshtml";

    static {
        // --- logins and institute (slxco)
        on(SLX, 14, r -> xml(query("SELECT institute_id, name, member_limit, forced_version, start_ym, soft_version,"
                + " customization FROM institute WHERE access_key=?", r.s("k"))));
        on(SLX, 114, r -> xml(query("SELECT i.institute_id, i.name, i.member_limit, i.forced_version, i.start_ym,"
                + " i.soft_version, m.manager_id, i.customization FROM manager m JOIN institute i ON i.institute_id=m.institute_id"
                + " WHERE m.access_key=?", r.s("k"))));
        on(SLX, 10, r -> xml(query("SELECT s.student_id, s.name, COALESCE(d.division_id, -1), COALESCE(d.name, ''),"
                + " i.institute_id, i.name, i.forced_version, i.soft_version, i.customization FROM student s"
                + " JOIN institute i ON i.institute_id=s.institute_id LEFT JOIN student_division sd ON sd.student_id=s.student_id"
                + " LEFT JOIN division d ON d.division_id=sd.division_id WHERE s.access_key=? ORDER BY sd.seq", r.s("k"))));
        on(SLX, 1441, r -> xml(query("SELECT institute_id, name, info_message FROM institute WHERE institute_id=?", r.i("iid"))));

        // --- students and classes (slxco)
        on(SLX, 411, r -> students(r, true));
        on(SLX, 4111, r -> students(r, true));
        on(SLX, 412, r -> students(r, false));
        on(SLX, 4112, r -> students(r, false));
        on(SLX, 9111, r -> keyOf(r.i("iid"), r.s("k")) < 0 ? xml(List.of())
                : xml(query("SELECT student_id FROM student WHERE institute_id=? ORDER BY student_id", r.i("iid"))));
        on(SLX, 13, r -> xml(query(DIVISION_ROW + "d.institute_id=? ORDER BY d.sort_order, d.division_id", r.i("iid"))));
        on(SLX, 113, r -> xml(query(DIVISION_ROW + "d.division_id IN (SELECT division_id FROM manager_division WHERE manager_id=?)"
                + " ORDER BY d.sort_order, d.division_id", r.i("mid"))));
        on(SLX, 6500, r -> {
            int sid = r.i("sid");
            if (!studentKey(sid, r.s("skey"))) return xml(List.of());
            Object checks = query("SELECT COUNT(*) FROM attendance WHERE student_id=?", sid).get(0)[0];
            List<Object[]> rows = new ArrayList<>();
            for (Object[] d : query("SELECT d.division_id, d.name FROM student_division sd JOIN division d"
                    + " ON d.division_id=sd.division_id WHERE sd.student_id=? ORDER BY sd.seq", sid))
                rows.add(new Object[] {checks, d[0], d[1]});
            return xml(rows);
        });
        on(SLX, 20, r -> xml(query("SELECT push_id, reg_key FROM push_item WHERE student_id=? ORDER BY push_id", r.i("sid"))));
        on(SLX, 90, r -> {
            List<Object[]> m = query("SELECT memo FROM memo WHERE student_id=? AND institute_id=?", r.i("sid"), r.i("iid"));
            return xml(m.isEmpty() ? List.<Object[]>of(new Object[] {""}) : m);
        });

        // --- contents and boards (slxco); cursor cid, page size no
        for (int mode = 0; mode <= 1; mode++) {
            final int m = mode;
            on(SLX, m, r -> paged(r, "SELECT " + PAGE_COLUMNS + " FROM content c WHERE student_id=? AND content_type IN (0,3) AND is_sent=1",
                    "content_id", "cid", m, r.i("sid")));
            on(SLX, 80000 + m, r -> paged(r, "SELECT " + PAGE_COLUMNS_WITH_SENT + " FROM content c WHERE student_id=? AND content_type IN (0,3)",
                    "content_id", "cid", m, r.i("sid")));
            on(SLX, 4 + m, r -> paged(r, "SELECT " + BOARD_COLUMNS + " FROM content c WHERE institute_id=? AND content_type=2 AND is_sent=1",
                    "content_id", "cid", m, r.i("iid")));
            on(SLX, m == 0 ? 2222 : 3333, r -> paged(r, "SELECT " + CLASS_BOARD_COLUMNS + " FROM content c WHERE content_type=1 AND is_sent=1"
                    + " AND division_id IN (SELECT division_id FROM student_division WHERE student_id=?)", "content_id", "cid", m, r.i("sid")));
            on(SLX, 80002 + m, r -> paged(r, "SELECT " + BOARD_COLUMNS + ", is_sent FROM content c WHERE division_id=? AND content_type=1",
                    "content_id", "cid", m, r.i("did")));
            on(SLX, 80004 + m, r -> paged(r, "SELECT " + BOARD_COLUMNS + ", is_sent FROM content c WHERE institute_id=? AND content_type=2",
                    "content_id", "cid", m, r.i("iid")));
            on(SLX, 120 + m, r -> paged(r, QNA_ROW, "message_id", "messageid", m, r.i("sid"), r.i("iid")));
            on(SLX, 31 + m, r -> paged(r, "SELECT info_id, title, dt, url FROM info WHERE info_type=?", "info_id", "inid", m, r.i("intype")));
        }
        on(SLX, 6, r -> paged(r, "SELECT " + PAGE_COLUMNS_WITH_SENT + " FROM content c WHERE student_id=? AND content_type IN (0,3) AND is_sent=1",
                "content_id", "cid", 2, r.i("sid")));
        on(SLX, 8, r -> paged(r, "SELECT " + BOARD_COLUMNS + " FROM content c WHERE institute_id=? AND content_type=2 AND is_sent=1",
                "content_id", "cid", 2, r.i("iid")));
        on(SLX, 7777, r -> paged(r, "SELECT " + CLASS_BOARD_COLUMNS + " FROM content c WHERE content_type=1 AND is_sent=1"
                + " AND division_id IN (SELECT division_id FROM student_division WHERE student_id=?)", "content_id", "cid", 2, r.i("sid")));
        on(SLX, 122, r -> paged(r, QNA_ROW, "message_id", "messageid", 2, r.i("sid"), r.i("iid")));

        // --- writing history, macros (slxco): titles the institute (30) or a manager's classes (300) wrote
        on(SLX, 30, r -> xml(query("SELECT title FROM content WHERE institute_id=? AND by_parent=0"
                + " GROUP BY title ORDER BY MAX(content_id) DESC LIMIT ?", r.i("iid"), r.i("no"))));
        on(SLX, 300, r -> {
            List<Object[]> m = query("SELECT manager_id FROM manager WHERE access_key=?", r.s("k"));
            if (m.isEmpty()) return xml(List.of());
            return xml(query("SELECT title FROM content c WHERE by_parent=0 AND ((content_type=1 AND division_id IN (SELECT division_id"
                    + " FROM manager_division WHERE manager_id=?)) OR (content_type IN (0,3) AND student_id IN (SELECT sd.student_id"
                    + " FROM student_division sd JOIN manager_division md ON md.division_id=sd.division_id WHERE md.manager_id=?)))"
                    + " GROUP BY title ORDER BY MAX(content_id) DESC LIMIT ?", m.get(0)[0], m.get(0)[0], r.i("no")));
        });
        on(SLX, 9, r -> xml(query("SELECT macro_id, macro_text FROM macro WHERE institute_id=? ORDER BY macro_id DESC", r.i("iid"))));

        // --- managers (slxco)
        on(SLX, 41, r -> keyOf(r.i("iid"), r.s("key")) < 0 ? xml(List.of())
                : xml(query("SELECT manager_id, name, access_key FROM manager WHERE institute_id=? ORDER BY manager_id", r.i("iid"))));
        on(SLX, 40, r -> keyOf(r.i("iid"), r.s("key")) < 0 ? xml(List.of())
                : xml(query("SELECT m.manager_id, m.name, m.access_key, m.institute_id, md.mapping_id, md.division_id, md.division_name"
                + " FROM manager m JOIN manager_division md ON md.manager_id=m.manager_id WHERE m.institute_id=?"
                + " ORDER BY m.manager_id, md.mapping_id", r.i("iid"))));

        // --- attendance and class schedule (slxco)
        on(SLX, 505, r -> xml(query("SELECT attendance_id, adate, atype, memo FROM attendance WHERE student_id=? AND institute_id=?"
                + " AND adate LIKE ? ORDER BY adate, attendance_id", r.i("sid"), r.i("iid"), month(r))));
        on(SLX, 542, r -> {
            int iid = r.i("iid"), sid = r.i("sid"), at = r.i("at");
            List<Object[]> l = query("SELECT adate, atype, memo FROM attendance WHERE institute_id=? AND student_id=? AND atype=?"
                    + " ORDER BY adate DESC, attendance_id DESC LIMIT 1", iid, sid, at);
            if (l.isEmpty()) return xml(l);
            String d = l.get(0)[0].toString().replace("-", "");
            Path photo = root.resolve("images/" + iid + "/" + sid + "/" + sid + (at == 1 ? "in" : "out") + d.substring(2, 8) + ".jpg");
            return xml(List.<Object[]>of(new Object[] {l.get(0)[0], l.get(0)[1], l.get(0)[2], Files.exists(photo) ? 1 : 0}));
        });
        on(SLX, 51, r -> xml(query("SELECT schedule_id, sdate FROM schedule WHERE division_id=? AND institute_id=? AND sdate LIKE ?"
                + " ORDER BY sdate, schedule_id", r.i("did"), r.i("iid"), month(r))));
        on(SLX, 52, r -> xml(query("SELECT memo, schedule_id FROM schedule WHERE division_id=? AND institute_id=? AND sdate=?"
                + " ORDER BY schedule_id", r.i("did"), r.i("iid"), day(r.s("year") + "-" + r.s("month") + "-" + r.s("day")))));

        // --- single numbers (ssls)
        on(SSL, 1, r -> num(query("SELECT MAX(division_id) FROM division WHERE institute_id=? AND name=?", r.i("iid"), r.s("dn"))));
        on(SSL, 2, r -> num(query("SELECT student_id FROM student WHERE access_key=?", r.s("k"))));
        on(SSL, 3, r -> num(query("SELECT MAX(content_id) FROM content WHERE student_id=?", r.i("sid"))));
        on(SSL, 4, r -> num(query("SELECT MAX(content_id) FROM content WHERE content_type=1 AND division_id=?", r.i("did"))));
        on(SSL, 5, r -> num(query("SELECT MAX(content_id) FROM content WHERE content_type=2 AND institute_id=?", r.i("iid"))));
        on(SSL, 6, r -> num(query("SELECT MAX(macro_id) FROM macro WHERE institute_id=?", r.i("iid"))));
        on(SSL, 120, r -> num(query("SELECT MAX(message_id) FROM qna WHERE institute_id=? AND student_id=?", r.i("iid"), r.i("sid"))));

        // --- inserts (exif)
        on(EXIF, 1, r -> {
            String[] v = vals(r.s("val"), 2, 0);
            int iid = Integer.parseInt(v[1].trim());
            return ok(update("INSERT INTO division(institute_id, name, sort_order) VALUES (?, ?,"
                    + " (SELECT COALESCE(MAX(sort_order), 0) + 1 FROM division WHERE institute_id=?))", iid, v[0], iid) == 1);
        });
        on(EXIF, 400, r -> {
            String[] v = vals(r.s("val"), 3, 1);
            int iid = r.i("iid"), did = Integer.parseInt(v[2].trim());
            if (v[0].isEmpty() || keyUsed(v[0])
                    || query("SELECT 1 FROM division WHERE division_id=? AND institute_id=?", did, iid).isEmpty()) return "fail";
            update("INSERT INTO student(institute_id, name, access_key, last_datetime) VALUES (?,?,?,?)", iid, v[1], v[0], now());
            update("INSERT INTO student_division(student_id, division_id) SELECT student_id, ? FROM student WHERE access_key=?", did, v[0]);
            return "ok";
        });
        on(EXIF, 49, r -> ok(query("SELECT 1 FROM student_division WHERE student_id=? AND division_id=?", r.i("sid"), r.i("ndid")).isEmpty()
                && update("INSERT INTO student_division(student_id, division_id) VALUES (?,?)", r.i("sid"), r.i("ndid")) == 1));
        on(EXIF, 2, r -> {
            String[] v = vals(r.s("val"), 2, 1);
            return ok(update("INSERT INTO macro(institute_id, macro_text) VALUES (?,?)", Integer.parseInt(v[0].trim()), v[1]) == 1);
        });
        on(EXIF, 3, r -> {
            String[] v = vals(r.s("val"), 4, 0);
            int sid = Integer.parseInt(v[1].trim());
            if (v[0].isEmpty() || !query("SELECT 1 FROM push_item WHERE reg_key=? AND student_id=?", v[0], sid).isEmpty()) return "fail";
            return ok(update("INSERT INTO push_item(reg_key, student_id, division_id, institute_id) VALUES (?,?,?,?)",
                    v[0], sid, Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim())) == 1);
        });
        on(EXIF, 10, r -> {
            String[] v = vals(r.s("val"), 3, 0);
            if (v[1].isEmpty() || keyUsed(v[1])) return "fail";
            return ok(update("INSERT INTO manager(institute_id, name, access_key) VALUES (?,?,?)", Integer.parseInt(v[2].trim()), v[0], v[1]) == 1);
        });
        on(EXIF, 11, r -> {
            String[] v = vals(r.s("val"), 3, 2);
            int mid = Integer.parseInt(v[0].trim()), did = Integer.parseInt(v[1].trim());
            return ok(query("SELECT 1 FROM manager_division WHERE manager_id=? AND division_id=?", mid, did).isEmpty()
                    && update("INSERT INTO manager_division(manager_id, division_id, division_name) VALUES (?,?,?)", mid, did, v[2]) == 1);
        });
        on(EXIF, 51, r -> {
            String[] v = vals(r.s("val"), 4, 3);
            int did = Integer.parseInt(v[0].trim()), iid = Integer.parseInt(v[1].trim());
            String d = day(v[2]);
            if (!query("SELECT 1 FROM schedule WHERE division_id=? AND institute_id=? AND sdate=?", did, iid, d).isEmpty()) return "fail";
            return ok(update("INSERT INTO schedule(division_id, institute_id, sdate, memo) VALUES (?,?,?,?)", did, iid, d, v[3]) == 1);
        });
        // A day keeps one mark of each type: a new one replaces the earlier one with its memo, and an
        // attended mark (type 0 or 1) also replaces an absent one (type 2).
        on(EXIF, 5050, r -> {
            for (int sid : ids(r.s("msid"))) {
                String[] v = vals("'" + sid + r.s("val"), 5, 4);
                int iid = Integer.parseInt(v[1].trim()), type = Integer.parseInt(v[3].trim());
                String d = day(v[2]);
                update("DELETE FROM attendance WHERE student_id=? AND institute_id=? AND adate=? AND (atype=? OR atype=2 AND ?<2)", sid, iid, d, type, type);
                update("INSERT INTO attendance(student_id, institute_id, adate, atype, memo) VALUES (?,?,?,?,?)", sid, iid, d, type, v[4]);
            }
            return "ok";
        });
        on(EXIF, 99120, r -> {
            String[] v = vals(r.s("val"), 4, 0);
            return ok(update("INSERT INTO qna(student_id, institute_id, message, message_datetime, to_institute) VALUES (?,?,?,?,?)",
                    Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()), v[0], now(), Integer.parseInt(v[3].trim())) == 1);
        });
        on(EXIF, 99121, r -> ok(update("UPDATE qna SET message_id=NEXT VALUE FOR qna_seq, reply=?, reply_datetime=?"
                + " WHERE message_id=? AND student_id=? AND institute_id=?", r.s("re"), now(), r.i("messageid"), r.i("sid"), r.i("iid")) == 1));

        // --- contents (pexif / pexuf, POST)
        on("/pexif.cshtml", 104, r -> insertContent(r, false, 1, 0));
        on("/pexif.cshtml", 10404, r -> insertContent(r, false, 1, 1));
        on("/pexif.cshtml", 80104, r -> insertContent(r, false, 0, 0));
        on("/pexif.cshtml", 105, r -> insertContent(r, true, 1, 0));
        on("/pexif.cshtml", 80105, r -> insertContent(r, true, 0, 0));
        on("/pexuf.cshtml", 1109, r -> ok(update("UPDATE content SET title=?, filename=?, more_pic_count=? WHERE content_id=? AND institute_id=?",
                r.s("title"), r.s("fn"), r.i("more"), r.i("cid"), r.i("iid")) == 1));
        on("/pexuf.cshtml", 110, r -> ok(update("UPDATE content SET title=? WHERE content_id=? AND institute_id=?",
                r.s("title"), r.i("cid"), r.i("iid")) == 1));

        // --- updates (exuf)
        on(EXUF, 494, r -> ok(update("UPDATE student SET name=? WHERE student_id=?", r.s("name"), r.i("sid")) == 1));
        on(EXUF, 49, r -> ok(query("SELECT 1 FROM student_division WHERE student_id=? AND division_id=?", r.i("sid"), r.i("ndid")).isEmpty()
                && update("UPDATE student_division SET division_id=? WHERE student_id=? AND division_id=?", r.i("ndid"), r.i("sid"), r.i("did")) == 1));
        on(EXUF, 2, r -> {
            update("UPDATE student SET read_flag=1 WHERE student_id=(SELECT student_id FROM content WHERE content_id=?)", r.i("cid"));
            return ok(update("UPDATE content SET view_count=? WHERE content_id=?", r.i("vc"), r.i("cid")) == 1);
        });
        on(EXUF, 22, r -> ok(update("UPDATE content SET view_count=? WHERE content_id=?", r.i("vc"), r.i("cid")) == 1));
        on(EXUF, 5, r -> ok(update("UPDATE student SET read_flag=0, last_datetime=? WHERE student_id=?", r.s("dt").trim(), r.i("sid")) == 1));
        on(EXUF, 6, r -> {
            for (int sid : ids(r.s("msid"))) update("UPDATE student SET read_flag=0, last_datetime=? WHERE student_id=?", r.s("dt").trim(), sid);
            return "ok";
        });
        String saves = "(SELECT COUNT(*) FROM content WHERE student_id=? AND content_type IN (0,3) AND is_sent=0)";
        on(EXUF, 7, r -> ok(update("UPDATE student SET contents_count=0, save_count=" + saves + " WHERE student_id=?", r.i("sid"), r.i("sid")) == 1));
        on(EXUF, 8, r -> ok(update("UPDATE student SET contents_count=GREATEST(contents_count-1, 0), save_count=" + saves
                + " WHERE student_id=?", r.i("sid"), r.i("sid")) == 1));
        // A saved class or institute post is sent later with sid -1: no student count to recount.
        on(EXUF, 88, r -> ok(update("UPDATE student SET save_count=" + saves + " WHERE student_id=?", r.i("sid"), r.i("sid")) == 1 || r.i("sid") < 0));
        on(EXUF, 80000, r -> ok(update("UPDATE content SET is_sent=1 WHERE content_id=? AND institute_id=?", r.i("cid"), r.i("iid")) == 1));
        on(EXUF, 0, r -> {
            if (!r.s("fb").isEmpty()) update("UPDATE student SET last_feedback_datetime=?"
                    + " WHERE student_id=(SELECT student_id FROM content WHERE content_id=?)", now(), r.i("cid"));
            return ok(update("UPDATE content SET feedback=? WHERE content_id=?", r.s("fb"), r.i("cid")) == 1);
        });
        on(EXUF, 100, r -> ok(update("UPDATE content SET feedback2=? WHERE content_id=?", r.s("fb2"), r.i("cid")) == 1));
        on(EXUF, 11, r -> {
            update("UPDATE manager_division SET division_name=? WHERE division_id=?", r.s("name"), r.i("did"));
            return ok(update("UPDATE division SET name=? WHERE division_id=?", r.s("name"), r.i("did")) == 1);
        });
        on(EXUF, 3600, r -> {
            int iid = r.i("iid"), d1 = r.i("did1"), d2 = r.i("did2");
            List<Object[]> o = query("SELECT division_id, sort_order FROM division WHERE institute_id=? AND division_id IN (?,?)", iid, d1, d2);
            if (o.size() != 2 || d1 == d2) return "fail";
            update("UPDATE division SET sort_order=? WHERE division_id=?", o.get(1)[1], o.get(0)[0]);
            update("UPDATE division SET sort_order=? WHERE division_id=?", o.get(0)[1], o.get(1)[0]);
            return "ok";
        });
        on(EXUF, 12, r -> ok(update("UPDATE push_item SET division_id=? WHERE student_id=?", r.i("did"), r.i("sid")) > 0));
        on(EXUF, 1222, r -> ok(update("UPDATE push_item SET reg_key=? WHERE reg_key=?", r.s("new_key"), r.s("old_key")) > 0));
        on(EXUF, 13, r -> ok(update("UPDATE macro SET macro_text=? WHERE macro_id=?", r.s("mc"), r.i("mid")) == 1));
        on(EXUF, 20, r -> {
            List<Object[]> own = query("SELECT access_key FROM manager WHERE manager_id=?", r.i("mid"));
            if (own.isEmpty() || r.s("key").isEmpty() || (!own.get(0)[0].equals(r.s("key")) && keyUsed(r.s("key")))) return "fail";
            return ok(update("UPDATE manager SET name=?, access_key=? WHERE manager_id=?", r.s("name"), r.s("key"), r.i("mid")) == 1);
        });
        on(EXUF, 90, r -> ok(update("MERGE INTO memo(student_id, institute_id, memo) KEY(student_id, institute_id) VALUES (?,?,?)",
                r.i("sid"), r.i("iid"), r.s("m")) == 1));
        on(EXUF, 51, r -> ok(update("UPDATE schedule SET memo=? WHERE schedule_id=? AND memo=?", r.s("m"), r.i("sid"), r.s("mor")) == 1));
        on(EXUF, 951, r -> ok(update("UPDATE schedule SET memo=? WHERE sdate=? AND memo=?", r.s("m"), day(r.s("sdate")), r.s("mor")) > 0));
        on(EXUF, 120, r -> ok(update("UPDATE qna SET reply='', reply_datetime='' WHERE message_id=? AND student_id=? AND institute_id=?",
                r.i("messageid"), r.i("sid"), r.i("iid")) == 1));

        // --- deletes (exdse)
        on(EXDSE, 0, r -> {
            int sid = r.i("sid");
            if (!studentKey(sid, r.s("k"))) return "fail";
            for (String t : new String[] {"student_division", "content", "push_item", "memo", "attendance", "qna", "student"})
                update("DELETE FROM " + t + " WHERE student_id=?", sid);
            return "ok";
        });
        on(EXDSE, 90, r -> ok(studentKey(r.i("sid"), r.s("k"))
                && update("DELETE FROM student_division WHERE student_id=? AND division_id=?", r.i("sid"), r.i("did")) == 1));
        on(EXDSE, 1, r -> {
            int ct = r.i("ct");
            String owner = ct == 1 ? "division_id" : ct == 2 ? "institute_id" : "student_id";
            return ok(update("DELETE FROM content WHERE content_id=? AND content_type=? AND " + owner + "=?", r.i("cid"), ct, r.i("kid")) == 1);
        });
        on(EXDSE, 3, r -> ok(!r.s("k").isEmpty() && update("DELETE FROM push_item WHERE reg_key=?", r.s("k")) > 0));
        on(EXDSE, 5, r -> ok(update("DELETE FROM macro WHERE macro_id=?", r.i("mid")) == 1));
        on(EXDSE, 10, r -> {
            int iid = r.i("iid"), mid = r.i("mid");
            if (keyOf(iid, r.s("key")) < 0) return "fail";
            update("DELETE FROM manager_division WHERE manager_id=?", mid);
            update("DELETE FROM push_item WHERE institute_id=? AND division_id=?", -iid, -mid);
            return ok(update("DELETE FROM manager WHERE manager_id=? AND institute_id=?", mid, iid) == 1);
        });
        on(EXDSE, 11, r -> ok(update("DELETE FROM manager_division WHERE mapping_id=?", r.i("mpid")) == 1));
        on(EXDSE, 12, r -> ok(update("DELETE FROM manager_division WHERE division_id=?", r.i("did")) >= 0));
        // A class with members stays; its board and schedule go with it.
        on(EXDSE, 20, r -> {
            int did = r.i("did");
            List<Object[]> d = query("SELECT institute_id FROM division WHERE division_id=?", did);
            if (d.isEmpty() || keyOf((Integer) d.get(0)[0], r.s("key")) < 0
                    || !query("SELECT 1 FROM student_division WHERE division_id=?", did).isEmpty()) return "fail";
            update("DELETE FROM content WHERE content_type=1 AND division_id=?", did);
            update("DELETE FROM schedule WHERE division_id=?", did);
            update("DELETE FROM manager_division WHERE division_id=?", did);
            return ok(update("DELETE FROM division WHERE division_id=?", did) == 1);
        });
        on(EXDSE, 52, r -> ok(update("DELETE FROM schedule WHERE schedule_id=? AND division_id=? AND institute_id=? AND memo=?",
                r.i("aid"), r.i("did"), r.i("iid"), r.s("mor")) == 1));
        on(EXDSE, 952, r -> ok(update("DELETE FROM schedule WHERE division_id=? AND institute_id=? AND sdate=? AND memo=?",
                r.i("did"), r.i("iid"), day(r.s("sdate")), r.s("mor")) > 0));
        on(EXDSE, 120, r -> ok(update("DELETE FROM qna WHERE message_id=? AND student_id=? AND institute_id=?",
                r.i("messageid"), r.i("sid"), r.i("iid")) == 1));
        on(EXDSE, 505, r -> ok(update("DELETE FROM attendance WHERE student_id=? AND institute_id=? AND adate=?",
                r.i("sid"), r.i("iid"), day(r.s("date"))) > 0));

        // --- pushes: recorded with the devices they go to
        on("/dopush.cshtml", r -> logPush(r, "dopush", r.s("akey"), null, null, pushTargets(r.i("ty"), r.s("akey"))));
        on("/dopush_to_admin.cshtml", r -> {
            StringBuilder keys = new StringBuilder();
            for (Object[] k : query("SELECT reg_key FROM push_item WHERE institute_id=? ORDER BY push_id", -r.i("iid")))
                keys.append(keys.length() > 0 ? "," : "").append(k[0]);
            return logPush(r, "dopush_to_admin", null, r.i("sid"), r.i("iid"), keys.toString());
        });

        // --- time, short link, blog
        on("/gettime.cshtml", r -> new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()));
        // The short link points back to this stub server on the Host the app asked: /s/ plus the
        // content id in base 36 (cid 100 gives 2s), which route() turns into a redirect to lu.
        on("/mhgsu.cshtml", r -> {
            int cid = r.i("cid");
            String lu = r.s("lu"), code = Integer.toString(cid, 36);
            String path = lu.replaceFirst("^https?://[^/]*", "");
            update("MERGE INTO short_link(code, page_path, long_url, dir, fname, ct, content_id, institute_id, student_id) KEY(code)"
                    + " VALUES (?,?,?,?,?,?,?,?,?)", code, path, lu, r.s("dir"), r.s("fname"), r.i("ct"), cid, r.i("iid"), r.i("sid"));
            return "http://" + r.host() + "/s/" + code;
        });
        // Only a blog_post row is written; this stub sends nothing to the blog at blog_url, and
        // answers fe when the institute has none.
        on("/common/blogpost.php", r -> {
            int iid = r.i("iid");
            List<Object[]> b = query("SELECT blog_url FROM institute WHERE institute_id=?", iid);
            if (b.isEmpty() || keyOf(iid, r.s("k")) < 0) return "fail";
            if (b.get(0)[0] == null || b.get(0)[0].toString().isEmpty()) return "fe";
            return ok(update("INSERT INTO blog_post(institute_id, content_id, head, created) VALUES (?,?,?,?)", iid, r.i("cid"), r.s("head"), now()) == 1);
        });

        // --- files: folders, deletes, the save-all list, uploads
        on("/cmember.cshtml", r -> {
            String base = "images/" + r.i("iID") + "/";
            int t = r.i("type");
            return mkdirs(base + (t == 2 ? r.i("aID") : t == 1 ? "Bulletin/" + r.i("aID") : "Bulletin/All"));
        });
        on("/rmember.cshtml", r -> rmdir("images/" + r.i("iID") + "/" + (r.i("type") == 1 ? "Bulletin/" : "") + r.i("aID")));
        on("/rpic.cshtml", r -> {
            String dir = r.s("dir"), fn = r.s("fname");
            if (fn.contains("/") || fn.contains("..") || !fn.endsWith(".jpg") || under(dir) == null) return "fail";
            Files.deleteIfExists(under(dir + "/" + fn));
            Files.deleteIfExists(under(dir + "/small/" + fn));
            Files.deleteIfExists(under(dir + "/large/" + fn));
            for (int i = 1; Files.deleteIfExists(under(dir + "/large/" + pictures(fn, i).get(i))); i++) { }
            return "ok";
        });
        on("/getfiles.php", r -> {
            int iid = r.i("iid"), sid = r.i("sid");
            StringBuilder sb = new StringBuilder();
            for (Object[] c : query("SELECT content_type, filename, more_pic_count FROM content WHERE student_id=? AND institute_id=?"
                    + " AND content_type IN (0,3) AND is_sent=1 AND filename NOT LIKE '%..%' ORDER BY content_id DESC", sid, iid)) {
                String dir = "images/" + iid + "/" + ((Integer) c[0] == 3 ? "Bulletin/All" : String.valueOf(sid)) + "/large/";
                for (String n : pictures(c[1].toString(), (Integer) c[2]))
                    if (Files.isRegularFile(root.resolve(dir + n))) sb.append(dir).append(n).append("<br>");
            }
            return sb.toString();
        });
        on("/upload.php", r -> {
            String name = r.s("name");
            Path dir = under(r.s("path"));
            if (dir == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")
                    || !Files.isDirectory(dir)) return "fail";
            int rot = r.s("rotate").isEmpty() ? 0 : r.i("rotate");
            Files.write(dir.resolve(name), rot == 0 ? r.body : rotate(r.body, rot));
            return "ok";
        });

        // --- pages the WebViews load
        on("/m/changeattendancekey.php", r -> {
            int iid = r.i("iid");
            List<Object[]> i = query("SELECT name FROM institute WHERE institute_id=?", iid);
            if (i.isEmpty() || keyOf(iid, r.s("k")) < 0) return page(r, "Attendance key", "<p>Wrong access key.</p>");
            return page(r, "Attendance key", "<p>" + esc(i.get(0)[0]) + "</p><p>Attendance keys cannot be changed on this server.</p>");
        });
        on("/m/pay.php", r -> {
            List<Object[]> s = query("SELECT name FROM student WHERE student_id=? AND institute_id=?", r.i("sid"), r.i("iid"));
            return page(r, "Tuition", "<p>" + (s.isEmpty() ? "" : esc(s.get(0)[0]) + ": ") + esc(r.s("amount"))
                    + "</p><p>Unpaid. Card payment is not available here.</p>");
        });
    }
}
