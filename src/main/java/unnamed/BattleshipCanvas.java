/*
 * Runs a two-player networked battleship match on a 128×150 GameCanvas. A background thread
 * repeatedly advances sprites, fires a once-per-second tick, paints the board, side panel and
 * menus, and sleeps until the target frame delay is reached. Both 12×12 boards share one 24-column
 * TiledLayer: the opponent uses columns 0–11 and the local player uses 12–23, and scrollX picks
 * which half the LayerManager view window shows. Key presses and menu buttons move the game
 * through placement (gameState 0), a submitted layout (2) and firing (3), while onMessage decodes
 * server packets that place ships, start rounds, animate three shots per turn and report scores.
 * Per-ship data lives in parallel [player][ship] arrays, and startGame must run first because it
 * builds the data, images, layers and screens that every other method uses.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 继承 GameCanvas 类，并实现 Runnable 接口，是本游戏显示的画布
public final class BattleshipCanvas extends GameCanvas implements
Runnable,MenuListener,DialogListener,NetworkListener,CommandListener {
    /**
     * Checked by the while loop in run each frame; stopThread clears it so that loop exits after
     * its current frame.
     */
    private boolean running;              // 标示程序的运行状态
    /**
     * Target milliseconds per frame. setPhase switches it between normalFrameDelay (150) when the
     * view is at rest and slowFrameDelay (25) while scrolling or animating shots.
     * attackSelectedCell accepts a shot only while it equals the normal value.
     */
    private long frameDelay;                // 每一帧动画间的延时时间              
    private int frameTime;                // 动画一帧所需要的时间
    private long frameStart;                      // 一帧动画的开始时间
    private long frameEnd;                      // 一帧动画的结束时间
    private int slowFrameDelay;                     // 滚屏时的帧延时
    private int normalFrameDelay;                   // 普通帧延时
    /**
     * Pixels the view moves per frame in scroll modes 3 and 4. At 8, one cell, crossing the
     * 96-pixel board takes 12 frames at the 25 ms slow delay.
     */
    private int scrollSpeed;                      // 屏幕滚动速度
    /**
     * Indexed by shot slot: shots 0, 1 and 2 rise and fall 4, 8 and 12 pixels per frame, so during
     * the firing animation the three projectiles move at different speeds.
     */
    private int[] scrollSteps;                // 炸弹每帧移动的步长
    private MIDlet midlet;                 // 本 MIDlet
    private Thread gameThread;                      // 动画线程对象
    private Image tileImage;                 // 海平面图片
    private Image[][] shipImages;             // 实体战舰图片
    private Image[][] dimShipImages;          // 虚影战舰图片
    private Image hitMarkerImage;                       // 命中标记图片
    private Image missImage;                      // 炸弹图片
    private Image explosionImage;               // 爆炸动画图片
    private Image cursorImage;
    private Image shipPartImage;
    private Image panelImage;
    private Image[] flagImages;      // 敌我国旗
    private Image[] buttonImages;
    private Image[] digitImages;  // 数字列表
    private Image counterLabelImage;
    private Image[][] menuImages;         // 主菜单图片
    private Image[][] buttonIcons;     // 指令按钮图片
    private Image shipSheetImage;
    private Image[] arrowImages;
    private Image[] damageImages;            // 玩家状态图片
    private Image flagIconImage;                // 玩家头像图片
    private Image buttonSheetImage;
    /**
     * Left edge of the LayerManager view window in pixels. 0 shows the opponent half (columns
     * 0–11) and boardWidth (96) shows the local half (columns 12–23).
     */
    private int scrollX;          //图片偏移
    private int scrollDelta;           // 每次滚屏速度
    /**
     * Last mode passed to setPhase. 1 and 2 rest on the local or opponent board, 3 and 4 scroll
     * toward the opponent or local board, and 5 hands each frame to updateScrollAnimation.
     */
    private int scrollMode;                // 滚屏状态
    private int boardX;  // 主盘平面位置坐标
    private int boardY;
    /**
     * Both set to 96 pixels (12 cells of 8) in initGameData. The view window has this size, so it
     * shows exactly one half of the 24-column layer.
     */
    private int boardWidth;          // 海平面图片的宽度和高度
    private int boardHeight;
    private int boardRight;           // 盘平面右端坐标
    private int boardBottom;                  // 盘平面底端坐标
    private int panelY;
    /**
     * Pixel coordinate of each layer column or row, index times cellSize. For example, column 18
     * maps to 144 and row 5 maps to 40.
     */
    private int[] cellOffsets;             // 图片每一格偏移坐标
    private int cellSize;         // 每一小格的边长
    private int halfCell;           // half of cell_size
    private int quarterCell;        // quarter of cell_size
    private int cursorCol;        // 光标列
    private int cursorRow;  // 光标行
    private int counterWidth;
    private int counterHeight;
    private int counterX;
    private int counterY;
    private int buttonWidth;
    /**
     * Set to 6 by flashButton and decremented once per second in updateGame. paintFlash draws the
     * highlight only on odd values, so one call produces three blinks.
     */
    private int flashTicks;       // 按钮闪烁计数
    private int flashIndex;       // 闪烁按钮的下标
    private int panelX;
    private int panelTop;
    private int sideWidth;
    private int flagLeftX;                // 左侧国旗横坐标
    private int flagRightX;            // 右侧国旗横坐标
    private int flagY;                // 国旗纵坐标
    private int flagWidth;
    private String title;                    // 标题栏
    private int titleScrollLimit;
    private int titleScrollX;                  // 标题滚动位置
    private int marginTop;
    private boolean titleScrolling;                          
    /**
     * Per player (0 local, 1 opponent). 2 is the neutral value and is drawn without an overlay. 0
     * is set once a layout is submitted, and 1 is set when the server reports a disconnect.
     * paintBoard uses any value other than 2 as an index into damageImages.
     */
    private int[] playerStatus;          // 玩家状态
    private int[] scores;                // 玩家得分
    private int[] points;                // 玩家积分
    private int[] shots;              // 玩家所开的炮
    private int[] shotHits;                  // 玩家所打中的炮
    private int round;               // 轮次显示
    /**
     * Player index read from the game-over packet; -1 until the first game ends.
     * finishScrollAnimation uses it to choose which end-of-game pattern and sound to show.
     */
    private int firstPlayer;
    private int iconSize;
    private int[] playerIconX;
    private int[] playerIconY;
    private String scoreText;                // 得分信息
    private String historyText;                     // 历史信息
    private int menuWidth;                     // 主菜单图片
    private int menuHeight;
    private int arrowWidth;
    private int arrowHeight;
    private int iconWidth;           // 指令按钮宽
    private int iconHeight;          // 指令按钮高
    private ScreenManager screenManager;    // 屏幕管理器
    private ButtonPanel mainMenu;               // 主菜单
    private ButtonPanel actionMenu;     // 指令菜单（命令栏）
    private ButtonPanel targetScreen;
    private ButtonPanel layoutScreen;                    
    private ImageButton[] menuButtons;     // 菜单按钮数组
    private ImageButton[] gameButtons;      // 游戏按钮数组
    private ImageButton[] aimButtons;
    private String[] buttonLabels;              // 按钮布局数组
    private final Graphics canvasGraphics;    //游戏画布
    private LayerManager layers;
    private TiledLayer board;        // 主平面
    /**
     * Written only by clearBoard, which fills every cell with tile 1 before copying it into the
     * board layer.
     */
    private byte[][] cellMap;  // 主盘格数据
    private Sprite[] hitSprites;          // 命中标记精灵
    private Sprite[] explosions;                      // 爆炸精灵
    private Sprite[] missSprites;         // 炸弹精灵
    private Sprite cursor;  // 光标精灵
    private Sprite[][] shipSprites;   // 战舰精灵数组
    /**
     * Indexed [player][ship index]. Lengths run 1–4, and for the local fleet they follow
     * shipTypeOf, so index 0 holds the single 4-cell ship.
     */
    private byte[][] shipLengths;              // 战舰长度
    /**
     * 1 makes placeShip use the dim ship images and lets refreshShip redraw the ship; any other
     * value leaves it drawn normally.
     */
    private byte[][] shipSunk;                     // 是否击沉
    /**
     * Values 0 and 2 lay a ship downward (vertical), 1 and 3 lay it rightward (horizontal).
     * placeShip folds 2 and 3 onto 0 and 1 when it picks an image.
     */
    private byte[][] shipOrientations;              // 战舰方向
    /**
     * Absolute column of the ship's first cell in the shared layer: 12–23 for the local player and
     * 0–11 for the opponent. normalizeColumn and toPlayerColumn convert to and from the 0–11 form
     * used in packets and saved layouts.
     */
    private int[][] shipCols;  // 战舰左上角横坐标
    private int[][] shipRows;                // 战舰左上角纵坐标
    /**
     * Scratch buffer of up to four [column,row] pairs. markShipCells fills it for one ship, and
     * isShipCell and sendLayout read it. Slots past the ship's length hold -1, and any call to
     * findShipAt overwrites the buffer.
     */
    private int[][] shipCells;      // 战舰所占的格子
    /**
     * Indexed by ship length 1–4; slot 0 is unused. During placement it holds how many ships of
     * each length are still to place, starting at 4, 3, 2 and 1. During firing it counts the
     * opponent's ships not yet shown as sunk.
     */
    private int[] shipCounts;
    /**
     * Indexed by ship length: ships of length L use indices rangeStart[L] up to rangeEnd[L]-1.
     * This gives length 4 index 0, length 3 indices 1–2, length 2 indices 3–5 and length 1 indices
     * 6–9, matching shipTypeOf.
     */
    private int[] rangeStart;         // 各类战舰的开始下标
    private int[] rangeEnd;                         // 结束下标
    private int selectedIndex;                // 被选中的战舰下标
    /**
     * 0 while placing ships, 2 after the local layout is submitted, 3 while players take turns
     * firing.
     */
    private byte gameState;                     // 游戏当前状态
    private String[] savedLayouts;                   // 保存布阵
    private int bottomBarHeight;               // 盘平面下边长
    /**
     * Target cell of each of the three shots, in layer columns and rows. Filled by
     * attackSelectedCell for the local player and by onShotsResult from the server.
     */
    private int[] dropCols;       // 炸点横坐标
    private int[] dropRows;             // 炸点纵坐标
    /**
     * Result per shot from the server. 1 paints tile 4 on the target cell after the explosion, 2
     * places a hit-marker sprite, and other values leave the cell unchanged.
     */
    private int[] dropTypes;             // 炸点状态
    /**
     * Shots the local player can still place this turn: 3 at the start of an own turn, 0
     * otherwise. It is also used as the digit index when the remaining-shots counter is drawn.
     */
    private int remainingHits;            // 剩余的炸弹数
    private byte currentPlayer;                    // 当前玩家
    /**
     * Player index of the firing side, read from the shot packet. 0 starts the animation over the
     * local board and scrolls left to the opponent; 1 does the reverse.
     */
    private byte scrollDirection;                       // 滚屏的方向
    /**
     * Step of the five-stage shot animation. Cases 0–4 in updateScrollAnimation run in order, and
     * the value 5 falls to the default case, where nothing happens until onShotsResult resets it
     * to 0.
     */
    private int animStep;                         // 滚屏的顺序动画
    /**
     * Per shot, true once its explosion has finished and its result is drawn. The animation ends
     * only when all three are true.
     */
    private boolean[] dropDone;
    /**
     * Last slot returned by findFreeHitSprite; -1 when all 20 hit markers are in use.
     */
    private int hitIndex;
    private Display display;                // 用于处理游戏中显示界面的切换
    private boolean inBattle;                      // 表示游戏的状态
    private GameLobbyCanvas gameSession;
    public ChatScreen chat;                       // 游戏聊天室
    public boolean chatOpen;                         // 判断聊天窗口是否被打开
    private int blinkTicks;                        // 聊天信息闪烁次数
    private boolean hasChatMessage;                      // 是否有聊天信息
    /**
     * Set when the room request carries a resume flag. Together with connected it makes
     * isInputBlocked reject input until the server's game info has been read.
     */
    private boolean remoteReady;
    /**
     * Set by onGameInfo. playSound stays silent until then, and isInputBlocked uses it.
     */
    private boolean connected;
    /**
     * Set by onGameOver and cleared when a round starts or the game restarts. While set, the
     * end-of-game pattern is shown, the player icon does not blink, and the countdown's expiry
     * restarts the game instead of ending a turn.
     */
    private boolean restoredGame;
    /**
     * Time of the last heartbeat check in onTick; a new heartbeat is sent once more than 59
     * seconds have passed.
     */
    private long startTime;
    /**
     * Frame start time at the last once-per-second update in run. 0 means the next frame starts a
     * fresh interval, which startCountdown relies on.
     */
    private long lastTickTime;
    /**
     * Milliseconds left over after whole seconds were consumed, carried into the next interval so
     * the ticks do not drift.
     */
    private long tickRemainder;
    /**
     * Seconds left on the visible timer; -1 after stopCountdown. paintCounter draws it as two
     * digits, and the values set here are 15 and 60.
     */
    private int countdown;       // 倒数计时
    private boolean countdownActive;          // 设置游戏计时器状态
    private boolean blinkOn;                 // 闪烁状态标记
    private int digitWidth;
    private int digitHeight;                  // 数字图片
    private int digitOffsetX;  // 数字偏移
    private int digitOffsetY;
    /**
     * Quit requests sent this game. From the third request onward, the quit form offers only a
     * forced exit. readPlayer restores it when a game is resumed.
     */
    private int surrenderRequests;         // 请求退出次数
    private Form surrenderForm;                // 退出游戏界面
    private Command okCommand;         // 确定命令
    private Command cancelCommand;    // 返回/取消命令
    private ChoiceGroup surrenderChoice;
    private Form settingsForm;               // 游戏设置界面
    private ChoiceGroup settingsChoice;                   // 游戏设置
    private Form layoutForm;                   // 本座布阵界面
    private Command saveCommand;                 // 保存布阵
    private Command loadCommand;  // 调用布阵
    private ChoiceGroup layoutChoice;
    private RecordStore recordStore;
    private String[] presetLayouts;
    public static Image[] resourceImages;         // 资源图片数组
    /**
     * Static, so it is shared by every instance. The constructor clears it, so the first startGame
     * on each new canvas rebuilds the game data, images, layers and screens.
     */
    private static boolean initialized;             // 初始化状态
    public static int sandColor = 11336805;
    /**
     * Filled for indices 1–4 in initGameData with 12, 20, 28 and 36. Each is the pixel length of a
     * ship image of that length, used as a width for horizontal images and a height for vertical
     * ones.
     */
    public static final int[] buttonCenters = { 0, 0, 0, 0, 0 };
    /**
     * Filled for indices 1–4 with 0, 12, 32 and 60. Each is the start of a ship image in its sheet
     * and the x position of the matching ship button under the board. Each offset plus its length
     * gives the next offset, ending at 96, the board width.
     */
    public static final int[] buttonOffsets = { 0, 0, 0, 0, 0 };


	/**
	 * Keeps the MIDlet, lobby session and Display for later screen switches. The full game setup
	 * is left to startGame.
	 */
	public BattleshipCanvas(MIDlet midlet, GameLobbyCanvas gameSession){
		super(false);
		// Resetting the static flag makes the next startGame build all resources for this
		// instance, even if another canvas built them earlier.
		initialized = false;
		this.midlet = midlet;
		this.gameSession = gameSession;
		this.display = Display.getDisplay(this.midlet);
		// The screen mode is set first: it sizes the off-screen buffer.
		Theme.apply(this, true);
		// The off-screen buffer's Graphics is fetched once and reused by the render loop and the
		// wait screen in startGame; flushGraphics in paintFrame copies it to the display.
		this.canvasGraphics = this.getGraphics();
	}
	
    /**
     * 菜单和按钮处理方法，是主要功能实现部分
     * @param itemEvent -
     *            需要处理的事件对象，控件（按钮）
     * @param item -
     *            需要处理事件控件的按钮编号（命令）
     */
    public final void handleMenuAction(Object itemEvent, int item) {
        // Calls with item 1002 are ignored before any button is examined; every other item value
        // falls through to identify the button by reference.
        if (1002 == item) {
            return;
        }
        if (itemEvent instanceof ImageButton) {
            // 处理主菜单命令
            if (itemEvent == this.menuButtons[0]) {
                // Entry 0 hides the menu again and restores the arrow button.
                this.setMenuVisible(false);
            } else if (itemEvent == this.menuButtons[1]) {
                this.openChat();
            } else if (itemEvent == this.menuButtons[2]) {
                this.showSettings();
            } else if (itemEvent == this.menuButtons[3]) {
                this.showUserInfo();
            } else if (itemEvent == this.menuButtons[4]) {
                // Dialog id 20060814 is shared with the user-info window. onDialogResult returns
                // to this canvas when that dialog reports result 31.
                Dialog dialog = new Dialog();
                dialog.showWithButton("帮助", "游戏规则：\n"
                                + "海战棋是一款模拟海战的棋类游戏，它包括布阵和对战 2 个过程。"
                                + "玩家须在规则范围内布阵，通过分析和判断来确定对方船只的准确位置并将其摧毁。首先将"
                                + "对方的所有船只全部摧毁的玩家获胜。"
                                + "游戏人数 2 人。\n\n" + "功能选项:\n"
                                + "返回：关闭系统菜单，返回游戏界面。 \n"
                                + "聊天室：可以同参与游戏的玩家聊天。\n" + "设置： "
                                + "游戏的功能设置。\n" + "用户：查看玩家详细信息。\n"
                                + "帮助：游戏的使用方法。\n" + "退出：退出到游戏大厅，游戏将会退出。\n\n"
                                + "游戏指令:\n" + "保存：保存布阵（必须先完成布阵） \n" + "调用：读取保存的布阵（只有一套）\n"
                                + "随机：系统自动随机布阵 \n" + "完毕：完成布阵，并举手通知对方\n"
                                + "重置：取消举手，重新布阵 \n" + "查询：查询游戏成绩 \n"
                                + "旋转：改变战船方向 \n\n" + "蓝鲸客服电话：\n" + "000-55501234。\n\n"
                                + "蓝鲸手机游戏主页：\n" + "http://mgame.bluewhale.example。\n\n"
                                + "蓝鲸客服信箱：\n" + "wireless@staff.bluewhale.example。\n"
                                + "快捷键：\n" + " 左功能键：呼叫／隐藏功能菜单。\n"
                                + " 右功能键：切换到指令菜单。\n\n "
                                + "布置阵型时：\n" + "　1：选择1格战船\n"
                                + "　3：选择2格战船\n" + "　7：选择3格战船\n"
                                + "　9：选择4格战船\n" + "　#：唤醒“选择战船”菜单 \n"
                                + "　*：旋转战船\n" + "　5/确定键：拿起/放下战船\n"
                                + "　2,4,6,8,方向键：移动战船\n" + "　0：布阵完毕\n\n "
                                + "布置炸弹时：\n" + "　5/确定键：拿起/放下炸弹\n"
                                + "　2,4,6,8,方向键：移动光标\n" + "　*：移动到对方棋盘\n"
                                + "　#：移动到本方棋盘\n" + "　0：开炮 ", this,
                                20060814, "返回", 1);
            } else if (itemEvent == this.menuButtons[5]) {
                // Outside battle, a confirmation dialog with id 2 ends the game on YES. During
                // battle, the quit form offers a quit request or a forced exit.
                if (!this.inBattle) {
                    Dialog dialog = new Dialog();
                    dialog.ask("提示",
                            "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗？",
                            this, 2);
                } else {
                    this.showQuitPrompt();
                }
            } else if (itemEvent == this.menuButtons[6]) {
                // Entry 6 is the pinned arrow shown while the menu is closed; selecting it opens
                // the six menu entries.
                this.setMenuVisible(true);
            }
            // 处理指令菜单命令
            else if (itemEvent == this.gameButtons[0]) {
                // Each command button is ignored while a resumed game is still waiting for the
                // server's game info.
                if (isInputBlocked()) {
                    return;
                }
                // Mode 0 opens the form in save mode and mode 1 in load mode; the chosen slot is
                // handled later in commandAction.
                this.showLayoutForm(0);
            } else if (itemEvent == this.gameButtons[1]) {
                if (isInputBlocked()) {
                    return;
                }
                this.showLayoutForm(1);
            } else if (itemEvent == this.gameButtons[2]) {
                if (isInputBlocked()) {
                    return;
                }
                Dialog dialog = new Dialog();
                // The answer arrives in onDialogResult as dialog id 9, which applies one of the
                // nine built-in layouts.
                dialog.ask("询问", "您确定要随机布阵吗？", this,
                        9);
            } else if (itemEvent == this.gameButtons[3]) {
                if (isInputBlocked()) {
                    return;
                }
                // The finish button only asks when no ship remains to be placed; dialog id 10 then
                // submits the layout.
                if (!this.hasShipsToPlace()) {
                    Dialog dialog = new Dialog();
                    dialog.ask("询问", "您确定布阵完毕吗？", this,
                            10);
                }
            } else if (itemEvent == this.gameButtons[4]) {
                if (isInputBlocked()) {
                    return;
                }
                Dialog dialog = new Dialog();
                // Dialog id 11 sends a reset message so the layout can be edited again.
                dialog.ask("询问", "您确定重新布阵吗？", this,
                        11);
            } else if (itemEvent == this.gameButtons[5]) {
                if (isInputBlocked()) {
                    return;
                }
                // 开炮按钮可用时发送炸点
                if (this.gameButtons[5].visible) {
                    this.sendShots();
                }
            } else if (itemEvent == this.gameButtons[6]) {
                if (isInputBlocked()) {
                    return;
                }
                // Returns focus to the board and then simulates '*'. handleKey treats that as a
                // rotation during placement and as a view switch to the opponent board during
                // firing.
                this.backFromActionMenu();
                this.keyPressed(KEY_STAR);
            } else if (itemEvent == this.gameButtons[7]) {
                if (isInputBlocked()) {
                    return;
                }
                // Clears any running timer before restartGame puts the board back into placement.
                this.stopCountdown();
                this.restartGame();
            }
            // 选择战船按钮
            else if (itemEvent == this.aimButtons[0]) {
                // Each ship button focuses the board and replays the matching shortcut key. Keys
                // 1, 3, 7 and 9 select lengths 1–4 in handleKey, and the button stays highlighted
                // in the ship bar.
                this.showAimScreen();
                this.keyPressed(KEY_NUM1);
                this.layoutScreen.select(this.aimButtons[0]);
            } else if (itemEvent == this.aimButtons[1]) {
                this.showAimScreen();
                this.keyPressed(KEY_NUM3);
                this.layoutScreen.select(this.aimButtons[1]);
            } else if (itemEvent == this.aimButtons[2]) {
                this.showAimScreen();
                this.keyPressed(KEY_NUM7);
                this.layoutScreen.select(this.aimButtons[2]);
            } else if (itemEvent == this.aimButtons[3]) {
                this.showAimScreen();
                this.keyPressed(KEY_NUM9);
                this.layoutScreen.select(this.aimButtons[3]);
            }
        }

    }

    /**
     * 设置开炮按钮是否可用
     * @param fireModeState -
     *            是否点亮功能按钮的状态
     * 
     */
    private final void setFireMode(boolean fireModeState) {
        // Visibility of gameButtons[5] is the permission to fire: handleMenuAction calls sendShots
        // only while it is visible, and attackSelectedCell and handleKey check it too.
        this.gameButtons[5].visible = fireModeState;
    }

    /**
     * 生成一个用户信息窗口，显示服务器，房间号，桌号，游戏得分和用户信息
     * 
     */
    private final void showUserInfo() {
        // Builds one text block from session details, the score strings kept by buildScoreText,
        // and a description of each seated player whose name is known.
        Dialog dialog = new Dialog();
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("服务器：").append(this.gameSession.serverName);
        if (this.gameSession.roomName != null) {
            strBuf.append("\n房间：").append(this.gameSession.roomName);
        }
        // tableNumber -1 means no table, so the line is left out. Otherwise the number is shown
        // one-based; for example, table 0 is shown as 1.
        if (this.gameSession.tableNumber != -1) {
            strBuf.append("\n桌号：").append(this.gameSession.tableNumber + 1);
        }
        strBuf.append("\n\n");
        strBuf.append("游戏得分");
        strBuf.append("\n");
        strBuf.append(this.scoreText);
        strBuf.append("\n");
        strBuf.append(this.historyText);
        strBuf.append("\n\n");
        strBuf.append("用户信息");
        strBuf.append("\n");
        if (this.gameSession.players[0].name != null) {
            strBuf
                    .append(App
                            .describePlayer(this.gameSession.players[0],
                                    true));
        }
        if (this.gameSession.players[1].name != null) {
            strBuf.append(App.describePlayer(
                    this.gameSession.players[1], false));
        }
        dialog.showWithButton("用户信息", strBuf.toString() + " ", this,
                20060814,
                "返回", 1);
    }

    /**
     * 根据参数设置是否显示 / 隐藏功能菜单栏
     * @param visible  -  是否显示
     */
    private final void setMenuVisible(boolean visible) {
        // 开启功能菜单命令栏
        if (this.menuButtons[0].visible != visible) {
            // Entries 0–5 are the visible menu items and are toggled together only when their
            // state actually changes.
            for (int counter = 0; counter < 6; counter++) {
                this.menuButtons[counter].visible = visible;
            }
        }
        // Entry 6, the arrow, is shown exactly when the menu entries are hidden, so one of the two
        // is visible.
        this.menuButtons[6].visible = !visible;

        // Highlights the first entry when the menu opens and the arrow when it closes.
        this.mainMenu.clearSelection();
        if (visible) {
            this.mainMenu.select(this.menuButtons[0]);
        } else {
            this.mainMenu.select(this.menuButtons[6]);
        }
    }

    /**
     * 将焦点切换到棋盘
     * 
     */
    private final void showAimScreen() {
        // Gives focus to the board area, so keyPressed then routes keys to handleKey instead of
        // the ScreenManager.
        screenManager.setActive(this.targetScreen);
    }

    /**
     * Closes the menu and highlights the 1-cell ship button in the ship bar below the board; '#'
     * during placement does this.
     */
    private final void resetToPlacement() {
        this.setMenuVisible(false);
        this.layoutScreen.clearSelection();
        this.layoutScreen.select(this.aimButtons[0]);
    }

    /**
     * Changes focus only when the command bar holds it; focus on the board, menu or ship bar is
     * left alone.
     */
    private final void backFromActionMenu() {
        if (this.screenManager.getActive().equals(
                this.actionMenu)) {
            this.showAimScreen();
        }
    }

    /**
     * 按布局显示指令按钮
     * @param labelIndex -
     *            布局下标
     * 
     */
    private final void showButtonLabel(int labelIndex) {
        // Hides all eight command buttons, then shows the set named by buttonLabels[labelIndex].
        // The first character gives the count and the rest give button indices, read with
        // charToDigit.
        for (int counter = 0; counter < this.gameButtons.length; counter++) {
            this.gameButtons[counter].visible = false;
        }

        // Worked example: label 0 is "501236", so five buttons (0, 1, 2, 3, 6) are stacked at x =
        // 128 - iconWidth and centred in the 96-pixel board height as (96 - 5 * iconHeight) / 2.
        int totalLength = charToDigit(this.buttonLabels[labelIndex].charAt(0));
        int startX;
        int startY;
        // Label 2 shows only the large fire button, centred both ways in the 32-pixel side panel
        // using the fire-button image size instead of the icon size.
        if (labelIndex == 2) {
            startY = (this.boardHeight - this.buttonImages[0].getHeight()) / 2;
            startX = this.boardRight + (this.sideWidth - this.buttonImages[0].getWidth())
                    / 2;
        } else {
            startY = (this.boardHeight - totalLength * this.iconHeight) / 2;
            startX = 128 - this.iconWidth;
        }
        // When the stack is taller than the board, it starts at the top instead of going above it.
        if (startY < 0) {
            startY = 0;
        }
        for (int counter = 1; counter <= totalLength; counter++) {
            int buttonIndex = charToDigit(this.buttonLabels[labelIndex]
                    .charAt(counter));
            this.gameButtons[buttonIndex].setPosition(startX, this.boardY
                    + (counter - 1) * this.iconHeight + startY);
            this.gameButtons[buttonIndex].visible = true;
        }

    }

    /**
     * Item state changes from the widget panels are not used by this screen.
     */
    public final void onItemStateChanged(Object itemEvent, boolean itemState) {
    }

    /**
     * 显示退出提示框
     * 
     */
    private final void showQuitPrompt() {
        // The quit form and its two-choice group are created once and reused on later calls.
        if (null == this.surrenderForm) {
            this.surrenderForm = new Form("退出提示");
            this.surrenderForm.addCommand(this.okCommand);
            this.surrenderForm.addCommand(this.cancelCommand);
            this.surrenderForm.setCommandListener(this);
            String[] choices = { "请求退出", "强行退出" };
            this.surrenderChoice = new ChoiceGroup(null,
                    Choice.EXCLUSIVE, choices, null);
        }

        // 删除所有提示
        for (int counter = this.surrenderForm.size() - 1; counter >= 0; counter--) {
            this.surrenderForm.delete(counter);
        }
        String displayString;
        if (this.surrenderRequests < 3) {
            displayString = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；‘强行退出’可以强行退出游戏，但系统会扣除您一定的分数。";
            this.surrenderForm.append(this.surrenderChoice);
        } else {
            displayString = "很抱歉，您不能再请求退出了，但可以选择强行退出。选择后退出游戏，系统会扣除您一定的分数，您确定要强行退出吗？";
        }
        this.surrenderForm.append(displayString);
        this.display.setCurrent(this.surrenderForm);

    }

    /**
     * 显示游戏设置界面
     * 
     */
    private final void showSettings() {

        // The first two entries are sound and chat blocking; the third, spectator permission, is
        // appended after them below.
        String[] choices = { "开启声音提示", "屏蔽聊天消息" };
        if (null == this.settingsForm) {
            this.settingsForm = new Form("游戏设置");
            this.settingsChoice = new ChoiceGroup(null,
                    Choice.MULTIPLE, choices, null);
            this.settingsForm.append(this.settingsChoice);
            this.settingsForm.addCommand(this.cancelCommand);
            this.settingsForm.addCommand(this.okCommand);
            this.settingsForm.setCommandListener(this);

        }
        // Removes the spectator entry left over from an earlier call, so repeated openings keep
        // exactly three entries.
        if (this.settingsChoice.size() > choices.length) {
            this.settingsChoice.delete(choices.length);
        }
        this.settingsChoice.append("允许旁观", null);

        // Index 2 is the spectator entry. Index 1 is shown inverted because it means chat is
        // blocked while the profile stores chat as enabled.
        this.settingsChoice.setSelectedIndex(choices.length, App.profile.allowSpectators);
        this.settingsChoice.setSelectedIndex(0, Sound.enabled);
        this.settingsChoice.setSelectedIndex(1, !App.profile.chatEnabled);

        this.display.setCurrent(this.settingsForm);

    }

    /**
     * 应用声音、聊天和旁观设置
     * 
     */
    private final void applySettings() {
        // Sound is applied directly. Chat and spectator changes are applied and sent to the server
        // only when they differ from the stored profile.
        Sound.enabled = this.settingsChoice.isSelected(0);
        boolean chatEnabled = !this.settingsChoice.isSelected(1);
        if (App.profile.chatEnabled != chatEnabled) {
            App.profile.chatEnabled = chatEnabled;
            if (!chatEnabled) {
                // Blocking chat also drops the pending-message indicator that paintBoard blinks.
                this.hasChatMessage = false;
            }

            this.gameSession
                    .sendSoundSettings(chatEnabled);
        }

        // The size check skips the spectator entry if the group holds only the first two choices.
        if (this.settingsChoice.size() > 2) {
            boolean allowSpectators = this.settingsChoice.isSelected(2);
            if (App.profile.allowSpectators != allowSpectators) {
                App.profile.allowSpectators = allowSpectators;
                this.sendSpectatorSetting(allowSpectators);
            }
        }
    }

    /**
     * Handles the three forms: quit (OK), settings (OK), and layout (save or load). Cancel from
     * any of them returns to the game canvas.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        // 判断是否点击确定键
        if (cmd == this.okCommand) {

            // OK pressed from quit screen
            if (screen == this.surrenderForm) {
                // A quit request is sent while fewer than three have been made and the first
                // choice is selected. The counter rises only if the send reports success, but the
                // confirmation dialog is shown either way.
                if ((this.surrenderRequests < 3)
                        && (this.surrenderChoice.getSelectedIndex() == 0)) {
                    if (this.sendQuitRequest()) {
                        this.surrenderRequests++;
                    }
                    Dialog dialog = new Dialog();
                    dialog.show("游戏提示", "退出请求已经发送。",
                            this);
                    return;
                }

                // Any other OK on the quit form is a forced exit: a leave message is sent and the
                // game screen returns to the lobby.
                this.sendLeave();

                // 结束游戏操作
                this.endGame(false);
                return;
            }

            // OK pressed from settings dialog
            if (screen == this.settingsForm) {
                this.applySettings();
                this.display.setCurrent(this);
                return;
            }
        } else if (cmd == this.saveCommand) {
            // OK pressed from save layout dialog
            this.saveLayout();
            App.midlet.display
                    .setCurrent(this);
        } else if (cmd == this.loadCommand) {
            // OK pressed from load layout dialog
            this.loadLayout();
            App.midlet.display
                    .setCurrent(this);
        } else if (cmd == this.cancelCommand) {
            this.display.setCurrent(this);
        }
    }

    /**
     * Routes answers from the Dialog windows by the id passed when each was opened: 20060814 for
     * info windows, 3 for the opponent's quit request, and 2, 9, 10 and 11 for confirmations.
     */
    public final void onDialogResult(int result, int dialogId) {
        if (dialogId == 20060814) {
            if (result == 31) {
                App.midlet.display.setCurrent(this);
            }
            return;
        }

        // 对方请求退出时的回答
        if (dialogId == 3) {
            // Replies 3 (accept) or 4 (refuse) to the opponent's quit request, then returns to the
            // canvas. Dialog id 3 matches none of the YES branches below.
            if (result == Dialog.NO) {
                this.sendQuitAnswer(false);
            } else if (result == Dialog.YES) {
                this.sendQuitAnswer(true);
            }
            App.midlet.display.setCurrent(this);
        }

        // 判断点击确定按钮 的消息
        if (result == Dialog.YES) {
            if (dialogId == 2) {

                // Dialog 2 confirms leaving: the game screen is torn down and the lobby is shown.
                this.endGame(true);
                return;

            } else if (dialogId == 9) {

                this.playRandomPreset();
                App.midlet.display
                        .setCurrent(this);
                return;

            } else if (dialogId == 10) {

                // Checks again that placement is complete, because the state may have changed
                // while the dialog was open, then submits the layout and enters the submitted
                // state.
                if (!this.hasShipsToPlace()) {
                    this.sendLayout();
                    this.beginBattle();
                    this.backFromActionMenu();
                }
                App.midlet.display
                        .setCurrent(this);
                return;
            } else if (dialogId == 11) {
                this.sendReset();
                this.backFromActionMenu();
                App.midlet.display
                        .setCurrent(this);
                return;
            }

        } else {
        	// NO or any other non-YES result simply returns to the game canvas.
        	App.midlet.display
                    .setCurrent(this);
        }

    }

    /**
     * 创建屏幕管理对象，对功能菜单，指令菜单，棋盘及布阵栏进行了布置
     * 
     */
    private final void buildScreens() {
        // Creates the four focus areas and registers them with the ScreenManager: the bottom menu
        // bar, the command column on the right, the board, and the ship bar under the board. The
        // Rect is reused as a scratch bounds for each widget.
        Rect area = new Rect(0, 0);
        // 创建屏幕管理器
        this.screenManager = new ScreenManager(this);

        // 创建主菜单
        area.set(0, 150 - this.menuHeight,
                128, this.menuHeight);
        this.mainMenu = new ButtonPanel(area);
        this.mainMenu.active = false;
        this.mainMenu.setListener(this);

        this.menuButtons = new ImageButton[7];
        // Six 21-pixel entries at x = 0, 21, …, 105, hidden until the menu is opened.
        for (int counter = 0; counter < 6; counter++) {
            area.x = counter * 21;
            area.y = 150 - this.menuHeight;
            area.width = 21;
            area.height = this.menuHeight;
            this.menuButtons[counter] = new ImageButton(area);
            this.menuButtons[counter].setImages(this.menuImages[counter][0],
                    this.menuImages[counter][1], null, null);
            this.menuButtons[counter].visible = false;

            this.mainMenu.add(this.menuButtons[counter]);
        }

        // The arrow that opens the menu sits at the left of the bottom edge. It is visible at
        // start and pinned.
        area.set(2, 150
                - this.arrowHeight, this.arrowWidth, this.arrowHeight);
        this.menuButtons[6] = new ImageButton(area);
        this.menuButtons[6].setImages(this.arrowImages[0],
                this.arrowImages[0], null, null);

        this.menuButtons[6].visible = true;
        this.menuButtons[6].pinned = true;

        this.mainMenu.add(this.menuButtons[6]);

        // 创建游戏命令栏
        area.set(this.boardRight, this.boardY, 60,
                150 - this.boardY);
        this.actionMenu = new ButtonPanel(area);
        this.actionMenu
                .setAlignment(131072);
        this.actionMenu.active = false;
        this.actionMenu.setListener(this);

        this.gameButtons = new ImageButton[8];
        // Eight command icons stacked at the right edge one cell below the board top;
        // showButtonLabel later moves and hides them per phase.
        for (int counter = 0; counter < this.gameButtons.length; counter++) {
            area.x = 128 - this.iconWidth;
            area.y = this.boardY + counter * this.iconHeight
                    + this.cellSize;
            area.width = this.iconWidth;
            area.height = this.iconHeight;
            this.gameButtons[counter] = new ImageButton(area);
            this.gameButtons[counter].setImages(this.buttonIcons[counter][0],
                    this.buttonIcons[counter][1], null, null);

            this.gameButtons[counter].visible = true;
            this.actionMenu.add(this.gameButtons[counter]);
        }

        // The fire button gets its own bounds, centred in the side panel, and the two-frame large
        // button image instead of an icon.
        this.gameButtons[5].setBounds(this.boardRight + (this.sideWidth - this.buttonImages[0].getWidth())
                / 2, this.boardY, this.buttonImages[0].getWidth(), this.buttonImages[0]
                .getHeight());
        this.gameButtons[5].setImages(this.buttonImages[0],
                this.buttonImages[1], null, null);

        // 每个布局的首位为按钮个数，其后为按钮下标
        this.buttonLabels = new String[4];
        // Example: layout 0 shows save, load, random, finish and rotate during placement; layouts
        // 1, 2 and 3 show only reset, fire or restart.
        this.buttonLabels[0] = "501236";
        this.buttonLabels[1] = "14";
        this.buttonLabels[2] = "15";
        this.buttonLabels[3] = "17";

        // The board area covers the visible 96×96 view and starts with focus.
        area.set(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
        this.targetScreen = new ButtonPanel(area);
        this.targetScreen.active = true;
        this.targetScreen.setListener(this);

        area
                .set(this.boardX, this.boardY + this.boardHeight, this.boardWidth,
                        this.bottomBarHeight);
        this.layoutScreen = new ButtonPanel(area);

        this.layoutScreen.active = false;
        this.layoutScreen.setListener(this);

        // Four ship-length buttons under the board at x = buttonOffsets[1..4], each sized like the
        // horizontal ship image of that length. The selected image is the ship drawn over a solid
        // fill.
        this.aimButtons = new ImageButton[4];
        for (int counter = 0; counter < 4; counter++) {
            area.x = buttonOffsets[counter + 1];
            area.y = this.boardY + this.boardHeight;
            area.width = this.shipImages[1][counter + 1]
                    .getWidth();
            area.height = this.shipImages[1][counter + 1]
                    .getHeight();
            this.aimButtons[counter] = new ImageButton(area);
            Image tempImage = Image.createImage(area.width, area.height);
            Graphics tempGraphics = tempImage.getGraphics();
            tempGraphics.setColor(12881963);
            tempGraphics.fillRect(0, 0, area.width,
                    area.height);
            tempGraphics.drawImage(this.shipImages[1][counter + 1],
                    0, 0, Graphics.TOP | Graphics.LEFT);
            this.aimButtons[counter].setImages(
                    this.shipImages[1][counter + 1], tempImage, null, null);

            this.aimButtons[counter].visible = true;
            this.layoutScreen.add(this.aimButtons[counter]);
        }

        // 添加屏幕到屏幕管理器中
        this.screenManager.add(this.layoutScreen);
        this.screenManager.add(this.mainMenu);
        this.screenManager.add(this.actionMenu);
        this.screenManager.add(this.targetScreen);
    }

    /**
     * 创建棋盘图层和所有精灵
     * 
     */
    private final void buildLayers() {
        // Builds the 24×12 tile layer and every sprite. LayerManager paints earlier-appended
        // layers on top, so the cursor lies above explosions, shots, hit markers and ships, and
        // the sea tiles lie at the bottom.
        this.cellMap = new byte[24][12];
        this.layers = new LayerManager();
        // 8-pixel tiles. Columns 0–11 are the opponent's board and 12–23 are the local board, each
        // 12 rows high.
        this.board = new TiledLayer(24, 12, this.tileImage, this.cellSize, this.cellSize);
        this.board.setPosition(0, 0);
        this.cursor = new Sprite(this.cursorImage, this.cellSize, this.cellSize);
        this.cursor.setVisible(false);
        this.layers.append(this.cursor);
        this.explosions = new Sprite[3];
        for (int counter = 0; counter < 3; counter++) {
            this.explosions[counter] = new Sprite(this.explosionImage, this.cellSize, this.cellSize);
            this.explosions[counter].setVisible(false);
            this.layers.append(this.explosions[counter]);
        }
        // Initial targets only; attackSelectedCell or onShotsResult overwrite them before a shot
        // is animated.
        this.dropCols = new int[] { 0, 5, 11 };
        this.dropRows = new int[] { 0, 5, 10 };
        this.dropTypes = new int[] { 0, 0, 0 };
        this.dropDone = new boolean[3];
        this.missSprites = new Sprite[3];
        for (int counter = 0; counter < 3; counter++) {
            this.missSprites[counter] = new Sprite(this.missImage, this.cellSize, this.cellSize);
            this.missSprites[counter].setVisible(false);
            this.layers.append(this.missSprites[counter]);
        }
        // A fixed pool of 20 hit markers. When all are visible, findFreeHitSprite returns -1 and
        // further hits get no marker.
        this.hitSprites = new Sprite[20];
        for (int counter = 0; counter < 20; counter++) {
            this.hitSprites[counter] = new Sprite(this.hitMarkerImage, this.cellSize, this.cellSize);
            this.layers.append(this.hitSprites[counter]);
        }
        this.shipLengths = new byte[2][10];
        this.shipSunk = new byte[2][10];
        this.shipOrientations = new byte[2][10];
        this.shipCols = new int[2][10];
        this.shipRows = new int[2][10];
        this.shipSprites = new Sprite[2][10];
        this.shipCells = new int[4][2];
        this.shipCounts = new int[5];
        // Index 0 of each table is unused because lengths start at 1.
        this.rangeStart = new int[] { 0, 6, 3, 1, 0 };
        this.rangeEnd = new int[] { 0, 10, 6, 3, 1 };
        // Ships are appended from index 9 down to 0 for both players, so higher indices are
        // painted above lower ones.
        for (int counter = 9; counter >= 0; counter--) {
            this.shipSprites[0][counter] = new Sprite(this.shipPartImage);
            this.shipSprites[1][counter] = new Sprite(this.shipPartImage);
            this.layers.append(this.shipSprites[0][counter]);
            this.layers.append(this.shipSprites[1][counter]);
        }
        this.layers.append(this.board);
        // Starts at rest on the local half, the board used for placement.
        this.setPhase(1);
        this.layers.setViewWindow(this.boardWidth, 0, this.boardWidth, this.boardHeight);
    }

    /**
     * 初始化游戏数据
     * 
     */
    private final void initGameData() {
        // 重排海平面元素位置坐标
        this.cellSize = 8;
        // With 8-pixel cells the layout works out to a 96×96 board, a 12-pixel ship bar below it
        // (panelY 108) and a 32-pixel side panel to its right.
        this.bottomBarHeight = 12;
        this.marginTop = 0;
        this.boardY = 0;
        this.cellOffsets = new int[24];
        for (int counter = 0; counter < 24; counter++) {
            this.cellOffsets[counter] = counter * this.cellSize;
        }
        this.halfCell = this.cellSize / 2;
        this.quarterCell = this.cellSize / 4;

        // 海平面
        this.boardX = 0;
        this.boardWidth = 12 * this.cellSize;
        this.boardHeight = 12 * this.cellSize;

        this.boardRight = this.boardX + this.boardWidth;
        this.boardBottom = this.boardY + this.boardHeight;

        this.panelY = this.boardBottom + this.bottomBarHeight;
        this.sideWidth = 128 - this.boardRight;
        this.blinkOn = true;

        // Ship image lengths: length L gives L*8+4 pixels, so 12, 20, 28 and 36.
        for (int counter = 1; counter <= 4; counter++) {
            buttonCenters[counter] = counter * this.cellSize
                    + this.halfCell;
        }
        // Start positions in the ship sheets and the ship bar: 0, 12, 32, 60. Each equals the
        // previous start plus the previous length, and the last run ends at 96.
        buttonOffsets[4] = 7 * this.cellSize + this.halfCell;
        buttonOffsets[3] = 4 * this.cellSize;
        buttonOffsets[2] = this.bottomBarHeight;
        buttonOffsets[1] = 0;

        // Set up remaining game data.
        this.scrollSteps = new int[3];
        this.scrollSteps[0] = 4;
        this.scrollSteps[1] = 8;
        this.scrollSteps[2] = 12;
        this.slowFrameDelay = 25;
        this.normalFrameDelay = 150;
        this.scrollSpeed = 8;
        this.frameDelay = this.normalFrameDelay;
        this.inBattle = false;

        this.playerStatus = new int[] { 2, 2 };
        this.scores = new int[] { 0, 0 };
        this.points = new int[] { 0, 0 };
        this.shots = new int[] { 0, 0 };
        this.shotHits = new int[] { 0, 0 };

		this.round = 0;
        this.firstPlayer = -1;

        this.okCommand = new Command("确定", Command.OK, 1);
        this.cancelCommand = new Command("取消", Command.CANCEL, 2);
        this.saveCommand = new Command("保存", Command.OK, 1);
        this.loadCommand = new Command("调用", Command.OK, 1);
        this.scoreText = "还没有成绩！";
        this.historyText = "";

        // 定义布阵数据，前 9 个为随机布阵，后 6 个为保存的布阵
        this.savedLayouts = new String[15];
        this.savedLayouts[0] = "823632442882142842592322382A82";
        this.savedLayouts[1] = "8235732338A31638425A2112382A82";
        this.savedLayouts[2] = "6100A19139A31639535A2112312A82";
        this.savedLayouts[3] = "8231A35409A3142513592113A52A82";
        this.savedLayouts[4] = "7331A33216A3142860452113A52A82";
        this.savedLayouts[5] = "7331A39716A3142330282113A12992";
        this.savedLayouts[6] = "5131A39716A3652930112353A12992";
        this.savedLayouts[7] = "6801A3971613353930112163A12992";
        this.savedLayouts[8] = "0611A39716137A0930112483A12992";
        this.savedLayouts[9] = "1111416411715719711A14A17A1AA1";
        this.savedLayouts[10] = "1111416411715719711A14A17A1AA1";
        this.savedLayouts[11] = "1111416411715719711A14A17A1AA1";
        this.savedLayouts[12] = "1111416411715719711A14A17A1AA1";
        this.savedLayouts[13] = "1111416411715719711A14A17A1AA1";
        this.savedLayouts[14] = "1111416411715719711A14A17A1AA1";

        // 局终时在棋盘上显示的图案
        this.presetLayouts = new String[2];
        this.presetLayouts[0] = "A9121314151617181922242632343639424344454647484962636465697376798283848586878889939699A3";
        this.presetLayouts[1] = "233234353637383B41444A50515459616465666768717374798182848A9194959697989B";

        this.restoredGame = false;
    }

    /**
     * 按指定布阵放置战舰
     * @param presetId -
     *            布阵下标
     * 
     */
    private final void playPreset(int presetId) {
        // Applies stored layout presetId to the local fleet: the board and both fleets are reset,
        // then ship i takes its column (+12 to reach the local half), row and orientation from
        // characters 3i, 3i+1 and 3i+2.
        this.resetBoard(true);

        for (int counter = 0; counter < 10; counter++) {
            this.selectedIndex = counter;
            this.cursor.setVisible(false);
            this
                    .placeShip(
                            (byte) 0,
                            this.selectedIndex,
                            charToDigit(this.savedLayouts[presetId]
                                    .charAt(counter * 3))
                                    + 12,
                            charToDigit(this.savedLayouts[presetId]
                                    .charAt(counter * 3 + 1)),
                            (byte) charToDigit(this.savedLayouts[presetId]
                                    .charAt(counter * 3 + 2)),
                            this.shipTypeOf(counter), true, (byte) 0);
            // Tile 3 marks the ring around each placed ship. A ship whose entry fails the bounds
            // check in placeShip keeps the hidden parked state set by resetShips.
            this.clearShipCells(this.selectedIndex, 3);

        }
        // Zero counts make hasShipsToPlace false, so the layout counts as finished, and the finish
        // button is flashed.
        this.clearShipCounts();
        this.cursor.setVisible(true);
        this.flashButton(3);
    }

    /**
     * Only a finished layout can be saved. It goes into slot 9 plus the chosen form row and into
     * record row+1 of the record store.
     */
    private final void saveLayout() {
        if (this.hasShipsToPlace()) {
            return;
        }

        int selectedIndex = this.layoutChoice.getSelectedIndex();
        this.savedLayouts[9 + selectedIndex] = this.encodeLayout();
        // 保存布阵到RecordStore中
        this.saveRecordStore(selectedIndex);
    }

    private final void loadLayout() {
        this.playPreset(9 + this.layoutChoice.getSelectedIndex());
    }

    /**
     * Picks built-in layout 0–8 from the clock. The sign check turns a negative remainder
     * positive.
     */
    private final void playRandomPreset() {
        long preset = System.currentTimeMillis() % 9L;
        if (preset < 0L) {
            preset = (-1L) * preset;
        }
        this.playPreset((int) preset);
    }

    /**
     * 将本方布阵编码为字符串
     * @return a string containing the layout information
     */
    private final String encodeLayout() {

        // Inverse of playPreset's decoding. For example, a ship at layer column 14, row 3,
        // orientation 1 adds "231": normalizeColumn gives 2, the row becomes '3', and the
        // orientation byte is appended as its decimal digits.
        StringBuffer strBuf = new StringBuffer();
        for (int counter = 0; counter < 10; counter++) {
            strBuf.append(digitToChar(this
                    .normalizeColumn(shipCols[0][counter])));
            strBuf.append(digitToChar(shipRows[0][counter]));
            strBuf.append(shipOrientations[0][counter]);

        }
        return strBuf.toString();
    }

    /**
     * 将字符变换成相应的数字
     * @param value  -  变换值
     * @return  转换后的数字
     */
    private final int charToDigit(char value) {
        // Single-character decoding for saved layouts, button labels and end patterns: 'A' is 10,
        // 'B' is 11, and any other character is its code minus '0', so '7' gives 7. Other
        // characters are not checked.
        if (value == 'A') {
            return 10;
        }
        if (value == 'B') {
            return 11;
        }
        return value - 48;
    }

    /**
     * Inverse of charToDigit for 0–11. For example, 11 gives 'B' and 4 gives '4'.
     */
    private final char digitToChar(int value) {
        if (value == 10) {
            return 'A';
        }
        if (value == 11) {
            return 'B';
        }

        return (char) (value + 48);

    }

    /**
     * 重置棋盘
     * @param fullReset  -  是否同时重置战舰
     * 
     */
    private final void resetBoard(boolean fullReset) {
        // Clears all tiles. When fullReset is true, both fleets are also parked and hidden, and
        // the placement counts are set back to 4, 3, 2, 1.
        this.clearBoard();
        if (fullReset) {
            this.resetShips();
        }
        this.initShipCounts();
    }

    private final void clearBoard() {
        for (int col = 0; col < 24; col++) {
            for (int row = 0; row < 12; row++) {
                // Tile 1 is the plain sea tile; rings around ships are painted over it with tiles
                // 2 and 3.
                this.cellMap[col][row] = 1;
                this.board.setCell(col, row, this.cellMap[col][row]);
            }
        }
    }

    /**
     * Parks every ship as a hidden 1-cell horizontal ship at row 5, at column 18 on the local half
     * or column 5 on the opponent half, and clears its sunk flag.
     */
    private final void resetShips() {
        for (byte playerCounter = 0; playerCounter < 2; playerCounter++) {
            for (int shipCounter = 0; shipCounter < 10; shipCounter++) {

                if (playerCounter == 0) {
                    this.shipSprites[playerCounter][shipCounter]
                            .setPosition(18 * this.cellSize, 5 * this.cellSize);
                    this.shipCols[playerCounter][shipCounter] = 18;
                } else {
                    this.shipSprites[playerCounter][shipCounter]
                            .setPosition(5 * this.cellSize, 5 * this.cellSize);
                    this.shipCols[playerCounter][shipCounter] = 5;
                }
                this.shipSprites[playerCounter][shipCounter]
                        .setVisible(false);

                this.shipLengths[playerCounter][shipCounter] = 1;
                this.shipSunk[playerCounter][shipCounter] = 0;
                this.shipOrientations[playerCounter][shipCounter] = 1;
                this.shipRows[playerCounter][shipCounter] = 5;

            }
        }

    }

    /**
     * Shows or hides the aiming cursor and moves it to cell (5,5) of the opponent half; player 1's
     * bounds are used for the check, and the move only happens when the cursor is visible. It also
     * grants three shots when shown and none when hidden.
     */
    private final void showCursor(boolean visible) {

        this.cursor.setVisible(visible);

        this.moveCursor(5, 5, (byte) 1);
        if (visible) {
            this.remainingHits = 3;
        } else {
            this.remainingHits = 0;
        }

    }

    /**
     * Local layout submitted: marks the local player ready, shows only the reset command, enters
     * state 2 and zeroes the counts so the ship bar shows 0 for each length.
     */
    private final void beginBattle() {

        this.playerStatus[0] = 0;
        this.showButtonLabel(1);
        this.gameState = 2;

        this.clearShipCounts();
    }

    /**
     * Enters the firing state: only the fire button is shown, the board gets focus, and the view
     * scrolls from the local board to the opponent board.
     */
    private final void beginBattleTurns() {
        this.showButtonLabel(2);
        this.showAimScreen();
        this.gameState = 3;
        this.inBattle = true;
        this.setPhase(3);
    }

    /**
     * 重启游戏
     * 
     */
    private final void restartGame() {
        // Puts the screen back into placement: the timer is stopped, the placement commands are
        // shown, both fleets are reset, markers, shots and explosions are hidden, and the cursor
        // returns to local cell (18,5) with ship slot 0 selected.
        this.stopCountdown();

        this.showButtonLabel(0);
        this.inBattle = false;
        this.resetBoard(true);

        this.hitIndex = 0;

        // Markers are also moved to the origin, not only hidden, so readBoardHits and the
        // animation reposition them before showing them again.
        for (int counter = 0; counter < 20; counter++) {
            this.hitSprites[counter].setPosition(0, 0);
            this.hitSprites[counter].setVisible(false);
        }
        for (int counter = 0; counter < 3; counter++) {
            this.explosions[counter].setVisible(false);
            this.explosions[counter].setPosition(0, 0);
            this.missSprites[counter].setVisible(false);
            this.dropDone[counter] = false;
        }
        this.cursor.setPosition(18 * this.cellSize, 5 * this.cellSize);
        this.cursor.setVisible(true);
        this.cursorCol = 18;
        this.cursorRow = 5;
        this.selectedIndex = 0;
        this.gameState = 0;
        this.showAimScreen();
        this.surrenderRequests = 0;
        this.setPhase(1);

        this.restoredGame = false;
        this.resetToPlacement();
    }

    /**
     * Clears scores and statistics for both players and marks both as neutral (status 2) before a
     * new game.
     */
    private final void resetPlayers() {
        for (int counter = 0; counter < 2; counter++) {
            this.playerStatus[counter] = 2;
            this.scores[counter] = 0;
            this.points[counter] = 0;
            this.shots[counter] = 0;
            this.shotHits[counter] = 0;
        }
        this.round = 0;
        this.scoreText = "";
        this.historyText = "";
    }

    /**
     * The placement fleet is four 1-cell, three 2-cell, two 3-cell and one 4-cell ship, ten in
     * all, matching the index ranges in rangeStart and rangeEnd.
     */
    private final void initShipCounts() {
        this.shipCounts[1] = 4;
        this.shipCounts[2] = 3;
        this.shipCounts[3] = 2;
        this.shipCounts[4] = 1;
    }

    private final void clearShipCounts() {
        this.shipCounts[1] = 0;
        this.shipCounts[2] = 0;
        this.shipCounts[3] = 0;
        this.shipCounts[4] = 0;
    }

    /**
     * 布阵阶段是否还有未放置的战舰
     * @return true or false
     */
    private final boolean hasShipsToPlace() {
        // Outside the placement state this reports false, so placement keys and commands that
        // depend on it do nothing there.
        if (this.gameState != 0) {
            return false;
        }
        for (int counter = 1; counter <= 4; counter++) {
            if (this.shipCounts[counter] >= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 定位船只的主要方法
     * @param player -
     *            玩家下标
     * @param shipindex -
     *            战舰下标
     * @param col -
     *            横坐标
     * @param row -
     *            纵坐标
     * @param orientation -
     *            方向
     * @param itemLength -
     *            船只长度
     * @param updateDisplay -
     *            是否更新精灵图片
     * @param type -
     *            是否击沉
     * @return 是否放置成功
     */
    private final boolean placeShip(byte player, int shipindex, int col,
            int row, byte orientation, byte itemLength, boolean updateDisplay,
            byte type) {
        // Only the board bounds for that player's half are checked here; spacing between ships is
        // checked separately by canPickUpShip.
        if (!this.canPlaceShip(player, col, row, orientation, itemLength)) {
            return false;
        }
        this.shipCols[player][shipindex] = col;
        this.shipRows[player][shipindex] = row;
        this.shipOrientations[player][shipindex] = orientation;
        this.shipLengths[player][shipindex] = itemLength;

        // The sprite starts a quarter cell (2 pixels) up and left of the cell, so the
        // 4-pixel-longer ship images overhang their cells evenly.
        this.shipSprites[player][shipindex]
                .setPosition(this.cellOffsets[col] - this.quarterCell,
                        this.cellOffsets[row] - this.quarterCell);
        // Only two image directions exist, so orientations 2 and 3 use the images for 0 and 1.
        if (orientation > 1) {
            orientation -= 2;
        }
        // Without a display update, only the stored position changes. The sprite keeps its old
        // image and visibility, and the sunk flag is left untouched.
        if (!updateDisplay) {
            return true;
        }
        Image shipImage;
        if (type == 1) {
            shipImage = this.dimShipImages[orientation][itemLength];
        } else {
            shipImage = this.shipImages[orientation][itemLength];
        }
        this.shipSunk[player][shipindex] = type;

        // 重新设置精灵的图片和大小
        this.shipSprites[player][shipindex].setImage(shipImage,
                shipImage.getWidth(), shipImage.getHeight());
        this.shipSprites[player][shipindex].setVisible(true);
        return true;
    }

    /**
     * 移动光标或当前战舰
     * @param col -
     *            目标列
     * @param row -
     *            目标行
     * 
     */
    private final void moveCursorOrShip(int col, int row) {

        // During placement, a move off an edge of the local half wraps to the opposite edge. The
        // direction records which edge was crossed (2 top, 0 bottom, 1 left, 3 right, 4 none), so
        // a carried ship can be clamped to fit.
        if (this.gameState == 0) {

            // 越界时绕到另一边，并记下方向
            int direction = 4;
            if (row < 0) {
                row = 11;
                direction = 2;
            } else if (row > 11) {
                row = 0;
                direction = 0;
            } else if (col < 12) {
                col = 23;
                direction = 1;
            } else if (col > 23) {
                col = 12;
                direction = 3;
            }

            // 移动光标
            this.moveCursor(col, row, (byte) 0);

            // The carried ship follows the cursor only while it is visible and ships remain to
            // place.
            if (this.shipSprites[0][this.selectedIndex] 
            		.isVisible()
                    && this.hasShipsToPlace()) {
                // 不能在此位置放置时，调整到边界处
                if (!this
                        .canPlaceShip(
                                (byte) 0,
                                col,
                                row,
                                this.shipOrientations[0][this.selectedIndex],
                                this.shipLengths[0][this.selectedIndex])) {
                    // Worked example: a horizontal 3-cell ship moved left from column 12 wraps to
                    // 23, which does not fit, so it snaps to column 21. Moved right from column
                    // 21, column 22 does not fit; because 22 equals 23-3+2, it wraps to column 12.
                    if (this.shipOrientations[0][this.selectedIndex] != 3
                            && this.shipOrientations[0][this.selectedIndex] != 1) {
                        if (this.shipOrientations[0][this.selectedIndex] == 0
                                || this.shipOrientations[0][this.selectedIndex] == 2) {
                            // Vertical case, same rule on rows. For example, a 4-cell ship moved
                            // down from row 8 reaches row 9, which equals 11-4+2, so it wraps to
                            // row 0; moving up from row 0 lands it on row 8.
                            if (direction == 2) {
                                row = 11 - this.shipLengths[0][this.selectedIndex] + 1;
                            } else if (direction == 0
                                    || row == 11 - this.shipLengths[0][this.selectedIndex] + 2) {
                                row = 0;
                            }
                        }
                    } else if (direction == 1) {
                        col = 23 - this.shipLengths[0][this.selectedIndex] + 1;
                    } else if (direction == 3
                            || col == 23 - this.shipLengths[0][this.selectedIndex] + 2) {
                        col = 12;
                    }
                }

                // The old ring is erased with sea tiles. The ship moves without redrawing, every
                // visible ship's ring is repainted with tile 3 to restore neighbours that shared
                // the erased cells, and then the carried ship's ring is drawn with tile 2.
                this.removeShipCells(this.selectedIndex);

                // 设置新的船只坐标点和方向
                this.placeShip((byte) 0, this.selectedIndex, col,
                        row, this.shipOrientations[0][this.selectedIndex],
                        this.shipLengths[0][this.selectedIndex],
                        false, (byte) 0);
                this.triggerFlash(3);
                this.clearShipCells(this.selectedIndex, 2);
                this.moveCursor(this.shipCols[0][this.selectedIndex],
                        this.shipRows[0][this.selectedIndex], (byte) 0);
                return;
            }
            return;
        }
        // While firing, the cursor wraps within the opponent half (columns 0–11) and is positioned
        // directly, not through moveCursor's bounds check.
        if (this.gameState == 3) {
            if (row < 0) {
                row = 11;
            } else if (row > 11) {
                row = 0;
            } else if (col < 0) {
                col = 11;
            } else if (col > 11) {
                col = 0;
            }
            this.cursorCol = col;
            this.cursorRow = row;

            // 设置新的光标坐标
            this.cursor.setPosition(this.cellOffsets[col],
                    this.cellOffsets[row]);
        }

    }

    /**
     * 确定是否可以以给予的方向放置在板上的船只
     * @param player -
     *            玩家下标
     * @param col -
     *            横坐标
     * @param row -
     *            纵坐标
     * @param orientation -
     *            船的方向
     * @param itemLength -
     *            需要被放置的船只长度
     * @return 船是否可以放置
     */
    private final boolean canPlaceShip(byte player, int col, int row,
            byte orientation, byte itemLength) {

        // Rejects lengths outside 1–4 and orientations outside 0–3 before any bounds are computed.
        if (itemLength < 1 || itemLength > 4 || orientation < 0
                || orientation > 3) {
            return false;
        }

        int minCol = 0;
        int maxCol = 0;

        // 本方在右半边，对方在左半边
        if (player == 0) {
            minCol = 12;
            maxCol = 23;
        } else if (player == 1) {
            minCol = 0;
            maxCol = 11;
        }

        int maxRow = 11;

        // Worked example for player 0: a horizontal 4-cell ship fits at columns 12–20 (maxCol
        // 23+1-4) and rows 0–11. A vertical one fits at columns 12–23 and rows 0–8 (maxRow 12-4).
        if (col >= minCol && row >= 0) {
            if (orientation != 0 && orientation != 2) {
                if (orientation == 1 || orientation == 3) {
                    maxCol = maxCol + 1 - itemLength;
                }
            } else {
                maxRow = 12 - itemLength;
            }
            if (col <= maxCol && row <= maxRow) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 战舰能否放在当前位置
     * @param shipIndex -
     *            战舰的下标
     * @return 能否放下
     */
    private final boolean canPickUpShip(int shipIndex) {
        // Despite its name, this validates the selected local ship's current position before
        // dropShip fixes it in place. It returns false if another visible ship touches it,
        // diagonals included, or if it lies on the edge more than the rule below allows.
        int startColumn = this.shipCols[0][shipIndex];
        int startRow = this.shipRows[0][shipIndex];
        int endColumn;
        int endRow;

        // End coordinates are exclusive. For example, a horizontal 2-cell ship at (14,3) gives
        // endColumn 16 and endRow 4, so the scan below covers columns 13–16 and rows 2–4.
        if (this.shipOrientations[0][shipIndex] != 0
                && this.shipOrientations[0][shipIndex] != 2) {
            endColumn = startColumn + this.shipLengths[0][shipIndex];
            endRow = startRow + 1;
        } else {
            endColumn = startColumn + 1;
            endRow = startRow + this.shipLengths[0][shipIndex];
        }

        // 周围一格内不能有其它战舰
        for (int col = startColumn - 1; col <= endColumn; col++) {
            for (int row = startRow - 1; row <= endRow; row++) {
                // The selected ship itself is excluded from the search, so its own cells do not
                // block it.
                if (this.findShipAt(col, row, (byte) 0,
                        true) != -1) {
                    return false;
                }
            }
        }

        // 最多一格可以靠边，潜艇不能靠边
        int shipCount = 0;
        // Counts how many of the ship's cells lie on an edge of the local half. A 1-cell ship may
        // not touch an edge at all, and any longer ship may have at most one edge cell. For
        // example, a vertical 3-cell ship on column 12 fails, while a horizontal one starting
        // there passes.
        for (int counter = 0; counter < this.shipLengths[0][shipIndex]; counter++) {
            if (startColumn <= 12 || startColumn >= 23
                    || startRow <= 0 || startRow >= 11) {

                shipCount++;
                if (this.shipTypeOf(shipIndex) == 1 
                		|| shipCount >= 2) {
                    return false;
                }
            }

            if (this.shipOrientations[0][shipIndex] != 0
                    && this.shipOrientations[0][shipIndex] != 2) {
                startColumn++;
            } else {
                startRow++;
            }
        }
        return true;
    }

    /**
     * 实现光标移动的方法
     * @param col -
     *            目标列
     * @param row -
     *            目标行
     * @param player -
     *            检查范围所用的玩家下标
  	 * @return 是否移动
     */
    private final boolean moveCursor(int col, int row, byte player) {
        // Returns false without moving when the cursor is hidden or the target cell is outside the
        // given player's half; the bounds come from canPlaceShip applied to a 1-cell ship.
        if (!this.cursor.isVisible()) {
            return false;
        }
        if (!this.canPlaceShip(player, col, row,
                (byte) 1, (byte) 1)) {
            return false;
        }
        // 设置新的光标坐标
        this.cursorCol = col;
        this.cursorRow = row;
        this.cursor.setPosition(this.cellOffsets[col],
                this.cellOffsets[row]);
        return true;
    }

    /**
     * 重新绘制所有可见战舰周围的格子
     * @param cellState -
     *            格子的图块
     * 
     */
    private final void triggerFlash(int cellState) {
        // Repaints the ring of every visible local ship with the given tile. moveCursorOrShip and
        // rotateShip use this after erasing a ring that neighbouring ships may share.
        for (int counter = 0; counter < 10; counter++) {
            if (this.shipSprites[0][counter].isVisible()) {
                this.clearShipCells(counter, cellState);
            }
        }

    }

    /**
     * Tile 1 turns the ring back into plain sea.
     */
    private final void removeShipCells(int shipIndex) {
        this.clearShipCells(shipIndex, 1);

    }

    /**
     * 设置战舰周围一圈格子的图块
     * @param shipIndex -
     *            战舰的下标
     * @param celltype -
     *            格子的图块
     * 
     */
    private final void clearShipCells(int shipIndex, int celltype) {
        // Paints the one-cell ring around a local ship, not the ship's own cells. For example, a
        // vertical 2-cell ship at (15,4) gets columns 14 and 16 on rows 3–6, plus cells (15,3) and
        // (15,6).
        int startColumn = this.shipCols[0][shipIndex];
        int startRow = this.shipRows[0][shipIndex];
        byte orientation = this.shipOrientations[0][shipIndex];
        byte itemLength = this.shipLengths[0][shipIndex];

        // Orientations outside 0–3 paint nothing.
        if (orientation != 1 && orientation != 3) {
            if (orientation == 0 || orientation == 2) {
                for (int counter = 0; counter < itemLength + 2; counter++) {
                    this.setBoardCell(startColumn - 1, startRow - 1 + counter,
                            celltype);
                    this.setBoardCell(startColumn + 1, startRow - 1 + counter,
                            celltype);
                }
                this.setBoardCell(startColumn, startRow - 1, celltype);
                this.setBoardCell(startColumn, startRow + itemLength, celltype);
                return;
            }
            return;
        }
        for (int counter = 0; counter < itemLength + 2; counter++) {
            this.setBoardCell(startColumn - 1 + counter, startRow - 1,
                    celltype);
            this.setBoardCell(startColumn - 1 + counter, startRow + 1,
                    celltype);
        }
        this.setBoardCell(startColumn - 1, startRow, celltype);
        this.setBoardCell(startColumn + itemLength, startRow, celltype);

    }

    /**
     * 防止数组越界
     * @param col -
     *            相应的列
     * @param row -
     *            相应的行
     * @param celltype -
     *            格子的图块
     * 
     */
    private final void setBoardCell(int col, int row, int celltype) {
        // Cells outside the 24×12 layer are skipped, so rings of ships on the border are simply
        // clipped instead of failing.
        if (col >= 0 && col <= 23 && row >= 0 && row <= 11) {
            this.board.setCell(col, row, celltype);
            return;
        }
    }

    /**
     * The new thread runs run(), which only loops when it is the thread stored in gameThread.
     */
    private final void startThread() {
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Clears the running flag and the thread reference, then waits 150 ms, the normal frame delay,
     * before returning. An interruption of that sleep is ignored.
     */
    private final void stopThread() {
        this.running = false;
        this.gameThread = null;
        try {
            Thread.sleep(150L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * 动画线程
     * 
     */
    public final void run() {
        // A thread that is not the current gameThread returns at once, so a stale or extra thread
        // does no work.
        if (Thread.currentThread() == this.gameThread) {
            while (this.running) {
                this.frameStart = System.currentTimeMillis();
                if (this.lastTickTime == 0L) {
                    this.lastTickTime = this.frameStart;
                }

                // 每过一秒更新一次计时
                if (this.frameStart - this.lastTickTime + this.tickRemainder > 1000L) {
                    this
                            .updateGame((this.frameStart - this.lastTickTime + this.tickRemainder) / 1000L);
                    this.tickRemainder = (this.frameStart - this.lastTickTime + this.tickRemainder) % 1000L;
                    this.lastTickTime = this.frameStart;
                }

                // Update our frame.
                this.updateFrame();

                // Paint our frame.
                this.paintFrame(this.canvasGraphics);

                // Compute total frame time.
                this.frameEnd = System.currentTimeMillis();
                this.frameTime = (int) (this.frameEnd - this.frameStart);

                // How long should we 'sleep' to synchronize the frame?
                long sleepTime = this.frameDelay - this.frameTime;

                if (sleepTime > 0L) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // An interrupted sleep stops the loop.
                        this.stopThread();
                    }
                }
            }
            return;
        }
    }

    /**
     * 逐帧更新
     * 
     */
    private final void updateFrame() {

        // Hit markers, shots and explosions step through their frame sequences every frame,
        // whether or not they are visible.
        for (int counter = 0; counter < 20; counter++) {
            this.hitSprites[counter].nextFrame();
        }
        for (int counter = 0; counter < 3; counter++) {
            this.missSprites[counter].nextFrame();
            this.explosions[counter].nextFrame();
        }
        // The scroll step is applied before the mode checks, so in mode 5 the animation's own
        // scrollDelta also moves the view.
        this.scrollX += this.scrollDelta;
        if (this.scrollMode == 5) {
            this.updateScrollAnimation();
        }
        // 滚到尽头时停止滚动
        else if (this.scrollX < 0) {
            this.setPhase(2);
        } else if (this.scrollX > this.boardWidth) {
            this.setPhase(1);
        }

        // 更新图层的管理器
        this.layers.setViewWindow(this.scrollX, 0, this.boardWidth,
                this.boardHeight);
    }

    /**
     * 炸弹投下的动画
     * 
     */
    private final void updateScrollAnimation() {
        // Five steps per shot volley: jump to the firing side, launch the three shots from its
        // centre, scroll to the other board while they climb, drop them from above their targets,
        // then show explosions and results.
        switch (this.animStep) {

        case 0:
            // Firing side 0 starts on the local board (scrollX 96) and side 1 on the opponent
            // board (scrollX 0).
            this.scrollX = this.boardWidth * (1 - this.scrollDirection);
            this.playSound(0);
            this.animStep++;
            return;

        case 1: {
            // 炸弹从发射方棋盘中央飞出
            for (int counter = 0; counter < 3; counter++) {
                // Shots start at the firing side's centre cell, column 6 of its half (layer column
                // 18 for the local side) and row 6.
                this.missSprites[counter].setPosition(
                        this.cellOffsets[this.toPlayerColumn(6,
                                this.scrollDirection)],
                        this.cellOffsets[6]);
                this.missSprites[counter].setVisible(true);
                this.dropDone[counter] = false;
            }

            if (this.scrollDirection == 0) {
                this.scrollDelta = -this.scrollSpeed;
            } else if (this.scrollDirection == 1) {
                this.scrollDelta = this.scrollSpeed;
            }
            this.animStep++;
            return;
        }

        case 2: {
            // 炸弹上升并随屏幕滚动
            for (int counter = 0; counter < 3; counter++) {
                // Each shot moves sideways by the same amount as the view, so it keeps its screen
                // x while scrolling. It rises by its own speed until it is above the top edge.
                if (this.missSprites[counter].getY() > -this.cellSize) {
                    this.missSprites[counter]
                            .setPosition(
                                    this.missSprites[counter].getX()
                                            + this.scrollDelta,
                                    this.missSprites[counter].getY()
                                            - this.scrollSteps[counter]);
                }
            }

            // 如果我们到达左或右，阶段结束
            if (this.scrollDirection == 0) {
                // Reaching the end of the scroll clamps the view exactly to that board and
                // advances the step. Until then, the break leaves the step unchanged for the next
                // frame.
                if (this.scrollX < 0) {
                    this.scrollDelta = 0;
                    this.scrollX = 0;
                    this.animStep++;
                    return;
                }
                break;
            }
            if (this.scrollDirection == 1
                    && this.scrollX > this.boardWidth) {
                this.scrollDelta = 0;
                this.scrollX = this.boardWidth;
                this.animStep++;
                return;
            }
            break;

        }

        case 3: {
            // 把炸弹移到目标列的上方
            for (int counter = 0; counter < 3; counter++) {
                // All three shots are moved one cell above the top edge, over their target
                // columns, ready to fall.
                this.missSprites[counter].setPosition(
                        this.cellOffsets[this.dropCols[counter]], -this.cellSize);
            }
            this.animStep++;
            return;
        }

        case 4: {
            // 炸弹落下
            for (int counter = 0; counter < 3; counter++) {

                // 到达目标格时爆炸
                if (this.missSprites[counter].isVisible()
                        && this.missSprites[counter].getY() >= this.cellOffsets[this.dropRows[counter]]) {
                    this.missSprites[counter].setVisible(false);
                    this.explosions[counter].setPosition(this.cellOffsets[this.dropCols[counter]],
                            this.cellOffsets[this.dropRows[counter]]);

                    this.explosions[counter].setFrame(0);
                    this.explosions[counter].setVisible(true);
                }
				// 否则继续向下移动
				else if (this.missSprites[counter].isVisible()) {
                    // The fall is clamped so a shot stops exactly on its target row instead of
                    // passing it. For example, shot 2 falling 12 pixels per frame toward row 5 (y
                    // 40) goes -8, 4, 16, 28, 40.
                    if (this.missSprites[counter].getY()
                            + this.scrollSteps[counter] > this.cellOffsets[this.dropRows[counter]]) {
                        this.missSprites[counter].setPosition(this.missSprites[counter].getX(),
                                this.cellOffsets[this.dropRows[counter]]);
                    } else {
                        this.missSprites[counter].setPosition(this.missSprites[counter].getX(),
                                this.missSprites[counter].getY()
                                        + this.scrollSteps[counter]);
                    }
                }

                // 爆炸动画结束后标记落空或命中
                if (this.explosions[counter].isVisible()
                        && this.explosions[counter].getFrame() >= this.explosions[counter]
                                .getFrameSequenceLength() - 1) {
                    this.explosions[counter].setVisible(false);

                    if (this.dropTypes[counter] == 1) {
                        this.setBoardCell(this.dropCols[counter], this.dropRows[counter], 4);
                    } else if (this.dropTypes[counter] == 2) {
                        this.hitIndex = this.findFreeHitSprite();

                        if (this.hitIndex >= 0 && this.hitIndex < 20) {
                            this.hitSprites[this.hitIndex].setPosition(this.cellOffsets[this.dropCols[counter]],
                                    this.cellOffsets[this.dropRows[counter]]);
                            this.hitSprites[this.hitIndex].setVisible(true);
                        }
                    }
                    this.dropDone[counter] = true;
                }
            }
            // When all three shots are done, the volley is reported and resolved. The step then
            // moves to 5, where nothing more happens until the next volley.
            if (this.dropDone[0] && this.dropDone[1] && this.dropDone[2]) {
                this.finishScrollAnimation();
                this.animStep++;
            }
            break;
        }

        default:
            break;
        }
    }

    private final void finishScrollAnimation() {

        // Tells the server the animation finished, draws any ships now marked sunk for
        // currentPlayer, then moves the view.
        this.sendAnimationDone();

        this.resolveShots(this.currentPlayer);
        if (this.currentPlayer == 0) {
            this.setPhase(3);
        } else {
            this.setPhase(2);
        }

        // 局终时显示结果图案
        if (this.restoredGame) {
            if (this.firstPlayer == 0) {
				this.clearBoard();
                // Pattern 0 is drawn with all ships parked and hidden, so only the pattern
                // remains.
                this.resetShips();
                this.playPresetLayout(0);
                this.playSound(3);
            } else if (this.firstPlayer == 1) {
				this.clearBoard();
                this.playPresetLayout(1);
                this.playSound(4);
                this.setPhase(3);
            }
            this.showButtonLabel(3);
            this.startCountdown(15);
            this.actionMenu.clearSelection();
            this.actionMenu.select(this.gameButtons[7]);
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {

    }

    public final void keyPressed(int keyCode) {
        // App.mapKeyCode normalises device key codes. The soft keys (-21, -22) and -23 are ignored
        // here; the soft keys are handled on release in keyReleased.
        int key = App.mapKeyCode(keyCode);

        if (key == -23 || key == -21 || key == -22) {
            return;
        }
        // Keys that arrive before startGame has built the screens are dropped.
        if (this.screenManager == null) {
            return;
        }
        // Shortcut keys close the menu and move focus to the board first, so they always reach
        // handleKey below.
        if (key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM7
                || key == KEY_NUM9 || key == KEY_STAR || key == KEY_POUND
                || key == KEY_NUM0) {
            this.setMenuVisible(false);
            this.showAimScreen();
        }
        if (this.screenManager.getActive().equals(
                this.targetScreen)) {

            this.handleKey(key);
            return;
        }
        this.screenManager.handleKey(key);

    }

    /**
     * Marks all four scratch cell slots empty (-1), so isShipCell stops at the first unused slot.
     */
    private final void clearShotCells() {
        for (int counter = 0; counter < 4; counter++) {
            this.shipCells[counter][0] = -1;
            this.shipCells[counter][1] = -1;
        }

    }

    /**
     * 由玩家 id 取得玩家下标
     * @param currentplayerid - 玩家 id
     * @return 0 为本方，1 为对方
     */
    private final byte playerIndexFor(int currentplayerid) {
        // Compares with the local player's codeCopy; any other value, including an unknown id,
        // maps to 1. readBoardHits passes seat numbers 0 and 1 computed from record positions.
        if (gameSession.players[0].codeCopy == currentplayerid) {
            return 0;
        }
        return 1;
    }

    /**
     * Maps a ship index to its length: 0 gives 4, 1–2 give 3, 3–5 give 2, 6–9 give 1, and anything
     * else gives 0. This matches rangeStart and rangeEnd.
     */
    private final byte shipTypeOf(int shipIndex) {

        int shipType = 0;
        if (0 == shipIndex) {
            shipType = 4;
        } else if (shipIndex > 0 && shipIndex < 3) {
            shipType = 3;
        } else if (shipIndex > 2 && shipIndex < 6) {
            shipType = 2;
        } else if (shipIndex > 5 && shipIndex < 10) {
            shipType = 1;
        }
        return (byte) shipType;

    }

    /**
     * Takes a ship index and returns a label plus that number, such as "DESTROYER 4" for index 4.
     * sendLayout puts it into each ship record's 32-byte name field.
     */
    private final String shipName(int shipType) {
        String shipName = "";
        if (0 == shipType) {
            shipName = "CARRIER " + shipType;
        }
        if (shipType > 0 && shipType < 3) {
            shipName = "CRUISER " + shipType;
        }
        if (shipType > 2 && shipType < 6) {
            shipName = "DESTROYER " + shipType;
        }
        if (shipType > 5 && shipType < 10) {
            shipName = "SUB " + shipType;
        }
        return shipName;
    }

    /**
     *	在游戏回合中发出声音提示
 	 * @param type -
     *            声音的类型
     */
    public final void playSound(int type) {
        // Sounds are suppressed until the server's game info has marked the session connected.
        if (!connected)
            return;
        App.playSound(type);
    }

    /**
     * Fills the scratch buffer with the cells of one ship, walking right for orientations 1/3 and
     * down for 0/2. For example, a horizontal 3-cell ship at (14,2) gives (14,2), (15,2) and
     * (16,2), and the fourth slot stays -1.
     */
    private final void markShipCells(int player, int shipIndex) {
        this.clearShotCells();

        for (int cellCount = 0; cellCount < this.shipLengths[player][shipIndex]; cellCount++) {
            if (this.shipOrientations[player][shipIndex] != 0
                    && this.shipOrientations[player][shipIndex] != 2) {
                if (this.shipOrientations[player][shipIndex] == 1
                        || this.shipOrientations[player][shipIndex] == 3) {
                    this.shipCells[cellCount][0] = this.shipCols[player][shipIndex]
                            + cellCount;
                    this.shipCells[cellCount][1] = this.shipRows[player][shipIndex];
                }
            } else {
                this.shipCells[cellCount][0] = this.shipCols[player][shipIndex];
                this.shipCells[cellCount][1] = this.shipRows[player][shipIndex]
                        + cellCount;
            }

        }

    }

    /**
     * 找到指定位置的战舰
     * @param col -
     *            横坐标
     * @param row -
     *            纵坐标
     * @param player -
     *            玩家下标
     * @param excludeShip -
     *            是否跳过当前选中的战舰
     * @return  船的下标，没有船时为-1
     */
    private final int findShipAt(int col, int row, byte player,
            boolean excludeShip) {
        // Local ships count only while visible. Opponent ships count regardless of visibility,
        // because their positions may be known from packets while their sprites stay hidden. The
        // first matching index is returned.
        for (int counter = 0; counter < 10; counter++) {
			if (this.shipSprites[player][counter].isVisible()
                    || player == 1) {
                this.markShipCells(player, counter);
                if (this.isShipCell(col, row)
                        && (!excludeShip || counter != this.selectedIndex)) {
                    return counter;
                }
            }
        }
        return -1;
    }

    /**
     * 指定的格子是否属于最近计算的战舰
     * @param col -
     *            指定列
     * @param row -
     *            指定行
     * @return 属于时返回true，否则返回false
     */
    private final boolean isShipCell(int col, int row) {
        // Checks the ship computed by the last markShipCells call; the scan ends at the first
        // empty slot.
        for (int counter = 0; counter < 4; counter++) {

            if (this.shipCells[counter][0] == -1) {
                return false;
            }
            if (this.shipCells[counter][0] == col
                    && this.shipCells[counter][1] == row) {
                return true;
            }
        }

        return false;
    }

    /**
     * 处理棋盘上的按键
     * @param keyCode -
     *            按键代码
     * 
     */
    private final void handleKey(int keyCode) {
        // All board keys are ignored while a resumed game waits for the server's game info.
        if (this.isInputBlocked()) {
            return;
        }

        // Key 5 (or -20) picks up or drops a ship during placement, and places or removes a shot
        // during firing.
        if (keyCode == KEY_NUM5 || keyCode == -20) {
            this.attackSelectedCell();
            return;
        }

        if (keyCode == Widget.KEY_LEFT || keyCode == KEY_NUM4) {
			this.moveCursorOrShip(this.cursorCol - 1,
                    this.cursorRow);
            return;
        }

        if (keyCode == Widget.KEY_RIGHT || keyCode == KEY_NUM6) { 
			this.moveCursorOrShip(this.cursorCol + 1,
                    this.cursorRow);
            return;
        }

        if (keyCode == Widget.KEY_UP || keyCode == KEY_NUM2) { 
			this.moveCursorOrShip(this.cursorCol,
                    this.cursorRow - 1);
            return;
        }

        if (keyCode == Widget.KEY_DOWN || keyCode == KEY_NUM8) { 
			this.moveCursorOrShip(this.cursorCol,
                    this.cursorRow + 1);
            return;
        }

        if (keyCode == KEY_NUM1) { // 选择1格战船
            this.selectShip(true, (byte) 1);
            return;
        }

        if (keyCode == KEY_NUM3) { // 选择2格战船
            this.selectShip(true, (byte) 2);
            return;
        }

        if (keyCode == KEY_NUM7) { // 选择3格战船
            this.selectShip(true, (byte) 3);
            return;
        }

        if (keyCode == KEY_NUM9) { // 选择4格战船
            this.selectShip(true, (byte) 4);
            return;
        }

        // '*' rotates the carried ship during placement and shows the opponent board during
        // firing.
        if (keyCode == KEY_STAR) {
            if (this.isInputBlocked())
                return;
            if (this.gameState == 0) {
                this.rotateShip();
                return;
            }
            if (this.gameState == 3) {
                this.onTurnChange((byte) 1);
                return;
            }
        } else if (keyCode == KEY_POUND) {
            if (this.isInputBlocked())
                return;
            if (this.gameState == 0) {
                this.resetToPlacement();
                return;
            }
            if (this.gameState == 3) {
                this.onTurnChange((byte) 0);
                return;
            }
        } else if (keyCode == KEY_NUM0) {
            if (this.gameState == 3) {
                if (this.gameButtons[5].visible) {
                    this.handleMenuAction(this.gameButtons[5], KEY_NUM0);
                    return;
                }
            } else if (this.gameState == 0 && !this.hasShipsToPlace()) {
                this.handleMenuAction(this.gameButtons[3], KEY_NUM0);
            }
        }

    }

    /**
     * 开始闪烁指定的指令按钮
     * @param buttonIndex -
     *            按钮下标
     */
    private final void flashButton(int buttonIndex) {
        // Hidden buttons are not flashed. The finish button is also given the command bar's
        // selection.
        if (this.gameButtons[buttonIndex].visible) {
            if (buttonIndex == 3) {
                this.actionMenu.clearSelection();
                this.actionMenu.select(this.gameButtons[buttonIndex]);
            }
            this.flashIndex = buttonIndex;
            this.flashTicks = 6;
        }
    }

    private final void attackSelectedCell() {
        // During placement, a visible selected ship is dropped while ships remain to place;
        // otherwise the ship under the cursor is picked up, including after placement is complete.
        if (this.gameState == 0) {
            // 拿起或放下战舰
            if (this.shipSprites[0][this.selectedIndex].isVisible()
                    && this.hasShipsToPlace()) {
                this.dropShip();
                return;
            }
            this.pickUpShip();
            return;
        }
        // 在对方棋盘上放置或取回炸弹
        if (this.gameState == 3 && this.currentPlayer == 0
                && this.scrollX == 0 && this.frameDelay == this.normalFrameDelay
                && this.gameButtons[5].visible
                && this.scrollMode == 2 && this.scrollDelta == 0) {
            // Pressing on a cell that already holds a shot removes it and returns it to the pool.
            // Otherwise a shot goes into the first free slot if any remain.
            int dropIndex = this.findHitIndex(this.cursorCol, this.cursorRow);
            if (dropIndex != -1) {
                this.missSprites[dropIndex].setVisible(false);
                this.remainingHits++;
            } else {
                int freeIndex = this.findFreeDropIndex();
                if (this.remainingHits > 0 && freeIndex >= 0) {
                    this.dropCols[freeIndex] = this.cursorCol;
                    this.dropRows[freeIndex] = this.cursorRow;
                    this.missSprites[freeIndex].setPosition(
                            this.cellOffsets[this.cursorCol], this.cellOffsets[this.cursorRow]);
                    this.missSprites[freeIndex].setVisible(true);
                    this.remainingHits--;
                }
            }
            // Once all three shots are placed, the fire button starts flashing.
            if (this.remainingHits == 0) {
                this.flashButton(5);
            }
        }

    }

    /**
     * Returns the visible shot slot aimed at the cell, or -1.
     */
    private final int findHitIndex(int col, int row) {
        for (int counter = 0; counter < 3; counter++) {
            if (this.dropCols[counter] == col && this.dropRows[counter] == row
                    && this.missSprites[counter].isVisible()) {
                return counter;
            }
        }
        return -1;
    }

    /**
     * Returns the first shot slot whose sprite is hidden, or -1 when all three are placed.
     */
    private final int findFreeDropIndex() {
        for (int counter = 0; counter < 3; counter++) {
            if (!this.missSprites[counter].isVisible()) {
                return counter;
            }
        }
        return -1;

    }

    /**
     * Returns the first hidden hit-marker sprite, or -1 when all 20 are shown.
     */
    private final int findFreeHitSprite() {
        for (int counter = 0; counter < 20; counter++) {
            if (!this.hitSprites[counter].isVisible()) {
                return counter;
            }
        }
        return -1;
    }

    /**
     * 找出下一个还有剩余的战舰类型
     * @return 战舰类型，没有时为-1
     */
    private final byte nextShipType() {
        // Cycles through the lengths after the selected ship's length, wrapping from 4 to 1. For
        // example, a selected 2-cell ship with no 3-cell ships left but one 4-cell ship left
        // returns 4. It returns -1 when nothing remains.
        byte currentType = this.shipLengths[0][this.selectedIndex];
        for (int counter = 1; counter <= 4; counter++) {
            if (++currentType > 4) {
                currentType = 1;
            }
            if (this.shipCounts[currentType] > 0) {
                return currentType;
            }

        }
        return -1;

    }

    /**
     * With wantPickUp set (the 1/3/7/9 keys), the carried ship is put back and a fresh ship of the
     * chosen length appears at local cell (18,5). Without it (after a drop), the next free slot is
     * only selected. It returns false when no ship of the wanted length remains.
     */
    private final boolean selectShip(boolean wantPickUp, byte shipType) {
        if (!this.hasShipsToPlace() && wantPickUp) {
            return false;
        }

        if (shipType == 0) {
            shipType = this.nextShipType();
        }
        // Type 0 asks for the next available length; -1 from nextShipType ends the call here.
        if (shipType <= 0) {
            return false;
        }
        if (this.shipCounts[shipType] <= 0) {
            return false;
        }
        // Remove the currently selected ship from the board.
        if (wantPickUp && this.shipSprites[0][this.selectedIndex].isVisible()) {
            this.shipSprites[0][this.selectedIndex].setVisible(false);
            this.removeShipCells(this.selectedIndex);
        }
        this.selectedIndex = this.findShipSlot(shipType);
        if (this.selectedIndex < 0) {
            return false;
        }

		if (wantPickUp) {
            this.moveCursor(18, 5, (byte) 0);
            this.placeShip((byte) 0, this.selectedIndex, 18, 5, (byte) 1,
                    shipType, true, (byte) 0);
            // Tile 2 marks the ring of the ship currently being carried.
            this.clearShipCells(this.selectedIndex, 2);

        }
        return true;
    }

    /**
     * Returns the first hidden local ship slot in the index range for that length, or -1 when the
     * count is zero or every slot in the range is already on the board.
     */
    private final int findShipSlot(byte type) {
        if (this.shipCounts[type] > 0) {
            for (int counter = this.rangeStart[type]; counter < this.rangeEnd[type]; counter++) {
                if (!this.shipSprites[0][counter].isVisible()) {
                    return counter;
                }
            }
            return -1;
        }
        return -1;

    }

    /**
     * Soft keys act on release. The left soft key toggles the menu, and the right soft key focuses
     * the first visible command button. Arrow releases move focus back to the board from the other
     * areas.
     */
    public final void keyReleased(int keyCode) {
        int key = App.mapKeyCode(keyCode);
        if (this.screenManager == null) {
            return;
        }

        // 左功能键：呼叫／隐藏功能菜单
        if (key == -21) {
            if (this.menuButtons[0].visible) {
                this.setMenuVisible(false);
                this.showAimScreen();
            } else {
                this.setMenuVisible(true);
            }
            return;
        }

        // 右功能键：切换到指令菜单
        if (key == -22) {
            if (this.isInputBlocked()) {
                return;
            }
            this.setMenuVisible(false);
            this.actionMenu.clearSelection();

            // Selects the first visible button in index order, so the highlighted command depends
            // on the current label layout.
            for (int counter = 0; counter < this.gameButtons.length; counter++) {
                if (this.gameButtons[counter].visible) {
                    this.actionMenu.select(this.gameButtons[counter]);
                    break;
                }
            }
            return;
        }

        if (key != Widget.KEY_UP && key != Widget.KEY_DOWN) {
            if (key == Widget.KEY_LEFT || key == Widget.KEY_RIGHT) {
                if (this.isInputBlocked()) {
                    return;
                }
                this.backFromActionMenu();
            }
        } else {
            if (this.isInputBlocked()) {
                return;
            }

            // Up or down released while the menu or the ship bar has focus returns focus to the
            // board.
            if (this.screenManager.getActive().equals(this.mainMenu)) {
                this.setMenuVisible(false);
                this.showAimScreen();
                return;
            }
            if (this.screenManager.getActive().equals(this.layoutScreen)) {
                this.showAimScreen();
                return;
            }
        }
    }

    public final void pointerReleased(int x, int y) {

    }

    /**
     * Loads the packed resource sheet and cuts it into frames, computing positions from board
     * geometry that initGameData must already have set.
     */
    private final void loadImages() throws IOException {

        // Load our main game image sheet.
        BattleshipCanvas.resourceImages = App.loadImages(this
                .getClass().getResourceAsStream("/gameres.png"));

        this.tileImage = BattleshipCanvas.resourceImages[2];
        this.hitMarkerImage = BattleshipCanvas.resourceImages[13];
        this.explosionImage = BattleshipCanvas.resourceImages[21];
        this.missImage = BattleshipCanvas.resourceImages[7];
        this.cursorImage = BattleshipCanvas.resourceImages[14];
        this.counterLabelImage = BattleshipCanvas.resourceImages[20];
        this.panelImage = BattleshipCanvas.resourceImages[11];
        // Centres the panel image in the 32-pixel side panel to the right of the board.
        this.panelX = this.boardRight + (128 - this.boardRight - this.panelImage.getWidth()) / 2;
        this.panelTop = this.boardY + 8;
        Image buttonImage = BattleshipCanvas.resourceImages[8];
        this.buttonImages = App.splitFrames(buttonImage,
                buttonImage.getWidth() / 2, buttonImage.getHeight(),
                2, 0);
        this.counterWidth = this.counterLabelImage.getWidth();

        this.counterHeight = this.counterLabelImage.getHeight();
        this.counterX = this.boardRight
                + (128 - this.boardRight - this.counterWidth)
                / 2;
        // Puts the countdown box at the bottom of the side column, 2 pixels above the line at
        // panelY.
        this.counterY = this.boardY + this.boardHeight + this.bottomBarHeight
                - this.counterHeight - 2;
        this.buttonSheetImage = BattleshipCanvas.resourceImages[1];
        this.buttonWidth = this.buttonSheetImage.getWidth() / 3;
        this.buttonSheetImage.getHeight();
        Image imageDigits = BattleshipCanvas.resourceImages[16];
        // Ten equal frames for digits 0–9. The counter's two digits are centred in the counter
        // box, 2 pixels lower than exact centre.
        this.digitImages = App.splitFrames(imageDigits, imageDigits
                .getWidth()
                / 10, imageDigits.getHeight(), 10, 0);
        this.digitWidth = imageDigits.getWidth() / 10;
        this.digitHeight = imageDigits.getHeight();
        this.digitOffsetX = (this.counterWidth - 2 * this.digitWidth) / 2;
        this.digitOffsetY = (this.counterHeight - this.digitHeight) / 2 + 2;
        Image imageSheet = BattleshipCanvas.resourceImages[15];
        this.menuWidth = imageSheet.getWidth() / 6;
        this.menuHeight = imageSheet.getHeight() / 2;
        // Six menu entries, each with two states (rows), cut into menuImages[entry][state].
        this.menuImages = App.splitImage(imageSheet,
                this.menuWidth, this.menuHeight, 6, 2);
        Image buttonsSheet = BattleshipCanvas.resourceImages[12];

        this.iconWidth = buttonsSheet.getWidth() / 8;
        this.iconHeight = buttonsSheet.getHeight();
        this.shipSheetImage = BattleshipCanvas.resourceImages[9];
        // Eight command icons with two states each, in buttonIcons[index][state].
        this.buttonIcons = App.splitGridOn(buttonsSheet, this.iconWidth,
                this.iconHeight, 8, 2, this.shipSheetImage);
        Image arrowImageSheet = BattleshipCanvas.resourceImages[18];
        this.arrowWidth = arrowImageSheet.getWidth() / 2;
        this.arrowHeight = arrowImageSheet.getHeight();
        this.arrowImages = App.splitFrames(arrowImageSheet,
                this.arrowWidth, this.arrowHeight, 2, 0);
        Image imagePercent = BattleshipCanvas.resourceImages[19];
        this.damageImages = App.splitFrames(imagePercent,
                imagePercent.getWidth() / 4, imagePercent.getHeight(), 4,
                0);
        this.flagIconImage = BattleshipCanvas.resourceImages[17];
        this.iconSize = this.flagIconImage.getHeight();
        Image imageFlags = BattleshipCanvas.resourceImages[0];
        this.flagImages = App.splitFrames(imageFlags,
                imageFlags.getWidth() / 2, imageFlags.getHeight(), 2,
                0);
        this.flagWidth = this.flagImages[0].getWidth();
        // Centres the icon, flag and arrow widths within each 64-pixel half of the bottom strip,
        // with the gap clamped at zero.
        int edgeSpacing = (64 - this.iconSize - this.flagWidth - this.arrowWidth) / 2;
        if (edgeSpacing < 0) {
            edgeSpacing = 0;
        }
        // Player 0 (local) is drawn on the right half after its flag; player 1 is drawn on the
        // left half before its flag.
        this.playerIconX = new int[] {
                64 + edgeSpacing + this.flagWidth,
                64 - this.iconSize - edgeSpacing - this.flagWidth };
        this.playerIconY = new int[] {
                150 - this.iconSize,
                150 - this.iconSize };
        this.flagLeftX = 64 + edgeSpacing;
        this.flagRightX = 64 - this.flagWidth - edgeSpacing;
        this.flagY = this.playerIconY[1] + 4;

        // Split up our ship image sheet into pieces.
        this.splitShipImages();
        this.shipPartImage = BattleshipCanvas.resourceImages[10];

    }

    /**
     * Cuts ship images for lengths 1–4 in two directions. Index 0 comes from the vertical sheets
     * and index 1 from the horizontal ones, each in normal and dim form.
     */
    private final void splitShipImages() throws IOException {
        Image rightSheet = BattleshipCanvas.resourceImages[3];
		Image verticalSheet = BattleshipCanvas.resourceImages[5];
        Image rightDimmedSheet = BattleshipCanvas.resourceImages[4];
        Image verticalDimmedSheet = BattleshipCanvas.resourceImages[6];

        this.shipImages = new Image[2][5];
        this.dimShipImages = new Image[2][5];

        for (int directionCounter = 0; directionCounter < 2; directionCounter++) {
            for (int sizeCounter = 1; sizeCounter <= 4; sizeCounter++) {
                if (directionCounter != 0 && directionCounter != 2) {
                    if (directionCounter == 1 || directionCounter == 3) {
                        // 水平方向的战舰
                        this.shipImages[directionCounter][sizeCounter] = Image.createImage(
                                rightSheet,
                                BattleshipCanvas.buttonOffsets[sizeCounter], 0,
                                BattleshipCanvas.buttonCenters[sizeCounter],
                                this.bottomBarHeight, Sprite.TRANS_NONE);
                        this.dimShipImages[directionCounter][sizeCounter] = Image.createImage(
                                rightDimmedSheet,
                                BattleshipCanvas.buttonOffsets[sizeCounter], 0,
                                BattleshipCanvas.buttonCenters[sizeCounter],
                                this.bottomBarHeight, Sprite.TRANS_NONE);
                    }
                } else {
					// 垂直方向的战舰
					this.shipImages[directionCounter][sizeCounter] = Image.createImage(verticalSheet,0,
									BattleshipCanvas.buttonOffsets[sizeCounter],
                            this.bottomBarHeight,
									BattleshipCanvas.buttonCenters[sizeCounter],
                            Sprite.TRANS_NONE);
                    this.dimShipImages[directionCounter][sizeCounter] = Image.createImage(
									verticalDimmedSheet,0,
                            BattleshipCanvas.buttonOffsets[sizeCounter],
                            this.bottomBarHeight,
									BattleshipCanvas.buttonCenters[sizeCounter],
                            Sprite.TRANS_NONE);
                }

            }
        }
    }

    /**
     * 放下当前战舰，并选择下一艘
     */
    private final void dropShip() {
        // Dropping fixes the carried ship if canPickUpShip accepts its spacing and edge position.
        // It then selects the next ship to place, or flashes the finish button when none remain. A
        // rejected position leaves the ship carried.
        if (!this.shipSprites[0][this.selectedIndex].isVisible()) {
            return;
        }

        if (this.canPickUpShip(this.selectedIndex)) {

            this.clearShipCells(this.selectedIndex, 3);

            // One fewer ship of this length is left to place; the index is the ship's length.
            this.shipCounts[this.shipLengths[0][this.selectedIndex]]--;
            if (!this.selectShip(false, (byte) 0)) {
                this.flashButton(3);
            }

        }

    }

    /**
     * 拿起光标处的战舰
     */
    private final void pickUpShip() {
        // The cursor's pixel position divided by the cell size gives its layer cell. For example,
        // a cursor at (144,40) is cell (18,5).
        int shipIndex = this.findShipAt(this.cursor.getX()
                / this.cellSize, this.cursor.getY()
                / this.cellSize, (byte) 0, false);
        if (shipIndex >= 0) {

            this.selectedIndex = shipIndex;

            // The picked-up ship stays visible and gets the carried-ship ring. Its count goes back
            // up, so the next drop has to pass the checks again.
            this.clearShipCells(this.selectedIndex, 2);

			this.shipCounts[this.shipLengths[0][this.selectedIndex]]++;
        }

    }

    /**
     * 切换显示本方或对方棋盘
     */
    private final void onTurnChange(byte playerIndex) {

        // View switching is refused during the shot animation (mode 5) and outside the firing
        // state.
        if (this.isInputBlocked()) {
            return;
        }
        if (this.scrollMode == 5) {
            return;
        }

        if (this.gameState == 3) {
            if (playerIndex == 0) {
				// Index 0 rests on the local board and 1 on the opponent board.
				this.setPhase(1);
                return;
            }
            if (playerIndex == 1) {
				this.setPhase(2);
            }
        }

    }

    /**
     * Toggles the carried ship between horizontal (3) and vertical (0). If the rotated ship would
     * leave the board, placeShip refuses it and the ship keeps its old orientation, but the rings
     * are still repainted.
     */
    private final void rotateShip() {
        if (!this.hasShipsToPlace()) {
            return;
        }

        if (this.shipSprites[0][this.selectedIndex].isVisible()) {

			// 移除前船的位置
			this.removeShipCells(this.selectedIndex);

            byte orientation = this.shipOrientations[0][this.selectedIndex];
            int newOrientation;
			if (orientation != 3 && orientation != 1) {
                newOrientation = 3;
            } else {
                newOrientation = 0;
            }
            this.placeShip((byte) 0, this.selectedIndex,
                    this.shipCols[0][this.selectedIndex],
                    this.shipRows[0][this.selectedIndex], (byte) newOrientation,
                    this.shipLengths[0][this.selectedIndex], true, (byte) 0);
            this.triggerFlash(3);
            this.clearShipCells(this.selectedIndex, 2);

			this.moveCursor(this.shipCols[0][this.selectedIndex],
                    this.shipRows[0][this.selectedIndex], (byte) 0);

        }

    }

    /**
     * 绘制一帧画面
     * @param g -
     *            绘图对象
     * 
     */
    private final void paintFrame(Graphics g) {
        // Paint order: side panel and strips, the layer view at the board origin, the timer, the
        // separator line, the widgets, the ship counts, the flash overlay and the black borders.
        // flushGraphics then shows the buffer.
        this.paintBoard(g);
        this.layers.paint(this.canvasGraphics, this.boardX, this.boardY);
		
        if (this.countdownActive) {
            this.paintCounter(g);
        }
        g.drawLine(this.boardX, this.panelY, 128,
                this.panelY);
        if (this.screenManager != null) {
            this.screenManager.paint(g);
        }
        this.paintShipCounts(g);
        this.paintFlash(g);
        g.setColor(0);
        g.drawLine(this.boardRight, this.boardY, this.boardRight, 
        		this.panelY);
        g.drawLine(this.boardX, this.boardBottom, this.boardRight,
                this.boardBottom);

        this.flushGraphics();
    }

    /**
     * 绘制闪烁的按钮
     * @param g -
     *            绘图对象
     * 
     */
    private final void paintFlash(Graphics g) {
        // The overlay is drawn only on odd flash ticks and only once no shots remain. With 6 ticks
        // counting down once a second, it appears at 5, 3 and 1.
        if (this.flashTicks > 0 && this.gameButtons[this.flashIndex].visible
                && this.remainingHits == 0 && this.flashTicks % 2 == 1) {
            if (this.flashIndex == 5) {
                g
                        .drawImage(
                                this.buttonImages[1],
                                this.gameButtons[this.flashIndex].getLeft(),
                                this.gameButtons[this.flashIndex].getTop(),
                                Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (this.flashIndex == 3) {
                g
                        .drawImage(
                                this.buttonIcons[this.flashIndex][0],
                                this.gameButtons[this.flashIndex].getLeft(),
                                this.gameButtons[this.flashIndex].getTop(),
                                Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 绘制倒计时
     * @param g -
     *            绘图对象
     * 
     */
    private final void paintCounter(Graphics g) {
        // Nothing is drawn at zero or below, which includes -1 after stopCountdown.
        int seconds = this.countdown;

        if (seconds <= 0) {
            return;
        }
        g.drawImage(this.counterLabelImage, this.counterX, this.counterY,
                Graphics.TOP | Graphics.LEFT);
        // Tens and units digits; for example, 15 draws digit 1 then digit 5 one digit-width to the
        // right.
        g.drawImage(this.digitImages[seconds / 10],
                this.counterX + this.digitOffsetX, this.counterY
                        + this.digitOffsetY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.digitImages[seconds % 10], this.counterX
                + this.digitOffsetX + this.digitWidth, this.counterY
                + this.digitOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 设置滚屏状态
     * @param mode -
     *            滚屏状态
     * 
     */
    private final void setPhase(int mode) {
        // Each mode sets where the view starts, how fast it moves and which frame delay applies.
        // updateFrame ends modes 3 and 4 by calling this again with 2 or 1.
        switch (mode) {
        case 1:

			// 停在本方棋盘
			this.scrollX = this.boardWidth;
            this.scrollDelta = 0;
            this.frameDelay = this.normalFrameDelay;
            break;

        case 2:

			// 停在对方棋盘
			this.scrollX = 0;
            this.scrollDelta = 0;
            this.frameDelay = this.normalFrameDelay;
            break;

        case 3:

			// 从本方棋盘滚向对方棋盘
			this.scrollX = this.boardWidth;
            this.scrollDelta = -this.scrollSpeed;
            this.frameDelay = this.slowFrameDelay;
            break;

        case 4:
			// 从对方棋盘滚向本方棋盘
			this.scrollX = 0;
            this.scrollDelta = this.scrollSpeed;
            this.frameDelay = this.slowFrameDelay;
            break;

        case 5:
			// 播放炸弹动画
			this.scrollDelta = 0;
            this.frameDelay = this.slowFrameDelay;
            break;

        default:
            break;
        }
        this.scrollMode = mode;
    }

    /**
     * 绘制棋盘以外的界面
     * @param g -
     *            绘图对象
     * 
     */
    private final void paintBoard(Graphics g) {
        // Side panel background with horizontal lines every 4 pixels down to panelY.
        g.setColor(12566724);
        g.fillRect(this.boardRight, this.boardY, this.sideWidth,
                this.panelY);

        g.setColor(10528422);
        for (int lineY = this.boardY; lineY < this.panelY; lineY += 4) {
            g.drawLine(this.boardRight, lineY, 128, lineY);
        }

        g.setColor(1593748);
        g.fillRect(this.boardX, this.boardBottom, this.boardWidth,
                this.bottomBarHeight);

        // The strip below panelY is filled 50 pixels tall and crossed by vertical lines every 6
        // pixels.
        g.setColor(sandColor);
        g.fillRect(this.boardX, this.panelY + 1, 128,
                50);

        g.setColor(6994507);
        for (int lineX = this.boardX; lineX < 128; lineX += 6) {
            g.drawLine(lineX, this.panelY, lineX, 150);
        }

        // 显示双方头像和国旗，当前玩家闪烁
        for (int player = 0; player < 2; player++) {

			// During firing, the current player's icon and flag blink as blinkOn flips each
			// second, while the other player's stay steady. In every other state both are drawn.
			if (this.gameState != 3
                    || (this.blinkOn && player == this.currentPlayer)
					|| (player != this.currentPlayer)) {
                
                // The player's frame parity picks one of two icon columns in the icon sheet.
                App.drawClip(this.playerIconX[player], this.playerIconY[player],
                        this.iconSize, this.iconSize, this.flagIconImage,
                        this.gameSession.players[player].frame % 2 * this.iconSize,
                        0, g, true);
                if (player == 0) {
					g.drawImage(this.flagImages[0], this.flagLeftX, this.flagY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
					g.drawImage(this.flagImages[1], this.flagRightX, this.flagY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            // Status 0 or 1 draws the matching damage overlay; status 2 draws none.
            if (this.playerStatus[player] != 2) {
                g.drawImage(this.damageImages[this.playerStatus[player]],
                        this.playerIconX[player] + 2, this.playerIconY[player] + 4,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // 显示剩余炸弹数
		if (this.gameState == 3
                && this.currentPlayer == 0) {
            App.drawClip(this.counterX,
                    this.counterY - this.cellSize - 2, this.cellSize,
                    this.cellSize, this.missImage, 0, 0, g, true);
            g.drawImage(this.digitImages[this.remainingHits], this.counterX
                    + this.cellSize, this.counterY - this.cellSize + 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(this.panelImage, this.panelX, this.panelTop,
                Graphics.TOP | Graphics.LEFT);
        // 显示箭头
		g.drawImage(this.arrowImages[1], 128
                - this.arrowWidth - 2, 150
                - this.arrowHeight, Graphics.TOP | Graphics.LEFT);

        // A pending chat message blinks an indicator over the left icon on every even tick count.
        if (this.hasChatMessage && this.blinkTicks % 2 == 0) {
            g.drawImage(this.shipPartImage,
                    this.playerIconX[1], this.playerIconY[1],
                    Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * 显示各类战舰的剩余数目
     * @param g -
     *            绘图对象
     * 
     */
    private final void paintShipCounts(Graphics g) {
        // Draws each length's remaining count as a single digit under its ship button.
        for (int counter = 1; counter <= 4; counter++) {
            if (this.shipCounts[counter] >= 0) {
                g.drawImage(this.digitImages[this.shipCounts[counter]],
                        1 + buttonOffsets[counter], this.boardY + this.boardHeight + 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void onChatEvent(int event) {
        // Event 1 raises the new-message indicator only while the chat window is closed; event 2
        // records that the window was closed.
        switch (event) {
        case 1:

			// Indicate that we have a new chat message to show the user.
			if (!this.chatOpen) {
                this.hasChatMessage = true;
            }
            break;
        case 2:
            this.chatOpen = false;
            return;
        default:
            break;
        }
    }

    /**
     * Stops any previous render loop and paints a wait message, then builds resources on first
     * use, in order: geometry, images, layers, screens. It resets players and session flags,
     * registers for server messages, restarts the board and starts the render thread.
     */
    public final boolean startGame(RoomInfo gameRequest) {
        this.stopThread();
        this.canvasGraphics.setColor(16767792);
        this.canvasGraphics.fillRect(0, 0, 128, 150);
        this.canvasGraphics.setColor(0);
        String str = "请稍候...";
        int strWidth = Theme.font
                .stringWidth(str);
        this.canvasGraphics
                .drawString(
                        str,
                        (128 - strWidth) / 2,
                        (150 - Theme.fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
        this.display.setCurrent(this);

        // 初始化游戏数据
        if (!initialized) {
            this.initGameData();
            try {
                // Any exception while loading images is swallowed, and setup continues with the
                // remaining steps.
                this.loadImages();

            } catch (Exception e) {
            }
            // Set up layers, create and draw the board.
            this.buildLayers();
            this.buildScreens();
            initialized = true;
        }

        // Reset players data.
        this.resetPlayers();
        this.remoteReady = false;
        this.connected = false;

        this.initSession(gameRequest);

        this.gameSession.sceneListener = this;

        // The chat window is created only when chat is enabled and none exists yet.
        if (App.profile.chatEnabled && this.chat == null) {
            this.chat = new ChatScreen(this,
                    App.midlet.display,
                    this.gameSession);
        }
        this.chatOpen = false;
        this.blinkTicks = 0;
        this.hasChatMessage = false;

        // Restart the game.
        this.restartGame();

        // Start our drawing/game thread.
		this.startThread();
        return true;
    }

    /**
     * Stops the render loop and timer, resets scores, closes the menu and returns the display to
     * the lobby. Clearing sceneListener stops server messages from reaching this canvas.
     */
    public final void endGame(boolean sendSurrender) {

		this.stopThread();
		this.stopCountdown();
		this.inBattle = false;
        this.gameSession.refreshRoomView();
        this.resetPlayers();
        this.setMenuVisible(false);
        this.display.setCurrent(this.gameSession);
        this.remoteReady = false;
        this.gameSession.sceneListener = null;

		System.gc();
    }

    private final void openChat() {
        // When chat is enabled, this opens (creating if needed) the chat window and clears the
        // indicator; otherwise it only explains how to re-enable chat.
        if (App.profile.chatEnabled) {
            this.chatOpen = true;
            this.hasChatMessage = false;
            // Create Chat UI if it hasn't been yet.
            if (null == this.chat) {
                this.chat = new ChatScreen(this,
                        App.midlet.display,
                        this.gameSession);
            }
            this.blinkTicks = 0;
            this.chat.show(true);
            return;
        }
        Dialog dialog = new Dialog();
        dialog.showInfo("聊天提示", "聊天功能已被屏蔽，请在游戏设置中开启聊天功能.");
    }

    /**
     * True only while a resumed game has not yet received the server's game info; all board and
     * command input is refused during that window.
     */
    private final boolean isInputBlocked() {
        if (this.remoteReady && !this.connected) {
            return true;
        }
        return false;
    }

    /**
     * 处理在游戏中接收的消息
     * 
     * @param gameMessageId 消息编号
     * @param receivedMessage 消息数据
     * @return 处理是否成功
     */
    public final boolean onMessage(int gameMessageId, Packet receivedMessage) {
        // Dispatches a server message by id to its handler. Ids not listed are accepted without
        // action, and the handler's result is returned.
        boolean result = true;

        switch (gameMessageId) {

        case -2147483008:
            result = this.onGameInfo(receivedMessage);
            break;
        case 553:
            result = this.onPlayerConnection(receivedMessage, false);
            break;
        case 554:
            result = this.onPlayerConnection(receivedMessage, true);
            break;
        case 172033:
            result = this.onRoundStart(receivedMessage);
            break;
        case 172035:
            result = this.onPlayerReset(receivedMessage);
            break;
        case 172036:
            result = this.onShotsResult(receivedMessage);
            break;
        case 172037:
            result = this.readRemoteShip(receivedMessage);
            break;
        case 172039:
            result = this.onPlayerReady(receivedMessage);
            break;
        case 172049:
            result = this.onGameOver(receivedMessage);
            break;
        case 172050:
            result = this.readBoardHits(receivedMessage);
            break;
        case 172052:
            result = this.onFireEnabled(receivedMessage);
            break;
        case 172054:
            result = this.onQuitEvent(receivedMessage);
            break;
        case 172066:
            result = this.onServerNotice(receivedMessage);
            break;
        case 172071:
            result = this.onShipVisibility(receivedMessage);
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * A notice from the platform ends the game and shows its text over the lobby.
     */
    public final void onNotice(int msgType, String msgText) {
        this.endGame(true);
        Dialog dialog = new Dialog();
        dialog.show("提示", msgText, this.gameSession);
    }

    public final void onConnectionLost() {
    }

    public final void onTick(long curSystemTime) {
        // Sends a heartbeat at most once per 59 seconds, and only when the session's platform link
        // exists.
        if (curSystemTime - this.startTime > 59000L) {
            if (this.gameSession.platformUi != null) {
                this.gameSession.sendHeartbeat();
            }
            this.startTime = curSystemTime;
        }

    }

    public final void onTimer(int eventId, long curSystemTime) {
    }

    /**
     * 每秒更新一次：标题滚动、闪烁和倒计时
     * 
     */
    private final void updateGame(long ticks) {
        // Once per tick interval, the title moves 10 pixels left and jumps back to the right once
        // it has scrolled past its limit.
        if (null != this.title && this.titleScrolling) {
            if (this.titleScrollX > -this.titleScrollLimit) {
                this.titleScrollX -= 10;
            } else {
                this.titleScrollX = 128
                        - this.buttonWidth * 2;
            }
        }

		// The current player's icon blinks only during live firing; in any other state it stays
		// lit.
		if (this.gameState == 3 && !this.restoredGame) {
            this.blinkOn = !this.blinkOn;
        } else {
            this.blinkOn = true;
        }
        if (this.hasChatMessage) {
            this.blinkTicks++;
        }

		// 闪光计时器
		if (this.flashTicks > 0) {
            this.flashTicks--;
        } else {
            this.flashTicks = 0;
        }
        if (!this.countdownActive) {
            return;
        }
        // 游戏计时器
		this.countdown--;
        if (this.countdown == 0) {
            this.stopCountdown();
            if (this.restoredGame) {
				// 局终后重开游戏
				this.restartGame();
                return;
            }
            if (this.currentPlayer == 0
                    && this.gameState == 3) {
				// 超时结束回合
				this.sendRoundEnd();
            }
        }
    }

    /**
     * 启动倒计时器
     * @param seconds -
     *            倒计时时间，以秒为单位
     * 
     */
    private final void startCountdown(int seconds) {
        // Zeroing lastTickTime makes run start a fresh interval on its next frame, so the first
        // second is counted from roughly now.
        this.lastTickTime = 0L;
        this.tickRemainder = 0L;
        this.countdown = seconds;
        this.countdownActive = true;

    }

    /**
     * 停止倒计时
     * 
     */
    private final void stopCountdown() {
        // -1 marks the timer as unset, so paintCounter draws nothing.
        this.countdownActive = false;
        this.countdown = -1;
    }

    /**
     * 初始化游戏数据
     * @param gameRequest -
     * @return 返回状态
     * 
     */
    private final int initSession(RoomInfo gameRequest) {
        // Starts the heartbeat and tick clocks from now and resets the placement counts.
        this.startTime = System.currentTimeMillis();
        this.lastTickTime = System.currentTimeMillis();
        this.tickRemainder = 0L;
        this.initShipCounts();

        // A positive resume flag blocks input until onGameInfo has read the saved game.
        if (gameRequest.resumeFlag > 0) {
            this.remoteReady = true;
        }

        return 2;
    }

    /**
     * Converts a layer column on the local half (12–23) to the 0–11 form; for example, 18 gives 6.
     * Values below 12, including -1, are returned unchanged.
     */
    private final int normalizeColumn(int range) {
        if (range < 12) {
            return range;
        }
        return range - 12;
    }

    /**
     * Inverse for player 0: 6 becomes 18. Negative values and player 1 columns are returned
     * unchanged.
     */
    private final int toPlayerColumn(int range, int player) {
        if (range < 0) {
            return range;
        }
        if (player == 1) {
            return range;
        }
        if (player == 0) {
            if (range < 12) {
                return range + 12;
            }
            return range;
        }
        return range;
    }

    /**
     * 发送本方布阵
     * 
     */
	private final boolean sendLayout() {
        // Builds an 816-byte packet. The header holds the message id, body length 808, the player
        // code and a ship count of 10, followed by ten 80-byte records: column, row, a length
        // byte, an orientation byte, 2 padding bytes, the index, four cell pairs and a 32-byte
        // name.
        int offset = 0;
        Packet packet = new Packet(816);
        packet.putInt(0, 172039);
        offset += 4;
        packet.putInt(4, 808);
        offset += 4;
        packet.putInt(8, this.gameSession.players[0].codeCopy);
        offset += 4;
        packet.putInt(12, 10);
        offset += 4;
        for (int counter = 0; counter < 10; counter++) {
            packet.putInt(offset, this.normalizeColumn(this.shipCols[0][counter]));
            offset += 4;
            packet.putInt(offset, this.shipRows[0][counter]);
            offset += 4;
            packet.putByte(offset, this.shipTypeOf(counter));
            offset++;
            packet.putByte(offset, this.shipOrientations[0][counter]);
            offset++;
            offset += 2;
            packet.putInt(offset, counter);
            offset += 4;
            this.markShipCells(0, counter);
            for (int cell = 0; cell < 4; cell++) {
                // Cell slots past the ship's length hold -1, which normalizeColumn leaves as -1.
                packet.putInt(offset,
                                this.normalizeColumn(this.shipCells[cell][0]));
                offset += 4;
                packet.putInt(offset, this.shipCells[cell][1]);
                offset += 4;
            }
            // The name is copied into a zero-filled 32-byte field so every record keeps the same
            // size.
            byte[] tempNameBuffer = new byte[32];
            byte[] shipNameByte = this.shipName(counter).getBytes();

            System.arraycopy(shipNameByte, 0, tempNameBuffer, 0,
                    shipNameByte.length);
            packet.putBytes(offset, tempNameBuffer,
                    32);
            offset += 32;
        }

        return this.gameSession.platformUi.send(packet,
                -1);
    }

    /**
     * 玩家布阵完毕
     * @param receivedMessage -
     *            接收消息
     * @return 处理是否成功
     * 
     */
    private final boolean onPlayerReady(Packet receivedMessage) {
		// The player code is at offset 8. A ready report for the local player also puts this
		// screen into the submitted state.
		int playerId = receivedMessage
                .readInt(8);
        this.playerStatus[this.playerIndexFor(playerId)] = 0;
        if (this.playerIndexFor(playerId) == 0) {
            this.beginBattle();

        }
        return true;

    }

    /**
     * 处理服务器发来的通知
     * 
     * @param receivedMessage
     * @return 进行处理是否成功
     * 
     */
    private final boolean onServerNotice(Packet receivedMessage) {
        // Message text is at offset 8 (244 bytes), the receiver code at 252 and the notice kind at
        // 256. Notices for other players are ignored.
        String msg = receivedMessage.readString(8, 244);
        int receiverId = receivedMessage.readInt(252);
        int infoId = receivedMessage.readInt(256);
        if (receiverId != this.gameSession.players[0].codeCopy) {
            return true;
        }
        Dialog dialog = new Dialog();
        switch (infoId) {
        // Kind 0 shows a notice, kind 1 ends the game and shows the text over the lobby, and kind
        // 2 restarts placement with a random built-in layout.
        case 0:
            dialog.showInfo("注意", msg);
            break;
        case 1:
            this.endGame(true);
            dialog.show("提示", msg, this.gameSession);
            break;

        case 2:
            this.restartGame();
            this.playRandomPreset();
            break;
        default:
            break;
        }
        return true;

    }

    /**
     * 发送重新布阵的信号
     * 
     */
    private final boolean sendReset() {
        // A 12-byte packet: message id, body length 4, and the local player code.
        Packet packet = new Packet(12);
        packet.putInt(0, 172041);
        packet.putInt(4, 4);
        packet.putInt(8, this.gameSession.players[0].codeCopy);
        return this.gameSession.platformUi.send(packet,
                -1);
    }

    /**
     * 玩家重新布阵
     * @param receivedMessage -
     *            接收到的信息
     * @return 处理是否成功
     * 
     */
    private final boolean onPlayerReset(Packet receivedMessage) {
        byte playerIndex = this.playerIndexFor(receivedMessage.readInt(8));
        // The reset is applied only when the flag at offset 12 is 1. The local player goes back to
        // placement; the opponent only loses its ready mark.
        int gameStart = receivedMessage.readInt(12);

        if (playerIndex == 0) {
            if (gameStart == 1) {
                this.playerStatus[0] = 2;
                this.restartGame();
            }
        } else if (playerIndex == 1 && gameStart == 1) {
            this.playerStatus[1] = 2;
        }
        return true;
    }

    /**
     * 游戏回合开始
     * @param receivedMessage -
     *            接收到的信息
     * @return 进行处理是否成功
     */
    private final boolean onRoundStart(Packet receivedMessage) {
        // The starting player's code is at offset 8. Both players return to neutral status, the
        // tiles are cleared while ship positions are kept, and firing begins.
        byte activePlayer = this.playerIndexFor(receivedMessage.readInt(8));

        this.playerStatus[0] = 2;
        this.playerStatus[1] = 2;
        this.currentPlayer = activePlayer;

        this.resetBoard(false);
        this.beginBattleTurns();

        // The starting local player gets 60 seconds, the cursor, three shots and the fire button.
        // Otherwise the timer, cursor and button are off.
        if (0 == activePlayer) {
            this.startCountdown(60);
            this.showCursor(true);
            this.setFireMode(true);
        } else {
            this.stopCountdown();
            this.showCursor(false);
            this.setFireMode(false);

        }
        this.restoredGame = false;

        // The counts restart at the full fleet; from here they track the opponent ships not yet
        // shown as sunk.
        this.initShipCounts();
        return true;

    }

    /**
     * 发送本方的炸点
     * @return 处理是否成功
     * 
     */
    private final boolean sendShots() {
        // Fires only on the local turn with the view at rest on the opponent board.
        if (this.gameState == 3
                && this.currentPlayer == 0) {
            // 只有停在对方棋盘时才能发送
            if (this.scrollX == 0 && this.scrollDelta == 0) {
                // While shots remain unplaced, this only keeps the fire button enabled and sends
                // nothing.
                if (this.remainingHits > 0) {
                    this.setFireMode(true);
                    return true;
                }
                this.setFireMode(false);

                this.stopCountdown();
                this.showCursor(false);
                int offset = 0;
                // A 68-byte packet: a 20-byte header (id, body length 60, player code, -1, a shot
                // count of 3), then three 16-byte shots of target player code, column, row and 1.
                // Columns are already 0–11 because the shots lie on the opponent half.
                Packet packet = new Packet(68);
                packet.putInt(0, 172048);
                offset += 4;
                packet.putInt(4, 60);
                offset += 4;
                packet.putInt(8, this.gameSession.players[0].codeCopy);
                offset += 4;
                packet.putInt(12, -1);
                offset += 4;
                packet.putInt(16, 3);
                offset += 4;
                for (int index = 0; index < 3; index++) {
                    packet.putInt(
                            offset,
                            this.gameSession.players[1].codeCopy);
                    offset += 4;
                    packet.putInt(offset, this.dropCols[index]);
                    offset += 4;
                    packet.putInt(offset, this.dropRows[index]);
                    offset += 4;
                    packet.putInt(offset, 1);
                    offset += 4;
                }
                return this.gameSession.platformUi.send(packet,
                        -1);
            }
            return true;
        }
        return true;
    }

    /**
     * Sent when the turn timer expires: firing is disabled, the placed shots are hidden, and a
     * 20-byte packet with the same message id but a shot count of 0 is sent.
     */
    private final boolean sendRoundEnd() {
        this.setFireMode(false);

        this.stopCountdown();
        this.showCursor(false);

        for (int counter = 0; counter < 3; counter++) {
            this.missSprites[counter].setVisible(false);
        }

        Packet packet = new Packet(20);
        packet.putInt(0, 172048);
        packet.putInt(4, 12);
        packet.putInt(8, this.gameSession.players[0].codeCopy);
        packet.putInt(12, -1);
        packet.putInt(16, 0);
        return this.gameSession.platformUi.send(packet,
                -1);
    }

    /**
     * 收到一回合的炸点
     * @return 处理是否成功
     */
    private final boolean onShotsResult(Packet receivedMessage) {
        // The player code at offset 8 becomes the current player. When that is the local player,
        // three new shots are granted for the next aim.
        this.currentPlayer = this.playerIndexFor(receivedMessage.readInt(8));

        // 添加新的炮弹
        if (this.currentPlayer == 0) {
            this.remainingHits = 3;
        }
        // The firing side's code is at offset 20. The view is set to scroll away from the firing
        // side's board before the animation takes over.
        this.scrollDirection = this.playerIndexFor(receivedMessage.readInt(20));

        if (this.scrollDirection == 0) {
			this.setPhase(4);
        } else {
			this.setPhase(3);
        }
        int hitCounter = receivedMessage.readInt(24);
        boolean dropsOnBoard = true;
        for (int counter = 0; counter < 3; counter++) {
            // Shot records start at offset 84 and are 20 bytes apart, with column at +8, row at
            // +12 and result at +16. For example, shot 1's column is at 112 and its row at 116.
            if (!this.isCellOnBoard(this.toPlayerColumn(receivedMessage.readInt(
                    84 + 20 * counter + 8), this.currentPlayer),
                    receivedMessage.readInt(84 + 20 * counter + 12))) {
                dropsOnBoard = false;
            }
        }
        // The animation runs only for exactly three shots with every target on the layer. A count
        // of 0 resolves the turn at once, and any other count is not animated.
        if (hitCounter == 3 && dropsOnBoard) {
			for (int counter = 0; counter < 3; counter++) {
                this.dropCols[counter] = this.toPlayerColumn(receivedMessage.readInt(
                            84 + 20 * counter + 8), this.currentPlayer);
                this.dropRows[counter] = receivedMessage
                        .readInt(84 + 20 * counter + 12);
                this.dropTypes[counter] = receivedMessage.readInt( 
                		84 + 20 * counter + 16);
            }
            this.animStep = 0;
            this.setPhase(5);

        } else if (hitCounter == 0) {
            this.finishScrollAnimation();

        }
        // The local player gets a fresh 60-second timer and the cursor; otherwise the cursor is
        // hidden.
        if (this.currentPlayer == 0) {
            this.startCountdown(60);
            this.showCursor(true);
        } else {
            this.showCursor(false);
        }

        return true;
    }

    /**
     * A 12-byte packet reporting that this client finished the shot animation.
     */
    private final boolean sendAnimationDone() {
        Packet packet = new Packet(12);
        packet.putInt(0, 172052);
        packet.putInt(4, 4);
        packet.putInt(8, this.gameSession.players[0].codeCopy);
        return this.gameSession.platformUi.send(packet,
                -1);
    }

    private final boolean onFireEnabled(Packet receivedMessage) {
        byte playerIndex = this.playerIndexFor(receivedMessage.readInt(8));

		// The fire button is re-enabled only for the local player and not after a game over.
		if (playerIndex == 0 && !this.restoredGame) {
            this.setFireMode(true);

        }
        return true;
    }

    /**
     * 读取对方的一艘战舰
     * @param receivedMessage -
     *            接收到的信息
     * @return 进行处理是否成功
     */
    private final boolean readRemoteShip(Packet receivedMessage) {
        // Reads the player code at 8, the length at 12, the orientation at 16 and the index at 20.
        // Records with an out-of-range index or length are skipped.
        byte playerIndex = this.playerIndexFor(receivedMessage.readInt(8));
        byte shipType = (byte) receivedMessage.readInt(12);
        byte orientation = (byte) receivedMessage.readInt(16);
        int shipIndex = receivedMessage.readInt(20);
        if (!this.isShipInRange(shipIndex, shipType)) {
            return true;
        }
        int[] col = new int[4];
        int[] row = new int[4];

        // Four cell pairs follow from offset 24. Only the first cell is kept, as the ship's
        // origin.
        for (int counter = 0; counter < 4; counter++) {
            col[counter] = this.toPlayerColumn(
                    receivedMessage.readInt(24 + counter * 4), playerIndex);
            row[counter] = receivedMessage.readInt(28 + counter * 4);
        }

        this.shipCols[playerIndex][shipIndex] = col[0];
        this.shipRows[playerIndex][shipIndex] = row[0];
        this.shipOrientations[playerIndex][shipIndex] = orientation;
        this.shipLengths[playerIndex][shipIndex] = shipType;
        // Marked sunk without drawing; resolveShots later draws it through refreshShip.
        this.shipSunk[playerIndex][shipIndex] = 1;
        return true;
    }

    /**
     * Accepts indices 0–9 and lengths 0–4.
     */
    private final boolean isShipInRange(int shipIndex, byte itemLength) {
        return shipIndex >= 0 && shipIndex < 10 && itemLength >= 0
                && itemLength <= 4;
    }

    /**
     * Checks the whole 24×12 layer, covering both halves.
     */
    private final boolean isCellOnBoard(int col, int row) {
        return col >= 0 && col <= 23 && row >= 0 && row <= 11;
    }

    /**
     * 显示已击沉的船
     * @param player -
     *            玩家下标
     * @param shipIndex -
     *            战舰下标
     * @return 是否已击沉
     * 
     */
    private final boolean refreshShip(byte player, int shipIndex) {
        // Only ships marked sunk are redrawn, with the dim image; the placeShip result reports
        // whether the stored position was in bounds.
        if (this.shipSunk[player][shipIndex] != 1) {
            return false;
        }

        return this.placeShip(player, shipIndex,
                this.shipCols[player][shipIndex],
                this.shipRows[player][shipIndex],
                this.shipOrientations[player][shipIndex],
                this.shipLengths[player][shipIndex], true, (byte) 1);
    }

    /**
     * 显示被击沉的战舰，并移除其上的命中标记
     * @param player -
     *            玩家下标
     * 
     */
    private final void resolveShots(byte player) {
		// For the opponent, the counts are reset to the full fleet and reduced once for each sunk
		// ship drawn, so the ship bar shows how many of each length are still afloat.
		if (player == 1) {
            this.initShipCounts();
        }

		for (int shipCounter = 0; shipCounter < 10; shipCounter++) {
            if (this.refreshShip(player, shipCounter)) {
				this.markShipCells(player, shipCounter);
                // Hit markers lying on a sunk ship's cells are hidden, because the dim ship image
                // now shows those hits.
                for (int counter = 0; counter < 20; counter++) {
                    if (this.hitSprites[counter].isVisible()
                            && this.isShipCell(this.hitSprites[counter].
                            			getX() / this.cellSize,
                            			this.hitSprites[counter]
						.getY()	/ this.cellSize)) {	
                                this.hitSprites[counter].setVisible(false);
                                
                    }
                }

                if (player == 1) {
					this.shipCounts[this.shipLengths[1][shipCounter]]--;
                }
            }

        }

    }

    /**
     * 发送请求退出信号
     * @return 处理是否成功
     * 
     */
    private final boolean sendQuitRequest() {
        // A 12-byte quit request carrying the local player code.
        Packet packet = new Packet(12);
        packet.putInt(0, 172053);
        packet.putInt(4, 4);
        packet.putInt(8, this.gameSession.players[0].codeCopy);
        return this.gameSession.platformUi.send(packet,
                -1);

    }

    /**
     * 处理退出请求相关的消息
     * @param receivedMessage -
     *            接收到的信息
     * @return 处理是否成功
     * 
     */
    private final boolean onQuitEvent(Packet receivedMessage) {
        int currentPlayerId = receivedMessage
                .readInt(8);
        int eventType = receivedMessage
                .readInt(12);
        Dialog dialog = new Dialog();
        // The event type is at offset 12. 1 asks the local player to approve an opponent's quit
        // (answered through dialog id 3), 2 reports the request limit, 3 asks the local player to
        // confirm leaving, and 4 reports a refusal.
        switch (eventType) {
        case 1:
            if (this.playerIndexFor(currentPlayerId) != 0) {
                dialog.ask("提示",
                                "对方请求退出游戏！你同意吗？", this,
                        3);
            }
            break;
        case 2:
            if (this.playerIndexFor(currentPlayerId) == 0) {
                dialog
                        .showInfo(
                                "提示",
                                "您的请求退出次数已经达到最大，本盘内不能够再进行请求退出了！");
            }
            break;
        case 3:
            if (this.playerIndexFor(currentPlayerId) != 0) {
                dialog.ask(
                        "提示",
                        "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。您一定要退出本游戏吗？",
                        this, 2);
            }
            break;
        case 4:
            if (this.playerIndexFor(currentPlayerId) != 0) {
                dialog.showInfo("提示", "对方不同意你退出游戏！");
            }
            break;
        default:
            break;
        }

        return true;
    }

    private final boolean sendQuitAnswer(boolean accept) {
        Packet packet = new Packet(16);
        packet.putInt(0, 172054);
        packet.putInt(4, 8);
        packet.putInt(8, this.gameSession.players[0].codeCopy);
        // The reply codes 3 and 4 match the event types that onQuitEvent handles for acceptance
        // and refusal.
        packet.putInt(12, accept ? 3 : 4);
        return this.gameSession.platformUi.send(packet,
                -1);
    }

    private final void sendLeave() {
        // An 8-byte packet with message id 515 and an empty body.
        Packet packet = new Packet(8);
        packet.putInt(0, 515);
        packet.putInt(4, 0);
        this.gameSession.platformUi.send(packet,
                -1);
    }

    /**
     * 一局结束，读取成绩
     * @param receivedMessage -
     *            接收到的信息
     * @return 处理是否成功
     * 
     */
    private final boolean onGameOver(Packet receivedMessage) {
        // Reads the round at 8 and the player code at 24. Two 32-byte score records follow from 28
        // (player code, points, score, …, shots at +28). Each player's hit count is taken from the
        // other record's +24 field. The opponent's ship count is at 92 or 96, and ship data starts
        // at 100.
        int offset = 8;

        this.round = receivedMessage.readInt(8);
        this.firstPlayer = this.playerIndexFor(receivedMessage.readInt(24));
        offset += 20;

        for (int record = 0; record < 2; record++) {
            byte playerIndex = this.playerIndexFor(receivedMessage
                    .readInt(28 + record * 32));
            this.scores[playerIndex] = receivedMessage
                    .readInt(36 + record * 32);
            /**
             * Worked example: for record 0, the hits come from offset 84, the +24 field of record
             * 1.
             */
            this.shotHits[playerIndex] = receivedMessage
                    .readInt(52 + (1 - record) * 32);
			this.shots[playerIndex] = receivedMessage
                    .readInt(56 + record * 32);
            this.points[playerIndex] = receivedMessage
                    .readInt(32 + record * 32);
        }
        offset += 64;

		int shipCount = receivedMessage
                .readInt(92 + (1 - this.gameSession.players[0].codeCopy) * 4);
		offset += 8;

        this.buildScoreText();

        // 对方的战舰在局终时全部显示
		if (this.firstPlayer == 1 && shipCount == 10) {
            for (int counter = 0; counter < 10; counter++) {
                this.readShipAt(receivedMessage,
                        offset + (1 - this.gameSession.players[0].codeCopy) * 112 * 10,
                		(byte) 1);
                offset += 112;
            }
        }
        // Marks the round finished, so the next shot animation ends in the end-of-game pattern and
        // restart timer.
        this.inBattle = false;
        this.restoredGame = true;
        this.remoteReady = false;
        return true;
    }

    /**
     * 创建游戏的得分记录文本
     * 
     */
    private final void buildScoreText() {
        // Rewrites the total-score text and prepends this round's per-player summary to the
        // history, so the newest round is listed first.
        String displayString = "第" + this.round + "局\n";
        this.scoreText = "总分数：\n";

        for (int counter = 0; counter < 2; counter++) {
            this.scoreText = this.scoreText
                    + this.gameSession.players[counter].name + " 总得分: "
                    + this.scores[counter] + "\n";
            displayString = displayString
                    + "用户名： "
                    + this.gameSession.players[counter].name
                    + "\n" + "命中率： " + this.shotHits[counter] + "/"
                    + this.shots[counter] + "\n" + "得分： "
                    + this.points[counter] + "\n";

        }
        this.historyText = displayString + this.historyText;
    }

    /**
     * 发送旁观者选项
     * @param bObserve -
     *            是否允许旁观
     * @return 处理是否成功
     * 
     */
    private final boolean sendSpectatorSetting(boolean bObserve) {
        // A 20-byte packet sending 1 to allow spectators or 0 to forbid them.
        int nObserve = bObserve ? 1 : 0;
        Packet packet = new Packet(20);
        packet.putInt(0, 172071);
        packet.putInt(4, 12);
        packet.putInt(8, this.gameSession.players[0].codeCopy);
        packet.putInt(12, nObserve);
        packet.putInt(16, 0);
        return this.gameSession.platformUi.send(packet,
                -1);

    }

    /**
     * 设置本方战舰的显示
     * @param receivedMessage -
     *            接收到的信息
     * @return 处理是否成功
     * 
     */
    private final boolean onShipVisibility(Packet receivedMessage) {
        // Applies only to the local player: the flag at offset 12 shows or hides all ten local
        // ship sprites at once.
        if (this.playerIndexFor(receivedMessage.readInt(8)) != 0) {
            return true;
        }

        for (int counter = 0; counter < 10; counter++) {
            this.shipSprites[0][counter].setVisible(receivedMessage.readInt(12) != 0);
        }

        return true;
    }

    /**
     * 其他玩家的连接状态
     * @param receivedMessage -
     *            接收到的信息
     * @return 处理是否成功
     * 
     */
    private final boolean onPlayerConnection(Packet receivedMessage, boolean join) {
        // Matches the 20-byte name at offset 8 against both seats. A join sets status 2 (no
        // overlay) and a leave sets status 1.
        String playerName = receivedMessage.readString(8, 20);
        for (int counter = 0; counter < 2; counter++) {
            if (playerName != null && this.gameSession.players[counter].name != null
                    && playerName.compareTo(this.gameSession.players[counter].name) == 0) {

                this.playerStatus[counter] = join ? 2 : 1;
            }
        }
        return true;
    }

    /**
     * 处理进入游戏时服务器发来的游戏信息
     * 
     * @param receivedMessage -
     *            从服务器接收的数据
     * @return 处理是否成功
     */
    private final boolean onGameInfo(Packet receivedMessage) {
        // Skips a 24-byte header and a count (the short at 20) of 88-byte blocks. For example, a
        // count of 2 puts the player data at 24 + 176 = 200.
        int offset = 12;
        offset += 4;
        offset += 4;
        short attachShipCount = receivedMessage.readShort(20);
        offset += 4;
        for (int counter = 0; counter < attachShipCount; counter++) {
            offset += 88;
        }

        this.readGameState(receivedMessage, offset);
        // Setting connected here ends the input block used when resuming a game.
        this.connected = true;
        return true;
    }

    /**
     * 读取游戏状态
     * @param receivedMessage -
     *            接收到的信息
     * @return 处理是否成功
     * 
     */
    private final boolean readGameState(Packet receivedMessage, int offset) {
        // Two 1268-byte player blocks come first. After them the round is at +4, the current
        // player's code at +36 and the game state at +48.
        for (int counter = 0; counter < 2; counter++) {
            this.readPlayer(receivedMessage, offset);
            offset += 1268;
        }

        offset += 4;
        this.round = receivedMessage.readInt(offset);
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        offset += 4;
        this.currentPlayer = this.playerIndexFor(receivedMessage
                    .readInt(offset));
        offset += 4;
        offset += 4;
        offset += 4;
        // The stored state is not overwritten after the local layout was submitted (state 2).
        // Otherwise the game resumes in the firing state or restarts placement.
        if (this.gameState != 2) {
			this.gameState = (byte) receivedMessage.readInt(offset);
            if (this.gameState == 3) {
                this.beginBattleTurns();
                if (this.currentPlayer == 0) {
                    this.startCountdown(60);
                    this.showCursor(true);
                    this.setFireMode(true);
                } else {
                    this.stopCountdown();
                    this.showCursor(false);
                    this.setFireMode(false);
                }
            } else if (this.gameState == 0) {
                this.showButtonLabel(0);
                this.restartGame();
                // A fresh game gets a random built-in layout, but a resumed one keeps the layout
                // restored from the packet.
                if (!this.remoteReady) {
                    this.playRandomPreset();
                }
            }

        }
        this.buildScoreText();
        return true;

    }

    /**
     * 读取一名玩家的数据
     * @param receivedMessage -
     *            接收到的信息
     * @param offset -
     *            偏移量
     * @return 处理是否成功
     * 
     */
    private final boolean readPlayer(Packet receivedMessage, int offset) {
        // The player seat byte is at offset 5 and the ready flag at +92. Ten 112-byte ship records
        // start at +96, followed by points, score, shots, hits and the quit-request count.
        byte playerIndex = this.playerIndexFor(receivedMessage.readByte(
                offset + 5));
        offset += 88;

        offset += 4;

        int ready = receivedMessage.readInt(offset);
        offset += 4;

        if (ready != 0) {
            this.playerStatus[playerIndex] = 0;

            if (playerIndex == 0) {
                this.beginBattle();

            }
        }

        for (int counter = 0; counter < 10; counter++) {

            this.readShipAt(receivedMessage, offset, playerIndex);

            offset += 112;

        }

        this.points[playerIndex] = receivedMessage
                .readInt(offset);
        offset += 4;
        this.scores[playerIndex] = receivedMessage
                .readInt(offset);
        offset += 4;
        this.shots[playerIndex] = receivedMessage
                .readInt(offset);
        offset += 4;

        // The hit count stored in one player's block is assigned to the other player's statistic.
        if (playerIndex == 0) {
			this.shotHits[1] = receivedMessage
                    .readInt(offset);
        } else {
            this.shotHits[0] = receivedMessage
                    .readInt(offset);
        }
        offset += 4;

        if (playerIndex == 0) {
            this.surrenderRequests = receivedMessage.readInt(offset);
        }
        return true;
    }

    /**
     * 读取一艘战舰
     * @param receivedMessage -接收到的信息
     * @param offset -
     *            偏移量
     * @param playerId -
     *            玩家下标
     * @return 处理是否成功
     * 
     */
    private final boolean readShipAt(Packet receivedMessage, int offset,
            byte playerId) {
        // The index byte is at +12, the length at +8, the orientation at +9, the column and row at
        // +0 and +4, and the state at +108, where 100 marks the ship sunk.
        byte shipIndex = receivedMessage
                .readByte(offset + 12);

        if (!this.isShipInRange(shipIndex, receivedMessage.readByte(offset + 8))) {
            return true;
        }

        // For the local player, a column of -1 means no position is stored, and the record is
        // skipped.
        if (playerId == 1
                || (playerId == 0 && receivedMessage.readInt(offset) != -1)) {

            this.shipCols[playerId][shipIndex] = this.toPlayerColumn(
                    receivedMessage.readInt(offset), playerId);
            this.shipRows[playerId][shipIndex] = receivedMessage.readInt(
                    offset + 4);
            this.shipLengths[playerId][shipIndex] = receivedMessage
                    .readByte(offset + 8);
            this.shipOrientations[playerId][shipIndex] = receivedMessage
                    .readByte(offset + 9);

            int state = receivedMessage.readInt(offset + 80 + 28);
            if (state == 100) 	
            {
                this.shipSunk[playerId][shipIndex] = 1;

            } else {
                this.shipSunk[playerId][shipIndex] = 0;

            }

            // Ships with a negative column or row are recorded but not drawn; a sunk opponent ship
            // also reduces that length's remaining count.
            if (this.shipCols[playerId][shipIndex] >= 0
                    && this.shipRows[playerId][shipIndex] >= 0) {
                this.placeShip(playerId, shipIndex,
                        this.shipCols[playerId][shipIndex],
                        this.shipRows[playerId][shipIndex],
                        this.shipOrientations[playerId][shipIndex],
                        this.shipLengths[playerId][shipIndex], true,
                        this.shipSunk[playerId][shipIndex]);

                if (playerId == 1
                        && this.shipSunk[playerId][shipIndex] == 1) {
                    this.shipCounts[this.shipLengths[1][shipIndex]]--;
                }
            }
        }
        return true;
    }

    /**
     * 读取双方棋盘上的炮击信息
     * @param receivedMessage -
     *            接收到的数据
     * @return 处理是否成功
     * 
     */
    private final boolean readBoardHits(Packet receivedMessage) {
        // Reads 288 records of 20 bytes from offset 16. The first 144 describe seat 0's 12×12
        // board and the next 144 seat 1's, with column at +0, row at +4 and event type at +16.
        int offset = 16;

        this.hitIndex = 0;

        for (int mapCounter = 0; mapCounter < 288; mapCounter++) {
            byte playerIndex = this.playerIndexFor(mapCounter / 144);
            int extentX = this.toPlayerColumn(
                    receivedMessage.readInt(offset), playerIndex);
            offset += 4;
            int extentY = receivedMessage.readInt(offset);
            offset += 12;

            int eventType = receivedMessage.readInt(offset);
            offset += 4;

            // Type 1 paints tile 4 on the cell, type 2 adds a hit marker, and other types leave
            // the cell unchanged.
            switch (eventType) {
            case 1:
                this.setBoardCell(extentX, extentY, 4);
                break;
            case 2: {
                if (!this.isCellOnBoard(extentX, extentY)) {
                    break;
                }
                // 已击沉战舰上的格子不显示命中标记
				int tempIndex = this.findShipAt(extentX, extentY,
                        playerIndex, false);

                if (tempIndex != -1
                        && this.shipSunk[playerIndex][tempIndex] != 0) {
                    break;
                }
                this.hitIndex = this.findFreeHitSprite();

                if (this.hitIndex >= 0 && this.hitIndex < 20) {
                    this.hitSprites[this.hitIndex].setPosition(this.cellOffsets[extentX],
                            this.cellOffsets[extentY]);
                    this.hitSprites[this.hitIndex].setVisible(true);
                }
                break;
            }
            default:
                break;
            }
        }
        return true;
    }

    /**
     * 把布阵保存到记录仓库
     * 
     */
    private final void saveRecordStore(int selectedLayout) {
        // The first save on an empty store only seeds six placeholder records, one per slot. Later
        // saves overwrite record selectedLayout+1, since record ids start at 1, with the slot's 30
        // layout bytes.
        try {
            this.recordStore = RecordStore.openRecordStore("GLSEAWARDB", true);

            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
            } else {
                this.recordStore.setRecord(selectedLayout + 1,
                        this.savedLayouts[9 + selectedLayout].getBytes(), 0, 30);
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            return;
        } catch (Exception e) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            return;
        }
    }

    private final void loadRecordStore() {
        // Copies the six stored layouts into slots 9–14, or seeds an empty store with six
        // placeholders.
        try {
            this.recordStore = RecordStore.openRecordStore("GLSEAWARDB", true);
            if (this.recordStore.getNumRecords() != 0) {
                for (int index = 0; index < 6; index++) {

                    this.savedLayouts[9 + index] = new String(this.recordStore
                            .getRecord(1 + index));
                }
            } else {
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
                this.recordStore.addRecord("1111416411715719711A14A17A1AA1".getBytes(), 0, 30);
            }
			this.recordStore.closeRecordStore();
            this.recordStore = null;
            return;
        } catch (Exception e) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            return;
        }
    }

    /**
     * Reloads storage so each slot is labelled "unused" when it still equals the placeholder and
     * "used" otherwise. A new form is built for each call, with the save or load command matching
     * cmd and the first slot preselected.
     */
    private final void showLayoutForm(int cmd) {
        this.loadRecordStore();

        String[] choices = new String[6];
        for (int counter = 0; counter < 6; counter++) {
			if (this.savedLayouts[9 + counter] != null
		&& this.savedLayouts[9 + counter]
                        .equals("1111416411715719711A14A17A1AA1")) {
                choices[counter] = "第" + (counter + 1) + "张:未使用";
            } else {
                choices[counter] = "第" + (counter + 1) + "张:已使用";
            }

        }
        String action = "";
        if (cmd == 0) {
            action = "保存";
        } else if (cmd == 1) {
            action = "调用";
        }
        this.layoutForm = null;
        this.layoutForm = new Form(action + "布阵");
        this.layoutChoice = new ChoiceGroup(null,
                Choice.EXCLUSIVE, choices, null);
        this.layoutForm.append(this.layoutChoice);
        this.layoutForm.addCommand(this.cancelCommand);
        if (cmd == 0) {
            this.layoutForm.addCommand(this.saveCommand);
        } else if (cmd == 1) {
            this.layoutForm.addCommand(this.loadCommand);
        }
        this.layoutForm.setCommandListener(this);
        this.layoutChoice.setSelectedIndex(0, true);
        this.display.setCurrent(this.layoutForm);

    }

    /**
     * 在棋盘上显示局终图案
     * @param presetIndex - 图案下标
     * 
     */
    private final void playPresetLayout(int presetIndex) {
        // Reads the pattern two characters at a time as column and row and paints tile 2 there;
        // for example, "B3" would paint column 11, row 3.
        for (int counter = 0; counter < this.presetLayouts[presetIndex].length(); counter += 2) {
            this.setBoardCell(
                    this.charToDigit(this.presetLayouts[presetIndex]
                            .charAt(counter)), this.charToDigit(
                            this.presetLayouts[presetIndex].charAt(counter + 1)),
                    2);

        }

    }
}
