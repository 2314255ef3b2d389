/*
 * Drives the book reader MIDlet end to end inside a headless MicroEmulator: each test starts it,
 * presses keys or fires commands on the current screen, and then checks the reader's private
 * fields and the form contents through reflection. Every key press and command is followed by
 * settle(), which waits for the reader's worker thread to go idle, so each assertion sees a
 * finished step. Screens are read as Forms and Lists, indexed by item position, so a reordering of
 * any form breaks these tests. A fresh MIDlet is started before each test and destroyed after it
 * unless the test has already left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Uses TBookMIDlet as a person would: started by MicroEmulator as a MIDP 2.0 phone (the Nokia UI
 * stand-in is on the class path, so it runs on TBookNokiaCanvas), driven by keys and commands.
 */
public class TBookMIDletTest {

    /**
     * Byte length of the bundled book; percentages in the reader and here are position * 100 /
     * BOOK_LENGTH with integer division.
     */
    private static final int BOOK_LENGTH = 10488;
    private static final int SOFT_LEFT = -6;
    private static final int FIRE = -5;

    private MIDlet midlet;
    private DisplayAccess display;

    static {
        // the file record store lives under ${user.home}/.microemulator
        System.setProperty("user.home", new File("target/test-home").getAbsolutePath());
    }

    /**
     * Uses the in-memory record store, so nothing saved by one test is there for the next; the
     * open count of 1 checked in the date test depends on this.
     */
    @Before
    public void start() throws Exception {
        start("memory");
    }

    @After
    public void stop() throws Exception {
        // Exit and the fatal error screen already end the MIDlet and make another one current, so
        // destroying only when it is still ours avoids ending it twice.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
    }

    @Test
    public void startShowsTheSplashThenTheFirstPage() throws Exception {
        assertTrue(display.getCurrent() instanceof Canvas);
        assertEquals(0, field("position"));
        // lastLength is the length of the page on screen; '#' moves position forward by it.
        assertTrue((Integer) field("lastLength") > 100);
        assertEquals(BOOK_LENGTH, field("bookLength"));
        assertEquals("the bitmap font, type 0", false, field("usingSystemFont"));
        assertEquals(null, field("splashImage"));
    }

    @Test
    public void nextAndPreviousPageNeverGoBelowTheStart() throws Exception {
        // Forward keys are '#', down and right; back keys are '*', up and left; each moves one
        // page.
        int page = (Integer) field("lastLength");
        key('#');
        assertEquals(page, field("position"));
        key(-2); // down
        key(-4); // right
        int third = (Integer) field("position");
        // Three forward steps from zero, so the position passes two full first pages.
        assertTrue(third > 2 * page);
        key('*');
        assertTrue((Integer) field("position") < third);
        key(-1); // up
        key(-3); // left
        key('*');
        // Three back steps undo the three forward ones; the extra '*' at zero shows the start is a
        // floor.
        assertEquals(0, field("position"));
        key('*');
        assertEquals(0, field("position"));
    }

    @Test
    public void mainMenuListsItsItemsCancelsAndOpensThem() throws Exception {
        openMenu(SOFT_LEFT);
        List menu = (List) display.getCurrent();
        // Indices used below: 8 book info, 9 help, 10 about, 11 exit.
        assertEquals(12, menu.size());
        assertEquals("5: Save BookMark", menu.getString(0));
        assertEquals("Exit", menu.getString(11));
        command("Cancel");
        assertTrue(display.getCurrent() instanceof Canvas);
        menuItem(9);
        assertEquals("Help", display.getCurrent().getTitle());
    }

    @Test
    public void saveBookmarkTwiceOnOnePageListsItOnce() throws Exception {
        key('#');
        int first = (Integer) field("position");
        key('5');
        assertTrue(screenText().contains("BookMark saved"));
        command("Ok");
        key('5');
        // A second '5' on a page that already has a bookmark opens no "BookMark saved" form, so
        // the screen stays the reader canvas.
        assertTrue("no second bookmark, no second form", display.getCurrent() instanceof Canvas);
        key('6');
        assertEquals(1, ((ChoiceGroup) item(0)).size());
        command("Cancel");
        key('#');
        key('5');
        command("Ok");
        key('6');
        ChoiceGroup saved = (ChoiceGroup) item(0);
        // The newer bookmark comes first; for example a position of 5244 would be labelled 5244 *
        // 100 / 10488 = 50%.
        assertEquals(2, saved.size());
        assertTrue(saved.getString(0).startsWith((Integer) field("position") * 100 / BOOK_LENGTH + "%, "));
        assertTrue(saved.getString(1).startsWith(first * 100 / BOOK_LENGTH + "%, "));
    }

