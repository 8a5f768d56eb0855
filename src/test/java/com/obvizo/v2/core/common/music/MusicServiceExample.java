/*
 * Runs a scripted session on the MusicHost setup and prints, after each step, the foreground flag,
 * the session's state number and the notification's title, text, button titles, ongoing flag,
 * large icon width and link. It asserts nothing; its output is meant to be read.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.R;

import org.junit.Test;

/**
 * The README's start: plays, presses the notification's buttons and prints what it shows.
 */
public class MusicServiceExample extends MusicHost {

    @Test
    public void run() throws Exception {
        // Track 1 has art and is awaited so the first printout shows it; track 2 has none.
        play("music", track("music", "1", ART), track("music", "2", null));
        awaitArt(ART);
        show("Play the audio section, its art fetched");
        step("Pause", R.drawable.ic_pause_white_24dp);
        step("Play", R.drawable.ic_play_arrow_white_24dp);
        step("Next", R.drawable.ic_skip_next_white_24dp);
        step("Previous", R.drawable.ic_skip_previous_white_24dp);
        // Replaces the playlist with a live section, which is expected to offer STOP.
        play("radio", track("radio", "7", null));
        show("Play the live section");
        step("Stop", R.drawable.ic_stop_white_24dp);
        // After destroy there is no notification to read, so only the state line prints.
        mServiceController.destroy();
        show("Destroy the service");
    }

    private void step(String button, int icon) throws Exception {
        press(icon);
        show("Press " + button);
    }

    private void show(String step) {
        PlaybackStateCompat state = mClient.getPlaybackState();
        System.out.println("== " + step + "\n   foreground: " + isForeground() + ", session state: "
                + (state == null ? "none" : state.getState()) + " (3 playing, 2 paused, 1 stopped)");
        Notification n = notification();
        if (n != null) {
            System.out.print("   " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT) + " ");
            for (Notification.Action action : n.actions) {
                System.out.print("[" + action.title + "]");
            }
            System.out.println(", ongoing: " + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    + ", large icon: " + n.getLargeIcon().getBitmap().getWidth() + "px"
                    + ", link: " + shadowOf(n.contentIntent).getSavedIntent().getData());
        }
    }
}
