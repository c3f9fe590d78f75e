package apph.greenwifirdesk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does, picks Start, types the host into the dialog and presses OK,
 * then runs the main looper and prints each new frame that img0 shows. Not one of `mvn test`'s tests:
 * mvn -q test -Dtest=RunApp -Dhost=127.0.0.1 -Dseconds=20
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.mnuStart);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String host = System.getProperty("host", "127.0.0.1");
        ((EditText) dialog.findViewById(R.id.editstarthost)).setText(host);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("Start PC: OK with host " + host);

        ImageView img = activity.findViewById(R.id.img0);
        Drawable shown = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (img.getDrawable() != shown && (shown = img.getDrawable()) != null) {
                System.out.println("frame in img0: " + shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());
            }
            Thread.sleep(100);
        }
    }
}
