package io.github.melvovio.c17fpoverlap;

public final class R {

    public static final class layout {
        public static final int activity_main = 2131034112;
        public static final int activity_main_living_flow = 2131034113;
        public static final int notif_debug_custom = 2131034115;
        public static final int dialog_color_picker = 2131034114;
    }

    public static final class id {
        public static final int layoutAppRoot = 2130968611;
        public static final int pageLockscreen = 2130968639;
        public static final int rowAlign = 2130968653;
        public static final int tvOffsetVal = 2130968748;
        public static final int sbOffset = 2130968690;
        public static final int swFcEnabled = 2130968699;

        public static final int tvFcOpacityVal = 2130968740;
        public static final int tvFcBlurVal = 2130968723;

        public static final int rowAboutDebugMode = 2130968646;
        public static final int swAboutDebugMode = 2130968692;
        public static final int swAboutMonet = 2130968693;
        public static final int rowAboutRestart = 2130968651;
        public static final int swAlign = 2130968694;
        public static final int ivStatusIcon = 2130968609;
        public static final int tvStatusTitle = 2130968753;
        public static final int tvStatusSubtitle = 2130968752;
        public static final int fcPreview = 2130968598;
        public static final int ivNavLockscreen = 2130968608;
        public static final int tvNavLockscreen = 2130968747;
        public static final int navLockscreen = 2130968636;
        public static final int layoutBottomNavContainer = 2130968613;
        public static final int pageAppearance = 2130968638;
        public static final int vFcTintSwatchDot = 2130968765;
        public static final int dividerFcTintPicker = 2130968594;
        public static final int fcColorPicker = 2130968595;
        public static final int layoutFcTintBadge = 2130968625;
        public static final int swFcCustomColor = 2130968696;
        public static final int layoutFcColorPickerWrap = 2130968615;
        public static final int sbFcOpacity = 2130968687;
        public static final int sbFcBlur = 2130968673;
        public static final int sbFcBottomGlow = 2130968674;
        public static final int layoutFcGlowTintBadge = 2130968617;
        public static final int vFcGlowTintSwatchDot = 2130968763;
        public static final int tvFcCustomGlowColorSummary = 2130968727;
        public static final int dividerFcGlowTintPicker = 2130968592;
        public static final int fcGlowColorPicker = 2130968596;
        public static final int swFcCustomGlowColor = 2130968697;
        public static final int rowFcCustomGlowColor = 2130968657;
        public static final int layoutFcGlowColorPickerWrap = 2130968616;
        public static final int sbFcBottomGlowChroma = 2130968675;
        public static final int tvFcBottomGlowChromaVal = 2130968724;
        public static final int sbFcSingleGlow = 2130968688;
        public static final int tvFcSingleGlowVal = 2130968742;
        public static final int sbFcSingleGlowChroma = 2130968689;
        public static final int tvFcSingleGlowChromaVal = 2130968741;
        public static final int vBottomNavShadow = 2130968762;
        public static final int layoutBottomNav = 2130968612;
        public static final int navAppearance = 2130968635;
        public static final int layoutNavItems = 2130968629;
        public static final int ivNavAppearance = 2130968607;
        public static final int tvNavAppearance = 2130968746;
        public static final int navAbout = 2130968634;
        public static final int ivNavAbout = 2130968606;
        public static final int tvNavAbout = 2130968745;
        public static final int vNavSlidingPill = 2130968767;
        public static final int layoutFcTintCard = 2130968626;
        public static final int sbFcImmersiveOpacity = 2130968676;
        public static final int sbFcNonMediaFollowMaskOpacity = 2130968685;
        public static final int ivFcTintChevron = 2130968605;
        public static final int tvFcBottomGlowVal = 2130968725;
        public static final int layoutFcMaskTintBadge = 2130968619;
        public static final int tvFcMaskBrightnessVal = 2130968731;
        public static final int sbFcMaskChroma = 2130968679;
        public static final int tvFcMaskChromaVal = 2130968732;
        public static final int dividerFcMaskTintPicker = 2130968593;
        public static final int fcMaskColorPicker = 2130968597;
        public static final int swFcCustomMaskColor = 2130968698;
        public static final int rowFcCustomMaskColor = 2130968658;
        public static final int layoutFcMaskColorPickerWrap = 2130968618;
        public static final int tvFcMaskStrengthVal = 2130968737;
        public static final int sbFcMaskBrightness = 2130968678;
        public static final int tvFcMaskGradStrengthVal = 2130968736;
        public static final int sbFcMaskGradStart = 2130968682;
        public static final int tvFcMaskGradStartVal = 2130968735;
        public static final int sbFcMaskGradMid = 2130968681;
        public static final int tvFcMaskGradMidVal = 2130968734;
        public static final int sbFcMaskGradEnd = 2130968680;
        public static final int tvFcMaskGradEndVal = 2130968733;
        public static final int layoutFcMaskToneSub = 2130968620;
        public static final int swFcRemoveIslandMask = 2130968703;
        public static final int swFcRemoveShadeMask = 2130968704;
        public static final int tvFcNonMediaFollowMaskOpacityVal = 2130968738;
        public static final int swFcNonMediaMaskEnabled = 2130968702;
        public static final int layoutFcSubpageContent = 2130968623;
        public static final int sbFcIslandOpacity = 2130968677;

