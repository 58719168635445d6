/*
 * Stand-in for the cloud drive service (the REST API under https://apis.live.net/v5.0/) and its
 * sign-in (https://login.live.com/oauth20_*.srf), written for tests and runs. It is not the real
 * service: a small replacement written from the app's calls, on the JDK's com.sun.net.httpserver,
 * answering HTTPS on 127.0.0.1:443 (system properties cloudstub.address and cloudstub.port override
 * them). One server answers for both host names (point them at that address with
 * -Djdk.net.hosts.file); requests are told apart by path.
 *
 * Storage: dataDir/drive is the user's drive (its root answers to "me/skydrive" and to its own
 * id), dataDir/shared holds what others share with the user (its entries are the top-level shared
 * items, parent_id null). Every request reads the disk, so tests may fill these folders by writing
 * files directly. Uploads are first written to dataDir/.tmp.
 *
 * Ids: "folder." or "file." followed by the URL-safe base64 (no padding) of the item's path
 * relative to dataDir, e.g. "drive/Photos/a.jpg". Files written directly have ids too. An id
 * changes when its item is renamed (the app lists again after a rename). Names clash ignoring
 * case, as the app compares them; an upload over a file whose name differs only in case replaces
 * it under the new name. Listings are sorted by name, ignoring case.
 *
 * Bytes: "source", "picture", the "images" sources and the redirect of /content point to
 * https://apis.live.net/stub/bytes/{id} (the whole file, whatever the image size asked), "link"
 * and shared_read_link to https://apis.live.net/stub/link/{id} (a small HTML page). These two
 * paths need no token; every /v5.0 call does (query access_token or Authorization: Bearer).
 * Photos: width/height from the image header (0 when unreadable); for JPEGs camera_make and
 * camera_model are the EXIF Make and Model of IFD0 (null when absent) and when_taken is the EXIF
 * DateTimeOriginal, read in the JVM's time zone; without it, the file's modification time.
 * Other files have picture null.
 * An upload past the quota (system property cloudstub.quota, default 7 GiB) answers 507
 * resource_quota_exceeded.
 *
 * Sign-in: the authorize page grants at once (response_type=token with a client_id); tokens are
 * random, remembered in memory, and expire after 3600 s; refresh tokens do not expire.
 * Test hooks, usable from any class loader (they only set JVM-wide system properties):
 *   CloudStubServer.expireAllTokens()   every access token issued so far answers 401
 *                                       request_token_expired; refresh tokens keep working.
 *   CloudStubServer.refuseSignIn(true)  authorize redirects with #error=access_denied and the
 *                                       token endpoint answers 400 invalid_grant, until false.
 * start() records the system properties cloudstub.running and cloudstub.dataDir; a later start()
 * in the same JVM, from any class loader, does nothing (the first data folder stays in use).
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStubServer implements HttpHandler {

    private static final String RUNNING = "cloudstub.running";
    private static final String EXPIRE_BEFORE = "cloudstub.expireBefore";
    private static final String REFUSE = "cloudstub.refuseSignIn";
    private static final String ROOT = "me/skydrive";
    private static final long TOKEN_SECONDS = 3600;
    private static final long QUOTA = Long.getLong("cloudstub.quota", 7L << 30);
    private static final long MAX_BODY = 110L << 20;
    private static final Set<String> PHOTO = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "heic");
    private static final Set<String> VIDEO = Set.of("mp4", "m4v", "3gp", "3g2", "mov", "avi", "wmv", "mkv", "webm", "mpg", "mpeg", "asf");
    private static final Set<String> AUDIO = Set.of("mp3", "m4a", "aac", "wav", "wma", "ogg", "oga", "flac", "mid", "midi", "amr");

    private final Path data, drive, shared, tmp;
    private final String base;
    /** access token -> {issued (System.nanoTime), expiry (epoch millis)}; refresh token -> scope. */
    private final Map<String, long[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Object writeLock = new Object();
    private final SecureRandom random = new SecureRandom();

    /** An error answer: the HTTP status and the error object's code and message. */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private CloudStubServer(File dataDir, int port) throws IOException {
        data = dataDir.getAbsoluteFile().toPath().normalize();
        drive = Files.createDirectories(data.resolve("drive"));
        shared = Files.createDirectories(data.resolve("shared"));
        tmp = Files.createDirectories(data.resolve(".tmp"));
        base = "https://apis.live.net" + (port == 443 ? "" : ":" + port);
    }

    // ------------------------------------------------------------------ start, hooks, main

    public static synchronized void start(File dataDir, File keyStore, char[] password) {
        // Robolectric may load this class in several class loaders: the JVM-wide Properties
        // object is the lock and a system property the marker.
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) {
                return;
            }
            int port = Integer.getInteger("cloudstub.port", 443);
            try {
                KeyStore ks = KeyStore.getInstance("JKS");
                try (InputStream in = new FileInputStream(keyStore)) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                CloudStubServer handler = new CloudStubServer(dataDir, port);
                String address = System.getProperty("cloudstub.address", "127.0.0.1");
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 64);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", handler);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "cloudstub");
                    t.setDaemon(true);
                    return t;
                }));
                // Started from a daemon thread, so the dispatcher thread is a daemon as well and
                // does not keep a test JVM alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.setProperty(RUNNING, address + ":" + port);
                System.setProperty("cloudstub.dataDir", handler.data.toString());
            } catch (Exception e) {
                throw new IllegalStateException("cloud stand-in failed to start: " + e, e);
            }
        }
    }

    /** Expires every access token issued so far; refresh tokens stay valid. */
    public static void expireAllTokens() {
        System.setProperty(EXPIRE_BEFORE, Long.toString(System.nanoTime()));
    }

    /** While true the sign-in refuses: authorize gives error=access_denied, refresh invalid_grant. */
    public static void refuseSignIn(boolean refuse) {
        System.setProperty(REFUSE, Boolean.toString(refuse));
    }

    /** Manual runs: java cloudstub.CloudStubServer dataDir keystore password */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 3) {
            System.err.println("usage: CloudStubServer <dataDir> <keystore.jks> <password>");
            System.exit(2);
        }
        start(new File(args[0]), new File(args[1]), args[2].toCharArray());
        System.out.println("cloud stand-in on " + System.getProperty(RUNNING) + ", data in " + args[0]);
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/oauth20_")) {
                signIn(ex, path);
            } else if (path.startsWith("/v5.0/")) {
                api(ex, path.substring(6).replaceAll("/+$", ""));
            } else if (path.startsWith("/stub/bytes/")) {
                bytes(ex, resolve(path.substring(12)));
            } else if (path.startsWith("/stub/link/")) {
                linkPage(ex, resolve(path.substring(11)));
            } else {
                throw new Fail(404, "request_url_invalid", "The URL '" + path + "' is not valid.");
            }
        } catch (Exception e) {
            try {
                sendError(ex, e instanceof Fail ? (Fail) e : new Fail(500, "server_internal_error", String.valueOf(e)));
            } catch (IOException | RuntimeException late) {
                // the answer had already begun: the connection is dropped
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String rest) throws IOException {
        checkToken(ex);
        String method = ex.getRequestMethod();
        Map<String, String> q = query(ex);
        boolean root = rest.equals(ROOT) || rest.startsWith(ROOT + "/");
        int slash = rest.indexOf('/');
        String id = root ? ROOT : slash < 0 ? rest : rest.substring(0, slash);
        String sub = rest.substring(id.length());
        if (root && (sub.equals("/shared") || sub.equals("/quota"))) {
            if (!method.equals("GET")) {
                throw badMethod(method);
            }
            if (sub.equals("/shared")) {
                sendJson(ex, 200, map("id", ROOT + "/shared", "name", "Shared", "parent_id", null,
                        "data", children(shared, 0, Integer.MAX_VALUE)));
            } else {
                sendJson(ex, 200, map("quota", QUOTA, "available", Math.max(0, QUOTA - bytesUsed())));
            }
            return;
        }
        Path p = resolve(id);
        boolean dir = Files.isDirectory(p);
        if (!List.of("", "/files", "/content", "/shared_read_link").contains(sub)) {
            throw new Fail(400, "request_url_invalid", "The URL '" + rest + "' is not valid.");
        }
        switch (method + " " + sub) {
            case "GET ":
                sendJson(ex, 200, object(p));
                break;
            case "GET /files":
                sendJson(ex, 200, map("data", children(folder(p, dir), intParam(q, "offset", 0),
                        intParam(q, "limit", Integer.MAX_VALUE))));
                break;
            case "POST ":
                createFolder(ex, folder(p, dir));
                break;
            case "POST /files":
                uploadMultipart(ex, folder(p, dir), q);
                break;
            case "PUT ":
                rename(ex, p);
                break;
            case "DELETE ":
                delete(ex, p);
                break;
            case "GET /content": {
                if (dir) {
                    throw new Fail(400, "request_url_invalid", "A folder has no content.");
                }
                ex.getResponseHeaders().set("Location", base + "/stub/bytes/" + idOf(p));
                ex.sendResponseHeaders(302, -1);
                break;
            }
            case "GET /shared_read_link":
                sendJson(ex, 200, map("link", base + "/stub/link/" + idOf(p)));
                break;
            // Other methods answer 405 here, among them MOVE and COPY, which the Live Connect REST
            // API accepts on files and folders.
            default:
                throw badMethod(method);
        }
    }

    private static Fail badMethod(String method) {
        return new Fail(405, "request_method_invalid", "The method " + method + " isn't allowed here.");
    }

    private static Path folder(Path p, boolean dir) {
        if (!dir) {
            throw new Fail(400, "request_url_invalid", "The resource isn't a folder.");
        }
        return p;
    }

    // ------------------------------------------------------------------ ids and objects

    private String idOf(Path p) {
        return (Files.isDirectory(p) ? "folder." : "file.")
                + Base64.getUrlEncoder().withoutPadding().encodeToString(rel(p).getBytes(StandardCharsets.UTF_8));
    }

    private String rel(Path p) {
        StringBuilder b = new StringBuilder();
        for (Path part : data.relativize(p)) {
            b.append(b.length() == 0 ? "" : "/").append(part);
        }
        return b.toString();
    }

    /** The item an id names, or 404. Only the drive and the entries beneath shared/ have ids. */
    private Path resolve(String id) {
        if (id.equals(ROOT)) {
            return drive;
        }
        boolean folder = id.startsWith("folder.");
        if (folder || id.startsWith("file.")) {
            try {
                String rel = new String(Base64.getUrlDecoder().decode(id.substring(id.indexOf('.') + 1)), StandardCharsets.UTF_8);
                Path p = data.resolve(rel).normalize();
                if ((p.startsWith(drive) || p.startsWith(shared) && !p.equals(shared)) && rel.equals(rel(p))
                        && Files.exists(p, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(p) == folder) {
                    return p;
                }
            } catch (IllegalArgumentException e) {
                // not base64, or not a path: an unknown id
            }
        }
        throw new Fail(404, "resource_not_found", "The resource '" + id + "' doesn't exist.");
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String typeOf(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        return PHOTO.contains(ext) ? "photo" : VIDEO.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio" : "file";
    }

    private Map<String, Object> object(Path p) throws IOException {
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        String id = idOf(p);
        String name = p.equals(drive) ? "SkyDrive" : p.getFileName().toString();
        Path parent = p.getParent();
        Map<String, Object> o = map("id", id, "name", name, "description", null,
                "parent_id", p.equals(drive) || parent.equals(shared) ? null : idOf(parent));
        if (a.isDirectory()) {
            try (Stream<Path> s = Files.list(p)) {
                o.putAll(map("type", "folder", "count", s.count()));
            }
        } else {
            String type = typeOf(name);
            String source = base + "/stub/bytes/" + id;
            o.putAll(map("type", type, "size", a.size(), "source", source,
                    "picture", type.equals("photo") ? source + "?image=thumbnail" : null));
            if (type.equals("photo")) {
                int[] wh = imageSize(p);
                List<Object> images = new ArrayList<>();
                for (String kind : List.of("normal", "album", "thumbnail", "full")) {
                    images.add(map("type", kind, "source", source + "?image=" + kind, "width", wh[0], "height", wh[1]));
                }
                String[] exif = exif(p);
                long taken = a.lastModifiedTime().toMillis();
                try {
                    if (exif[2] != null) {
                        taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).parse(exif[2]).getTime();
                    }
                } catch (java.text.ParseException e) {
                    // keep the file's time
                }
                o.putAll(map("width", wh[0], "height", wh[1], "when_taken", time(taken),
                        "camera_make", exif[0], "camera_model", exif[1], "images", images));
            }
        }
        o.putAll(map("link", base + "/stub/link/" + id, "is_embeddable", true,
                "created_time", time(a.creationTime().toMillis()), "updated_time", time(a.lastModifiedTime().toMillis())));
        return o;
    }

    /** Width and height from the image header; {0, 0} when the format can't be read. */
    private static int[] imageSize(Path p) {
        try (ImageInputStream in = ImageIO.createImageInputStream(p.toFile())) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader r = readers.next();
                try {
                    r.setInput(in);
                    return new int[] {r.getWidth(0), r.getHeight(0)};
                } finally {
                    r.dispose();
                }
            }
        } catch (Exception e) {
            // not an image this JDK reads
        }
        return new int[] {0, 0};
    }

    /** EXIF Make, Model (IFD0) and DateTimeOriginal (Exif sub-IFD) of a JPEG; null for each one absent. */
    private static String[] exif(Path p) {
        String[] out = new String[3];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(p)))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                return out;
            }
            int marker;
            while ((marker = in.readUnsignedShort()) != 0xFFDA && (marker & 0xFF00) == 0xFF00) {
                byte[] seg = new byte[in.readUnsignedShort() - 2];
                in.readFully(seg);
                if (marker == 0xFFE1 && seg.length > 14 && new String(seg, 0, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) {
                    ByteBuffer b = ByteBuffer.wrap(seg, 6, seg.length - 6).slice();
                    b.order(b.getShort(0) == 0x4949 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    exifTags(b, b.getInt(4), false, out);
                    break;
                }
            }
        } catch (Exception e) {
            // not a JPEG, or its EXIF is cut short: what was read so far
        }
        return out;
    }

    private static void exifTags(ByteBuffer b, int ifd, boolean sub, String[] out) {
        for (int i = 0, n = b.getShort(ifd) & 0xFFFF; i < n; i++) {
            int e = ifd + 2 + 12 * i, tag = b.getShort(e) & 0xFFFF, count = b.getInt(e + 4);
            int k = sub ? (tag == 0x9003 ? 2 : -1) : tag == 0x010F ? 0 : tag == 0x0110 ? 1 : -1;
            if (!sub && tag == 0x8769) {
                exifTags(b, b.getInt(e + 8), true, out);
            } else if (k >= 0 && b.getShort(e + 2) == 2 && count > 0) {
                byte[] s = new byte[count];
                b.get(count <= 4 ? e + 8 : b.getInt(e + 8), s);
                String v = new String(s, StandardCharsets.ISO_8859_1);
                out[k] = v.indexOf(0) < 0 ? v : v.substring(0, v.indexOf(0));
            }
        }
    }

    private List<Object> children(Path dir, int offset, int limit) throws IOException {
        List<Path> list;
        try (Stream<Path> s = Files.list(dir)) {
            list = s.sorted(Comparator.comparing((Path x) -> x.getFileName().toString(), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(x -> x.getFileName().toString())).toList();
        }
        List<Object> out = new ArrayList<>();
        for (int i = offset; i < list.size() && i - offset < limit; i++) {
            try {
                out.add(object(list.get(i)));
            } catch (IOException e) {
                // removed while listing
            }
        }
        return out;
    }

    private static int intParam(Map<String, String> q, String key, int dflt) {
        try {
            int n = q.containsKey(key) ? Integer.parseInt(q.get(key)) : dflt;
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Fail(400, "request_parameter_invalid", "The parameter '" + key + "' isn't valid.");
    }

    private long bytesUsed() throws IOException {
        try (Stream<Path> s = Files.walk(drive)) {
            return s.filter(Files::isRegularFile).mapToLong(x -> x.toFile().length()).sum();
        }
    }

    // ------------------------------------------------------------------ changes

    private static String checkName(Object name) {
        String n = name instanceof String ? (String) name : null;
        if (n == null || n.isEmpty() || n.equals(".") || n.equals("..") || n.contains("/") || n.contains("\\")
                || n.chars().anyMatch(c -> c < 0x20) || n.length() > 255) {
            throw new Fail(400, "request_body_invalid", "The name '" + name + "' isn't valid.");
        }
        return n;
    }

    /** The entry of dir whose name equals name ignoring case, other than self; else null. */
    private static Path sibling(Path dir, String name, Path self) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(x -> x.getFileName().toString().equalsIgnoreCase(name) && !x.equals(self)).findFirst().orElse(null);
        }
    }

    private static Fail exists(String name) {
        return new Fail(400, "resource_already_exists", "An item named '" + name + "' already exists here.");
    }

    private void createFolder(HttpExchange ex, Path parent) throws IOException {
        String name = checkName(nameField(ex).orElse(null));
        Path p;
        synchronized (writeLock) {
            if (sibling(parent, name, null) != null) {
                throw exists(name);
            }
            p = Files.createDirectory(parent.resolve(name));
        }
        sendJson(ex, 201, object(p));
    }

    private void rename(HttpExchange ex, Path p) throws IOException {
        if (p.equals(drive)) {
            throw new Fail(403, "access_denied", "The root folder can't be renamed.");
        }
        Optional<String> newName = nameField(ex);
        Path target = p;
        if (newName.isPresent()) {
            String name = checkName(newName.get());
            synchronized (writeLock) {
                if (sibling(p.getParent(), name, p) != null) {
                    throw exists(name);
                }
                target = Files.move(p, p.resolveSibling(name));
            }
        }
        sendJson(ex, 200, object(target));
    }

    private void delete(HttpExchange ex, Path p) throws IOException {
        if (p.equals(drive)) {
            throw new Fail(403, "access_denied", "The root folder can't be deleted.");
        }
        synchronized (writeLock) {
            try (Stream<Path> s = Files.walk(p)) {
                for (Path x : s.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(x);
                }
            }
        }
        ex.sendResponseHeaders(204, -1);
    }

    /**
     * POST {folder}/files: stores the multipart part "file" (else the first part with a filename)
     * under its filename: 201 new, 200 replaced, 400 on a clash.
     */
    private void uploadMultipart(HttpExchange ex, Path folder, Map<String, String> q) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBody(ex, MAX_BODY);
        Multipart part = Multipart.filePart(body, contentType);
        if (part == null) {
            throw new Fail(400, "request_body_invalid", "The request body has no file part.");
        }
        String name = checkName(part.filename);
        Path upload = tmp.resolve("post-" + token(9));
        Path target;
        Path old;
        try {
            synchronized (writeLock) {
                old = sibling(folder, name, null);
                if (old != null && (Files.isDirectory(old) || "false".equalsIgnoreCase(q.get("overwrite")))) {
                    throw exists(name);
                }
                long grow = part.end - part.start - (old == null ? 0 : Files.size(old));
                if (folder.startsWith(drive) && bytesUsed() + grow > QUOTA) {
                    throw new Fail(507, "resource_quota_exceeded", "The drive has no room for this file.");
                }
                try (OutputStream out = Files.newOutputStream(upload)) {
                    out.write(body, part.start, part.end - part.start);
                }
                if (old != null && !old.getFileName().toString().equals(name)) {
                    Files.delete(old);
                }
                target = Files.move(upload, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(upload);
        }
        sendJson(ex, old != null ? 200 : 201, object(target));
    }

    // ------------------------------------------------------------------ bytes and link pages

    private void bytes(HttpExchange ex, Path p) throws IOException {
        if (Files.isDirectory(p)) {
            throw new Fail(404, "resource_not_found", "A folder has no bytes.");
        }
        String type = URLConnection.guessContentTypeFromName(p.getFileName().toString());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        long size = Files.size(p);
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        if (size > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(p, out);
            }
        }
    }

    private void linkPage(HttpExchange ex, Path p) throws IOException {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><body><h1>")
                .append(html(p.equals(drive) ? "SkyDrive" : p.getFileName().toString())).append("</h1>");
        if (Files.isDirectory(p)) {
            try (Stream<Path> s = Files.list(p)) {
                s.sorted().forEach(x -> b.append("<p><a href=\"").append(base).append("/stub/link/").append(idOf(x))
                        .append("\">").append(html(x.getFileName().toString())).append("</a></p>"));
            }
        } else {
            b.append("<a href=\"").append(base).append("/stub/bytes/").append(idOf(p)).append("\">download</a>");
        }
        send(ex, 200, "text/html; charset=UTF-8", b.append("</body></html>").toString());
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ sign-in and tokens

    private void signIn(HttpExchange ex, String path) throws IOException {
        boolean refuse = Boolean.getBoolean(REFUSE);
        Map<String, String> q = query(ex);
        switch (path) {
            case "/oauth20_authorize.srf": {
                String redirect = q.get("redirect_uri");
                if (redirect == null || redirect.isEmpty()) {
                    send(ex, 400, "text/plain", "redirect_uri is missing");
                    return;
                }
                String scope = q.getOrDefault("scope", "");
                String fragment;
                if (refuse) {
                    fragment = "error=access_denied&error_description="
                            + enc("The user has denied access to the scopes requested by the client application.");
                } else if (!"token".equals(q.get("response_type")) || q.get("client_id") == null) {
                    // Any response_type but token gets this error in the stub; a standard OAuth
                    // 2.0 authorization server also answers response_type=code with an
                    // authorization code for the client to exchange.
                    fragment = "error=unsupported_response_type&error_description="
                            + enc("This stand-in grants response_type=token to a client_id only.");
                } else {
                    fragment = "access_token=" + newAccessToken() + "&token_type=bearer&expires_in=" + TOKEN_SECONDS
                            + "&scope=" + enc(scope) + "&refresh_token=" + newRefreshToken(scope);
                }
                ex.getResponseHeaders().set("Location", redirect + "#" + fragment);
                ex.sendResponseHeaders(302, -1);
                return;
            }
            case "/oauth20_token.srf": {
                if (!ex.getRequestMethod().equals("POST")) {
                    throw badMethod(ex.getRequestMethod());
                }
                Map<String, String> form = parseForm(new String(readBody(ex, 1 << 20), StandardCharsets.UTF_8));
                String scope = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                Map<String, Object> o;
                if (!"refresh_token".equals(form.get("grant_type"))) {
                    // Only refresh_token grants give tokens in the stub; a standard OAuth 2.0
                    // token endpoint also exchanges an authorization code sent as
                    // grant_type=authorization_code, which here gets unsupported_grant_type.
                    o = map("error", "unsupported_grant_type", "error_description", "Only grant_type=refresh_token is served.");
                } else if (form.get("client_id") == null) {
                    o = map("error", "invalid_request", "error_description", "The client_id is missing.");
                } else if (refuse || scope == null) {
                    o = map("error", "invalid_grant", "error_description",
                            "The provided value for the input parameter 'refresh_token' is not valid.");
                } else {
                    o = map("token_type", "bearer", "expires_in", TOKEN_SECONDS, "scope", scope,
                            "access_token", newAccessToken(), "refresh_token", newRefreshToken(scope));
                }
                sendJson(ex, o.containsKey("error") ? 400 : 200, o);
                return;
            }
            case "/oauth20_logout.srf":
            case "/oauth20_desktop.srf":
                send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body></body></html>");
                return;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }

    private String newAccessToken() {
        String t = token(32);
        tokens.put(t, new long[] {System.nanoTime(), System.currentTimeMillis() + TOKEN_SECONDS * 1000});
        return t;
    }

    private String newRefreshToken(String scope) {
        String t = token(24);
        refreshTokens.put(t, scope);
        return t;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private void checkToken(HttpExchange ex) {
        String t = query(ex).get("access_token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (t == null && auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            t = auth.substring(7).trim();
        }
        if (t == null || t.isEmpty()) {
            throw new Fail(401, "request_token_missing", "The request doesn't include an access token.");
        }
        long[] info = tokens.get(t);
        if (info == null) {
            throw new Fail(401, "request_token_invalid", "The access token isn't valid.");
        }
        String before = System.getProperty(EXPIRE_BEFORE);
        if (System.currentTimeMillis() > info[1] || before != null && info[0] - Long.parseLong(before) <= 0) {
            throw new Fail(401, "request_token_expired", "The access token has expired.");
        }
    }

    // ------------------------------------------------------------------ HTTP and JSON helpers

    /** An ordered map from alternating keys and values. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                m.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // a malformed escape: the pair is ignored
            }
        }
        return m;
    }

    private static byte[] readBody(HttpExchange ex, long max) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, max + 1));
            if (b.length > max) {
                throw new Fail(413, "request_entity_too_large", "The request body is too large.");
            }
            return b;
        }
    }

    private static final Pattern NAME_FIELD = Pattern.compile("\"name\"\\s*:\\s*(null|\"((?:[^\"\\\\]|\\\\.)*)\")");

    /** The "name" of a flat JSON object body such as {"name":"Photos"}; absent when not given. */
    private static Optional<String> nameField(HttpExchange ex) throws IOException {
        String body = new String(readBody(ex, 1 << 20), StandardCharsets.UTF_8).trim();
        Matcher m = NAME_FIELD.matcher(body);
        if (!body.startsWith("{") || !body.endsWith("}")) {
            throw new Fail(400, "request_body_invalid", "The request body isn't a JSON object.");
        }
        if (!m.find()) {
            return Optional.empty();
        }
        StringBuilder b = new StringBuilder();
        String raw = m.group(2) == null ? "" : m.group(2);
        try {
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '\\') {
                    c = raw.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
        } catch (RuntimeException e) {
            throw new Fail(400, "request_body_invalid", "The name in the request body isn't valid JSON.");
        }
        return Optional.of(b.toString());
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    private static void json(StringBuilder b, Object v) {
        if (v instanceof Map || v instanceof List) {
            boolean isMap = v instanceof Map;
            b.append(isMap ? '{' : '[');
            for (Object x : isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                if (isMap) {
                    json(b, ((Map.Entry<?, ?>) x).getKey());
                    b.append(':');
                    x = ((Map.Entry<?, ?>) x).getValue();
                }
                json(b, x);
                b.append(',');
            }
            b.setLength(b.charAt(b.length() - 1) == ',' ? b.length() - 1 : b.length());
            b.append(isMap ? '}' : ']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, Object> o) throws IOException {
        StringBuilder b = new StringBuilder();
        json(b, o);
        send(ex, status, "application/json; charset=UTF-8", b.toString());
    }

    private static void sendError(HttpExchange ex, Fail f) throws IOException {
        sendJson(ex, f.status, map("error", map("code", f.code, "message", f.getMessage())));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }
}
