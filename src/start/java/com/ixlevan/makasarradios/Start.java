/*
 * Runs the app under Robolectric from a plain main method and drives it by typed commands. main
 * hands the Session class to JUnit, whose Robolectric runner sets up Android and calls run().
 * run() opens the app's launch intent through an AppHost, then reads standard input line by line
 * and turns each command into one AppHost action. After every action, screen() prints what the app
 * shows and draws the top window into a PNG. The session ends at the end of input or on quit, and
 * the host is then closed.
 */
package com.ixlevan.makasarradios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in Robolectric through AppHost, as Android would, and lets a person use it
 * by typed commands, one a line on standard input: tap N, long N, pick TEXT, click ID, menu ID,
 * nav N, back, rotate, notification, wait SECONDS, screen, quit. After each it prints the screen (the
 * texts of the visible views, [descriptions] of the unlabelled controls, the dialog on top, the last
 * toast, the app's notifications, the intents sent to other apps) and draws it into the PNG file
 * named by the system property screen.png.
 */
public class Start {
    /**
     * The exit code is 0 only when JUnit reports the session as successful; each failure's stack
     * trace goes to standard error.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs only JUnit classes: the session is one. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private AppHost host;
        /**
         * Index into host.sent of the first intent not yet printed; it only grows, so each sent
         * intent is listed by exactly one screen.
         */
        private int sentShown;

        @Test
        public void run() throws Exception {
            // Frames wait for the clock, which moves only by wait: a marquee that scrolls on would
            // otherwise move it a frame at a time inside every step (the host lays windows out itself).
            ShadowChoreographer.setPaused(true);
            // With try-with-resources, the host is closed however the loop ends, including when
            // screen() throws.
            try (AppHost started = new AppHost()) {
                host = started;
                host.open(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
                screen();
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                    // A split limit of 2 keeps the spaces inside the argument, so "pick Track
                    // info" gives arg "Track info"; an empty line gives the command "" and falls
                    // to the help text.
                    String[] words = line.trim().split("\\s+", 2);
                    String arg = words.length > 1 ? words[1] : "";
                    try {
                        switch (words[0]) {
                            case "tap": host.tap(Integer.parseInt(arg)); break;
                            case "long": host.longPress(Integer.parseInt(arg)); break;
                            case "pick": host.pick(arg); break;
                            case "click": host.click(id(arg)); break;
                            case "menu": host.menu(id(arg)); break;
                            case "nav": host.nav(Integer.parseInt(arg)); break;
                            case "back": host.back(); break;
                            case "rotate": host.rotate(); break;
                            case "notification": {
                                StatusBarNotification[] shown = notifications();
                                if (shown.length == 0)
                                    throw new IllegalStateException("the app shows no notification");
                                // notifications() sorts newest first, so this fires the content
                                // intent of the most recently posted notification.
                                host.fire(shown[0].getNotification().contentIntent);
                                break;
                            }
                            case "wait": host.advance(Double.parseDouble(arg)); break;
                            // Does nothing, so the screen is simply printed again.
                            case "screen": break;
                            default:
                                System.out.println("commands: tap N, long N, pick TEXT, click ID, menu ID, nav N,"
                                        + " back, rotate, notification, wait SECONDS, screen, quit");
                                // Skips screen() so an unknown command prints only the help line.
                                continue;
                        }
                    } catch (RuntimeException | PendingIntent.CanceledException e) {
                        System.out.println("! " + e);
                    }
                    screen();
                }
            }
        }

        private int id(String name) {
            // getIdentifier answers 0 for an unknown name, and that is turned into an error so
            // click and menu never receive id 0.
            int id = host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
            if (id == 0)
                throw new IllegalArgumentException("no id " + name);
            return id;
        }

        private void screen() throws Exception {
            Activity activity = host.activity();
            StringBuilder out = new StringBuilder("==== ");
            // The host reports no activity once the app's last one has finished; dialog,
            // notifications, toast and sent intents are still listed, but no PNG is drawn.
            if (activity == null) {
                out.append("(the app is closed)\n");
            } else {
                out.append(activity.getTitle()).append('\n');
                texts(activity.getWindow().getDecorView(), out);
            }
            Dialog dialog = host.dialog();
            if (dialog != null) {
                out.append("---- dialog\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
            for (StatusBarNotification notification : notifications())
                out.append("---- notification: ")
                        .append(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append('\n');
            // The latest toast stays reported on every later screen until another toast replaces
            // it.
            if (ShadowToast.getTextOfLatestToast() != null)
                out.append("---- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            for (; sentShown < host.sent.size(); sentShown++) {
                Intent intent = host.sent.get(sentShown);
                // A line reads action, type, then the data URI or else EXTRA_TEXT; a null type
                // prints as "null", since StringBuilder appends null that way.
                out.append("---- sent: ").append(intent.getAction()).append(' ').append(intent.getType())
                        .append(' ').append(intent.getData() != null ? intent.getData() : "")
                        .append(intent.hasExtra(Intent.EXTRA_TEXT) ? intent.getStringExtra(Intent.EXTRA_TEXT) : "")
                        .append('\n');
            }
            System.out.print(out);
            if (activity != null)
                png(activity.getWindow().getDecorView(), dialog);
        }

        /** The app's notifications, newest first. */
        private StatusBarNotification[] notifications() {
            StatusBarNotification[] all = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getActiveNotifications();
            // Post times are compared in reverse, so a notification posted at 2000 ms comes before
            // one posted at 1000 ms.
            Arrays.sort(all, Comparator.comparingLong(StatusBarNotification::getPostTime).reversed());
            return all;
        }

        private static void texts(View view, StringBuilder out) {
            // isShown() is false when the view or any ancestor is hidden, so returning here skips
            // the whole hidden subtree.
            if (!view.isShown())
                return;
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            // Each newline in the text is followed by the same two-space indent, so multi-line
            // texts stay aligned.
            if (text != null && text.length() > 0)
                out.append("  ").append(text.toString().replace("\n", "\n  ")).append('\n');
            else if (!(view instanceof ViewGroup) && view.getContentDescription() != null)
                out.append("  [").append(view.getContentDescription()).append("]\n");
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        }

        private static void png(View screen, Dialog dialog) throws Exception {
            // The bitmap takes the decor view's laid-out size, so the PNG matches the screen's
            // current orientation.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                // The screen is dimmed with black at alpha 0x99 out of 0xFF before the dialog is
                // drawn over it.
                canvas.drawARGB(0x99, 0, 0, 0);
                // Centres the dialog: on a 1080-wide screen, an 800-wide dialog is shifted (1080 −
                // 800) / 2 = 140 pixels right.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            // Without the system property, the image is written to screen.png in the working
            // directory, overwritten at each screen.
            try (OutputStream file = new FileOutputStream(System.getProperty("screen.png", "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
    }
}
