/*
 * Lays out a home screen: a content area over an optional bottom dock, a curved seam drawn between
 * them, and a press-to-shrink modifier used by the dock and a round action button. RehabHomeShell
 * owns the layout; when showDock is true it both draws a Canvas overlay at the bottom of the
 * content Box and appends ExactHomeChassisDock below it, and both are filled with pal.dockBg so
 * the curve blends into the dock. Dock taps go out through onTabChange with a MainTab or through
 * onCenterActionClick. All colours come from LocalClientPalette, so these composables need a
 * composition that provides it.
 */
package ir.velmenia.client.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velmenia.client.ui.MainTab
import ir.velmenia.client.ui.theme.LocalClientPalette

/**
 * Cubic easing with control points (0.23, 1) and (0.32, 1), so it rises steeply at first and
 * flattens toward the end; tactilePress uses it for its 120 ms scale tween.
 */
val emilEaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

/**
 * Stacks the caller's content in a weighted Box above the dock, and overlays a 37 dp curved strip
 * on the bottom of that Box so the content appears to sink into the dock. When showDock is false,
 * neither the overlay nor the dock is composed, and the content Box takes the full height.
 */
@Composable
fun RehabHomeShell(
    currentTab: MainTab,
    showDock: Boolean,
    hasExercises: Boolean,
    onTabChange: (MainTab) -> Unit,
    onCenterActionClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val pal = LocalClientPalette.current
    // The outer background follows showDock: it is the dock colour while the dock is shown and the
    // page background otherwise.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(if (showDock) pal.dockBg else pal.background)
    ) {
        // weight(1f) gives this Box all the height the dock leaves. The background is applied
        // before statusBarsPadding, so the gradient reaches under the status bar while the content
        // is inset below it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(pal.background, pal.backgroundSecondary)
                    )
                )
                .statusBarsPadding()
        ) {
            // Content is composed first, so the overlay below is drawn on top of its last 37 dp.
            content()

            if (showDock) {
                // Only this overlay is forced to left-to-right; the dock Row further down still
                // follows the ambient layout direction.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(37.dp)
                    ) {
                        // Layer 1: bottom gradient fade
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .height(22.dp)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(Color.Transparent, pal.backgroundSecondary)
                                    )
                                )
                        )

                        // Layer 2: cradles, center band and rim in a single Canvas
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // The shape is designed in a 36 × 37 unit box. sx maps 36 units to 36
                            // dp, but never to more than 14% of the width, and sy maps 37 units to
                            // the strip height. At density 1 with w = 360: 36 < 50.4, so sx = 1;
                            // with w = 200 the cap is 28 px, so sx ≈ 0.78. Since h is 37 dp, sy is
                            // about one unit per dp.
                            val w = size.width
                            val h = size.height
                            val sx = (36.dp.toPx().coerceAtMost(w * 0.14f)) / 36f
                            val sy = h / 37f

                            // Left cubic fillet cradle
                            val cradleLeft = androidx.compose.ui.graphics.Path().apply {
                                // The curve runs from the top-left corner down to (36, 36) units,
                                // then the path closes along the bottom. Only the area below the
                                // curve is filled, so content stays visible above it as a rounded
                                // inner corner.
                                moveTo(0f, 0f)
                                cubicTo(0f, 23f * sy, 13f * sx, 36f * sy, 36f * sx, 36f * sy)
                                lineTo(36f * sx, h)
                                lineTo(0f, h)
                                close()
                            }
                            drawPath(cradleLeft, pal.dockBg)

                            // Right cubic fillet cradle
                            val cradleRight = androidx.compose.ui.graphics.Path().apply {
                                // Mirror of the left cradle, measured from the right edge w.
                                moveTo(w, 0f)
                                cubicTo(w, 23f * sy, w - 13f * sx, 36f * sy, w - 36f * sx, 36f * sy)
                                lineTo(w - 36f * sx, h)
                                lineTo(w, h)
                                close()
                            }
                            // The rect that follows fills the gap between the cradles from y = 36
                            // units to the bottom, a band one unit tall. Its width, w − 72 units,
                            // is clamped to zero in case the two cradles would overlap.
                            drawPath(cradleRight, pal.dockBg)

                            // Center band between the two cradles
                            drawRect(
                                color = pal.dockBg,
                                topLeft = Offset(36f * sx, 36f * sy),
                                size = androidx.compose.ui.geometry.Size(
                                    width = (w - 72f * sx).coerceAtLeast(0f),
                                    height = h - 36f * sy
                                )
                            )

                            // Rim stroke along the cradle edges
                            val scoopRim = androidx.compose.ui.graphics.Path().apply {
                                // The rim is a single open path inset 0.375 units from the fill
                                // edge. It goes down the left curve, across the band top and up
                                // the right curve, and is never closed, so no line is drawn across
                                // the top of the strip.
                                moveTo(0.375f * sx, 0f)
                                cubicTo(0.375f * sx, 22.8f * sy, 13.2f * sx, 35.625f * sy, 36f * sx, 35.625f * sy)
                                // Straight segment across the center band
                                lineTo(w - 36f * sx, 35.625f * sy)
                                cubicTo(w - 13.2f * sx, 35.625f * sy, w - 0.375f * sx, 22.8f * sy, w - 0.375f * sx, 0f)
                            }
                            // The stroke width is a fixed 0.85 dp and does not scale with sx or
                            // sy, while the round caps soften the two open ends at the top edges.
                            drawPath(
                                path = scoopRim,
                                color = pal.dockRim,
                                style = Stroke(
                                    width = 0.85f.dp.toPx(),
                                    cap = StrokeCap.Round
                                )
                            )
                        }
                    }
                }
            }
        }

        // The dock is a sibling below the weighted content Box, so showing it shrinks the content
        // area rather than covering it.
        if (showDock) {
            ExactHomeChassisDock(
                currentTab = currentTab,
                hasExercises = hasExercises,
                onTabChange = onTabChange,
                onCenterActionClick = onCenterActionClick
            )
        }
    }
}