    @Test
    public void loadBookmarkGoesToIt() throws Exception {
        key('#');
        key('#');
        int marked = (Integer) field("position");
        key('5');
        command("Ok");
        key('*');
        key('*');
        key('6');
        command("GoTo");
        assertEquals(marked, field("position"));
        assertTrue(display.getCurrent() instanceof Canvas);
    }

    @Test
    public void navigatorGoesToFirstLastAndPercentPages() throws Exception {
        key('4');
        ((TextField) item(1)).setString("50");
        command("GoTo");
        // 50 * 10488 / 100 = 5244.
        assertEquals(50 * BOOK_LENGTH / 100, field("position"));
        key('4');
        // The navigator form keeps the last percentage typed.
        assertEquals("50", ((TextField) item(1)).getString());
        ((ChoiceGroup) item(0)).setSelectedIndex(1, true);
        command("GoTo");
        // Choice 1 is the last page: its start plus its length is 10487, one short of BOOK_LENGTH.
        assertEquals("the last page ends before the book's final newline", BOOK_LENGTH - 1, (Integer) field("position") + (Integer) field("lastLength"));
        key('4');
        ((ChoiceGroup) item(0)).setSelectedIndex(0, true);
        command("GoTo");
        assertEquals(0, field("position"));
        key('#');
        key('4');
        ((TextField) item(1)).setString("");
        command("GoTo");
        // After moving one page forward, GoTo with an empty percentage field ends back at the
        // start.
        assertEquals(0, field("position"));
    }

    @Test
    public void pageAcrossTwoBookFilesReadsBoth() throws Exception {
        key('4');
        ((TextField) item(1)).setString("39"); // 4090, the first book file ends at 4096
        command("GoTo");
        key('5');
        command("Ok");
        key('6');
        // 39% gives 39 * 10488 / 100 = 4090; the bookmark label shows 4090 * 100 / 10488 = 38%,
        // because both divisions truncate.
        assertEquals("38%, up straight again. Near midnight the win", ((ChoiceGroup) item(0)).getString(0).trim());
    }

    @Test
    public void findTextFindsMatchesCaseAndReportsNotFound() throws Exception {
        find("marmalade", false);
        assertEquals(10427, field("position"));
        find("the keeper", false);
        // Without match case "the keeper" is found at 0; with match case the first hit is later,
        // at 285.
        assertEquals(0, field("position"));
        find("the keeper", true);
        assertEquals(285, field("position"));
        find("zebra", false);
        assertEquals("Not Found", display.getCurrent().getTitle());
        command("Ok");
        assertTrue(display.getCurrent() instanceof Canvas);
        // A failed search leaves the position where the last match put it.
        assertEquals(285, field("position"));
    }

    @Test
    public void findTextCanBeCancelledAndSearchAgainStartsAfresh() throws Exception {
        key('8');
        ((TextField) item(0)).setString("bell");
        // The command is sent straight to the display without settle(), so the search is still
        // running when the loop below sees its progress screen and Cancel can interrupt it.
        display.commandAction(command(display.getCurrent(), "Apply"), display.getCurrent());
        while (!"Searching for".equals(display.getCurrent().getTitle())) {
            Thread.sleep(10);
        }
        command("Cancel");
        assertEquals("Cancelled", display.getCurrent().getTitle());
        command("Ok");
        key('9');
        // After a cancelled search, '9' finds the first match, the same 5370 a fresh search
        // reaches.
        assertEquals(5370, field("position"));
    }

    @Test
    public void searchAgainFindsTheNextMatch() throws Exception {
        find("bell", false);
        assertEquals(5370, field("position"));
        key('9');
        // Search again continues after the current match instead of finding it again.
        assertEquals(5488, field("position"));
    }

