// Stand-in for the libadb-android library, for running and testing the parent app here.
// One stream on its own TCP connection to stubs/device.js (see AbsAdbConnectionManager). A
// background thread buffers what the device sends; the stream is closed once the device closed
// its side and the buffer is drained, or when close() is called.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class AdbStream implements Closeable {
    private final Socket socket;
    private final AbsAdbConnectionManager manager;
    private byte[] buf = new byte[8192];
    private int len;
    private boolean mDeviceClosed;
    // True once the device closed its side while bytes are still buffered, as of the last
    // available() or read(): set there rather than by the reader thread, so a caller that saw
    // available() == 0 never finds it true before it was told about the last bytes.
    private volatile boolean mPendingClose;
    private boolean mClosed;

    AdbStream(Socket socket, AbsAdbConnectionManager manager) {
        this.socket = socket;
        this.manager = manager;
        Thread t = new Thread(this::pump, "adb-stream-reader");
        t.setDaemon(true);
        t.start();
    }

    private void pump() {
        byte[] b = new byte[8192];
        try {
            InputStream in = socket.getInputStream();
            for (int n; (n = in.read(b)) >= 0; ) {
                synchronized (this) {
                    if (len + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + n));
                    System.arraycopy(b, 0, buf, len, n);
                    len += n;
                    notifyAll();
                }
            }
        } catch (IOException ignored) {
            // reset by the device, or closed here
        }
        synchronized (this) {
            mDeviceClosed = true;
            notifyAll();
        }
        if (isClosed()) release();
    }

    /** Number of buffered bytes that read() hands back without waiting. */
    public synchronized int available() throws IOException {
        if (mClosed) throw new IOException("stream closed");
        mPendingClose = mDeviceClosed && len > 0;
        return len;
    }

    /** Waits for bytes; -1 once the device closed and everything was read. */
    public int read(byte[] b, int off, int n) throws IOException {
        int k;
        synchronized (this) {
            while (len == 0 && !mDeviceClosed && !mClosed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (mClosed) throw new IOException("stream closed");
            if (len == 0) return -1;
            k = Math.min(n, len);
            System.arraycopy(buf, 0, b, off, k);
            System.arraycopy(buf, k, buf, 0, len - k);
            len -= k;
            mPendingClose = mDeviceClosed && len > 0;
        }
        if (isClosed()) release();
        return k;
    }

    public synchronized boolean isClosed() {
        return mClosed || (mDeviceClosed && len == 0);
    }

    /** Writes to the device; closing it ends this side of the connection. */
    public OutputStream openOutputStream() throws IOException {
        if (mClosed) throw new IOException("stream closed");
        OutputStream out = socket.getOutputStream();
        return new OutputStream() {
            @Override public void write(int b) throws IOException { out.write(b); }
            @Override public void write(byte[] b, int off, int n) throws IOException { out.write(b, off, n); }
            @Override public void flush() throws IOException { out.flush(); }
            @Override public void close() throws IOException { socket.shutdownOutput(); }
        };
    }

    @Override
    public void close() {
        synchronized (this) {
            mClosed = true;
            len = 0;
            mPendingClose = false;
            notifyAll();
        }
        release();
    }

    private void release() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        manager.forget(this);
    }
}
