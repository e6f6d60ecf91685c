/*
 * Stand-in for the game server, which is not part of this project: a plain Java SE server on one
 * loopback TCP port that answers the client's protocol (see PROTOCOL.md beside the project) with
 * real work on what the clients send. Accounts live as long as the server runs.
 *
 * Run: java stubs/GameServer.java [port]   (port 5000 when none is given); lines typed on its
 * console send news flashes and notices (see main).
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements Runnable {
    static final Charset GBK = Charset.forName("GBK");
    static final int REPLY = 0x80000000;
    static final int HELLO = 0x03000001, HELLO_REPLY = 0x80000014;
    static final int CREDENTIALS = 0x03000002, CREDENTIALS_REPLY = 0x83000001;
    static final int ENTER = 20, ENTER_REPLY = 0x83000002;
    static final int MATCH = 0x03000010, JOIN = 0x83000011, LEAVE = 0x83000012;
    static final int READY = 0x03000013, STATUS = 0x83000014;
    static final int CHAT = 0x83000020, CHAT_SETTING = 0x03000015;
    static final int NEWS_QUERY = 0x03001007, NEWS = 0x83001007;
    static final int HEARTBEAT = 0x110;
    static final int REGISTER = 0x03000030;
    static final int GAME_INFO = 0x80000280;
    static final int LAYOUT = 172039, RESET = 172041, RESET_DONE = 172035, ROUND_START = 172033;
    static final int VOLLEY = 172048, RESULTS = 172036, SUNK = 172037, GAME_OVER = 172049;
    static final int DROPPED = 172052, QUIT = 172053, QUIT_EVENT = 172054, FORCED_QUIT = 515;
    static final int PLAYER_LEFT = 553, PLAYER_BACK = 554, SPECTATORS = 172071, NOTICE = 172066;
    static final int BOARD_HITS = 172050;
    /** Lengths of the ten ships by index. */
    static final int[] SHIP_LENGTHS = { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };

    /** A registered player and the results it has had while the server runs. */
    public static final class Account {
        public final String name;
        public final String nickname;
        public final String password;
        public final boolean male;
        final int id;
        int score, wins, losses, draws;

        Account(String name, String nickname, String password, boolean male, int id) {
            this.name = name;
            this.nickname = nickname;
            this.password = password;
            this.male = male;
            this.id = id;
        }
    }

    /** A table of two seats; the seat is the in-game id. */
    final class Table {
        final int number;
        final Client[] seats = new Client[2];
        Game game;

        Table(int number) {
            this.number = number;
        }

        boolean hasFreeSeat() {
            return seats[0] == null || seats[1] == null;
        }
    }

    /**
     * The battle of a table, worked out from the layouts the two clients send. Each hit is a
     * point of the round; the account's score gains the round's points, and 10 more for a win.
     */
    static final class Game {
        int round = 1;
        /** Per player: ten ships of x, y, length, orientation; null until its layout is in. */
        final int[][][] ships = new int[2][][];
        /** Per player: the cells of its board that were shot at. */
        final boolean[][][] shot = new boolean[2][12][12];
        final int[] points = new int[2], shots = new int[2], hitsTaken = new int[2];
        int firstReady = -1;
        int shooter = -1;
        final int[] quitRequests = new int[2];

        boolean battle() {
            return shooter >= 0;
        }

        /** Whether the cell holds a ship of the player; -1 if not, else the ship's index. */
        int shipAt(int player, int x, int y) {
            for (int i = 0; i < 10; i++) {
                int[] ship = ships[player][i];
                for (int c = 0; c < ship[2]; c++) {
                    if (cellX(ship, c) == x && cellY(ship, c) == y) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /** A ship is sunk when every one of its cells was shot at. */
        boolean sunk(int player, int i) {
            int[] ship = ships[player][i];
            for (int c = 0; c < ship[2]; c++) {
                if (!shot[player][cellX(ship, c)][cellY(ship, c)]) {
                    return false;
                }
            }
            return true;
        }

        boolean fleetGone(int player) {
            for (int i = 0; i < 10; i++) {
                if (!sunk(player, i)) {
                    return false;
                }
            }
            return true;
        }

        /** Orientations 1 and 3 run along x, 0 and 2 along y. */
        static int cellX(int[] ship, int c) {
            return ship[0] + (ship[3] % 2 == 1 ? c : 0);
        }

        static int cellY(int[] ship, int c) {
            return ship[1] + (ship[3] % 2 == 1 ? 0 : c);
        }
    }

    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Account> accounts = new HashMap<>();
    final List<Client> clients = new ArrayList<>();
    final List<Table> tables = new ArrayList<>();
    private int nextAutoName = 100001;
    private String news;
    private int newsId;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Runs the server. On its console, "news TEXT" sends a news flash to everyone, and
     * "notice NAME KIND TEXT" a notice to a player (kind 0 a warning, 1 the end of its game, 2 a
     * new placement).
     */
    public static void main(String[] args) throws IOException {
        GameServer game = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("game server on 127.0.0.1:" + game.port());
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    String[] words = line.split(" ", 4);
                    if (words[0].equals("news") && words.length > 1) {
                        game.news(line.substring(5));
                    } else if (words[0].equals("notice") && words.length == 4) {
                        game.notice(words[1], Integer.parseInt(words[2]), words[3]);
                    }
                }
            } catch (IOException e) {
                // no console
            }
        });
        console.setDaemon(true);
        console.start();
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

    /** Stops the server: no more sign-ins, and every connection ends. */
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Client c : new ArrayList<>(clients)) {
                c.socket.close();
            }
        }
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

    /** A player gone from a game (553) or back in it (554): its name at 8. */
    static ByteBuffer playerNotice(int type, String name) {
        ByteBuffer p = packet(type, 28);
        putText(p, 8, name, 20);
        return p;
    }

    /** A reply with result 0 at 8 and the text at 12. */
    static ByteBuffer failure(int type, String message) {
        byte[] bytes = message.getBytes(GBK);
        ByteBuffer reply = packet(type, 12 + bytes.length);
        putText(reply, 12, message, bytes.length);
        return reply;
    }

    /** Answers 0x03000030: a new account, made up in automatic mode (short 16 = 2). */
    synchronized ByteBuffer register(ByteBuffer request) {
        boolean automatic = request.getShort(16) == 2;
        boolean male = request.getShort(18) != 0;
        String name;
        String nickname;
        String password;
        if (automatic) {
            do {
                name = "u" + nextAutoName++;
            } while (accounts.containsKey(name));
            nickname = name;
            password = randomPassword();
        } else {
            name = text(request, 20, 40).toLowerCase();
            if (name.isEmpty() || accounts.containsKey(name)) {
                return failure(REGISTER | REPLY, "用户名“" + name + "”已经被注册，请换一个用户名。");
            }
            nickname = text(request, 60, 40);
            password = text(request, 100, 32).toLowerCase();
        }
        Account account = new Account(name, nickname, password, male, accounts.size() + 1);
        accounts.put(name, account);
        ByteBuffer reply = packet(REGISTER | REPLY, 124);
        reply.putInt(8, 1);
        putText(reply, 12, account.name, 40);
        putText(reply, 52, account.nickname, 40);
        putText(reply, 92, account.password, 32);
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

    /** How many players are signed in. */
    public synchronized int online() {
        return clients.size();
    }

    /** Sends a news flash to every signed-in player; later sign-ins get it when they ask. */
    public synchronized void news(String text) {
        news = text;
        newsId = Math.max(newsId + 1, (int) (System.currentTimeMillis() / 1000)); // from the clock, so a restart repeats no id
        for (Client c : clients) {
            c.send(newsPacket());
        }
    }

    private ByteBuffer newsPacket() {
        byte[] bytes = news.getBytes(GBK);
        ByteBuffer p = packet(NEWS, 28 + bytes.length);
        p.putInt(20, newsId).putInt(24, bytes.length);
        putText(p, 28, news, bytes.length);
        return p;
    }

    /** Answers the enter request: 1, or 32 with code 8 (no such account) or 32 (wrong password). */
    synchronized void enter(Client c) {
        Account account = accounts.get(c.name);
        int code = 0;
        if (c.name.startsWith("#guest")) {
            account = new Account(c.name, c.name, "", true, 0);
        } else if (account == null) {
            code = 8;
        } else if (!account.password.equals(c.password)) {
            code = 32;
        }
        if (code != 0) {
            ByteBuffer reply = packet(ENTER_REPLY, 28);
            reply.putInt(8, 32).putInt(12, code);
            c.send(reply);
            return;
        }
        for (Client o : new ArrayList<>(clients)) {
            if (o.name.equals(c.name) && o != c) {
                o.end(); // a second sign-in of the account ends its earlier session
            }
        }
        c.account = account;
        clients.add(c);
        Table resumed = null;
        for (Table t : tables) {
            for (Client o : t.seats) {
                if (o != null && o.gone && o.name.equals(c.name)) {
                    resumed = t;
                    c.seat = o.seat;
                }
            }
        }
        String serverName = "海战棋测试服务器";
        byte[] bytes = serverName.getBytes(GBK);
        ByteBuffer reply = packet(ENTER_REPLY, 44 + bytes.length);
        reply.putInt(8, 1).putInt(16, online());
        reply.putShort(24, (short) 44).putShort(26, (short) bytes.length);
        putText(reply, 44, serverName, bytes.length);
        c.send(reply);
        if (resumed != null) {
            resume(c, resumed);
        } else {
            match(c, 1, 0, null);
        }
    }

    /**
     * Seats a player whose connection ended in battle back at its table: the table, status 1
     * (resume) and 3, the game as it stands and the marks on both boards; the other is told (554).
     */
    private void resume(Client c, Table t) {
        t.seats[c.seat] = c;
        c.table = t;
        c.ready = true;
        c.send(tableReply(t, c));
        for (int status : new int[] { 1, 3 }) {
            c.send(packet(STATUS, 16).putInt(12, status));
        }
        c.send(gameInfo(t, c.seat));
        ByteBuffer hits = packet(BOARD_HITS, 16 + 288 * 20);
        for (int id = 0; id < 2; id++) {
            for (int x = 0; x < 12; x++) {
                for (int y = 0; y < 12; y++) {
                    int r = 16 + (id * 144 + x * 12 + y) * 20;
                    boolean shot = t.game.shot[id][x][y];
                    hits.putInt(r, x).putInt(r + 4, y).putInt(r + 16, !shot ? 0 : t.game.shipAt(id, x, y) >= 0 ? 2 : 1);
                }
            }
        }
        c.send(hits);
        Client other = t.seats[1 - c.seat];
        if (other != null) {
            other.send(playerNotice(PLAYER_BACK, c.name));
        }
    }

    /**
     * Seats the player at another table: kind 1 any free seat, 8 a table whose players all have
     * at least the score, 4 the table of the named player. Answers 0x83000010.
     */
    synchronized void match(Client c, int kind, int minimum, String userName) {
        Table target = null;
        int result = 1;
        if (kind == 4) {
            Client other = null;
            for (Client o : clients) {
                if (o.name.equals(userName) && o != c) {
                    other = o;
                }
            }
            if (other == null) {
                result = 53;
            } else if (other.table == null || !other.table.hasFreeSeat()) {
                result = 35;
            } else {
                target = other.table;
            }
        } else {
            for (Table t : tables) {
                if (t != c.table && t.hasFreeSeat() && (kind != 8 || qualifies(t, minimum))) {
                    target = t;
                    break;
                }
            }
            if (target == null && kind == 8) {
                result = 54;
            }
        }
        if (result != 1) {
            ByteBuffer reply = packet(MATCH | REPLY, 28);
            reply.putInt(8, result);
            c.send(reply);
            return;
        }
        leave(c);
        if (target == null) {
            target = new Table(tables.size());
            tables.add(target);
        }
        c.seat = target.seats[0] == null ? 0 : 1;
        c.ready = false;
        c.table = target;
        target.seats[c.seat] = c;
        c.send(tableReply(target, c));
        Client other = target.seats[1 - c.seat];
        if (other != null) {
            ByteBuffer join = packet(JOIN, 12 + 160);
            putRecord(join, 12, c);
            other.send(join);
        }
    }

    private static boolean qualifies(Table t, int minimum) {
        boolean seated = false;
        for (Client o : t.seats) {
            if (o != null) {
                seated = true;
                if (o.account.score < minimum) {
                    return false;
                }
            }
        }
        return seated;
    }

    /** Takes the player from its table; the one left there is told. */
    synchronized void leave(Client c) {
        Table t = c.table;
        if (t == null) {
            return;
        }
        t.seats[c.seat] = null;
        c.table = null;
        c.ready = false;
        Client other = t.seats[1 - c.seat];
        if (other != null && other.gone) {
            tables.remove(t);
        } else if (other != null) {
            ByteBuffer p = packet(LEAVE, 52);
            putText(p, 12, c.name, 40);
            other.send(p);
            other.ready = false;
        } else {
            tables.remove(t);
        }
    }

    private static ByteBuffer tableReply(Table t, Client to) {
        String room = "第" + (t.number + 1) + "桌";
        byte[] roomBytes = room.getBytes(GBK);
        int count = (t.seats[0] != null ? 1 : 0) + (t.seats[1] != null ? 1 : 0);
        ByteBuffer p = packet(MATCH | REPLY, 28 + 160 * count + roomBytes.length);
        p.putInt(8, 1);
        p.putShort(12, (short) (28 + 160 * count)).putShort(14, (short) roomBytes.length);
        p.putShort(16, (short) 2).putShort(18, (short) 28).putShort(20, (short) count);
        p.putShort(22, (short) t.number).putShort(24, (short) to.seat).putShort(26, (short) 0);
        int offset = 28;
        for (Client o : t.seats) {
            if (o != null) {
                putRecord(p, offset, o);
                offset += 160;
            }
        }
        putText(p, offset, room, roomBytes.length);
        return p;
    }

    /** The 160-byte record of a seated player; the first one seated hosts the table. */
    private static void putRecord(ByteBuffer p, int offset, Client c) {
        Account a = c.account;
        putText(p, offset, a.name, 40);
        putText(p, offset + 40, a.nickname, 40);
        putText(p, offset + 80, String.valueOf(a.id), 32);
        p.putInt(offset + 112, a.male ? 0 : 1);
        p.putInt(offset + 116, a.score).putInt(offset + 120, a.wins).putInt(offset + 124, a.losses);
        p.putInt(offset + 128, a.draws).putInt(offset + 132, a.score);
        p.putInt(offset + 140, c.ready ? 1 : 0);
        p.put(offset + 150, (byte) c.seat).put(offset + 153, (byte) 1).put(offset + 154, (byte) c.seat);
        Client first = c.table.seats[0] != null ? c.table.seats[0] : c;
        p.put(offset + 155, (byte) (first == c ? 11 : 0));
    }

    /** Marks the player ready; with both ready the game starts. */
    synchronized void ready(Client c) {
        Table t = c.table;
        if (t == null) {
            return;
        }
        c.ready = true;
        ByteBuffer notice = packet(STATUS - 1, 52);
        putText(notice, 12, c.name, 40);
        both(t, notice);
        if (t.seats[0] != null && t.seats[1] != null && t.seats[0].ready && t.seats[1].ready) {
            t.game = new Game();
            both(t, packet(STATUS, 16).putInt(12, 0));
            both(t, packet(STATUS, 16).putInt(12, 3));
            for (Client o : t.seats) {
                o.send(gameInfo(t, o.seat));
            }
        }
    }

    /**
     * The game info for the player at the seat: both players' records (of the other's fleet only
     * the sunk ships), the round, whose turn it is, and the state.
     */
    static ByteBuffer gameInfo(Table t, int seat) {
        Game g = t.game;
        ByteBuffer p = packet(GAME_INFO, 24 + 2 * 1268 + 52);
        for (int id = 0; id < 2; id++) {
            int record = 24 + id * 1268;
            // ready: the layout is in and the round waits for the other one
            p.put(record + 5, (byte) id).putInt(record + 92, g.ships[id] != null && !g.battle() ? 1 : 0);
            putShips(p, record + 96, g, id, id == seat);
            p.putInt(record + 1216, g.points[id]).putInt(record + 1220, t.seats[id].account.score);
            p.putInt(record + 1224, g.shots[id]).putInt(record + 1228, g.hitsTaken[id]).putInt(record + 1232, g.quitRequests[id]);
        }
        p.putInt(2564, g.round).putInt(2596, Math.max(g.shooter, 0)).putInt(2608, g.battle() ? 3 : 0);
        return p;
    }

    /** Sends the packet to both players of the table. */
    private static void both(Table t, ByteBuffer p) {
        for (Client o : t.seats) {
            if (o != null) {
                o.send(p);
            }
        }
    }

    /** Stores a player's layout (172039) and tells both; with both in, the battle starts. */
    synchronized void layout(Client c, ByteBuffer p) {
        Game g = c.table == null ? null : c.table.game;
        if (g == null || g.battle()) {
            return;
        }
        int[][] ships = new int[10][];
        for (int i = 0; i < 10; i++) {
            int r = 16 + i * 80;
            ships[p.getInt(r + 12)] = new int[] { p.getInt(r), p.getInt(r + 4), p.get(r + 8), p.get(r + 9) };
        }
        g.ships[c.seat] = ships;
        if (g.firstReady < 0) {
            g.firstReady = c.seat;
        }
        both(c.table, packet(LAYOUT, 12).putInt(8, c.seat));
        if (g.ships[1 - c.seat] != null) {
            g.shooter = g.firstReady;
            both(c.table, packet(ROUND_START, 12).putInt(8, g.shooter));
        }
    }

    /** Takes a player's layout back (172041): it places its ships again. */
    synchronized void resetLayout(Client c) {
        Game g = c.table == null ? null : c.table.game;
        if (g == null || g.battle()) {
            return;
        }
        g.ships[c.seat] = null;
        if (g.firstReady == c.seat) {
            g.firstReady = g.ships[1 - c.seat] != null ? 1 - c.seat : -1;
        }
        both(c.table, packet(RESET_DONE, 16).putInt(8, c.seat).putInt(12, 1));
    }

    /**
     * A volley (172048) of the player whose turn it is: each shot hits or misses the target's
     * stored ships; the results always have room for three shots, as the client reads three. The ships it sinks go out first (172037), then the results (172036: target at
     * 8, shooter at 20), and the turn passes to the target; a fleet gone ends the round (172049).
     */
    synchronized void volley(Client c, ByteBuffer p) {
        Table t = c.table;
        Game g = t == null ? null : t.game;
        if (g == null || g.shooter != c.seat) {
            return;
        }
        int target = 1 - c.seat;
        int count = Math.min(p.getInt(16), 3);
        ByteBuffer results = packet(RESULTS, 84 + 20 * 3);
        results.putInt(8, target).putInt(20, c.seat).putInt(24, count);
        List<Integer> sunkBefore = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            if (g.sunk(target, i)) {
                sunkBefore.add(i);
            }
        }
        for (int n = 0; n < count; n++) {
            int x = p.getInt(24 + 16 * n);
            int y = p.getInt(28 + 16 * n);
            boolean hit = false;
            if (x >= 0 && x < 12 && y >= 0 && y < 12) {
                hit = g.shipAt(target, x, y) >= 0 && !g.shot[target][x][y];
                g.shot[target][x][y] = true;
            }
            if (hit) {
                g.points[c.seat]++;
                g.hitsTaken[target]++;
            }
            results.putInt(84 + 20 * n + 8, x).putInt(84 + 20 * n + 12, y).putInt(84 + 20 * n + 16, hit ? 2 : 1);
        }
        g.shots[c.seat] += count;
        for (int i = 0; i < 10; i++) {
            if (g.sunk(target, i) && !sunkBefore.contains(i)) {
                both(t, sunkShip(g, target, i));
            }
        }
        g.shooter = target;
        both(t, results);
        if (g.fleetGone(target)) {
            both(t, gameOver(t, c.seat));
            g.round++;
            g.ships[0] = g.ships[1] = null;
            g.shot[0] = new boolean[12][12];
            g.shot[1] = new boolean[12][12];
            g.points[0] = g.points[1] = g.shots[0] = g.shots[1] = g.hitsTaken[0] = g.hitsTaken[1] = 0;
            g.firstReady = g.shooter = -1;
            g.quitRequests[0] = g.quitRequests[1] = 0;
        }
    }

    private static ByteBuffer sunkShip(Game g, int owner, int i) {
        int[] ship = g.ships[owner][i];
        ByteBuffer p = packet(SUNK, 56);
        p.putInt(8, owner).putInt(12, ship[2]).putInt(16, ship[3]).putInt(20, i);
        for (int c = 0; c < 4; c++) {
            p.putInt(24 + c * 8, c < ship[2] ? Game.cellX(ship, c) : -1);
            p.putInt(28 + c * 8, c < ship[2] ? Game.cellY(ship, c) : -1);
        }
        return p;
    }

    /** The end of a round: its results, and both fleets so the loser sees the winner's ships. */
    private static ByteBuffer gameOver(Table t, int winner) {
        Game g = t.game;
        ByteBuffer p = packet(GAME_OVER, 100 + 2 * 1120);
        p.putInt(8, g.round).putInt(24, winner);
        for (int id = 0; id < 2; id++) {
            Account a = t.seats[id].account;
            a.score += g.points[id] + (id == winner ? 10 : 0);
            if (id == winner) {
                a.wins++;
            } else {
                a.losses++;
            }
            int r = 28 + id * 32;
            p.putInt(r, id).putInt(r + 4, g.points[id]).putInt(r + 8, a.score);
            p.putInt(r + 24, g.hitsTaken[id]).putInt(r + 28, g.shots[id]);
            p.putInt(92 + 4 * id, 10);
            putShips(p, 100 + 1120 * id, g, id, true);
        }
        return p;
    }

    /**
     * Ten 112-byte ship records: x, y, length, orientation, index, and 100 at +108 when sunk. A
     * ship not shown (x and y -1) is one not placed yet, or one of the other's still afloat.
     */
    private static void putShips(ByteBuffer p, int offset, Game g, int player, boolean whole) {
        for (int i = 0; i < 10; i++) {
            int r = offset + i * 112;
            int[] ship = g.ships[player] == null || !(whole || g.sunk(player, i)) ? null : g.ships[player][i];
            p.putInt(r, ship == null ? -1 : ship[0]).putInt(r + 4, ship == null ? -1 : ship[1]);
            p.put(r + 8, (byte) SHIP_LENGTHS[i]).put(r + 9, (byte) (ship == null ? 0 : ship[3])).put(r + 12, (byte) i);
            p.putInt(r + 108, ship != null && g.sunk(player, i) ? 100 : 0);
        }
    }

    /** A client's drop animation is over (172052): it is told whose turn it is. */
    synchronized void dropped(Client c) {
        Game g = c.table == null ? null : c.table.game;
        if (g != null && g.battle()) {
            c.send(packet(DROPPED, 12).putInt(8, g.shooter));
        }
    }

    /** A request to quit (172053) goes to the other player; past three in a round it is refused. */
    synchronized void quitRequest(Client c) {
        Game g = c.table == null ? null : c.table.game;
        Client other = g == null ? null : c.table.seats[1 - c.seat];
        if (other == null) {
            return;
        }
        if (g.quitRequests[c.seat] >= 3) {
            c.send(packet(QUIT_EVENT, 16).putInt(8, c.seat).putInt(12, 2));
            return;
        }
        g.quitRequests[c.seat]++;
        other.send(packet(QUIT_EVENT, 16).putInt(8, c.seat).putInt(12, 1));
    }

    /** The answer (172054: 3 agrees, 4 refuses) goes back to the one that asked; agreed, it leaves. */
    synchronized void quitAnswer(Client c, int answer) {
        Client asker = c.table == null ? null : c.table.seats[1 - c.seat];
        if (asker == null || c.table.game == null || (answer != 3 && answer != 4)) {
            return;
        }
        asker.send(packet(QUIT_EVENT, 16).putInt(8, c.seat).putInt(12, answer));
        if (answer == 3) {
            leaveGame(asker);
        }
    }

    /**
     * The player leaves its game (forced quit 515, an agreed quit, a notice of kind 1): the other
     * player, if still seated, sees it gone (553), and the leaver is seated at another table, also
     * when the other left the game first.
     */
    synchronized void leaveGame(Client c) {
        Table t = c.table;
        if (t == null) {
            return;
        }
        t.game = null;
        Client other = t.seats[1 - c.seat];
        if (other != null) {
            other.send(playerNotice(PLAYER_LEFT, c.name));
        }
        match(c, 1, 0, null);
    }

    /** Sends a notice (172066) to the named player: kind 0 warns, 1 ends its game, 2 restarts its placement. */
    public synchronized void notice(String name, int kind, String text) {
        for (Client c : clients) {
            if (c.name.equals(name) && c.table != null) {
                ByteBuffer p = packet(NOTICE, 260).putInt(252, c.seat).putInt(256, kind);
                putText(p, 8, text, 244);
                c.send(p);
                if (kind == 1) {
                    leaveGame(c);
                } else if (kind == 2 && c.table.game != null && !c.table.game.battle()) {
                    c.table.game.ships[c.seat] = null;
                }
            }
        }
    }

    /** Relays a chat line to the other players at the table that take chat. */
    synchronized void chat(Client c, ByteBuffer p) {
        String line = text(p, p.getShort(16), p.getShort(18));
        if (c.table == null) {
            return;
        }
        byte[] name = c.name.getBytes(GBK);
        byte[] bytes = line.getBytes(GBK);
        ByteBuffer relay = packet(CHAT, 20 + name.length + bytes.length);
        relay.putShort(12, (short) 20).putShort(14, (short) name.length);
        relay.putShort(16, (short) (20 + name.length)).putShort(18, (short) bytes.length);
        putText(relay, 20, c.name, name.length);
        putText(relay, 20 + name.length, line, bytes.length);
        for (Client o : c.table.seats) {
            if (o != null && o != c && o.chat) {
                o.send(relay);
            }
        }
    }

    /** One connected client: reads its packets and answers them. */
    final class Client implements Runnable {
        private final Socket socket;
        private OutputStream out;
        String name = "";
        String password = "";
        Account account;
        Table table;
        int seat;
        boolean ready;
        boolean chat = true;
        boolean allowSpectators = true;
        /** The connection ended in battle; the seat waits for the player's return. */
        boolean gone;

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
            } finally {
                end();
            }
        }

        /**
         * Ends the session, once: it is no longer signed in, its seat is freed (in battle kept for
         * the player's return, the other told) and its socket is closed.
         */
        void end() {
            synchronized (GameServer.this) {
                if (!clients.remove(this)) {
                    return;
                }
                if (table != null && table.game != null && table.game.battle()) {
                    // the table keeps the game for the player's return; the other is told
                    gone = true;
                    Client other = table.seats[1 - seat];
                    if (other != null && !other.gone) {
                        other.send(playerNotice(PLAYER_LEFT, name));
                    } else {
                        tables.remove(table);
                    }
                } else {
                    leave(this);
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }

        void send(ByteBuffer p) {
            synchronized (this) {
                try {
                    out.write(p.array());
                    out.flush();
                } catch (IOException e) {
                    // the reader sees the loss
                }
            }
        }

        private void handle(int type, ByteBuffer p) {
            switch (type) {
                case REGISTER:
                    send(register(p));
                    break;
                case HELLO:
                    send(packet(HELLO_REPLY, 20).putInt(8, 1));
                    break;
                case CREDENTIALS:
                    name = text(p, 20, 40);
                    password = text(p, 60, 32);
                    send(packet(CREDENTIALS_REPLY, 48).putInt(12, Math.abs(name.hashCode())).putInt(36, 1));
                    break;
                case ENTER:
                    enter(this);
                    break;
                case NEWS_QUERY:
                    synchronized (GameServer.this) {
                        if (news != null) {
                            send(newsPacket());
                        }
                    }
                    break;
                case MATCH:
                    if (account != null) {
                        match(this, p.getInt(8) & 0xFFFF, p.getInt(12), text(p, 20, 40));
                    }
                    break;
                case READY:
                    ready(this);
                    break;
                case CHAT:
                    chat(this, p);
                    break;
                case LAYOUT:
                    layout(this, p);
                    break;
                case RESET:
                    resetLayout(this);
                    break;
                case VOLLEY:
                    volley(this, p);
                    break;
                case DROPPED:
                    dropped(this);
                    break;
                case QUIT:
                    quitRequest(this);
                    break;
                case QUIT_EVENT:
                    quitAnswer(this, p.getInt(12));
                    break;
                case FORCED_QUIT:
                    leaveGame(this);
                    break;
                case SPECTATORS:
                    allowSpectators = p.getInt(12) != 0;
                    break;
                case CHAT_SETTING:
                    chat = p.getInt(12) != 0;
                    break;
                case HEARTBEAT:
                    send(packet(HEARTBEAT | REPLY, 16).putInt(12, p.getInt(12)));
                    break;
                default:
                    break;
            }
        }
    }
}