        public static final int tvFcNonMediaMaskOpacityVal = 2130968739;
        public static final int btnPickerCancel = 2130968578;
        public static final int btnPickerApply = 2130968577;
        public static final int sbFcMaskStrength = 2130968684;
        public static final int rowFcEnabled = 2130968659;
        public static final int rowFcCustomColor = 2130968656;
        public static final int swHideFpOnCapsule = 2130968705;
        public static final int swImmersiveFp = 2130968706;
        public static final int tvSummaryHighlight = 2130968756;
        public static final int tvSummaryMasks = 2130968757;
        public static final int tvSummaryOpacityBlur = 2130968758;
        public static final int tvDeviceModel = 2130968722;
        public static final int tvSysVersion = 2130968759;
        public static final int btnPlus = 2130968579;
        public static final int btnMinus = 2130968576;
        public static final int layoutCapsuleSub = 2130968614;
        public static final int tvAboutBuildSub = 2130968708;
        public static final int tvAboutStatusTitle = 2130968716;
        public static final int tvAboutStatusSubtitle = 2130968715;
        public static final int tvAboutStatusBadge = 2130968714;
        public static final int tvDebugCustomTitle = 2130968721;
        public static final int tvDebugCustomSub = 2130968720;
        public static final int tvDebugCustomBadge = 2130968719;
        public static final int btnZero = 2130968586;
        public static final int tvAboutChannel = 2130968709;

        public static final int rowAodNotifTranslucent = 2130968654;
        public static final int rowHideFpOnCapsule = 2130968668;
        public static final int rowImmersiveFp = 2130968669;
        public static final int rowFcMaskFollowMedia = 2130968660;
        public static final int rowFcMatchCard = 2130968661;
        public static final int rowFcNonMediaMaskToggle = 2130968665;
        public static final int rowFcRemoveIslandMask = 2130968666;

        public static final int rowFcMenuOpacityBlur = 2130968664;
        public static final int rowFcMenuHighlight = 2130968662;
        public static final int rowFcMenuMasks = 2130968663;

        public static final int rowAboutDarkMode = 2130968645;
        public static final int tvAboutDarkModeVal = 2130968710;
        public static final int layoutFcSubpageRoot = 2130968624;

        public static final int cardLockStatus = 2130968589;

        public static final int tvAboutUiStyleVal = 2130968717;
        public static final int btnRestartUiFc = 2130968582;
        public static final int btnRestartUiLock = 2130968583;

        public static final int layoutSubpageToolbar = 2130968633;
        public static final int layoutSubpageHeader = 2130968632;
        public static final int layoutFcSubpageContainer = 2130968622;
        public static final int btnTopQuickAppearance = 2130968585;
        public static final int vTopHeaderBlur = 2130968770;

