/*
 * Shows a login form and, after a mode switch, an account registration form on a 128 by 150
 * canvas. Each form is five selectable rows, laid out by resetState and drawn by paint. Released
 * keys move the selection, open a shared TextBox for text rows, toggle options or submit, and
 * commandAction copies the edited text back into the field chosen by selected and registering.
 * Registration checks input, shows progress and passes the network work to an EventThread, which
 * calls onEvent to build the packet, send it and parse the reply. A second EventThread scrolls an
 * over-long username sideways while row 0 stays selected.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

public final class LoginCanvas extends Canvas implements CommandListener, Callback, NetworkListener {

    /**
     * Parent world; supplies the Display used to switch between this canvas, the input box and
     * other screens.
     */
    private GLWorld world;

    private int margin;

    /**
     * Row y positions. A row on a later page has its page code times 1000 added, so itemY[h] /
     * 1000 gives the page code and the remainder gives the y on that page.
     */
    private int[] itemY;

    private int fontHeight;

    /**
     * Index of the highlighted row, 0 to itemCount - 1; the same index names different rows in
     * login mode and in registration mode.
     */
    private int selected;

    private int itemCount;

    private int pageCount;

    /**
     * Page shown, starting at 1; paint maps page 1 to page code 0, which matches rows stored
     * without a 1000 offset.
     */
    private int currentPage;

    public String username;

    public String password;

    /**
     * Copied to App.profile.autoLogin when a login passes validation or a registration succeeds.
     */
    public boolean rememberLogin;

    /**
     * One TextBox shared by all text rows, created lazily by ensureInputBox.
     */
    public TextBox inputBox;

    public Command okCommand;

    public Command cancelCommand;

    /**
     * Chooses which form paint, activateSelected, handleKey and commandAction work on.
     */
    public boolean registering;

    public String regUsername;

    public String nickname;

    public String regPassword;

    public boolean isMale;

    /**
     * True while the username marquee loop in onEvent runs; clearing it stops that loop after its
     * current step.
     */
    private boolean scrolling;

    /**
     * Pixel width left for the username text to the right of its label; computed in
     * updateScrollState.
     */
    private int scrollLimit;

    /**
     * Horizontal shift applied to the username text while scrolling; it falls by 8 on each step.
     */
    private int scrollOffset;

    public LoginCanvas(GLWorld parent) {
        username = "";
        password = "";
        rememberLogin = true;
        registering = false;
        regUsername = "";
        nickname = "";
        regPassword = "";
        isMale = true;
        itemCount = 0;
        scrolling = false;

        Theme.apply(this, true);
        this.world = parent;
        resetState();
    }

    /**
     * Returns to login mode with row 0 selected, recomputes the row layout and reloads the saved
     * credentials from App.profile.
     */
    private final void resetState() {
        registering = false;
        itemCount = 5;
        selected = 0;
        margin = 2;
        itemY = new int[itemCount];
        
        fontHeight = Theme.rowHeight;
        pageCount = 1;
        currentPage = 1;
        
        int row = 0;
        // A row starting below div would overlap the buttons drawn at 150 - fontHeight - 1.
        int div = 150 - fontHeight - Theme.rowHeight;
        int gap = 35;

        // items that do not fit on the current page move to the next one (page * 1000 + y)
        for (int item = 0; item < itemCount; item++) {

            // Example with Theme.rowHeight 24: div is 102 and rows fall at 35, 59 and 83. Row 3 would
            // be at 107, which exceeds div, so it becomes 2035 on page code 2, and row 4 gets 35 +
            // 24 + 2000 = 2059. With height 16 all five rows, 35 to 99, fit on one page.
            if (pageCount > 1) {
                itemY[item] = gap + row * Theme.rowHeight + pageCount * 1000;
            } else {
                itemY[item] = gap + row * Theme.rowHeight;
            }

            int y;
            // Strips the page offset so only the y on the page is compared with div.
            if ((y = itemY[item]) > 1000) {
                y = y % 1000;
            }

            if (y > div) {
                pageCount++;
                row = 0;
                itemY[item] = gap + pageCount * 1000;
            }
            row++;
        }

        // Credentials are reloaded from settings here, so edits that were never saved are dropped
        // on each reset.
        username = App.profile.getUserName();
        password = App.profile.getPassword();
        rememberLogin = App.profile.autoLogin;
        
        ensureInputBox();
    }

    /**
     * Redraws the whole screen. Null strings are first replaced by empty ones so the draw calls
     * never receive null.
     */
    public final void paint(Graphics g) {
        App.paintBackground(g);

        if (regUsername == null) {
            regUsername = "";
        }

        if (regPassword == null) {
            regPassword = "";
        }

        if (nickname == null) {
            nickname = "";
        }

        if (username == null) {
            username = "";
        }

        int page;
        if (registering) { //draw register content.
            g.setColor(0);
            App.drawTitle(g, "用户注册");

            // With several pages, only rows whose page code equals page are drawn, shifted up by
            // page * 1000 to their y on the page.
            if (pageCount > 1) {
                page = currentPage;

                // Page 1 holds the rows without an offset, whose page code is 0.
                if (page == 1) {
                    page = 0;
                }

                if (itemY[0] / 1000 == page) {
                    App.drawField(g, "用户名:", regUsername, margin, itemY[0] - page * 1000);
                }

                if (itemY[1] / 1000 == page) {
                    App.drawField(g, "密  码:", regPassword, margin, itemY[1] - page * 1000);
                }

                if (itemY[2] / 1000 == page) {
                    App.drawField(g, "昵  称:", nickname, margin, itemY[2] - page * 1000);
                }

                if (itemY[3] / 1000 == page) {
                    App.drawOption(g, "男", isMale, margin, itemY[3] - page * 1000, 0);
                }

                if (itemY[4] / 1000 == page) {
                    App.drawOption(g, "女", !isMale, margin, itemY[4] - page * 1000, 0);
                }
            } else {
                App.drawField(g, "用户名:", regUsername, margin, itemY[0]);
                App.drawField(g, "密  码:", regPassword, margin, itemY[1]);
                App.drawField(g, "昵  称:", nickname, margin, itemY[2]);
                App.drawOption(g, "男", isMale, margin, itemY[3], 0);
                App.drawOption(g, "女", !isMale, margin, itemY[4], 0);
            }

            page = currentPage;

            if (page == 1) {
                page = 0;
            }

            // The highlight is drawn at the selected row's y on the current page; handleKey keeps
            // currentPage in step with that row.
            App.drawCursor(g, margin - 2, itemY[selected] - 2 - page * 1000, 124, Theme.rowHeight);

            // The buttons are only drawn; their actions are handled by keys in handleKey, since
            // pointer input is ignored.
            App.drawButton(g, "注册", 2, 150 - fontHeight - 1, 42, fontHeight);
            
            App.drawButton(g, "返回", 84, 150 - fontHeight - 1, 42, fontHeight);
            
            App.drawPageDots(g, pageCount, currentPage);
        } else { //draw login content.
            g.setColor(0);
            App.drawTitle(g, "用户登录");

            if (pageCount > 1) {
                page = currentPage;

                if (page == 1) {
                    page = 0;
                }

                if (itemY[0] / 1000 == page) {
                    // The username uses this class's drawField so the marquee offset applies.
                    drawField(g, "用户名:", username, margin, itemY[0] - page * 1000);
                }

                if (itemY[1] / 1000 == page) {
                    // The password row always shows a fixed mask, never the stored text.
                    App.drawField(g, "密  码:", "******", margin, itemY[1] - page * 1000);
                }

                if (itemY[2] / 1000 == page) {
                    App.drawOption(g, "保存以上设置", rememberLogin, margin, itemY[2] - page * 1000, 1);
                }

                if (itemY[3] / 1000 == page) {
                    App.drawLabel(g, "自动注册", margin, itemY[3] - page * 1000);
                }

                if (itemY[4] / 1000 == page) {
                    App.drawLabel(g, "手动注册", margin, itemY[4] - page * 1000);
                }
            } else {
                drawField(g, "用户名:", username, margin, itemY[0]);
                App.drawField(g, "密  码:", "******", margin, itemY[1]);
                App.drawOption(g, "保存以上设置", rememberLogin, margin, itemY[2], 1);
                App.drawLabel(g, "自动注册", margin, itemY[3]);
                App.drawLabel(g, "手动注册", margin, itemY[4]);
            }

            page = currentPage;

            if (page == 1) {
                page = 0;
            }

            App.drawCursor(g, margin - 2, itemY[selected] - 2 - page * 1000, 124, Theme.rowHeight);

            App.drawButton(g, "登录", 2, 150 - fontHeight - 1, 42, fontHeight);
            
            App.drawButton(g, "返回", 84, 150 - fontHeight - 1, 42, fontHeight);
            
            App.drawPageDots(g, pageCount, currentPage);
        }
    }

    /**
     * Creates the shared TextBox and its OK and Cancel commands once; constraint 0 is
     * TextField.ANY and input is capped at 80 characters. Making this canvas the command listener
     * sends both commands to commandAction.
     */
    public final void ensureInputBox() {
        if (inputBox == null) {
            inputBox = new TextBox("输入", "", 80, TextField.ANY);
            okCommand = new Command("确定", Command.OK, 1);
            cancelCommand = new Command("取消", Command.CANCEL, 2);
            
            inputBox.setCommandListener(this);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(cancelCommand);
        }
    }

    /**
     * Runs the selected row's action. A text row loads its current value into the input box and
     * shows it; commandAction later stores the result according to selected and registering.
     */
    public final void activateSelected() {
        if (registering) {
            switch (selected) {
                case 0:
                    ensureInputBox();
                    inputBox.setString(regUsername);
                    world.display.setCurrent(inputBox);
                    break;

                case 1:
                    ensureInputBox();
                    inputBox.setString(regPassword);
                    world.display.setCurrent(inputBox);
                    break;

                case 2:
                    ensureInputBox();
                    inputBox.setString(nickname);
                    world.display.setCurrent(inputBox);
                    break;

                // Rows 3 and 4 act as a radio pair that writes a single flag, isMale.
                case 3:
                    isMale = true;
                    repaint();
                    break;

                case 4:
                    isMale = false;
                    repaint();
                    break;
            }

            return;
        }

        switch (selected) {
            case 0:
                ensureInputBox();
                inputBox.setString(username);
                world.display.setCurrent(inputBox);
                return;

            case 1:
                ensureInputBox();
                inputBox.setString(password);
                world.display.setCurrent(inputBox);
                return;

            case 2:
                rememberLogin = !rememberLogin;
                repaint();
                return;

            // Automatic registration starts at once with no field checks, because
            // submitRegistration(true) skips validation.
            case 3:
                clearRegisterForm();
                submitRegistration(true);
                return;

            // Manual registration switches to the empty registration form on its first page.
            case 4:
                clearRegisterForm();
                selected = 0;
                currentPage = 1;
                registering = true;
                repaint();
                break;
        }
    }

    /**
     * Pointer input is ignored; all interaction goes through keys.
     */
    public final void pointerReleased(int x, int y) {
    }

    /**
     * Maps a released key to an action. The keypad mirrors the game keys, with 5 selecting.
     */
    private void handleKey(int key) {
        if (key == -20 || key == KEY_NUM5) {
            activateSelected();
            return;
        }

        // Moving forward wraps from the last row to row 0 and, since row 0 holds the username, may
        // start the marquee; any other move stops it.
        if (key == Widget.KEY_RIGHT || key == KEY_NUM6 || key == Widget.KEY_DOWN || key == KEY_NUM8) {
            if (selected >= itemCount - 1) {
                selected = 0;
                updateScrollState();
            } else {
                selected++;
                scrolling = false;
            }

            if (pageCount > 1) {
                // Follows the selection to its page: the page code is itemY / 1000 and code 0
                // means page 1. For example, itemY 2059 gives page 2.
                currentPage = itemY[selected] / 1000;
                if (currentPage == 0) {
                    currentPage++;
                }
            }

            repaint();
            return;
        }

        if (key == Widget.KEY_LEFT || key == KEY_NUM4 || key == Widget.KEY_UP || key == KEY_NUM2) {
            // Moving back wraps from row 0 to the last row; landing on row 0 repeats the marquee
            // check.
            if (selected <= 0) {
                selected = itemCount - 1;
            } else {
                selected--;
            }

            if (selected == 0) {
                updateScrollState();
            } else {
                scrolling = false;
            }

            if (pageCount > 1) {
                currentPage = itemY[selected] / 1000;
                if (currentPage == 0) {
                    currentPage++;
                }
            }

            repaint();
            return;
        }

        // In registration mode this submits the manual form. In login mode the credentials are
        // validated and saved before App.showStatus is called with this canvas as its callback.
        if (key == -21 || key == KEY_NUM1) {
            if (registering) {
                selected = 0;
                submitRegistration(false);
                return;
            }

            if (!validateLogin()) {
                return;
            }

            App.showStatus("正在连接服务器...", this);
            return;
        }

        // Back leaves the registration form for login mode on page 1, or leaves the login screen
        // for the main menu.
        if (key == -22 || key == KEY_NUM3) {
            if (registering) {
                selected = 0;
                currentPage = 1;
                registering = false;
                updateScrollState();
                repaint();
                return;
            }

            world.display.setCurrent(App.midlet.getMainScreen());
        }
    }

    //keys handler.
    public final void keyReleased(int key) {
        // Actions fire on release; keyPressed is empty, so each key acts once.
        handleKey(key);
    }

    public final void keyPressed(int key) {
    }

    /**
     * Rebuilds the layout only when itemCount is 0, then makes this canvas current; showNotify
     * then checks the marquee.
     */
    public final void show() {
        if (itemCount == 0) {
            resetState();
        }

        world.display.setCurrent(this);
    }

    /**
     * Runs on an EventThread, so it may block. Ids 0 and 1 come from submitRegistration and do the
     * network registration, and id 3 comes from updateScrollState and runs the marquee loop. Id
     * 999 switches to the main world view and stops scrolling.
     */
    public final void onEvent(int id, Object param) {
        if (id == 999) {
            world.showMain(false, false);
            scrolling = false;
            return;
        }

        if (id == 0 || id == 1) {
            // Id 1 means automatic registration and id 0 manual registration.
            boolean isAutoReg = id > 0;

            Packet regMsg = new Packet(132); // account register

            // fillRegisterPacket shows its own error dialog when it rejects the input, so this
            // only stops.
            if (!fillRegisterPacket(regMsg, isAutoReg)) {
                return;
            }

            registerAccount(regMsg);
            return;
        }

        if (id == 3) { //scrolling effect.
            scrolling = true;

            int textWidth = Theme.font.stringWidth(username);

            // Each 200 ms step moves the text 8 pixels left, and once its right edge reaches x 0
            // it restarts at scrollLimit - 2. Example: with width 100 and scrollLimit 80, the
            // offsets run 0, -8 and so on to -96, and the next step wraps to 78. The loop ends
            // when scrolling is cleared or the selection leaves row 0.
            while (scrolling) {
                scrollOffset -= 8;
                if (scrollOffset + textWidth <= 0) {
                    scrollOffset = scrollLimit - 2;
                }

                try {
                    Thread.sleep(200L);
                } catch (InterruptedException exception) {
                }

                // repaintScroll redraws only the username row and waits for that paint before the
                // next sleep.
                repaintScroll();

                scrolling = selected == 0 ? scrolling : false;
            }
        }
    }

    /**
     * Handles the input box's commands: OK stores the text in the field of the selected row in the
     * current form, and Cancel discards it. Both return to this canvas.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == okCommand) {
            if (selected == 0) {
                if (registering) {
                    regUsername = inputBox.getString();
                } else {
                    username = inputBox.getString();
                }
                
                world.display.setCurrent(this);
                repaint();
                return;
            }

            if (selected == 1) {
                if (registering) {
                    regPassword = inputBox.getString();
                } else {
                    password = inputBox.getString();
                }
                
                world.display.setCurrent(this);
                repaint();
                return;
            }

            // In login mode row 2 is the checkbox, which never opens the box, so nothing is
            // stored.
            if (selected == 2) {
                if (registering) {
                    nickname = inputBox.getString();
                }

                world.display.setCurrent(this);
                repaint();

                return;
            }
        } else if (cmd == cancelCommand) {
            world.display.setCurrent(this);
            repaint();
        }
    }

    /**
     * Checks and saves login input: the username is lowercased, checked and stored encoded. A name
     * starting with #guest marks a guest login, which skips the password check and saves an empty
     * password. Returns false after showing a dialog for the first failed check.
     */
    private boolean validateLogin() {
        String input = username.toLowerCase(), error;
        if ((error = App.checkUsername(input, false)) != null) {
            new Dialog().showInfo("用户名输入错误", error);
            return false;
        }
        
        App.profile.setUsername(App.encode(input));
        // Example: #guest12 gives true, while #gues is shorter than six characters and gives
        // false.
        App.guestLogin = input.length() >= 6 && input.substring(0, 6).compareTo("#guest") == 0;

        input = "";
        if (!App.guestLogin) {
            input = password.toLowerCase();
            if ((error = App.checkPassword(input, false)) != null) {
                new Dialog().showInfo("密码输入错误", error);
                return false;
            }
        }

        App.profile.setPassword(App.encode(input));
        App.profile.autoLogin = rememberLogin;

        return true;
    }

    public final boolean onMessage(int type, Packet packet) {
        return true;
    }

    public final void onNotice(int type, String msg) {
    }

    /**
     * Only warns the user; no state of this canvas is reset.
     */
    public final void onConnectionLost() {
        new Dialog().showInfo("警告", "与服务器失去联系，可能是网络连接断了。");
    }

    public final void onTick(long time) {
    }

    public final void onTimer(int timer, long time) {
    }
    
    private void clearRegisterForm() {
        regUsername = "";
        nickname = "";
        regPassword = "";
        isMale = true;
    }

    /**
     * Connects when there is no connection yet, makes this canvas the connection's listener, then
     * sends the packet and reads the answer from App.network.reply. A false result from send is
     * reported as a timeout. This runs on the EventThread started by submitRegistration.
     */
    public final boolean registerAccount(Packet packet) {
        if (App.network == null) {
            if (!App.connect()) {
                showRegisterError("连接注册服务器失败，请重试！");
                return false;
            }
        }

        App.network.sceneListener = this;

        if (!App.network.send(packet, -2097151952)) {
            showRegisterError("等待注册消息时超时，请重试！");
            return false;
        }

        Packet reply = App.network.reply;
        handleRegisterReply(reply);
        return true;
    }

    /**
     * Parses the reply: the int at 4 is the length of the error text and the int at 8 is the
     * result. Result 0 shows the error text that starts at 12. Any other result reads fixed
     * fields: username at 12 (40 bytes), nickname at 52 (40) and password at 92 (32).
     */
    private boolean handleRegisterReply(Packet packet) {
        boolean accepted = false;

        int textLength = packet.readInt(4);
        int result = packet.readInt(8);
        selected = 0;
        
        if (0 == result) {
            showRegisterError(packet.readString(12, textLength));
        } else {
            String message =
                "祝贺您注册成为星海用户，请记住您的用户名和密码。\n" +
                "注册信息如下：\n用户名：";

            String name = packet.readString(12, 40);
            message = message + name;

            message += "\n昵称：";
            message += packet.readString(52, 40);

            String pass = packet.readString(92, 32);
            message += "\n密码：";
            message += pass;

            // On success the new credentials are saved and loaded into the login form. autoLogin
            // is stored before rememberLogin is forced to true, so it keeps the previous choice.
            App.profile.setUsername(App.encode(name));
            App.profile.setPassword(App.encode(pass));
            App.profile.autoLogin = rememberLogin;
            App.profile.setLoginType(0);
            username = name;
            password = pass;
            rememberLogin = true;
            accepted = true;
            registering = false;
            // Only the success path dismisses the progress dialog here.
            App.progressDialog.dismiss();

            new Dialog().show("注册成功", message, this);
        }
        return accepted;
    }

    /**
     * Writes the registration request: header ints at 0, 4 and 8, then shorts at 12 to 18 holding
     * fixed values, the mode (2 automatic, 0 manual) and the sex flag, then the strings. Automatic
     * mode sends only the phone.imei system property, and only if the device provides it.
     */
    public final boolean fillRegisterPacket(Packet packet, boolean advanced) {
        packet.putInt(0, 50331696);
        packet.putInt(4, 124);
        packet.putInt(8, Integer.MIN_VALUE);
        packet.putShort(12, (short) 936);
        packet.putShort(14, (short) 1201);
        packet.putShort(16, (short) (advanced ? 2 : 0));
        packet.putShort(18, (short) (isMale ? 1 : 0));
        
        if (advanced) {
            String imei;
            if ((imei = System.getProperty("phone.imei")) != null) {
                byte bytes[] = App.encode(imei);
                packet.putBytes(20, bytes, bytes.length);
            }
        } else {
            
            // Manual mode writes the encoded username at 20, the nickname at 60 and the password
            // at 100.
            byte bytes[] = App.encode(regUsername);
            packet.putBytes(20, bytes, bytes.length);

            bytes = App.encode(nickname);
        
            // The nickname must stay below 40 encoded bytes so it ends before offset 100; a
            // rejection shows a dialog and returns false.
            if (bytes.length >= 40) {
                showRegisterError("昵称长度不能超过20个英文字符或者9个中文字符。");
                return false;
            }
            packet.putBytes(60, bytes, bytes.length);

            bytes = App.encode(regPassword);
            packet.putBytes(100, bytes, bytes.length);
        }

        return true;
    }

    private void showRegisterError(String message) {
        new Dialog().show("注册用户错误", message, this);
    }

    /**
     * Manual input is checked first, on lowercased copies with the second argument true. A
     * progress message is then shown and an EventThread hands the network work to onEvent, with id
     * 1 for automatic and 0 for manual. Returns false only when a check fails.
     */
    private boolean submitRegistration(boolean auto) {
        if (!auto) {
            String error;
            
            if ((error = App.checkUsername(regUsername.toLowerCase(), true)) != null) {
                showRegisterError(error);
                return false;
            }

            if ((error = App.checkPassword(regPassword.toLowerCase(), true)) != null) {
                showRegisterError(error);
                return false;
            }
        }

        App.showStatus("正在注册星海用户，请稍候...");
        new EventThread(this, auto ? 1 : 0, null).start();

        return true;
    }
    
    /**
     * Starts the marquee thread when row 0 is selected, the username is wider than the space after
     * its label and no marquee is running; if the name fits, it stops any marquee. Example: margin
     * 2 and a label width of 40 leave 128 - 4 - 40 = 84 pixels.
     */
    private void updateScrollState() {
        if (username == null) {
            return;
        }

        scrollLimit = 128 - margin - margin - Theme.font.stringWidth("用户名: ");

        int width;
        if ((width = Theme.font.stringWidth(username)) > scrollLimit) {
            if (!scrolling) {
                if (selected == 0) {
                    scrollOffset = 0;
                    new EventThread(this, 3, null).start();
                }
            }
        } else {
            scrolling = false;
        }
    }
    
    /**
     * serviceRepaints makes the marquee thread wait until the row is painted, giving one frame per
     * step.
     */
    private void repaintScroll() {
        repaint(margin, itemY[0],
                128, Theme.rowHeight);
        serviceRepaints();
    }

    /**
     * Draws a labelled text field. The value area starts after the width of the username label,
     * whatever label is passed, and is clipped to the rest of the row so a scrolled value cannot
     * cover the label. The clip is reset to the full 128 by 150 screen afterwards.
     */
    private void drawField(Graphics g, String label, String value, int x, int y) {
        g.setColor(0);
        g.setClip(x, y, 150, 128 - x - x);
        g.drawString(label, x, y, 20);

        int labelWidth;
        labelWidth = Theme.font.stringWidth("用户名: ");
        g.setClip(x + labelWidth, y, 128 - x - x - labelWidth - 2, 150);
        g.drawString(value, x + labelWidth + (scrolling ? scrollOffset : 0), y, 20);
        // The underline runs from the end of this label to x 122, Theme.lineOffset below the top
        // of the text.
        g.drawLine(x + Theme.font.stringWidth(label), y + Theme.lineOffset, 122, y + Theme.lineOffset);
        g.setClip(0, 0, 128, 150);
    }

    /**
     * Showing the canvas again, for example after leaving the input box, checks again whether the
     * username needs to scroll.
     */
    public final void showNotify() {
        updateScrollState();
    }

    /**
     * Leaving the screen stops the marquee loop, so it does not keep repainting a hidden canvas.
     */
    public final void hideNotify() {
        scrolling = false;
    }
}
