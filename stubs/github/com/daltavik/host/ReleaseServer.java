/*
 * Stand-in for GitHub's release API and release downloads, which no machine here reaches. An HTTPS
 * server on 127.0.0.1:443 that serves, for any owner/repo, the releases in a folder given at its
 * start: one subfolder per release, named after its tag, holding the release's files and an
 * optional notes.txt (the release's text).
 *   GET /repos/<owner>/<repo>/releases/latest               the newest tag, as JSON: tag_name,
 *       body, and assets with name, browser_download_url, size and digest "sha256:<hex>"
 *   GET /<owner>/<repo>/releases/download/<tag>/<file>      the file
 * Anything else is 404. The JVM that hosts the app maps api.github.com and github.com to
 * 127.0.0.1 (jdk.net.hosts.file) and trusts the build's key store (javax.net.ssl.trustStore),
 * which this server presents.
 */
package com.daltavik.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements AutoCloseable {
    private final File releases;
    private final HttpsServer server;

    /** Serves the releases under folder until closed. */
    public ReleaseServer(File folder) throws Exception {
        releases = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange x) throws IOException {
        String[] p = x.getRequestURI().getPath().split("/");
        byte[] body = null;
        // /repos/<owner>/<repo>/releases/latest
        if (p.length == 6 && p[1].equals("repos") && p[4].equals("releases") && p[5].equals("latest")) {
            body = latest(p[2] + "/" + p[3]);
        }
        // /<owner>/<repo>/releases/download/<tag>/<file>
        if (p.length == 7 && p[3].equals("releases") && p[4].equals("download")) {
            File f = new File(new File(releases, p[5]), p[6]);
            if (f.isFile() && !p[5].startsWith(".") && !p[6].startsWith(".")) body = Files.readAllBytes(f.toPath());
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        x.close();
    }

    private byte[] latest(String repo) throws IOException {
        File[] tags = releases.listFiles(File::isDirectory);
        if (tags == null || tags.length == 0) return null;
        Arrays.sort(tags, (a, b) -> compare(a.getName(), b.getName()));
        File tag = tags[tags.length - 1];
        File notes = new File(tag, "notes.txt");
        StringBuilder json = new StringBuilder("{\"tag_name\": ").append(quote(tag.getName()))
                .append(", \"body\": ").append(quote(notes.isFile()
                        ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : ""))
                .append(", \"assets\": [");
        File[] files = tag.listFiles(f -> f.isFile() && !f.getName().equals("notes.txt"));
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            json.append(i == 0 ? "" : ", ").append("{\"name\": ").append(quote(files[i].getName()))
                    .append(", \"browser_download_url\": ").append(quote("https://github.com/" + repo
                            + "/releases/download/" + tag.getName() + "/" + files[i].getName()))
                    .append(", \"size\": ").append(files[i].length())
                    .append(", \"digest\": ").append(quote("sha256:" + sha256(files[i]))).append('}');
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Tags in version order: the numbers in them compared one by one, then the names. */
    static int compare(String a, String b) {
        String[] x = a.replaceAll("[^0-9]+", " ").trim().split(" ");
        String[] y = b.replaceAll("[^0-9]+", " ").trim().split(" ");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (x[i].isEmpty() || y[i].isEmpty()) break;
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) return c;
        }
        return x.length != y.length ? Integer.compare(x.length, y.length) : a.compareTo(b);
    }

    private static String sha256(File f) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20) q.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }
}