        public static final int btnResetFc = 2130968580;
        public static final int btnResetLock = 2130968581;
        public static final int btnSubpageBack = 2130968584;
        public static final int cardAboutDynamicHero = 2130968587;
        public static final int cardAboutModuleStatus = 2130968588;
        public static final int dividerAboutDebugTester = 2130968590;
        public static final int dividerAboutMonet = 2130968591;
        public static final int fcSubpagePreview = 2130968599;
        public static final int hsvColorPicker = 2130968600;
        public static final int ivAboutHeroLogo = 2130968601;
        public static final int ivAboutStatusIcon = 2130968602;
        public static final int ivFcGlowTintChevron = 2130968603;
        public static final int ivFcMaskTintChevron = 2130968604;
        public static final int layoutAboutHeroLogo = 2130968610;
        public static final int layoutFcSub = 2130968621;
        public static final int layoutHeader = 2130968627;
        public static final int layoutHeaderTitleBox = 2130968628;
        public static final int layoutPageContainer = 2130968630;
        public static final int layoutRootBlur = 2130968631;
        public static final int pageAbout = 2130968637;
        public static final int panelFcMenuHighlight = 2130968640;
        public static final int panelFcMenuMasks = 2130968641;
        public static final int panelFcMenuOpacityBlur = 2130968642;
        public static final int rowAboutChangelog = 2130968643;
        public static final int rowAboutCheckUpdate = 2130968644;
        public static final int rowAboutDebugTester = 2130968647;
        public static final int rowAboutLanguage = 2130968648;
        public static final int rowAboutMonet = 2130968649;
        public static final int rowAboutResetAll = 2130968650;
        public static final int rowAboutUiStyle = 2130968652;
        public static final int rowFcAuthor = 2130968655;
        public static final int rowFcRemoveShadeMask = 2130968667;
        public static final int rowLockNotifGlowFollowMedia = 2130968670;
        public static final int rowModAuthor = 2130968671;
        public static final int rowOrigAuthor = 2130968672;
        public static final int sbFcMaskGradStrength = 2130968683;
        public static final int sbFcNonMediaMaskOpacity = 2130968686;
        public static final int scrollFcSubpage = 2130968691;
        public static final int swAodNotifTranslucent = 2130968695;
        public static final int swFcMaskFollowMedia = 2130968700;
        public static final int swFcMatchCard = 2130968701;
        public static final int swLockNotifGlowFollowMedia = 2130968707;
        public static final int tvAboutHeroUpdateStatus = 2130968711;
        public static final int tvAboutHeroVer = 2130968712;
        public static final int tvAboutLanguageVal = 2130968713;
        public static final int tvAboutUpdateChip = 2130968718;
        public static final int tvFcCustomColorSummary = 2130968726;
        public static final int tvFcCustomMaskColorSummary = 2130968728;
        public static final int tvFcImmersiveOpacityVal = 2130968729;
        public static final int tvFcIslandOpacityVal = 2130968730;
        public static final int tvHeroVersionChip = 2130968743;
        public static final int tvLockStatusBadge = 2130968744;
        public static final int tvPageSubtitle = 2130968749;
        public static final int tvPageTitle = 2130968750;
        public static final int tvPickerTitle = 2130968751;
        public static final int tvSubpageSubtitle = 2130968754;
        public static final int tvSubpageTitle = 2130968755;
        public static final int vAboutDynamicBg = 2130968760;
        public static final int vAboutStatusEmblem = 2130968761;
        public static final int vFcMaskTintSwatchDot = 2130968764;
        public static final int vLockStatusEmblem = 2130968766;
        public static final int vSubpageHeaderBlur = 2130968768;
        public static final int vSubpageScrim = 2130968769;
    }

    public static final class color {
        // ── coui_* palette (mirrors {@code @color/coui_*}) ──
        public static final int coui_accent            = 2130837504;
        public static final int coui_accent_pressed    = 2130837505;
        public static final int coui_accent_tonal      = 2130837506;
        public static final int coui_badge_bg          = 2130837507;
        public static final int coui_badge_fg          = 2130837508;
        public static final int coui_bg                = 2130837509;
        public static final int coui_btn_secondary_bg  = 2130837510;
        public static final int coui_btn_secondary_pressed = 2130837511;
        public static final int coui_card              = 2130837512;
        public static final int coui_divider           = 2130837513;
        public static final int coui_nav_bg            = 2130837514;
        public static final int coui_nav_border        = 2130837515;
        public static final int coui_nav_scrim_end     = 2130837516;
        public static final int coui_nav_scrim_mid     = 2130837517;
        public static final int coui_nav_shadow_ambient = 2130837518;
        public static final int coui_nav_shadow_spot   = 2130837519;
        public static final int coui_ripple            = 2130837520;
        public static final int coui_seekbar_track     = 2130837521;
        public static final int coui_status_ok_bg      = 2130837522;
        public static final int coui_status_ok_fg      = 2130837523;
        public static final int coui_status_warn_bg    = 2130837524;
        public static final int coui_status_warn_fg    = 2130837525;
        public static final int coui_subcard           = 2130837526;
        public static final int coui_switch_off        = 2130837527;
        public static final int coui_text_primary      = 2130837528;
        public static final int coui_text_secondary    = 2130837529;
        public static final int coui_text_tertiary     = 2130837530;
        public static final int coui_thumb_stroke      = 2130837531;
        // ── lf_* palette (mirrors {@code @color/lf_*}) ──
        public static final int lf_bg          = 2130837537;
        public static final int lf_card        = 2130837538;
        public static final int lf_card_stroke = 2130837539;
        public static final int lf_press_bg    = 2130837545;
        public static final int lf_divider     = 2130837542;
        public static final int lf_subcard     = 2130837549;
        public static final int lf_anc_pill    = 2130837532;
        public static final int lf_anc_track   = 2130837533;
        public static final int lf_bat_good    = 2130837534;
        public static final int lf_bat_low     = 2130837535;
        public static final int lf_bat_mid     = 2130837536;
        public static final int lf_chevron     = 2130837540;
        public static final int lf_destructive = 2130837541;
        public static final int lf_nav_active  = 2130837543;
        public static final int lf_nav_inactive = 2130837544;
        public static final int lf_scrim_end   = 2130837546;
        public static final int lf_scrim_mid   = 2130837547;
        public static final int lf_scrim_start = 2130837548;
        public static final int lf_text_primary = 2130837550;
        public static final int lf_text_secondary = 2130837551;
    }

