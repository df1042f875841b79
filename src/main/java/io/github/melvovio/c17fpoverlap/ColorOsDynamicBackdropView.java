/*
 * Plays a muted video from a fixed list of system paths over an animated gradient backdrop, and
 * falls back to the backdrop alone when no video can be shown. The constructor sets the gradient
 * drawable as the background and picks the first readable video. In about-card mode it may also
 * add a still-frame placeholder, then it adds a TextureView. Playback starts only when that
 * TextureView's surface becomes available. The first rendered frame stops the animation and fades
 * the placeholder, while any player error or setup failure releases the player and restarts the
 * animation. Player callbacks and the public controls share the player, the surface and several
 * state flags. Static helpers load logos from other installed packages and cache them.
 */
package io.github.melvovio.c17fpoverlap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

/** ColorOS 15/16/17 关于设备背景：动态极光 + 顶部视频（关于卡片 / OTA 全屏）。 */
public class ColorOsDynamicBackdropView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * About-card mode plays the video once, may show a still-frame placeholder, and bends tall
     * videos with a fixed transform.
     */
    public static final int MODE_ABOUT_CARD = 0;
    /**
     * Fullscreen mode loops the video and lets resumePlayback restart a paused player.
     */
    public static final int MODE_FULLSCREEN_OTA = 1;

    /**
     * Checked in array order; the first readable file wins, and a "_with_mask" name selects a
     * different fixed transform in applyDisplayTransform.
     */
    private static final String[] VIDEO_CANDIDATES = {
            "/my_product/decouping_wallpaper/common/wallpaper_group/00_ColorOS15/ColorOS15006_with_mask.mp4",
            "/my_product/decouping_wallpaper/common/wallpaper_group/00_ColorOS15/ColorOS1506.mp4",
            "/my_product/decouping_wallpaper/common/wallpaper_group/wallpaper_group_sub/00_ColorOS15/ColorOS15006_with_mask.mp4",
            "/my_product/decouping_wallpaper/common/wallpaper_group/wallpaper_group_sub/00_ColorOS15/ColorOS1506.mp4",
            "/my_product/decouping_wallpaper/common/wallpaper_group/00_ColorOS16/ColorOS1606.mp4",
            "/my_product/decouping_wallpaper/common/wallpaper_group/wallpaper_group_sub/00_ColorOS16/ColorOS1606.mp4",
    };

    /**
     * Logo caches are static, so every instance in the process shares them; each has a companion
     * flag so that a lookup that returned null is not retried.
     */
    private static Drawable sCachedAboutBrandLogo;
    private static boolean sTriedAboutBrandLogo;

    private static Drawable sCachedOta17Logo;
    private static boolean sTriedOta17Logo;
    private static Drawable sCachedOtaBrandLogo;
    private static boolean sTriedOtaBrandLogo;

    /**
     * Serves as the view background and runs its own per-frame animation while active.
     */
    private final AnimatedAuroraDrawable auroraDrawable;
    private final int mode;
    private final float density;

    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ImageView placeholderView;

    /**
     * Stays null when no candidate file is readable; in that case no TextureView is created and
     * only the animation is shown.
     */
    private String resolvedVideoPath;
    private boolean topVideoIsWithMask;
    /**
     * True from the first rendered video frame until a fallback, detach or surface loss; while
     * true the animation stays stopped.
     */
    private boolean videoRendering;
    /**
     * Set only in the player's prepared callback and cleared on every release, so start and seek
     * calls are attempted only on a prepared player.
     */
    private boolean playerPrepared;

    private int videoWidth;
    private int videoHeight;

    /**
     * Tracks whether the TextureView currently has a SurfaceTexture; new players are created only
     * while this is true.
     */
    private boolean surfaceReady;
    /**
     * Set while the easter-egg clip owns the player; tryPlaySettingsEasterEgg refuses to start a
     * second one while it is set.
     */
    private boolean playingEasterEgg;

    /**
     * Looks the drawable up by name in another package's resources and returns null for a null
     * context, an unknown name (getIdentifier gives 0) or any exception, such as a missing
     * package.
     */
    private static Drawable loadSystemDrawable(Context context, String packageName, String drawableName) {
        if (context == null) return null;
        try {
            Context system = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            Resources res = system.getResources();
            int id = res.getIdentifier(drawableName, "drawable", packageName);
            return id != 0 ? res.getDrawable(id, null) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The flag is set before the lookup, so a null result is cached for good. On the first call it
     * tries the settings logo, then the one from the other package. Each call returns a fresh
     * drawable from the constant state, so callers can change bounds or alpha without touching
     * other users; the shared instance is returned only when no constant state exists.
     */
    public static Drawable loadOfficialColorOsLogo(Context context) {
        if (!sTriedAboutBrandLogo) {
            sTriedAboutBrandLogo = true;
            Drawable drawable = loadSystemDrawable(context, "com.android.settings", "brand_logo");
            sCachedAboutBrandLogo = drawable != null
                    ? drawable
                    : loadSystemDrawable(context, "com.oplus.ota", "logo_coloros_17");
        }
        if (sCachedAboutBrandLogo == null || sCachedAboutBrandLogo.getConstantState() == null) {
            return sCachedAboutBrandLogo;
        }
        Drawable copy = sCachedAboutBrandLogo.getConstantState().newDrawable();
        return copy != null ? copy : sCachedAboutBrandLogo;
    }

    /**
     * Caches a single lookup in the same way and hands out a new instance per call where the
     * drawable allows it.
     */
    public static Drawable loadOfficialOta17Logo(Context context) {
        if (!sTriedOta17Logo) {
            sTriedOta17Logo = true;
            sCachedOta17Logo = loadSystemDrawable(context, "com.oplus.ota", "kv_17");
        }
        if (sCachedOta17Logo == null || sCachedOta17Logo.getConstantState() == null) {
            return sCachedOta17Logo;
        }
        Drawable copy = sCachedOta17Logo.getConstantState().newDrawable();
        return copy != null ? copy : sCachedOta17Logo;
    }

    /**
     * Uses the same lookup pair as loadOfficialColorOsLogo in reverse order, preferring the other
     * package's logo over the settings one, and keeps a separate cache.
     */
    public static Drawable loadOfficialOtaColorOsLogo(Context context) {
        if (!sTriedOtaBrandLogo) {
            sTriedOtaBrandLogo = true;
            Drawable drawable = loadSystemDrawable(context, "com.oplus.ota", "logo_coloros_17");
            sCachedOtaBrandLogo = drawable != null
                    ? drawable
                    : loadSystemDrawable(context, "com.android.settings", "brand_logo");
        }
        if (sCachedOtaBrandLogo == null || sCachedOtaBrandLogo.getConstantState() == null) {
            return sCachedOtaBrandLogo;
        }
        Drawable copy = sCachedOtaBrandLogo.getConstantState().newDrawable();
        return copy != null ? copy : sCachedOtaBrandLogo;
    }

    /**
     * Programmatic creation defaults to about-card mode.
     */
    public ColorOsDynamicBackdropView(Context context) {
        this(context, MODE_ABOUT_CARD);
    }

    /**
     * Density is read before the drawable is built, because the drawable scales its stroke widths
     * and motion offsets by it.
     */
    public ColorOsDynamicBackdropView(Context context, int mode) {
        super(context);
        this.mode = mode;
        this.density = context.getResources().getDisplayMetrics().density;
        this.auroraDrawable = new AnimatedAuroraDrawable(density);
        initViews(context);
    }

    public ColorOsDynamicBackdropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation from XML always uses about-card mode.
     */
    public ColorOsDynamicBackdropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mode = MODE_ABOUT_CARD;
        this.density = context.getResources().getDisplayMetrics().density;
        this.auroraDrawable = new AnimatedAuroraDrawable(density);
        initViews(context);
    }

    /**
     * Child order matters because FrameLayout draws children in the order they were added: the
     * placeholder goes first so the TextureView draws above it. The TextureView is non-opaque, so
     * until frames arrive the placeholder or the gradient background shows through.
     */
    private void initViews(Context context) {
        setBackground(auroraDrawable);
        resolveVideoSource();
        if (mode == MODE_ABOUT_CARD && resolvedVideoPath != null) {
            Drawable lastFrame = loadSystemSettingsLastFrame(context);
            if (lastFrame != null) {
                placeholderView = new ImageView(context);
                placeholderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                placeholderView.setImageDrawable(lastFrame);
                addView(placeholderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        if (resolvedVideoPath != null) {
            textureView = new TextureView(context);
            textureView.setOpaque(false);
            textureView.setSurfaceTextureListener(this);
            addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * A candidate that throws, for example on a denied read check, is skipped like a missing file.
     */
    private void resolveVideoSource() {
        for (String path : VIDEO_CANDIDATES) {
            try {
                File file = new File(path);
                if (file.exists() && file.isFile() && file.canRead()) {
                    resolvedVideoPath = path;
                    topVideoIsWithMask = path.contains("_with_mask");
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
        resolvedVideoPath = null;
    }

    /**
     * Tries the frame names from newest to oldest and returns the first one the settings package
     * defines; returns null if the package cannot be opened or defines none.
     */
    private static Drawable loadSystemSettingsLastFrame(Context context) {
        try {
            Context system = context.createPackageContext("com.android.settings", Context.CONTEXT_IGNORE_SECURITY);
            Resources res = system.getResources();
            String[] names = {
                    "about_device_top_video_last_frame_17",
                    "about_device_top_video_last_frame_16",
                    "about_device_top_video_last_frame_15",
                    "about_device_top_video_last_frame",
            };
            for (String name : names) {
                int id = res.getIdentifier(name, "drawable", "com.android.settings");
                if (id != 0) return system.getDrawable(id);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * If a prepared player has stopped, it restarts from 0. If the surface is ready but the player
     * was released, for example after a fallback, it builds a new one. Every call ends with a
     * pulse, which restarts the animation phase at zero.
     */
    public void replayIfIdle() {
        if (mediaPlayer != null && playerPrepared) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                }
            } catch (Throwable ignored) {
            }
        } else if (surfaceReady && textureView != null && mediaPlayer == null && resolvedVideoPath != null) {
            startMediaPlayer(textureView.getSurfaceTexture(), false);
        }
        auroraDrawable.pulse();
    }

    /**
     * Tries the settings easter-egg clip first. If that is not started, because there is no video
     * path, no resource or a clip is already playing, a prepared player restarts from 0. A repeat
     * call during the clip therefore rewinds the clip itself. Without a surface or a player it
     * only pulses the animation.
     */
    public void playEasterEgg() {
        if (surfaceReady && textureView != null) {
            if (resolvedVideoPath == null || !tryPlaySettingsEasterEgg(textureView.getSurfaceTexture())) {
                if (mediaPlayer != null && playerPrepared) {
                    try {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    } catch (Throwable ignored) {
                    }
                } else {
                    auroraDrawable.pulse();
                }
            }
        } else {
            auroraDrawable.pulse();
        }
    }

    /**
     * Stops the animation frame callbacks, then pauses the player if it is playing.
     */
    public void pausePlayback() {
        auroraDrawable.setActive(false);
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The animation is reactivated only when no video frame is on screen, and only while attached.
     * The player is restarted only in fullscreen mode, so a paused about-card video stays paused
     * until replayIfIdle.
     */
    public void resumePlayback() {
        if (!videoRendering) {
            auroraDrawable.setActive(isAttachedToWindow());
        }
        if (mediaPlayer != null && playerPrepared && mode == MODE_FULLSCREEN_OTA) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true as soon as asynchronous preparation starts; how playback goes is reported later
     * through the listeners. A false return before releaseMediaPlayer leaves the current player
     * untouched.
     */
    private boolean tryPlaySettingsEasterEgg(SurfaceTexture surfaceTexture) {
        if (surfaceTexture == null || playingEasterEgg) return false;
        try {
            Context system = getContext().createPackageContext("com.android.settings", Context.CONTEXT_IGNORE_SECURITY);
            int rawId = system.getResources().getIdentifier(
                    "about_device_easter_egg_video", "raw", "com.android.settings");
            if (rawId == 0) return false;
            AssetFileDescriptor afd = system.getResources().openRawResourceFd(rawId);
            if (afd == null) return false;

            // Releases the previous player and surface and clears playerPrepared, so no calls
            // reach the new player before its prepared callback.
            releaseMediaPlayer();
            playingEasterEgg = true;
            surface = new Surface(surfaceTexture);
            MediaPlayer player = new MediaPlayer();
            configureSilentAudio(player);
            player.setSurface(surface);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setLooping(false);
            // The size can change after preparation; storing it and recomputing keeps the
            // transform matched to the current frame size.
            player.setOnVideoSizeChangedListener((mp, w, h) -> {
                videoWidth = w;
                videoHeight = h;
                applyDisplayTransform();
            });
            player.setOnPreparedListener(mp -> {
                playerPrepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                applyDisplayTransform();
                mp.start();
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    onFirstFrameRendered();
                    return true;
                }
                return false;
            });
            // When the clip ends, the regular video is rebuilt with seekToEndThenLoop set, so only
            // its last 60 ms play and the view settles on its ending.
            player.setOnCompletionListener(mp -> {
                playingEasterEgg = false;
                if (surfaceReady && textureView != null && resolvedVideoPath != null) {
                    startMediaPlayer(textureView.getSurfaceTexture(), true);
                }
            });
            // Returning true marks the error as handled, and the view falls back to the animation.
            player.setOnErrorListener((mp, what, extra) -> {
                playingEasterEgg = false;
                fallbackToAurora();
                return true;
            });
            mediaPlayer = player;
            player.prepareAsync();
            return true;
        } catch (Throwable ignored) {
            playingEasterEgg = false;
            return false;
        }
    }

    /**
     * With seekToEndThenLoop false the video plays from the start; with true it jumps near the
     * end. A missing surface or path goes straight to the fallback. The old player is released
     * first, so the view holds at most one player and one Surface.
     */
    private void startMediaPlayer(SurfaceTexture surfaceTexture, boolean seekToEndThenLoop) {
        if (surfaceTexture == null || resolvedVideoPath == null) {
            fallbackToAurora();
            return;
        }
        releaseMediaPlayer();
        playerPrepared = false;
        playingEasterEgg = false;
        try {
            surface = new Surface(surfaceTexture);
            MediaPlayer player = new MediaPlayer();
            configureSilentAudio(player);
            player.setSurface(surface);
            File file = new File(resolvedVideoPath);
            // Prefer a file descriptor; fall back to opening the path directly.
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                player.setDataSource(pfd.getFileDescriptor());
            } catch (Throwable ignored) {
                player.setDataSource(resolvedVideoPath);
            }
            // The about card plays once; fullscreen loops.
            player.setLooping(mode == MODE_FULLSCREEN_OTA);
            player.setOnVideoSizeChangedListener((mp, w, h) -> {
                videoWidth = w;
                videoHeight = h;
                applyDisplayTransform();
            });
            player.setOnPreparedListener(mp -> {
                playerPrepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                applyDisplayTransform();
                if (seekToEndThenLoop) {
                    // Math.max keeps the seek position from going negative for clips shorter than
                    // 60 ms or an unknown duration; a 5000 ms clip seeks to 4940.
                    mp.seekTo(Math.max(0, mp.getDuration() - 60));
                }
                mp.start();
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    onFirstFrameRendered();
                    return true;
                }
                return false;
            });
            // In fullscreen mode playback restarts from 0 after completion; the about-card player
            // is left stopped at its end.
            player.setOnCompletionListener(mp -> {
                if (mode == MODE_FULLSCREEN_OTA) {
                    try {
                        mp.seekTo(0);
                        mp.start();
                    } catch (Throwable ignored) {
                    }
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                fallbackToAurora();
                return true;
            });
            mediaPlayer = player;
            player.prepareAsync();
        } catch (Throwable ignored) {
            fallbackToAurora();
        }
    }

    /**
     * Mutes the player and tags its audio as UI sonification. Failures are ignored so that the
     * video still plays.
     */
    private static void configureSilentAudio(MediaPlayer player) {
        try {
            player.setVolume(0f, 0f);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Shows the TextureView again, because an earlier fallback may have hidden it. Animation ticks
     * stop because the video now covers the view.
     */
    private void onFirstFrameRendered() {
        videoRendering = true;
        auroraDrawable.setActive(false);
        if (textureView != null) {
            textureView.setAlpha(1f);
            textureView.setVisibility(VISIBLE);
        }
        if (placeholderView != null && placeholderView.getVisibility() == VISIBLE) {
            // The end action checks videoRendering again, so the placeholder is hidden only if the
            // video is still showing 180 ms later.
            placeholderView.animate().alpha(0f).setDuration(180L).withEndAction(() -> {
                if (placeholderView != null && videoRendering) {
                    placeholderView.setVisibility(GONE);
                }
            }).start();
        }
    }

    /**
     * Hides both video layers and releases the player. The animation restarts only while attached,
     * so a detached view never schedules frame callbacks.
     */
    private void fallbackToAurora() {
        videoRendering = false;
        releaseMediaPlayer();
        if (textureView != null) textureView.setVisibility(GONE);
        if (placeholderView != null) placeholderView.setVisibility(GONE);
        auroraDrawable.setActive(isAttachedToWindow());
    }

    /**
     * TextureView stretches each frame to the full view, so the matrix factors are relative to the
     * view size. The method returns until both the view size and the video size are known; the
     * size callbacks call it again later.
     */
    private void applyDisplayTransform() {
        if (textureView == null) return;
        int vw = textureView.getWidth();
        int vh = textureView.getHeight();
        if (vw <= 0 || vh <= 0 || videoWidth <= 0 || videoHeight <= 0) return;

        Matrix matrix = new Matrix();
        float px = vw * 0.5f;
        float py = vh * 0.5f;

        // For example, 1080x1920 qualifies because 1920 > 1.35 × 1080 = 1458; the easter-egg clip
        // is always cropped instead.
        if (mode == MODE_ABOUT_CARD && !playingEasterEgg && videoHeight > videoWidth * 1.35f) {
            // Tall source video in the about card: fixed size, mirrored, rotated and offset.
            final float scaleX;
            final float scaleY;
            final float translateX;
            final float translateY;
            if (topVideoIsWithMask) {
                scaleX = 901.3f;
                scaleY = 1001.44f;
                translateX = 161.79f;
                translateY = -58.33f;
            } else {
                scaleX = 450.65f;
                scaleY = 1001.44f;
                translateX = -19.7f;
                translateY = 75.83f;
            }
            // The post operations run in order: scale to fixed dp sizes converted to pixels and
            // divided by the view size, mirror horizontally, rotate 143.5° about the center, then
            // shift by dp offsets in pixels.
            matrix.postScale(scaleX * density / vw, scaleY * density / vh, px, py);
            matrix.postScale(-1f, 1f, px, py);
            matrix.postRotate(143.5f, px, py);
            matrix.postTranslate(translateX * density, translateY * density);
        } else {
            // Center-crop: the larger ratio fills both axes. For a 1080x600 view and a 1920x1080
            // video, scale = max(0.5625, 0.556) = 0.5625, giving x factor 1.0 and y factor 1.0125,
            // so a little is cropped at the top and bottom.
            float scale = Math.max(vw / (float) videoWidth, vh / (float) videoHeight);
            matrix.setScale(scale * videoWidth / vw, scale * videoHeight / vh, px, py);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Reset and release each have their own try, so a failure in one does not skip the other. The
     * Surface is released after the player. With nothing held, the call only clears
     * playerPrepared.
     */
    private void releaseMediaPlayer() {
        playerPrepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Throwable ignored) {
            }
            try {
                mediaPlayer.release();
            } catch (Throwable ignored) {
            }
            mediaPlayer = null;
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Throwable ignored) {
            }
            surface = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While a video frame is showing, the animation stays stopped even after reattachment.
        if (!videoRendering) {
            auroraDrawable.setActive(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        auroraDrawable.setActive(false);
        videoRendering = false;
        surfaceReady = false;
        releaseMediaPlayer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surfaceReady = true;
        startMediaPlayer(surfaceTexture, false);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        applyDisplayTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surfaceReady = false;
        videoRendering = false;
        releaseMediaPlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    /**
     * Draws the backdrop in code: a gradient sky, a diagonal band and two circles that drift and
     * breathe. A Choreographer ticker drives it while active, and phase holds the seconds elapsed
     * since the first tick after a start or pulse.
     */
    private static final class AnimatedAuroraDrawable extends Drawable {
        private final float d;

        private final Paint skyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rightSpherePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rightGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rightRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint diagPlanePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint leftSpherePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint leftRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Path rightSpherePath = new Path();
        private final Path diagPlanePath = new Path();
        private final Path leftSpherePath = new Path();
        private final RectF ovalRect = new RectF();
        /**
         * Size the shaders were built for; -1 forces a rebuild on the next draw.
         */
        private int lastW;
        private int lastH;
        private float phase;
        private long startNs;
        private boolean active;

        AnimatedAuroraDrawable(float density) {
            d = density;
            rightGlowPaint.setStyle(Paint.Style.FILL);
            rightRimPaint.setStyle(Paint.Style.STROKE);
            rightRimPaint.setStrokeWidth(2.2f * density);
            leftRimPaint.setStyle(Paint.Style.STROKE);
            leftRimPaint.setStrokeWidth(2.0f * density);
        }

        /**
         * Returns early when the state is unchanged, so the ticker is never posted twice and never
         * removed twice.
         */
        void setActive(boolean active) {
            if (this.active == active) return;
            this.active = active;
            if (active) {
                Choreographer.getInstance().postFrameCallback(ticker);
            } else {
                Choreographer.getInstance().removeFrameCallback(ticker);
            }
        }

        /**
         * With startNs at 0 the next tick restarts the timeline, and the invalidate redraws at
         * phase 0 even while inactive.
         */
        void pulse() {
            startNs = 0;
            phase = 0f;
            invalidateSelf();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            lastW = -1;
            lastH = -1;
        }

        /**
         * Reposts itself every frame while active and stops reposting once inactive. A frame 2.5e9
         * ns after startNs gives phase 2.5.
         */
        private final Choreographer.FrameCallback ticker = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNs) {
                if (!active) return;
                if (startNs == 0) startNs = frameTimeNs;
                phase = (frameTimeNs - startNs) / 1_000_000_000f;
                invalidateSelf();
                Choreographer.getInstance().postFrameCallback(this);
            }
        };

        /**
         * Gradient coordinates are absolute pixels derived from w and h, so the shaders are valid
         * for one size only. For 1080x600, the right sphere shader centers near 842.4, 408 with a
         * base radius of 518.4.
         */
        private void rebuildShaders(int w, int h) {
            lastW = w;
            lastH = h;
            skyPaint.setShader(new LinearGradient(
                    0, 0, w * 0.25f, h,
                    new int[]{0xFF0C0B2D, 0xFF151340, 0xFF28205F, 0xFF392B76, 0xFF221A4C},
                    new float[]{0f, 0.28f, 0.56f, 0.80f, 1f},
                    Shader.TileMode.CLAMP));

            float sphereCx = w * 0.78f;
            float sphereCy = h * 0.68f;
            float sphereR = Math.max(w, h) * 0.48f;
            rightSpherePaint.setShader(new RadialGradient(
                    sphereCx - sphereR * 0.08f, sphereCy + sphereR * 0.14f, sphereR * 1.15f,
                    new int[]{0xFFFFB240, 0xFFFF6830, 0xFFE86EA5, 0xFF8C63D6, 0xFF5140A3},
                    new float[]{0f, 0.34f, 0.62f, 0.84f, 1f},
                    Shader.TileMode.CLAMP));
            rightGlowPaint.setShader(new RadialGradient(
                    sphereCx - sphereR * 0.12f, sphereCy + sphereR * 0.22f, sphereR * 0.85f,
                    new int[]{0x66FFC44D, 0x26FF682B, 0x00FF682B},
                    new float[]{0f, 0.52f, 1f},
                    Shader.TileMode.CLAMP));
            rightRimPaint.setShader(new LinearGradient(
                    sphereCx - sphereR, sphereCy - sphereR * 0.8f,
                    sphereCx + sphereR * 0.3f, sphereCy + sphereR * 0.4f,
                    new int[]{0x99F3D8FF, 0x45FFD2B8, 0x10FFFFFF},
                    new float[]{0f, 0.55f, 1f},
                    Shader.TileMode.CLAMP));

            diagPlanePaint.setShader(new LinearGradient(
                    0, h * 0.38f, w * 0.72f, h * 0.76f,
                    new int[]{0xD8FF784E, 0xDCE292BA, 0xC85F48B5, 0x99362B7A},
                    new float[]{0f, 0.34f, 0.70f, 1f},
                    Shader.TileMode.CLAMP));

            float leftCx = w * 0.20f;
            float leftCy = h * 0.80f;
            float leftR = Math.max(w, h) * 0.44f;
            leftSpherePaint.setShader(new RadialGradient(
                    leftCx - leftR * 0.06f, leftCy + leftR * 0.10f, leftR * 1.05f,
                    new int[]{0xFFFFC14B, 0xFFFF662E, 0xFFD9649D, 0xFF5C42A3},
                    new float[]{0f, 0.38f, 0.72f, 1f},
                    Shader.TileMode.CLAMP));
            leftRimPaint.setShader(new LinearGradient(
                    leftCx - leftR * 0.70f, leftCy - leftR * 0.85f,
                    leftCx + leftR * 0.60f, leftCy + leftR * 0.30f,
                    new int[]{0xAAFFE88E, 0x55FF945E, 0x10FFFFFF},
                    new float[]{0f, 0.50f, 1f},
                    Shader.TileMode.CLAMP));
        }

        /**
         * Each layer's offsets come from sine and cosine of phase at different rates, so the
         * motion loops without a visible period. At phase 0, sphereDx is 0, sphereDy is 12 dp and
         * breathe is 1.
         */
        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int w = b.width();
            int h = b.height();
            if (w <= 0 || h <= 0) return;
            if (w != lastW || h != lastH) {
                rebuildShaders(w, h);
            }

            float sphereDx = (float) Math.sin(phase * 0.55f) * 14f * d;
            float sphereDy = (float) Math.cos(phase * 0.42f) * 12f * d;
            float leftDx = (float) Math.cos(phase * 0.48f) * 12f * d;
            float leftDy = (float) Math.sin(phase * 0.60f) * 10f * d;
            // breathe ranges from 0.975 to 1.025, and the left circle uses 2 − breathe, so it
            // shrinks while the right circle grows.
            float breathe = 1f + (float) Math.sin(phase * 0.75f) * 0.025f;

            canvas.drawRect(b, skyPaint);

            diagPlanePath.reset();
            // The band's top edge rises from the left side to the right, and both corners move
            // with the circle offsets. The far corners sit at 1.1× the size, so no gap shows at
            // the edges.
            diagPlanePath.moveTo(0, h * 0.48f + leftDy * 0.4f);
            diagPlanePath.lineTo(w * 1.1f, h * 0.78f + sphereDy * 0.5f);
            diagPlanePath.lineTo(w * 1.1f, h * 1.1f);
            diagPlanePath.lineTo(0, h * 1.1f);
            diagPlanePath.close();
            canvas.save();
            canvas.clipPath(diagPlanePath);
            canvas.drawRect(b, diagPlanePaint);
            canvas.restore();

            float sphereX = w * 0.78f + sphereDx;
            float sphereY = h * 0.68f + sphereDy;
            float sphereR = Math.max(w, h) * 0.46f * breathe;
            rightSpherePath.reset();
            ovalRect.set(sphereX - sphereR, sphereY - sphereR, sphereX + sphereR, sphereY + sphereR);
            rightSpherePath.addOval(ovalRect, Path.Direction.CW);
            // The clip keeps the offset glow circle inside the sphere; the rim is stroked after
            // restore, so it is drawn unclipped.
            canvas.save();
            canvas.clipPath(rightSpherePath);
            canvas.drawCircle(sphereX, sphereY, sphereR, rightSpherePaint);
            canvas.drawCircle(sphereX - sphereR * 0.10f, sphereY + sphereR * 0.15f, sphereR * 0.9f, rightGlowPaint);
            canvas.restore();
            canvas.drawOval(ovalRect, rightRimPaint);

            float leftX = w * 0.20f + leftDx;
            float leftY = h * 0.80f + leftDy;
            float leftR = Math.max(w, h) * 0.42f * (2f - breathe);
            leftSpherePath.reset();
            ovalRect.set(leftX - leftR, leftY - leftR, leftX + leftR, leftY + leftR);
            leftSpherePath.addOval(ovalRect, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(leftSpherePath);
            canvas.drawCircle(leftX, leftY, leftR, leftSpherePaint);
            canvas.restore();
            canvas.drawOval(ovalRect, leftRimPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            skyPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            skyPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

}
