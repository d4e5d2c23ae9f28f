/*
 * STAND-IN, not part of the app. One local HTTPS server (JDK only) that answers, on 127.0.0.1:443, for the
 * outside hosts the app names and that these machines can't reach: the AI providers (api.openai.com,
 * api.anthropic.com, api.groq.com, generativelanguage.googleapis.com), the exchange rates
 * (open.er-api.com) and the voice packs (alphacephei.com). The app's URLs are unchanged: the names are pointed
 * at this machine by stubs/hosts (-Djdk.net.hosts.file) and the certificate made here at start with keytool
 * is trusted by the JVM that runs the app (-Djavax.net.ssl.trustStore).
 *
 * No AI runs here: each reply is a plain transformation of the request's own text. Transcription gives text
 * derived from the uploaded audio. Rates come from stubs/rates.json. The voice packs are placeholders built
 * from stubs/voicepack/: no Vosk model can be had here.
 *
 * Run: java stubs/StubServer.java [workDir] [port]   (stubs/start does it); --packs prints the packs' sizes
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String PASSWORD = "changeit";
    static final String[] HOSTS = {
        "api.openai.com", "api.anthropic.com", "api.groq.com", "generativelanguage.googleapis.com",
        "open.er-api.com", "alphacephei.com"
    };

    final Path stubs;
    HttpsServer server;

    StubServer(Path stubs) { this.stubs = stubs; }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--packs")) { describePacks(Paths.get("stubs")); return; }
        Path work = Paths.get(args.length > 0 ? args[0] : "target/stubs");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path stubs = Paths.get(System.getProperty("stubs.dir", "stubs"));
        new StubServer(stubs).start(work, port);
        System.out.println("stub server on 127.0.0.1:" + port + " for " + String.join(", ", HOSTS));
    }

    /** Makes the key and trust stores with keytool when they are missing, then serves on 127.0.0.1:port. */
    public HttpsServer start(Path work, int port) throws Exception {
        Path keys = certificates(work);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { store.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    /** server.p12 holds the key; trust.p12 the certificate for the app's JVM. */
    static Path certificates(Path work) throws Exception {
        Files.createDirectories(work);
        Path keys = work.resolve("server.p12");
        Path trust = work.resolve("trust.p12");
        if (Files.exists(keys) && Files.exists(trust)) return keys;
        Files.deleteIfExists(keys);
        Files.deleteIfExists(trust);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String host : HOSTS) san.append(",dns:").append(host);
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=speedkeyboard-stub", "-ext", san.toString(), "-storetype", "PKCS12",
            "-keystore", keys.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        Path cert = work.resolve("stub.cer");
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keys.toString(), "-storepass", PASSWORD,
            "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(), "-storetype", "PKCS12",
            "-keystore", trust.toString(), "-storepass", PASSWORD);
        return keys;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
    }

    // ---- routing -------------------------------------------------------------------------------------

    void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            // Only USD is served as the base. The real rates service takes other base codes in the
            // path, which get a 404 here.
            if (host.equals("open.er-api.com") && path.equals("/v6/latest/USD")) { rates(ex); return; }
            if (host.equals("alphacephei.com") && path.startsWith("/vosk/models/") && path.endsWith(".zip")) {
                pack(ex, path.substring("/vosk/models/".length(), path.length() - 4));
                return;
            }
            String provider = provider(host);
            if (provider == null) { send(ex, 404, "text/plain", "no such host here"); return; }
            if (!authorized(ex, provider)) { sendJson(ex, 401, Map.of("error", Map.of("message", "missing key"))); return; }
            if (method.equals("GET") && (path.endsWith("/models"))) { models(ex, provider); return; }
            if (method.equals("POST") && path.endsWith("/audio/transcriptions")) { transcribe(ex, body); return; }
            // Any other POST is answered as a text request whatever its path, and any GET ending
            // in /models gets the fixed list. The real APIs answer paths they don't serve with
            // 404.
            if (method.equals("POST")) { text(ex, provider, path, body); return; }
            send(ex, 404, "text/plain", "not found");
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    static String provider(String host) {
        switch (host) {
            case "api.openai.com": return "OPENAI";
            case "api.anthropic.com": return "CLAUDE";
            case "api.groq.com": return "GROQ";
            case "generativelanguage.googleapis.com": return "GEMINI";
            default: return null;
        }
    }

    /**
     * Any non-blank key in the provider's header is accepted, and for the others any Bearer token.
     * The real services check the key itself and answer 401 for an unknown one.
     */
    static boolean authorized(HttpExchange ex, String provider) {
        var h = ex.getRequestHeaders();
        switch (provider) {
            case "CLAUDE": return notBlank(h.getFirst("x-api-key"));
            case "GEMINI": return notBlank(h.getFirst("x-goog-api-key"));
            default: {
                String auth = h.getFirst("Authorization");
                return auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
            }
        }
    }

    static boolean notBlank(String s) { return s != null && !s.isBlank(); }

    // ---- AI text ----------------------------------------------------------------------------------------

    /** The reply is the request's last user text, transformed; reply drafts are three drafts made from it. */
    void text(HttpExchange ex, String provider, String path, byte[] body) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> request = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        String instruction = instruction(provider, request);
        String input = lastUserText(provider, request);
        String reply;
        if (instruction.contains("JSON array")) {
            List<Object> drafts = List.of("Thanks: " + tidy(input), "Sure, " + tidy(input), "Noted. " + tidy(input));
            reply = Json.write(drafts);
        } else {
            reply = tidy(input);
        }
        switch (provider) {
            case "GROQ":
                sendJson(ex, 200, Map.of("choices", List.of(Map.of("finish_reason", "stop",
                    "message", Map.of("role", "assistant", "content", reply)))));
                break;
            case "OPENAI":
                sendJson(ex, 200, Map.of("status", "completed", "output", List.of(Map.of("type", "message",
                    "content", List.of(Map.of("type", "output_text", "text", reply))))));
                break;
            case "CLAUDE":
                sendJson(ex, 200, Map.of("stop_reason", "end_turn",
                    "content", List.of(Map.of("type", "text", "text", reply))));
                break;
            default:
                if (!path.endsWith(":generateContent")) { send(ex, 404, "text/plain", "not found"); return; }
                sendJson(ex, 200, Map.of("candidates", List.of(Map.of("finishReason", "STOP",
                    "content", Map.of("parts", List.of(Map.of("text", reply)))))));
        }
    }

    /** Collapses white space, capitalises the first letter and ends the text with a full stop. */
    static String tidy(String text) {
        String t = text.trim().replaceAll("\\s+", " ");
        if (t.isEmpty()) return "(empty)";
        t = t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase() + t.substring(t.offsetByCodePoints(0, 1));
        return t.matches(".*[.!?]$") ? t : t + ".";
    }

    @SuppressWarnings("unchecked")
    static String instruction(String provider, Map<String, Object> r) {
        switch (provider) {
            case "GROQ": {
                for (Object m : (List<Object>) r.get("messages")) {
                    Map<String, Object> message = (Map<String, Object>) m;
                    if ("system".equals(message.get("role"))) return String.valueOf(message.get("content"));
                }
                return "";
            }
            case "OPENAI": return String.valueOf(r.get("instructions"));
            case "CLAUDE": return String.valueOf(r.get("system"));
            default: {
                Map<String, Object> system = (Map<String, Object>) r.get("systemInstruction");
                List<Object> parts = system == null ? List.of() : (List<Object>) system.get("parts");
                StringBuilder out = new StringBuilder();
                for (Object p : parts) out.append(((Map<String, Object>) p).get("text"));
                return out.toString();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static String lastUserText(String provider, Map<String, Object> r) {
        if (provider.equals("OPENAI") && r.get("input") instanceof String) return (String) r.get("input");
        List<Object> messages;
        switch (provider) {
            case "OPENAI": messages = (List<Object>) r.get("input"); break;
            case "GEMINI": messages = (List<Object>) r.get("contents"); break;
            default: messages = (List<Object>) r.get("messages");
        }
        String last = "";
        for (Object m : messages) {
            Map<String, Object> message = (Map<String, Object>) m;
            if (!"user".equals(message.get("role"))) continue;
            if (message.get("parts") instanceof List) {
                StringBuilder out = new StringBuilder();
                for (Object p : (List<Object>) message.get("parts")) out.append(((Map<String, Object>) p).get("text"));
                last = out.toString();
            } else {
                last = String.valueOf(message.get("content"));
            }
        }
        return last;
    }

    // ---- model lists -----------------------------------------------------------------------------------

    void models(HttpExchange ex, String provider) throws IOException {
        switch (provider) {
            case "GROQ":
                sendJson(ex, 200, Map.of("data", List.of(
                    Map.of("id", "llama-3.1-8b-instant", "active", true),
                    Map.of("id", "openai/gpt-oss-20b", "active", true),
                    Map.of("id", "whisper-large-v3-turbo", "active", true))));
                break;
            case "OPENAI":
                sendJson(ex, 200, Map.of("data", List.of(Map.of("id", "gpt-4o-mini"),
                    Map.of("id", "gpt-4o-mini-transcribe"))));
                break;
            case "CLAUDE":
                sendJson(ex, 200, Map.of("data", List.of(Map.of("id", "claude-3-5-haiku-latest",
                    "display_name", "Claude Haiku")), "has_more", false));
                break;
            default:
                sendJson(ex, 200, Map.of("models", List.of(Map.of("name", "models/gemini-2.0-flash",
                    "displayName", "Gemini Flash", "supportedGenerationMethods", List.of("generateContent")))));
        }
    }

    // ---- transcription ---------------------------------------------------------------------------------

    /** Text derived from the uploaded WAV: its length in seconds and its loudness. */
    void transcribe(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=([^;]+)").matcher(type);
        if (!b.find()) { send(ex, 400, "text/plain", "no boundary"); return; }
        byte[] wav = filePart(body, b.group(1));
        if (wav == null || wav.length < 44) { send(ex, 400, "text/plain", "no audio"); return; }
        // The header is taken as exactly 44 bytes and the rest as 16 kHz, 16-bit, little-endian
        // mono, without reading the header's fields; real transcription reads the format from the
        // header. For example, 32,044 bytes give 16,000 samples, reported as 1.0 second.
        int samples = (wav.length - 44) / 2;
        long sum = 0;
        for (int i = 44; i + 1 < wav.length; i += 2) sum += Math.abs((short) ((wav[i] & 0xff) | (wav[i + 1] << 8)));
        double seconds = samples / 16000.0;
        String loudness = samples == 0 || sum / samples < 200 ? "quiet" : "spoken";
        sendJson(ex, 200, Map.of("text", String.format(java.util.Locale.ROOT, "%s audio of %.1f seconds", loudness, seconds)));
    }

    static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\"");
        if (name < 0) return null;
        int start = text.indexOf("\r\n\r\n", name);
        int end = text.indexOf("\r\n--" + boundary, start);
        if (start < 0 || end < 0) return null;
        return java.util.Arrays.copyOfRange(body, start + 4, end);
    }

    // ---- exchange rates --------------------------------------------------------------------------------

    /** stubs/rates.json's rates, stamped with the start of today (UTC) and tomorrow as the next update. */
    void rates(HttpExchange ex) throws IOException {
        Object rates = Json.parse(Files.readString(stubs.resolve("rates.json")));
        // Dividing and multiplying the seconds by 86,400 drops the time of day, so every request
        // on one UTC day gets that day's midnight. The real service reports its own update times
        // instead.
        long day = System.currentTimeMillis() / 1000 / 86400 * 86400;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", "success");
        reply.put("base_code", "USD");
        reply.put("time_last_update_unix", day);
        reply.put("time_next_update_unix", day + 86400);
        reply.put("rates", rates);
        sendJson(ex, 200, reply);
    }

    // ---- voice packs -----------------------------------------------------------------------------------

    void pack(HttpExchange ex, String folder) throws IOException {
        Path dir = stubs.resolve("voicepack").resolve(folder);
        if (!folder.matches("[a-z0-9.-]+") || !Files.isDirectory(dir)) { send(ex, 404, "text/plain", "no such pack"); return; }
        send(ex, 200, "application/zip", zip(dir, folder));
    }

    /** A stored (uncompressed) zip with fixed times and sorted names, so its bytes and SHA-256 never change. */
    static byte[] zip(Path dir, String folder) throws IOException {
        TreeMap<String, byte[]> files = new TreeMap<>();
        try (var walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (Files.isRegularFile(p)) files.put(dir.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry e = new ZipEntry(folder + "/" + f.getKey());
                CRC32 crc = new CRC32();
                crc.update(f.getValue());
                e.setMethod(ZipEntry.STORED);
                e.setSize(f.getValue().length);
                e.setCompressedSize(f.getValue().length);
                e.setCrc(crc.getValue());
                e.setTime(315532800000L);
                out.putNextEntry(e);
                out.write(f.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Prints each placeholder pack's archive size, SHA-256 and extracted size: java stubs/StubServer.java --packs */
    static void describePacks(Path stubs) throws Exception {
        try (var dirs = Files.list(stubs.resolve("voicepack"))) {
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                byte[] zip = zip(dir, dir.getFileName().toString());
                long extracted = 0;
                try (var walk = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) walk::iterator) if (Files.isRegularFile(p)) extracted += Files.size(p);
                }
                StringBuilder hex = new StringBuilder();
                for (byte x : MessageDigest.getInstance("SHA-256").digest(zip)) hex.append(String.format("%02x", x));
                System.out.println(dir.getFileName() + " archiveBytes=" + zip.length + " sha256=" + hex + " extractedBytes=" + extracted);
            }
        }
    }

    // ---- replies ---------------------------------------------------------------------------------------

    static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json", Json.write(value));
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** The small JSON reader and writer the replies need (objects, arrays, strings, numbers, true, false, null). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; space();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    space();
                    String key = string();
                    space(); expect(':');
                    m.put(key, value());
                    space();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; space();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    space();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected " + c);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) new java.math.BigDecimal(n);
        }

        private void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected " + c);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder out = new StringBuilder();
            write(v, out);
            return out.toString();
        }

        private static void write(Object v, StringBuilder out) {
            if (v == null) out.append("null");
            else if (v instanceof String) quote((String) v, out);
            else if (v instanceof Number || v instanceof Boolean) out.append(v);
            else if (v instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                }
                out.append('}');
            } else {
                out.append('[');
                boolean first = true;
                for (Object x : (List<?>) v) {
                    if (!first) out.append(',');
                    first = false;
                    write(x, out);
                }
                out.append(']');
            }
        }

        private static void quote(String s, StringBuilder out) {
            out.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