    public static final class drawable {
        public static final int ic_row_tune = 2130903107;
        public static final int ic_row_glass = 2130903101;
        public static final int ic_row_fade = 2130903100;
        public static final int ic_row_cloud = 2130903098;
        public static final int ic_lf_open_panel = 2130903089;
        public static final int ic_lf_cat_masks = 2130903079;
        public static final int bg_coui_swatch = 2130903057;
        public static final int ic_lf_quick_action = 2130903091;
        public static final int ic_row_palette = 2130903104;
        public static final int bg_coui_card = 2130903045;
        public static final int coui_switch_thumb = 2130903069;
        public static final int bg_coui_btn_primary = 2130903043;
        public static final int bg_coui_btn_secondary = 2130903044;
        public static final int ic_lf_cat_opacity = 2130903080;
        public static final int ic_lf_cat_highlight = 2130903078;
        public static final int ic_row_capsule = 2130903097;
        public static final int ic_status_warn = 2130903110;
        public static final int ic_lf_popup_indicator = 2130903090;
        public static final int bg_coui_chip = 2130903046;
        public static final int bg_coui_free_notice = 2130903048;
        public static final int ic_row_restart = 2130903106;
        public static final int ic_row_reset = 2130903105;
        public static final int bg_lf_bottom_scrim = 2130903059;
        public static final int bg_lf_list_item_press = 2130903064;
        public static final int ic_row_music = 2130903103;
        public static final int bg_coui_api_badge = 2130903040;
        public static final int ic_notif_cloud_debug = 2130903095;
        public static final int bg_coui_floating_nav = 2130903047;
        public static final int ic_row_update = 2130903108;
        public static final int ic_nav_about = 2130903092;
        public static final int ic_lf_coloros_logo = 2130903082;
        public static final int ic_lf_chevron_right = 2130903081;
        public static final int ic_status_active = 2130903109;
        public static final int bg_coui_inner_group = 2130903049;
        public static final int bg_coui_item_ripple = 2130903050;
        public static final int coui_switch_track = 2130903070;
        public static final int ic_lf_nav_lockscreen_filled = 2130903087;
        public static final int ic_lf_nav_about_outline = 2130903084;
        public static final int ic_lf_nav_appearance_outline = 2130903086;
        public static final int ic_lf_nav_lockscreen_outline = 2130903088;
        public static final int ic_lf_nav_about_filled = 2130903083;
        public static final int ic_lf_nav_appearance_filled = 2130903085;
        public static final int ic_nav_appearance = 2130903093;
        public static final int bg_coui_nav_pill = 2130903052;
        public static final int bg_coui_row_ripple = 2130903053;
        public static final int ic_row_author = 2130903096;
        public static final int bg_coui_nav_bottom_shadow = 2130903051;
        public static final int bg_lf_about_hero_card = 2130903058;
        public static final int ic_chip_edit = 2130903071;
        public static final int bg_lf_icon_badge = 2130903063;
        public static final int bg_lf_subcard = 2130903066;
        public static final int ic_lf_appearance = 2130903077;
        public static final int bg_coui_subcard = 2130903056;
        public static final int ic_nav_lockscreen = 2130903094;
        public static final int bg_lf_btn_secondary = 2130903060;
        public static final int bg_lf_card = 2130903061;
        public static final int bg_lf_hero_card = 2130903062;
        public static final int ic_row_dark_mode = 2130903099;
        public static final int bg_coui_status_warn = 2130903055;
        public static final int bg_coui_btn_circle = 2130903042;
        public static final int bg_coui_back_ripple = 2130903041;
        public static final int bg_lf_status_pill = 2130903065;
        public static final int ic_row_language = 2130903102;
        public static final int bg_coui_status_ok = 2130903054;
        public static final int ic_coui_selector = 2130903074;
        public static final int ic_coui_back = 2130903072;
        public static final int coui_seekbar_track = 2130903068;
        public static final int ic_coui_chevron = 2130903073;
        public static final int coui_seekbar_thumb = 2130903067;
        public static final int ic_launcher_background = 2130903075;
        public static final int ic_launcher_foreground = 2130903076;
    }

