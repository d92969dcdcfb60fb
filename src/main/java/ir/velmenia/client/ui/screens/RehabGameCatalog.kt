/*
 * Lists the rehab arcade games and turns any one of them into the JSON session spec that goes with
 * a game session. Each ArcadeGameSpec in allGames carries Persian display text, an icon, a theme
 * color, a duration, a display mode and the web asset path to load. buildSessionSpecJson reads
 * only an entry's modality and metricKind strings. It maps them to a VisionSpecDto with one
 * primary metric and one compensation guard, then encodes that with the caller's Json instance.
 * The object keeps no mutable state, so calls can come in any order.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BubbleChart
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.FaceRetouchingNatural
import androidx.compose.material.icons.rounded.Flight
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Landscape
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.PrecisionManufacturing
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Surfing
import androidx.compose.material.icons.rounded.TrackChanges
import androidx.compose.material.icons.rounded.Waves

import ir.velmenia.client.data.remote.dto.VisionCompensationGuardDto
import ir.velmenia.client.data.remote.dto.VisionPrimaryMetricDto
import ir.velmenia.client.data.remote.dto.VisionSpecDto

import kotlinx.serialization.json.Json

/**
 * Persian arcade catalog: MIT HTML5 source titles plus AR and sensor variants.
 */
object RehabGameCatalog {

