// Stand-in for LorleNo's cloud: the account service (sign-in, devices, usage, remote permits,
// billing answers for an unpaid account, deletion), the update metadata, the web check page, the
// Google sign-in page, tasks sync and signaling. A plain stand-in, not the real service: it keeps
// everything in memory, serves HTTPS/WSS on port 443 of the loopback addresses stubs/hosts gives
// each name, with a certificate it makes at start, and never grants a paid membership.
package com.lorleno.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.JSONObject;

public final class Cloud {
    /** The trust store the app's JVM is given, holding the certificate made here. */
    public static final File TRUST_STORE = new File("target/stubs/truststore.p12");
    public static final String TRUST_PASSWORD = "stand-in";
    static final SecureRandom RANDOM = new SecureRandom();

    public final Accounts accounts;
    public final TaskSync tasks;
    final Signaling signaling;
    private final List<MockWebServer> servers = new ArrayList<>();
    /** The release the update metadata offers, as JSON; null offers none. */
    public volatile String release;

    public Cloud(String release) {
        this.release = release;
        accounts = new Accounts(this);
        tasks = new TaskSync(this);
        signaling = new Signaling(this);
    }

    /** The computer of this program: the host stand-in, registered to an account. */
    public Host host;
    private static Cloud running;

    /** The one cloud of this JVM, with its host, started on first use: the tests share it. */
    public static synchronized Cloud shared() throws Exception {
        if (running == null) {
            running = new Cloud(null);
            running.start();
            running.host = new Host(running, "ada@example.com", "Studio", new File("target/stubs/repositories"), new File("target/stubs/shared"));
            running.host.start(InetAddress.getLoopbackAddress());
        }
        return running;
    }

    /**
     * Options: --release FILE (an update to offer), --account EMAIL and --name NAME (the host's),
     * --git FOLDER (where the host's Git repositories are), --files FOLDER (its shared folder).
     */
    public static void main(String[] arguments) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--account", "ada@example.com", "--name", "Studio"));
        for (int i = 0; i + 1 < arguments.length; i += 2) options.put(arguments[i], arguments[i + 1]);
        Cloud cloud = new Cloud(options.containsKey("--release") ? Files.readString(new File(options.get("--release")).toPath()) : null);
        cloud.start();
        cloud.host = new Host(cloud, options.get("--account"), options.get("--name"),
                options.containsKey("--git") ? new File(options.get("--git")) : null,
                new File(options.getOrDefault("--files", "target/stubs/shared")));
        cloud.host.start(InetAddress.getLoopbackAddress());
        System.out.println("[cloud] serving " + String.join(", ", names().keySet()));
        Thread.currentThread().join();
    }

    /** Each name and its loopback address, from stubs/hosts. */
    static Map<String, String> names() throws Exception {
        Map<String, String> names = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("stubs/hosts").toPath())) {
            String[] parts = line.strip().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#") && !parts[1].equals("localhost")) names.put(parts[1], parts[0]);
        }
        return names;
    }

    public void start() throws Exception {
        Map<String, String> names = names();
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("LorleNo stand-in");
        for (String name : names.keySet()) builder.addSubjectAlternativeName(name);
        HeldCertificate certificate = builder.build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("lorleno-stand-in", certificate.certificate());
        TRUST_STORE.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(TRUST_STORE)) { trust.store(out, TRUST_PASSWORD.toCharArray()); }
        for (Map.Entry<String, String> name : names.entrySet()) {
            MockWebServer web = new MockWebServer();
            web.useHttps(server.sslSocketFactory(), false);
            String host = name.getKey();
            web.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
                @Override public MockResponse dispatch(RecordedRequest request) {
                    try {
                        return route(host, request);
                    } catch (Exception error) {
                        error.printStackTrace();
                        return Http.error(500, "internal");
                    }
                }
            });
            web.start(InetAddress.getByName(name.getValue()), 443);
            servers.add(web);
        }
    }

    public void stop() throws Exception {
        if (host != null) host.stop();
        for (MockWebServer web : servers) web.shutdown();
    }

    private MockResponse route(String host, RecordedRequest request) throws Exception {
        String path = request.getPath() == null ? "" : request.getPath();
        String bare = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        return switch (host) {
            case "api.account-service.example" -> bare.startsWith("/v1/tasks/") && !bare.equals("/v1/tasks/events")
                    ? tasks.handle(request, bare) : accounts.handle(request, bare);
            case "api.service.example" -> bare.equals("/v1/tasks/events") ? tasks.events(request) : Http.error(404, "not_found");
            case "api.updates.example" -> bare.equals("/v1/app-updates")
                    ? Http.data(new JSONObject().put("release", release == null ? JSONObject.NULL : new JSONObject(release)))
                    : Http.error(404, "not_found");
            case "coordination.example" -> bare.equals("/ws") ? signaling.socket() : Http.error(404, "not_found");
            case "api.desk.example" -> bare.equals("/v1/auth/turnstile") ? accounts.turnstilePage() : Http.error(404, "not_found");
            case "accounts.google.com" -> accounts.googlePage(request);
            default -> Http.error(404, "not_found");
        };
    }

    public static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    static void log(String text) {
        System.out.println("[cloud] " + text);
    }
}
