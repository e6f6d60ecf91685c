/*
 * Stand-in for the game server, which is not part of this project: a plain Java SE server on one
 * loopback TCP port that answers the client's protocol (see PROTOCOL.md beside the project) with
 * real work on what the clients send. Accounts live as long as the server runs.
 *
 * Run: java stubs/GameServer.java [port]   (port 5000 when none is given)
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GameServer implements Runnable {
    static final Charset GBK = Charset.forName("GBK");
    static final int REGISTER = 0x03000030;

    /** A registered player. */
    public static final class Account {
        public final String name;
        public final String nickname;
        public final String password;
        public final boolean male;

        Account(String name, String nickname, String password, boolean male) {
            this.name = name;
            this.nickname = nickname;
            this.password = password;
            this.male = male;
        }
    }

    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Account> accounts = new HashMap<>();
    private int nextAutoName = 100001;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        GameServer game = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("game server on 127.0.0.1:" + game.port());
        game.run();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this, "game server");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(new Client(socket), "client " + socket.getPort());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A packet of the given type and size; the int at 4 is the size less 8. */
    static ByteBuffer packet(int type, int size) {
        ByteBuffer p = ByteBuffer.allocate(size);
        p.putInt(0, type).putInt(4, size - 8);
        return p;
    }

    /** Writes the text in GBK at the offset, cut to the field's length. */
    static void putText(ByteBuffer p, int offset, String text, int length) {
        byte[] bytes = text.getBytes(GBK);
        p.position(offset);
        p.put(bytes, 0, Math.min(bytes.length, length));
        p.position(0);
    }

    /** The GBK text of a zero-padded field. */
    static String text(ByteBuffer p, int offset, int length) {
        int end = offset;
        while (end < Math.min(offset + length, p.limit()) && p.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - offset];
        p.position(offset);
        p.get(bytes);
        p.position(0);
        return new String(bytes, GBK);
    }

    /** Answers 0x03000030: a new account, made up in automatic mode (short 16 = 2). */
    synchronized ByteBuffer register(ByteBuffer request) {
        boolean automatic = request.getShort(16) == 2;
        boolean male = request.getShort(18) != 0;
        Account account;
        if (automatic) {
            String name;
            do {
                name = "u" + nextAutoName++;
            } while (accounts.containsKey(name));
            account = new Account(name, name, randomPassword(), male);
        } else {
            String name = text(request, 20, 40).toLowerCase();
            if (name.isEmpty() || accounts.containsKey(name)) {
                return failure(REGISTER | 0x80000000, "用户名“" + name + "”已经被注册，请换一个用户名。");
            }
            account = new Account(name, text(request, 60, 40), text(request, 100, 32).toLowerCase(), male);
        }
        accounts.put(account.name, account);
        ByteBuffer reply = packet(REGISTER | 0x80000000, 124);
        reply.putInt(8, 1);
        putText(reply, 12, account.name, 40);
        putText(reply, 52, account.nickname, 40);
        putText(reply, 92, account.password, 32);
        return reply;
    }

    /** A reply with result 0 at 8 and the text at 12. */
    static ByteBuffer failure(int type, String message) {
        byte[] bytes = message.getBytes(GBK);
        ByteBuffer reply = packet(type, 12 + bytes.length);
        putText(reply, 12, message, bytes.length);
        return reply;
    }

    private String randomPassword() {
        String letters = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            password.append(letters.charAt(random.nextInt(letters.length())));
        }
        return password.toString();
    }

    /** One connected client: reads its packets and answers them. */
    final class Client implements Runnable {
        private final Socket socket;
        private OutputStream out;

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                while (true) {
                    int type = in.readInt();
                    int length = in.readInt();
                    ByteBuffer p = packet(type, length + 8);
                    in.readFully(p.array(), 8, length);
                    handle(type, p);
                }
            } catch (IOException e) {
                // the client has gone
            }
        }

        void send(ByteBuffer p) throws IOException {
            synchronized (this) {
                out.write(p.array());
                out.flush();
            }
        }

        private void handle(int type, ByteBuffer p) throws IOException {
            switch (type) {
                case REGISTER:
                    send(register(p));
                    break;
                default:
                    break;
            }
        }
    }
}
