/*
 * Draws and drives the scene states from 1000 up for MainCanvas, which calls attach first, onEnter
 * to load fonts and sounds, onStateChange on each move between states, then tick and drawState
 * every frame. The main menu's two game entries lead to states that build a CardGameEngine with
 * the player in seat 0 and then move to TABLE. Each table tick reads key flags and hands the
 * player's choice to the engine through setPendingCard and step, or advances the computer seats
 * one step every few frames. Messages polled after each step set the status line, the waiting flag
 * and the cursor, and drawTable paints scores, trick, status and hand from the engine's fields.
 */
import java.util.Vector;

/**
 * The scene. MainCanvas runs its own screens (loading, splashes, sound prompt, About, messages,
 * buy and exit) and calls this class to paint them; states 1000 and up are this class's own: the
 * main menu, the card table where Hearts and Spades are played over CardGameEngine, and the
 * in-game menu.
 */
public final class GameView {

    // Scene states. The sound prompt (state 9) moves to 1000; showChoice's BACK returns to 1001.
    static final int MAIN_MENU = 1000;
    static final int TABLE = 1001;
    static final int GAME_MENU = 1002;
    /**
     * NEW_HEARTS and NEW_SPADES are passing states: onStateChange builds the game on entry and
     * moves straight on to TABLE.
     */
    static final int NEW_HEARTS = 1003;
    static final int NEW_SPADES = 1004;

    /**
     * Resource paths by index: 0 the logo, 1 and 2 optional splashes, 3 the title splash, 4 the
     * buy image (none ships, so the outro shows the logo and its text), 5 the tune, 6 the effect.
     */
    private static final String[] resources = {"logo", null, null, "logo", null, "tune.wav", "click.wav"};

    // Font slots: 2 soft keys, 3 titles, 4 text (also MainCanvas's handle 4), 5 and 6 card faces,
    // 7 the seat whose turn it is.
    private static final int TEXT = 4;
    private static final int TITLE = 3;
    private static final int TURN = 7;
    private static final int TABLE_COLOUR = 0x005A20;
    private static final int BAR_COLOUR = 0x003010;
    private static final int SELECT_COLOUR = 0x2080C0;
    /**
     * Card size in pixels; the trick offsets in drawTable and the spacing of the hand are derived
     * from these two values.
     */
    private static final int CARD_W = 20;
    private static final int CARD_H = 28;
    /**
     * Indexed by CardDeck.rankOf, so rank 0 draws as A and rank 12 as K; SUITS is indexed by
     * CardDeck.suitOf in the same way.
     */
    private static final String RANKS = "A23456789TJQK";
    private static final String SUITS = "SDCH";

    // Soft-key commands show word command + 10.
    private static final int MENU_KEY = 68;
    /**
     * The left soft key is set to this only while a Hearts pass of three marked cards is ready to
     * send; MENU_KEY is always on the right.
     */
    private static final int PASS_KEY = 69;

    /**
     * Set by attach; every other method dereferences it, so attach must run before anything else.
     */
    private MainCanvas canvas = null;
    /**
     * The menu state the sound item was chosen from, recorded by onEvent and returned by
     * getMenuState(1), so the sound switch goes back to that menu.
     */
    private int soundMenu = MAIN_MENU;
    /**
     * Built by showMessage and drawn by drawMessage; kept as the Object wrapText returns, so each
     * frame only lays out lines that were wrapped once.
     */
    private Object messageLines = null;
    private Object footerLines = null;

    /**
     * Null outside a game: the main menu and event 7 clear it, which is why step and tickTable
     * check it again after calling into the engine.
     */
    CardGameEngine game = null;
    /**
     * Reused buffer for pollMessage: type, then two data values, handed to react in that order.
     */
    private final int[] message = new int[3];
    /**
     * Index into the player's hand; handleKeys keeps it between 0 and handCount() - 1.
     */
    int cursor = 0;
    /**
     * Bit i set means hand card i is marked for the Hearts pass; handleKeys lets no more than
     * three bits be set.
     */
    int marks = 0;
    /**
     * The player's Spades bid, kept between 0 and 13 by handleKeys; it is not reset between games.
     */
    private int bid = 3;
    /**
     * Ticks left before the next computer step: step sets 4, and message 51 raises it to 15.
     */
    private int delay = 0;
    /** 3 while a finished game waits for the player, 4 after the match; 0 otherwise. */
    private int waiting = 0;
    String status = "";

