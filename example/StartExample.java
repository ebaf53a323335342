import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import free.syronor.wws.eofa.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the system's part for the app. It launches the launcher activity, then each activity
 * that the app starts, in turn, and prints what each screen shows, until nothing new starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private int dialogsShown;
    private int toastsShown;

    @Test
    public void start() throws Exception {
        Application app = Device.setUp();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (next != null) {
            System.out.println("== started: " + describe(next));
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                long settle = System.currentTimeMillis() + 2000;
                Device.runUntil(() -> System.currentTimeMillis() > settle);
                System.out.println("   screen " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
                printScreen();
            } else {
                System.out.println("   (another app's screen)");
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("== nothing new starts");
    }

    private void printScreen() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            Dialog dialog = dialogs.get(dialogsShown);
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("   dialog: title=" + shadowOf(alert).getTitle() + " message=" + shadowOf(alert).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null && button.getText().length() > 0) {
                        System.out.println("     button: " + button.getText());
                    }
                }
            } else {
                System.out.println("   dialog: " + dialog.getClass().getName());
            }
        }
        List<Toast> toasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                s.append(" ").append(key).append("=").append(extras.get(key));
            }
        }
        return s.toString();
    }
}
