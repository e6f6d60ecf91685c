/*
 * Drives the lobby screen of a two-seat networked board game on a MIDP Canvas: it connects and
 * logs in, asks for a table, tracks the seated players and their watchers, and hands control to a
 * BattleshipCanvas when the server reports the game launch. Server replies reach onMessage, which
 * dispatches on the message type to the handle* methods. Those methods update the shared players
 * array, table fields and gameState, and several of them send the next request: handleLoginReply
 * calls sendLogin, handleMatchResult calls sendTableEnter, and handleMatchStart finishes entry. A
 * background EventThread loop (command 2) scrolls the two text lines and steps seat animations
 * every 200 ms while the canvas is shown, and onTick sends heartbeats or forwards ticks to
 * sceneListener. Key releases drive either the lobby button panel or the in-canvas match and
 * settings menus that paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

public final class GameLobbyCanvas extends Canvas implements MenuListener, CommandListener, DialogListener, NetworkListener, Callback {

    // 游戏状态常量
    private static final int GAME_STATE_WAITING = 0; // 等待开始
    /**
     * handleGameNotice sets READY for statuses 0 to 2 while the game launches. handleReadyNotice
     * writes the unnamed value 2 when the player's own ready notice arrives, so gameState can hold
     * 0, 1, 2 or 3.
     */
    private static final int GAME_STATE_READY = 1; // 准备就绪
    /**
     * RUNNING is entered only when gameView.startGame succeeds. While it holds, onTick forwards
     * ticks to sceneListener instead of sending heartbeats, onDialogResult returns to the game
     * view on "No", and the animation loop stops stepping the seat frames.
     */
    private static final int GAME_STATE_RUNNING = 3; // 游戏中

    // 玩家列表
    public PlayerSlot[] players = null;

    // 游戏状态
    public int gameState;
    // 大厅是否挂起（游戏进行中时为 false）
    public boolean suspended;

    // 比赛模式，屏蔽用户名
    public boolean usernamesHidden;
    /**
     * Receives notice codes 1, 5 and 10 (unless restricted is set), ticks while RUNNING, and every
     * message type that onMessage does not handle itself; the lobby calls it only when it is
     * non-null.
     */
    public NetworkListener sceneListener = null;
    /**
     * Assigned from App.network by sendHello right after a successful connect.
     */
    public PlatformUi platformUi = null;

    // 当前用户名
    public String myUserName = null;
    // 服务器名
    public String serverName = null;
    // 房间名
    public String roomName = null;
    // 当前桌号
    public short tableNumber = -1;

    // 桌上用户数
    public int activeRequests;
    /**
     * Set from bit 0 of the table flags word in handleMatchMode and overwritten by
     * handleGameNotice; it becomes the resumeFlag (1 when set) handed to the game, and while it is
     * set the start button is not offered.
     */
    public boolean locked;
    /**
     * Set from bit 1 of the table flags word or by handleGameNotice for resume and watch; while
     * true, onNotice stops forwarding notices to sceneListener and the start button stays hidden.
     */
    public boolean restricted;
    // 桌子类型
    public int roomType;
    // 是否在旁观
    public boolean observing;

    // 启动游戏时收到的包
    public Packet pendingPacket = null;

    /**
     * Top-level container that owns lobbyPanel; it receives every lobby key that handleKeyAction
     * does not consume, and paint draws it over the background each frame.
     */
    public ScreenManager matchSetupScreen = null;

    /**
     * Holds the six bottom menu buttons and the start button. Its Up and Down presses are turned
     * into a focus jump between the start and match buttons in handleMenuAction.
     */
    public ButtonPanel lobbyPanel = null;

    // 主按钮（开始）
    public ImageButton[] mainButtons = null;
    // 菜单按钮数组
    public ImageButton[] menuButtons = null;

    // 头像图片
    public Image logoImage = null;

    /**
     * Cut from resource image 8 into one column of two 40x20 cells. The start button uses cell 1
     * for its first and fourth image states and cell 0 for the second.
     */
    public Image[][] buttonIcons = null;
    // 菜单图标数组
    public Image[][] menuIcons = null;

    // 上次心跳时间
    private long lastHeartbeat;
    /**
     * Built on the first heartbeat and reused afterwards; only the timestamp at offset 12 changes
     * between sends.
     */
    private Packet heartbeatPacket = null;
    // 座位偏移
    private int seatOffset;
    // 是否已入座
    public boolean gameStarted;

    /**
     * Created on the first launch notice (status 3) and kept for later games. showUserInfo,
     * handleNewsFlash, handleChatMessage and refreshRoomView use it as a dialog parent or chat
     * target, and refreshRoomView reads it without a null check.
     */
    private BattleshipCanvas gameView = null;
    /**
     * Reused across games; its tableType is roomType plus 4 when the local user is observing.
     */
    private RoomInfo gameParams = null;

    /**
     * Static, so it is shared by all lobby instances; only releaseResources clears it.
     */
    private static Image readyIcon = null;
    private static Image hostIcon = null;
    /**
     * Static. Once it is true, loadResources skips building controls, so the constructor clears it
     * to make each new instance build its own buttons.
     */
    private static boolean layoutBuilt = false;
    /**
     * Static and public. While it is true, loadResources does not read /roomres.png again.
     */
    public static boolean imagesLoaded = false;

    /**
     * Supplies the Display used to switch between the lobby and game views, plus the main screen
     * and the exit call.
     */
    private GLWorld world = null;

    // 匹配方式
    private byte lastMatchMode;
    // 最小积分
    private int matchParam = -1;
    // 指定用户
    private String savedPassword = null;

    // 是否旁观
    private boolean watchOnly;
    /**
     * Set each time the match setup menu opens and cleared by the first confirm that sends a match
     * request, so one opening produces at most one request.
     */
    private boolean setupPending;
    // 确认按钮命令
    private Command okCommand = null;
    // 取消按钮命令
    private Command cancelCommand = null;

    /**
     * Resource image 9, drawn at (53, 49) over the painted background.
     */
    private Image backgroundImage = null;
    /**
     * footerImage (resource 10) and bottomLeftImage (resource 11) are painted only while the
     * animation flag is true.
     */
    private Image footerImage = null;
    private Image bottomLeftImage = null;
    /**
     * seatImageA (resource 1) and seatImageB (resource 0) fill the four Theme.decorPositions and
     * are skipped on frames where blinkState is true.
     */
    private Image seatImageA = null;
    private Image seatImageB = null;

    // 闪烁状态
    private boolean blinkState;
    // 动画帧
    private int animFrame;

    /**
     * Static counts that handleLoginReply reads from offsets 16 and 18. buildServerList reuses
     * gameCount and restores it from the profile when it parses saved data.
     */
    private static int userCount, gameCount;

    // 超时提示是否已显示
    private boolean timeoutShown = false;

    // 在线人数
    private int onlinePlayers;

    /**
     * Strip of two 44x24 frames. paint shows frame 0 on blinkPhase 1 and frame 1 on blinkPhase 2.
     */
    private Image matchBanner = null;
    // 闪烁相位（1或2）
    private byte blinkPhase;
    /**
     * Gates the seat animation: the thread advances animFrame and blinkState only while this is
     * true and gameState is below 3. handleMatchMode clears it on entry and sets it again at the
     * end, unless App.hasFlag(1201, App.flagsB) is true.
     */
    private boolean scrolling;

    /**
     * Resource image 6, drawn at (6, 33).
     */
    private Image titleImage = null;

    // 资源图片数组
    private Image[] resourceImages = null;

    // 资源是否已释放
    private boolean disposed = false;

    /**
     * Buffers reused for the lifetime of the canvas. setTitleText clears and refills them.
     * statusLine is drawn in a 108-px-wide box at the top, and titleText in a 64-px box at
     * Theme.titleY.
     */
    private StringBuffer statusLine = new StringBuffer();
    private StringBuffer titleText = new StringBuffer();
    /**
     * Pixel offsets subtracted from each line's left edge. The animation thread advances them for
     * long text and sets them negative to centre short text.
     */
    private int statusScrollX;
    private int titleScrollX;
    // 动画线程是否运行
    private boolean animating;

    // 匹配设置界面
    private boolean inSetupMode;
    // 游戏设置界面
    private boolean inSoundMenu;

    // 菜单光标位置
    private byte menuCursor;
    // 游戏模式选择 0参与游戏 1旁观游戏
    private byte modeChoice = 0;
    // 匹配方式选择 0随机 1指定最小积分 2指定用户
    private byte matchChoice = 0;
    // 声音与自动举手选项
    private byte soundOption;
    // 输入缓冲区
    private StringBuffer inputBuffer = new StringBuffer();

    /**
     * Paging for the setup menu. pageCount counts pages; currentPage is 1 for the first page, and
     * for later pages it equals the thousands digit stored in menuY for that page's rows.
     */
    private byte pageCount;
    private byte currentPage;
    /**
     * Row count of the open menu: 2 for settings, 7 for match setup, and one less in match mode
     * when usernamesHidden is set.
     */
    private byte menuItemCount;
    /**
     * Y position of each row. Rows pushed to a later page have page*1000 added, so paint and the
     * cursor subtract currentPage*1000 before drawing.
     */
    private int[] menuY;
    /**
     * Recreated each time the input row is chosen. Its OK and cancel commands are handled by
     * commandAction, which returns to this canvas.
     */
    private TextBox numberInput = null;

    /**
     * Text passed to Theme.exitWithMessage when dialog 804 closes with button 30.
     */
    private StringBuffer exitMessage = null;
    /**
     * Set true when reconnect goes through App.midlet.relogin, and false when it reconnects
     * directly.
     */
    public boolean leaving = false;

    /**
     * Clearing both static load flags makes this instance reload the images and rebuild its
     * controls on the first connectToServer. It also creates two reset player slots, and the lobby
     * starts WAITING and suspended.
     */
    public GameLobbyCanvas(GLWorld world) {
        layoutBuilt = false;
        imagesLoaded = false;
        this.world = world;
        blinkPhase = 0;
        players = new PlayerSlot[2];
        int i = 0;
        while (i < players.length) {
            players[i] = new PlayerSlot();
            players[i].reset();
            i++;
        }
        gameState = GAME_STATE_WAITING;

        suspended = true;

        Theme.apply(this, true);
    }

    // ================================命令处理================================
    public final void commandAction(Command cmd, Displayable d) {
        // Serves the TextBox opened from the setup input row. OK copies its text into inputBuffer;
        // for minimum-score matching the text is parsed first, so " 150 " becomes "150" and "abc"
        // becomes "0". Both OK and cancel reopen this canvas with the setup menu.
        App.trackInput(1);
        if (cmd == okCommand) {
            if (d == numberInput) {
                int val = 0;
                if (matchChoice == 1) {
                    try {
                        String str = numberInput.getString().trim();
                        val = Integer.parseInt(str);
                    } catch (Exception e) {
                        val = 0;
                    }
                }
                if (inputBuffer.length() > 0) {
                    inputBuffer.delete(0, inputBuffer.length());
                }
                inputBuffer.append(matchChoice == 1 ? String.valueOf(val) : numberInput.getString());
                // hideNotify clears inSetupMode when the TextBox covers the canvas, so it must be
                // set again here before the canvas is shown or the lobby view would appear instead
                // of the menu.
                inSetupMode = true;
                App.midlet.display.setCurrent(this);
            }
        } else if (cmd == cancelCommand) {
            if (d == numberInput) {
                inSetupMode = true;
                App.midlet.display.setCurrent(this);
            }
        }
    }

    // 按钮获得焦点时显示提示
    public final void onItemStateChanged(Object item, boolean isChecked) {
        // Focus loss is ignored. A button that gains focus puts its hint into the title line
        // through setTitleText target 0.
        if (!isChecked) {
            return;
        }
        if (item instanceof ImageButton) {
            if (item == mainButtons[0]) {// 开始
                setTitleText("“要开始游戏，请按下‘开始’按钮”", 0);
            } else if (item == menuButtons[5]) {// 退出
                setTitleText("“退出游戏”", 0);
            } else if (item == menuButtons[3]) {// 匹配
                setTitleText("“重新匹配用户”", 0);
            } else if (item == menuButtons[2]) {// 设置
                setTitleText("“游戏设置”", 0);
            } else if (item == menuButtons[0]) {// 用户信息
                setTitleText("“用户信息”", 0);
            } else if (item == menuButtons[1]) {// 帮助
                setTitleText("“帮助信息”", 0);
            } else if (item == menuButtons[4]) {// 重连
                setTitleText("“重新连接服务器”", 0);
            }
        }
    }

    // 按钮被点击时触发
    public final void handleMenuAction(Object source, int element) {
        // Element 1002 is dropped before any button handling.
        if (1002 == element) {
            return;
        }
        if (source instanceof ImageButton) {
            if (source == mainButtons[0]) {// 点击开始按钮
                // The start button is hidden only when the start request was actually sent, which
                // enterGame allows only in WAITING.
                if (enterGame()) {
                    setStartButtonEnabled(false);
                }
            } else if (source == menuButtons[5]) {// 点击退出
                // A watcher leaves at once. A seated player gets a yes/no dialog with id 77;
                // onDialogResult disconnects and exits on Yes, and otherwise just shows the lobby
                // again.
                if (observing) {
                    leaveRoom();
                    return;
                }
                new Dialog().ask("提示", "退出,请选择［是］;更换游戏桌,请选择［否］然后选择［匹配］。", this, 77);
            } else if (source == menuButtons[3]) {// 点击匹配
                // layoutMenu(true) opens the match setup menu and layoutMenu(false) opens the
                // sound and auto-ready menu; both are painted inside this canvas.
                layoutMenu(true);
            } else if (source == menuButtons[2]) {// 点击设置
                layoutMenu(false);
            } else if (source == menuButtons[0]) {// 点击用户信息
                showUserInfo(true);
            } else if (source == menuButtons[1]) {// 点击帮助
                Dialog dialog = new Dialog();
                dialog.showWithButton("帮助", "欢迎进入星海游戏手机版－星海海战棋！当您在空座位上落座后，系统将自动为您匹配对手；准备就绪后请选择‘开始’项，人数一旦凑齐将迅速进入游戏。\n\n星海客服电话：\n010-00000000。\n\n星海客服信箱：\nservice@game.example", this,
                        814, "返回", 1);
            } else if (source == menuButtons[4]) {// 点击重连
                // reconnect always returns true, so the start button is always hidden after a
                // reconnect.
                if (reconnect(true)) {
                    setStartButtonEnabled(false);
                }
            }
        }

        if (source == lobbyPanel) {
            App.trackInput(1);
            // Up or Down on the panel moves focus to Match when the start button is enabled, and
            // to Start when it is not.
            if (Widget.KEY_UP == element || Widget.KEY_DOWN == element) {
                if (mainButtons[0].isEnabled()) {
                    menuButtons[3].focus();
                    return;
                }
                mainButtons[0].focus();
            }
        }
    }

    // ================================连接================================
    // 连接服务器并装载大厅资源
    public final boolean connectToServer(boolean autoEnter) {
        // 先装载资源再连接：连接线程收到的消息和节拍都要用到界面控件
        if (loadResources()) {
            // If the connect thread cannot be started, the main screen is shown again. A resource
            // load failure shows an error dialog over the main screen instead. Both paths return
            // false.
            if (startConnectThread(autoEnter)) {
                return true;
            }
            App.midlet.display.setCurrent(App.midlet.getMainScreen());
            return false;
        }
        Dialog errorDialog = new Dialog();
        errorDialog.show("提示", "装载游戏资源出错，请返回重试!", App.midlet.getMainScreen());
        return false;
    }

    // 启动连接线程
    public final boolean startConnectThread(boolean autoEnter) {
        // autoEnter is stored as usernamesHidden. That flag picks match-mode credentials in
        // sendHello and sendLogin and hides names, room and table in the lobby text.
        usernamesHidden = autoEnter;
        App.showStatus("正在连接服务器...");

        // Command 1 makes the thread call onEvent(1, null), which runs sendHello away from the UI
        // thread.
        Thread externalConnThread = new EventThread(this, 1, null);
        if (null == externalConnThread) {
            return false;
        }
        externalConnThread.start();
        return true;
    }

    // 离开游戏
    public final void leaveRoom() {
        // disconnect sets WAITING and drops the connection first; the seats are then cleared and
        // the main screen is shown.
        disconnect();
        resetMatchState();
        App.midlet.display.setCurrent(App.midlet.getMainScreen());
    }

    public final void setStartButtonEnabled(boolean enabled) {
        // Only the visible flag changes. paint draws the blinking start banner only while it is
        // true.
        mainButtons[0].visible = enabled;
        repaint();
    }

    public final void showUserInfo(boolean fromLobby) {
        // Builds the text in this order: server name, then room and table unless usernamesHidden
        // is set, then each seat, then the watcher chains. fromLobby chooses this canvas or the
        // game view as the parent of dialog 814.
        StringBuffer info = new StringBuffer();
        info.append("服务器：").append(serverName);

        if (!usernamesHidden) {
            if (roomName != null) {
                info.append("\n房间：").append(roomName);
            }
            if (tableNumber != -1) {
                // tableNumber is 0-based, so table 0 is shown as 1.
                info.append("\n桌号：").append(tableNumber + 1);
            }
        } else {
            info.append("\n为了保证比赛公平性，系统屏蔽所有参赛用户的用户名信息。");
        }
        info.append("\n\n");
        int seat = 0;
        while (seat < players.length) {
            if (seat != 0) {
                info.append("\n");
            }
            // Seats are numbered only when there are more than four. With two seats, seat 0 gets
            // the self label. getOpponentSeat returns -1 and matches no index, so seat 1 gets the
            // last label.
            if (players.length > 4) {
                info.append(new StringBuffer().append("［").append(seat).append("］号玩家\n").toString());
            } else if (seat == 0) {
                info.append("［本家］\n");
            } else if (seat == getOpponentSeat(-1)) {
                info.append("［上家］\n");
            } else if (seat == getOpponentSeat(1)) {
                info.append("［下家］\n");
            } else {
                info.append("［对家］\n");
            }
            if (players[seat].name != null) {
                info.append(App.describePlayer(players[seat], false));
            } else {
                info.append("无\n");
            }
            seat++;
        }
        // Watchers are listed only outside WAITING and when names are not hidden. While observing,
        // a watcher whose name equals myUserName is marked as self.
        if (!usernamesHidden && gameState != 0) {
            boolean headerShown = false;
            int count = 0;
            int watchedSeat = 0;
            while (watchedSeat < players.length) {
                PlayerSlot watcher = players[watchedSeat].next;
                while (watcher != null) {
                    if (count != 0) {
                        info.append("\n\n");
                    }
                    if (!headerShown) {
                        info.append("旁观用户：\n");
                        headerShown = true;
                    }
                    boolean isSelf = false;
                    if (observing) {
                        isSelf = watcher.name.compareTo(myUserName) == 0;
                    }
                    info.append(App.describePlayer(watcher, isSelf));
                    info.append("旁观：").append(players[watchedSeat].name);
                    watcher = watcher.next;
                    count++;
                }
                watchedSeat++;
                count++;
            }
        }
        info.append(" ");
        Dialog infoDialog = new Dialog();
        if (fromLobby) {
            infoDialog.showWithButton("用户信息", info.toString(), this, 814, "返回", 1);
            return;
        }
        infoDialog.showWithButton("用户信息", info.toString(), this.gameView, 814, "返回", 1);
    }

    // 获取指定方向的座位
    public final static int getOpponentSeat(int targetSeat) {
        // Returns -1 for every argument, so no seat index of 0 or above equals its result.
        return -1;
    }

    // 对话框回调
    public final void onDialogResult(int button, int dialogId) {
        // Every dialog id used by this class arrives here. Cases that return have already switched
        // the screen; breaks and the default fall through to the last line, which shows the lobby
        // canvas.
        App.trackInput(1);
        switch (dialogId) {
            case 1:
                leaveRoom();
                return;
            case 7:
                if (button == Dialog.YES) {
                    leaveRoom();
                    return;
                }
                break;
            case 8:
                // Id 8 comes from the connection-lost and timeout prompts. Yes or OK leaves the
                // world when App.hasFlag(1201, App.flags) is true and otherwise reconnects. No
                // returns to the game view while RUNNING and to the lobby otherwise.
                if (button == Dialog.YES || button == Dialog.OK) {
                    if (!App.hasFlag((short) 1201, App.flags)) {
                        if (reconnect(true)) {// 关闭连接后重新连接
                            return;
                        }
                        break;
                    } else {
                        world.exitGame();
                        return;
                    }
                } else if (button == Dialog.NO) {
                    if (gameState == GAME_STATE_RUNNING) {
                        world.display.setCurrent(this.gameView);
                        return;
                    } else {
                        world.display.setCurrent(this);
                        return;
                    }
                }
                break;
            case 9:
                leaveRoom();
                return;
            case 10:
                {
                    world.display.setCurrent(this);
                    sendTableEnter();
                    return;
                }
            case 77:
                if (button == Dialog.YES) {
                    disconnect();
                    App.midlet.exitGame();
                    return;
                }
                break;
            case 804:
                // For id 804, button 30 shows exitMessage and destroys the MIDlet, and button 31
                // exits through exitGame. No screen change follows either way.
                if (button == 30) {
                    Theme.exitWithMessage(App.midlet, exitMessage.toString());
                    App.midlet.notifyDestroyed();
                    break;
                } else if (button == 31) {
                    App.midlet.exitGame();
                    break;
                }
                break;
            case 814:
                // Info dialogs use id 814. Button 31 returns to the lobby; any other button
                // returns without changing the screen.
                if (button == 31) {
                    App.midlet.display.setCurrent(this);
                    return;
                }
                return;
            case 864:
                {
                    // Id 864 shows a login status line and sends the table request again.
                    App.showStatus("正在登录服务器..");
                    sendTableEnter();
                    return;
                }
            default:
                break;
        }
        App.midlet.display.setCurrent(this);
    }

    // ================================绘制================================
    public final void paint(Graphics g) {
        // Either menu takes over the whole canvas and returns early. The lobby view is painted
        // only when neither flag is set.
        if (inSetupMode || inSoundMenu) {
            App.paintBackground(g);
            g.setColor(0);
            App.drawTitle(g, inSetupMode ? "匹配设置" : "游戏设置");

            if (inSetupMode) {
                if (pageCount > 1) {
                    // Rows on the first page keep raw Y values below 1000, so page 1 is mapped to
                    // 0 for the thousands test, and the mode header is drawn only there. With
                    // 16-px rows, the input row moves to 2035; it is drawn when currentPage is 2,
                    // at 2035 - 2000 = 35.
                    int page = currentPage;
                    if (page == 1) {
                        page = 0;
                        g.drawString("选择游戏模式", 2, menuY[0], 20);
                    }
                    if (menuY[1] / 1000 == page) {
                        App.drawOption(g, "参与游戏", modeChoice == 0, 2, menuY[1] - (menuY[1] > 1000 ? currentPage * 1000 : 0), 0);
                    }
                    // linesDrawn tracks the next row index. The header and the first option use 0
                    // and 1. A spectate row exists only when isSoloAllowed is false, and it would
                    // shift every later index by one.
                    int linesDrawn = 2;
                    if (!isSoloAllowed()) {
                        if (menuY[2] / 1000 == page) {
                            App.drawOption(g, "旁观游戏", modeChoice == 1, 2, menuY[2] - (menuY[2] > 1000 ? currentPage * 1000 : 0), 0);
                        }
                        linesDrawn++;
                    }
                    if (menuY[linesDrawn] / 1000 == page) {
                        g.drawString("选择匹配方式", 2, menuY[linesDrawn] - (menuY[linesDrawn] > 1000 ? currentPage * 1000 : 0), 20);
                    }
                    linesDrawn++;
                    if (menuY[linesDrawn] / 1000 == page) {
                        App.drawOption(g, "随机选择", matchChoice == 0, 2, menuY[linesDrawn] - (menuY[linesDrawn] > 1000 ? currentPage * 1000 : 0), 0);
                    }
                    linesDrawn++;
                    if (menuY[linesDrawn] / 1000 == page) {
                        App.drawOption(g, "指定最小积分", matchChoice == 1, 2, menuY[linesDrawn] - (menuY[linesDrawn] > 1000 ? currentPage * 1000 : 0), 0);
                    }
                    linesDrawn++;
                    if (!usernamesHidden) {
                        if (menuY[linesDrawn] / 1000 == page) {
                            App.drawOption(g, "指定用户", matchChoice == 2, 2, menuY[linesDrawn] - (menuY[linesDrawn] > 1000 ? currentPage * 1000 : 0), 0);
                        }
                    }
                    // The input field always occupies the last row. It is drawn only for
                    // minimum-score or named-user matching (matchChoice 1 or 2).
                    if (matchChoice > 0 && menuY[menuItemCount - 1] / 1000 == page) {
                        String inputText = inputBuffer.length() > 0 ? inputBuffer.toString() : "";
                        App.drawField(g, "", inputText, 2, menuY[menuItemCount - 1] - (menuY[menuItemCount - 1] > 1000 ? currentPage * 1000 : 0));
                    }
                } else {
                    g.drawString("选择游戏模式", 2, menuY[0], 20);
                    App.drawOption(g, "参与游戏", modeChoice == 0, 2, menuY[1], 0);
                    int linesDrawn = 2;
                    if (!isSoloAllowed()) {
                        App.drawOption(g, "旁观游戏", modeChoice == 1, 2, menuY[2], 0);
                        linesDrawn++;
                    }
                    g.drawString("选择匹配方式", 2, menuY[linesDrawn], 20);
                    linesDrawn++;
                    App.drawOption(g, "随机选择", matchChoice == 0, 2, menuY[linesDrawn], 0);
                    linesDrawn++;
                    App.drawOption(g, "指定最小积分", matchChoice == 1, 2, menuY[linesDrawn], 0);
                    linesDrawn++;
                    if (!usernamesHidden) {
                        App.drawOption(g, "指定用户", matchChoice == 2, 2, menuY[linesDrawn], 0);
                    }
                    if (matchChoice > 0) {
                        App.drawField(g, "", inputBuffer.toString(), 2, menuY[menuItemCount - 1]);
                    }
                }
            } else {
                // soundOption packs two options: bit value 1 is sound and 2 is auto ready, so 3
                // means both are on.
                App.drawOption(g, "开启声音", soundOption == 1 || soundOption == 3, 2, menuY[0], 1);
                App.drawOption(g, "自动举手", soundOption == 2 || soundOption == 3, 2, menuY[1], 1);
            }

            // The cursor uses the same page subtraction as the rows. The OK and back buttons sit
            // one row above the 150-px bottom edge.
            App.drawCursor(g, 1, menuY[menuCursor] - (menuY[menuCursor] > 1000 ? currentPage * 1000 : 0), 126, Theme.rowHeight - 1);
            App.drawButton(g, "确定", 2, 150 - Theme.rowHeight - 1, 42, Theme.rowHeight);
            App.drawButton(g, "返回", 84, 150 - Theme.rowHeight - 1, 42, Theme.rowHeight);
            App.drawPageDots(g, pageCount, currentPage);
            return;
        }
        App.paintBackground(g);
        int panelX = 6;
        // The title image goes at (6, 33).
        int panelY = 18 + 15;
        g.drawImage(titleImage, panelX, panelY, 20);

        g.drawImage(backgroundImage, 53, 49, 20);

        g.setColor(16314840);
        g.fillRect(5, 1, 118, 27);
        g.setColor(5392960);
        int borderGap = 0;
        while (borderGap < 3) {
            // Draws two frames because the gap steps by 2. Gap 0 gives 118x27 at (5,1), and gap 2
            // gives 114x23 at (7,3), since the size shrinks by the gap squared.
            g.drawRect(5 + borderGap, 1 + borderGap, 118 - borderGap * borderGap, 27 - borderGap * borderGap);
            borderGap += 2;
        }
        if (matchSetupScreen != null) {
            matchSetupScreen.paint(g);
        }
        int seat;
        // The decorations are skipped whenever blinkState is true, and the animation thread
        // toggles it every 200 ms, so they blink.
        if (!blinkState) {
            g.drawImage(seatImageA, Theme.decorPositions[0][0], Theme.decorPositions[0][1], 20);
            g.drawImage(seatImageA, Theme.decorPositions[1][0], Theme.decorPositions[1][1], 20);
            g.drawImage(seatImageB, Theme.decorPositions[2][0], Theme.decorPositions[2][1], 20);
            g.drawImage(seatImageB, Theme.decorPositions[3][0], Theme.decorPositions[3][1], 20);
        }
        // 画玩家头像，空座位播放动画
        for (seat = 0; seat < players.length; seat++) {
            if (players[seat].name != null) {
                // An occupied seat shows column (frame % 2) of logoImage, with columns as wide as
                // the seat rectangle.
                App.drawClip(Theme.seatRects[seat][0], Theme.seatRects[seat][1], Theme.seatRects[seat][2], Theme.seatRects[seat][3], logoImage, (players[seat].frame % 2) * Theme.seatRects[seat][2], 0, g, true);
            } else {
                // An empty seat cycles through columns 2,3,4,3,2 as animFrame runs 0 to 15. Frames
                // 0–2 use column 2, 3–5 column 3, 6–8 column 4, 9–11 column 3 and 12–15 column 2,
                // a 3.2-second loop at 200 ms per frame.
                App.drawClip(Theme.seatRects[seat][0], Theme.seatRects[seat][1], Theme.seatRects[seat][2], Theme.seatRects[seat][3], logoImage,
                        animFrame < 3 ? 2 * Theme.seatRects[seat][2] : animFrame < 6 ? (3 * Theme.seatRects[seat][2]) : animFrame < 9 ? (4 * Theme.seatRects[seat][2]) : animFrame < 12 ? (3 * Theme.seatRects[seat][2]) : (2 * Theme.seatRects[seat][2]),
                        0, g, true);
            }
            if (players[seat].ready) {
                g.drawImage(readyIcon, Theme.seatRects[seat][0], Theme.seatRects[seat][1], Graphics.TOP | Graphics.LEFT);
            }
            if (players[seat].host) {
                // The host icon sits near the bottom-right of the seat: x + width - 3, y + height
                // - 10.
                g.drawImage(hostIcon, Theme.seatRects[seat][0] + Theme.seatRects[seat][2] - 3, Theme.seatRects[seat][1] + Theme.seatRects[seat][3] - 10, Graphics.TOP | Graphics.LEFT);
            }
        }
        // 开始按钮闪动
        if (blinkPhase > 0 && mainButtons[0].visible) {
            // blinkPhase 1 shows the banner frame at x 0 and phase 2 the frame at x 44. onTick
            // flips the phase while the start button is enabled.
            App.drawClip(64, 25, 44, 24, matchBanner, 44 * (blinkPhase == 1 ? 0 : 1), 0, g, true);
        }
        if (animating) {
            g.drawImage(bottomLeftImage, 1, 105, 20);
            g.drawImage(footerImage, 0, 162, 20);
        }
        g.setColor(255);
        // Each line is clipped to its box, and the clip is then reset to the full 128x150 area.
        // The text starts at the box left minus the scroll offset, so a negative offset pushes
        // short text towards the centre.
        g.setClip(3, Theme.titleY, 64, Theme.fontHeight);
        g.drawString(titleText.toString(), 3 - titleScrollX, Theme.titleY, 20);
        g.setClip(0, 0, 128, 150);
        g.setClip(9, 6, 108, Theme.fontHeight);
        g.drawString(statusLine.toString(), 9 - statusScrollX, 6, 20);
        g.setClip(0, 0, 128, 150);
    }

    // ============ Canvas Input ============

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Keys act on release. keyPressed and pointerReleased do nothing.
     */
    public final void keyReleased(int keyCode) {
        handleKeyAction(keyCode);
    }

    public final void keyPressed(int keyCode) {
    }

    // 按键处理
    private final void handleKeyAction(int keyCode) {
        // In the lobby, code -23 is ignored and Left or Right are swallowed while the start button
        // is enabled. Otherwise Left jumps to the last menu button and Right to the first, when
        // those are enabled. Any other key goes to matchSetupScreen.
        if (!inSetupMode && !inSoundMenu) {
            if (keyCode == -23) {
                return;
            }
            // 左右键在菜单两端之间循环切换焦点
            if (Widget.KEY_LEFT != keyCode && Widget.KEY_RIGHT != keyCode || !mainButtons[0].isEnabled()) {
                if (Widget.KEY_LEFT == keyCode && menuButtons[0].isEnabled()) {
                    menuButtons[5].focus();
                    return;
                }
                if (Widget.KEY_RIGHT == keyCode && menuButtons[5].isEnabled()) {
                    menuButtons[0].focus();
                    return;
                }
                matchSetupScreen.handleKey(keyCode);
                return;
            }
            return;
        }
        // Inside a menu, -22 closes without saving, -21 confirms, -20 or 5 changes the row under
        // the cursor, and Down/8 and Up/2 move. Every key repaints at once.
        switch (keyCode) {
            case -22:// 返回
                inSetupMode = false;
                inSoundMenu = false;
                break;
            case -21:// 确定
                if (inSetupMode) {
                    inSetupMode = false;

                    // isSoloAllowed returns true, so watchOnly is false here whatever modeChoice
                    // holds.
                    if (!isSoloAllowed()) {
                        watchOnly = modeChoice == 1;
                    } else {
                        watchOnly = false;
                    }
                    lastMatchMode = matchChoice;
                    matchParam = 0;
                    // Minimum-score text that fails to parse gives 0. For the other match types,
                    // the buffer is kept as savedPassword and stored encoded in the profile, even
                    // when random matching leaves an old target in the buffer.
                    if (matchChoice == 1) {
                        try {
                            if (inputBuffer != null) {
                                matchParam = Integer.parseInt(inputBuffer.toString());
                            }
                        } catch (Exception e) {
                            matchParam = 0;
                        }
                    } else {
                        savedPassword = inputBuffer.toString();
                        byte[] passwordBytes = App.encode(savedPassword);
                        if (passwordBytes != null) {
                            App.profile.setMatchTarget(passwordBytes);
                        }
                    }
                    // Only the first confirm after the menu opens sends a request. Mode 1 sends
                    // the score, mode 2 the name, and random matching sends rank -1 with no name.
                    if (setupPending) {
                        setupPending = false;
                        setStartButtonEnabled(false);
                        String password = 2 == lastMatchMode ? savedPassword : null;
                        sendMatchRequest(1 == lastMatchMode ? matchParam : -1, password, watchOnly);
                    }
                } else if (inSoundMenu) {
                    inSoundMenu = false;

                    // The sound bit sets Sound.enabled and the auto-ready bit sets
                    // profile.autoReady; the canvas is then made current again.
                    Sound.enabled = soundOption == 1 || soundOption == 3;
                    App.profile.autoReady = soundOption == 2 || soundOption == 3;
                    App.midlet.display.setCurrent(this);
                }
                break;
            case -20:
            case KEY_NUM5:// 选中
                if (inSetupMode) {
                    // Without a spectate row, the rows are 0 mode header, 1 play, 2 match header,
                    // 3 random, 4 minimum score, 5 named user, 6 input. firstMatchRow is the match
                    // header index, so cursor 4 gives matchChoice 4 - 3 = 1.
                    int firstMatchRow;
                    if (!isSoloAllowed()) {
                        firstMatchRow = 3;
                    } else {
                        firstMatchRow = 2;
                    }
                    if (menuCursor < firstMatchRow) {
                        modeChoice = (byte) (menuCursor - 1);
                    } else if (menuCursor < menuItemCount - 1) {
                        matchChoice = (byte) (menuCursor - (firstMatchRow + 1));
                        if (inputBuffer.length() > 0) {
                            inputBuffer.delete(0, inputBuffer.length());
                        }
                        // Choosing a match type preloads the buffer: "0" for minimum score,
                        // otherwise the saved match target or an empty string.
                        if (matchChoice == 1) {
                            inputBuffer.append("0");
                        } else {
                            inputBuffer.append(App.profile.getMatchTarget() != null ? App.profile.getMatchTarget() : "");
                        }
                    } else {
                        // The input row opens a new 20-character TextBox seeded with "0" or the
                        // saved target. The buffer takes the same seed, so a cancelled edit leaves
                        // the seed in place.
                        numberInput = null;
                        if (numberInput == null) {
                            numberInput = new TextBox("", "", 20, TextField.ANY);
                            numberInput.addCommand(okCommand);
                            numberInput.addCommand(cancelCommand);
                            numberInput.setCommandListener(this);
                        }
                        if (inputBuffer.length() > 0) {
                            inputBuffer.delete(0, inputBuffer.length());
                        }
                        if (matchChoice == 1) {
                            numberInput.setString("0");
                        } else if (App.profile.getMatchTarget() != null) {
                            numberInput.setString(App.profile.getMatchTarget());
                        }
                        inputBuffer.append(numberInput.getString());
                        App.midlet.display.setCurrent(numberInput);
                    }
                } else if (menuCursor == 0) {
                    // Cursor 0 flips the sound bit: with auto ready on, 6/2 = 3 and 6/3 = 2;
                    // otherwise 1 - x swaps 0 and 1. Cursor 1 flips the auto-ready bit: 0↔2 and
                    // 1↔3.
                    if (soundOption > 1) {
                        soundOption = (byte) (6 / soundOption);
                    } else {
                        soundOption = (byte) (1 - soundOption);
                    }
                } else if (soundOption == 1) {
                    soundOption = 3;
                } else if (soundOption == 2) {
                    soundOption = 0;
                } else if (soundOption == 0) {
                    soundOption = 2;
                } else if (soundOption == 3) {
                    soundOption = 1;
                }
                break;
            case Widget.KEY_DOWN:
            case KEY_NUM8:// 下
                if (inSetupMode) {
                    // Down skips the match header and wraps to row 1 past the last selectable row;
                    // the input row counts only when matchChoice > 0. With 7 rows and random
                    // matching, going down from 5 gives 6, which equals the limit 6, so the cursor
                    // goes to 1.
                    menuCursor = (byte) (menuCursor + 1);
                    if (!isSoloAllowed()) {
                        if (menuCursor == 3) {
                            menuCursor = 4;
                        }
                    } else if (menuCursor == 2) {
                        menuCursor = 3;
                    }
                    if (menuCursor >= menuItemCount - (matchChoice > 0 ? 0 : 1)) {
                        menuCursor = 1;
                    }
                    // On a paged menu the page follows the cursor. It takes the row's thousands
                    // digit, or page 1 for rows stored with raw values.
                    if (pageCount > 1) {
                        currentPage = (byte) (menuY[menuCursor] / 1000);
                        if (currentPage == 0) {
                            currentPage = (byte) (currentPage + 1);
                        }
                    }
                } else {
                    // The settings menu has two rows, so both directions swap the cursor between 0
                    // and 1.
                    menuCursor = (byte) (1 - menuCursor);
                }
                break;
            case Widget.KEY_UP:
            case KEY_NUM2:// 上
                if (inSetupMode) {
                    // Up skips the match header and wraps from row 1 to the last selectable row.
                    // That is row 5 with 7 rows and random matching, or row 6 when the input row
                    // is active.
                    menuCursor = (byte) (menuCursor - 1);
                    if (!isSoloAllowed() && menuCursor == 3) {
                        menuCursor = 2;
                    } else if (isSoloAllowed() && menuCursor == 2) {
                        menuCursor = 1;
                    }
                    if (menuCursor < 1) {
                        menuCursor = (byte) (menuItemCount - (matchChoice > 0 ? 0 : 1) - 1);
                    }
                    if (pageCount > 1) {
                        currentPage = (byte) (menuY[menuCursor] / 1000);
                        if (currentPage == 0) {
                            currentPage = (byte) (currentPage + 1);
                        }
                    }
                } else {
                    menuCursor = (byte) (1 - menuCursor);
                }
                break;
            default:
                break;
        }
        repaint();
        serviceRepaints();
    }

    // ============ 资源管理 ============

    // 加载大厅资源并创建界面控件
    private final boolean loadResources() {
        // The packed images are read once per reset of the static flag. Any exception during
        // loading makes the method return false.
        if (!imagesLoaded) {
            try {
                resourceImages = App.loadImages(getClass().getResourceAsStream("/roomres.png"));
                backgroundImage = resourceImages[9];
                matchBanner = resourceImages[2];
                titleImage = resourceImages[6];
            } catch (Exception e) {
                return false;
            }
            imagesLoaded = true;
        }
        // initImages reads resourceImages and then drops it, so controls can only be built in the
        // same pass that loaded the images. The constructor clears both flags together for that
        // reason.
        if (!layoutBuilt) {
            if (!initImages()) {
                return false;
            }
            matchSetupScreen = new ScreenManager(this);
            Rect itemBounds = new Rect(0, 0);
            itemBounds.set(0, 27, 128, 123);
            lobbyPanel = new ButtonPanel(itemBounds);
            lobbyPanel.drawBorder = false;
            lobbyPanel.setListener(this);

            // The panel and the screen both treat the device's FIRE key code as their select key.
            lobbyPanel.selectKey = getKeyCode(FIRE);

            lobbyPanel.setAlignment(65536);

            // 底部菜单按钮
            menuButtons = new ImageButton[6];
            // Six buttons, each 128/6 = 21 px wide, sit at y 136 with x = i*21 (0 to 105). Their
            // icons come from menuIcons in the order 3, 4, 2, 1, 5, 0 for buttons 0 to 5.
            int i = 0;
            while (i < menuButtons.length) {
                int iconIdx = i;
                switch (i) {
                    case 0:
                        iconIdx = 3;
                        break;
                    case 1:
                        iconIdx = 4;
                        break;
                    case 3:
                        iconIdx = 1;
                        break;
                    case 4:
                        iconIdx = 5;
                        break;
                    case 5:
                        iconIdx = 0;
                        break;
                    default:
                        break;
                }
                itemBounds.x = i * (128 / menuButtons.length);
                itemBounds.y = 136;
                itemBounds.width = 128 / menuButtons.length;
                itemBounds.height = 14;
                menuButtons[i] = new ImageButton(itemBounds);
                menuButtons[i].setImages(menuIcons[iconIdx][0], menuIcons[iconIdx][1], null, null);
                lobbyPanel.add(menuButtons[i]);
                i++;
            }
            // 开始按钮
            mainButtons = new ImageButton[1];
            i = 0;
            while (i < mainButtons.length) {
                // The start button starts hidden until a table is joined. Its bounds are set after
                // the loop to 40x20 at (66, 27).
                mainButtons[i] = new ImageButton();
                mainButtons[i].setImages(buttonIcons[i][1], buttonIcons[i][0], null, buttonIcons[i][1]);
                mainButtons[i].visible = false;
                lobbyPanel.add(mainButtons[i]);
                i++;
            }
            itemBounds.set(66, 27, 40, 20);
            mainButtons[0].setBounds(itemBounds);
            matchSetupScreen.add(lobbyPanel);
            matchSetupScreen.selectKey = getKeyCode(FIRE);

            setTitleText("星海世界祝您游戏愉快！", 0);
            // Both commands are of type Command.OK. commandAction tells them apart only by object
            // identity.
            okCommand = new Command("确定", Command.OK, 1);
            cancelCommand = new Command("取消", Command.OK, 2);
            layoutBuilt = true;
            return true;
        }
        return true;
    }

    // 从资源图片中取出各个界面图片
    private final boolean initImages() {
        try {
            // Picks images by fixed index and splits the menu sheet into a 6x2 grid. It then nulls
            // the strip and calls gc so that only the extracted images stay referenced. Any
            // exception, such as a null strip, returns false.
            bottomLeftImage = resourceImages[11];
            footerImage = resourceImages[10];
            seatImageA = resourceImages[1];
            seatImageB = resourceImages[0];
            logoImage = resourceImages[4];

            Image iconSheet = resourceImages[7];
            menuIcons = App.splitImage(iconSheet, iconSheet.getWidth() / 6, iconSheet.getHeight() / 2, 6, 2);
            buttonIcons = App.splitImage(resourceImages[8], 40, 20, 1, 2);
            readyIcon = resourceImages[3];
            hostIcon = resourceImages[5];

            for (int i = 0; i < resourceImages.length; i++) {
                resourceImages[i] = null;
            }
            resourceImages = null;
            System.gc();
            Thread.yield();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 是否隐藏"旁观游戏"选项
    private final boolean isSoloAllowed() {
        // Returns true. layoutMenu, paint and handleKeyAction read that as "no spectate row in the
        // setup menu".
        return true;
    }

    // ============ 场景接口 ============

    // 消息通知
    public final void onNotice(int code, String message) {
        // Codes 1, 5 and 10 go to sceneListener unless restricted is set. Any other code shows a
        // dialog with id 1, and its answer leaves the room.
        boolean showDialog = false;
        switch (code) {
            case 1:
                showDialog = false;
                break;
            case 5:
                showDialog = false;
                break;
            case 10:
                showDialog = false;
                break;
            default:
                showDialog = true;
                break;
        }

        if (showDialog) {
            Dialog dialog = new Dialog();
            dialog.alert("退出游戏", message, this, 1);
            return;
        }
        if (!restricted && null != sceneListener) {
            sceneListener.onNotice(code, message);
        }
    }

    // 节拍回调
    public final void onTick(long gameTime) {
        // While RUNNING with a listener, ticks are passed on. Otherwise a heartbeat goes out once
        // gameTime has moved more than 59 s past the last one, followed by a gc when free memory
        // is below 102400 bytes.
        if (gameState == GAME_STATE_RUNNING && null != sceneListener) {
            sceneListener.onTick(gameTime);
        } else {
            // 约每59秒发送一次心跳包
            if (gameTime - lastHeartbeat > 59000L) {
                lastHeartbeat = gameTime;
                sendHeartbeat();
                if (Runtime.getRuntime().freeMemory() < 102400L) {
                    System.gc();
                }
            }
        }
        // 开始按钮获得焦点时交替闪烁
        if (mainButtons[0].isEnabled()) {
            // blinkPhase alternates 1, 2 on every tick while the start button is enabled, and
            // drops to 0 otherwise.
            blinkPhase = (byte) (blinkPhase == 1 ? 2 : 1);
        } else {
            blinkPhase = 0;
        }
    }

    // 发送心跳包
    final void sendHeartbeat() {
        // The 16-byte packet gets its fixed type and length fields once. Each send writes the low
        // 32 bits of the current time at offset 12.
        if (this.heartbeatPacket == null) {
            this.heartbeatPacket = new Packet(16);
            this.heartbeatPacket.putInt(0, 272);
            this.heartbeatPacket.putInt(4, 8);
        }
        this.heartbeatPacket.putInt(12, (int) System.currentTimeMillis());
        App.network.send(this.heartbeatPacket, -1);
    }

    // 连接丢失回调
    public final void onConnectionLost() {
        // Uses dialog id 8, so Yes or OK reconnects and No returns to the active view.
        Dialog dialog = new Dialog();
        dialog.ask("网络错误", "网络连接错误，您需要重新连接吗?", this, 8);
    }

    // 超时回调
    public final void onTimer(int timerId, long param) {
        // The prompt appears once until handleMatchResult clears timeoutShown. Its wording depends
        // on whether PlatformUi.pendingCount reports queued data.
        if (timeoutShown) {
            return;
        }
        timeoutShown = true;
        if (PlatformUi.pendingCount() > 0) {
            Dialog dialog = new Dialog();
            dialog.ask("提示消息", "您手机网络已阻塞，选择［是］重新连接，选择［否］继续等待。", this, 8);
            return;
        }
        Dialog dialog = new Dialog();
        dialog.ask("提示消息", "您手机与服务器联系超时，选择［是］重新连接，选择［否］继续等待。", this, 8);
    }

    // 线程回调：1 连接服务器，2 动画循环
    public final void onEvent(int command, Object params) {
        // Command 1 runs sendHello on this thread. On failure it shows an error dialog over the
        // main screen.
        if (command == 1) {
            if (!sendHello()) {
                Dialog dialog = new Dialog();
                dialog.show("错误", "无法连接游戏服务器，请返回重试！", App.midlet.getMainScreen());
                return;
            }
        } else if (command == 2) {
            // The loop runs until hideNotify or releaseResources clears animating. Each pass takes
            // about 200 ms plus the repaint.
            while (animating) {
                // 标题滚动
                int totalWidth = Theme.font.stringWidth(titleText.toString());
                // Text wider than 64 px scrolls 6 px per pass and restarts at -64, entering from
                // the right, once the offset reaches its width. Narrower text is centred: a width
                // of 40 gives -(24)/2 = -12, so it is drawn at x 15.
                if (totalWidth > 64) {
                    titleScrollX += 6;
                } else {
                    titleScrollX = -(64 - totalWidth) / 2;
                }
                if (titleText.length() > 0 && titleScrollX >= totalWidth) {
                    titleScrollX = -64;
                }
                // 状态滚动
                totalWidth = Theme.font.stringWidth(statusLine.toString());

                // The status line follows the same rule with a 108-px box: for example, a 60-px
                // string gets -(48)/2 = -24 and starts at x 33.
                if (totalWidth > 108) {
                    statusScrollX += 6;
                } else {
                    statusScrollX = -(108 - totalWidth) / 2;
                }
                if (statusLine.length() > 0 && statusScrollX >= totalWidth) {
                    statusScrollX = -108;
                }
                if (scrolling) {
                    if (gameState < 3) {
                        // animFrame wraps from 15 to 0. Once gameState reaches 3, the loop clears
                        // scrolling and the seats stop animating.
                        animFrame = animFrame + 1 > 15 ? 0 : animFrame + 1;
                        blinkState = !blinkState;
                    } else {
                        scrolling = false;
                    }
                }
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
            }
            return;
        }
    }

    // ============ 网络连接 ============
    // 发送登录包
    public final boolean sendHello() {
        // Needs App.connect to succeed. It registers this canvas as the network's scene listener
        // so replies reach onMessage, then sends an 82-byte hello made of fixed fields plus the
        // profile's user id, level and client id.
        if (!App.connect()) {
            return false;
        }
        this.platformUi = App.network;

        App.network.sceneListener = this;

        Packet packet = new Packet(82);
        packet.putInt(0, 50331649);
        packet.putInt(4, 74);

        packet.putShort(8, (short) 1);
        packet.putShort(10, (short) 256);

        packet.putInt(12, 2030032);
        packet.putInt(16, App.profile.userId);
        packet.putInt(20, App.profile.level);

        packet.putInt(24, App.profile.clientId);
        packet.putInt(28, 10010);
        packet.putShort(32, (short) 936);
        packet.putShort(34, (short) 1201);
        packet.putShort(36, (short) 682);
        packet.putShort(38, (short) 0);
        packet.putShort(40, (short) 0);
        packet.putShort(42, (short) 0);
        packet.putShort(44, (short) 0);
        packet.putShort(46, (short) 0);
        packet.putShort(48, (short) 0);
        packet.putShort(50, (short) 1);
        packet.putShort(52, (short) 64);
        packet.putShort(54, (short) 18);
        packet.putInt(60, 16777992);

        // 比赛模式附带比赛编号
        if (this.usernamesHidden) {
            // In match mode the match number is the first part of the parsed match user name.
            // Unparsable data shows an error over the world's main screen and nothing is sent.
            this.myUserName = App.profile.getMatchUserName();
            String[] userInfo = ServerUtil.parseMatchName(this.myUserName);
            if (userInfo == null) {
                Dialog dialog = new Dialog();
                dialog.show("错误", "比赛数据文件可能损坏，请稍候重试", this.world.getMainScreen());
                return false;
            }
            packet.putShort(64, (short) Integer.parseInt(userInfo[0]));
        }
        packet.putShort(66, (short) 0);
        if (!App.network.send(packet, -1)) {
            return false;
        }
        // The session is started only after the hello was sent, and the lobby returns to WAITING
        // and suspended.
        App.network.startSession();
        gameState = GAME_STATE_WAITING;
        suspended = true;
        return true;
    }

    // 发送用户名和密码进入游戏服务器
    private final boolean sendLogin() {
        // Bit 0 of the gamer type comes from memberFlag. The name goes at offset 20 and the
        // password at offset 60. Match-mode credentials are used first, falling back to the
        // regular ones; with no bytes for either, nothing is sent and false is returned.
        int gamerType = 0 | (App.profile.memberFlag ? 1 : 0);
        Packet packet = new Packet(92);
        packet.putInt(0, 50331650);
        packet.putInt(4, 84);

        packet.putInt(8, 10010);
        packet.putInt(12, gamerType);
        packet.putInt(16, 0);

        byte[] nameBytes = null;
        if (usernamesHidden) {
            nameBytes = App.profile.matchNameBytes;
            myUserName = App.profile.getMatchUserName();
        }
        if (null == nameBytes) {
            nameBytes = App.profile.nameBytes;
            myUserName = App.profile.getUserName();
        }
        if (null == nameBytes) {
            return false;
        }
        packet.putBytes(20, nameBytes, nameBytes.length);

        byte[] passwordBytes = null;

        if (usernamesHidden) {
            passwordBytes = App.profile.matchPasswordBytes;
        }
        if (null == passwordBytes) {
            passwordBytes = App.profile.passwordBytes;
        }
        if (null == passwordBytes) {
            return false;
        }
        packet.putBytes(60, passwordBytes, passwordBytes.length);
        if (!App.network.send(packet, -1)) {
            return false;
        }
        return true;
    }

    // 发送进桌请求
    public final boolean sendTableEnter() {
        // A 24-byte request whose last two ints both carry the server id that handleLoginReply
        // stored in the profile.
        Packet packet = new Packet(24);
        packet.putInt(0, 20);
        packet.putInt(4, 16);

        packet.putShort(8, (short) 1201);
        packet.putShort(10, (short) 682);

        packet.putInt(12, -2130706178);
        packet.putInt(16, App.profile.serverId);
        packet.putInt(20, App.profile.serverId);
        if (!App.network.send(packet, -1)) {
            return false;
        }
        return true;
    }

    // 发送状态查询
    private final boolean sendStatusQuery() {
        // Returns false without sending when App.network is null, as it is on handleMatchStart's
        // failure path.
        Packet packet = new Packet(14);

        packet.putInt(0, 50335751);
        packet.putInt(4, 6);

        packet.putInt(8, 10010);
        packet.putShort(12, (short) 0);

        if (App.network == null) {
            return false;
        }

        if (!App.network.send(packet, -1)) {
            return false;
        }
        return true;
    }

    // 登录服务器响应：跳过列表项，保存服务器列表数据
    private final boolean handleLoginReply(Packet packet) {
        // A zero at offset 8 counts as failure: the connection is closed and dropped, and no login
        // is sent. Otherwise offsets 16 and 18 give the sizes of two lists that start at offset
        // 20.
        int errorCode = packet.readInt(8);
        userCount = packet.readShort(16);
        gameCount = packet.readShort(18);
        if (errorCode == 0) {// 失败
            App.network.close(true);
            App.network = null;
            return false;
        }
        int offset = 20;
        // First list: a 4-byte prefix, then per entry 20 fixed bytes and four length-prefixed
        // fields. Each field is skipped by the length readFieldLength reports, and none of the
        // contents are kept.
        if (userCount > 0) {
            offset += 4;
            int i = 0;
            while (i < userCount) {// 每项20字节后跟四个变长字段
                offset = offset + 20;
                offset = offset + packet.readFieldLength(offset);
                offset = offset + packet.readFieldLength(offset);
                offset = offset + packet.readFieldLength(offset);
                offset = offset + packet.readFieldLength(offset);
                ++i;
            }
        }

        // Second list: a server id, then every remaining byte copied to the profile for
        // buildServerList. The method returns false when those 4 bytes do not fit in the packet.
        if (gameCount > 0) {
            if (!isRangeInPacket(packet, offset, 4)) {
                return false;
            }
            int serverId = packet.readInt(offset);
            offset += 4;
            App.profile.serverId = serverId;
            App.profile.serverCount = gameCount;

            App.profile.serverListData = new byte[packet.getLength() - offset];
            System.arraycopy(packet.data, offset, App.profile.serverListData, 0, packet.getLength() - offset);
        }

        // The login is sent only after both lists were walked; its result is the method's result.
        return sendLogin();
    }

    // ============ 包处理 ============

    // 显示服务器提示
    public static final boolean checkMatchResult(Packet packet, int aType) {
        int errorCode;
        // Shows a server message only when offset 8 holds 0. Type 1 reads a length at 12 and the
        // text from 16; type 2 reads the prefixed string at 12. The result is always true.
        if ((errorCode = packet.readInt(8)) == 0) {
            String message = null;
            int errorLen = packet.readInt(12);
            if (aType == 1) {
                message = packet.readString(16, errorLen);
            } else if (aType == 2) {
                message = packet.readStringAt(12);
            }
            Dialog errorDialog = new Dialog();
            errorDialog.showInfo("服务器提示", message);
        }
        return true;
    }

    // 解析服务器列表，末尾附加一个默认服务器
    public static final ServerEntry[] buildServerList(Packet packet, int offset, boolean fromPacket) {
        // With fromPacket false, the saved server list bytes are copied into a new packet read
        // from offset 0. Each of the gameCount entries reads a 4-byte address, a 4-byte port, a
        // name field copied into hostBytes and an extra field that is skipped.
        if (!fromPacket) {
            packet = new Packet(App.profile.serverListData.length);
            packet.putBytes(0, App.profile.serverListData, App.profile.serverListData.length);
            offset = 0;
            gameCount = App.profile.serverCount;
        }
        ServerEntry[] entries = new ServerEntry[gameCount + 1];
        if (packet != null) {
            for (int i = 0; i < gameCount; i++) {
                entries[i] = new ServerEntry();
                entries[i].host = packet.readAddress(offset);
                offset += 4;
                entries[i].port = packet.readInt(offset);
                offset += 4;
                int nameLen = packet.readFieldLength(offset);
                entries[i].hostBytes = new byte[nameLen];
                packet.readBytes(offset, entries[i].hostBytes, nameLen);
                int next = offset + nameLen;
                int extraLen = packet.readFieldLength(next);
                packet.readStringAt(next);
                offset = next + extraLen;
            }
            // After the parsed entries, the array always ends with one fixed default entry on port
            // 3006, so it holds gameCount + 1 items.
            entries[gameCount] = new ServerEntry();
            entries[gameCount].port = 3006;
            entries[gameCount].host = "203.0.113.75";
            entries[gameCount].hostBytes = App.encode("203.0.113.75");
            return entries;
        }
        return entries;
    }

    // 游戏快讯，同一条只显示一次
    private final boolean handleNewsFlash(Packet packet) {
        // In match mode, news tagged with the user's own match number is skipped. Text shorter
        // than 2 bytes is skipped too. Each news id is shown once: the id is saved to the profile
        // before the dialog, whose parent is the game view when sceneListener is set.
        short matchId = packet.readShort(18);
        if (usernamesHidden && matchId == Integer.parseInt(ServerUtil.parseMatchName(this.myUserName)[0])) {
            return true;
        }
        int newsId = packet.readInt(20);
        int textLen;
        if ((textLen = packet.readInt(24)) < 2) {
            return true;
        }
        String text = packet.readString(28, textLen);
        if (App.profile.lastNewsId != newsId) {
            App.profile.lastNewsId = newsId;
            App.profile.save();
            Dialog dialog = new Dialog();
            dialog.show("游戏快讯", text, null != sceneListener ? gameView : this);
        }
        return true;
    }

    public final boolean onMessage(int msgType, Packet packet) {
        // After releaseResources every message returns false. Otherwise the receive time is stored
        // in PlatformUi.lastReceiveTime, and types not listed below go to sceneListener.
        if (this.disposed) {
            return false;
        }
        PlatformUi.lastReceiveTime = System.currentTimeMillis();
        switch (msgType) {
            case -2147483628:
                {
                    handleLoginReply(packet);
                    break;
                }
            case -2097151999:
                {
                    handleMatchResult(packet);
                    break;
                }
            case -2097151998:
                {
                    handleMatchStart(packet);
                    // The progress dialog is dismissed only after handleMatchStart has run.
                    App.progressDialog.dismiss();
                    break;
                }
            case -2097151984:
                {
                    handleMatchMode(packet);
                    break;
                }
            case -2097151983:
                {
                    handlePlayerJoin(packet);
                    break;
                }
            case -2097151982:
                {
                    handlePlayerLeave(packet);
                    break;
                }
            case -2097151981:
                {
                    handleReadyNotice(packet);
                    break;
                }
            case -2097151980:
                {
                    handleGameNotice(packet);
                    break;
                }
            case -2097151968:
                {
                    handleChatMessage(packet);
                    break;
                }
            case -2097151941:
                handleSoundSettings(packet);
                break;
            case -2097150976:
                // This message type only clears the profile's active flag.
                if (App.profile != null) {
                    App.profile.setActive(false);
                }
                break;
            case -2097147897:
                {
                    handleNewsFlash(packet);
                    break;
                }
            case 50331670:
                {
                    // For both server-message types, the lobby is shown first and the calling
                    // thread sleeps one second before the dialog.
                    App.midlet.display.setCurrent(this);
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                    checkMatchResult(packet, 1);
                    break;
                }
            case 275:
                {
                    App.midlet.display.setCurrent(this);
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                    checkMatchResult(packet, 2);
                    break;
                }
            default:
                if (null != sceneListener) {
                    sceneListener.onMessage(msgType, packet);
                }
                break;
        }
        return true;
    }

    // 游戏服务器登录响应，保存用户标识后进桌
    private final synchronized boolean handleMatchResult(Packet packet) {
        // Clearing timeoutShown lets onTimer prompt again. The user id (offset 12) and client id
        // (offset 36) are filled in only when still 0, and serverFlag is set when offset 40 holds
        // 1.
        this.timeoutShown = false;

        if (0 == App.profile.userId) {
            int userId = packet.readInt(12);
            App.profile.setUserId(userId);
        }

        if (0 == App.profile.clientId) {
            int id = packet.readInt(36);
            App.profile.setClientId(id);
        }

        App.profile.serverFlag = packet.readInt(40) == 1;

        short textOffset = packet.readShort(44);
        short len = packet.readShort(46);

        // The text is read only when its length is positive and its offset lies past the 48-byte
        // header.
        if (len > 0 && textOffset >= 48) {
            packet.readString(textOffset, len);
        }
        return sendTableEnter();
    }

    // 进入游戏服务器的结果
    private final synchronized boolean handleMatchStart(Packet packet) {
        int resultCode = packet.readInt(8);
        int code = packet.readInt(12);

        // Result 1 means entry succeeded. Offset 16 gives the online count, offset 20 a value used
        // for the level, and the server name is read when its offset is past 44.
        if (1 == resultCode) {
            this.onlinePlayers = packet.readInt(16);
            int seatCount = packet.readInt(20);
            short txtAddress = packet.readShort(24);
            short txtSize;

            if ((txtSize = packet.readShort(26)) > 0 && txtAddress >= 44) {
                this.serverName = packet.readString(txtAddress, txtSize);
            }

            setTitleText("正在匹配游戏，如果长时间没有响应，请按下[重连]按钮重新连接。", 0);

            if (!this.usernamesHidden) {
                App.profile.setCounter(0);
            }

            // A value above 5 replaces the level. Otherwise the stored level is incremented, so 3
            // at offset 20 with a saved level of 7 gives 8.
            if (seatCount > 5) {
                App.profile.level = seatCount;
                App.profile.setLevel(seatCount);
            } else {
                App.profile.setLevel(++App.profile.level);
            }

            // hasLoggedIn makes the login count grow only on the first successful entry of each
            // MIDlet run.
            if (!App.midlet.hasLoggedIn) {
                App.profile.setLoginCount(++App.profile.loginCount);
            }
            App.midlet.hasLoggedIn = true;
            App.profile.save();
            App.midlet.display.setCurrent(this);
            // After the lobby is shown, the animation thread starts and toggleBlink sends its
            // request.
            startAnimationThread();
            toggleBlink();
        } else {
            // Result 34 with a non-zero redirect field and non-empty text sends the hello again
            // and returns early, so no status query is sent.
            if (34 == resultCode) {
                short textOffset = packet.readShort(32);
                short textLen = packet.readShort(34);
                short redirect;
                if ((redirect = packet.readShort(36)) != 0) {
                    boolean hasText = false;
                    if (textLen > 0) {
                        packet.readString(textOffset, textLen);
                        hasText = true;
                    }
                    if (hasText) {
                        sendHello();
                        return true;
                    }
                }
            }
            String error;
            // Result 32 looks up the second code in getErrorMessage; other results use
            // PlatformUi.errorMessage. The connection is closed in both cases.
            if ((error = 32 == resultCode ? getErrorMessage(code) : PlatformUi.errorMessage(resultCode)) != null) {
                Dialog dialog = new Dialog();
                dialog.show("错误", error, App.midlet.getMainScreen());
            }

            App.network.close(true);
            App.network = null;
        }
        // On the failure path App.network is already null, so this call returns false without
        // sending.
        sendStatusQuery();
        return true;
    }

    /**
     * Maps the code from offset 12 of a result-32 reply to a message. Unknown codes get a generic
     * retry message.
     */
    private final String getErrorMessage(int errorCode) {
        String errorMsg;
        switch (errorCode) {
            case 2:
                errorMsg = "服务器现在太忙，请稍候再进入。";
                break;

            case 3:
                errorMsg = "您的游戏版本太旧了，请下载新的版本。";
                break;

            case 4:
                errorMsg = "您的软件已经超过免费使用期，请交费后再进入。";
                break;

            case 5:
                errorMsg = "试用版已到期，您需要重新下载缴费版。";
                break;

            case 8:
                errorMsg = "您输入的用户名没有在星海世界注册过，请注册后再进入。";
                break;

            case 9:
                errorMsg = "您使用的是未经星海授权的oem版软件，不能进入，请与你的设备提供商联系。";
                break;

            case 16:
                errorMsg = "已有一个相同名字的在服务器中存在，您不能进入。";
                break;

            case 19:
                errorMsg = "试用过期或者客户端不被认可，请重新安装。请访问wap.game.example";
                break;

            case 32:
                errorMsg = "用户名或密码输入错误，请输入正确的用户名和密码。";
                break;

            case 64:
                errorMsg = "服务器人满，请稍候再进入。";
                break;

            case 0x1002:
                errorMsg = "您的游戏版本太高了服务器不支持。";
                break;

            default:
                errorMsg = "登录游戏服务器出错，请稍候再试。";
                break;
        }

        return errorMsg;
    }

    // 匹配结果：失败时提示，成功时读取桌上所有用户
    private final synchronized boolean handleMatchMode(Packet packet) {
        String errorText;
        // Seat animation stops while the table is parsed, unless the flag check says otherwise.
        // Any result other than 1 shows a matching error, clears the table number, hides the start
        // button and returns false.
        if (!App.hasFlag((short) 1201, App.flagsB)) {
            this.scrolling = false;
        }
        int param = packet.readInt(8);
        if (param != 1) {
            switch (param) {
                case 35:
                    errorText = "游戏服务器所有房间人满,请稍候再试。";
                    break;
                case 36:
                    errorText = "正在进行座位匹配，不接受新的匹配请求，请稍候再试。";
                    break;
                case 48:
                    errorText = "您正在玩游戏，不能改变游戏位置。";
                    break;
                case 49:
                    errorText = "您正在旁观游戏，不能改变游戏位置。";
                    break;
                case 53:
                    errorText = "没有找到您要匹配的用户，可能用户不存在。";
                    break;
                case 54:
                    errorText = "没有找到满足您指定分数的游戏，请改变匹配条件再试。";
                    break;
                default:
                    errorText = "匹配游戏时没有找到合适游戏位置，请稍候再匹配游戏。";
                    break;
            }

            this.tableNumber = -1;
            setStartButtonEnabled(false);
            Dialog dialog = new Dialog();
            dialog.show("错误", errorText, this);
            return false;
        }

        // The previous table's fields and seats, including watcher chains, are cleared before the
        // new table is read.
        tableNumber = -1;
        activeRequests = -1;
        roomType = -1;
        locked = false;
        restricted = false;
        observing = false;
        roomName = null;
        resetRoomState();

        short seatCount = packet.readShort(16);
        short infoOffset = packet.readShort(18);
        this.activeRequests = packet.readShort(20);
        this.tableNumber = packet.readShort(22);
        short aTableType = packet.readShort(24);
        this.roomType = aTableType;
        short flags = packet.readShort(26);
        this.locked = (flags & 1) > 0;
        this.restricted = (flags & 2) > 0;

        // The user records must start past the 28-byte header, and the seat count may not exceed
        // the two local slots.
        if (infoOffset < 28 || seatCount > this.players.length) {
            return false;
        }
        // Server seats are rotated by 2 - tableType. Type 1 gives offset 1, so server seat 0
        // becomes 1 and seat 1 becomes 2 % 2 = 0. A negative server seat gives a negative
        // remainder and is rejected.
        this.seatOffset = 2 - aTableType;

        int offset = infoOffset;
        for (int i = 0; i < activeRequests; i++) {
            // Each record needs 156 bytes in range. Record byte 150 holds the server seat, and
            // byte 153 equal to 3 marks a watcher, who is appended at the end of that seat's
            // chain.
            if (!isRangeInPacket(packet, offset, 156)) {
                return false;
            }
            int tableSeatNo = (packet.readByte(offset + 150) + seatOffset) % 2;
            if (tableSeatNo < 0 || tableSeatNo >= this.players.length) {
                return false;
            }
            if (3 == packet.readByte(offset + 153)) {// 旁观用户挂到座位的旁观链表末尾
                PlayerSlot slot = this.players[tableSeatNo];
                PlayerSlot watcher = new PlayerSlot();
                offset = readPlayerInfo(watcher, packet, offset);
                while (null != slot.next) {
                    slot = slot.next;
                }
                slot.next = watcher;
            } else {
                offset = readPlayerInfo(this.players[tableSeatNo], packet, offset);
            }
        }
        // The room name comes from the offset and length pair at 12 and 14, and only when that
        // offset lies past the 28-byte header.
        short nameOffset = packet.readShort(12);
        short nameLen;
        if ((nameLen = packet.readShort(14)) > 0 && nameOffset >= 28) {
            this.roomName = packet.readString(nameOffset, nameLen);
        }

        // gameStarted marks a joined table. refreshRoomView keeps the table after a game only if
        // it is still true.
        this.gameState = GAME_STATE_WAITING;
        this.gameStarted = true;

        setTitleText("“要开始游戏，请按下‘开始’按钮”", 0);
        if (null != this.serverName) {
            // The status line shows the online count, the match title in match mode, the server
            // name, and otherwise room and 1-based table.
            setTitleText(new StringBuffer().append("当前服务器人数：").append(this.onlinePlayers).append("　").append(this.usernamesHidden ? ServerUtil.parseMatchName(this.myUserName)[1] : "").append(" 服务器：").append(this.serverName).append(this.usernamesHidden ? ""
                    : this.roomName != null ? new StringBuffer().append(" 房间:").append(this.roomName).append(" 桌号: ").append(this.tableNumber + 1).toString() : "").toString(), 1);
        }
        // A heartbeat goes out right after joining, and onTick then keeps the 59-second rhythm.
        sendHeartbeat();
        // With auto ready on, the start request is sent at once and the button stays hidden.
        // Otherwise the button is offered and focused only if neither locked nor restricted is
        // set.
        if (App.profile.autoReady) {
            setStartButtonEnabled(false);
            sendStartRequest(true);
        } else {
            setTitleText("“要开始游戏，请按下‘开始’按钮”", 0);
            setStartButtonEnabled(!this.locked && !this.restricted);
            if (this.mainButtons[0].visible) {
                this.mainButtons[0].focus();
            }
        }

        if (!App.hasFlag((short) 1201, App.flagsB)) {
            this.scrolling = true;
        }
        return true;
    }

    /**
     * Also unlinks every watcher chain and hides the start button.
     */
    public final void resetRoomState() {
        for (int i = 0; i < this.players.length; i++) {
            this.players[i].reset();
            this.players[i].next = null;
        }
        setStartButtonEnabled(false);
    }

    // 从包中读取一个用户的信息，返回下一项的偏移
    private final int readPlayerInfo(PlayerSlot slot, Packet packet, int offset) {
        // Reads a 160-byte record: strings of 40, 40 and 32 bytes, six ints at 112–135 (frame,
        // score, wins, losses, draws, rating), the int at 140 into seat, and bytes 154 and 155
        // into code and kind. It returns offset + 160.
        byte[] data = packet.data;
        slot.name = App.readString(data, offset, 40);
        offset += 40;
        slot.alias = App.readString(data, offset, 40);
        offset += 40;
        slot.id = App.readString(data, offset, 32);
        offset += 32;
        slot.frame = packet.readInt(offset);
        offset += 4;
        slot.score = packet.readInt(offset);
        offset += 4;
        slot.wins = packet.readInt(offset);
        offset += 4;
        slot.losses = packet.readInt(offset);
        offset += 4;
        slot.draws = packet.readInt(offset);
        offset += 4;
        slot.rating = packet.readInt(offset);
        offset += 4;
        offset += 4;
        slot.seat = packet.readInt(offset);
        offset += 4;
        offset += 4;
        offset += 6;
        slot.code = packet.readByte(offset++);
        slot.codeCopy = slot.code;
        slot.kind = packet.readByte(offset++);
        offset++;
        offset++;
        offset += 2;

        slot.host = false;
        slot.ready = false;
        // A seat value of 1 or 3 marks the player ready, and kind 11 marks the host; both flags
        // are cleared first, so a record without them leaves them off.
        if (slot.seat == 1 || slot.seat == 3) {// 已准备
            slot.ready = true;
        }
        if (slot.kind == 11) {// 桌主
            slot.host = true;
        }

        return offset;
    }

    // 用户进入：旁观者加入链表，玩家占据座位
    private final synchronized boolean handlePlayerJoin(Packet packet) {
        // The record starts at offset 12, so bytes 162 and 165 are its bytes 150 and 153. Status
        // byte 1 seats the user; any other value appends the user as a watcher at the end of the
        // chain.
        int tableSeat = (packet.readByte(162) + seatOffset) % 2;
        if (tableSeat < 0 || tableSeat >= players.length) {
            return false;
        }
        if (1 != packet.readByte(165)) {
            PlayerSlot playerSlot = new PlayerSlot();
            if (null == playerSlot) {
                return false;
            }
            readPlayerInfo(playerSlot, packet, 12);

            PlayerSlot slot = players[tableSeat];
            while (true) {
                if (null == slot.next) {
                    slot.next = playerSlot;
                    break;
                }
                slot = slot.next;
                if (slot == null) {
                    break;
                }
            }
        } else {
            PlayerSlot currentSlot = players[tableSeat];
            // The slot is reset before reading so nothing from the previous occupant survives.
            // Only this path repaints.
            currentSlot.reset();
            readPlayerInfo(currentSlot, packet, 12);
            repaint();
        }
        // The table user count grows for both seated users and watchers.
        activeRequests++;
        return true;
    }

    // 处理用户离开
    private final synchronized boolean handlePlayerLeave(Packet packet) {
        // The name is the 40-byte field at 12. When it is the local user, room and table are
        // cleared.
        String userName = packet.readString(12, 40);
        if (null == userName) {
            return false;
        }

        boolean isSelf = userName.compareTo(this.myUserName) == 0;
        if (isSelf) {
            this.roomName = null;
            this.tableNumber = -1;
        }

        // A seated player with a matching name clears that seat and ends the search; when it is
        // the local user in seat 0, the whole room is reset. Otherwise the first matching watcher
        // is unlinked. Seats with no player name are not searched.
        for (int seat = 0; seat < this.players.length; seat++) {
            if (null != this.players[seat].name) {
                if (userName.compareTo(this.players[seat].name) == 0) {
                    this.players[seat].reset();
                    repaint();
                    if (0 == seat && isSelf) {
                        resetRoomState();
                        App.network.timeout = 2000L;
                    }
                    break;
                }

                PlayerSlot prev = this.players[seat];
                for (PlayerSlot slot = this.players[seat].next; null != slot; slot = slot.next) {
                    if (userName.compareTo(slot.name) == 0) {
                        prev.next = slot.next;
                        break;
                    }
                    prev = slot;
                }
            }
        }
        // The count drops even when no seat or watcher matched.
        this.activeRequests--;
        return true;
    }

    // 处理准备就绪
    public final synchronized boolean handleReadyNotice(Packet packet) {
        String username;
        // For the local user, a waiting message is shown, the first menu button is selected and
        // gameState becomes 2, after which enterGame sends nothing. The first seat with that name
        // is then marked ready.
        if ((username = packet.readString(12, 40)) != null && username.compareTo(this.myUserName) == 0) {
            setTitleText("等待对方开始游戏......", 0);
            this.lobbyPanel.select(this.menuButtons[0]);
            this.gameState = 2;
        }
        for (int i = 0; i < this.players.length; i++) {
            if (null != this.players[i].name && this.players[i].name.equals(username)) {
                this.players[i].ready = true;
                break;
            }
        }
        repaint();
        return true;
    }

    // 处理游戏启动通知
    public final synchronized boolean handleGameNotice(Packet packet) {
        // Statuses 0 to 2 prepare the launch (normal, resume, watch), 3 opens the game view, 4
        // reports a failed launch, 11 shows chat and 15 raises the connection-lost prompt.
        int gameStatus = packet.readInt(12);

        switch (gameStatus) {
            case 0:
                this.gameState = GAME_STATE_READY;
                this.locked = false;
                this.restricted = false;
                setTitleText("正在启动游戏...", 0);
                break;
            case 1:// 断线续玩
                this.gameState = GAME_STATE_READY;
                this.locked = true;
                this.restricted = true;
                setTitleText("正在断线续玩...", 0);
                break;
            case 2:// 旁观
                this.gameState = GAME_STATE_READY;
                this.restricted = true;
                this.observing = true;
                this.locked = false;
                setTitleText("正在启动旁观...", 0);
                break;
            case 3:// 进入游戏画面
                // Clearing gameStarted makes refreshRoomView reset the table after this game. The
                // launch packet is stored before startGame runs, so it is already set during that
                // call.
                this.gameStarted = false;
                if (this.gameParams == null) {
                    this.gameParams = new RoomInfo();
                }
                this.gameParams.tableType = this.roomType;
                if (this.observing) {
                    this.gameParams.tableType += 4;
                }
                this.gameParams.resumeFlag = this.locked ? 1 : 0;
                if (null == gameView) {
                    gameView = new BattleshipCanvas(world, this);
                }
                this.pendingPacket = packet;
                if (gameView.startGame(this.gameParams)) {
                    this.gameState = GAME_STATE_RUNNING;
                    this.suspended = false;
                    world.display.setCurrent(this.gameView);
                } else {
                    Dialog errorDialog = new Dialog();
                    errorDialog.show("错误", "启动游戏失败。", this);
                }
                setTitleText("如果长时间没有响应，请按下[重连]按钮重新连接。", 0);
                break;
            case 4:
                {
                    setTitleText("如果长时间没有响应，请按下[重连]按钮重新连接。", 0);
                    this.restricted = false;
                    this.locked = false;
                    this.gameState = GAME_STATE_WAITING;
                    Dialog errorDialog = new Dialog();
                    errorDialog.showInfo("提示信息", "启动游戏失败，请按下［匹配］按钮重新匹配游戏。");
                    break;
                }
            case 11:
                if (gameView.chat != null) {
                    gameView.chat.show(true);
                }
                break;
            case 15:
                onConnectionLost();
                break;
            default:
                break;
        }
        // Every status sets a 2-second network timeout and stops the seat animation.
        App.network.timeout = 2000L;
        this.scrolling = false;
        return true;
    }

    // 处理聊天消息
    private final boolean handleChatMessage(Packet packet) {
        // Two offset and length pairs, at 12/14 and 16/18, are each used when the length is
        // positive and the offset is at least 20; the first is followed by a colon. The line is
        // appended only when the game view has a chat, after onChatEvent(1).
        String senderName = "";
        short dataStart = packet.readShort(12);
        short dataLen;

        if ((dataLen = packet.readShort(14)) > 0 && dataStart >= 20) {
            senderName = new StringBuffer().append(packet.readString(dataStart, dataLen)).append(":").toString();
        }

        dataStart = packet.readShort(16);
        if ((dataLen = packet.readShort(18)) > 0 && dataStart >= 20) {
            senderName = new StringBuffer().append(senderName).append(packet.readString(dataStart, dataLen)).toString();
        }

        if (gameView != null && gameView.chat != null) {
            gameView.onChatEvent(1);
            String chatMessage = new StringBuffer().append(senderName).append("\n").toString();
            gameView.chat.append(chatMessage);
        }
        return true;
    }

    // ============ 网络功能 ============

    public final boolean sendSoundSettings(boolean enabled) {
        // A 20-byte packet with 1 at offset 8 and the on/off flag at offset 12.
        Packet packet = new Packet(20);
        packet.putInt(0, 50331669);
        packet.putInt(4, 12);
        packet.putInt(8, 1);
        packet.putInt(12, enabled ? 1 : 0);
        return App.network.send(packet, -1);
    }

    // 发送聊天并显示在自己的聊天窗口
    public final boolean sendChatLine(String message) {
        boolean sent;
        // The local echo, prefixed with the profile's user name, is appended only when the send
        // succeeded. It needs the game view and its chat to exist.
        if (sent = sendChatText(message)) {
            gameView.chat.append(new StringBuffer().append(App.profile.getUserName()).append(":").append(message).append("\n").toString());
        }
        return sent;
    }

    // 发送聊天文本
    public final boolean sendChatText(String message) {
        byte[] msgBytes = App.encode(message);
        // The size is the 20-byte header plus the text plus 2. A 10-byte text gives 32, with 24 in
        // the length field.
        int packetSize = 20 + msgBytes.length + 2;
        Packet packet = new Packet(packetSize);

        packet.putInt(0, -2097151968);
        packet.putInt(4, packetSize - 8);

        packet.putInt(8, 1);

        // The text offset (20) and length are written at 16 and 18, the same pair that
        // handleChatMessage reads for the message part.
        packet.putShort(16, (short) 20);

        packet.putShort(18, (short) msgBytes.length);

        packet.putBytes(20, msgBytes, msgBytes.length);

        return App.network.send(packet, -1);
    }

    // 游戏结束后回到大厅
    public final void refreshRoomView() {
        // After a launch gameStarted is false, so the table is cleared and a rematch is asked for.
        // Otherwise the table is kept and the start button is offered again unless locked,
        // restricted or auto ready.
        if (!this.gameStarted) {
            this.tableNumber = -1;
            this.activeRequests = -1;
            this.roomType = -1;
            this.locked = false;
            this.restricted = false;
            this.observing = false;
            this.roomName = null;
            resetRoomState();
        }

        if (App.network != null) {
            App.network.resetQueue();
            App.network.timeout = 2000L;
        }
        // gameView must already exist here, because it is dereferenced without a check.
        if (gameView.chat != null) {
            gameView.chat.hide();
        }

        // Either way the lobby returns to WAITING and suspended, and the canvas becomes current.
        if (!this.gameStarted) {
            setTitleText("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。", 0);
        } else {
            setStartButtonEnabled(!this.locked && !this.restricted && !App.profile.autoReady);
        }
        this.gameState = GAME_STATE_WAITING;
        this.suspended = true;
        world.display.setCurrent(this);
    }

    // ============ 匹配请求 ============
    public final boolean sendMatchRequest(int rank, String name, boolean isSpectator) {
        int matchType;

        Packet packet = new Packet(60);
        packet.putInt(0, 50331664);
        packet.putInt(4, 52);

        // A name takes precedence over a rank, giving match type 4 (name at offset 20), 8 (rank at
        // offset 12) or 1 (random). Spectating ORs 0x10000000 into the type word. The seats are
        // cleared only when the send succeeded.
        if (name != null) {
            byte[] nameBytes = App.encode(name);

            packet.putBytes(20, nameBytes, nameBytes.length);
            matchType = 4;
        } else if (rank != -1) {
            packet.putInt(12, rank);
            matchType = 8;
        } else {
            matchType = 1;
        }

        packet.putInt(8, matchType | (isSpectator ? 0x10000000 : 0));
        packet.putInt(16, 0);
        boolean success;
        if (success = App.network.send(packet, -1)) {
            setTitleText("正在匹配游戏，如果长时间没有响应，请按下［匹配］按钮重新匹配。", 0);
            resetRoomState();
        }

        // The 2-second timeout is set whether or not the send worked.
        App.network.timeout = 2000L;
        return success;
    }

    // 关闭连接并重新连接
    public final boolean reconnect(boolean targetRoom) {
        // The old connection is dropped and the match state reset before connecting again, either
        // directly with the current match-mode flag or through relogin. The method always returns
        // true.
        if (App.network != null) {
            App.network.close(true);
            App.network = null;
        }
        closeCurrentMatch(false);
        repaint();

        if (!App.midlet.relogin.active) {
            this.leaving = false;
            connectToServer(this.usernamesHidden);
        } else {
            this.leaving = true;
            App.midlet.relogin.begin();
        }

        return true;
    }

    // 关闭当前匹配
    public final void closeCurrentMatch(boolean waitForClose) {
        // waitForClose also flushes the network queue; the timeout is set to 2 seconds whenever a
        // connection exists.
        resetMatchState();
        if (waitForClose && App.network != null) {
            App.network.resetQueue();
        }
        if (App.network != null) {
            App.network.timeout = 2000L;
        }
    }

    // 重置匹配状态
    public final void resetMatchState() {
        this.gameState = GAME_STATE_WAITING;
        this.restricted = false;
        this.observing = false;
        resetRoomState();
    }

    // 请求开始游戏
    public final boolean enterGame() {
        // A start request is sent only from WAITING. The timeout line expects App.network to be
        // non-null.
        boolean success = false;
        if (this.gameState == GAME_STATE_WAITING) {
            success = sendStartRequest(true);
        }

        App.network.timeout = 2000L;
        return success;
    }

    // 发送开始请求
    public final boolean sendStartRequest(boolean isReady) {
        // A 12-byte packet carrying 1 at offset 8 for ready and 0 otherwise.
        Packet packet = new Packet(12);
        if (null == packet) {
            return false;
        }
        packet.putInt(0, 50331667);
        packet.putInt(4, 4);
        packet.putInt(8, isReady ? 1 : 0);
        return App.network.send(packet, -1);
    }

    // 断开连接
    public final void disconnect() {
        // Logs out before closing, and App.network ends up null even when it already was.
        this.gameState = GAME_STATE_WAITING;
        if (App.network != null) {
            App.network.logout();
            App.network.close(true);
        }
        App.network = null;
    }

    /**
     * The animation thread runs only while the canvas is shown.
     */
    public final void showNotify() {
        startAnimationThread();
    }

    /**
     * Clearing animating ends the loop in onEvent(2). Closing both menus is why commandAction must
     * restore inSetupMode after the TextBox.
     */
    public final void hideNotify() {
        this.animating = false;
        this.scrolling = false;
        this.inSetupMode = false;
        this.inSoundMenu = false;
    }

    // 释放资源
    public final void releaseResources() {
        // Setting disposed makes onMessage drop every later packet. Seats, buttons, panels and
        // images are released by dropping their references.
        this.disposed = true;
        gameView = null;
        if (this.players != null) {
            for (int i = 0; i < this.players.length; i++) {
                this.players[i] = null;
            }
        }
        this.animating = false;
        this.scrolling = false;
        if (this.matchSetupScreen != null) {
            if (this.mainButtons != null) {
                for (int i = 0; i < this.mainButtons.length; i++) {
                    this.mainButtons[i] = null;
                }
            }
            if (this.menuButtons != null) {
                for (int i = 0; i < this.menuButtons.length; i++) {
                    this.menuButtons[i] = null;
                }
            }
            this.lobbyPanel = null;
            this.matchSetupScreen = null;
        }
        this.bottomLeftImage = null;
        this.footerImage = null;
        this.seatImageA = null;
        this.seatImageB = null;
        this.logoImage = null;
        this.titleImage = null;
        if (this.menuIcons != null) {
            for (int i = 0; i < this.menuIcons.length; i++) {
                this.menuIcons[i] = null;
            }
        }
        if (this.buttonIcons != null) {
            for (int i = 0; i < this.buttonIcons.length; i++) {
                this.buttonIcons[i] = null;
            }
        }
        readyIcon = null;
        hostIcon = null;
    }

    // 启动动画线程
    private final void startAnimationThread() {
        // The guard stops a second loop from starting while one is already running.
        if (this.animating) {
            return;
        }
        this.animating = true;

        EventThread animThread = new EventThread(this, 2, null);
        animThread.start();
    }

    // target 为 0 时设置标题行，否则设置状态行
    private final void setTitleText(String text, int target) {
        // The same buffers are cleared and refilled rather than replaced, so paint and the
        // animation thread always read the same objects.
        if (target == 0) {
            if (titleText.length() > 0) {
                titleText.delete(0, titleText.length());
            }
            titleText.append(text);
            return;
        }
        if (statusLine.length() > 0) {
            statusLine.delete(0, statusLine.length());
        }
        statusLine.append(text);
    }

    // 打开匹配设置或游戏设置界面
    private final void layoutMenu(boolean isSetupMode) {
        // Match setup has 7 rows (8 with a spectate row), and settings has 2. Match mode drops the
        // named-user row and forces random matching.
        if (!isSoloAllowed()) {
            this.menuItemCount = (byte) (isSetupMode ? 8 : 2);
        } else {
            this.menuItemCount = (byte) (isSetupMode ? 7 : 2);
        }

        if (this.usernamesHidden) {
            this.menuItemCount = (byte) (isSetupMode ? this.menuItemCount - 1 : this.menuItemCount);
            this.matchChoice = 0;
        }

        this.pageCount = 1;
        this.currentPage = 1;
        this.menuY = null;
        this.menuY = new int[this.menuItemCount];

        // Rows start at y 35 and are spaced by Theme.rowHeight.
        this.menuY[0] = 35;

        for (int i = 1; i < this.menuItemCount; i++) {
            this.menuY[i] = this.menuY[i - 1] + Theme.rowHeight;
        }

        this.inSetupMode = isSetupMode;
        this.inSoundMenu = !isSetupMode;

        // The settings cursor value is built from the current options: 3 for both, 1 for sound
        // only, 2 for auto ready only, 0 for neither.
        if (!isSetupMode) {
            if (App.profile.autoReady && Sound.enabled) {
                this.soundOption = 3;
            } else if (Sound.enabled) {
                this.soundOption = 1;
            } else if (App.profile.autoReady) {
                this.soundOption = 2;
            } else {
                this.soundOption = 0;
            }
        } else {
            this.setupPending = true;
        }

        this.menuCursor = 0;
        if (isSetupMode) {
            // 超出屏幕时分页，页码编码在 Y 坐标的千位以上
            if (this.menuY[this.menuItemCount - 1] + Theme.rowHeight > 150 - Theme.rowHeight) {
                for (int i = 1; i < this.menuItemCount; i++) {
                    int y;
                    if ((y = this.menuY[i]) > 1000) {
                        y %= 1000;
                    }
                    if (y > 150 - Theme.rowHeight - Theme.rowHeight) {
                        this.pageCount++;
                        this.menuY[i] = this.menuY[0] + this.pageCount * 1000;
                        if (i < this.menuItemCount) {
                            for (int j = i + 1; j < this.menuItemCount; j++) {
                                this.menuY[j] = this.menuY[j - 1] + Theme.rowHeight;
                            }
                        }
                    }
                }
            }
            // The setup cursor starts on row 1, the first option under the header, while the
            // settings cursor stays at 0.
            this.menuCursor = 1;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Checks the range against both the packet's logical length and its backing array. With a
     * length of 100, offset 90 and 60 bytes fail, while offset 40 and 60 bytes pass.
     */
    private static boolean isRangeInPacket(Packet packet, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= packet.getLength() - length
                && offset <= packet.data.length - length;
    }

    /**
     * Sends a 32-byte request carrying the profile's saved notice id and fixed fields. It is
     * called once after each successful server entry.
     */
    private final void toggleBlink() {
        Packet packet = new Packet(32);
        packet.putInt(0, 50331707);
        packet.putInt(4, 24);
        packet.putInt(8, App.profile.noticeId);
        packet.putInt(12, 2030032);
        packet.putInt(16, 682);
        packet.putShort(20, (short) 1201);
        packet.putShort(22, (short) 2);
        packet.putInt(24, 10010);
        packet.putShort(28, (short) 0);
        App.network.send(packet, -1);
    }

    private final void handleSoundSettings(Packet packet) {
        // A non-zero value at offset 8 turns notices on; values below 2 stop here without reading
        // data. The two offset and length pairs at 16–22 must both lie inside the packet before
        // anything is copied.
        App.midlet.noticeEnabled = packet.readInt(8) != 0;
        if (packet.readInt(8) < 2) {
            return;
        }

        short dataOffset = packet.readShort(16);
        short len = packet.readShort(18);
        short extraOffset = packet.readShort(20);
        short dataLen = packet.readShort(22);
        if (!isRangeInPacket(packet, dataOffset, len) || !isRangeInPacket(packet, extraOffset, dataLen)) {
            return;
        }

        App.profile.noticeId = packet.readInt(12);

        App.profile.noticeData = new byte[len];
        System.arraycopy(
                packet.data, dataOffset,
                App.profile.noticeData, 0, len);

        App.profile.noticeExtra = new byte[dataLen];
        System.arraycopy(
                packet.data, extraOffset,
                App.profile.noticeExtra, 0, dataLen);

        // Notice data shorter than 10 bytes is dropped and notices are disabled. The profile saves
        // its notice fields in either case.
        if (App.profile.noticeData.length < 10) {
            App.profile.noticeId = 0;
            App.profile.noticeData = null;
            App.midlet.noticeEnabled = false;
        }
        App.profile.saveNotice();
    }
}
