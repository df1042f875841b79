/*
 * Builds and posts a fixed set of test notifications, each under its own constant ID, so that
 * promoted live-alert cards and capsules can be compared with a plain notification. Each post
 * method starts from baseBuilder, which creates the channels, sets a tap intent that reopens
 * MainActivity, and marks live alerts through extras. The method then merges a second Bundle with
 * short critical text and, for some tests, card and capsule JSON strings whose icon and button
 * entries refer by key to items baseBuilder stored. Two static counters make repeated posts cycle
 * through colors and progress values.
 */
package io.github.melvovio.c17fpoverlap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * 流體雲 (Fluid Cloud) 調試工具類。
 *
 * <p>本類提供多種流體雲樣式的發送測試函數，卡片與膠囊資料以
 * {@code oplus.livealert.*} extras 鍵（含 {@code attr} 結構）傳遞。</p>
 *
 * <ol>
 *   <li>取餐碼 (深色背景)</li>
 *   <li>取餐碼 (白色背景)</li>
 *   <li>取餐碼 (多品牌底色，每次發送切換)</li>
 *   <li>外送配送中 (進度條)</li>
 *   <li>叫車訂單</li>
 *   <li>計時器</li>
 *   <li>BigTextStyle (長文本)</li>
 *   <li>MetricStyle (跑步指標)</li>
 *   <li>自訂 RemoteViews 佈局</li>
 *   <li>一般通知 (用於對照 AOD 毛玻璃透明表現)</li>
 * </ol>
 */
public final class FluidCloudDebugTester {

    // ==================== 通道 ====================
    private static final String CH_LIVE_ALERT = "fc_debug_livealert";
    /**
     * Channel for the plain comparison notification. CH_LIVE_ALERT is created next to it at high
     * importance, and both are silenced.
     */
    private static final String CH_NORMAL = "fc_debug_normal";

    public static final int ID_PICKUP_DARK = 9101;  // 取餐碼（深色）
    public static final int ID_PICKUP_WHITE = 9102; // 取餐碼（白底）
    public static final int ID_PICKUP_BRAND = 9103; // 取餐碼（多品牌底色切換）
    public static final int ID_PROGRESS = 9104;     // 外送配送中（進度條）
    public static final int ID_RIDE = 9105;         // 叫車訂單
    public static final int ID_TIMER = 9106;        // 計時器
    public static final int ID_BIG_TEXT = 9107;     // 航班登機提醒（BigTextStyle）
    public static final int ID_METRIC = 9108;       // 跑步指標（MetricStyle）
    public static final int ID_CUSTOM = 9109;       // 自訂 RemoteViews
    public static final int ID_NORMAL = 9110;       // 一般通知
    /**
     * baseBuilder stores this boolean in every notification's extras, so any reader of the extras
     * can tell a live-alert test from the plain one.
     */
    public static final String EXTRA_DEBUG_LIVE_ALERT = "c17.debug.live_alert";

    /**
     * Index of the next brand color to use, kept in 0..3 by postPickupBrand. It lives only as long
     * as the process and starts again at the first color after a restart.
     */
    private static int sBrandStep = 0;
    /**
     * Index into PROGRESS_STEPS for the next delivery post. It wraps to 0 after the fourth post.
     */
    private static int sProgressStep = 0;

    /**
     * Each delivery post shows the next value in turn. The last value, 100, is what selects the
     * delivered text.
     */
    private static final int[] PROGRESS_STEPS = {25, 55, 85, 100};
    /**
     * These strings go straight into the JSON attr fields, in the same "colorInt/AARRGGBB" form
     * that the other tests use.
     */
    private static final String[] BRAND_BG_COLORS = {
            "colorInt/FF00704A",  // 綠底
            "colorInt/FFFF8F00",  // 琥珀底
            "colorInt/FFD32F2F",  // 紅底
            "colorInt/FF1E88E5"   // 藍底
    };
    /**
     * Read with the same index as BRAND_BG_COLORS, so both arrays must keep the same length and
     * order, or postPickupBrand pairs the wrong name or throws.
     */
    private static final String[] BRAND_NAMES = {
            "星巴克綠底",
            "琥珀飲品底",
            "品牌紅底",
            "品牌藍底"
    };