    @Test
    public void displayOptionsApplyAndRotateTakesTheBitmapFont() throws Exception {
        key('2');
        ((ChoiceGroup) item(1)).setSelectedIndex(0, false);
        ((ChoiceGroup) item(2)).setSelectedIndex(2, true);
        ((ChoiceGroup) item(3)).setSelectedIndex(0, true);
        ((TextField) item(4)).setString("3");
        ((Gauge) item(5)).setValue(200);
        ((Gauge) item(10)).setValue(90);
        command("Apply");
        // Item 1 cleared turns word wrap off, line spacing choice 2 gives 2, char spacing choice 0
        // gives -1, and font type 3 switches to the system font.
        assertEquals(false, field("wordWrap"));
        assertEquals(2, field("lineSpacing"));
        assertEquals(-1, field("charSpacing"));
        assertEquals(3, field("fontType"));
        assertEquals(true, field("usingSystemFont"));
        assertEquals(200, field("backR"));
        assertEquals(90, field("fontB"));
        key('2');
        ((ChoiceGroup) item(0)).setSelectedIndex(0, true);
        command("Apply");
        // Choosing rotation forces the bitmap font back even though font type 3 was set.
        assertEquals(true, field("rotated"));
        assertEquals(false, field("usingSystemFont"));
        assertTrue(display.getCurrent() instanceof Canvas);
    }

    @Test
    public void backlightOptionsReachTheNokiaLight() throws Exception {
        key('3');
        assertEquals("Always on", ((ChoiceGroup) item(0)).getString(((ChoiceGroup) item(0)).getSelectedIndex()));
        ((Gauge) item(1)).setValue(40);
        command("Apply");
        // The light level is applied off the command thread, hence the wait before reading it.
        Thread.sleep(300);
        assertEquals(40, light());
        key('3');
        ((ChoiceGroup) item(0)).setSelectedIndex(0, true);
        command("Apply");
        Thread.sleep(300);
        assertEquals(0, light());
    }

    @Test
    public void autoscrollTurnsThePageAndKeepsAValidDelay() throws Exception {
        key('1');
        ((ChoiceGroup) item(0)).setSelectedIndex(0, true);
        ((TextField) item(1)).setString("1");
        command("Apply");
        // With a delay of 1, two and a half seconds is enough for at least one automatic page
        // turn.
        Thread.sleep(2500);
        assertTrue((Integer) field("position") > 0);
        key('1');
        ((TextField) item(1)).setString("0");
        command("Apply");
        // A delay of 0 is raised to 1.
        assertEquals(1, field("autoScrollDelay"));
    }

    @Test
    public void changeFontCyclesTypesAndWrapsAfterTwelve() throws Exception {
        key('7');
        // '7' steps the font type by one; type 1 is already a system font.
        assertEquals(1, field("fontType"));
        assertEquals(true, field("usingSystemFont"));
        key('2');
        ((TextField) item(4)).setString("12");
        command("Apply");
        key('7');
        // From type 12, '7' wraps to type 0, which is the bitmap font again.
        assertEquals(0, field("fontType"));
        assertEquals(false, field("usingSystemFont"));
    }