    public static final class attr {
        public static final int couiAccent            = 2130771968;
        public static final int couiAccentTonal       = 2130771969;
        public static final int couiBadgeBg           = 2130771970;
        public static final int couiBadgeFg           = 2130771971;
        public static final int couiBg                = 2130771972;
        public static final int couiBtnSecondaryBg    = 2130771973;
        public static final int couiCard              = 2130771974;
        public static final int couiDivider           = 2130771975;
        public static final int couiNavBg             = 2130771976;
        public static final int couiNavBorder         = 2130771977;
        public static final int couiNavPill           = 2130771978;
        public static final int couiOnAccent          = 2130771979;
        public static final int couiRipple            = 2130771980;
        public static final int couiSeekbarTrack      = 2130771981;
        public static final int couiSubcard           = 2130771982;
        public static final int couiSwitchOff         = 2130771983;
        public static final int couiTextPrimary       = 2130771984;
        public static final int couiTextSecondary     = 2130771985;
        public static final int couiTextTertiary      = 2130771986;
        public static final int couiThumbStroke       = 2130771987;
    }

    public static final class string {
        public static final int app_name = 2131165222;

        public static final int status_title_inactive = 2131165440;
        public static final int status_sub_inactive = 2131165438;
        public static final int label_color_red = 2131165328;
        public static final int xposed_description = 2131165463;
        public static final int about_fc_ref_summary = 2131165199;
        public static final int chip_version = 2131165277;
        public static final int about_orig_author_summary = 2131165211;
        public static final int lf_software_version_label = 2131165341;

        public static final int lf_software_update_title = 2131165340;
        public static final int channel_private_warn = 2131165270;
        public static final int channel_xsp = 2131165272;
        public static final int channel_root_file = 2131165271;
        public static final int lf_update_notes_title = 2131165342;
        public static final int changelog_v114_title = 2131165269;
        public static final int changelog_v114_body = 2131165268;
        public static final int changelog_v113_title = 2131165267;
        public static final int changelog_v113_body = 2131165266;

        public static final int lf_checking_update_status = 2131165339;

        public static final int lf_btn_recheck_update = 2131165337;
        public static final int changelog_v112_title = 2131165265;
        public static final int changelog_v112_body = 2131165264;
        public static final int btn_close = 2131165226;
        public static final int btn_confirm = 2131165227;
        public static final int changelog_v111_title = 2131165263;
        public static final int changelog_v111_body = 2131165262;
        public static final int group_fc_highlight_single_line = 2131165318;
        public static final int group_fc_highlight_large_media = 2131165317;

        public static final int menu_fc_opacity_blur_title = 2131165346;

        public static final int group_fc_mask_non_media = 2131165321;
        public static final int changelog_v110_title = 2131165261;
        public static final int changelog_v110_body = 2131165260;
        public static final int changelog_v109_title = 2131165259;
        public static final int changelog_v109_body = 2131165258;
        public static final int changelog_v108_title = 2131165257;
        public static final int changelog_v108_body = 2131165256;
        public static final int changelog_v107_title = 2131165255;
        public static final int changelog_v107_body = 2131165254;
        public static final int changelog_v106_title = 2131165253;
        public static final int changelog_v106_body = 2131165252;
        public static final int group_fc_opacity_blur = 2131165323;
        public static final int group_fc_mask_switches = 2131165322;
        public static final int group_fc_mask_gradient = 2131165319;
        public static final int changelog_v105_title = 2131165251;
        public static final int changelog_v105_body = 2131165250;