    /**
     * Registers the resource table, so the indexes in onEnter's queueSound calls refer to the
     * entries of resources.
     */
    final void attach(MainCanvas canvas) {
        this.canvas = canvas;
        canvas.setResourcePaths(resources);
    }

    final void onEnter() {
        MainCanvas c = this.canvas;
        // Codes are 0x70000000 | face (0x200 proportional) | style (1 plain, 2 bold) | size
        // (0x10 small, 0x20 medium).
        c.setFontHandle(c.loadFont(2, 0x70000212, 0xFFFFFF), 2);
        c.loadFont(TITLE, 0x70000222, 0xFFE040);
        c.setFontHandle(c.loadFont(TEXT, 0x70000211, 0xFFFFFF), 4);
        c.loadFont(5, 0x70000212, 0x000000);
        c.loadFont(6, 0x70000212, 0xC00000);
        c.loadFont(TURN, 0x70000212, 0xFFE040);
        // The tune (resource 5) goes in sound slot 0 and the effect (resource 6) in slot 2;
        // playLoop(0) and playSfx(2) below play these slots.
        c.queueSound(0, 5, 65536);
        c.queueSound(2, 6, 0);
        c.setAutoPlay(true);
        c.allocHistory(20);
    }

    /**
     * Returns 0 for every state; the table colour comes from drawLayer instead.
     */
    final int backgroundColor(int state) {
        return 0;
    }

