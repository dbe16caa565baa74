/*
 * Stand-in for the waifu2x web service that the app posts to (library.Waifu2x and
 * library.waifu2x.Waifu2x), for running and testing on this machine. Run it from its source file:
 *     java stubs/server/Waifu2xServer.java PORT DIR
 * It listens on 127.0.0.1:PORT and keeps its results under DIR/outfiles.
 *   POST /Home/upload    multipart img, denoise, scale, submit: scales the image (2 doubles it,
 *                        0 and 1 keep its size), smooths it denoise times, writes
 *                        outfiles/<sha1>_s<scale>_n<denoise>.jpg and .png and answers a page that
 *                        links both, each on a line of its own; 400 when it can't read the request.
 *   GET  /Home/show?hash=<name>   the same page for an earlier result.
 *   GET  /outfiles/<file>         the file; "Range: bytes=N-" is answered with 206.
 */
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/* A plain socket server: the JDK's HttpServer refuses the "//outfiles/..." request lines. */
public class Waifu2xServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern RESULT_NAME = Pattern.compile("[0-9a-f]{40}_s[012]_n\\d");

    private final File outfiles;

    Waifu2xServer(File dir) {
        outfiles = new File(dir, "outfiles");
        outfiles.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        Waifu2xServer server = new Waifu2xServer(new File(args[1]));
        // Bound to the loopback address only, so unlike the public waifu2x service it can be
        // reached only from this machine.
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("waifu2x stand-in listening on http://127.0.0.1:" + args[0] + "/");
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket client = socket.accept();
            pool.execute(() -> server.serve(client));
        }
    }

    /** Reads one request and answers it; every answer closes the connection. */
    private void serve(Socket client) {
        try (Socket s = client; OutputStream out = s.getOutputStream()) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;   // a connection that sent no request
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            try {
                handle(requestLine[0], requestLine[1], headers, body, out);
            } catch (Exception e) {
                e.printStackTrace();
                send(out, 500, "text/plain", String.valueOf(e));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void handle(String method, String target, Map<String, String> headers, byte[] body, OutputStream out)
            throws Exception {
        int question = target.indexOf('?');
        String query = question < 0 ? "" : target.substring(question + 1);
        // HOST + "/outfiles/..." doubles the slash; collapse it.
        String path = (question < 0 ? target : target.substring(0, question)).replaceAll("/+", "/");
        if (method.equals("POST") && path.equals("/Home/upload")) {
            upload(headers.get("content-type"), body, out);
        } else if (method.equals("GET") && path.equals("/Home/show")) {
            String name = query.startsWith("hash=") ? query.substring(5) : "";
            if (RESULT_NAME.matcher(name).matches() && new File(outfiles, name + ".png").isFile()) {
                sendPage(out, name);
            } else {
                send(out, 404, "text/plain", "no such result");
            }
        } else if (method.equals("GET") && path.startsWith("/outfiles/")) {
            serveFile(out, path.substring("/outfiles/".length()), headers.get("range"));
        } else {
            send(out, 404, "text/plain", "not found");
        }
    }

    private void upload(String type, byte[] body, OutputStream out) throws Exception {
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        Map<String, byte[]> form = boundary.find() ? parseMultipart(body, boundary.group(1)) : new HashMap<>();
        byte[] img = form.get("img");
        String scale = text(form.get("scale"));
        String denoise = text(form.get("denoise"));
        BufferedImage image = img == null ? null : ImageIO.read(new ByteArrayInputStream(img));
        if (image == null || !scale.matches("[012]") || !denoise.matches("\\d")) {
            send(out, 400, "text/plain", "cannot read the request: an image, scale 0-2 and denoise 0-9 are needed");
            return;
        }
        String name = sha1(img) + "_s" + scale + "_n" + denoise;
        BufferedImage result = process(image, scale.equals("2"), Integer.parseInt(denoise));
        ImageIO.write(result, "png", new File(outfiles, name + ".png"));
        ImageIO.write(result, "jpg", new File(outfiles, name + ".jpg"));
        sendPage(out, name);
    }

    /**
     * The result is a bilinear resize followed by the given number of 3x3 box-blur passes. waifu2x
     * itself upscales and removes noise with a convolutional neural network, so results here match
     * it in size, not in pixels.
     */
    static BufferedImage process(BufferedImage source, boolean doubled, int denoise) {
        int factor = doubled ? 2 : 1;
        BufferedImage image = new BufferedImage(source.getWidth() * factor, source.getHeight() * factor,
                BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, image.getWidth(), image.getHeight(), null);
        g.dispose();
        float[] box = new float[9];
        Arrays.fill(box, 1f / 9);
        ConvolveOp smooth = new ConvolveOp(new Kernel(3, 3, box), ConvolveOp.EDGE_NO_OP, null);
        for (int i = 0; i < denoise; i++) {
            image = smooth.filter(image, null);
        }
        return image;
    }

    private void serveFile(OutputStream out, String name, String range) throws IOException {
        File file = new File(outfiles, name);
        if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(out, 404, "text/plain", "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        Matcher m = RANGE.matcher(range == null ? "" : range);
        String status = "200 OK";
        String extra = "";
        if (m.matches()) {
            start = Long.parseLong(m.group(1));
            if (start >= length) {
                writeHead(out, "416 Range Not Satisfiable", "text/plain", 0, "Content-Range: bytes */" + length + "\r\n");
                return;
            }
            status = "206 Partial Content";
            extra = "Content-Range: bytes " + start + "-" + (length - 1) + "/" + length + "\r\n";
        }
        writeHead(out, status, name.endsWith(".png") ? "image/png" : "image/jpeg", length - start,
                extra + "Accept-Ranges: bytes\r\n");
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void sendPage(OutputStream out, String name) throws IOException {
        send(out, 200, "text/html; charset=utf-8", "<html><body>\n"
                + "<a href=\"/outfiles/" + name + ".jpg\">JPEG</a>\n"
                + "<a href=\"/outfiles/" + name + ".png\">PNG</a>\n"
                + "</body></html>\n");
    }

    private static void send(OutputStream out, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 400 ? "Bad Request" : code == 404 ? "Not Found" : "Error";
        writeHead(out, code + " " + reason, type, body.length, "");
        out.write(body);
    }

    private static void writeHead(OutputStream out, String status, String type, long length, String extra)
            throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\n" + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Splits a multipart/form-data body into its fields by name. */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;   // skips CRLF (or "--" at the end)
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, partStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                Matcher name = PART_NAME.matcher(headers);
                if (name.find()) {
                    // The part's data ends with the CRLF that comes before the next delimiter.
                    fields.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                }
            }
            start = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
