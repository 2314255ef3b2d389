import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TBookMIDlet extends MIDlet implements CommandListener, Runnable {

    private static final int DIALOG_APPLY = 100;//подтверждение
    private static final int DIALOG_OK = 101;//ок

    private static final int TASK_INIT = 7;//инициализация
    private static final int TASK_PAINT = 6;//отрисовка страницы в буфер
    private static final int TASK_REFRESH = 5;//обновление экрана
    private static final int TASK_SEARCH = 4;//поиск
    private static final int TASK_PREV_PAGE = 3;//предыдущая страница
    private static final int TASK_GOTO = 1;//переход на позицию
    private static final int TASK_NEXT_PAGE = 2;//следующая страница
    private static final int TASK_TICK = 0;//тики таймера

    private static final String[] helpItems = {"Dial, Left softkey, Fire: ", "Open main menu", "Key 1: ", "Setup autoscrolling options", "Key 2: ", "Setup display options", "Key 3: ", "Setup backlight options", "Key 4: ", "Open navigator menu", "Key 5: ", "Save bookmark",
        "Key 6: ", "Open saved bookmarks", "Key 7: ", "Change font", "Key 8: ", "Find text", "Key 9: ", "Search again", "Key 0: ", "Date and Time", "Keys *, Up, Left: ", "Go to previous page", "Keys #, Down, Right  ", "Go to next page"};
    private static final String[] menuItems = {"5: Save BookMark", "6: Load BookMark", "4: Navigator", "8: Find text", "2: Display options", "3: BackLight options", "1: Autoscroll options", "0: Date and Time", "Book info", "Help", "About", "Exit"};
    private final int bookmarkSlots = 5;
    private String version = "4.5";
    private TBookCanvasInit canvasHolder;
    private int maxCharsOnScreen;
    private int maxPaintTime;
    private short titleScrambled[] = {109, 107, 64, 108, 107, 110};
    private short footerScrambled[] = {119, 118, 117, 45, 105, 111, 117, 104, 110, 125, 36, 101, 97, 35, 124, 122};
    private char[][] pageCache;
    private int[] pageBlockIds;
    private int openCount;
    private int priorReadingSeconds;
    private int fontType;
    private Form spareForm;
    private boolean wordWrap;
    private int charSpacing;
    private int lineSpacing;
    private int backlightMode;
    private int brightness;
    private int autoScrollDelay;
    private RecordStore recordStore;
    private DataInputStream dataIn;
    private int fontFileIndex;
    private int fontStreamPos;
    private String bookDetails;
    private String fontDetails;
    private String makerDetails;
    private Command okCommand;
    private Command menuCommand;
    private Command cancelCommand;
    private Command gotoCommand;
    private Command selectCommand;
    private Command applyCommand;
    private Command exitCommand;
    private Image splashImage;
    private boolean rtlLine;
    private boolean autoScroll;
    private boolean caseSensitive;
    private String searchText;
    private boolean searchFromStart;
    private Image pointImage;
    private long lastInputTime;
    private int backR;
    private int backG;
    private int backB;
    private int fontR;
    private int fontG;
    private int fontB;
    private int[] bookmarkPositions;
    private String[] bookmarkNames;
    private boolean rotated;
    private int screenWidth;
    private int screenHeight;
    private boolean isMidp2;
    private int state;
    private Display display;
    private boolean readingActive;
    private int position;
    private int lastLength;
    private Form form;
    private List menuList;
    private int nextPosition;
    private int nextLength;
    private boolean isNokiaCanvas;
    private boolean usingSystemFont;
    private Form navigatorForm;
    private Form searchForm;
    private Form bookmarksForm;
    private Form backlightForm;
    private Form autoscrollForm;
    private Form displayForm;
    private Form searchProgressForm;
    private ChoiceGroup[] choices;
    private TextField[] inputs;
    private Gauge[] gauges;
    private Image backBuffer;
    private boolean paintRequested;
    private int pendingTask;
    private int pendingArg;
    private int currentTask;
    private int currentArg;
    private int fontHeight;
    private Font bookFont;
    private int[][] fontGlyphs;
    private int[] fontPresets = {0, 0, 8, 0, 1, 8, 0, 0, 0, 0, 1, 0,
        0, 0, 16, 0, 1, 16, 64, 0, 8, 64, 1, 8,
        64, 0, 0, 64, 1, 0, 64, 0, 16, 64, 1, 16};
    private long lastAutoScrollTime;
    private int bookLength;
    private InputStream resourceIn;
    private Thread workerThread;
    private boolean anyKeyPressed;
    private long sessionStart;
    private long menuOpenedTime;
    private boolean searchCancelled;

    public TBookMIDlet() {
        state = 0;
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
        }
        // detect capabilities
        isNokiaCanvas = false;
        isMidp2 = false;
        try {
            isMidp2 = System.getProperty("microedition.profiles").indexOf("2") > 0;
            Class cl = Class.forName("com.nokia.mid.ui.FullCanvas");
            if (cl != null) {
                isNokiaCanvas = true;
            }
        } catch (Throwable e) {
        }
        // activating canvas
        display = Display.getDisplay(this);
        try {
            Class ic;
            if (isNokiaCanvas) {
                ic = Class.forName("TBookNokiaCanvas");
            } else {
                ic = Class.forName("TBookCanvas");
            }
            canvasHolder = (TBookCanvasInit) ic.newInstance();
            canvasHolder.setMidlet(this);
            display.setCurrent(canvasHolder.getCanvas());
            canvasHolder.getCanvas().repaint();
        } catch (Throwable e) {
            showFatalError(new String[]{"Canvas init ", e.getClass().toString()});
        }
        lastAutoScrollTime = System.currentTimeMillis();
        lastInputTime = lastAutoScrollTime;
        // see run()
        (workerThread = new Thread(this)).start();
        postTask(TASK_INIT, 0);
    }

    private void addBookmark(boolean quiet) {
        int newPos = this.position;
        if (bookLength - newPos < 100) {
            newPos = bookLength - 100;
        }
        if (newPos < 0) {
            newPos = 0;
        }
        for (int i = bookmarkSlots - 1; i >= 0; i--) {
            if (this.bookmarkPositions[i] == newPos) {
                return;
            }
        }
        for (int i = bookmarkSlots - 1; i > 0; i--) {
            this.bookmarkPositions[i] = this.bookmarkPositions[i - 1];
            this.bookmarkNames[i] = this.bookmarkNames[i - 1];
        }
        this.bookmarkPositions[0] = newPos;
        char newName[] = new char[50];
        int p = 0;
        newName[p] = ' ';
        for (int i = 0; i < 100; i++) {
            char c = bookChar(newPos + i);
            if (c <= ' ') {
                if (p > 0 && newName[p - 1] != ' ') {
                    newName[p++] = ' ';
                }
            } else {
                newName[p++] = c;
            }
            if (p >= 40) {
                break;
            }
        }
        this.bookmarkNames[0] = new String(newName);
        if (!quiet) {
            saveSettings();
            this.form = new Form("BookMark");
            this.form.append(this.pointImage);
            this.form.append(new StringItem("BookMark saved", null));
            showForm(this.form, DIALOG_OK);
        }
    }

    private String unscramble(short s[]) {
        char chars[] = new char[s.length];
        for (int i = 0; i < s.length; i++) {
            chars[i] = (char) ((s[i] ^ i) & 0xffff);
        }
        return new String(chars);
    }

    public void commandAction(Command command, Displayable displayable) {
        // system
        lastInputTime = System.currentTimeMillis();
        if (command == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
        if (command == this.menuCommand) {
            showMenu();
            return;
        }
        // menu
        if (displayable == this.menuList) {
            if (menuOpenedTime + 400 > System.currentTimeMillis()) {
                return;
            }
            if (command != cancelCommand) {
                switch (this.menuList.getSelectedIndex()) {
                    case (0):
                        Form shown = this.form;
                        addBookmark(false); // bookmarks
                        if (this.form != shown) {
                            return;
                        }
                        break;
                    case (1):
                        showBookmarks();
                        return;
                    case (2):
                        showNavigator(); // navigator
                        return;
                    case (3):
                        showSearch(); // search
                        return;
                    case (4):
                        showDisplaySetup(); // display
                        return;
                    case (5):
                        showBacklight(); // backlight
                        return;
                    case (6):
                        showAutoscroll(); // autoscrolling
                        return;
                    case (7):
                        showDateTime(); // DateTime
                        return;
                    case (8):
                        showInfo(); // info
                        return;
                    case (9):
                        showHelp(); //help
                        return;
                    case (10):
                        showAbout(); // about
                        return;
                    case (11):
                        destroyApp(true);
                        notifyDestroyed(); // exit
                        return;
                }
            }
        }
        // apply display setup
        if (displayable == this.displayForm && command == applyCommand) {
            rotated = this.choices[0].isSelected(0);
            wordWrap = this.choices[1].isSelected(0);
            lineSpacing = this.choices[2].getSelectedIndex();
            charSpacing = this.choices[3].getSelectedIndex() - 1;
            try {
                fontType = Integer.parseInt(this.inputs[0].getString());
                loadFont();
            } catch (Exception e) {
            }
            backR = this.gauges[0].getValue();
            backG = this.gauges[1].getValue();
            backB = this.gauges[2].getValue();
            fontR = this.gauges[3].getValue();
            fontG = this.gauges[4].getValue();
            fontB = this.gauges[5].getValue();
            saveSettings();
            postTask(TASK_GOTO, position);
            return;
        }
        // apply backlight setup
        if (displayable == this.backlightForm && command == applyCommand) {
            backlightMode = this.choices[0].getSelectedIndex();
            brightness = this.gauges[0].getValue();
            saveSettings();
        }
        // do navigator
        if (displayable == this.navigatorForm && command == this.gotoCommand) {
            switch (this.choices[0].getSelectedIndex()) {
                case (0):
                    postTask(TASK_GOTO, 0); // first page
                    return;
                case (1):
                    postTask(TASK_GOTO, bookLength + 1); // last page
                    return;
                case (2):
                    int pos = 0;
                    try {
                        pos = Integer.parseInt(this.inputs[0].getString());
                        if (pos >= 100) {
                            pos = 101;
                        }
                    } catch (Exception e) {
                    }
                    postTask(TASK_GOTO, (pos * bookLength) / 100);
                    return;// %
            }
        }
        // do bookmarks
        if (displayable == this.bookmarksForm && command == this.gotoCommand) {
            int num = this.choices[0].getSelectedIndex();
            if (num >= 0) {
                for (int i = 0; i <= num; i++) {
                    if (this.bookmarkPositions[i] <= 0) {
                        num++;
                    }
                }
                postTask(TASK_GOTO, this.bookmarkPositions[num]); //select bookmark
                return;
            }
        }
        // apply auto-scroll
        if (displayable == this.autoscrollForm && command == applyCommand) {
            autoScroll = this.choices[0].isSelected(0);
            int num = autoScrollDelay;
            try {
                num = Integer.parseInt(this.inputs[0].getString());
                if (num < 1) {
                    num = autoScrollDelay;
                }
            } catch (Exception e) {
            }
            autoScrollDelay = num;
            saveSettings();
        }
        // do search
        if (displayable == this.searchForm && command == applyCommand) {
            searchText = this.inputs[0].getString().trim();
            searchFromStart = this.choices[0].isSelected(0);
            caseSensitive = this.choices[0].isSelected(1);
            searchCancelled = false;
            if (searchFromStart) {
                postTask(TASK_SEARCH, 0);
                showSearchProgress(0);
            } else {
                postTask(TASK_SEARCH, position);
                showSearchProgress(position);
            }
            return;
        }
        // cancel search
        if (displayable == this.searchProgressForm && command == cancelCommand) {
            searchCancelled = true;
            return;
        }
        // default refresh
        postTask(TASK_REFRESH, 0);
    }

    public void destroyApp(boolean unconditional) {
        try {
            if (state == 3) {
                state = 100;
                if (position > 0) {
                    addBookmark(true);
                }
                saveSettings();
            }
        } catch (Exception e) {
        }
    }

    private int drawChar(Graphics g, int x, int y, char c) {
        if (c < ' ') {
            return 0;
        }
        if (usingSystemFont) {
            g.setFont(bookFont);
            g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
            return bookFont.charWidth(c);
        }
        int pos = 0;
        int width = 0;
        int block = c & 15;
        int len = fontGlyphs[block].length;
        // each glyph entry: char code, width, then one bit column per pixel of width
        while (pos < len) {
            if (fontGlyphs[block][pos++] == c) {
                width = fontGlyphs[block][pos++];
                break;
            }
            pos = pos + fontGlyphs[block][pos] + 1;
        }
        if (width <= 0) {
            return width;
        }
        int src = pos;
        if (!rotated) {
            for (int col = 0; col < width; col++) {
                int mask = fontGlyphs[block][src++];
                int empty = 0;
                int row = 0;
                while (row < fontHeight) {
                    if ((mask & 1) != 0) {
                        empty++;
                    } else if (empty != 0) {
                        g.fillRect(x + col, (y + row) - empty, 1, empty);
                        empty = 0;
                    }
                    mask >>= 1;
                    row++;
                }
                if (empty != 0) {
                    g.fillRect(x + col, (y + row) - empty, 1, empty);
                }
            }
            return width;
        } else {
            for (int col = 0; col < width; col++) {
                int mask = fontGlyphs[block][src++];
                int empty = 0;
                int row = 0;
                while (row < fontHeight) {
                    if ((mask & 1) != 0) {
                        empty++;
                    } else if (empty != 0) {
                        g.fillRect(x - row, y + col, empty, 1);
                        empty = 0;
                    }
                    mask >>= 1;
                    row++;
                }
                if (empty != 0) {
                    g.fillRect(x - row, y + col, empty, 1);
                }
            }
            return width;
        }
    }

    private void paintSplash(Graphics g) {
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();
        if (screenHeight == 144) {
            screenHeight = 208;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (splashImage != null) {
            g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
        }

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        String text = unscramble(titleScrambled) + " " + version;
        int w = f.stringWidth(text);
        int x = (screenWidth - w) >> 1;
        int y = 8;
        if (splashImage != null) {
            g.setColor(0xffff00);
            g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x000000);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

        Font f2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f2);
        int h2 = f2.getHeight();
        text = unscramble(footerScrambled);
        w = f2.stringWidth(text);
        x = (screenWidth - w) >> 1;
        y = screenHeight - h2 - 2;
        if (splashImage != null) {
            g.setColor(0xffff00);
            g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x000000);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void paintBackBuffer(Graphics g) {
        if (backBuffer == null) {
            return;
        }
        synchronized (backBuffer) {
            if (paintRequested) {
                g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            paintRequested = false;
            backBuffer.notify();
        }
    }

    private int drawPage(Graphics g, int position, boolean forward) {
        int pos = position;
        int length = 0;
        long time = System.currentTimeMillis();
        g.setColor(backR, backG, backB);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(fontR, fontG, fontB);
        int step = fontHeight + (lineSpacing - 1);
        if (rotated == false) {
            int rows = screenHeight / step;
            int y = forward ? 0 : (rows - 1) * step;
            for (int r = 0; r < rows; r++) {
                int n = lineLength(pos, forward, screenWidth);
                if (n == 0) {
                    break;
                }
                int x = rtlLine ? screenWidth - 4 : 1;
                boolean first = true;
                if (forward == false) {
                    pos -= n;
                }
                for (int i = 0; i < n; i++) {
                    char c = bookChar(pos + i);
                    if (c == 0) {
                        break;
                    }
                    if (first == false || isControl(c) == false) {
                        if (rtlLine) {
                            x -= charWidth(c) + charSpacing;
                            drawChar(g, x, y, c);
                        } else {
                            x += drawChar(g, x, y, c) + charSpacing;
                        }
                        first = false;
                    }
                }
                if (forward == true) {
                    pos += n;
                    y += step;
                } else {
                    y -= step;
                }
            }
            if (bookLength == 0) {
                g.setColor(255, 0, 0);
                g.fillRect(screenWidth - 1, 0, 1, screenHeight);
            } else {
                int p = (pos * screenHeight) / bookLength;
                g.setColor(0, 255, 0);
                g.fillRect(screenWidth - 1, 0, 1, p);
                g.setColor(255, 0, 0);
                g.fillRect(screenWidth - 1, p, 1, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(screenWidth - 2, p - 2, 2, 4);
            }
        } else {
            int cols = screenWidth / step;
            int x = forward ? screenWidth : screenWidth - ((cols - 1) * step);
            for (int c = 0; c < cols; c++) {
                int n = lineLength(pos, forward, screenHeight);
                if (n == 0) {
                    break;
                }
                int y = rtlLine ? screenHeight - 4 : 1;
                boolean first = true;
                if (forward == false) {
                    pos -= n;
                }
                for (int i = 0; i < n; i++) {
                    char ch = bookChar(pos + i);
                    if (ch == 0) {
                        break;
                    }
                    if (first == false || isControl(ch) == false) {
                        if (rtlLine) {
                            y -= charWidth(ch) + charSpacing;
                            drawChar(g, x, y, ch);
                        } else {
                            y += drawChar(g, x, y, ch) + charSpacing;
                        }
                        first = false;
                    }
                }
                if (forward == true) {
                    pos += n;
                    x -= step;
                } else {
                    x += step;
                }
            }
            if (bookLength == 0) {
                g.setColor(255, 0, 0);
                g.fillRect(0, screenHeight - 1, screenWidth, 1);
            } else {
                int p = (pos * screenWidth) / bookLength;
                g.setColor(0, 255, 0);
                g.fillRect(screenWidth - p, screenHeight - 1, p, 1);
                g.setColor(255, 0, 0);
                g.fillRect(0, screenHeight - 1, screenWidth - p, 1);
                g.setColor(0, 0, 0);
                g.fillRect(screenWidth - p - 2, screenHeight - 2, 4, 2);
            }
        }
        length = forward ? pos - position : position - pos;
        if (length > maxCharsOnScreen) {
            time = System.currentTimeMillis() - time;
            maxPaintTime = (int) time;
            maxCharsOnScreen = length;
        }
        return length;
    }

    private String twoDigits(int n) {
        String x = (n < 10) ? "0" : "";
        return x + Integer.toString(n);
    }

    private char bookChar(int position) {
        int block = position >> 12;
        int slot = block & 3;
        if (pageBlockIds[slot] != block) {
            pageBlockIds[slot] = block;
            try {
                InputStream in = getClass().getResourceAsStream("/book" + block + ".dat");
                DataInputStream din = new DataInputStream(in);
                int i = 0;
                try {
                    for (int j = 0; j < 4096; j++) {
                        pageCache[slot][i++] = din.readChar();
                    }
                } catch (EOFException eof) {
                }
                while (i < 4096) {
                    pageCache[slot][i] = 0;
                    i++;
                }
                din.close();
            } catch (Exception e) {
                System.out.println("data io error: " + e.getMessage());
            }
        }
        return pageCache[slot][position & 4095];
    }

    private int charWidth(char c) {
        if (usingSystemFont) {
            return bookFont.charWidth(c);
        }
        int pos = 0;
        int block = c & 15;
        int len = fontGlyphs[block].length;
        while (pos < len) {
            if (fontGlyphs[block][pos] == c) {
                return fontGlyphs[block][pos + 1];
            }
            pos += fontGlyphs[block][pos + 1] + 2;
        }
        return 0;
    }

    private synchronized int takeTask() {
        currentTask = pendingTask;
        currentArg = pendingArg;
        pendingTask = 0;
        return currentTask;
    }

    private String readingTimeText() {
        long delta = System.currentTimeMillis() - sessionStart;
        int time = priorReadingSeconds + (int) (delta / 1000L);
        String h = twoDigits(time / 3600) + ":";
        String m = twoDigits((time % 3600) / 60) + ":";
        String s = twoDigits(time % 60);
        return h + m + s;
    }

    private boolean loadSetting(int index, boolean defValue) {
        // 3 marks a missing record, any value other than 0 or 1 keeps the default
        switch (loadSetting(index, 3)) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return defValue;
        }
    }

    private int loadSetting(int index, int defValue) {
        try {
            return Integer.parseInt(loadSetting(index, Integer.toString(defValue)));
        } catch (Exception e) {
            return defValue;
        }
    }

    private String loadSetting(int index, String defValue) {
        try {
            int i = 0;
            byte data[] = recordStore.getRecord(index);
            if (data != null && data.length >= 1) {
                char s[] = new char[data.length / 2];
                for (i = 0; i < s.length; i++) {
                    s[i] = (char) ((data[i * 2] & 255) << 8 | data[i * 2 + 1] & 255);
                }
                if (s.length == 1 && s[0] == 0) {
                    return defValue;
                }
                return new String(s);
            }
        } catch (RecordStoreException rse) {
        }
        return defValue;

    }

    private int lineLength(int position, boolean moveRight, int screenSize) {
        int i = position;
        int width = 1;
        int bound = screenSize - 4;
        int lastbreak = -1;
        rtlLine = false;
        if (moveRight == true) {
            while (i < bookLength) {
                char c = bookChar(i);
                rtlLine |= isRtl(c);
                if (isNewline(c)) {
                    return (i - position) + 1;
                }
                if (isBreak(c)) {
                    lastbreak = i;
                }
                width += charWidth(c) + charSpacing;
                if (width >= bound) {
                    if (wordWrap == true) {
                        if (lastbreak > position) {
                            return (lastbreak - position) + 1;
                        }
                        return i - position;
                    }
                    return i - position;
                }
                i++;
            }
            return bookLength - position;
        } else {
            while (i >= 0) {
                char c = bookChar(i);
                rtlLine |= isRtl(c);
                if (isNewline(c)) {
                    if (i != position) {
                        return (position - i);
                    }
                } else {
                    if (isBreak(c)) {
                        lastbreak = i;
                    }
                }
                width += charWidth(c) + charSpacing;
                if (width >= bound) {
                    if (wordWrap == true) {
                        if (lastbreak >= i) {
                            for (int j = lastbreak; j < position; j++) {
                                if (isBreak(bookChar(j)) == false) {
                                    return position - j;
                                }
                            }
                            return position - i;
                        }
                        return position - i;
                    }
                    return position - i;
                }
                i--;
            }
            return position;
        }
    }

    private void loadBook() {
        initFields();
        try {
            resourceIn = getClass().getResourceAsStream("/cfg.dat");
            dataIn = new DataInputStream(resourceIn);
            bookLength = dataIn.readInt();
            lineSpacing = dataIn.readInt();
            charSpacing = dataIn.readInt();
            wordWrap = dataIn.readInt() != 0;
            rotated = dataIn.readInt() != 0;
            backR = dataIn.readInt();
            backG = dataIn.readInt();
            backB = dataIn.readInt();
            fontR = dataIn.readInt();
            fontG = dataIn.readInt();
            fontB = dataIn.readInt();
            bookDetails = readString(dataIn);
            fontDetails = readString(dataIn);
            makerDetails = readString(dataIn);
            version = readString(dataIn);
            dataIn.close();
        } catch (Exception e) {
        }
        if (bookLength <= 0) {
            bookLength = 8000;
        }
        try {
            pointImage = Image.createImage("/point.png");
        } catch (Exception e) {
        }
        ensureRecords(40);
        loadSettings();
        loadFont();
        openCount++;
        searchFromStart = true;
        int i = 0;
        while (i < 10 && state != 2) {
            try {
                canvasHolder.getCanvas().repaint();
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            i++;
        }
    }

    private void initFields() {
        cancelCommand = new Command("Cancel", Command.CANCEL, 90);
        applyCommand = new Command("Apply", Command.OK, 20);
        gotoCommand = new Command("GoTo", Command.OK, 20);
        selectCommand = new Command("Select", Command.OK, 20);
        okCommand = new Command("Ok", Command.CANCEL, 20);
        menuCommand = new Command("Menu", Command.HELP, 10);
        choices = new ChoiceGroup[10];
        inputs = new TextField[10];
        gauges = new Gauge[10];
        bookmarkPositions = new int[bookmarkSlots];
        bookmarkNames = new String[bookmarkSlots];
        backR = 255;
        backG = 255;
        backB = 255;
        fontR = 0;
        fontG = 0;
        fontB = 0;
        fontType = 1;
        fontGlyphs = new int[16][];
        pageBlockIds = new int[4];
        for (int i = 0; i < pageBlockIds.length; i++) {
            pageBlockIds[i] = -1;
        }
        pageCache = new char[4][4096];
    }

    private void fillScreen(Graphics g, int color) {
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private boolean isVisible(char c) {
        return c > 32;
    }

    private boolean isNewline(char c) {
        return c == '\n';
    }

    private boolean isBreak(char c) {
        return c == '.' || c == ',' || c <= 32;
    }

    private boolean isRtl(char c) {
        return c >= 1424 && c <= 2047;
    }

    private boolean isControl(char c) {
        return c <= 32;
    }

    public synchronized void keyPressed(final int keyCode, final int gameAct) {
        int code = keyCode;
        lastInputTime = System.currentTimeMillis();
        anyKeyPressed = true;
        if (state == 3) {
            if (readingActive == false) {
                return;
            }
            // code 8 opens the menu
            switch (keyCode) {
                case -1:
                case -10:
                case -6:
                case -7:
                case -11:
                    code = 8;
                    if (gameAct == Canvas.UP) {
                        code = Canvas.KEY_STAR;
                    }
                    break;
                case 21:
                case 22:
                    if (isMidp2 == false) {
                        return;
                    }
                    code = 8;
                    break;
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                case Canvas.KEY_NUM0:
                case Canvas.KEY_STAR:
                    code = keyCode;
                    break;
                default:
                    switch (gameAct) {
                        case Canvas.UP:
                            code = Canvas.KEY_STAR;
                            break;
                        case Canvas.LEFT:
                            code = Canvas.KEY_STAR;
                            break;
                        case Canvas.RIGHT:
                            code = Canvas.KEY_POUND;
                            break;
                        case Canvas.DOWN:
                            code = Canvas.KEY_POUND;
                            break;
                        case Canvas.FIRE:
                            code = 8;
                            break;
                    }
            }
            switch (code) {
                case Canvas.KEY_NUM1:
                    showAutoscroll();
                    return;
                case Canvas.KEY_NUM2:
                    showDisplaySetup();
                    return;
                case Canvas.KEY_NUM3:
                    showBacklight();
                    return;
                case Canvas.KEY_NUM4:
                    showNavigator();
                    return;
                case Canvas.KEY_NUM5:
                    addBookmark(false);
                    return;
                case Canvas.KEY_NUM6:
                    showBookmarks();
                    return;
                case Canvas.KEY_NUM7:
                    fontType++;
                    if (fontType > 12) {
                        fontType = 0;
                    }
                    loadFont();
                    postTask(TASK_GOTO, position);
                    return;
                case Canvas.KEY_NUM8:
                    autoScroll = false;
                    showSearch();
                    return;
                case Canvas.KEY_NUM9:
                    if (searchText != null && searchText.length() > 0) {
                        autoScroll = false;
                        searchCancelled = false;
                        postTask(TASK_SEARCH, position + 1);
                        showSearchProgress(position + 1);
                    }
                    return;
                case Canvas.KEY_NUM0:
                    autoScroll = false;
                    showDateTime();
                    return;
                case Canvas.KEY_STAR:
                    autoScroll = false;
                    postTask(TASK_PREV_PAGE, 0);
                    return;
                case 8:
                    showMenu();
                    return;
                default:
                    autoScroll = false;
                    postTask(TASK_NEXT_PAGE, 0);
                    return;
            }
        }
    }

    private void loadSettings() {
        int i = 1;
        openCount = loadSetting(i++, 0);
        for (int j = 0; j < bookmarkSlots; j++) {
            bookmarkPositions[j] = loadSetting(i++, 0);
            bookmarkNames[j] = loadSetting(i++, "");
        }
        backlightMode = loadSetting(i++, 1);
        brightness = loadSetting(i++, 100);
        rotated = loadSetting(i++, false);
        wordWrap = loadSetting(i++, true);
        lineSpacing = loadSetting(i++, 1);
        charSpacing = loadSetting(i++, 0);
        backR = loadSetting(i++, backR);
        backG = loadSetting(i++, backG);
        backB = loadSetting(i++, backB);
        fontR = loadSetting(i++, fontR);
        fontG = loadSetting(i++, fontG);
        fontB = loadSetting(i++, fontB);
        autoScroll = loadSetting(i++, false);
        autoScrollDelay = loadSetting(i++, 3);
        openCount = loadSetting(i++, 0);
        priorReadingSeconds = loadSetting(i++, 0);
        searchText = loadSetting(i++, null);
        fontType = loadSetting(i++, 0);
    }

    private void ensureRecords(int count) {
        try {
            recordStore = RecordStore.openRecordStore("book", true);
            int n = recordStore.getNumRecords();
            if (n < count) {
                for (int i = n; i < count; i++) {
                    saveSetting(-1, null);
                }
            }
        } catch (RecordStoreException e) {
        }
    }

    public synchronized void paint(Graphics g) {
        try {
            switch (state) {
                case 0:
                    fillScreen(g, 0x000000);
                    state = 1;
                    canvasHolder.getCanvas().repaint();
                    return;
                case 1:
                    if (isMidp2 && !isNokiaCanvas) {
                        canvasHolder.setScreenMode(true);
                    }
                    fillScreen(g, 0xffffff);
                    state = 2;
                    canvasHolder.getCanvas().repaint();
                    return;
                case 2:
                    paintSplash(g);
                    return;
            }
            paintBackBuffer(g);
        } catch (Exception e) {
            showFatalError(new String[]{"paint ", e.getClass().toString()});
        }
    }

    public void pauseApp() {
    }

    private synchronized void postTask(int task, int arg) {
        pendingTask = task;
        pendingArg = arg;
    }

    private int readFontInt(int seek) throws IOException {
        switch (seek) {
            case 0:
                fontStreamPos = 0;
                fontFileIndex = -1;
                break;
            case 1:
                break;
            default:
                dataIn.close();
                return -1;
        }
        int b = fontStreamPos >> 11;
        if (b != fontFileIndex) {
            if (fontFileIndex >= 0) {
                dataIn.close();
            }
            fontFileIndex = b;
            resourceIn = getClass().getResourceAsStream("/font" + fontFileIndex + ".dat");
            dataIn = new DataInputStream(resourceIn);
        }
        fontStreamPos++;
        return dataIn.readInt();
    }

    private String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        char s[] = new char[len];
        for (int i = 0; i < len; i++) {
            s[i] = in.readChar();
        }
        return new String(s);
    }

    public void run() {
        try {
            while (workerThread.isAlive()) {
                switch (takeTask()) {
                    case TASK_PAINT:
                        lastLength = drawPage(backBuffer.getGraphics(), position, true);
                        break;
                    case TASK_NEXT_PAGE:
                        position = nextPosition;
                        lastLength = nextLength;
                        refresh();
                        break;
                    case TASK_PREV_PAGE:
                        if (position <= 0) {
                            position = 0;
                            lastLength = drawPage(backBuffer.getGraphics(), position, true);
                        } else {
                            lastLength = drawPage(backBuffer.getGraphics(), position, false);
                        }
                        position -= lastLength;
                        if (position < 0) {
                            position = 0;
                        }
                        refresh();
                        break;
                    case TASK_SEARCH:
                        int np = search(currentArg, searchText);
                        if (np == -1) {
                            if (searchCancelled) {
                                searchProgressForm.setTitle("Cancelled");
                            } else {
                                searchProgressForm.setTitle("Not Found");
                                gauges[0].setValue(bookLength - 1);
                            }
                            searchProgressForm.removeCommand(cancelCommand);
                            searchProgressForm.addCommand(okCommand);
                            // reading state is still false
                        } else {
                            position = np;
                            lastLength = drawPage(backBuffer.getGraphics(), position, true);
                            refresh();
                        }
                        break;
                    case TASK_REFRESH:
                        refresh();
                        break;
                    case TASK_INIT:
                        loadBook();
                        int i = 0;
                        int step = 200;
                        while (i < 10) {
                            try {
                                Thread.sleep(step);
                                if (anyKeyPressed) {
                                    break;
                                }
                            } catch (Exception ex) {
                            }
                            i++;
                        }
                        backBuffer = Image.createImage(screenWidth, screenHeight);
                        sessionStart = System.currentTimeMillis();
                        state = 3;
                        splashImage = null;
                        if (isMidp2 == false && isNokiaCanvas == false) {
                            canvasHolder.getCanvas().addCommand(menuCommand);
                            canvasHolder.getCanvas().setCommandListener(this);
                        }
                        currentArg = bookmarkPositions[0];
                        // continues with opening the last bookmark
                    case TASK_GOTO:
                        position = currentArg;
                        if (position >= bookLength) {
                            position = bookLength - 1;
                            lastLength = drawPage(backBuffer.getGraphics(), position, false);
                            position -= lastLength;
                        } else {
                            lastLength = drawPage(backBuffer.getGraphics(), position, true);
                        }
                        refresh();
                        break;
                    case TASK_TICK:
                        // ticks
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignore) {
                        }
                        if (state == 100) {
                            return;
                        }
                        long time = System.currentTimeMillis();
                        // scroll on time out
                        if (autoScroll && readingActive && (lastAutoScrollTime + autoScrollDelay * 1000) < time) {
                            postTask(TASK_NEXT_PAGE, 0);
                            lastAutoScrollTime = time;
                        }
                        // backlight managment
                        if (isNokiaCanvas) {
                            switch (backlightMode) {
                                case 0:
                                    canvasHolder.setLight(0);
                                    break;
                                case 1:
                                    canvasHolder.setLight(brightness);
                                    break;
                                default:
                                    if (autoScroll) {
                                        canvasHolder.setLight(brightness);
                                    } else {
                                        if (lastInputTime + (10 * 1000 * (backlightMode - 1)) < time) {
                                            canvasHolder.setLight(0);
                                        } else {
                                            canvasHolder.setLight(brightness);
                                        }
                                    }
                            }
                        }

                }
            }
        } catch (Exception e) {
            showFatalError(new String[]{"run ", e.getClass().toString()});
        }
    }

    private void saveSettings() {
        int i = 1;
        saveSetting(i++, openCount + 1);
        for (int j = 0; j < bookmarkSlots; j++) {
            saveSetting(i++, this.bookmarkPositions[j]);
            saveSetting(i++, this.bookmarkNames[j]);
        }
        saveSetting(i++, backlightMode);
        saveSetting(i++, brightness);
        saveSetting(i++, rotated);
        saveSetting(i++, wordWrap);
        saveSetting(i++, lineSpacing);
        saveSetting(i++, charSpacing);
        saveSetting(i++, backR);
        saveSetting(i++, backG);
        saveSetting(i++, backB);
        saveSetting(i++, fontR);
        saveSetting(i++, fontG);
        saveSetting(i++, fontB);
        saveSetting(i++, autoScroll);
        saveSetting(i++, autoScrollDelay);
        saveSetting(i++, openCount);
        saveSetting(i++, priorReadingSeconds + (int) ((System.currentTimeMillis() - sessionStart) / 1000L));
        saveSetting(i++, searchText);
        saveSetting(i++, fontType);
    }

    private int search(int position, String what) {
        int cycles = 0;
        if (what != null && what.length() > 0) {
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
            }
            if (caseSensitive == false) {
                what = what.toLowerCase();
            }
            char c = what.charAt(0);
            int whatLen = what.length();
            for (int i = position; i < bookLength; i++) {
                char bc = bookChar(i);
                if (caseSensitive == false) {
                    bc = Character.toLowerCase(bc);
                }
                if (bc == c) {
                    boolean matched = true;
                    if (whatLen > bookLength - i) {
                        return -1;
                    }
                    for (int j = 1; j < whatLen; j++) {
                        char bc2 = bookChar(i + j);
                        if (caseSensitive == false) {
                            bc2 = Character.toLowerCase(bc2);
                        }
                        if (bc2 != what.charAt(j)) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        return i;
                    }
                }
                cycles++;
                if ((cycles & 1023) == 0) {
                    gauges[0].setValue(i);
                }
                if (searchCancelled) {
                    return -1;
                }
            }
            return -1;
        }
        return -1;
    }

    private void loadFont() {
        int ft = (fontType - 1) * 3;
        if (fontType >= 1 && fontType <= 12 && rotated == false) {
            bookFont = Font.getFont(fontPresets[ft + 0], fontPresets[ft + 1], fontPresets[ft + 2]);
            fontHeight = bookFont.getHeight();
            usingSystemFont = true;
            return;
        } else {
            usingSystemFont = false;
            try {
                int i = 0, j;
                fontHeight = readFontInt(0);
                for (i = 0; i < 16; i++) {
                    int n = readFontInt(1);
                    fontGlyphs[i] = new int[n];
                    for (j = 0; j < n; j++) {
                        fontGlyphs[i][j] = readFontInt(1);
                    }
                }
                readFontInt(2);
                return;
            } catch (Throwable t) {
                fontType = 1;
                rotated = false;
                loadFont();
                return;
            }
        }
    }

    private void saveSetting(int index, boolean value) {
        saveSetting(index, (value) ? 1 : 0);
    }

    private void saveSetting(int index, int value) {
        saveSetting(index, Integer.toString(value));
    }

    private void saveSetting(int index, String str) {
        try {
            if (str == null) {
                str = "\u0000";
            }
            int len = str.length();
            byte data[] = new byte[len * 2];
            for (int i = 0; i < len; i++) {
                char c = str.charAt(i);
                data[i * 2] = (byte) ((c >> 8) & 0xff);
                data[i * 2 + 1] = (byte) (c & 0xff);
            }
            if (index < 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(index, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        }
    }

    private void showAbout() {
        form = new Form("About");
        form.append(new StringItem("Version: ", "mjBookReader " + version + "  \n"));
        form.append(pointImage);
        form.append(new StringItem("Author: ", "Ivan Petrov, 2003-2007  \n"));
        form.append(new StringItem("WWW: ", "www.reader-soft.example  \n"));
        form.append(new StringItem("Email: ", "support@reader-soft.example  \n"));
        showForm(form, DIALOG_OK);
    }

    private void showAutoscroll() {
        autoscrollForm = new Form("Autoscrolling");
        this.choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        this.choices[0].append("Autoscrolling", null);
        this.choices[0].setSelectedIndex(0, this.autoScroll);
        autoscrollForm.append(this.choices[0]);
        this.inputs[0] = new TextField("Delay", Integer.toString(this.autoScrollDelay), 4, TextField.NUMERIC);
        autoscrollForm.append(this.inputs[0]);
        showForm(autoscrollForm, DIALOG_APPLY);
    }

    private void showBookmarks() {
        bookmarksForm = new Form("BookMarks");
        this.choices[0] = new ChoiceGroup("Saved bookmarks", ChoiceGroup.EXCLUSIVE);
        int saved = 0;
        for (int i = 0; i < bookmarkSlots; i++) {
            if (this.bookmarkPositions[i] > 0) {
                this.choices[0].append((this.bookmarkPositions[i] * 100 / bookLength) + "%, " + this.bookmarkNames[i], null);
                saved++;
            }
        }
        if (saved > 0) {
            this.choices[0].setSelectedIndex(0, true);
        }
        bookmarksForm.append(this.choices[0]);
        if (saved > 0) {
            bookmarksForm.addCommand(gotoCommand);
        }
        bookmarksForm.addCommand(cancelCommand);
        showForm(bookmarksForm, 0);
    }

    private void showDisplaySetup() {
        displayForm = new Form("Display setup");
        choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[0].append("Rotate", null);
        choices[0].setSelectedIndex(0, rotated);
        displayForm.append(choices[0]);
        choices[1] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[1].append("Word wrap", null);
        choices[1].setSelectedIndex(0, wordWrap);
        displayForm.append(choices[1]);
        choices[2] = new ChoiceGroup("Line spacing", ChoiceGroup.EXCLUSIVE);
        choices[2].append("-1", null);
        choices[2].append("0", null);
        choices[2].append("+1", null);
        choices[2].setSelectedIndex(lineSpacing, true);
        displayForm.append(choices[2]);
        choices[3] = new ChoiceGroup("Char spacing", ChoiceGroup.EXCLUSIVE);
        choices[3].append("-1", null);
        choices[3].append("0", null);
        choices[3].append("+1", null);
        choices[3].setSelectedIndex(charSpacing + 1, true);
        displayForm.append(choices[3]);
        inputs[0] = new TextField("Font type (0-12)", Integer.toString(fontType), 2, TextField.NUMERIC);
        displayForm.append(inputs[0]);
        gauges[0] = new Gauge("Back color (R)", true, 255, backR);
        displayForm.append(gauges[0]);
        gauges[1] = new Gauge("Back color (G)", true, 255, backG);
        displayForm.append(gauges[1]);
        gauges[2] = new Gauge("Back color (B)", true, 255, backB);
        displayForm.append(gauges[2]);
        gauges[3] = new Gauge("Font color (R)", true, 255, fontR);
        displayForm.append(gauges[3]);
        gauges[4] = new Gauge("Font color (G)", true, 255, fontG);
        displayForm.append(gauges[4]);
        gauges[5] = new Gauge("Font color (B)", true, 255, fontB);
        displayForm.append(gauges[5]);
        showForm(displayForm, DIALOG_APPLY);
    }

    public void showFatalError(String message[]) {
        form = new Form("Fatal error");
        if (message != null) {
            for (int i = 0; i < message.length; i++) {
                form.append(message[i]);
            }
        }
        exitCommand = new Command("Exit", Command.EXIT, 10);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        readingActive = false;
        display.setCurrent(form);
    }

    private void showForm(Displayable form, int mode) {
        switch (mode) {
            case (DIALOG_APPLY):
                form.addCommand(applyCommand);
                form.addCommand(cancelCommand);
                break;
            case (DIALOG_OK):
                form.addCommand(okCommand);
                break;
        }
        form.setCommandListener(this);
        readingActive = false;
        display.setCurrent(form);
        if (form != searchProgressForm) {
            postTask(TASK_PAINT, 0);
        }
    }

    private void showHelp() {
        form = new Form("Help");
        int maxItem = helpItems.length;
        int j = 0;
        for (int i = 0; i < maxItem >> 1; i++) {
            form.append(pointImage);
            form.append(new StringItem(helpItems[j++], helpItems[j++] + "\n"));
        }
        showForm(form, DIALOG_OK);
    }

    private void showInfo() {
        form = new Form("Information");
        form.append(pointImage);
        form.append(new StringItem("Book details: ", bookDetails + "  \n"));
        form.append(pointImage);
        String info = "Size " + bookLength + " byte(s), readed " + (position * 100) / bookLength + "%, total reading time " + readingTimeText() + ", book was opend " + openCount + " time(s)  \n";
        form.append(new StringItem("Book statistics:  ", info));
        form.append(pointImage);
        form.append(new StringItem("Book maker details: ", makerDetails + "  \n"));
        form.append(pointImage);
        form.append(new StringItem("Font details: ", fontDetails + "  \n"));
        form.append(pointImage);
        String stat = "Max paint time " + maxPaintTime + " ms, max letters in screen " + maxCharsOnScreen;
        if (maxPaintTime != 0) {
            stat += ", perfomance " + ((maxCharsOnScreen * 1000) / maxPaintTime) + " letters/sec";
        }
        form.append(new StringItem("Statistics: ", stat));
        showForm(form, DIALOG_OK);
    }

    private void showBacklight() {
        if (isNokiaCanvas) {
            backlightForm = new Form("BackLight setup");
            choices[0] = new ChoiceGroup("BackLight", ChoiceGroup.EXCLUSIVE);
            choices[0].append("Always off", null);
            choices[0].append("Always on", null);
            choices[0].append("10 sec", null);
            choices[0].append("20 sec", null);
            choices[0].append("30 sec", null);
            choices[0].append("40 sec", null);
            choices[0].setSelectedIndex(backlightMode, true);
            backlightForm.append(choices[0]);
            gauges[0] = new Gauge("Brightness (1-100%)", true, 100, brightness);
            backlightForm.append(gauges[0]);
            showForm(backlightForm, DIALOG_APPLY);
        } else {
            form = new Form("BackLight setup");
            form.append(new StringItem("Backlight control works on Nokia phones only", " "));
            showForm(form, DIALOG_OK);
        }
    }

    private void showMenu() {
        menuList = new List("Menu", List.IMPLICIT);
        for (int i = 0; i < menuItems.length; i++) {
            menuList.append(menuItems[i], null);
        }
        menuList.addCommand(selectCommand);
        menuList.addCommand(cancelCommand);
        if (isMidp2) {
            menuList.setSelectCommand(selectCommand);
        }
        showForm(menuList, 0);
        menuOpenedTime = System.currentTimeMillis();
    }

    private void showNavigator() {
        navigatorForm = new Form("Navigator");
        choices[0] = new ChoiceGroup("Go to", ChoiceGroup.EXCLUSIVE);
        choices[0].append("First page", null);
        choices[0].append("Last page", null);
        choices[0].append("Position (%)", null);
        choices[0].setSelectedIndex(2, true);
        navigatorForm.append(choices[0]);
        inputs[0] = new TextField(null, Integer.toString((position * 100) / bookLength), 5, TextField.NUMERIC);
        navigatorForm.append(inputs[0]);
        navigatorForm.addCommand(gotoCommand);
        navigatorForm.addCommand(cancelCommand);
        showForm(navigatorForm, 0);
    }

    private void showSearchProgress(int from) {
        searchProgressForm = new Form("Searching for");
        gauges[0] = new Gauge(searchText, false, bookLength - 1, from);
        searchProgressForm.append(gauges[0]);
        searchProgressForm.addCommand(cancelCommand);
        showForm(searchProgressForm, 0);
    }

    private int refresh() {
        display.setCurrent(canvasHolder.getCanvas());
        if (backBuffer == null) {
            return 0;
        }
        synchronized (backBuffer) {
            try {
                paintRequested = true;
                canvasHolder.getCanvas().repaint();
                backBuffer.wait();
            } catch (Exception ex) {
            }
        }
        lastAutoScrollTime = System.currentTimeMillis();
        readingActive = true;
        nextPosition = position + lastLength;
        nextLength = drawPage(backBuffer.getGraphics(), nextPosition, true);
        return nextLength;
    }

    private void showSearch() {
        searchForm = new Form("Search");
        inputs[0] = new TextField("Find Text", searchText, 40, TextField.ANY);
        searchForm.append(inputs[0]);
        choices[0] = new ChoiceGroup("Search options", ChoiceGroup.MULTIPLE);
        choices[0].append("From start of book", null);
        choices[0].append("Match case", null);
        choices[0].setSelectedIndex(0, searchFromStart);
        choices[0].setSelectedIndex(1, caseSensitive);
        searchForm.append(choices[0]);
        showForm(searchForm, DIALOG_APPLY);
    }

    private void showDateTime() {
        Calendar cal = Calendar.getInstance();
        form = new Form("Date and Time");
        cal.setTime(new Date());
        form.append(new StringItem("Date: ", twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR) + "\n"));
        form.append(new StringItem("Time: ", twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(cal.get(Calendar.MINUTE)) + ":" + twoDigits(cal.get(Calendar.SECOND)) + "\n"));
        form.append(pointImage);
        form.append(new StringItem("Total reading time: ", readingTimeText() + "\n"));
        form.append(new StringItem("Book was opened: ", openCount + " time(s)\n"));
        showForm(form, DIALOG_OK);
    }

    public void startApp() {
    }
}
