/*
 * Test helper: a second player that speaks the protocol over a socket, as a client of the
 * stand-in server.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class TestPlayer implements AutoCloseable {
    /**
     * Every text field of the protocol is GBK, as at the server.
     */
    static final Charset GBK = Charset.forName("GBK");
    /**
     * These mirror the server's packet types.
     */
    static final int MATCH_REPLY = 0x83000010, READY = 0x03000013, STATUS = 0x83000014, CHAT = 0x83000020;

    final String name;
    private final Socket socket;
    private final OutputStream out;
    /**
     * Filled by the reader thread and drained by expect.
     */
    private final BlockingQueue<ByteBuffer> packets = new LinkedBlockingQueue<>();

    /** Registers the name (password pass1) if it is new, signs in and takes the seat given. */
    TestPlayer(String name) throws IOException {
        this.name = name;
        register(name);
        socket = new Socket("127.0.0.1", Emulator.server.port());
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // A frame is a type int, then the body length, then the body.
                    int type = in.readInt();
                    // The buffer is 8 plus the body length with the type at 0; the length int is
                    // not copied, so bytes 4 to 7 stay zero.
                    ByteBuffer p = ByteBuffer.allocate(8 + in.readInt()).putInt(0, type);
                    in.readFully(p.array(), 8, p.capacity() - 8);
                    packets.add(p);
                }
            } catch (IOException e) {
                packets.add(ByteBuffer.allocate(8)); // closed: a packet of type 0
            }
        });
        // Daemon, so a reader blocked on the socket never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The order matters: the server reads the name at 20 and password at 60 from the
        // credentials packet, then on the enter packet (type 20) checks them and seats the player,
        // answering with the match reply awaited here.
        send(0x03000001, 82);
        send(0x03000002, 92, p -> text(text(p, 20, name), 60, "pass1"));
        send(20, 24);
        expect(MATCH_REPLY);
    }

    /** Registers the account by hand at the stand-in server unless it is there. */
    static void register(String name) throws IOException {
        if (Emulator.server.accounts.containsKey(name)) {
            return;
        }
        try (Socket s = new Socket("127.0.0.1", Emulator.server.port())) {
            // 132 bytes with body length 124; the short at 16 stays 0, which selects manual mode
            // at the server, and the zero short at 18 makes the account not male.
            ByteBuffer p = ByteBuffer.allocate(132).putInt(0, 0x03000030).putInt(4, 124);
            text(text(text(p, 20, name), 60, name), 100, "pass1");
            s.getOutputStream().write(p.array());
            // Waiting for the 124-byte reply means the account exists before the socket closes.
            new DataInputStream(s.getInputStream()).readFully(new byte[8 + 116]);
        }
    }

    static ByteBuffer text(ByteBuffer p, int offset, String text) {
        byte[] bytes = text.getBytes(GBK);
        p.position(offset);
        p.put(bytes);
        // Position goes back to 0 so calls can chain and later absolute puts are unaffected; the
        // bytes are written without truncation.
        p.position(0);
        return p;
    }

    static String text(ByteBuffer p, int offset, int length) {
        int end = offset;
        // Stops at the first zero byte or after length bytes, reading the backing array directly.
        while (end < offset + length && p.get(end) != 0) {
            end++;
        }
        return new String(p.array(), offset, end - offset, GBK);
    }

    interface Fill {
        void fill(ByteBuffer p);
    }

    void send(int type, int size) throws IOException {
        send(type, size, p -> { });
    }

    void send(int type, int size, Fill fill) throws IOException {
        // The int at 4 is the size less 8, as the server's packet builds it; fill writes at
        // absolute offsets.
        ByteBuffer p = ByteBuffer.allocate(size).putInt(0, type).putInt(4, size - 8);
        fill.fill(p);
        out.write(p.array());
        out.flush();
    }

    /** The next packet of this type; those before it are passed over. */
    ByteBuffer expect(int type) {
        try {
            // One 10-second deadline covers all polls; packets of other types taken from the queue
            // are dropped for good.
            long end = System.currentTimeMillis() + 10000;
            for (ByteBuffer p; (p = packets.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
                if (p.getInt(0) == type) {
                    return p;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Always fails, naming the missing type in hex; the return below is never reached.
        assertNotNull(name + " got no packet " + Integer.toHexString(type), null);
        return null;
    }

    public void close() throws IOException {
        // Closing makes the reader thread's read fail, and the server ends the session; in battle
        // it keeps the seat for a return.
        socket.close();
    }
}