/**
 * Four controls share one row: three tab buttons, plus a white circular centre button between the
 * second and third. Selection is derived only from currentTab; if currentTab is none of CHANNEL,
 * APPOINTMENTS or PROGRESS, no button is selected.
 */
@Composable
private fun ExactHomeChassisDock(
    currentTab: MainTab,
    hasExercises: Boolean,
    onTabChange: (MainTab) -> Unit,
    onCenterActionClick: () -> Unit
) {
    val pal = LocalClientPalette.current

    // navigationBarsPadding comes after the background, so the dock colour fills the area behind
    // the navigation bar while the buttons sit above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(pal.dockBg)
            .navigationBarsPadding()
    ) {
        // A fixed 74 dp height, with SpaceAround giving equal space around each of the four
        // children; the Row's visual order reverses under right-to-left layout.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            HomeDockButton(
                label = "کانال",
                icon = Icons.AutoMirrored.Rounded.Chat,
                selected = currentTab == MainTab.CHANNEL,
                onClick = { onTabChange(MainTab.CHANNEL) }
            )
            HomeDockButton(
                label = "جلسات",
                icon = Icons.Rounded.CalendarMonth,
                selected = currentTab == MainTab.APPOINTMENTS,
                onClick = { onTabChange(MainTab.APPOINTMENTS) }
            )

            // Center action button
            val centerInteraction = remember { MutableInteractionSource() }
            // One interaction source feeds both tactilePress and clickable, so a press scales the
            // button to 0.92. indication = null leaves the scale as the only press feedback.
            // tactilePress comes before clip, so the whole circle, shadow included, shrinks.
            Surface(
                modifier = Modifier
                    .size(48.dp)
                    .tactilePress(centerInteraction, pressedScale = 0.92f)
                    .clip(CircleShape)
                    .clickable(
                        interactionSource = centerInteraction,
                        indication = null,
                        onClick = onCenterActionClick
                    ),
                shape = CircleShape,
                color = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 6.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The icon and its description switch on hasExercises, play when true and QR
                    // scanner otherwise. The click always goes to onCenterActionClick, so the
                    // caller has to branch on the same flag.
                    Icon(
                        imageVector = if (hasExercises) Icons.Rounded.PlayArrow else Icons.Rounded.QrCodeScanner,
                        contentDescription = if (hasExercises) "شروع گام\u200cبه\u200cگام" else "اسکن QR",
                        modifier = Modifier.size(23.dp),
                        tint = Color(0xFF09090B)
                    )
                }
            }

            HomeDockButton(
                label = "پیشرفت",
                icon = Icons.Rounded.Tune,
                selected = currentTab == MainTab.PROGRESS,
                onClick = { onTabChange(MainTab.PROGRESS) }
            )
        }
    }
}