    /**
     * The permission is written as a string literal, so the constant needs no Manifest reference
     * from API 33.
     */
    public static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private FluidCloudDebugTester() {
    }

    public static boolean hasPostPermission(Context context) {
        // A null context is reported as granted rather than failing. Below API 33 there is no
        // runtime notification permission, so posting is allowed by default.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return context.checkSelfPermission(PERMISSION_POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static void ensureChannels(Context context) {
        // Without a NotificationManager there is nowhere to register channels, so the method does
        // nothing and the later notify call is skipped the same way.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The method runs before every post. Creating a channel whose ID already exists does not
        // reset settings the user has changed, so calling it again is harmless.
        NotificationChannel high = new NotificationChannel(
                CH_LIVE_ALERT,
                "Fluid Cloud Debug (LiveAlert)",
                NotificationManager.IMPORTANCE_HIGH
        );
        high.setDescription("Debug test cards for ColorOS Fluid Cloud");
        // Sound, vibration and lights are turned off so that repeated test posts stay silent, even
        // at high importance.
        high.setSound(null, null);
        high.enableVibration(false);
        high.enableLights(false);
        // Public lockscreen visibility lets the full card show on the lock screen and always-on
        // display, which is the surface being tested.
        high.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(high);

        // The default importance here keeps the comparison notification out of heads-up display,
        // while it still shows on the lock screen.
        NotificationChannel normal = new NotificationChannel(
                CH_NORMAL,
                "Fluid Cloud Debug (Normal)",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        normal.setDescription("Normal lockscreen notification comparison for AOD translucency");
        normal.setSound(null, null);
        normal.enableVibration(false);
        normal.enableLights(false);
        normal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(normal);
    }

    private static PendingIntent createOpenAppPendingIntent(Context context, int requestCode) {
        Intent openIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy on every tap.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification ID is used as the request code, so each test gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes one that already exists, and FLAG_IMMUTABLE
        // supplies the mutability flag that API 31 and later require.
        return PendingIntent.getActivity(
                context,
                requestCode,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Builds one text node. A title yields
     * {"desc":"LabelText","style":"TEXT","type":"TEXT","text":"A128"}, while a subtitle yields
     * only the desc and text keys.
     */
    private static JSONObject makeLabelText(String text, boolean isTitle) throws Exception {
        JSONObject lt = new JSONObject();
        lt.put("desc", "LabelText");
        // 主標題帶 style 與 type 屬性，副標題 (labels 陣列子項) 則省略。
        if (isTitle) {
            lt.put("style", "TEXT");
            lt.put("type", "TEXT");
        }
        lt.put("text", text);
        return lt;
    }

    /**
     * 產生圖示物件：{"Icon": {"icon": "icon/ic_dbg", "size": size}}。
     */
    private static JSONObject makeIconObj(String size) throws Exception {
        // The size string is passed through unchanged. The card uses "SMALL" and the capsule uses
        // "MINI". The icon reference only resolves when baseBuilder ran with isLiveAlert true.
        JSONObject innerIcon = new JSONObject();
        // 引用 extras 中以 ic_dbg 為鍵放入的 Icon
        innerIcon.put("icon", "icon/ic_dbg");
        innerIcon.put("size", size);

        JSONObject outerIcon = new JSONObject();
        outerIcon.put("Icon", innerIcon);
        return outerIcon;
    }

    /**
     * Returns the card as a JSON string, or null if any JSON step throws. Callers only put the
     * card extra when the result is non-null, so a failure leaves the notification without a card
     * rather than crashing.
     */
    private static String buildStandardCardJson(
            String mainTitle,
            String subtitle,
            String buttonText,
            String backgroundColor,
            String primaryColor
    ) {
        try {
            // 1. primaryData (卡片主體資料)
            JSONObject primaryData = new JSONObject();
            primaryData.put("type", "t_standard");
            primaryData.put("title", makeLabelText(mainTitle, true));
            // Labels form an array of rows, each row an array of labels, so the single subtitle
            // becomes [[{"desc":"LabelText","text":...}]].
            JSONArray labelsInner = new JSONArray();
            labelsInner.put(makeLabelText(subtitle, false));
            JSONArray labels = new JSONArray();
            labels.put(labelsInner);
            primaryData.put("labels", labels);
            primaryData.put("icon", makeIconObj("SMALL"));

            // 2. subData (操作按鈕區塊)
            JSONObject subData = new JSONObject();
            subData.put("type", "t_actions");
            JSONObject btn = new JSONObject();
            btn.put("desc", "LabelButton");
            btn.put("intent", "pi/act_dbg"); // 對應 baseBuilder 在 extras 中放入的 act_dbg PendingIntent
            btn.put("state", "ON");
            btn.put("style", "BUTTON");
            btn.put("text", buttonText);
            btn.put("type", "TEXT_LABEL");
            // 按鈕文字固定為純白 (#FFFFFFFF)
            btn.put("textColor", "colorInt/FFFFFFFF");
            JSONArray btns = new JSONArray();
            btns.put(btn);
            subData.put("btns", btns);

            // 3. 構造最終卡片封裝物件
            JSONObject cardData = new JSONObject();
            cardData.put("primaryData", primaryData);
            cardData.put("subData", subData);

            // 4. attr (背景色與主色，僅在有指定時加入)
            if (backgroundColor != null || primaryColor != null) {
                // With only a primary color, as in postPickupDark, this yields
                // {"primaryColor":"colorInt/FF2196F3"}, with no background key at all.
                JSONObject attr = new JSONObject();
                if (backgroundColor != null) {
                    attr.put("background", backgroundColor);
                }
                if (primaryColor != null) {
                    attr.put("primaryColor", primaryColor);
                }
                cardData.put("attr", attr);
            }

            // The resulting top-level shape is {"primaryData":{...},"subData":{...}}, plus "attr"
            // when a color was given.
            return cardData.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds the small capsule form: an icon followed by a short text. It returns null on any JSON
     * failure, and callers then omit the capsule extra.
     */
    private static String buildSymCapsuleJson(String capsuleText, String backgroundColor) {
        try {
            JSONObject capsuleInner = new JSONObject();
            capsuleInner.put("type", "t_sym");
            capsuleInner.put("firstIcon", makeIconObj("MINI"));
            // The trailing text node carries only "text", without the desc, style or type keys
            // that makeLabelText adds.
            capsuleInner.put("lastTitle", new JSONObject().put("text", capsuleText));

            JSONObject capsuleData = new JSONObject();
            capsuleData.put("capsuleData", capsuleInner);

            // A null background leaves out attr completely, so no empty object is sent.
            if (backgroundColor != null) {
                JSONObject attr = new JSONObject();
                attr.put("background", backgroundColor);
                capsuleData.put("attr", attr);
            }

            return capsuleData.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Shared setup for every test. The id doubles as the PendingIntent request code, and ongoing
     * controls whether the user can swipe the notification away. Callers add their own extras
     * afterwards, and addExtras merges those with the keys set here.
     */
    private static Notification.Builder baseBuilder(Context context, String channelId, int id, boolean isLiveAlert, boolean ongoing) {
        // Channels must exist before the builder is bound to a channel ID, or a notification on a
        // missing channel is not shown on API 26 and later.
        ensureChannels(context);
        // The same PendingIntent serves as the tap action and, through the act_dbg extra, as the
        // target of the card's button.
        PendingIntent pi = createOpenAppPendingIntent(context, id);
        Notification.Builder b = new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notif_cloud_debug)
                .setContentIntent(pi)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(isLiveAlert ? Notification.CATEGORY_PROGRESS : Notification.CATEGORY_MESSAGE);

        // setOnlyAlertOnce above means that reposting the same ID to cycle colors or progress
        // updates the notification without alerting again.
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_DEBUG_LIVE_ALERT, isLiveAlert);
        if (isLiveAlert) {
            // Stored as a raw extras key as well, so the request still reaches the notification
            // when the builder setter is missing.
            extras.putBoolean("android.requestPromotedOngoing", true);
            // The card and capsule JSON refer to this Icon through "icon/ic_dbg". Plain
            // notifications never get it.
            extras.putParcelable("ic_dbg", Icon.createWithResource(context, R.drawable.ic_notif_cloud_debug));
            // Resolves the button's "pi/act_dbg" reference in the card JSON.
            extras.putParcelable("act_dbg", pi);
        }
        b.addExtras(extras);

        // Runs after the extras have been merged, so a platform setter that writes the same key
        // sets the same value.
        applyPromotedOngoingIfSupported(b, isLiveAlert);
        return b;
    }

    /**
     * Calls the promoted-ongoing setter by reflection so the code compiles and runs on SDKs that
     * lack it. A missing method or failed call is ignored, leaving only the extras key from
     * baseBuilder.
     */
    private static void applyPromotedOngoingIfSupported(Notification.Builder b, boolean isLiveAlert) {
        if (!isLiveAlert) {
            return;
        }
        try {
            // getMethod only finds public methods, which is enough for a public builder setter.
            Method m = b.getClass().getMethod("setRequestPromotedOngoing", boolean.class);
            m.invoke(b, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the short text in two places: into the caller's Bundle, which the caller must merge
     * with addExtras afterwards, and through the reflective builder setter when it exists. Null or
     * empty text skips both.
     */
    private static void applyShortCriticalText(Notification.Builder b, Bundle extras, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        extras.putString("android.shortCriticalText", text);
        // If the setter is absent, the extras key set above is the only carrier of the text.
        try {
            Method m = b.getClass().getMethod("setShortCriticalText", String.class);
            m.invoke(b, text);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when the service is unavailable or the notification is null. Otherwise, posting
     * under an ID already shown replaces that notification in place.
     */
    private static void notifyNow(Context context, int id, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && notification != null) {
            nm.notify(id, notification);
        }
    }

    // =================================================================================================
    // 取餐碼 (黑底)
    //    卡片 (t_standard + t_actions) + 膠囊 (t_sym)
    // =================================================================================================
    public static void postPickupDark(Context context) {
        // Dark pickup test: sends the card with no background, so the default card background is
        // used, with a blue primary color and a capsule showing the code.
        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_PICKUP_DARK, true, true)
                .setContentTitle("取餐碼 A128")
                .setContentText("瑞幸咖啡 · 已製作完成，請前往櫃台取餐");
        
        // This second Bundle is merged after the short critical text and JSON have been added,
        // which is why each post method calls addExtras again before building.
        Bundle extras = new Bundle();
        applyShortCriticalText(b, extras, "A128");

        // Passing null as the background keeps attr down to the primary color only.
        String smartData = buildStandardCardJson(
                "取餐碼 A128",
                "瑞幸咖啡 · 請前往櫃台取餐",
                "查看憑證",
                null,
                "colorInt/FF2196F3"
        );
        
        // A null background leaves the capsule on its default background as well.
        String capsule = buildSymCapsuleJson("A128", null);
        
        // The card key is set only when JSON building succeeded, so a failed build never sends a
        // null string.
        if (smartData != null) {
            extras.putString("oplus.livealert.card", smartData);
        }
        if (capsule != null) {
            extras.putString("oplus.livealert.capsule", capsule);
        }
        
        b.addExtras(extras);
        notifyNow(context, ID_PICKUP_DARK, b.build());
    }

    // =================================================================================================
    // 取餐碼 (白底) - 白字可讀性對比版
    // =================================================================================================
    public static void postPickupWhite(Context context) {
        // White-background variant, used to check whether white text stays readable on a white
        // card and capsule.
        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_PICKUP_WHITE, true, true)
                .setContentTitle("取餐碼 2095 · 珍珠奶茶（中杯）")
                .setContentText("白底 #FFFFFF 漸變測試 · 驗證白字可讀性");

        Bundle extras = new Bundle();
        applyShortCriticalText(b, extras, "2095");

        String smartData = buildStandardCardJson(
                "珍珠奶茶（中杯）· 2095",
                "白底 #FFFFFF 漸變測試 · 驗證白字是否過白",
                "確認取餐",
                "colorInt/FFFFFFFF", // 直接傳入純白背景
                "colorInt/FFFF6D00"  // 主色採用亮橙
        );

        // The capsule gets the same white background as the card, so both surfaces are tested
        // together.
        String capsule = buildSymCapsuleJson("2095", "colorInt/FFFFFFFF");

        if (smartData != null) {
            extras.putString("oplus.livealert.card", smartData);
        }
        if (capsule != null) {
            extras.putString("oplus.livealert.capsule", capsule);
        }

        b.addExtras(extras);
        notifyNow(context, ID_PICKUP_WHITE, b.build());
    }

    // =================================================================================================
    // 取餐碼 (多品牌底色) - 每次發送切換顏色
    // =================================================================================================
    public static void postPickupBrand(Context context) {
        // Takes the current index before advancing the counter. From the start, the calls yield 0,
        // 1, 2, 3 and then 0 again, and each call replaces the notification under ID_PICKUP_BRAND.
        int index = sBrandStep % BRAND_BG_COLORS.length;
        // Keeping the counter inside 0..3 stops it from growing without limit and turning negative
        // on overflow.
        sBrandStep = (sBrandStep + 1) % BRAND_BG_COLORS.length;

        String currentBrandColor = BRAND_BG_COLORS[index];
        String currentBrandName = BRAND_NAMES[index];

        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_PICKUP_BRAND, true, true)
                .setContentTitle("取餐碼 C888")
                .setContentText(currentBrandName + " · 再次點擊切換品牌色");

        Bundle extras = new Bundle();
        applyShortCriticalText(b, extras, "C888");

        String smartData = buildStandardCardJson(
                "取餐碼 C888",
                currentBrandName + " · 點擊測試再次換色",
                "完成",
                currentBrandColor,
                currentBrandColor
        );

        // The one color string is used for the card background, the card primary color and the
        // capsule background, so the whole surface takes the brand color.
        String capsule = buildSymCapsuleJson("C888", currentBrandColor);

        if (smartData != null) {
            extras.putString("oplus.livealert.card", smartData);
        }
        if (capsule != null) {
            extras.putString("oplus.livealert.capsule", capsule);
        }

        b.addExtras(extras);
        notifyNow(context, ID_PICKUP_BRAND, b.build());
    }

    // =================================================================================================
    // 外送配送中 (每次發送推進進度)
    // =================================================================================================
    public static void postDeliveryProgress(Context context) {
        // With the steps 25, 55, 85 and 100, the fifth call returns to 25.
        int progress = PROGRESS_STEPS[sProgressStep % PROGRESS_STEPS.length];
        sProgressStep = (sProgressStep + 1) % PROGRESS_STEPS.length;

        // Remaining distance is (100 - progress) × 12 metres, so 25 gives 900m, 55 gives 540m and
        // 85 gives 180m. At 100 the delivered text is shown instead.
        String subText = progress >= 100 ? "已送達指定地點" : ("騎手距您 " + ((100 - progress) * 12) + "m");

        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_PROGRESS, true, true)
                .setContentTitle("外送配送中 · " + progress + "%")
                .setContentText(subText + " · 點擊推進進度");

        // Falls back to the classic determinate progress bar (max 100, not indeterminate) when
        // ProgressStyle cannot be created.
        if (!tryApplyProgressStyle(b, progress)) {
            b.setProgress(100, progress, false);
        }

        Bundle extras = new Bundle();
        applyShortCriticalText(b, extras, progress + "%");

        // This test sends only a capsule and no card JSON, so the expanded view comes from the
        // progress style or bar.
        String capsule = buildSymCapsuleJson("送達 " + progress + "%", null);
        if (capsule != null) {
            extras.putString("oplus.livealert.capsule", capsule);
        }

        b.addExtras(extras);
        notifyNow(context, ID_PROGRESS, b.build());
    }

    /**
     * Builds a ProgressStyle by reflection and returns true only after it has been set on the
     * builder. Any failure while creating it or setting its progress returns false, so the caller
     * draws the plain progress bar instead.
     */
    private static boolean tryApplyProgressStyle(Notification.Builder b, int progress) {
        try {
            Class<?> psClass = Class.forName("android.app.Notification$ProgressStyle");
            Object ps = psClass.getConstructor().newInstance();

            psClass.getMethod("setProgress", int.class).invoke(ps, progress);
            psClass.getMethod("setStyledByProgress", boolean.class).invoke(ps, true);

            // The segment is optional. If its class or methods are missing, the style is still
            // applied, without a colored segment.
            try {
                Class<?> segClass = Class.forName("android.app.Notification$ProgressStyle$Segment");
                // One segment of length 100 covers the whole track, so progress is measured out of
                // 100.
                Object seg = segClass.getConstructor(int.class).newInstance(100);
                segClass.getMethod("setColor", int.class).invoke(seg, 0xFF4FC3F7);
                psClass.getMethod("addProgressSegment", segClass).invoke(ps, seg);
            } catch (Throwable ignored) {}

            // Guards the cast, so an object that is not a Notification.Style is never passed to
            // setStyle and counts as failure.
            if (ps instanceof Notification.Style) {
                b.setStyle((Notification.Style) ps);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // =================================================================================================
    // 叫車訂單
    // =================================================================================================
    public static void postRideHailing(Context context) {
        // Ride-hailing test: a card with a teal primary color, a contact button, and a capsule
        // showing the arrival time.
        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_RIDE, true, true)
                .setContentTitle("京A·88888 · 距您 300m")
                .setContentText("白色新能源 · 預計 2 分鐘到達上車點");

        Bundle extras = new Bundle();
        applyShortCriticalText(b, extras, "2分鐘");

        String smartData = buildStandardCardJson(
                "京A·88888 · 2 分鐘到達",
                "白色新能源 · 距上車點 300m",
                "聯繫司機",
                null,
                "colorInt/FF00BFA5"
        );

        String capsule = buildSymCapsuleJson("2分鐘", null);

        if (smartData != null) {
            extras.putString("oplus.livealert.card", smartData);
        }
        if (capsule != null) {
            extras.putString("oplus.livealert.capsule", capsule);
        }

        b.addExtras(extras);
        notifyNow(context, ID_RIDE, b.build());
    }

    // =================================================================================================
    // 計時器 (倒數)
    // =================================================================================================
    public static void postTimerCountdown(Context context) {
        // The end time is ten minutes from now. Used as the "when" value with a chronometer, it
        // makes the clock count down to that moment.
        long endTime = System.currentTimeMillis() + 10 * 60 * 1000L;
        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_TIMER, true, true)
                .setContentTitle("專注倒數計時器")
                .setContentText("10 分鐘計時進行中")
                .setWhen(endTime)
                .setShowWhen(true)
                .setUsesChronometer(true);

        // Guarded so a platform without countdown support leaves the chronometer counting up
        // instead of failing the post.
        try {
            b.setChronometerCountDown(true);
        } catch (Throwable ignored) {
        }

        Bundle extras = new Bundle();
        // The short text is a fixed string and does not tick, unlike the chronometer.
        applyShortCriticalText(b, extras, "10:00");
        b.addExtras(extras);
        notifyNow(context, ID_TIMER, b.build());
    }

    // =================================================================================================
    // BigTextStyle (長文本卡片)
    // =================================================================================================
    public static void postBigText(Context context) {
        // Standard BigTextStyle with no card or capsule JSON. It checks how the promoted surface
        // renders a multi-line expanded text.
        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_BIG_TEXT, true, true)
                .setContentTitle("航班登機提醒 · MU5101")
                .setContentText("請於 14:20 前前往 T2 航廈 B12 登機口")
                .setStyle(new Notification.BigTextStyle().bigText("預計 14:20 開始登機 · 座位 32A\nT2 航廈 B12 登機口 · 準點起飛"));

        Bundle extras = new Bundle();
        applyShortCriticalText(b, extras, "B12");
        b.addExtras(extras);
        notifyNow(context, ID_BIG_TEXT, b.build());
    }

    // =================================================================================================
    // MetricStyle (跑步指標，著色通知)
    // =================================================================================================
    public static void postMetricColorized(Context context) {
        // Colorized with a fixed ARGB color. The metric style is attempted afterwards, and the
        // title and text still describe the run if it fails.
        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_METRIC, true, true)
                .setContentTitle("戶外跑步 · 3.2 公里")
                .setContentText("配速 5'12\" · 心率 148 bpm · 已用時 16:40")
                .setColorized(true)
                .setColor(0xFF1565C0);

        // Applied after the colors are set. When it fails, the builder keeps its default style.
        tryApplyMetricStyle(b);

        Bundle extras = new Bundle();
        applyShortCriticalText(b, extras, "3.2km");
        b.addExtras(extras);
        notifyNow(context, ID_METRIC, b.build());
    }

    /**
     * Builds a MetricStyle holding one metric by reflection. If any class, constructor or method
     * is missing, nothing is set.
     */
    private static void tryApplyMetricStyle(Notification.Builder b) {
        try {
            Class<?> msClass = Class.forName("android.app.Notification$MetricStyle");
            Class<?> metricClass = Class.forName("android.app.Notification$Metric");
            Class<?> fixedFloatClass = Class.forName("android.app.Notification$Metric$FixedFloat");

            // The value 3.2f matches the 3.2 km in the content title.
            Object value = fixedFloatClass.getConstructor(float.class).newInstance(3.2f);
            // The Metric constructor is looked up by its MetricValue parameter type, so FixedFloat
            // must be a subtype of MetricValue for newInstance to accept it.
            Object metric = metricClass
                    .getConstructor(Class.forName("android.app.Notification$Metric$MetricValue"), CharSequence.class)
                    .newInstance(value, "km · 配速 5'12\"");

            Object ms = msClass.getConstructor().newInstance();
            msClass.getMethod("addMetric", metricClass).invoke(ms, metric);

            // As in tryApplyProgressStyle, the cast only happens when the object really is a
            // Notification.Style.
            if (ms instanceof Notification.Style) {
                b.setStyle((Notification.Style) ms);
            }
        } catch (Throwable ignored) {
        }
    }

    // =================================================================================================
    // CustomStyle (自訂 RemoteViews)
    // =================================================================================================
    public static void postCustomRemoteViews(Context context) {
        // The layout is inflated from this app's package. Only the content view is replaced, while
        // the title and text remain for surfaces that ignore custom views.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notif_debug_custom);
        Notification.Builder b = baseBuilder(context, CH_LIVE_ALERT, ID_CUSTOM, true, true)
                .setContentTitle("CustomStyle 流體雲測試")
                .setContentText("RemoteViews 自訂版面測試")
                .setCustomContentView(rv);

        Bundle extras = new Bundle();
        // The short critical text is the only live-alert data sent here. No card or capsule JSON
        // is attached.
        applyShortCriticalText(b, extras, "自訂");
        b.addExtras(extras);
        notifyNow(context, ID_CUSTOM, b.build());
    }

    // =================================================================================================
    // 一般鎖屏通知 (對照版)
    // =================================================================================================
    public static void postNormalNotification(Context context) {
        // isLiveAlert false means no promoted request, no ic_dbg or act_dbg extras and the MESSAGE
        // category. ongoing false lets the user swipe it away.
        Notification.Builder b = baseBuilder(context, CH_NORMAL, ID_NORMAL, false, false)
                .setContentTitle("一般鎖屏通知（非流體雲）")
                .setContentText("用於對照全屏 AOD 一般通知毛玻璃透明與標準排版")
                .setColor(0);

        // setColor(0) above is the value of Notification.COLOR_DEFAULT, so the system's default
        // accent is used.
        notifyNow(context, ID_NORMAL, b.build());
    }

    // =================================================================================================
    // 批次調試分發
    // =================================================================================================
    public static void postAllFluidClouds(Context context) {
        // postPickupBrand and postMetricColorized are left out, so a batch never changes the brand
        // counter, while postDeliveryProgress advances its counter by one step each time.
        postPickupDark(context);
        postPickupWhite(context);
        postDeliveryProgress(context);
        postRideHailing(context);
        postTimerCountdown(context);
        postBigText(context);
        postCustomRemoteViews(context);
        postNormalNotification(context);
    }

    /**
     * Cancels every test notification by ID. A null context or missing service does nothing.
     */
    public static void clearAll(Context context) {
        if (context == null) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Any new ID constant must also be added here, or clearAll will leave that test
        // notification on screen.
        int[] ids = {
                ID_PICKUP_DARK,
                ID_PICKUP_WHITE,
                ID_PICKUP_BRAND,
                ID_PROGRESS,
                ID_RIDE,
                ID_TIMER,
                ID_BIG_TEXT,
                ID_METRIC,
                ID_CUSTOM,
                ID_NORMAL
        };
        // Each cancel is guarded on its own, so one failure does not stop the rest. Cancelling an
        // ID that is not showing has no effect.
        for (int id : ids) {
            try {
                nm.cancel(id);
            } catch (Throwable ignored) {}
        }
    }
}
