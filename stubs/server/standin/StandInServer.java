// Stand-in for the management server that commands the agent (not rebuilt): a small TLS server on
// loopback that speaks the agent's framed protocol and answers each request type with the XML its
// handler reads, built from what the agent sent and from what the operator pushes on standard input.
//
//   java stubs/server/standin/StandInServer.java [port] [poll-ms] [registration-password]
//
// With a registration password, a new device must give it (request 2) before its session.
// Operator lines: login, message <title>|<text>, url <url>, location <lat> <lon>, email <name> <server>,
// exchange <name> <server>, wifi <id> <ssid> <key>, app <pkg> <name> <apk-url>, uninstall <pkg>,
// password <new>, usage <id> <wifiTx> <wifiRx> <cellTx> <cellRx>, reset, wipe [sd],
// settings <name>=<value> ... (the settings that request 5 answers from then on, e.g. passwordPolicy=3
// allowCamera=0 allowLANRC=0), and status <code> [<message>] (the next reply's header status and message,
// e.g. status 35 localhost:8600 moves the agent, status 17 Device blocked refuses it).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Accepts TLS connections on loopback, one thread per connection, and each thread reads framed
 * requests and writes one framed reply per request. The operator thread's push() and the
 * connection threads' answer() share the push queue, the pending status and the settings map; both
 * methods hold this object's lock while they use them.
 */
public final class StandInServer implements Runnable {
    /** The key store that the server presents and the trust store that the agent's host trusts. */
    public static final File KEY_STORE = new File("target/standin/server.p12");
    public static final File TRUST_STORE = new File("target/standin/trust.p12");
    /**
     * One password opens both stores and the private key, since makeStores passes it to keytool as
     * both -storepass and -keypass.
     */
    public static final String STORE_PASSWORD = "standin";

    private final ServerSocket serverSocket;
    private final int pollMillis;
    private final PrintStream log;
    /**
     * Each push is {command word, rest of line}. Pushes are served strictly in order: only the
     * head is ever matched against an incoming request type.
     */
    private final Deque<String[]> pushes = new ArrayDeque<String[]>();
    /** The request types received, in order. */
    public final List<Integer> received = new CopyOnWriteArrayList<Integer>();
    /**
     * Replaced by a fresh random UUID on each request 3 and shared by all connections.
     */
    private String sessionId = "";
    /** What request 5 answers: each setting's element name and value. */
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    /** The status code and message of the next reply's header; null when it is 0 with no message. */
    private String[] status;
    /** The password a new device gives before its session; null when none is asked. */
    public volatile String registrationPassword;

