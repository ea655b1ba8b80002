/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service catalogue (the app's sdpOnLine, {@link ServerStandIn#CATALOGUE}) and the files it
 * points at ({@link ServerStandIn#FILES}): the businesses' icons and the other apps' install
 * packages. Seeded from /standin/server/catalogue.json.
 *
 * <p>The app posts (no body) {@code ?os=Android&sp=..&mer_id=..&city=..&type=select_json} once for
 * the version and, when that changed, once more for the list; one answer carries both:
 * {"version", "skinstyle", "channels":[{channelid, channelname, info, channelicon,
 * channelFocusicon, "businesses":[{businessid, businessname, businessicon, packagename, classname,
 * version, downurl}]}]} with the icon and package URLs made absolute. A business of the app's own
 * package is one of its screens (no package); another app's package is
 * {@code apps/<package>-<version>.apk}, a zip whose {@link #PACKAGE_ENTRY} names the package and
 * its version (the host's installer reads it). Publishing a new version of an app (or of the
 * list) raises the catalogue's version.
 */
public final class Catalogue {

    /** Class-path name of the seed. */
    public static final String SEED = "/standin/server/catalogue.json";
    /** The entry of a stand-in package naming it: "package=…\nversionCode=…\nlabel=…". */
    public static final String PACKAGE_ENTRY = "META-INF/stand-in-package.properties";

    private static final Pattern APK = Pattern.compile("apps/(.+)-(\\d+)\\.apk");
    private static final Pattern ICON = Pattern.compile("icons/([A-Za-z0-9_]+)\\.png");
    /** Size of the stand-in packages' filler entry, so a download takes a number of reads. */
    private static final int PACKAGE_SIZE = 256 * 1024;

    private int version;
    private final String skinStyle;
    /** The channels as served, icon and package URLs relative to FILES. */
    private JSONArray channels;

    private Catalogue(int version, String skinStyle, JSONArray channels) {
        this.version = version;
        this.skinStyle = skinStyle;
        this.channels = channels;
    }

    static void install(final ServerStandIn server) {
        server.raw(ServerStandIn.CATALOGUE).handler(r -> list(server, r));
        server.raw(ServerStandIn.FILES).handler(Catalogue::file);
    }

    /** The catalogue of the seed file. */
    static Catalogue seeded() {
        try {
            JSONObject seed = State.resource(SEED);
            return new Catalogue(seed.getInt("version"), seed.optString("skinstyle", "0"),
                    seed.getJSONArray("channels"));
        } catch (JSONException e) {
            throw new IllegalStateException("bad " + SEED + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- state

    /** The version the app compares with the one it stored. */
    public synchronized String version() {
        return String.valueOf(version);
    }

    /** Publishes the list again (a new version): the app reads it from the server once more. */
    public synchronized String publish() {
        return String.valueOf(++version);
    }

    /** Publishes a list of other channels (a new version); returns the list it replaces. */
    public synchronized JSONArray publish(JSONArray newChannels) {
        JSONArray old = channels;
        channels = newChannels;
        version++;
        return old;
    }

    /** The businesses, in grid order: [businessid, businessname, packagename, classname, version]. */
    public synchronized List<String[]> businesses() {
        List<String[]> list = new ArrayList<String[]>();
        for (int i = 0; i < channels.length(); i++) {
            JSONArray b = channels.optJSONObject(i).optJSONArray("businesses");
            for (int j = 0; b != null && j < b.length(); j++) {
                JSONObject x = b.optJSONObject(j);
                list.add(new String[] { x.optString("businessid"), x.optString("businessname"),
                        x.optString("packagename"), x.optString("classname"), x.optString("version") });
            }
        }
        return list;
    }

    /**
     * Publishes version {@code versionCode} of another app: its businesses point at the new
     * package; the catalogue's version goes up. Returns the businesses changed.
     */
    public synchronized int publishApp(String packageName, int versionCode) throws JSONException {
        int changed = 0;
        for (int i = 0; i < channels.length(); i++) {
            JSONArray b = channels.getJSONObject(i).getJSONArray("businesses");
            for (int j = 0; j < b.length(); j++) {
                JSONObject x = b.getJSONObject(j);
                if (packageName.equals(x.optString("packagename")) && x.optString("downurl").length() > 0) {
                    x.put("version", String.valueOf(versionCode));
                    x.put("downurl", "apps/" + packageName + "-" + versionCode + ".apk");
                    changed++;
                }
            }
        }
        if (changed > 0) {
            version++;
        }
        return changed;
    }

    /** The latest version published of another app's package, 0 if the catalogue has none. */
    synchronized int appVersion(String packageName) {
        int latest = 0;
        for (String[] b : businesses()) {
            if (packageName.equals(b[2])) {
                latest = Math.max(latest, Integer.parseInt(b[4]));
            }
        }
        return latest;
    }

    /** The label of another app's package: its first business' name. */
    synchronized String label(String packageName) {
        for (String[] b : businesses()) {
            if (packageName.equals(b[2])) {
                return b[1];
            }
        }
        return packageName;
    }

    /** The answer: version and list, URLs made absolute against files. */
    synchronized JSONObject answer(String files) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = new JSONObject(channels.getJSONObject(i).toString());
            c.put("channelicon", absolute(files, c.optString("channelicon")));
            c.put("channelFocusicon", absolute(files, c.optString("channelFocusicon")));
            JSONArray b = c.getJSONArray("businesses");
            for (int j = 0; j < b.length(); j++) {
                JSONObject x = b.getJSONObject(j);
                x.put("businessicon", absolute(files, x.optString("businessicon")));
                x.put("downurl", absolute(files, x.optString("downurl")));
            }
            list.put(c);
        }
        return new JSONObject().put("version", String.valueOf(version)).put("skinstyle", skinStyle)
                .put("channels", list);
    }

    private static String absolute(String files, String relative) {
        return relative.isEmpty() ? "" : files + relative;
    }

    // ---------------------------------------------------------------- the two paths

    /** CATALOGUE: POST ?os=Android&sp=..&mer_id=..&city=..&type=select_json → the catalogue. */
    static RawServer.Response list(ServerStandIn server, RawServer.Request request) throws JSONException {
        String query = request.query() == null ? "" : request.query();
        if (!"POST".equals(request.method()) || !("&" + query + "&").contains("&type=select_json&")
                || !("&" + query).contains("&city=")) {
            return RawServer.Response.text(400, "stand-in catalogue: POST ?os=..&sp=..&mer_id=..&city=..&type=select_json");
        }
        return RawServer.Response.json(request.state().catalogue().answer(server.url(ServerStandIn.FILES)).toString());
    }

    /** FILES: GET icons/NAME.png (a PNG) or apps/PACKAGE-VERSION.apk (a version published). */
    static RawServer.Response file(RawServer.Request request) throws IOException {
        String name = request.path().substring(ServerStandIn.FILES.length());
        Matcher icon = ICON.matcher(name);
        if (icon.matches()) {
            return new RawServer.Response(200, "image/png", icon(icon.group(1)));
        }
        Matcher apk = APK.matcher(name);
        Catalogue catalogue = request.state().catalogue();
        if (apk.matches()) {
            int v = Integer.parseInt(apk.group(2));
            if (v >= 1 && v <= catalogue.appVersion(apk.group(1))) {
                return new RawServer.Response(200, "application/vnd.android.package-archive",
                        apk(apk.group(1), v, catalogue.label(apk.group(1))));
            }
        }
        return RawServer.Response.text(404, "stand-in: no file " + name);
    }

    // ---------------------------------------------------------------- files

    /** A stand-in package: a zip naming package and version, and filler the size of a small app. */
    static byte[] apk(String packageName, int versionCode, String label) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(PACKAGE_ENTRY));
            zip.write(("package=" + packageName + "\nversionCode=" + versionCode + "\nlabel=" + label + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            byte[] filler = new byte[PACKAGE_SIZE];
            new Random((packageName + versionCode).hashCode()).nextBytes(filler);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(filler);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** A 96×96 icon: a rounded square in a colour of the name, a white ring inside. */
    static byte[] icon(String name) throws IOException {
        int[] palette = { 0xE5533D, 0x2F80ED, 0x27AE60, 0xF2994A, 0x9B51E0, 0x00A3A3 };
        int color = palette[Math.abs(name.hashCode()) % palette.length];
        int size = 96;
        byte[] raw = new byte[size * (1 + size * 4)];
        int at = 0;
        for (int y = 0; y < size; y++) {
            raw[at++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                double dx = Math.max(Math.max(16 - x, x - (size - 17)), 0);
                double dy = Math.max(Math.max(16 - y, y - (size - 17)), 0);
                boolean inside = dx * dx + dy * dy <= 16 * 16;
                double r = Math.hypot(x - size / 2.0 + 0.5, y - size / 2.0 + 0.5);
                boolean ring = r >= 22 && r <= 28;
                int rgb = ring ? 0xFFFFFF : color;
                raw[at++] = (byte) (rgb >> 16);
                raw[at++] = (byte) (rgb >> 8);
                raw[at++] = (byte) rgb;
                raw[at++] = (byte) (inside ? 0xFF : 0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, size);
        int32(ihdr, size);
        ihdr.write(new byte[] { 8, 6, 0, 0, 0 }); // 8 bits, RGBA
        chunk(png, "IHDR", ihdr.toByteArray());
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        int32(png, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        png.write(t);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(png, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
