/*
 * Builds the app's visual theme from a discipline code, a dark-mode flag and a large-text flag,
 * and supplies a bordered card that draws with that theme. paletteFor picks one of six hard-coded
 * ClientPalette instances. RehabClientTheme maps that palette onto Material 3 color roles, sets
 * the system bar icon appearance and scales the font size. It then provides the palette,
 * right-to-left layout and the adjusted density to everything below it. LiquidGlassCard reads the
 * palette back through LocalClientPalette, so it picks up these colors only when placed inside
 * RehabClientTheme.
 */
package ir.velmenia.client.ui.theme

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import ir.velmenia.client.R
import java.util.Locale

/**
 * Each Font is bound to one weight, so a TextStyle with one of these five weights resolves to that
 * file. ClientTypography uses every weight here except SemiBold.
 */
val VazirmatnFontFamily = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
    Font(R.font.vazirmatn_extrabold, FontWeight.ExtraBold),
)

/**
 * Code composed outside RehabClientTheme gets the default value: the light palette from the else
 * branch of paletteFor. Because the local is static, providing a different palette recomposes the
 * whole subtree under the provider instead of tracking individual reads.
 */
val LocalClientPalette = staticCompositionLocalOf { paletteFor("OT", false) }

/**
 * Palette for a discipline code ("PT", "ST", anything else falls back to OT),
 * in its light or dark variant.
 */
fun paletteFor(discipline: String, dark: Boolean): ClientPalette {
    // Locale.ROOT keeps case mapping independent of the device language, so "pt" and "Pt" both
    // match "PT". An empty or unrecognised code falls through to the else branch.
    val d = discipline.uppercase(Locale.ROOT)
    // Each branch passes seventeen colors and a boolean positionally, so they must follow
    // ClientPalette's parameter order. The boolean is true in all three dark palettes and false in
    // all three light ones.
    return if (dark) {
        when (d) {
            "PT" -> ClientPalette(
                Color(0xFF0A0F17), Color(0xFF101724),
                Color(0xFF141D2B), Color(0xFF1B2638), Color(0x298AB4F8),
                Color(0xFFFFFFFF), Color(0xFFA6B9D0),
                Color(0xFF8AB4F8), Color(0xFF6B9AE8), Color(0xFF8AB4F8).copy(alpha = 0.18f),
                Color(0xFF090D16), Color(0xFF0A0F17), Color(0xFF141D2B),
                Color(0x1AFFFFFF), Color(0xFF10B981), Color(0xFFF59E0B),
                Color(0xFFE11D48), true,
            )
            "ST" -> ClientPalette(
                Color(0xFF15110E), Color(0xFF1E1813),
                Color(0xFF221C16), Color(0xFF2B231B), Color(0x24E5B880),
                Color(0xFFFDFBF7), Color(0xFFC4B4A5),
                Color(0xFFE5B880), Color(0xFFC89960), Color(0xFFE5B880).copy(alpha = 0.18f),
                Color(0xFF090D16), Color(0xFF15110E), Color(0xFF261E18),
                Color(0x1AFFFFFF), Color(0xFF10B981), Color(0xFFF59E0B),
                Color(0xFFE11D48), true,
            )
            else -> ClientPalette( // OT
                Color(0xFF0F1411), Color(0xFF151B17),
                Color(0xFF1A221D), Color(0xFF212B25), Color(0x1AFFFFFF),
                Color(0xFFF7FAF6), Color(0xFF92A595),
                Color(0xFFA3BFA4), Color(0xFF8DA78E), Color(0xFFA3BFA4).copy(alpha = 0.18f),
                Color(0xFF090D16), Color(0xFF141E17), Color(0xFF1F3124),
                Color(0x1AFFFFFF), Color(0xFF10B981), Color(0xFFF59E0B),
                Color(0xFFE11D48), true,
            )
        }
    } else when (d) {
        "PT" -> ClientPalette(
            Color(0xFFE8EEF5), Color(0xFFDCE5EF),
            Color(0xFFF7F9FC), Color(0xFFECF1F7), Color(0x17283342),
            Color(0xFF1E293B), Color(0xFF475569),
            Color(0xFF3B6E9C), Color(0xFF829DBB), Color(0xFF3B6E9C).copy(alpha = 0.12f),
            Color.White, Color(0xFF0A0F17), Color(0xFF141D2B),
            Color(0x1FFFFFFF), Color(0xFF10B981), Color(0xFFD97706),
            Color(0xFFE11D48), false,
        )
        "ST" -> ClientPalette(
            Color(0xFFF2EBDD), Color(0xFFE9DECC),
            Color(0xFFFAF8F3), Color(0xFFF1E9DA), Color(0x17292A28),
            Color(0xFF1F201E), Color(0xFF5C5248),
            Color(0xFF9A6F3A), Color(0xFFC8A97E), Color(0xFF9A6F3A).copy(alpha = 0.13f),
            Color.White, Color(0xFF15110E), Color(0xFF261E18),
            Color(0x1CFFFFFF), Color(0xFF10B981), Color(0xFFD97706),
            Color(0xFFE11D48), false,
        )
        else -> ClientPalette( // OT
            Color(0xFFE8F0E8), Color(0xFFDCE8DD),
            Color(0xFFF7FAF6), Color(0xFFEDF4ED), Color(0x1729342D),
            Color(0xFF1E2923), Color(0xFF4A5D50),
            Color(0xFF3D7A5A), Color(0xFF8DA78E), Color(0xFF3D7A5A).copy(alpha = 0.12f),
            Color.White, Color(0xFF141E17), Color(0xFF1F3124),
            Color(0x1FFFFFFF), Color(0xFF10B981), Color(0xFFD97706),
            Color(0xFFE11D48), false,
        )
    }
}