    /**
     * Fills the default settings, makes the certificate stores if they are absent, then binds a
     * TLS server socket with a backlog of 10 on the loopback address only. Port 0 lets the system
     * choose a port, which getPort then reports.
     */
    public StandInServer(int port, int pollMillis, PrintStream log) throws Exception {
        this.pollMillis = pollMillis;
        this.log = log;
        // These defaults are what request 5 answers until an operator settings line overrides
        // them. The map keeps insertion order, so an overridden name keeps its place and a new
        // name goes last.
        for (String setting : ("allowAcc=1 allowLANRC=1 allowCamera=1 showIcon=1 showAppHist=1 showMsgHist=1 passwordPolicy=0"
                + " encryptSD=0 useUserSett=0 enforceMonSett=0 allApps=1 autoMsg=1 notifVib=0 notifSnd=0").split(" ")) {
            putSetting(setting);
        }
        makeStores();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the installed defaults. The server
        // socket does not ask clients for certificates unless it is told to.
        tls.init(kmf.getKeyManagers(), null, null);
        serverSocket = tls.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    /** A self-signed certificate for localhost, made once with the JDK's keytool. */
    public static synchronized void makeStores() throws IOException, InterruptedException {
        // The trust store is the last file the three keytool steps write, so its presence means
        // they all finished in an earlier run.
        if (TRUST_STORE.exists()) {
            return;
        }
        KEY_STORE.getParentFile().mkdirs();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File cert = new File(KEY_STORE.getParentFile(), "server.cer");
        // The key pair is valid for 3650 days and carries SAN entries, so hostname checks pass for
        // both localhost and 127.0.0.1.
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", KEY_STORE.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        // Exports the certificate so that the next step can import it into the trust store the
        // agent's host loads.
        run(keytool, "-exportcert", "-alias", "standin", "-keystore", KEY_STORE.getPath(), "-storepass", STORE_PASSWORD,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", TRUST_STORE.getPath(), "-storepass", STORE_PASSWORD);
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting: a child that fills its output pipe would block, and
        // waitFor would never return. Error output is merged into the same stream.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", command));
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Queues what the operator asks for; the next status poll hands it to the agent. */
    public synchronized void push(String line) {
        // Splits the line into the command word and the rest, e.g. "wifi 1 Home secret" gives
        // {"wifi", "1 Home secret"}. A blank line gives an empty first word and is ignored.
        String[] words = line.trim().split("\\s+", 2);
        if (words[0].length() == 0) {
            return;
        }
        if (words[0].equals("status")) {
            // "status 35 localhost:8600" stores {"35", "localhost:8600"}. A bare "status" stores
            // {"0"}, which answer reads as code 0 with an empty message.
            status = (words.length > 1 ? words[1] : "0").split("\\s+", 2);
            log.println("next status: " + line.trim());
            return;
        }
        pushes.add(new String[] { words[0], words.length > 1 ? words[1] : "" });
        log.println("queued: " + line.trim());
    }

    /**
     * Maps a push word to the request type whose reply carries it; app and uninstall share type 7.
     * An unknown word maps to 9, the status poll, so it is consumed by a poll whose reply has no
     * body.
     */
    private static int commandOf(String push) {
        switch (push) {
        case "login": return 8;
        case "message": return 12;
        case "url": return 11;
        case "location": return 10;
        case "email": return 19;
        case "exchange": return 22;
        case "wifi": return 17;
        case "app": case "uninstall": return 7;
        case "password": return 13;
        case "usage": return 23;
        case "reset": return 18;
        case "wipe": return 14;
        case "settings": return 5;
        default: return 9;
        }
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    @Override
    public void run() {
        // The loop ends when close() closes the socket. The blocking accept then throws, and that
        // exception is not logged because the socket is already closed.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Replies are built one at a time even across these threads, because answer() is
                // synchronized.
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log.println("accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            for (;;) {
                int magic;
                try {
                    // An end of stream right before a frame's first field ends the connection
                    // quietly. An end anywhere else throws and is logged below.
                    magic = in.readUnsignedShort();
                } catch (EOFException e) {
                    return;
                }
                // The header is 14 bytes: magic, version, total length, request type, token
                // length, sequence, and one ignored byte.
                int version = in.readUnsignedShort();
                int length = in.readInt();
                int type = in.readUnsignedShort();
                int tokenLength = in.readUnsignedByte();
                int sequence = in.readUnsignedShort();
                in.readUnsignedByte();
                byte[] token = new byte[tokenLength];
                in.readFully(token);
                // The length counts header, token and body, so a length of 100 with a 10-byte
                // token leaves 76 body bytes.
                byte[] body = new byte[length - 14 - tokenLength];
                in.readFully(body);
                // This is checked only after the whole frame has been read; a mismatch closes the
                // connection without a reply.
                if (magic != 13144 || version != 2) {
                    log.println("not the agent's protocol");
                    return;
                }
                Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body)).getDocumentElement();
                log.println("<- " + type + " [" + new String(token, StandardCharsets.UTF_8) + "] "
                        + new String(body, StandardCharsets.UTF_8));
                received.add(type);
                Reply reply = answer(type, request, new String(token, StandardCharsets.UTF_8));
                byte[] payload = reply.xml.toString().getBytes(StandardCharsets.UTF_8);
                byte[] message = reply.message.getBytes(StandardCharsets.UTF_8);
                // The reply header is 20 bytes: magic, version, total length, the request's
                // sequence echoed back, next request type, wait in ms, status, message length and
                // a zero byte. The message and XML follow, so a 5-byte message with a 30-byte
                // payload gives a length of 55.
                out.writeShort(13144);
                out.writeShort(2);
                out.writeInt(20 + message.length + payload.length);
                out.writeShort(sequence);
                out.writeShort(reply.next);
                out.writeInt(reply.wait);
                out.writeShort(reply.status);
                // The message length takes one byte, so a status message must stay within 255
                // UTF-8 bytes for this field to match what follows.
                out.writeByte(message.length);
                out.writeByte(0);
                out.write(message);
                out.write(payload);
                out.flush();
                log.println("-> status " + reply.status + " " + reply.message + ", next " + reply.next + " in " + reply.wait
                        + " ms: " + reply.xml);
            }
        } catch (Exception e) {
            log.println("connection ended: " + e);
        }
    }

    /**
     * Starts as next 9 (a status poll), wait 0, status 0 and an empty message. answer() chooses
     * next and wait for replies whose next is still 9.
     */
    private static final class Reply {
        final StringBuilder xml = new StringBuilder("<reply>");
        int next = 9;
        int wait;
        int status;
        String message = "";

        /**
         * Appends <name>value</name> with the value escaped but not the name. A null value becomes
         * the text "null".
         */
        Reply add(String name, Object value) {
            xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
            return this;
        }
    }

    /**
     * The ampersand is replaced first so that the entities added after it are not escaped again.
     * Quotes are left as they are, so a value placed in a double-quoted attribute must not contain
     * a double quote.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Searches direct children only and returns the first match's text, or "" when there is none,
     * so a missing password reads as an empty string.
     */
    private static String text(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        return "";
    }

    /**
     * A setting without '=' is stored with an empty value, e.g. "allowCamera" gives allowCamera
     * mapped to "".
     */
    private void putSetting(String setting) {
        String[] pair = setting.split("=", 2);
        settings.put(pair[0], pair.length > 1 ? pair[1] : "");
    }

    /**
     * A pending status takes precedence: its reply has no body and no push is consumed. Otherwise
     * the head push is consumed only when its request type equals this request's type.
     */
    private synchronized Reply answer(int type, Element request, String token) {
        Reply reply = new Reply();
        String[] push = null;
        if (status != null) {
            // The agent reads no reply body under a status other than 0 or 31.
            reply.status = Integer.parseInt(status[0]);
            reply.message = status.length > 1 ? status[1] : "";
            status = null;
            // Type 0 matches no case, so the body stays empty. next stays 9, so the step at the
            // end may still point the agent at a queued push.
            type = 0;
        } else if (!pushes.isEmpty() && commandOf(pushes.peek()[0]) == type) {
            push = pushes.poll();
        }
        // With no push, args is empty, and arg and num then give "" or "0". push() trimmed the
        // line, so the rest never starts with whitespace, and this split yields no empty first
        // word.
        String[] args = push == null ? new String[0] : push[1].split("\\s+");
        long now = System.currentTimeMillis() / 1000L;
        switch (type) {
        case 1:
            // The cuid comes from the device id's hash, so the same id always gets the same cuid:
            // "abc" hashes to 96354, which gives cuid-17862.
            reply.add("connectionState", 1).add("cuid", "cuid-" + Integer.toHexString(text(request, "deviceId").hashCode()))
                    .add("gcmProjId", "");
            // Without a registration password the agent is sent straight to the session request,
            // 3.
            reply.next = registrationPassword == null ? 3 : 2;
            break;
        case 2:
            // equals(null) is false, so with no password set every request 2 is refused with state
            // 3 and sent back to request 2.
            boolean known = text(request, "password").equals(registrationPassword);
            reply.add("connectionState", known ? 1 : 3).add("gcmProjId", "");
            reply.next = known ? 3 : 2;
            break;
        case 3:
            // The alias and userEmail both reuse the request token.
            sessionId = UUID.randomUUID().toString();
            reply.add("connectionState", 1).add("sessionId", sessionId).add("alias", token + " device")
                    .add("lastCallLog", "").add("lastDataUsageId", 0).add("lastBootTotWifiTx", 0).add("lastBootTotWifiRx", 0)
                    .add("lastBootTotCellTx", 0).add("lastBootTotCellRx", 0).add("serverVer", "8.1.800").add("userEmail", token).add("portalURL", "")
                    .add("powerUsr", 0);
            reply.next = 5;
            break;
        case 5:
            // Settings from an operator push are merged into the stored map before the whole map
            // is answered, so they persist for later requests 5.
            for (String setting : args) {
                putSetting(setting);
            }
            reply.xml.append("<settings>");
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                reply.add(setting.getKey(), setting.getValue());
            }
            reply.xml.append("</settings>");
            break;
        case 12:
            // Appending "|" and splitting with limit -1 always yields at least two parts:
            // "Hi|there" gives {"Hi", "there", ""} and "Hi" gives {"Hi", ""}. Text after a second
            // bar is dropped.
            String[] message = push == null ? new String[] { "", "" } : (push[1] + "|").split("\\|", -1);
            // The id is "m" followed by the Unix time in seconds, so replies sent within the same
            // second share an id.
            reply.add("msgId", "m" + now).add("msgTitle", message[0]).add("msgText", message[1]).add("msgTime", now);
            break;
        case 11:
            reply.add("msgId", "u" + now).add("msgUrl", push == null ? "" : push[1]).add("msgTime", now);
            break;
        case 10:
            reply.add("msgId", "l" + now).add("latitude", arg(args, 0)).add("longitude", arg(args, 1)).add("msgTime", now);
            break;
        case 19:
        case 22:
            reply.xml.append("<accountList>");
            if (push != null) {
                reply.xml.append("<account>");
                // Exchange accounts get type exchange and port 443, IMAP ones port 993, and the
                // user email is the request token. With no push, the account list is empty.
                reply.add("name", arg(args, 0)).add("type", type == 22 ? "exchange" : "imap").add("useremail", token);
                reply.xml.append("<incoming>");
                reply.add("server", arg(args, 1)).add("port", type == 22 ? 443 : 993).add("security", "sslRelaxed");
                reply.xml.append("</incoming></account>");
            }
            reply.xml.append("</accountList>");
            break;
        case 17:
            if (push != null) {
                reply.xml.append("<network>");
                // An empty key gives network type 1 and any key gives type 3, e.g. "wifi 1 Home"
                // gives type 1. The SSID and key must be single words, since args are split on
                // whitespace.
                reply.add("id", arg(args, 0)).add("type", arg(args, 2).length() == 0 ? 1 : 3).add("name", arg(args, 1))
                        .add("key", arg(args, 2)).add("hidden", 0);
                reply.xml.append("</network>");
            }
            break;
        case 7:
            if (push != null) {
                boolean install = push[0].equals("app");
                // app takes the name and APK URL from args 1 and 2. uninstall has one argument, so
                // it uses the package as the name and an empty loc.
                reply.xml.append(install ? "<install>" : "<uninstall>").append("<app pkg=\"").append(escape(arg(args, 0)))
                        .append("\" name=\"").append(escape(install ? arg(args, 1) : arg(args, 0))).append("\" loc=\"")
                        .append(escape(arg(args, 2))).append("\"/>").append(install ? "</install>" : "</uninstall>");
            }
            break;
        case 13:
            reply.add("password", push == null ? "" : push[1]);
            break;
        case 23:
            // A missing id becomes 1 and any missing counter becomes 0.
            reply.add("dataUsageId", arg(args, 0).length() == 0 ? 1 : arg(args, 0)).add("wifiTx", num(args, 1))
                    .add("wifiRx", num(args, 2)).add("cellTx", num(args, 3)).add("cellRx", num(args, 4));
            break;
        case 14:
            // Only "wipe sd" sets wipeSD; "wipe" alone, or with any other word, gives 0.
            reply.add("wipeSD", push != null && push[1].equals("sd") ? 1 : 0);
            break;
        case 4:
        case 20:
            // next 0 skips the scheduling step below, so these replies name no further request and
            // have wait 0.
            reply.next = 0;
            break;
        default:
            break;
        }
        // Every reply whose next is still 9 is scheduled here; the replies to requests 1, 2 and 3
        // and the replies set to next 0 are not. For example, with login queued, a poll reply gets
        // next 8 and wait 0.
        if (reply.next == 9) {
            // Hand the next push over at once, else poll again later.
            reply.next = pushes.isEmpty() ? 9 : commandOf(pushes.peek()[0]);
            reply.wait = pushes.isEmpty() ? pollMillis : 0;
        }
        reply.xml.append("</reply>");
        return reply;
    }

    private static String arg(String[] args, int i) {
        // A missing position gives an empty string rather than an exception.
        return i < args.length ? args[i] : "";
    }

    private static String num(String[] args, int i) {
        // Like arg, but a missing value reads "0". The text is passed on as given and is never
        // parsed.
        return arg(args, i).length() == 0 ? "0" : arg(args, i);
    }

    public static void main(String[] argv) throws Exception {
        // Defaults are port 8587, a poll of 5000 ms and no registration password.
        int port = argv.length > 0 ? Integer.parseInt(argv[0]) : 8587;
        int poll = argv.length > 1 ? Integer.parseInt(argv[1]) : 5000;
        StandInServer server = new StandInServer(port, poll, System.out);
        // Set before the accept thread starts; the field is volatile, so connection threads also
        // see any later change.
        server.registrationPassword = argv.length > 2 ? argv[2] : null;
        System.out.println("stand-in management server on localhost:" + server.getPort());
        // Accepting runs on its own thread so this thread can read operator lines. End of standard
        // input ends this loop, but the accept thread keeps running.
        new Thread(server).start();
        BufferedReader operator = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = operator.readLine()) != null;) {
            server.push(line);
        }
    }
}