        public static final int menu_fc_masks_title = 2131165345;
        public static final int group_fc_mask_media = 2131165320;
        public static final int changelog_v104_title = 2131165249;
        public static final int changelog_v104_body = 2131165248;
        public static final int changelog_v103_title = 2131165247;
        public static final int changelog_v103_body = 2131165246;
        public static final int changelog_v102_title = 2131165245;
        public static final int changelog_v102_body = 2131165244;
        public static final int summary_fc_highlight_fmt = 2131165444;
        public static final int status_sub_active = 2131165437;
        public static final int changelog_v101_title = 2131165243;
        public static final int changelog_v101_body = 2131165242;
        public static final int changelog_v100_title = 2131165241;
        public static final int changelog_v100_body = 2131165240;
        public static final int summary_fc_masks_stock = 2131165447;
        public static final int summary_fc_masks_removed_fmt = 2131165446;
        public static final int pref_fc_opacity_hint = 2131165411;
        public static final int summary_fc_opacity_blur_fmt = 2131165448;
        public static final int about_changelog_title = 2131165186;
        public static final int about_changelog_summary = 2131165185;
        public static final int dialog_changelog_title = 2131165301;
        public static final int about_check_update_title = 2131165188;
        public static final int pref_fc_blur_title = 2131165364;
        public static final int about_check_update_summary = 2131165187;
        public static final int about_language_title = 2131165206;
        public static final int about_language_summary = 2131165205;
        public static final int lang_system_fmt = 2131165334;
        public static final int lang_system = 2131165333;
        public static final int lang_zh_tw = 2131165336;
        public static final int lang_zh_cn = 2131165335;
        public static final int lang_en = 2131165332;

        public static final int dialog_update_ahead_msg_fmt = 2131165312;
        public static final int about_dark_mode_title = 2131165192;
        public static final int ui_style_living_flow = 2131165461;
        public static final int about_ui_style_title = 2131165221;
        public static final int ui_style_classic_desc = 2131165460;
        public static final int ui_style_classic = 2131165459;
        public static final int pref_immersive_fp_title = 2131165424;
        public static final int dark_mode_dark = 2131165278;
        public static final int dark_mode_light = 2131165279;
        public static final int dark_mode_system = 2131165280;
        public static final int about_reset_all_title = 2131165214;
        public static final int about_reset_all_summary = 2131165213;
        public static final int dialog_reset_all_msg = 2131165310;
        public static final int chip_update_available_fmt = 2131165274;
        public static final int dialog_reset_all_title = 2131165311;
        public static final int page_subtitle_about = 2131165351;
        public static final int label_color_alpha = 2131165325;
        public static final int label_color_blue = 2131165326;
        public static final int label_stock_mask = 2131165330;
        public static final int about_fc_ref_title = 2131165200;
        public static final int label_stock_tint = 2131165331;

        public static final int about_mod_author_title = 2131165208;
        public static final int page_subtitle_lockscreen = 2131165356;
        public static final int about_env_channel_title = 2131165198;
        public static final int about_debug_tester_title = 2131165196;
        public static final int about_debug_tester_summary = 2131165195;
        public static final int about_sys_ver_title = 2131165219;
        public static final int about_scope_value = 2131165218;
        public static final int about_scope_title = 2131165217;
        public static final int about_mod_author_summary = 2131165207;
        public static final int about_debug_mode_title = 2131165194;
        public static final int label_color_green = 2131165327;
        public static final int about_debug_mode_summary = 2131165193;
        public static final int dialog_debug_hint = 2131165304;
        public static final int toast_debug_perm_needed = 2131165450;
        public static final int dialog_debug_title = 2131165305;
        public static final int section_environment = 2131165431;
        public static final int toast_debug_cleared = 2131165449;


        public static final int section_system_ops = 2131165436;
        public static final int debug_item_timer_title = 2131165300;
        public static final int toast_debug_posted = 2131165451;
        public static final int label_color_value = 2131165329;
        public static final int debug_item_timer_sub = 2131165299;

        public static final int dialog_input_range_fmt = 2131165308;
        public static final int btn_confirm_reset = 2131165228;
        public static final int dialog_hex_input_hint = 2131165307;
        public static final int btn_reset_page = 2131165233;
        public static final int btn_apply_color = 2131165224;
        public static final int dialog_hex_alpha_input_hint = 2131165306;
        public static final int dialog_color_title = 2131165302;
        public static final int pref_offset_hint = 2131165427;
        public static final int btn_cancel = 2131165225;

        public static final int about_orig_author_title = 2131165212;
        public static final int pref_fc_bottom_glow_title = 2131165368;
        public static final int about_monet_summary = 2131165209;
        public static final int about_monet_title = 2131165210;
        public static final int about_restart_ui_summary = 2131165215;
        public static final int about_restart_ui_title = 2131165216;
        public static final int toast_restarted = 2131165455;

