// Stand-in for the libadb-android library, for running and testing the parent app here.
// Written from the parent app's calls only (Adb.kt, ProvisionPairTask.kt). It speaks a small line
// protocol of its own with stubs/device.js, a stand-in child device:
//   pairing port: client "PAIR <code> <certificate, Base64>", device "OK" or "REFUSED".
//   connect port: device "TOKEN <random bytes, Base64>", client "SIGN <SHA256withRSA signature,
//   Base64> <name>", device "OK" or "REFUSED"; then client "SESSION" (kept open as the session)
//   or "OPEN <destination>", after which raw bytes flow both ways until the device closes.
package io.github.muntashirakon.adb;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager implements Closeable {
    private final Object lock = new Object();
    // Sockets still in their handshake and open streams; close() closes them all.
    private final Set<Closeable> open = new HashSet<>();
    private int api;
    private long timeoutMs = 30_000;
    private boolean throwOnUnauthorised = true;
    private Socket session;
    private String host;
    private int port;

    public AbsAdbConnectionManager() {
    }

    public abstract PrivateKey getPrivateKey();
    public abstract Certificate getCertificate();
    public abstract String getDeviceName();

    public void setApi(int api) { this.api = api; }
    public void setThrowOnUnauthorised(boolean b) { throwOnUnauthorised = b; }

    /** Connect and read timeout of each handshake. */
    public void setTimeout(long timeout, TimeUnit unit) {
        timeoutMs = Math.max(1, unit.toMillis(timeout));
    }

    /** Sends the pairing code and this app's certificate; true when the device accepts them. */
    public boolean pair(String host, int port, String pairingCode) throws IOException {
        String cert;
        try {
            cert = Base64.getEncoder().encodeToString(getCertificate().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        try (Socket s = new Socket()) {
            dial(s, host, port);
            writeLine(s, "PAIR " + pairingCode.trim() + " " + cert);
            return "OK".equals(readLine(s));
        }
    }

    /** Proves the key on a session connection; false when the device does not know the key. */
    public boolean connect(String host, int port) throws IOException {
        Socket s = new Socket();
        try {
            dial(s, host, port);
            if (!handshake(s)) {
                s.close();
                if (throwOnUnauthorised) throw new IOException("device refused this key");
                return false;
            }
            writeLine(s, "SESSION");
        } catch (IOException e) {
            s.close();
            throw e;
        }
        synchronized (lock) {
            closeQuietly(session);
            session = s;
            this.host = host;
            this.port = port;
        }
        return true;
    }

    /** Opens a stream on its own connection; needs a successful connect() first. */
    public AdbStream openStream(String destination) throws IOException {
        Socket s = new Socket();
        String h;
        int p;
        synchronized (lock) {
            if (session == null) throw new IOException("not connected");
            h = host;
            p = port;
            open.add(s);
        }
        try {
            dial(s, h, p);
            if (!handshake(s)) throw new IOException("device refused this key");
            writeLine(s, "OPEN " + destination);
            s.setSoTimeout(0);
            synchronized (lock) {
                open.remove(s);
                if (session == null) throw new IOException("connection closed");
                AdbStream stream = new AdbStream(s, this);
                open.add(stream);
                return stream;
            }
        } catch (IOException e) {
            synchronized (lock) { open.remove(s); }
            s.close();
            throw e;
        }
    }

    /** Closes the session and every open stream. */
    @Override
    public void close() {
        List<Closeable> all;
        synchronized (lock) {
            all = new ArrayList<>(open);
            open.clear();
            all.add(session);
            session = null;
        }
        for (Closeable c : all) closeQuietly(c);
    }

    void forget(AdbStream stream) {
        synchronized (lock) { open.remove(stream); }
    }

    private void dial(Socket s, String host, int port) throws IOException {
        int t = (int) Math.min(Integer.MAX_VALUE, timeoutMs);
        s.connect(new InetSocketAddress(host, port), t);
        s.setSoTimeout(t);
        s.setTcpNoDelay(true);
    }

    private boolean handshake(Socket s) throws IOException {
        String t = readLine(s);
        if (t == null || !t.startsWith("TOKEN ")) throw new IOException("unexpected reply: " + t);
        byte[] sig;
        try {
            Signature sign = Signature.getInstance("SHA256withRSA");
            sign.initSign(getPrivateKey());
            sign.update(Base64.getDecoder().decode(t.substring(6)));
            sig = sign.sign();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        writeLine(s, "SIGN " + Base64.getEncoder().encodeToString(sig) + " " + getDeviceName());
        return "OK".equals(readLine(s));
    }

    private static void writeLine(Socket s, String line) throws IOException {
        s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        s.getOutputStream().flush();
    }

    // Byte by byte, so nothing after the line is taken from the socket.
    private static String readLine(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return null;
            if (b.size() > 65536) throw new IOException("reply too long");
            b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8).trim();
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
