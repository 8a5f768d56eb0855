/*
 * Builds and keeps up to date the media-style notification for the music service, tied to the
 * service's media session. The constructor gets a controller for the session token and prepares
 * one broadcast PendingIntent per button. startNotification reads the current metadata and
 * playback state and builds the notification. On a successful first build, or one for a new
 * playlist, it registers this object both as a broadcast receiver for the buttons and as the
 * controller callback mCb, then puts the service in the foreground. Callbacks rebuild and repost
 * on each metadata or state change, onReceive maps button taps to transport controls, and
 * stopNotification undoes registration and foreground state.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Extends BroadcastReceiver so the notification's button broadcasts reach onReceive on this same
 * instance, which is registered with the service in startNotification and unregistered in
 * stopNotification.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * One id is used for startForeground, notify and cancel, so each rebuild replaces the single
     * posted notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * All five button broadcasts share this request code; they stay distinct PendingIntents
     * because their intent actions differ.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * These actions are package-scoped by setPackage in the constructor, added to the receiver
     * filter in startNotification and matched in onReceive.
     */
    private static final String ACTION_PAUSE = "com.obvizo.essai1.pause";
    private static final String ACTION_PLAY = "com.obvizo.essai1.play";
    private static final String ACTION_STOP = "com.obvizo.essai1.stop";
    private static final String ACTION_PREV = "com.obvizo.essai1.prev";
    private static final String ACTION_NEXT = "com.obvizo.essai1.next";

    private final MusicService mMusicService;

    /**
     * Replaced in updateSessionToken whenever the service hands out a different token.
     */
    private MediaControllerCompat mController;

    private MediaMetadataCompat mMetadata;

    private PlaybackStateCompat mPlaybackState;

    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Set true after the first successful post and false in stopNotification, or forced by
     * setStarted. It decides whether callbacks are re-registered, and whether
     * setNotificationPlaybackState applies timing and ongoing state.
     */
    private boolean mNotificationDisplayed;

    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private String mPlaylistId;
    /**
     * Read from metadata on every build and used by the stop action to look up its per-section
     * setting.
     */
    private String mSectionId;
    private MediaSessionCompat.Token mSessionToken;
    /**
     * Derived on each build from the section type and used for the play/pause button and the
     * chronometer.
     */
    private boolean mIsLiveStream;

    /**
     * updateSessionToken runs first, so mController exists before startNotification or any build
     * reads it; its RemoteException is passed on to the caller.
     */
    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same action and request
        // code, so each new manager gets fresh button intents.
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), flags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), flags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), flags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), flags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), flags);

        // Clear any notifications that are already shown.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId, String playlistId) {
        // With a null section or playlist id nothing happens at all: no build, no registration, no
        // foreground change.
        if (sectionId != null && playlistId != null) {
            // A per-section setting turns the notification player off; returning here leaves all
            // state untouched.
            if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
                return;
            }

            // Metadata and state are read straight from the controller, so the first build does
            // not wait for callbacks to fire.
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();
            Notification notification = createNotification();

            // mPlaylistId holds the playlist the receiver was registered for.
            if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
                // Registration only follows a successful build; if metadata or state is missing,
                // nothing is registered and the flag stays false, so a later call tries again.
                if (notification != null) {
                    mPlaylistId = playlistId;
                    // (re)Register the callback as it could have been previously unregistered
                    mController.registerCallback(mCb);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_NEXT);
                    // Both actions the play/pause button may send (see addPlayPauseAction).
                    filter.addAction(ACTION_STOP);
                    filter.addAction(ACTION_PAUSE);
                    filter.addAction(ACTION_PLAY);
                    filter.addAction(ACTION_PREV);
                    // Drop the earlier filter, else a tap arrives twice.
                    try {
                        mMusicService.unregisterReceiver(this);
                    } catch (IllegalArgumentException ignored) {
                        // not registered yet.
                    }
                    // Registered on the service context, so the receiver lives only as long as the
                    // service and must be removed through it.
                    mMusicService.registerReceiver(this, filter);
                }
            }

            // Runs on every successful call, even for the same playlist, so it also reposts the
            // refreshed content under the same id.
            if (notification != null) {
                mNotificationDisplayed = true;
                mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Called on every build on Android O and later; creating a channel that already exists does
     * not reset importance the user has changed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        // Low importance keeps the media notification silent.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Uses the application context, not the service, to reach the system notification service.
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Does nothing unless a notification is marked shown; the flag is cleared first so callbacks
     * already in flight skip the timing step.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // Passing true also removes the notification while leaving the foreground.
            mMusicService.stopForegroundForMusicService(true);

            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                // Throws IllegalArgumentException if the receiver was never registered, for
                // example after setStarted(true) without a successful startNotification; the catch
                // absorbs that.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag, without posting, registering or unregistering anything.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // The controller is swapped only when the token really changes, including from a token to
        // null; two nulls or equal tokens keep the current controller.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            // The callback is taken off the old controller first so the old session stops driving
            // rebuilds.
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback moves to the new controller only while shown; otherwise
                // startNotification registers it later.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Tapping the notification body opens the splash activity with a deep link to the current
     * item.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // Single-top hands the link to an existing top instance instead of stacking another.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String deepLink = createInternalLink(description);
        openUI.setData(Uri.parse(deepLink));
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, flags);
    }

    /**
     * Uses the description's media id as the section and an unformatted track id from metadata.
     * For section "s1" and track "t9" the result is the custom scheme followed by
     * "#!section=s1&item=t9"; if either is empty, an empty string is returned.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String sectionId = description.getMediaId();
        String trackId = mMetadata.getString("__UNFORMATTED_ID__");
        if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(trackId)) {
            return "";
        } else {
            String format = CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s";
            return String.format(format, sectionId, trackId);
        }
    }

    /**
     * Builds the notification from the current metadata and playback state.
     */
    private Notification createNotification() {
        // Null means "do not post"; each caller checks for it.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }
        mSectionId = mMetadata.getString("__SECTION_ID__");
        // String.valueOf turns a missing section id into the text "null", so the settings lookup
        // always gets a non-null key.
        SettingsConstants.ModuleType type = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId));
        mIsLiveStream = type == SettingsConstants.ModuleType.LIVE;

        String channelId = "media_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(channelId, "gb_media_channel");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, channelId);

        // Index of the play/pause action, shown in the compact view.
        int playPauseActionIndex = 0;

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;
        // Three cases: cached large thumbnail; a track placeholder when the URL is set but not
        // cached; the app icon when there is no URL.
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (artUrl != null && !artUrl.isEmpty()) {
            // fall back to a placeholder art when the art isn't cached
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // The button order follows the session's allowed actions. With previous allowed the
        // actions are [previous, play/pause, next] and the compact index is 1; without it
        // play/pause comes first at index 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp, mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseActionIndex = 1;
        }
        addPlayPauseAction(builder);
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);
        // The compact view shows only the play/pause button. The session token links the
        // notification to system media controls, and the cancel button sends a media-button
        // broadcast with an unknown key code.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(playPauseActionIndex).setMediaSession(mSessionToken).setShowCancelButton(true).setCancelButtonIntent(createActionIntent()));
        builder.setColor(mNotificationColor).setSmallIcon(R.drawable.ic_audiotrack_white_24dp).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(createContentIntent(description)).setContentTitle(description.getTitle()).setContentText(description.getSubtitle()).setLargeIcon(art);
        // Non-live items get a chronometer here; setNotificationPlaybackState may turn it off
        // again.
        if (!mIsLiveStream) {
            builder.setUsesChronometer(true);
        }
        // Must run after the other builder calls because it overrides the when, chronometer and
        // ongoing settings.
        setNotificationPlaybackState(builder);
        return builder.build();
    }

    /**
     * Builds the media-button broadcast sent by the MediaStyle cancel button, with request code 0
     * and no extra flags beyond what the helper adds.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        int flags = IntentUtils.getPendingIntentFlags(0);
        return PendingIntent.getBroadcast(mMusicService, 0, intent, flags);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the button pauses, or stops for a live stream (with a stop icon but the
        // pause label); in any other state it plays.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * On the first build from startNotification the flag is still false, so this takes the early
     * path: the service leaves the foreground without removing the notification, and timing and
     * ongoing are left at the builder defaults.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
            // Setting when to now minus the position makes the chronometer show elapsed playback.
            // For example, a position of 30000 ms gives a time 30 s in the past, so it reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition()).setShowWhen(true);

            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            // When paused, stopped or without a valid position, the timestamp and chronometer are
            // hidden.
            builder.setWhen(0).setShowWhen(false).setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * One callback instance is shared across controllers, so it can be unregistered from whichever
     * controller is current.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or none leaves the foreground but keeps the notification (false) so the user
            // can still see and restart playback.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
            // Rebuilt as on new metadata, so the play/pause button and the ongoing flag follow.
            onMetadataChanged(mMetadata);
        }

        @Override
        public void onMetadataChanged(@NonNull MediaMetadataCompat metadata) {
            // Each change rebuilds the whole notification; a null build (no metadata or state yet)
            // posts nothing.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // The service may hand out a new session; updateSessionToken rebinds the controller
            // and callback, and a RemoteException from it is swallowed.
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, and actions not listed below fall through the
        // switch with no effect.
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PAUSE -> mTransportControls.pause();
            case ACTION_PLAY -> {
                // Play restarts through the current item's media id instead of a plain play call;
                // an invalid id leaves playback unchanged.
                String mediaId = mMetadata.getDescription().getMediaId();
                if (Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
            }
            case ACTION_STOP -> {
                // A per-section setting picks between a custom reset action for live streams and a
                // plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
            }
            case ACTION_NEXT -> mTransportControls.skipToNext();
            case ACTION_PREV -> mTransportControls.skipToPrevious();
        }
    }

}
