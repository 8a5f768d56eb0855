/*
 * Checks the notification from outside. Each test plays tracks through the session client or
 * presses notification buttons, then inspects the notification, the session state, the foreground
 * state and the registered receivers. The tests expect the ids "music" to be an audio section,
 * "radio" a live section that drops its buffer on stop, "radio-buffered" a live section that keeps
 * it, and "ambient" a section with the player off.
 */
package com.obvizo.v2.core.common.music;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.data.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The notification's jobs, run through MusicService, a client on its session and the buttons.
 */
public class MusicNotificationManagerTest extends MusicHost {

    /**
     * Actions are told apart only by their icon resource.
     */
    private static final int PLAY = R.drawable.ic_play_arrow_white_24dp;
    private static final int PAUSE = R.drawable.ic_pause_white_24dp;
    private static final int STOP = R.drawable.ic_stop_white_24dp;
    private static final int NEXT = R.drawable.ic_skip_next_white_24dp;
    private static final int PREVIOUS = R.drawable.ic_skip_previous_white_24dp;

    /**
     * The state the service last published through setState.
     */
    private int state() {
        return mClient.getPlaybackState().getState();
    }

    private Object extra(String key) {
        return notification().extras.get(key);
    }

    private int[] icons() {
        return Arrays.stream(notification().actions).mapToInt(action -> action.getIcon().getResId()).toArray();
    }