        public static final int about_conflict_summary = 2131165189;
        public static final int debug_item_ride_title = 2131165298;
        public static final int about_conflict_title = 2131165190;
        public static final int debug_item_ride_sub = 2131165297;
        public static final int debug_item_pickup_dark_title = 2131165292;
        public static final int about_app_ver_title = 2131165184;

        public static final int about_free_notice = 2131165201;

        public static final int group_fc_opacity_cards = 2131165324;
        public static final int toast_open_link_failed = 2131165453;
        public static final int lf_btn_view_changelog = 2131165338;

        public static final int section_fc_tuning = 2131165432;
        public static final int pref_fc_opacity_title = 2131165412;
        public static final int dialog_update_latest_title = 2131165315;
        public static final int about_hero_desc = 2131165202;
        public static final int chip_update_latest = 2131165276;

        public static final int about_hero_module_subtitle = 2131165203;
        public static final int toast_update_checking = 2131165457;


        public static final int chip_update_checking = 2131165275;
        public static final int nav_about = 2131165348;

        public static final int dialog_update_ver_compare_fmt = 2131165316;

        public static final int toast_restarting = 2131165456;


        public static final int pref_align_summary = 2131165360;


        public static final int dialog_update_available_title_fmt = 2131165313;


        public static final int section_credits = 2131165430;
        public static final int btn_update_open_repo = 2131165236;

        public static final int pref_align_title = 2131165361;
        public static final int nav_appearance = 2131165349;


        public static final int dialog_update_latest_msg_fmt = 2131165314;


        public static final int sub_capsule_fine = 2131165441;
        public static final int sub_fc_blur_opacity = 2131165442;


        public static final int sub_fc_tint = 2131165443;
        public static final int pref_fc_mask_brightness_title = 2131165386;


        public static final int debug_item_progress_title = 2131165296;
        public static final int debug_item_progress_sub = 2131165295;
        public static final int page_title_about = 2131165357;

        public static final int btn_update_download = 2131165235;
        public static final int btn_debug_post_all = 2131165230;

        public static final int section_preview = 2131165435;
        public static final int btn_zero = 2131165237;
        public static final int btn_debug_clear_all = 2131165229;

        public static final int pref_fc_color_title = 2131165370;

        public static final int status_title_active = 2131165439;

        public static final int nav_lockscreen = 2131165350;

        public static final int about_ui_style_summary = 2131165220;
        public static final int menu_fc_highlight_title = 2131165343;

        public static final int page_title_appearance = 2131165358;

        public static final int page_subtitle_appearance = 2131165352;

        public static final int pref_fc_mask_chroma_title = 2131165388;

        public static final int debug_item_pickup_brand_title = 2131165290;
        public static final int debug_item_pickup_brand_sub = 2131165289;

        public static final int menu_fc_tint_title = 2131165347;

        public static final int about_dark_mode_summary = 2131165191;

        public static final int debug_item_pickup_dark_sub = 2131165291;
        public static final int btn_minus = 2131165231;
        public static final int debug_item_custom_title = 2131165284;

        public static final int debug_item_custom_sub = 2131165283;
        public static final int btn_plus = 2131165232;
        public static final int debug_item_bigtext_title = 2131165282;
        public static final int debug_item_bigtext_sub = 2131165281;
        public static final int debug_item_metric_title = 2131165286;
        public static final int debug_item_metric_sub = 2131165285;

        public static final int debug_item_normal_title = 2131165288;


        public static final int debug_item_normal_sub = 2131165287;

        public static final int dialog_dark_mode_title = 2131165303;
        public static final int debug_item_pickup_white_title = 2131165294;

        public static final int about_hero_new_ver_fmt = 2131165204;
        public static final int debug_item_pickup_white_sub = 2131165293;

        public static final int page_subtitle_fc_highlight = 2131165353;


        public static final int page_subtitle_fc_opacity_blur = 2131165355;


        public static final int page_subtitle_fc_masks = 2131165354;


        public static final int menu_fc_masks_summary = 2131165344;