    /**
     * Fills the whole canvas with the table colour whatever the state, so each scene drawn on top
     * of it starts from a clean frame.
     */
    final void drawLayer(DrawContext ctx, int state) {
        ctx.setColor(TABLE_COLOUR);
        ctx.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    /**
     * Paints only the soft-key bar, as tall as getLabelBottomY, along the bottom edge.
     */
    final void drawBackground(DrawContext ctx) {
        int barH = this.canvas.getLabelBottomY();
        ctx.setColor(BAR_COLOUR);
        ctx.fillRect(0, this.canvas.getHeight() - barH, this.canvas.getWidth(), barH);
    }

    /**
     * Row positions follow menuTop and rowHeight, the same values menuChanged uses to work out how
     * many rows fit.
     */
    final void drawMenu(DrawContext ctx) {
        MainCanvas c = this.canvas;
        int w = c.getWidth();
        int rowH = this.rowHeight();
        int y = this.menuTop();
        if (c.getMenuTitle() != null) {
            c.drawText(ctx, TITLE, c.getMenuTitle(), w >> 1, 4, 17);
        }
        int first = c.getScrollOffset();
        // Draws only the rows from the scroll offset up to the visible row count, and stops at the
        // last item.
        for (int i = first; i < c.getMenuCount() && i < first + c.getVisibleRows(); i++) {
            if (i == c.getSelectedIndex()) {
                ctx.setColor(SELECT_COLOUR);
                ctx.fillRect(8, y, w - 16, rowH);
            }
            c.drawText(ctx, TEXT, c.getMenuText(i), w >> 1, y + 2, 17);
            y += rowH;
        }
    }

    /**
     * Title line height plus a 12-pixel gap; the first menu row starts here.
     */
    private int menuTop() {
        return this.canvas.getFontHeight(TITLE) + 12;
    }

    private int rowHeight() {
        return this.canvas.getFontHeight(TEXT) + 4;
    }

    final void menuChanged() {
        MainCanvas c = this.canvas;
        // Rows that fit between the title and the soft-key bar; for example a 320-pixel screen,
        // title font 16, bar 30 and text font 14 give (320 - 28 - 30) / 18 = 14 rows, with the
        // remainder dropped.
        c.setVisibleRows((c.getHeight() - this.menuTop() - c.getLabelBottomY()) / this.rowHeight());
    }

    /**
     * MainCanvas passes the body as caption and the heading as text. A blank first line sits
     * under drawWrapped's clip, whose lines hang from their bottom edge.
     */
    final Object buildList(String caption, String text) {
        // The same 8-pixel margin as showMessage and setDemoText.
        int width = this.canvas.getWidth() - 8;
        Vector lines = new Vector();
        lines.addElement("");
        this.append(lines, this.canvas.wrapText(TEXT, text, width));
        // An empty line separates the heading from the body.
        lines.addElement("");
        this.append(lines, this.canvas.wrapText(TEXT, caption, width));
        // Passes the total number of built lines as the end of the range.
        this.canvas.setRange(0, lines.size());
        return lines;
    }

    /**
     * Casts wrapText's result to a Vector; any other type would throw ClassCastException here.
     */
    private void append(Vector to, Object from) {
        Vector lines = (Vector) from;
        for (int i = 0; i < lines.size(); i++) {
            to.addElement(lines.elementAt(i));
        }
    }

    final void drawTextScreen(DrawContext ctx) {
        MainCanvas c = this.canvas;
        // The text area starts one text-line height below the top and ends at the soft-key bar;
        // timed screens go through drawWrapped, the others through drawLines, and both receive the
        // canvas counter, which AboutTest sees rise as About scrolls.
        int top = c.getFontHeight(TEXT);
        int areaH = c.getHeight() - top - c.getLabelBottomY();
        if (c.isTimed()) {
            c.drawWrapped(ctx, TEXT, c.getDialogData(), c.getCenterX(), top, areaH, 33, c.getCounter());
        } else {
            c.drawLines(ctx, TEXT, c.getDialogData(), c.getCenterX(), top, areaH, 17, c.getCounter());
        }
    }

    final void showMessage(String text) {
        // Wraps once when the message is set, so drawMessage only lays out the stored lines on
        // each frame.
        this.messageLines = this.canvas.wrapText(TEXT, text, this.canvas.getWidth() - 8);
    }

    final void drawMessage(DrawContext ctx) {
        this.drawCentred(ctx, this.messageLines);
    }

    final void setDemoText(String text) {
        this.footerLines = this.canvas.wrapText(TEXT, text, this.canvas.getWidth() - 8);
    }

    final void drawDemoText(DrawContext ctx) {
        // The table colour is repainted first, so the demo text never lands on what the previous
        // state drew.
        this.drawLayer(ctx, this.canvas.getState());
        this.drawCentred(ctx, this.footerLines);
    }

    private void drawCentred(DrawContext ctx, Object lines) {
        MainCanvas c = this.canvas;
        // Centres the block vertically: a 320-pixel screen and lines totalling 60 pixels start at
        // (320 - 60) >> 1 = 130.
        int y = (c.getHeight() - c.linesHeight(TEXT, lines, 0)) >> 1;
        c.drawLines(ctx, TEXT, lines, c.getCenterX(), y, -1, 17, 0);
    }

    /** The demo's tag over the main menu. */
    final void drawDemoTag(DrawContext ctx) {
        MainCanvas c = this.canvas;
        // Sits just above the soft-key bar, one TURN-font line plus 2 pixels up.
        int y = c.getHeight() - c.getLabelBottomY() - c.getFontHeight(TURN) - 2;
        c.drawText(ctx, TURN, MainCanvas.getWord(80), c.getCenterX(), y, 17);
    }

    final int getMenuState(int which) {
        // 0 gives the main menu, 1 the menu the sound switch returns to, and any other value the
        // in-game menu.
        switch (which) {
            case 0:
                return MAIN_MENU;
            case 1:
                return this.soundMenu;
            default:
                return GAME_MENU;
        }
    }

    final String getSummary() {
        return null;
    }

    /**
     * Plays slot 2, the effect queued in onEnter, whichever sound is asked for.
     */
    final void cue(int sound) {
        this.canvas.playSfx(2);
    }

    final void resume() {
        // The frame loop skipped the table while paused; it goes on from where it was.
    }

    final void onEvent(int state, int next) {
        // The sound switch (state 11) goes back to the menu it was chosen from.
        if (next == 11) {
            this.soundMenu = state;
        }
    }

    final void onStateChange(int prev, int state) {
        MainCanvas c = this.canvas;
        // Each menu is rebuilt on entry; the sound item shows word 74 or 75 according to the
        // current setting and leads to state 11.
        switch (state) {
            case MAIN_MENU:
                this.game = null;
                // Only arriving from the sound prompt (state 9) starts the tune, so coming back
                // from a game does not restart it.
                if (prev == 9) {
                    c.playLoop(0);
                }
                c.showMenu(MainCanvas.getWord(71), 0, -1, 0, 0, true, false, 4128);
                c.addItem(72, NEW_HEARTS);
                c.addItem(73, NEW_SPADES);
                c.addItem(c.isSoundOn() ? 74 : 75, 11);
                // MainCanvas appends its own entries after the three added here.
                c.addMainMenuItems();
                c.refreshMenu();
                break;
            case GAME_MENU:
                c.showChoice(70, -1, 2, 0, TABLE, true, 4128);
                // Resuming goes back to TABLE without touching the game, so play carries on from
                // where it stopped.
                c.addItem(76, TABLE);
                c.addItem(c.isSoundOn() ? 74 : 75, 11);
                c.addBuyItem();
                c.addItem(77, MAIN_MENU);
                c.refreshMenu();
                break;
            case NEW_HEARTS:
            case NEW_SPADES:
                // Seat 0 is the player; seats 1-3 get computer players with random personalities.
                this.game = new CardGameEngine(state == NEW_HEARTS ? 1 : 2, 5);
                // -1 marks seat 0 as the human seat, whose choices arrive through setPendingCard;
                // 0 gives seats 1 to 3 computer players, as in EngineRulesTest's helpers.
                this.game.setBid(0, -1);
                for (int seat = 1; seat < 4; seat++) {
                    this.game.setBid(seat, 0);
                }
                this.game.startRound();
                // Clears what the previous game left, so no cursor or mark points past the new
                // hand and no stale wait or status carries over.
                this.cursor = 0;
                this.marks = 0;
                this.waiting = 0;
                this.delay = 0;
                this.status = "";
                c.setState(TABLE);
                break;
            case TABLE:
                // updateKeys reads the game, so TABLE must not be entered while game is null.
                this.updateKeys();
                break;
            default:
                break;
        }
    }

    final void tick(int state) {
        if (state == TABLE) {
            this.tickTable();
        } else if (state == MAIN_MENU || state == GAME_MENU) {
            this.canvas.updateMenu();
        }
    }

    final void drawState(int state, DrawContext ctx, boolean force) {
        if (state == TABLE) {
            this.drawTable(ctx);
        } else if (state == MAIN_MENU || state == GAME_MENU) {
            this.drawLayer(ctx, state);
            this.drawMenu(ctx);
        }
    }

    private void tickTable() {
        MainCanvas c = this.canvas;
        CardGameEngine g = this.game;
        // This flag opens the in-game menu before anything else is handled, even while a result is
        // on show.
        if (c.testFlag(262144)) {
            c.setState(GAME_MENU);
            return;
        }
        // While a result is shown, only these two flags act: after a game they deal the next
        // round, after the match they return to the main menu.
        if (this.waiting != 0) {
            if (c.testFlag(4128 | 131072)) {
                if (this.waiting == 4) {
                    c.setState(MAIN_MENU);
                    return;
                }
                this.waiting = 0;
                this.status = "";
                g.startRound();
                c.markDirty();
            }
            return;
        }
        // Read once before the keys are handled: if the player's choice runs a step, the value
        // still reads true, so no second step runs in the same tick.
        boolean myTurn = g.isWaitingForCard();
        this.handleKeys(g, myTurn);
        // Pre-decrement counts frames: a delay of 4 after a step goes 3, 2, 1, 0, so the next
        // computer step comes on the fourth tick.
        if (!myTurn && this.game != null && --this.delay <= 0) {
            this.step();
        }
        // A step may have left the table (event 7 moves to state 15), so the soft keys are set
        // only while still on it.
        if (c.getState() == TABLE) {
            this.updateKeys();
        }
    }

    private void handleKeys(CardGameEngine g, boolean myTurn) {
        MainCanvas c = this.canvas;
        int count = this.handCount();
        // Cursor moves are clamped at both ends of the hand; they happen on every tick, whoever's
        // turn it is.
        if (c.testFlag(65552) && this.cursor > 0) {
            this.cursor--;
        }
        if (c.testFlag(16448) && this.cursor < count - 1) {
            this.cursor++;
        }
        boolean fire = c.testFlag(4128);
        // Hearts phase 2 is the pass: fire toggles the mark on the cursor's card, up to three.
        // With three marked, the pass flag, or fire on an unmarked card, sends the mask instead;
        // for example marks 1011 (cards 0, 1 and 3) with the cursor on card 2 sends 11.
        if (g.getGameType() == 1 && g.phase == 2) {
            int bit = 1 << this.cursor;
            boolean pass = myTurn && this.markCount() == 3 && (c.testFlag(131072) || fire && (this.marks & bit) == 0);
            if (pass) {
                // Pending choice 1 carries the pass mask here and the bid in Spades; choice 2
                // below carries a hand index.
                g.setPendingCard(1, this.marks);
                this.marks = 0;
                this.step();
            } else if (fire && ((this.marks & bit) != 0 || this.markCount() < 3)) {
                this.marks ^= bit;
            }
        } else if (myTurn && g.getGameType() == 2 && g.phase == 2) {
            if (c.testFlag(8196) && this.bid < 13) {
                this.bid++;
            }
            if (c.testFlag(33024) && this.bid > 0) {
                this.bid--;
            }
            this.status = this.prompt(g);
            if (fire) {
                g.setPendingCard(1, this.bid);
                this.step();
            }
        } else if (myTurn && fire) {
            // An illegal card keeps the player's turn and only shows word 89 on the status line.
            if (g.isLegalPlay(0, this.cursor)) {
                g.setPendingCard(2, this.cursor);
                this.step();
            } else {
                this.status = MainCanvas.getWord(89);
            }
        }
        // After a play the hand is one card shorter, so the cursor is pulled back onto the last
        // card; an empty hand gives -1, which the next check lifts to 0.
        if (this.game != null && this.cursor >= this.handCount()) {
            this.cursor = this.handCount() - 1;
        }
        if (this.cursor < 0) {
            this.cursor = 0;
        }
    }

    private void updateKeys() {
        CardGameEngine g = this.game;
        boolean pass = g.getGameType() == 1 && g.phase == 2 && this.markCount() == 3 && g.isWaitingForCard();
        int left = pass ? PASS_KEY : -1;
        // Sets the soft keys only when they differ, so the same keys are not queued again on every
        // tick.
        if (this.canvas.getLeftCmd() != left || this.canvas.getRightCmd() != MENU_KEY) {
            this.canvas.setPendingSoftKeys(left, MENU_KEY);
        }
    }

    /** One engine step, a few frames apart so each computer card can be seen. */
    private void step() {
        // Every message the step posted is drained before the state is looked at, because react
        // can end the game by setting game to null.
        this.game.runStep();
        // Set before the messages are read, so message 51 can raise the pause to 15.
        this.delay = 4;
        while (this.game != null && this.game.pollMessage(this.message)) {
            this.react(this.message[0], this.message[1], this.message[2]);
        }
        // The prompt is shown only once the engine waits for the player again.
        if (this.game != null && this.game.isWaitingForCard()) {
            this.status = this.prompt(this.game);
        }
        this.canvas.markDirty();
    }

    /** What the status line asks of the player on their turn: the pass, the bid or a card. */
    private String prompt(CardGameEngine g) {
        // Outside phase 2 this is word 88; in phase 2 Hearts shows word 85 and Spades shows word
        // 102 followed by the current bid, such as "... 3".
        if (g.phase != 2) {
            return MainCanvas.getWord(88);
        }
        return g.getGameType() == 1 ? MainCanvas.getWord(85) : MainCanvas.getWord(102) + " " + this.bid;
    }

    /**
     * Turns each engine message into status text and view state; types not listed, such as 50,
     * which EngineRulesTest sees for each card played, change nothing.
     */
    private void react(int type, int data1, int data2) {
        CardGameEngine g = this.game;
        switch (type) {
            case 1:
                // Type 1 is the first message of a deal, so cursor and marks start over for the
                // new hand.
                this.cursor = 0;
                this.marks = 0;
                this.status = "";
                break;
            case 2:
                this.status = MainCanvas.getWord(99);
                break;
            case 3:
                this.status = MainCanvas.getWord(100);
                // waiting 3 holds tickTable until a key deals the next round.
                this.waiting = 3;
                break;
            case 4: {
                // Lists after word 101 the name of each seat that isSeatSettled reports;
                // EngineRulesTest sees seat 3 settled when it alone has the lowest Hearts total.
                StringBuffer winners = new StringBuffer(MainCanvas.getWord(101));
                for (int seat = 0; seat < 4; seat++) {
                    if (g.isSeatSettled(seat)) {
                        winners.append(' ').append(MainCanvas.getWord(81 + seat));
                    }
                }
                this.status = winners.toString();
                this.waiting = 4;
                break;
            }
            case 7:
                // The demo's limit: its screen returns to the main menu.
                this.game = null;
                // State 15 is the screen BuyTest reaches from the Buy entry.
                this.canvas.setState(15);
                break;
            case 51:
                this.status = this.said(data1, 90);
                // A longer pause than the usual 4 ticks, so this status can be read before the
                // next step.
                this.delay = 15;
                break;
            case 52:
                this.status = MainCanvas.getWord(g.getGameType() == 1 ? 91 : 92);
                break;
            case 200:
                // The Hearts pass begins: old marks are cleared and the status asks for the pass.
                this.status = MainCanvas.getWord(85);
                this.marks = 0;
                break;
            case 201:
                // Posted before the turn moves on, so the seat that chose is the one before.
                this.status = this.said((g.currentSeat + 3) % 4, 86);
                break;
            case 202:
                this.status = MainCanvas.getWord(87);
                break;
            case 205:
                this.status = this.said(data1, 93);
                break;
            case 206:
                this.status = this.said(data1, 94);
                break;
            case 300:
                // data2 is appended as a number after the seat's words.
                this.status = this.said(data1, 95) + " " + data2;
                break;
            case 301:
                this.status = this.said(data1, 96);
                break;
            case 302:
                this.status = this.said(data1, 97);
                break;
            case 303:
                this.status = MainCanvas.getWord(98) + " " + this.pairName(data1);
                break;
            default:
                break;
        }
    }

    private String said(int seat, int word) {
        // Seat names are words 81 to 84 in seat order, so seat 2 gives word 83 followed by the
        // given word.
        return MainCanvas.getWord(81 + seat) + " " + MainCanvas.getWord(word);
    }

    private String pairName(int pair) {
        // pairTable[pair] holds the two seats of a partnership; their names are joined with '+'.
        return MainCanvas.getWord(81 + CardConstants.pairTable[pair][0]) + "+"
                + MainCanvas.getWord(81 + CardConstants.pairTable[pair][1]);
    }

    private int handCount() {
        byte[] hand = this.game.getHand(0);
        int count = 0;
        // Counts cards up to the first -1, so it relies on the engine keeping the player's hand
        // closed up with no gaps.
        while (count < hand.length && hand[count] != -1) {
            count++;
        }
        return count;
    }

    private int markCount() {
        int count = 0;
        // Counts set bits: marks 1011 gives 3.
        for (int bits = this.marks; bits != 0; bits >>= 1) {
            count += bits & 1;
        }
        return count;
    }

    private String seatLine(int seat) {
        CardGameEngine g = this.game;
        // Name, trick points, in Spades a slash and the bid (-999 shows as "-"), then the total in
        // brackets; seat 1 with 4 points, bid 3 and total 120 gives word 82 followed by "4/3
        // (120)".
        StringBuffer line = new StringBuffer(MainCanvas.getWord(81 + seat)).append(' ').append(g.trickPoints[seat]);
        if (g.getGameType() == 2) {
            line.append('/').append(g.bidTricks[seat] == -999 ? "-" : String.valueOf(g.bidTricks[seat]));
        }
        return line.append(" (").append(g.totalScores[seat]).append(')').toString();
    }

    private void drawSeat(DrawContext ctx, int seat, int x, int y, int anchor) {
        // The seat whose turn it is is drawn in the TURN font.
        this.canvas.drawText(ctx, seat == this.game.currentSeat ? TURN : TEXT, this.seatLine(seat), x, y, anchor);
    }

    private void drawTable(DrawContext ctx) {
        MainCanvas c = this.canvas;
        CardGameEngine g = this.game;
        this.drawLayer(ctx, TABLE);
        // With no game (after event 7) only the plain table is drawn.
        if (g == null) {
            return;
        }
        int w = c.getWidth();
        int lineH = c.getFontHeight(TEXT);
        int cx = w >> 1;
        // Laid out from the bottom up; with a 320-pixel screen, a 30-pixel bar and a 14-pixel text
        // line the hand sits at y 260, the status at 238, seat 0's line at 224, and the middle
        // area starts at 30.
        int handY = c.getHeight() - c.getLabelBottomY() - CARD_H - 2;
        int statusY = handY - lineH - 8;
        int top = 2 + lineH * 2;
        this.drawSeat(ctx, 2, cx, 2, 17);
        this.drawSeat(ctx, 1, 2, 2 + lineH, 20);
        this.drawSeat(ctx, 3, w - 2, 2 + lineH, 24);
        this.drawSeat(ctx, 0, cx, statusY - lineH, 17);
        if (g.getGameType() == 2) {
            c.drawText(ctx, TEXT, this.pairName(0) + " " + g.totalScores[0] + "  " + this.pairName(1) + " "
                    + g.totalScores[1], cx, top, 17);
            top += lineH;
        }
        c.drawText(ctx, TEXT, this.status, cx, statusY, 17);

        // The trick, each card by its seat: 0 bottom, 1 left, 2 top, 3 right.
        int cy = (top + statusY - lineH) >> 1;
        int[] dx = {-CARD_W / 2, -CARD_W / 2 - CARD_W - 4, -CARD_W / 2, CARD_W / 2 + 4};
        int[] dy = {2, -CARD_H / 2, -CARD_H - 2, -CARD_H / 2};
        for (int seat = 0; seat < 4; seat++) {
            // -1 means the seat has no card in the current trick yet.
            if (g.trickCards[seat] != -1) {
                this.drawCard(ctx, g.trickCards[seat], cx + dx[seat], cy + dy[seat], 0);
            }
        }

        // While a result waits, a box with all four seat lines covers the middle of the table.
        if (this.waiting != 0) {
            int boxH = lineH * 4 + 8;
            ctx.setColor(BAR_COLOUR);
            ctx.fillRect(16, cy - boxH / 2, w - 32, boxH);
            for (int seat = 0; seat < 4; seat++) {
                c.drawText(ctx, TEXT, this.seatLine(seat), cx, cy - boxH / 2 + 4 + seat * lineH, 17);
            }
        }

        // The hand, marked cards raised, the cursor's card drawn last with a frame.
        byte[] hand = g.getHand(0);
        int count = this.handCount();
        // Cards overlap when the hand is too wide: 13 cards on a 240-pixel screen step (240 - 4 -
        // 20) / 12 = 18 pixels from x0 = 2, while 5 cards step the full 22 from x0 = 66.
        int stepX = count > 1 ? Math.min(CARD_W + 2, (w - 4 - CARD_W) / (count - 1)) : 0;
        int x0 = (w - stepX * (count - 1) - CARD_W) >> 1;
        for (int i = 0; i < count; i++) {
            // Marked cards are drawn 6 pixels higher.
            this.drawCard(ctx, hand[i], x0 + i * stepX, handY - ((this.marks >> i & 1) * 6), 0);
        }
        if (count > 0) {
            // The cursor's card is drawn again on top with a coloured frame, so it stays visible
            // where cards overlap.
            this.drawCard(ctx, hand[this.cursor], x0 + this.cursor * stepX, handY - ((this.marks >> this.cursor & 1) * 6), 0xFFE040);
        }
    }

    /**
     * White face with a 1-pixel border in the frame colour, a second inner border when the frame
     * is not 0, and the rank and suit letters stacked at the top left.
     */
    private void drawCard(DrawContext ctx, byte card, int x, int y, int frame) {
        MainCanvas c = this.canvas;
        int suit = CardDeck.suitOf(card);
        // Diamonds and hearts (suits 1 and 3 in SUITS) use font 6; spades and clubs use font 5.
        int font = suit == 1 || suit == 3 ? 6 : 5;
        ctx.setColor(0xFFFFFF);
        ctx.fillRect(x, y, CARD_W, CARD_H);
        ctx.setColor(frame);
        ctx.drawRect(x, y, CARD_W - 1, CARD_H - 1);
        if (frame != 0) {
            ctx.drawRect(x + 1, y + 1, CARD_W - 3, CARD_H - 3);
        }
        c.drawText(ctx, font, String.valueOf(RANKS.charAt(CardDeck.rankOf(card))), x + 3, y + 1, 20);
        c.drawText(ctx, font, String.valueOf(SUITS.charAt(suit)), x + 3, y + 1 + c.getFontHeight(font), 20);
    }
}
