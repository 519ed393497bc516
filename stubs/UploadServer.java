/*
 * Stand-in, not the real thing: a small debug upload server for runs and tests on this machine.
 * Run: java stubs/UploadServer.java <port, 0 for any> <folder> <max file bytes>
 * It listens on 127.0.0.1 at /upload, takes the multipart POST that HttpFileUploader sends,
 * saves the fileField part into the folder, prints one line per upload with its tag and the
 * other fields, and answers {"upload_bcs":0}; a file over the max gets
 * {"upload_bcs":1,"error":"Big File"}, a request with no file upload_bcs 1 and an error text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final String FILE_FIELD = "fileField";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Path folder;
    private final long maxBytes;

    UploadServer(Path folder, long maxBytes) {
        this.folder = folder;
        this.maxBytes = maxBytes;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/UploadServer.java <port> <folder> <max file bytes>");
            System.exit(2);
        }
        Path folder = Files.createDirectories(Paths.get(args[1]));
        UploadServer server = new UploadServer(folder, Long.parseLong(args[2]));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/upload", server::handle);
        http.start();
        System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort() + "/upload");
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "only POST");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        if (boundary.find()) {
            // ISO-8859-1 maps each byte to one char, so indexes in the text are byte offsets.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary.group(1);
            int start = text.indexOf(delimiter);
            while (start >= 0) {
                int headersStart = start + delimiter.length() + 2;
                int next = text.indexOf("\r\n" + delimiter, headersStart);
                int headersEnd = text.indexOf("\r\n\r\n", headersStart);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = text.substring(headersStart, headersEnd);
                byte[] content = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                if (name.find() && FILE_FIELD.equals(name.group(1))) {
                    fileName = filename.find() ? Paths.get(filename.group(1)).getFileName().toString() : "upload";
                    file = content;
                } else if (name.find(0)) {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                start = next + 2;
            }
        }
        String tag = fields.remove("tag");
        if (file == null) {
            System.out.println("refused tag=" + tag + ": no " + FILE_FIELD + " part " + fields);
            answer(exchange, 200, "{\"upload_bcs\":1,\"error\":\"no " + FILE_FIELD + " part\"}");
        } else if (file.length > maxBytes) {
            System.out.println("refused tag=" + tag + ": " + fileName + " has " + file.length + " bytes " + fields);
            answer(exchange, 200, "{\"upload_bcs\":1,\"error\":\"Big File\"}");
        } else {
            Path saved = folder.resolve(fileName);
            Files.write(saved, file);
            System.out.println("upload tag=" + tag + " file=" + saved + " bytes=" + file.length + " " + fields);
            answer(exchange, 200, "{\"upload_bcs\":0}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
