package com.obvizo.v2.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Android's media session service, which Robolectric lacks: hands a session's
 * metadata to its controllers and their transport controls to its callback.
 */
public final class MediaSessionServiceStub {

    /** The session that last took a callback, which transport controls reach. */
    private static MediaSession sSession;
    private static final Set<MediaController> sControllers = Collections.newSetFromMap(new WeakHashMap<>());

    /** Remembers the session and hands its metadata on. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject
        private MediaSession mSession;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            sSession = mSession;
            reflector(SessionReflector.class, mSession).setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (MediaController controller : sControllers) {
                if (controller.getSessionToken().equals(mSession.getSessionToken())) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    /** Keeps each controller. */
    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject
        private MediaController mController;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            sControllers.add(mController);
        }
    }

    /** Sends each transport control to the session as this app's call. */
    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {
        /**
         * Bound when the controls are created to whichever session last set a callback, so every
         * controller's transport controls reach that session whatever token the controller holds,
         * unlike Android, which routes them to the session of the controller's token.
         */
        private final SessionReflector mSession = reflector(SessionReflector.class, sSession);
        private final RemoteUserInfo mCaller = new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(),
                android.os.Process.myPid(), android.os.Process.myUid());

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            mSession.dispatchPlayFromMediaId(mCaller, mediaId, extras);
        }

        @Implementation
        protected void pause() {
            mSession.dispatchPause(mCaller);
        }

        @Implementation
        protected void stop() {
            mSession.dispatchStop(mCaller);
        }

        @Implementation
        protected void skipToNext() {
            mSession.dispatchNext(mCaller);
        }

        @Implementation
        protected void skipToPrevious() {
            mSession.dispatchPrevious(mCaller);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            mSession.dispatchCustomAction(mCaller, action, args);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        void dispatchPlayFromMediaId(RemoteUserInfo caller, String mediaId, Bundle extras);

        void dispatchPause(RemoteUserInfo caller);

        void dispatchStop(RemoteUserInfo caller);

        void dispatchNext(RemoteUserInfo caller);

        void dispatchPrevious(RemoteUserInfo caller);

        void dispatchCustomAction(RemoteUserInfo caller, String action, Bundle args);
    }
}
