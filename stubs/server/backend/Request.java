// Part of the backend stand-in (see BackendServer): reads a request's parameters from the query string
// (the app does not URL-encode it), a multipart/form-data body (httpmime STRICT or BROWSER_COMPATIBLE),
// a urlencoded body, or nothing. Not the real service.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Request.read drains the body, then fills params from the raw query and, by Content-Type, from
 * either a multipart body (boundary taken with headerParam) or a urlencoded body, so a body field
 * overwrites a query field of the same name; bodies of any other type add nothing. Multipart parts
 * without a Content-Disposition name are dropped; parts with a filename go to files, the rest to
 * params. Parts sent base64 or quoted-printable are decoded first, and text parts use their
 * declared charset, else UTF-8.
 */
final class Request {
    static final class Upload {
        final String fileName, contentType;
        final byte[] data;
        Upload(String fileName, String contentType, byte[] data) { this.fileName = fileName; this.contentType = contentType; this.data = data; }
    }

    final String method, path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();

    private Request(String method, String path) { this.method = method; this.path = path; }

    static Request read(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath());
        r.parseUrlEncoded(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) {
            String boundary = headerParam(type, "boundary");
            if (boundary != null && !boundary.isEmpty()) r.parseMultipart(body, boundary);
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            r.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    String get(String name) { return params.get(name); }

    // ---- query strings ----

    private void parseUrlEncoded(String q) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    /** Decodes %XX escapes only (the app sends raw text, so '+' is kept as it is). */
    private static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int h, l;
            if (b[i] == '%' && i + 2 < b.length && (h = Character.digit(b[i + 1], 16)) >= 0 && (l = Character.digit(b[i + 2], 16)) >= 0) {
                out.write(h * 16 + l);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // ---- multipart/form-data ----

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int p = pos + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') return; // closing delimiter
            p = skipLine(body, p);                                                   // rest of the delimiter line
            if (p < 0) return;
            String headers = "";
            int contentStart;
            if (p + 1 < body.length && body[p] == '\r' && body[p + 1] == '\n') {
                contentStart = p + 2;                                                // a part without headers
            } else {
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p);
                if (headerEnd < 0) return;
                headers = new String(body, p, headerEnd - p, StandardCharsets.UTF_8);
                contentStart = headerEnd + 4;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), contentStart);
            int contentEnd = next < 0 ? body.length : next;
            byte[] content = java.util.Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            addPart(headers, content);
            pos = next < 0 ? -1 : next + 2;
        }
    }

    private void addPart(String headers, byte[] content) {
        String disposition = null, type = null, encoding = null;
        for (String line : headers.split("\r\n")) {
            int c = line.indexOf(':');
            if (c < 0) continue;
            String name = line.substring(0, c).trim().toLowerCase(Locale.ROOT), value = line.substring(c + 1).trim();
            switch (name) {
                case "content-disposition": disposition = value; break;
                case "content-type": type = value; break;
                case "content-transfer-encoding": encoding = value.toLowerCase(Locale.ROOT); break;
                default: break;
            }
        }
        if (disposition == null) return;
        String name = headerParam(disposition, "name"), fileName = headerParam(disposition, "filename");
        if (name == null) return;
        if ("base64".equals(encoding)) {
            content = Base64.getMimeDecoder().decode(content);
        } else if ("quoted-printable".equals(encoding)) {
            content = decodeQuotedPrintable(content);
        }
        if (fileName != null) {
            files.put(name, new Upload(fileName, type, content));
        } else {
            Charset cs = StandardCharsets.UTF_8;
            String charset = type == null ? null : headerParam(type, "charset");
            if (charset != null) {
                try { cs = Charset.forName(charset); } catch (RuntimeException ignored) { }
            }
            params.put(name, new String(content, cs));
        }
    }

    /** The value of parameter {@code key} in a header like {@code form-data; name="a"; filename="b"}. */
    static String headerParam(String header, String key) {
        int i = 0, n = header.length();
        while (i < n) {
            int semi = header.indexOf(';', i);
            if (semi < 0) return null;
            i = semi + 1;
            while (i < n && header.charAt(i) == ' ') i++;
            int eq = header.indexOf('=', i);
            if (eq < 0) return null;
            String k = header.substring(i, eq).trim();
            i = eq + 1;
            String v;
            if (i < n && header.charAt(i) == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && header.charAt(i) != '"') {
                    if (header.charAt(i) == '\\' && i + 1 < n) i++;
                    sb.append(header.charAt(i++));
                }
                i++;
                v = sb.toString();
            } else {
                int end = header.indexOf(';', i);
                v = header.substring(i, end < 0 ? n : end).trim();
                i = end < 0 ? n : end;
            }
            if (k.equalsIgnoreCase(key)) return v;
        }
        return null;
    }

    private static byte[] decodeQuotedPrintable(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '=' && i + 2 < in.length) {
                if (in[i + 1] == '\r' && in[i + 2] == '\n') { i += 2; continue; }
                int h = Character.digit(in[i + 1], 16), l = Character.digit(in[i + 2], 16);
                if (h >= 0 && l >= 0) { out.write(h * 16 + l); i += 2; continue; }
            }
            out.write(in[i]);
        }
        return out.toByteArray();
    }

    private static int skipLine(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) if (b[i] == '\r' && b[i + 1] == '\n') return i + 2;
        return -1;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