    /**
     * The tests expect no registered receiver after destroy, with the player off, or after
     * setStarted alone.
     */
    private static boolean noReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty();
    }

    @Test
    public void playingPostsTheNotificationInTheForeground() {
        // One track without art: the notification is expected in the foreground on an unmuted
        // media_channel, with title, subtitle, small icon and the session token.
        play("music", track("music", "1", null));
        assertTrue(isForeground());
        assertEquals("Track 1", extra(Notification.EXTRA_TITLE).toString());
        assertEquals("Section music", extra(Notification.EXTRA_TEXT).toString());
        assertEquals("media_channel", notification().getChannelId());
        assertNotEquals(NotificationManager.IMPORTANCE_NONE,
                mService.getSystemService(NotificationManager.class).getNotificationChannel("media_channel").getImportance());
        assertEquals(R.drawable.ic_audiotrack_white_24dp, notification().getSmallIcon().getResId());
        assertEquals(mService.getSessionToken().getToken(), extra(Notification.EXTRA_MEDIA_SESSION));
    }

    @Test
    public void sectionWithThePlayerOffGetsNoNotification() {
        play("ambient", track("ambient", "1", null));
        assertNull(notification());
        assertTrue(noReceivers());
    }

    @Test
    public void largeIconIsTheCachedArtOrAPlaceholder() throws Exception {
        // Expected icon widths: 24 px for a URL that cannot be read, 40 px once ART is cached, 48
        // px for a track with no URL.
        play("music", track("music", "1", "file:/nowhere.png"), track("music", "2", ART), track("music", "3", null));
        assertEquals(24, notification().getLargeIcon().getBitmap().getWidth());
        // NEXT loads track 2, whose art is fetched on the cache thread; awaitArt waits for it and
        // lets the metadata be re-sent.
        press(NEXT);
        awaitArt(ART);
        assertEquals(40, notification().getLargeIcon().getBitmap().getWidth());
        press(NEXT);
        assertEquals(48, notification().getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void buttonsFollowThePlaybackState() throws Exception {
        play("music", track("music", "1", null), track("music", "2", null));
        // On the last of two tracks only PREVIOUS and PAUSE remain, PAUSE (index 1) is the compact
        // action, and the notification is ongoing while playing.
        press(NEXT);
        assertArrayEquals(new int[] {PREVIOUS, PAUSE}, icons());
        assertArrayEquals(new int[] {1}, (int[]) extra(Notification.EXTRA_COMPACT_ACTIONS));
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Once paused, PLAY replaces PAUSE, the notification can be dismissed and it shows no
        // time.
        press(PAUSE);
        assertArrayEquals(new int[] {PREVIOUS, PLAY}, icons());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(false, extra(Notification.EXTRA_SHOW_WHEN));
        // A live section expects a lone STOP button and no chronometer.
        play("radio", track("radio", "1", null));
        assertArrayEquals(new int[] {STOP}, icons());
        assertEquals(false, extra(Notification.EXTRA_SHOW_CHRONOMETER));
    }

    @Test
    public void tappingOpensTheSplashscreenWithTheDeepLink() {
        play("music", track("music", "1", null));
        // Tapping opens SplashscreenActivity with the scheme, the section and the unformatted id,
        // here section music and item 1.
        Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("obvizo://#!section=music&item=1", intent.getDataString());
        // Without an unformatted id the link is expected to be empty rather than partial.
        play("music", new MediaMetadataCompat.Builder(track("music", "2", null)).putString("__UNFORMATTED_ID__", null).build());
        assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResumeTheTrackOfAValidId() throws Exception {
        play("music", track("music", "1", null));
        press(PAUSE);
        assertEquals(STATE_PAUSED, state());
        press(PLAY);
        assertEquals(STATE_PLAYING, state());
        // With a media id of one space, PLAY is expected to leave the track paused.
        play("music", new MediaMetadataCompat.Builder(track("music", "2", null))
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, " ").build());
        press(PAUSE);
        press(PLAY);
        assertEquals(STATE_PAUSED, state());
    }

    @Test
    public void stopButtonResetsOrKeepsTheBufferAndLeavesTheForeground() throws Exception {
        // A live track after an audio one of the same playlist still gets its stop action.
        play("music", track("music", "1", null));
        // Only the playlist id is shared with the music track; the section is live.
        play("radio", new MediaMetadataCompat.Builder(track("radio", "1", null)).putString("__PLAYLIST_ID__", "music-list").build());
        // Expected position -1, which the service reports only while the player is unprepared, as
        // after ACTION_RESET. The service also leaves the foreground, and PLAY appears on a
        // notification that is no longer ongoing.
        press(STOP);
        assertEquals(STATE_STOPPED, state());
        assertEquals(-1, mClient.getPlaybackState().getPosition());
        assertFalse(isForeground());
        assertArrayEquals(new int[] {PLAY}, icons());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        // radio-buffered is expected to keep its buffer, so the prepared player still reports
        // position 0 after STOP.
        play("radio-buffered", track("radio-buffered", "2", null));
        press(STOP);
        assertEquals(STATE_STOPPED, state());
        assertEquals(0, mClient.getPlaybackState().getPosition());
    }

    @Test
    public void nextAndPreviousMoveInThePlaylist() throws Exception {
        play("radio", track("radio", "1", null));
        // Replaces the live playlist; NEXT and PREVIOUS then walk the three-track one.
        play("music", track("music", "1", null), track("music", "2", null), track("music", "3", null));
        press(NEXT);
        assertEquals("Track 2", extra(Notification.EXTRA_TITLE).toString());
        press(PREVIOUS);
        assertEquals("Track 1", extra(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification() {
        play("music", track("music", "1", null));
        // Runs onDestroy.
        mServiceController.destroy();
        assertFalse(isForeground());
        assertNull(notification());
        assertTrue(noReceivers());
    }

    @Test
    public void setStartedChangesOnlyTheFlag() throws Exception {
        // A second manager on the same service, separate from the one the service made.
        MusicNotificationManager manager = new MusicNotificationManager(mService);
        manager.setStarted(true);
        assertTrue(noReceivers());
        // The receiver was never registered: stopping does not throw.
        manager.stopNotification();
        // stopNotification still asks the service to leave the foreground and remove its
        // notification.
        assertTrue(shadowOf(mService).getNotificationShouldRemoved());
    }

    @Test
    public void settingsReadAbsentSectionsAndKeysAsFalseOrNull() {
        // An absent id and a null id both read as false instead of throwing.
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("nowhere"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped(null));
    }
}
