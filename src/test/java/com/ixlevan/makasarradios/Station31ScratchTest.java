package com.ixlevan.makasarradios;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Binding.class)
public class Station31ScratchTest {
    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + id + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    @Test
    public void explore() throws Exception {
        AppHost host = new AppHost();
        try {
            host.launch(Radio175331.class);
            dump(host.activity().getWindow().getDecorView(), "");
            AudioService s = host.service(AudioService.class);
            System.out.println("service " + s + " " + (s != null ? s.getPlaybackState() + " " + s.getNowPlayingText() : ""));
            host.tap(1);
            System.out.println("after tap1 " + s.getPlaybackState() + " " + s.getNowPlayingText());
            dump(host.activity().getWindow().getDecorView(), "");
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("shown0 " + d + " " + d.isShowing());
            host.longPress(0);
            if (host.dialog() != null) dump(host.dialog().getWindow().getDecorView(), "D ");
            host.pick("Track info");
            System.out.println("dialog " + host.dialog());
            if (host.dialog() != null) dump(host.dialog().getWindow().getDecorView(), "D ");
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("shown " + d + " " + d.isShowing());
            host.pick("OK");
            System.out.println("after OK dialog " + host.dialog());
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) System.out.println("shown " + d + " " + d.isShowing());
            host.longPress(2);
            if (host.dialog() != null) dump(host.dialog().getWindow().getDecorView(), "C2 ");
            host.pick("Track info");
            Radio175331 r = (Radio175331) host.activity();
            System.out.println("trackTitle " + r.trackTitle + " pending " + r.pendingItem + " task " + r.infoTask + " toast " + ShadowToast.getTextOfLatestToast());
            if (host.dialog() != null) dump(host.dialog().getWindow().getDecorView(), "D2 ");
            host.pick("OK");
            host.click(R.id.pause);
            System.out.println("after pause " + s.getPlaybackState());
            host.click(R.id.stop);
            System.out.println("after stop " + s.getPlaybackState());
            host.menu(R.id.share);
            System.out.println("sent " + host.sent);
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        } finally { host.close(); }
    }
}
