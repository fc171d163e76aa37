// Form parsing and JSON replies shared by the stand-in servers under stubs/.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Forms {

    /** Answers 200 with the JSON text. */
    public static void sendJson(HttpExchange exchange, Object json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** One part of a multipart body; fileName is null for a text field. */
    public static class Part {
        public String name;
        public String fileName;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static Map<String, String> urlEncoded(String form, String charset) throws UnsupportedEncodingException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(pair.substring(0, eq), charset),
                        URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return fields;
    }

    /** The parts of a multipart body whose Content-Type header names its boundary. */
    public static List<Part> multipart(byte[] body, String contentType) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        for (String chunk : text.split("--" + boundary)) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            int nameAt = chunk.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            Part part = new Part();
            part.name = chunk.substring(nameAt + 6, chunk.indexOf('"', nameAt + 6));
            int fileAt = chunk.indexOf("filename=\"");
            if (fileAt >= 0 && fileAt < headerEnd) {
                part.fileName = chunk.substring(fileAt + 10, chunk.indexOf('"', fileAt + 10));
            }
            part.data = chunk.substring(headerEnd + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
        }
        return parts;
    }
}