/**
 * Renders a selected tab as a horizontal pill (icon then label on an animated white background)
 * and an unselected tab as a narrower column (icon over a smaller label). Colours and scale
 * animate on changes to selected or press state.
 */
@Composable
private fun HomeDockButton(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    // This source is remembered at this call site, so both the Row and Column branches share it
    // and it persists when selection flips.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val bgColor by animateColorAsState(
        targetValue = if (selected) Color.White else Color.Transparent,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
        label = "homeDockBg"
    )
    // No animationSpec is given, so the colour uses the library default, unlike the spring used
    // for the background and scale.
    val contentColor by animateColorAsState(
        targetValue = if (selected) Color(0xFF09090B) else Color.White.copy(alpha = 0.78f),
        label = "homeDockContent"
    )

    // A press wins over selection. An unselected button rests at 0.94, shrinks to 0.92 while held,
    // and grows to 1.0 once the resulting onTabChange makes it selected.
    val pillScale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.92f
            !selected -> 0.94f
            else -> 1.0f
        },
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 400f),
        label = "homeDockScale"
    )

            // Swapping between Row and Column replaces the layout, so the pill's background is
            // only drawn while selected; the Column branch never draws bgColor.
            if (selected) {
                // The padding sits inside clip and background, so the white pill covers it. Height
                // is fixed at 44 dp, while width follows the icon and label.
                Row(
                    modifier = Modifier
                        .scale(pillScale)
                        .height(44.dp)
                        .clip(CircleShape)
                        .background(bgColor)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick
                        )
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = label,
                        modifier = Modifier.size(16.dp),
                        tint = contentColor
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = label,
                        color = contentColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1
                    )
                }
            } else {
                // The minimum 50 × 46 dp size keeps a usable tap area even for short labels. The
                // 16 dp rounded clip bounds the clickable region.
                Column(
                    modifier = Modifier
                        .scale(pillScale)
                        .widthIn(min = 50.dp)
                        .heightIn(min = 46.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick
                        )
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = label,
                        modifier = Modifier.size(19.dp),
                        tint = contentColor
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = label,
                        color = contentColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
}

/**
 * Subtle press scale for tactile feedback.
 */
fun Modifier.tactilePress(
    interactionSource: MutableInteractionSource,
    pressedScale: Float = 0.96f
): Modifier = composed {
    // Because the modifier is composed, each element it is attached to keeps its own pressed and
    // scale state.
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) pressedScale else 1.0f,
        animationSpec = tween(120, easing = emilEaseOut),
        label = "tactilePress"
    )
    // scale extends composed's empty Modifier receiver; composed chains the result after the
    // caller's preceding modifiers.
    scale(scale)
}

/**
 * Wrapper for clickable with tactile press.
 */
fun Modifier.tactileClickable(
    enabled: Boolean = true,
    pressedScale: Float = 0.96f,
    onClick: () -> Unit
): Modifier = composed {
    // The interaction source is created and remembered here, so callers cannot observe it.
    // tactilePress is applied before clickable so the press scale wraps the tappable area. With
    // enabled = false, clickable emits no press, so the element does not scale either.
    val interactionSource = remember { MutableInteractionSource() }
    tactilePress(interactionSource, pressedScale)
        .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
}

/**
 * Circular action button with a translucent surface fill, a thin border and tactile press.
 */
@Composable
fun CircleGlassActionButton(
    icon: ImageVector,
    tint: Color,
    contentDescription: String,
    onClick: () -> Unit
) {
    // A 40 dp circle with a 1 dp palette border and a 90%-opaque surface fill. Clip comes before
    // tactileClickable, so taps are limited to the circle, and the pressed scale is 0.92 instead
    // of the 0.96 default.
    val pal = LocalClientPalette.current
    Surface(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .tactileClickable(pressedScale = 0.92f, onClick = onClick),
        shape = CircleShape,
        color = pal.surface.copy(alpha = 0.9f),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, pal.border)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(18.dp),
                tint = tint
            )
        }
    }
}
