/*
 * Base for the Robolectric music tests. Before each test it creates MusicService through a
 * ServiceController, attaches a MediaControllerCompat to its session and gives every media source
 * a fixed duration. Helpers build tracks, send a playlist through the client's transport controls,
 * press notification buttons by icon, and read the posted notification and the foreground state.
 * Helpers that trigger work idle the main looper afterwards, so queued callbacks such as the
 * prepared listener have run before anything is asserted.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * MusicService created as Android does, a client on its session, and the notification's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicHost {

    ServiceController<MusicService> mServiceController;
    MusicService mService;
    MediaControllerCompat mClient;

    @Before
    public void start() {
        // create() runs onCreate, so the session, player and notification manager exist; the
        // service is neither started nor bound.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mClient = new MediaControllerCompat(mService, mService.getSessionToken());
        // Every data source reports 180000 ms of duration and 0 ms of preparation delay, so
        // prepareAsync completes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(stream -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** A track of the section; art is a URL or null. */
    static MediaMetadataCompat track(String sectionId, String id, String art) {
        // The media id is the section id, which onPlayFromMediaId compares when resuming; the
        // title and subtitle become the notification's text, and __UNFORMATTED_ID__ becomes the
        // deep link's item.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "https://media.example/" + sectionId + "/" + id + ".mp3")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Track " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Section " + sectionId)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", sectionId + "-list")
                .putString("__UNFORMATTED_ID__", id)
                .putString("__LARGE_THUMBNAIL__", art)
                .build();
    }

    /** The test resource art.png, 40 px square, as a file: URL. */
    static final String ART = MusicHost.class.getResource("/art.png").toString();

    static void awaitArt(String art) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, because fetch runs on the cache's own thread,
        // then idles so the posted listener runs. On timeout it returns quietly and leaves the
        // assertion to fail.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(art) == null; i++) {
            Thread.sleep(10);
        }
        idle();
    }

    void play(String sectionId, MediaMetadataCompat... tracks) {
        Bundle extras = new Bundle();
        // Copied into an ArrayList for putParcelableArrayList; the section id serves as the media
        // id.
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(tracks)));
        mClient.getTransportControls().playFromMediaId(sectionId, extras);
        idle();
    }

    /** Sends the PendingIntent of the notification's button with that icon. */
    void press(int icon) throws Exception {
        // Every action whose icon resource matches is sent, then the looper is idled so the
        // service has handled it.
        for (Notification.Action action : notification().actions) {
            if (action.getIcon().getResId() == icon) {
                action.actionIntent.send();
            }
        }
        idle();
    }

    Notification notification() {
        // The notification posted with id 103, or null when none is showing.
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    boolean isForeground() {
        ShadowService service = shadowOf(mService);
        // Foreground means a foreground notification was set and foreground has not been stopped
        // since.
        return service.getLastForegroundNotification() != null && !service.isForegroundStopped();
    }

    static void idle() {
        // Runs everything queued on the main looper, including session callbacks and the prepared
        // listener.
        shadowOf(getMainLooper()).idle();
    }
}