        public static final int about_device_title = 2131165197;
        public static final int badge_api_102 = 2131165223;
        public static final int btn_restart_ui = 2131165234;
        public static final int cd_navigate_back = 2131165238;
        public static final int cd_quick_actions = 2131165239;
        public static final int chip_lsposed = 2131165273;
        public static final int dialog_language_title = 2131165309;
        public static final int page_title_lockscreen = 2131165359;
        public static final int pref_aod_notif_translucent_summary = 2131165362;
        public static final int pref_aod_notif_translucent_title = 2131165363;
        public static final int pref_fc_bottom_glow_chroma_hint = 2131165365;
        public static final int pref_fc_bottom_glow_chroma_title = 2131165366;
        public static final int pref_fc_bottom_glow_hint = 2131165367;
        public static final int pref_fc_color_summary = 2131165369;
        public static final int pref_fc_custom_color_summary = 2131165371;
        public static final int pref_fc_custom_color_tap_expand = 2131165372;
        public static final int pref_fc_custom_glow_color_summary = 2131165373;
        public static final int pref_fc_custom_glow_color_title = 2131165374;
        public static final int pref_fc_custom_mask_color_summary = 2131165375;
        public static final int pref_fc_custom_mask_color_title = 2131165376;
        public static final int pref_fc_enabled_summary = 2131165377;
        public static final int pref_fc_enabled_title = 2131165378;
        public static final int pref_fc_follow_stock_summary = 2131165379;
        public static final int pref_fc_follow_stock_title = 2131165380;
        public static final int pref_fc_immersive_opacity_hint = 2131165381;
        public static final int pref_fc_immersive_opacity_title = 2131165382;
        public static final int pref_fc_island_opacity_hint = 2131165383;
        public static final int pref_fc_island_opacity_title = 2131165384;
        public static final int pref_fc_mask_brightness_hint = 2131165385;
        public static final int pref_fc_mask_chroma_hint = 2131165387;
        public static final int pref_fc_mask_follow_media_summary = 2131165389;
        public static final int pref_fc_mask_follow_media_title = 2131165390;
        public static final int pref_fc_mask_grad_end_hint = 2131165391;
        public static final int pref_fc_mask_grad_end_title = 2131165392;
        public static final int pref_fc_mask_grad_mid_hint = 2131165393;
        public static final int pref_fc_mask_grad_mid_title = 2131165394;
        public static final int pref_fc_mask_grad_start_hint = 2131165395;
        public static final int pref_fc_mask_grad_start_title = 2131165396;
        public static final int pref_fc_mask_grad_strength_hint = 2131165397;
        public static final int pref_fc_mask_grad_strength_title = 2131165398;
        public static final int pref_fc_mask_strength_hint = 2131165399;
        public static final int pref_fc_mask_strength_title = 2131165400;
        public static final int pref_fc_match_card_summary = 2131165401;
        public static final int pref_fc_match_card_title = 2131165402;
        public static final int pref_fc_non_media_follow_mask_opacity_hint = 2131165403;
        public static final int pref_fc_non_media_follow_mask_opacity_title = 2131165404;
        public static final int pref_fc_non_media_mask_color_summary = 2131165405;
        public static final int pref_fc_non_media_mask_color_title = 2131165406;
        public static final int pref_fc_non_media_mask_opacity_hint = 2131165407;
        public static final int pref_fc_non_media_mask_opacity_title = 2131165408;
        public static final int pref_fc_non_media_mask_summary = 2131165409;
        public static final int pref_fc_non_media_mask_title = 2131165410;
        public static final int pref_fc_remove_island_mask_summary = 2131165413;
        public static final int pref_fc_remove_island_mask_title = 2131165414;
        public static final int pref_fc_remove_shade_mask_summary = 2131165415;
        public static final int pref_fc_remove_shade_mask_title = 2131165416;
        public static final int pref_fc_single_glow_chroma_hint = 2131165417;
        public static final int pref_fc_single_glow_chroma_title = 2131165418;
        public static final int pref_fc_single_glow_hint = 2131165419;
        public static final int pref_fc_single_glow_title = 2131165420;
        public static final int pref_hide_fp_summary = 2131165421;
        public static final int pref_hide_fp_title = 2131165422;
        public static final int pref_immersive_fp_summary = 2131165423;
        public static final int pref_lock_notif_glow_follow_media_summary = 2131165425;
        public static final int pref_lock_notif_glow_follow_media_title = 2131165426;
        public static final int pref_offset_title = 2131165428;
        public static final int section_aod_notif = 2131165429;
        public static final int section_fp_capsule = 2131165433;
        public static final int section_music_lockscreen = 2131165434;
        public static final int toast_no_root = 2131165452;
        public static final int toast_reset_done = 2131165454;
        public static final int toast_update_failed = 2131165458;
        public static final int ui_style_living_flow_desc = 2131165462;
    }

    public static final class style {
        public static final int Theme_CouiFpOverlap = 2131230720;
        public static final int Theme_CouiFpOverlap_Dark = 2131230721;
        public static final int Theme_CouiFpOverlap_Light = 2131230722;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131099648;
        public static final int ic_launcher_round = 2131099649;
    }
}