    /**
     * Each entry is built by hand, so its fields must agree with each other. The id query
     * parameter in assetPath repeats the entry's id, and target repeats durationSec: for example,
     * touch_2048_neon has durationSec 300 and target=300. Entries with AR_OVERLAY pass ar=1, and
     * the games/play.html SENSOR_FULLSCREEN entries pass ar=0. Category follows modality: pose and
     * hand give BODY_HAND, face and audio_dsp give FACE_SPEECH, and imu and touch give
     * BALANCE_TOUCH. If you edit durationSec, also edit target. The modality and metricKind
     * strings must exactly match the literals tested in buildSessionSpecJson.
     */
    val allGames: List<ArcadeGameSpec> = listOf(
        ArcadeGameSpec(
            id = "pose_ar_star_fruits",
            titleFa = "شمشیر نینجای میوه و ستاره",
            descriptionFa = "دونات‌ها و ستاره‌های معلق را با حرکت سریع مچ و انگشت توی هوا بِبُر",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "pose_hand_alternating",
            metricKind = "joint_angle_3d",
            interactionLabelFa = "۷۵ نقطه AR",
            sourceFa = "Phaser 3 • AR روی دوربین",
            mechanicFa = "بریدن میوه‌ها و ساخت کمبو ×۵ روی تصویر زنده",
            themeColor = 0xFF38BDF8L,
            icon = Icons.Rounded.AutoAwesome,
            durationSec = 260,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=pose_ar_star_fruits&ar=1&target=260",
        ),
        ArcadeGameSpec(
            id = "pose_space_shooter",
            titleFa = "جنگنده کهکشانی",
            descriptionFa = "با جابه‌جایی شانه‌ها سفینه را هدایت کن و با بالا بردن دست لیزر رگباری بزن",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "pose_hand_alternating",
            metricKind = "joint_angle_3d",
            interactionLabelFa = "۷۵ نقطه AR",
            sourceFa = "Phaser 3 Space • AR",
            mechanicFa = "انفجار ناوگان فضایی و شهاب‌سنگ‌ها روی دوربین زنده",
            themeColor = 0xFF6366F1L,
            icon = Icons.Rounded.RocketLaunch,
            durationSec = 300,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=pose_space_shooter&ar=1&target=300",
        ),
        ArcadeGameSpec(
            id = "pose_3d_cyber_runner",
            titleFa = "دونده سه‌بعدی تونل سایبری",
            descriptionFa = "تمایل تنه به چپ و راست تغییر لاین می‌دهد و بالا بردن دست‌ها مکعب را می‌پراند",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "pose",
            metricKind = "joint_angle_3d",
            interactionLabelFa = "۳۳ نقطه ۳بعدی AR",
            sourceFa = "Three.js 3D • AR",
            mechanicFa = "شکار کریستال‌های طلایی ۳بعدی در تونل نئونی روی دوربین",
            themeColor = 0xFF06B6D4L,
            icon = Icons.Rounded.SportsEsports,
            durationSec = 260,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=pose_3d_cyber_runner&ar=1&target=260",
        ),
        ArcadeGameSpec(
            id = "pose_ar_goalie_shield",
            titleFa = "دروازه‌بان سپر نوری",
            descriptionFa = "مچ‌های دست چپ و راست سپر انرژی هستند؛ توپ‌های سریع را قبل از گل شدن دفع کن",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "pose_hand_alternating",
            metricKind = "joint_angle_3d",
            interactionLabelFa = "۷۵ نقطه AR",
            sourceFa = "Phaser 3 Physics • AR",
            mechanicFa = "مهار توپ‌های انرژی روی دوربین زنده",
            themeColor = 0xFF22C55EL,
            icon = Icons.Rounded.Shield,
            durationSec = 240,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=pose_ar_goalie_shield&ar=1&target=240",
        ),
        ArcadeGameSpec(
            id = "pose_sky_glider",
            titleFa = "هواپیمای آسمان ابرها",
            descriptionFa = "بالا و پایین آوردن دو دست مثل بال هواپیما ارتفاع پرواز را کنترل می‌کند",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "pose",
            metricKind = "joint_angle_3d",
            interactionLabelFa = "۳۳ نقطه AR",
            sourceFa = "Phaser 3 Parallax • AR",
            mechanicFa = "شکار ستاره‌های طلایی روی دوربین زنده",
            themeColor = 0xFFEF4444L,
            icon = Icons.Rounded.Flight,
            durationSec = 240,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=pose_sky_glider&ar=1&target=240",
        ),
        ArcadeGameSpec(
            id = "pose_breakout_body",
            titleFa = "آجرشکن تمام‌بدن (BrickIt MIT)",
            descriptionFa = "وزن‌اندازی و حرکت شانه به چپ و راست راکت آجرشکن کلاسیک را حرکت می‌دهد",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "pose",
            metricKind = "joint_angle_3d",
            interactionLabelFa = "MIT BrickIt AR",
            sourceFa = "MIT HTML5 • AR",
            mechanicFa = "شکستن دیوار آجرها با کنترل تنه روی دوربین",
            themeColor = 0xFFF59E0BL,
            icon = Icons.Rounded.GridView,
            durationSec = 240,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "mit/html5/brickit/index.html?id=pose_breakout_body&ar=1&target=240",
        ),
        ArcadeGameSpec(
            id = "hand_ar_bubble_pop",
            titleFa = "شکار حباب‌های کریستالی",
            descriptionFa = "شست و اشاره را روی حباب‌ها و ماهی‌های شناور به هم بچسبان (Pinch) تا بترکند",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "hand",
            metricKind = "normalized_distance",
            interactionLabelFa = "۴۲ نقطه دو دست AR",
            sourceFa = "Phaser 3 • AR روی دوربین",
            mechanicFa = "پینچ دقیق دو دستی روی اهداف متحرک",
            themeColor = 0xFFA855F7L,
            icon = Icons.Rounded.BubbleChart,
            durationSec = 240,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=hand_ar_bubble_pop&ar=1&target=240",
        ),
        ArcadeGameSpec(
            id = "hand_pinch_slingshot",
            titleFa = "منجنیق پرندگان خشمگین",
            descriptionFa = "با پینچ انگشتان منجنیق را بکش، نشانه بگیر و با باز کردن انگشت شلیک کن",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "hand",
            metricKind = "normalized_distance",
            interactionLabelFa = "۴۲ نقطه AR",
            sourceFa = "Phaser 3 Physics • AR",
            mechanicFa = "ویران کردن برج‌های چوبی با پینچ انگشت روی دوربین",
            themeColor = 0xFFFB7185L,
            icon = Icons.Rounded.TrackChanges,
            durationSec = 270,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=hand_pinch_slingshot&ar=1&target=270",
        ),
        ArcadeGameSpec(
            id = "hand_ar_piano_lights",
            titleFa = "پیانوی لیزری هوا",
            descriptionFa = "نوک انگشت‌های اشاره دو دست نت‌های نوری رنگی را توی هوا لمس و نواخته می‌کنند",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "hand",
            metricKind = "normalized_distance",
            interactionLabelFa = "۴۲ نقطه AR صوتی",
            sourceFa = "Phaser 3 + Synth • AR",
            mechanicFa = "نواختن هارمونی موسیقی با هماهنگی دو دست",
            themeColor = 0xFF34D399L,
            icon = Icons.Rounded.MusicNote,
            durationSec = 260,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=hand_ar_piano_lights&ar=1&target=260",
        ),
        ArcadeGameSpec(
            id = "hand_snake_charmer",
            titleFa = "مار نئونی با اشاره انگشت (SnakeIt MIT)",
            descriptionFa = "جهت اشاره نوک انگشت مسیر حرکت مار کلاسیک را هدایت می‌کند",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "hand",
            metricKind = "normalized_distance",
            interactionLabelFa = "MIT SnakeIt AR",
            sourceFa = "MIT HTML5 • AR",
            mechanicFa = "شکار دانه‌های نئونی با اشاره دست روی دوربین",
            themeColor = 0xFF10B981L,
            icon = Icons.Rounded.PanTool,
            durationSec = 220,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "mit/html5/snakeit/index.html?id=hand_snake_charmer&ar=1&target=220",
        ),
        ArcadeGameSpec(
            id = "hand_claw_crane",
            titleFa = "چنگک گنج‌یاب مغناطیسی",
            descriptionFa = "با دست جرثقیل را جابه‌جا کن و با پینچ انگشتان چنگک را روی مدال‌ها بینداز",
            category = ArcadeGameCategory.BODY_HAND,
            modality = "hand",
            metricKind = "normalized_distance",
            interactionLabelFa = "۴۲ نقطه AR",
            sourceFa = "Phaser 3 • AR",
            mechanicFa = "صید ۶ گنج و مدال طلایی روی دوربین زنده",
            themeColor = 0xFFEAB308L,
            icon = Icons.Rounded.PrecisionManufacturing,
            durationSec = 245,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=hand_claw_crane&ar=1&target=245",
        ),
        ArcadeGameSpec(
            id = "face_ar_whale_feast",
            titleFa = "نهنگ گرسنه و آکواریوم ۴۷۸ نقطه",
            descriptionFa = "باز کردن دهان = خوردن ماهی • غنچه/پُف = شلیک حباب • لبخند = آهنربای طلایی",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "face",
            metricKind = "oral_jaw_open",
            interactionLabelFa = "۴۷۸ نقطه چهره AR",
            sourceFa = "Phaser 3 • AR روی دوربین",
            mechanicFa = "تغذیه نهنگ روی ۴۷۸ نقطه صورت زنده",
            themeColor = 0xFF06B6D4L,
            icon = Icons.Rounded.FaceRetouchingNatural,
            durationSec = 260,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=face_ar_whale_feast&ar=1&target=260",
        ),
        ArcadeGameSpec(
            id = "face_ar_dragon_fire",
            titleFa = "اژدهای آتشین و شهاب‌سنگ",
            descriptionFa = "باز کردن دهان یا بالا بردن ابرو گلوله آتش از دهانت به شهاب‌سنگ‌ها شلیک می‌کند",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "face",
            metricKind = "oral_jaw_open",
            interactionLabelFa = "۴۷۸ نقطه چهره AR",
            sourceFa = "Phaser 3 • AR روی دوربین",
            mechanicFa = "دفع ۱۲ شهاب‌سنگ با قدرت عضلات صورت",
            themeColor = 0xFFF97316L,
            icon = Icons.Rounded.LocalFireDepartment,
            durationSec = 240,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=face_ar_dragon_fire&ar=1&target=240",
        ),
        ArcadeGameSpec(
            id = "face_expression_match",
            titleFa = "آینه شکلک‌های جادویی",
            descriptionFa = "کارت‌های چالشی: دهان باز، لبخند، غنچه، پُف گونه و ابرو بالا را پشت سر هم اجرا کن",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "face",
            metricKind = "oral_smile_symmetry",
            interactionLabelFa = "۴۷۸ نقطه چهره AR",
            sourceFa = "Phaser 3 • AR چهره",
            mechanicFa = "اجرای سریع و متقارن حالت‌های صورت روی دوربین",
            themeColor = 0xFFEC4899L,
            icon = Icons.Rounded.FaceRetouchingNatural,
            durationSec = 240,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=face_expression_match&ar=1&target=240",
        ),
        ArcadeGameSpec(
            id = "face_lip_whistle_flappy",
            titleFa = "طوطی ابرسوار با غنچه لب",
            descriptionFa = "غنچه کردن لب‌ها یا باد کردن لپ به طوطی نیروی پرواز می‌دهد",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "face",
            metricKind = "oral_lip_pucker",
            interactionLabelFa = "۴۷۸ نقطه AR",
            sourceFa = "Phaser 3 • AR روی دوربین",
            mechanicFa = "عبور روان بین ستاره‌ها روی چهره زنده",
            themeColor = 0xFF22C55EL,
            icon = Icons.Rounded.Flight,
            durationSec = 220,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=face_lip_whistle_flappy&ar=1&target=220",
        ),
        ArcadeGameSpec(
            id = "face_chin_tuck_turret",
            titleFa = "توپخانه فضایی گردن ۳بعدی",
            descriptionFa = "چرخش ملایم سر نشانه لیزری سه‌بعدی را روی ماهواره‌ها قفل می‌کند",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "face",
            metricKind = "cervical_chin_tuck",
            interactionLabelFa = "Three.js 3D AR",
            sourceFa = "Three.js 3D • AR چهره",
            mechanicFa = "هدف‌گیری دقیق ماهواره‌های ۳بعدی روی دوربین زنده",
            themeColor = 0xFF38BDF8L,
            icon = Icons.Rounded.TrackChanges,
            durationSec = 250,
            displayMode = GameDisplayMode.AR_OVERLAY,
            assetPath = "games/play.html?id=face_chin_tuck_turret&ar=1&target=250",
        ),
        ArcadeGameSpec(
            id = "audio_submarine_abyss",
            titleFa = "زیردریایی در غار مرجانی (SOVTE)",
            descriptionFa = "بازدم صوتی پیوسته (هوم) زیردریایی را لای مرجان‌ها شناور نگه می‌دارد",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "audio_dsp",
            metricKind = "sovte_breath_hold",
            interactionLabelFa = "YIN Pitch + SNR",
            sourceFa = "Phaser 3 Underwater",
            mechanicFa = "شکار ۱۲ مروارید با پایداری جریان هوا",
            themeColor = 0xFF22C55EL,
            icon = Icons.Rounded.GraphicEq,
            durationSec = 240,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=audio_submarine_abyss&ar=0&target=240",
        ),
        ArcadeGameSpec(
            id = "audio_pitch_flappy",
            titleFa = "پرواز زیر و بمی صدا (Pitch Flight)",
            descriptionFa = "تغییر فرکانس صدا (Hz) مستقیماً ارتفاع هواپیما را از قله تا اوج آسمان تنظیم می‌کند",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "audio_dsp",
            metricKind = "sovte_breath_hold",
            interactionLabelFa = "کنترل فرکانس Hz",
            sourceFa = "Phaser 3 Mountain",
            mechanicFa = "تنظیم زیر و بمی صدا روی حلقه‌های ستاره",
            themeColor = 0xFF38BDF8L,
            icon = Icons.Rounded.Waves,
            durationSec = 240,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=audio_pitch_flappy&ar=0&target=240",
        ),
        ArcadeGameSpec(
            id = "audio_dandelion_launch",
            titleFa = "موشک آرام و شروع نرم (Easy Onset)",
            descriptionFa = "آغاز ملایم و بدون ضربه صدا موشک را از حلقه‌ها بالا می‌برد",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "audio_dsp",
            metricKind = "easy_onset_slope",
            interactionLabelFa = "Easy Onset DSP",
            sourceFa = "Phaser 3 Launch",
            mechanicFa = "عبور از ۶ حلقه آسمانی بدون فشار حنجره",
            themeColor = 0xFFF59E0BL,
            icon = Icons.Rounded.Air,
            durationSec = 210,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=audio_dandelion_launch&ar=0&target=210",
        ),
        ArcadeGameSpec(
            id = "audio_fluency_frog",
            titleFa = "قورباغه سنگ‌پرش ریتمیک",
            descriptionFa = "با هر هجای روان و منظم قورباغه روی سنگ بعدی رودخانه می‌پرد",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "audio_dsp",
            metricKind = "fluency_rhythm",
            interactionLabelFa = "ریتم گفتار",
            sourceFa = "Phaser 3 River",
            mechanicFa = "عبور کامل از ۸ سنگ رودخانه با روانی گفتار",
            themeColor = 0xFF10B981L,
            icon = Icons.Rounded.RecordVoiceOver,
            durationSec = 225,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=audio_fluency_frog&ar=0&target=225",
        ),
        ArcadeGameSpec(
            id = "audio_whisper_stealth",
            titleFa = "عملیات پنهان با صدای ملایم",
            descriptionFa = "صدا را داخل محدوده سبز و ملایم نگه دار تا جواهر را برداری و نگهبان بیدار نشود",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "audio_dsp",
            metricKind = "easy_onset_slope",
            interactionLabelFa = "کنترل بلندی صدا",
            sourceFa = "Phaser 3 Stealth",
            mechanicFa = "پر کردن نوار گنج بدون داد زدن ناگهانی",
            themeColor = 0xFFA855F7L,
            icon = Icons.Rounded.GraphicEq,
            durationSec = 210,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=audio_whisper_stealth&ar=0&target=210",
        ),
        ArcadeGameSpec(
            id = "audio_harmonic_choir",
            titleFa = "تیرانداز هارمونیک آواها",
            descriptionFa = "ساختن صدای بم، میانی و زیر سه خط نئونی ستاره‌های هم‌تراز را شکار می‌کند",
            category = ArcadeGameCategory.FACE_SPEECH,
            modality = "audio_dsp",
            metricKind = "sovte_breath_hold",
            interactionLabelFa = "۳ باند فرکانسی",
            sourceFa = "Phaser 3 Synth Lanes",
            mechanicFa = "هماهنگی فرکانس صوتی با ۳ لاین نئونی",
            themeColor = 0xFFEC4899L,
            icon = Icons.Rounded.MusicNote,
            durationSec = 225,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=audio_harmonic_choir&ar=0&target=225",
        ),
        ArcadeGameSpec(
            id = "imu_tilt_maze_3d",
            titleFa = "مارپیچ مرمر سه‌بعدی (Three.js 3D)",
            descriptionFa = "تخته‌بازی سه‌بعدی را با زاویه بدن یا گوشی بچرخان و گوی فلزی را به کریستال برسان",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "imu",
            metricKind = "postural_sway_rms",
            interactionLabelFa = "IMU 3D Physics",
            sourceFa = "Three.js 3D WebGL",
            mechanicFa = "کسب ۱۰ کریستال طلایی در زمین سه‌بعدی",
            themeColor = 0xFF38BDF8L,
            icon = Icons.Rounded.ScreenRotation,
            durationSec = 250,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=imu_tilt_maze_3d&ar=0&target=250",
        ),
        ArcadeGameSpec(
            id = "imu_psycho_rally",
            titleFa = "رالی جاده سرعت (PsycoRally MIT)",
            descriptionFa = "زاویه دادن گوشی فرمان خودروی رالی متن‌باز را در پیچ‌های پیست می‌چرخاند",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "imu",
            metricKind = "postural_sway_rms",
            interactionLabelFa = "MIT PsycoRally",
            sourceFa = "MIT Phaser 2 Rally",
            mechanicFa = "رانندگی در پیچ‌های پیست با کنترل تعادل",
            themeColor = 0xFFEF4444L,
            icon = Icons.Rounded.DirectionsCar,
            durationSec = 240,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "mit/psycorally/index.html?id=imu_psycho_rally&target=240",
        ),
        ArcadeGameSpec(
            id = "imu_mountain_expedition",
            titleFa = "صعود صخره‌نورد قله",
            descriptionFa = "برخاستن و نشستن کنترل‌شده (Sit-to-Stand) کوهنورد را از ۱۰ سکو به قله می‌رساند",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "imu",
            metricKind = "sit_to_stand_accel",
            interactionLabelFa = "شتاب‌سنج عمودی",
            sourceFa = "Phaser 3 Alpine",
            mechanicFa = "فتح ۱۰ سکو بدون فرود ناگهانی",
            themeColor = 0xFFF97316L,
            icon = Icons.Rounded.Landscape,
            durationSec = 240,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=imu_mountain_expedition&ar=0&target=240",
        ),
        ArcadeGameSpec(
            id = "imu_balance_surfer",
            titleFa = "موج‌سوار تعادل اقیانوس",
            descriptionFa = "تنه را ثابت نگه دار تا موج‌سوار روی تاج موج‌های خروشان اقیانوس تعادل بماند",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "imu",
            metricKind = "postural_sway_rms",
            interactionLabelFa = "تعادل ایستا RMS",
            sourceFa = "Phaser 3 Waves",
            mechanicFa = "حفظ تعادل پیوسته روی امواج متحرک",
            themeColor = 0xFF06B6D4L,
            icon = Icons.Rounded.Surfing,
            durationSec = 220,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=imu_balance_surfer&ar=0&target=220",
        ),
        ArcadeGameSpec(
            id = "imu_tunnel_glider_3d",
            titleFa = "سفینه تونل ۳بعدی ژیروسکوپ",
            descriptionFa = "با ژیروسکوپ دو محوره از میان حلقه‌های شش‌ضلعی در عمق فضای سه‌بعدی پرواز کن",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "imu",
            metricKind = "postural_sway_rms",
            interactionLabelFa = "ژیروسکوپ ۳بعدی",
            sourceFa = "Three.js 3D Warp",
            mechanicFa = "عبور پی‌درپی از حلقه‌های نئونی فضایی",
            themeColor = 0xFFEC4899L,
            icon = Icons.Rounded.RocketLaunch,
            durationSec = 240,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=imu_tunnel_glider_3d&ar=0&target=240",
        ),
        ArcadeGameSpec(
            id = "touch_2048_neon",
            titleFa = "پازل ۲۰۴۸ کوانتومی (2048 MIT)",
            descriptionFa = "نسخه اصلی و کلاسیک بازی ۲۰۴۸ با سوایپ لمسی برای تقویت برنامه‌ریزی حرکتی و شناختی",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "touch",
            metricKind = "path_tracing_smoothness",
            interactionLabelFa = "MIT 2048 رسمی",
            sourceFa = "MIT HTML5 Puzzle",
            mechanicFa = "ترکیب خانه‌ها و رسیدن به امتیاز بالا",
            themeColor = 0xFFF59E0BL,
            icon = Icons.Rounded.Apps,
            durationSec = 300,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "mit/2048/index.html?id=touch_2048_neon&target=300",
        ),
        ArcadeGameSpec(
            id = "touch_flood_alchemy",
            titleFa = "رنگ‌پاش کیمیاگر (FloodIt MIT)",
            descriptionFa = "کل صفحه شطرنجی رنگ‌ها را با حداقل حرکت و انتخاب رنگ درست یکدست کن",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "touch",
            metricKind = "path_tracing_smoothness",
            interactionLabelFa = "MIT FloodIt",
            sourceFa = "MIT Color Logic",
            mechanicFa = "یکپارچه‌سازی صفحه رنگی در کمترین لمس",
            themeColor = 0xFFA855F7L,
            icon = Icons.Rounded.Palette,
            durationSec = 200,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "mit/html5/floodit/index.html?id=touch_flood_alchemy&target=200",
        ),
        ArcadeGameSpec(
            id = "touch_neon_bounce",
            titleFa = "تنیس واکنشی (BounceIt MIT)",
            descriptionFa = "دقت دیداری-حرکتی انگشت را با مهار توپ‌های پرشی متعدد به چالش بکش",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "touch",
            metricKind = "path_tracing_smoothness",
            interactionLabelFa = "MIT BounceIt",
            sourceFa = "MIT Reflex Arcade",
            mechanicFa = "کنترل سریع راکت لمسی بدون افت توپ",
            themeColor = 0xFF38BDF8L,
            icon = Icons.Rounded.SportsEsports,
            durationSec = 220,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "mit/html5/bounceit/index.html?id=touch_neon_bounce&target=220",
        ),
        ArcadeGameSpec(
            id = "touch_star_calligraphy",
            titleFa = "خوشنویسی نوری کهکشانی (۶ مرحله)",
            descriptionFa = "ستاره‌های مسیر خط، مدار خورشید، موج، مارپیچ، ستاره پنج‌پر و بی‌نهایت را دنبال کن",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "touch",
            metricKind = "path_tracing_smoothness",
            interactionLabelFa = "۶ شکل پیش‌نوشتاری",
            sourceFa = "Phaser 3 Comet",
            mechanicFa = "ردیابی روان و دقیق ۶ الگوی هندسی پشت سر هم",
            themeColor = 0xFFEAB308L,
            icon = Icons.Rounded.Gesture,
            durationSec = 360,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "games/play.html?id=touch_star_calligraphy&ar=0&target=360",
        ),
        ArcadeGameSpec(
            id = "touch_mines_guardian",
            titleFa = "کاشف ستاره‌های پنهان (SweepIt MIT)",
            descriptionFa = "نسخه متن‌باز مین‌روب هوشمند برای دقت انگشت، تمرکز بصری و حافظه کاری",
            category = ArcadeGameCategory.BALANCE_TOUCH,
            modality = "touch",
            metricKind = "path_tracing_smoothness",
            interactionLabelFa = "MIT SweepIt",
            sourceFa = "MIT Visual Logic",
            mechanicFa = "پاک‌سازی امن صفحه بدون برخورد به تله",
            themeColor = 0xFF10B981L,
            icon = Icons.Rounded.GridView,
            durationSec = 200,
            displayMode = GameDisplayMode.SENSOR_FULLSCREEN,
            assetPath = "mit/html5/sweepit/index.html?id=touch_mines_guardian&target=200",
        ),
    )

