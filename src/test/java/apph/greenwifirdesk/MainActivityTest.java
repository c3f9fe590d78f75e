/*
 * Drives MainActivity under Robolectric against a one-thread loopback server that each test starts
 * in its @Before and closes in its @After. The server files each request line into one of two
 * queues, depending on whether it asks for a screen. It answers screen requests with the current
 * frame bytes and sends nothing back otherwise. Tests act through menu items, dialogs, clicks and
 * touches, then compare the queued lines with the expected request format. They idle the main
 * looper whenever the app must run posted work.
 */
package apph.greenwifirdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Uses the app against a PC side of the test's own on 127.0.0.1:8089 that records each request line.
 * Each Start leaves its screen loop running into the later tests, so the screen test's name sorts
 * before those of the other tests that press Start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Closing this in close() makes the blocked accept throw, which is what ends the listener
     * thread.
     */
    ServerSocket server;
    /**
     * Keeping screen requests apart means the screen loop that Start leaves running never shows up
     * in next().
     */
    final BlockingQueue<String> screens = new LinkedBlockingQueue<>();
    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread replaces it while the listener thread writes it out; an
     * empty array gives an empty reply.
     */
    volatile byte[] frame = new byte[0];
    MainActivity activity;

    @Before
    public void listenAndLaunch() throws Exception {
        server = new ServerSocket(8089, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                // Each connection is handled and closed before the next accept, so the app reads
                // its reply until end of stream.
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line = in.readLine();
                    // The reply waits until the request's second line has also been read.
                    in.readLine();
                    boolean screen = line.contains("CMD=SCREENS");
                    (screen ? screens : commands).add(line);
                    if (screen) s.getOutputStream().write(frame);
                } catch (Exception e) {
                    // A failed connection, including the NullPointerException from a request with
                    // no line, is skipped while the server stays open.
                    if (server.isClosed()) return;
                }
            }
        }).start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    AlertDialog startDialog() {
        // The Start item opens a dialog, and the latest shown dialog is taken to be that one.
        shadowOf(activity).clickMenuItem(R.id.mnuStart);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Clicks post work to the main looper, so the looper is idled before any result is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void startPcAtLoopback() {
        AlertDialog dialog = startDialog();
        ((EditText) dialog.findViewById(R.id.editstarthost)).setText("127.0.0.1");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    String next() throws InterruptedException {
        // Returns null after 5 seconds, so a missing request fails the assertEquals instead of
        // hanging the test.
        return commands.poll(5, TimeUnit.SECONDS);
    }

    static String cmd(String command) {
        // For example, cmd("SCREENS") gives "GET a?CMD=SCREENS HTTP 1.1", the same line the
        // listener records.
        return "GET a?CMD=" + command + " HTTP 1.1";
    }

    static int boundKeys(View v) {
        // Counts a view only if it is a Button with a click listener, then recurses into the
        // children of any ViewGroup.
        int n = v instanceof Button && v.hasOnClickListeners() ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += boundKeys(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    @Test
    public void launchShowsKeysScreenBannerAndMenu() {
        assertEquals(67, boundKeys(activity.getWindow().getDecorView()));
        assertNotNull(activity.findViewById(R.id.adView));
        ImageView img = activity.findViewById(R.id.img0);
        // The PopupMenu is used only to get an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(activity, img).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(4, menu.size());
        assertEquals("Start", menu.getItem(0).getTitle());
        assertEquals(R.id.mnuLeftClick, menu.getItem(1).getItemId());
        assertEquals(R.id.mnuRightClick, menu.getItem(2).getItemId());
        assertEquals(R.id.mnuHold, menu.getItem(3).getItemId());
    }

    @Test
    public void startPcShowsFramesKeepsOneOnAnEmptyReplyAndStopsWhenRefused() throws Exception {
        AlertDialog dialog = startDialog();
        assertEquals("192.168.43.104", ((EditText) dialog.findViewById(R.id.editstarthost)).getText().toString());
        // Cancel still copies the dialog's host text into strHostDest, as the next assertion
        // shows.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("192.168.43.104", activity.strHostDest);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 40 by 30 PNG, so the shown bitmap's size proves it came from this reply.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        frame = png.toByteArray();
        startPcAtLoopback();
        assertEquals("127.0.0.1", activity.strHostDest);
        assertEquals(cmd("SCREENS"), screens.poll(5, TimeUnit.SECONDS));
        ImageView img = activity.findViewById(R.id.img0);
        // Waits up to 50 rounds of 100 ms, idling the looper each time, for the decoded frame to
        // reach img0.
        for (int i = 0; i < 50 && img.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());

        // The next screen request gets an empty reply, and the same Bitmap object must still be
        // shown afterwards.
        frame = new byte[0];
        assertEquals(cmd("SCREENS"), screens.poll(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ((BitmapDrawable) img.getDrawable()).getBitmap());

        // After the server is closed, the app's next connection is refused, and the first entry
        // logged under TAG must carry a ConnectException.
        server.close();
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag(MainActivity.TAG).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).get(0).throwable instanceof ConnectException);
    }

    @Test
    public void typedKeysSendTheirScanCodes() throws Exception {
        startPcAtLoopback();
        activity.findViewById(R.id.btnQ).performClick();
        assertEquals(cmd("KEYBOARDK&scanc=16"), next());
        activity.findViewById(R.id.btnF12).performClick();
        assertEquals(cmd("KEYBOARDK&scanc=88"), next());
    }

    void touch(float x, float y) {
        // An ACTION_DOWN at view coordinates (x, y), with zero times and no meta state.
        activity.findViewById(R.id.img0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    void assertClick(int menuItem, String down, String up) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        long start = System.nanoTime();
        touch(5, 6);
        assertEquals(cmd("MOUSEMOVE&dx=5.0&dy=6.0&flags=" + down), next());
        assertEquals(cmd("MOUSEMOVE&dx=5.0&dy=6.0&flags=" + up), next());
        // The measured span covers the touch up to the second request, so the release must come at
        // least 500 ms after the start.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(500));
    }

    @Test
    public void touchesMoveTheMouseAndClickInTheChosenMode() throws Exception {
        startPcAtLoopback();
        touch(12.5f, 34);
        // Before any click mode is chosen, a touch sends only the position, printed as floats,
        // with no flags.
        assertEquals(cmd("MOUSEMOVE&dx=12.5&dy=34.0"), next());
        assertClick(R.id.mnuLeftClick, "32771", "32773");
        assertClick(R.id.mnuRightClick, "32777", "32785");
    }

    @Test
    public void toggledHoldQueuesKeysAndTheNextHoldSendsThemOnce() throws Exception {
        startPcAtLoopback();
        shadowOf(activity).clickMenuItem(R.id.mnuHold);
        activity.findViewById(R.id.btnQ).performClick();
        activity.findViewById(R.id.btnE).performClick();
        // The two requests are compared as sets because they may arrive in either order.
        assertEquals(Set.of(cmd("KEYBOARDK&scanc=16"), cmd("KEYBOARDK&scanc=18")), Set.of(next(), next()));
        shadowOf(activity).clickMenuItem(R.id.mnuHold);
        // The second Hold press sends each queued key once more with hold=1.
        assertEquals(Set.of(cmd("KEYBOARDK&scanc=16&hold=1"), cmd("KEYBOARDK&scanc=18&hold=1")),
                Set.of(next(), next()));
        shadowOf(activity).clickMenuItem(R.id.mnuHold);
        // A third press finds nothing left to send within 700 ms.
        assertNull(commands.poll(700, TimeUnit.MILLISECONDS));
    }
}
