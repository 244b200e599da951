// Stand-in for the operator's middleware server (see MiddlewareServer): the server configuration,
// the theme package and placeholder images.
package stub.middleware;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SystemRoutes {

    private SystemRoutes() {
    }

    static void register(MiddlewareServer server) {
        StubData data = server.data();

        // The data file's configuration, plus where this server serves the theme package.
        server.route("GET", "/restapi/rest/{regionId}/system/configuration", c -> {
            JsonObject configuration = data.object("configuration").deepCopy();
            configuration.addProperty("local.THEME_PACKAGE_LOCATION", c.origin() + "/themes");
            return Reply.json(configuration);
        });

        // The theme package (fetched without signing): without a user the default theme, else the
        // user's region's; both are the data file's theme, dated when the data was loaded.
        server.open("GET", "/themes/theme.zip", c -> theme(c, data));
        server.open("GET", "/themes/{regionId}/theme.zip", c -> data.object("region").get("id").getAsString().equals(c.var("regionId"))
                ? theme(c, data) : Reply.error(404, 404, "No theme for region " + c.var("regionId")));

        // A 64x64 placeholder of one colour, named by the data file's images ("name": "RRGGBB"),
        // for avatars and logos.
        server.open("GET", "/images/{name}.png", c -> {
            JsonElement colour = data.object("images").get(c.var("name"));
            return colour == null ? Reply.error(404, 404, "No image " + c.var("name"))
                    : Reply.bytes("image/png", png(Integer.parseInt(colour.getAsString(), 16), 64));
        });
    }

    private static Reply theme(Call c, StubData data) throws IOException {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String since = c.header("If-Modified-Since");
        try {
            if (since != null && http.parse(since).getTime() >= data.loadedAt) {
                return Reply.status(304).header("Last-Modified", http.format(new Date(data.loadedAt)));
            }
        } catch (java.text.ParseException ignored) {
            // an unreadable date asks for the package
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("theme.json"));
            out.write(Reply.GSON.toJson(data.object("theme")).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return Reply.bytes("application/zip", zip.toByteArray()).header("Last-Modified", http.format(new Date(data.loadedAt)));
    }

    /** A square PNG of one RGB colour. */
    static byte[] png(int rgb, int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        png.write(ByteBuffer.allocate(4).putInt(body.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(body);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