    /**
     * Builds the JSON session spec for one catalog entry. It reads only modality and metricKind
     * from game and does no validation; an unknown value falls back to the default branch of each
     * choice. For example, hand_ar_bubble_pop gives modality hand, hold 650, landmarks [4,
     * 8] and the general guard message. imu_mountain_expedition gives modality imu, hold 650,
     * landmarks [0] and the sit-to-stand message.
     */
    fun buildSessionSpecJson(game: ArcadeGameSpec, json: Json): String {
        // The hold time (ms) comes only from modality, not from game.durationSec. Every audio_dsp game
        // gets 1200 and every other game gets 650. So audio_submarine_abyss (durationSec 240) is
        // sent as 1200, and pose_space_shooter (durationSec 300) is sent as 650. Changing a game's
        // durationSec or its target query parameter does not change this value.
        val holdMs = if (game.modality == "audio_dsp") 1200 else 650
        // Only metricKind and landmarks vary per game. side "both", startAngleDeg 18,
        // targetAngleDeg 115, toleranceDeg 14 and direction "increase" are the same for every entry,
        // whatever its metric. landmarks is chosen by modality: hand and face get two indices,
        // pose and pose_hand_alternating share one three-index list, and imu, touch and audio_dsp
        // fall through to [0]. A new or misspelled modality string also lands in the else branch
        // instead of failing.
        val primary = VisionPrimaryMetricDto(
            kind = game.metricKind,
            side = "both",
            landmarks = when (game.modality) {
                "hand" -> listOf(4, 8)
                "pose_hand_alternating" -> listOf(23, 11, 15)
                "face" -> listOf(13, 14)
                "pose" -> listOf(23, 11, 15)
                else -> listOf(0)
            },
            startAngleDeg = 18f,
            targetAngleDeg = 115f,
            toleranceDeg = 14f,
            direction = "increase",
        )
        // These two indices are the same for every modality and are not taken from the
        // landmarks chosen above.
        val guardJoints = listOf(11, 12)
        // The message is picked by the exact metricKind string. easy_onset_slope
        // (audio_dandelion_launch, audio_whisper_stealth) and sit_to_stand_accel
        // (imu_mountain_expedition) get their own texts, and every other metric gets the general
        // one. Renaming either metricKind in allGames silently moves those games to the general
        // message with no error. The rest of the guard (id, kind, landmarks, maxDeviationDeg 18) is
        // the same for every game, including touch and audio ones.
        val guard = VisionCompensationGuardDto(
            id = "arcade_guard",
            kind = "segment_tilt_deg",
            landmarks = guardJoints,
            maxDeviationDeg = 18f,
            cueFa = if (game.metricKind == "easy_onset_slope") {
                "نرم‌تر و بدون ضربه حنجره شروع کن"
            } else if (game.metricKind == "sit_to_stand_accel") {
                "نشستن را آرام و با کنترل انجام بده"
            } else {
                "حرکت را پیوسته و متعادل نگه دار"
            },
        )
        // The arcade envelope is fixed: cameraPosition "arcade", hudDefault "play", one set,
        // restBetweenSetsSec 0 and targetReps 12 for every game. Between calls only modality, hold time and the two
        // nested objects change. compensationGuards always holds exactly the one guard built
        // above.
        val spec = VisionSpecDto(
            modality = game.modality,
            cameraPosition = "arcade",
            hudDefault = "play",
            targetReps = 12,
            targetSets = 1,
            holdMs = holdMs,
            restBetweenSetsSec = 0,
            minConfidence = 0.5f,
            primaryMetric = primary,
            compensationGuards = listOf(guard),
        )
        // The explicit VisionSpecDto serializer and the caller's Json instance decide the output
        // text. Settings on that instance, such as pretty printing or whether default-valued
        // properties are written, change the string without any change here. Nothing here catches
        // an exception thrown while encoding, so it reaches the caller.
        return json.encodeToString(VisionSpecDto.serializer(), spec)
    }
}