    @Test
    public void dateAndTimeShowsTodayAndTheOpenCount() throws Exception {
        key('0');
        String text = screenText();
        assertTrue(text, text.contains("Date: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        assertTrue(text, text.contains("Book was opened: 1 time(s)"));
        command("Ok");
        assertTrue(display.getCurrent() instanceof Canvas);
    }

    @Test
    public void bookInfoHelpAndAboutShowTheirContent() throws Exception {
        menuItem(8);
        String info = screenText();
        assertTrue(info, info.contains("The Keeper of Gull Rock, a short story in seven chapters"));
        assertTrue(info, info.contains("Size 10488 byte(s), readed 0%"));
        assertTrue(info, info.contains("DejaVu Sans 11 px"));
        command("Ok");
        menuItem(9);
        assertTrue(screenText().contains("Key 8: Find text"));
        command("Ok");
        menuItem(10);
        assertTrue(screenText().contains("mjBookReader 4.5"));
    }

    @Test
    public void exitKeepsPlaceAndSettingsForTheNextStart() throws Exception {
        // Ends the memory-store MIDlet and wipes the file store so this test counts opens from
        // zero.
        stop();
        deleteTree(new File("target/test-home"));
        start("file");
        key('#');
        key('#');
        int place = (Integer) field("position");
        key('2');
        ((ChoiceGroup) item(1)).setSelectedIndex(0, false);
        ((Gauge) item(7)).setValue(100);
        command("Apply");
        menuItem(11);
        // Exit from the menu ends the MIDlet, so another MIDlet is current.
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
        // A second start on the same file store restores the page, word wrap and background blue
        // saved on exit.
        start("file");
        assertEquals(place, field("position"));
        assertEquals(false, field("wordWrap"));
        assertEquals(100, field("backB"));
        key('0');
        assertTrue(screenText().contains("Book was opened: 2 time(s)"));
    }

    @Test
    public void aFaultInTheReaderShowsTheFatalErrorScreen() throws Exception {
        // A null page cache makes the next page turn fail with a NullPointerException.
        setField("pageCache", null);
        // Pressed without settle(), since the failed task may never clear the task fields that
        // settle() waits on.
        display.keyPressed('#');
        Thread.sleep(500);
        assertEquals("Fatal error", display.getCurrent().getTitle());
        assertEquals("run class java.lang.NullPointerException", screenText());
        command("Exit");
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // harness: the emulator, its keys and commands, and what the screen holds

    private void start(String rms) throws Exception {
        // Starting the emulator as a MIDP 2.0 device; Headless.main returns with the MIDlet
        // current.
        MIDletSystemProperties.setProperty("microedition.profiles", "MIDP-2.0");
        Headless.main(new String[]{"--rms", rms, "TBookMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Waits up to 100 * 100 ms for the first page; the assertion below fails the start if it
        // is not shown by then.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(field("readingActive")); i++) {
            Thread.sleep(100);
        }
        assertEquals("the page is shown", true, field("readingActive"));
    }

    private void key(int code) throws Exception {
        display.keyPressed(code);
        settle();
    }

    private void openMenu(int code) throws Exception {
        key(code);
        Thread.sleep(450); // the menu ignores a command in its first 400 ms
    }

    private void menuItem(int index) throws Exception {
        openMenu(FIRE);
        ((List) display.getCurrent()).setSelectedIndex(index, true);
        command("Select");
    }

    private void find(String text, boolean matchCase) throws Exception {
        key('8');
        ((TextField) item(0)).setString(text);
        ((ChoiceGroup) item(1)).setSelectedIndex(1, matchCase);
        command("Apply");
    }

    private void command(String label) throws Exception {
        Displayable current = display.getCurrent();
        display.commandAction(command(current, label), current);
        settle();
    }

    private Command command(Displayable screen, String label) throws Exception {
        // getCommands is not public on the emulator's Displayable, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // Returns the first command whose label matches; several commands with one label cannot be
        // told apart here.
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Waits until the worker thread has taken the last task and is back at its timer ticks. */
    private void settle() throws Exception {
        // The first pause gives the event a chance to reach the worker before the task fields are
        // polled.
        Thread.sleep(300);
        // Polls for at most about ten seconds and does not fail on timeout, so a stuck task shows
        // up in the caller's next assertion.
        for (int i = 0; i < 100 && ((Integer) field("pendingTask") != 0 || (Integer) field("currentTask") != 0); i++) {
            Thread.sleep(100);
        }
    }

    private Item item(int index) {
        // Only valid while a Form is current; on the reader canvas this throws ClassCastException.
        return ((Form) display.getCurrent()).get(index);
    }

    private String screenText() {
        StringBuilder text = new StringBuilder();
        Form form = (Form) display.getCurrent();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                StringItem s = (StringItem) form.get(i);
                // Label and text are joined with nothing between them, and items other than
                // StringItem are skipped.
                text.append(s.getLabel() == null ? "" : s.getLabel()).append(s.getText());
            }
        }
        return text.toString();
    }

    private int light() throws Exception {
        // Loaded through the MIDlet's class loader so the static levels array is the one the
        // MIDlet's setLights calls changed; index 0 is light 0.
        Field levels = midlet.getClass().getClassLoader().loadClass("com.nokia.mid.ui.DeviceControl").getDeclaredField("levels");
        levels.setAccessible(true);
        return ((int[]) levels.get(null))[0];
    }

    private Object field(String name) throws Exception {
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    private void setField(String name, Object value) throws Exception {
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(midlet, value);
    }

    private static void deleteTree(File file) {
        // Children are deleted first because File.delete cannot remove a directory that still
        // holds files; listFiles is null for a plain file or a missing path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