// Sizes are given in sp so the user's font scale (and the large-text option) still applies.
private val ClientTypography = Typography(
    headlineSmall = TextStyle(fontFamily = VazirmatnFontFamily, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontFamily = VazirmatnFontFamily, fontWeight = FontWeight.Bold, fontSize = 15.5.sp, lineHeight = 23.sp),
    bodyLarge = TextStyle(fontFamily = VazirmatnFontFamily, fontWeight = FontWeight.Normal, fontSize = 14.5.sp, lineHeight = 23.sp),
    bodyMedium = TextStyle(fontFamily = VazirmatnFontFamily, fontWeight = FontWeight.Normal, fontSize = 13.5.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontFamily = VazirmatnFontFamily, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontFamily = VazirmatnFontFamily, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 18.sp),
    labelSmall = TextStyle(fontFamily = VazirmatnFontFamily, fontWeight = FontWeight.Bold, fontSize = 11.5.sp, lineHeight = 16.sp),
)

@Composable
fun RehabClientTheme(
    discipline: String,
    darkTheme: Boolean,
    largeText: Boolean,
    content: @Composable () -> Unit,
) {
    val palette = paletteFor(discipline, darkTheme)
    val view = LocalView.current
    // Previews and layout tools run in edit mode without a real Activity window, so the bar
    // changes are skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            // The window can be reached only when the view's context is itself an Activity. Any
            // other context leaves the system bars unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            WindowCompat.getInsetsController(window, view).apply {
                // Status bar icons follow the palette, so a light palette asks for dark icons. The
                // navigation bar setting is false in both modes.
                isAppearanceLightStatusBars = !palette.isDark
                isAppearanceLightNavigationBars = false
            }
        }
    }

    // Map the palette onto the Material 3 roles; all other roles keep their defaults.
    val colors: ColorScheme = if (darkTheme) {
        // Both branches map the same seven roles. The dark or light builder only decides the
        // defaults for the roles that are not passed.
        darkColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            background = palette.background,
            onBackground = palette.textPrimary,
            surface = palette.surface,
            onSurface = palette.textPrimary,
            outline = palette.border,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            background = palette.background,
            onBackground = palette.textPrimary,
            surface = palette.surface,
            onSurface = palette.textPrimary,
            outline = palette.border,
        )
    }

    val baseDensity = LocalDensity.current
    // With largeText the user's scale grows by 18% and is capped at 1.5. A system scale of 1.0
    // gives 1.18, while 1.3 gives 1.534, which is coerced to 1.5. Without largeText the system
    // scale passes through unchanged.
    val fontScale = if (largeText) (baseDensity.fontScale * 1.18f).coerceAtMost(1.50f) else baseDensity.fontScale
    // Only fontScale changes, so dp dimensions keep their size while the sp values in
    // ClientTypography scale.
    val scaledDensity = Density(density = baseDensity.density, fontScale = fontScale)

    // The layout direction is right-to-left whatever the device locale is. These locals wrap
    // MaterialTheme, so content sees the palette, the direction and the scaled density.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalClientPalette provides palette,
        LocalDensity provides scaledDensity,
    ) {
        MaterialTheme(
            colorScheme = colors,
            typography = ClientTypography,
            content = content,
        )
    }
}

/** Rounded surface card with a 1dp border; its content is laid out as a full-width column. */
@Composable
fun LiquidGlassCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 26.dp,
    containerColor: Color = LocalClientPalette.current.surface,
    borderColor: Color = LocalClientPalette.current.border,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The default arguments above are evaluated at the call site from the same local. This read is
    // used only for the elevation choice.
    val palette = LocalClientPalette.current
    val shape = RoundedCornerShape(cornerRadius)
    val cardBorder = BorderStroke(1.dp, borderColor)
    // Slight shadow in dark mode, none in light mode.
    val elevation = if (palette.isDark) 2.dp else 0.dp
    // The Surface uses the rounded shape for both its border and its clipping, so content near the
    // corners is cut to the same radius.
    Surface(
        modifier = modifier,
        shape = shape,
        color = containerColor,
        shadowElevation = elevation,
        border = cardBorder,
    ) {
        // fillMaxWidth makes the column span the card's width, and Alignment.Start is on the right
        // under RehabClientTheme's right-to-left direction.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
