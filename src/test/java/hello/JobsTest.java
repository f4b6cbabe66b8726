/*
 * Drives mRadioMidlet inside a headless MicroEmulator the way a user would, then checks the
 * screens, form fields and record stores it leaves behind. Each job calls start, then sends
 * commands through press, which hands them to the MIDlet's own commandAction together with the
 * screen that current() reports once the display queue has caught up. The record stores live in
 * memory and are read back with records, and delayed screen changes are awaited with waitUntil.
 * The playback jobs run the stub ICY server of stubs/ as a child JVM and build the station URL
 * from the port it prints.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of JOBS.md, each done as the user does it, on the MIDlet as MicroEmulator runs it.
 */
public class JobsTest
{
    /**
     * The play job deletes this file before playing and then waits for it to become non-empty,
     * taking that as proof that audio was written out.
     */
    static final String SPEAKER = "/tmp/radiobee-speaker.raw";

    /**
     * Set by start; the jobs read and write the MIDlet's fields directly instead of going through
     * screens.
     */
    mRadioMidlet midlet;

    /** Opens the MIDlet in MicroEmulator with no display and new, empty record stores. */
    void start() throws Exception
    {
        // The splash job runs this on another thread and waits for it to return, so the MIDlet has
        // finished starting up by the time this call ends.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "hello.mRadioMidlet"});
        midlet = (mRadioMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** The screen shown once the display has made every change asked of it so far. */
    Displayable current() throws Exception
    {
        // callSerially runs the runnable only after the display events queued before it, so once
        // the latch opens every earlier screen switch has been applied; the assertion fails if the
        // display thread does not get there within five seconds.
        CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(shown::countDown);
        assertTrue(shown.await(5, TimeUnit.SECONDS));
        return Display.getDisplay(midlet).getCurrent();
    }

    void press(Command c) throws Exception
    {
        // The command is delivered with the screen currently shown as its source, as the platform
        // would deliver it.
        midlet.commandAction(c, current());
    }

    void select(String name)
    {
        // Every entry with that text is selected in turn, and the assertion fails if none carries
        // the name.
        for(int i = 0; i < midlet.stationsList.size(); i++)
            if(midlet.stationsList.getString(i).equals(name))
                midlet.stationsList.setSelectedIndex(i, true);
        assertEquals(name, midlet.stationsList.getString(midlet.stationsList.getSelectedIndex()));
    }

    void addStation(String name, String url, String quality) throws Exception
    {
        // The genre is always "Test", so the stored record of a station added here reads name,
        // URL, "Test" and quality, separated by newlines.
        press(mRadioMidlet.addNewCommand);
        midlet.radioName.setString(name);
        midlet.radioGenre.setString("Test");
        midlet.radioURL.setString(url);
        midlet.radioQuality.setString(quality);
        press(mRadioMidlet.okCommand);
    }

    static List<String> records(String storeName) throws Exception
    {
        List<String> texts = new ArrayList<String>();
        // With createIfNecessary false the store must already exist. A null filter and comparator
        // enumerate every record in no set order, so callers check only size and membership; the
        // bytes are decoded with the platform charset.
        RecordStore rs = RecordStore.openRecordStore(storeName, false);
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        while(e.hasNextElement())
            texts.add(new String(e.nextRecord()));
        rs.closeRecordStore();
        return texts;
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException
    {
        // Polls at most 150 times, 100 ms apart (about 15 seconds), then asserts the condition
        // once more, so a condition that never holds fails the test.
        for(int i = 0; i < 150 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    /** Starts the stub radio server of stubs/ on a free port, which portOf reads from its first line. */
    static Process radioServer() throws Exception
    {
        // Runs the single-file source program in a new JVM with port 0, the sample MP3, the name
        // "Stub FM" and 24 kbps. The relative paths require the project root as the working
        // directory, and stderr is merged into the stream that portOf reads.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IcyServer.java", "0",
                "stubs/sample.mp3", "Stub FM", "24").redirectErrorStream(true).start();
    }

    static String portOf(Process server) throws Exception
    {
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return line.substring(line.lastIndexOf(':') + 1);
    }

    @Test
    public void startShowsSplashThenListWithDefaultSettings() throws Exception
    {
        boolean splashSeen = false;
        // start runs on its own thread so this one can sample the screen every 20 ms while startup
        // is still going; the splash counts as seen only if one sample catches it showing.
        Thread phone = new Thread(() -> {
            try{
                start();
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        });
        phone.start();
        while(phone.isAlive()){
            Object m = MIDletBridge.getCurrentMIDlet();
            if(m instanceof mRadioMidlet && ((mRadioMidlet) m).splashForm != null
                    && Display.getDisplay((mRadioMidlet) m).getCurrent() == ((mRadioMidlet) m).splashForm)
                splashSeen = true;
            Thread.sleep(20);
        }
        assertTrue(splashSeen);
        assertEquals("RadioBee", midlet.splashForm.getTitle());
        assertNotNull(midlet.logoItem.getImage());
        assertEquals("RadioBee - play list", current().getTitle());
        // Default settings: a 50000-byte buffer, 1024-byte chunks and a 6000 ms timeout, stored as
        // five records.
        assertEquals(50000, midlet.settings.getBufferSize());
        assertEquals(1024, midlet.settings.getChunckSize());
        assertEquals(6000, midlet.settings.getTimOut());
        assertEquals(5, records(Settings.storeName).size());
    }

    @Test
    public void firstStartListsTheSevenDefaultStations() throws Exception
    {
        start();
        // The seven defaults appear both on screen and in the store, with the list order following
        // the stations array.
        assertEquals(7, midlet.stationsList.size());
        assertEquals(7, records("stations_db").size());
        for(int i = 0; i < 7; i++)
            assertEquals(midlet.stations[i].getName(), midlet.stationsList.getString(i));
    }

    @Test
    public void addNewStation() throws Exception
    {
        start();
        addStation("Stub FM", "127.0.0.1:8000", "24");
        assertSame(midlet.stationsList, current());
        assertEquals(8, midlet.stationsList.size());
        select("Stub FM");
        // The stored text joins name, URL, genre and quality with newlines.
        assertTrue(records("stations_db").contains("Stub FM\n127.0.0.1:8000\nTest\n24"));
    }

    @Test
    public void addNewStationWithQualityNotANumberKeepsTheForm() throws Exception
    {
        start();
        // "2.5" is not an integer, so the form must be rejected with a "wrong data" alert.
        addStation("Stub FM", "127.0.0.1:8000", "2.5");
        Displayable alert = current();
        assertTrue(((Alert) alert).getString().startsWith("wrong data"));
        // Once the alert goes, the input form must come back with its entries kept and the store
        // still holding the seven defaults.
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() == midlet.radioInfo);
        assertEquals("Stub FM", midlet.radioName.getString());
        assertEquals(7, records("stations_db").size());
    }

    @Test
    public void editStation() throws Exception
    {
        start();
        select(midlet.stations[2].getName());
        String url = midlet.stations[2].getURL();
        press(mRadioMidlet.editCommand);
        assertEquals("edit details", current().getTitle());
        midlet.radioName.setString("Renamed");
        press(mRadioMidlet.okCommand);
        assertSame(midlet.stationsList, current());
        select("Renamed");
        assertEquals(7, midlet.stationsList.size());
        // The edited record keeps the URL, genre and quality and carries only the new name.
        assertTrue(records("stations_db").contains("Renamed\n" + url + "\n" + midlet.stations[2].getGenre() + "\n"
                + midlet.stations[2].getQuality()));

        // A name holding a newline is added next; after it the list is expected to show no
        // entries, and edit followed by delete on that empty list must still land on the list
        // screen.
        addStation("Two\nlines", "127.0.0.1:8000", "24");
        // Polled rather than read through current(), because the list is expected to come back
        // only after a delay.
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() == midlet.stationsList);
        assertEquals(0, midlet.stationsList.size());
        press(mRadioMidlet.editCommand);
        press(mRadioMidlet.deleteCommand);
        assertSame(midlet.stationsList, current());
    }

    @Test
    public void removeStation() throws Exception
    {
        start();
        String name = midlet.stations[4].getName();
        select(name);
        press(mRadioMidlet.deleteCommand);
        // Delete first asks for confirmation on its own screen; only ok removes the entry from the
        // list and its record from the store.
        assertEquals("delete from list", current().getTitle());
        press(mRadioMidlet.okCommand);
        assertSame(midlet.stationsList, current());
        assertEquals(6, midlet.stationsList.size());
        for(String text : records("stations_db"))
            assertTrue(!text.startsWith(name));
    }

    @Test
    public void playStationFromStubServerThenStop() throws Exception
    {
        // The server is started first so that its port is known when the station URL is typed in.
        Process server = radioServer();
        try{
            start();
            addStation("My stub", "127.0.0.1:" + portOf(server), "24");
            // A shorter timeout than the default 6000 ms.
            midlet.settings.setTimeout1(1000);
            new File(SPEAKER).delete();
            select("My stub");
            press(mRadioMidlet.playTestCommand);
            assertEquals("now playing 1", current().getTitle());
            waitUntil(() -> midlet.logItem.getText().contains("sound quality"));
            // The log shows the name, status and bit rate from the stub's ICY reply, "Stub FM" and
            // 24 here.
            assertEquals("Stub FM\nserver status: OK\nsound quality: 24", midlet.logItem.getText());
            waitUntil(() -> midlet.dump.contains("rolling") && new File(SPEAKER).length() > 0);
            press(mRadioMidlet.stopCommand);
            assertSame(midlet.stationsList, current());
        }finally{
            // Runs even when an assertion fails, so no server process outlives the job.
            server.destroy();
        }
    }

    @Test
    public void playWithBufferSmallerThanChunkGivesWrongSettings() throws Exception
    {
        start();
        // 100 bytes is less than the default 1024-byte chunk, so play must be refused before any
        // player form is built.
        midlet.settings.setBufferSize(100);
        select(midlet.stations[0].getName());
        press(mRadioMidlet.playTestCommand);
        Displayable alert = current();
        assertTrue(((Alert) alert).getString().startsWith("wrong settings"));
        assertEquals(null, midlet.playerForm);
    }

    @Test
    public void stopWithDebugLevelShowsDetailsWithTheConnectionError() throws Exception
    {
        // Binding port 0 and closing at once yields a port on which nothing is expected to listen,
        // so the connection attempt should fail and be logged.
        ServerSocket free = new ServerSocket(0);
        int deadPort = free.getLocalPort();
        free.close();
        start();
        midlet.settings.setDebugLevel(1);
        addStation("Silent", "127.0.0.1:" + deadPort, "24");
        select("Silent");
        press(mRadioMidlet.playTestCommand);
        // With debug level 1 the log is expected to end with a "final:" entry, and stop then shows
        // it on a "details" form instead of going back to the list.
        waitUntil(() -> midlet.dump != null && midlet.dump.contains("final:"));
        press(mRadioMidlet.stopCommand);
        Form details = (Form) current();
        assertEquals("details", details.getTitle());
        assertTrue(((StringItem) details.get(0)).getText().contains("final:"));
        press(mRadioMidlet.exitCommand);
        assertSame(midlet.stationsList, current());
    }

    void fillSettings(String chunk, String buffer, String debug, String timeout, String minPlay) throws Exception
    {
        // Only fills the five settings fields as text; the caller decides whether save or exit
        // follows.
        press(mRadioMidlet.settingsCommand);
        assertEquals("radio settings", current().getTitle());
        midlet.ChunckSizeItem.setString(chunk);
        midlet.BufferSizeItem.setString(buffer);
        midlet.DebugLevelItem.setString(debug);
        midlet.TimeOut1Item.setString(timeout);
        midlet.MinPlayItem.setString(minPlay);
    }

    @Test
    public void settingsSavedAreReadOnNextStartAndExitDiscards() throws Exception
    {
        start();
        fillSettings("500", "7000", "2", "3000", "100");
        press(mRadioMidlet.saveCommand);
        assertSame(midlet.stationsList, current());
        fillSettings("1", "1", "1", "1", "1");
        press(mRadioMidlet.exitCommand);
        assertSame(midlet.stationsList, current());
        // A fresh Settings reads the store apart from the MIDlet, proving that the saved values
        // were persisted and that the values dropped by exit were not.
        Settings read = new Settings();
        read.open();
        assertEquals(7000, read.getBufferSize());
        assertEquals(500, read.getChunckSize());
        assertEquals(2, read.getDebugLevel());
        assertEquals(3000, read.getTimOut());
        assertEquals(100, read.getMinPlay());
    }

    @Test
    public void settingsFieldNotANumberStopsTheSave() throws Exception
    {
        start();
        // An empty chunk field cannot be read as a number, so save must alert and leave the stored
        // defaults (50000, 1024, debug 0) untouched while the form comes back with what was typed.
        fillSettings("", "7000", "2", "3000", "100");
        press(mRadioMidlet.saveCommand);
        assertTrue(((Alert) current()).getString().startsWith("wrong data"));
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() == midlet.settingsForm);
        assertEquals("7000", midlet.BufferSizeItem.getString());
        Settings read = new Settings();
        read.open();
        assertEquals(50000, read.getBufferSize());
        assertEquals(1024, read.getChunckSize());
        assertEquals(0, read.getDebugLevel());
    }

    @Test
    public void aboutThenBack() throws Exception
    {
        start();
        press(mRadioMidlet.aboutCommand);
        assertEquals("RadioBee about", current().getTitle());
        assertTrue(midlet.infoItem.getText().startsWith("RadioBee v.1.0"));
        assertNotNull(midlet.smsLogoItem.getImage());
        press(mRadioMidlet.backCommand);
        assertSame(midlet.stationsList, current());
    }

    @Test
    public void helpThenBack() throws Exception
    {
        start();
        press(mRadioMidlet.helpCommand);
        assertEquals("RadioBee help", current().getTitle());
        assertTrue(((StringItem) midlet.helpFrom.get(0)).getText().contains("MP3 format"));
        press(mRadioMidlet.backCommand);
        assertSame(midlet.stationsList, current());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        start();
        press(mRadioMidlet.exitCommand);
        // After exit the bridge no longer reports this MIDlet as the current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    static Player fakePlayer(final List<String> calls)
    {
        // Every call on the proxy is logged by method name and returns null, so only methods
        // returning void or an object may be called on it; a primitive return would throw a
        // NullPointerException.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
    }

    @Test
    public void playerUpdateHandlesEventsAsAPhoneDeliversThem() throws Exception
    {
        start();
        // The fake player stands in as p1, the buffer holds the sample MP3 with a minimum play of
        // 0, and doRun is on, so events can be fed to playerUpdate one by one.
        TestPlayer tp = new TestPlayer("127.0.0.1:1", midlet);
        List<String> calls = new ArrayList<String>();
        tp.p1 = fakePlayer(calls);
        tp.radioBuff = new RadioBuffer(50000, 0);
        tp.radioBuff.writeToBuff(Files.readAllBytes(Paths.get("stubs/sample.mp3")));
        midlet.doRun.setFlag(true);

        // STARTED on p1 must create the next player p2 from the buffer and leave the buffer empty.
        tp.playerUpdate(tp.p1, PlayerListener.STARTED, null);
        assertNotNull(tp.p2);
        assertEquals(0, tp.radioBuff.pos);

        // END_OF_MEDIA must deallocate and then close p1, in that order.
        tp.playerUpdate(tp.p1, PlayerListener.END_OF_MEDIA, null);
        assertEquals("[deallocate, close]", calls.toString());

        tp.playerUpdate(tp.p1, PlayerListener.CLOSED, null);
        assertTrue(midlet.dump.startsWith("rolling"));

        // With doRun off, the events must only remove the listener from p1 and close it, and p2, a
        // real player, is closed at the end to free it.
        midlet.doRun.setFlag(false);
        calls.clear();
        tp.playerUpdate(tp.p2, PlayerListener.CLOSED, null);
        tp.playerUpdate(tp.p1, PlayerListener.STARTED, null);
        assertEquals("[removePlayerListener, close]", calls.toString());
        tp.p2.close();
    }
}
