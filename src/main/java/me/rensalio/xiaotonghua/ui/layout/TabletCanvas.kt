/*
 * Fits a fixed 1280×800 dp design canvas into any window by scaling it evenly, and adds two other
 * layout helpers: a width-capped scrolling column and a placer for absolute coordinates.
 * TabletCanvas asks tabletFitScale for the factor, lays its content out at full design size, then
 * shrinks only the drawing. Inside that canvas, TabletPlaced takes design coordinates, so placed
 * children scale with everything else.
 */
package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import me.rensalio.xiaotonghua.ui.theme.Cream

/** 平板设计画布 — 横屏 1280×800。 */
const val TabletDesignWidth: Int = 1280
const val TabletDesignHeight: Int = 800

/**
 * 平板等比缩放系数：取宽、高两个方向缩放比中较小者，使设计画布完整放入窗口。
 *
 * 退化入参（宽/高 <= 0）返回 1f，兜底避免除零。纯函数，无依赖，供 [TabletCanvas] 复用。
 */
fun tabletFitScale(windowWidthPx: Float, windowHeightPx: Float): Float {
    if (windowWidthPx <= 0f || windowHeightPx <= 0f) return 1f
    // Using the smaller ratio keeps both sides inside the window. For a 1920×1080 window the
    // ratios are 1.5 and 1.35, so the result is 1.35 and the canvas fills 1728×1080, leaving bands
    // on the left and right.
    return minOf(
        windowWidthPx / TabletDesignWidth,
        windowHeightPx / TabletDesignHeight,
    )
}

/**
 * 平板固定设计画布容器：把整块 [content]（设计分辨率 [TabletDesignWidth]×[TabletDesignHeight]，
 * 横屏 1280×800）等比缩放后**居中**放进窗口。
 *
 * 缩放系数 = [tabletFitScale]。实现：内层以精确 1280×800 dp 渲染，
 * 经 [graphicsLayer] 缩放（左上为 origin），外层裁切到缩放后尺寸并居中。content lambda 仍在
 * 内部 Box 作用域内，可直接用 `align(...)` 定位。
 */
@Composable
fun TabletCanvas(
    modifier: Modifier = Modifier,
    background: Color = Cream,
    content: @Composable BoxScope.() -> Unit,
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        // maxWidth and maxHeight are passed as dp values, so the factor is a dp-to-dp ratio.
        // Unbounded constraints would yield an infinite factor.
        val scale = tabletFitScale(maxWidth.value, maxHeight.value)
        // This box is the scaled footprint. The parent's Center alignment places it in the middle
        // of the window. clipToBounds cuts off the unscaled 1280×800 layout bounds that stick out
        // past it.
        Box(
            modifier = Modifier
                .size(
                    (TabletDesignWidth * scale).dp,
                    (TabletDesignHeight * scale).dp,
                )
                .clipToBounds(),
        ) {
            // requiredSize ignores the smaller incoming constraints, so content always lays out at
            // the full 1280×800 dp; wrapContentSize places it at this box's top-left corner, where
            // a size that differs from the box would otherwise be centred. graphicsLayer then
            // scales only the drawing, not the layout size.
            Box(
                modifier = Modifier
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .requiredSize(
                        width = TabletDesignWidth.dp,
                        height = TabletDesignHeight.dp,
                    )
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // A top-left origin makes the scaled drawing start at the outer box's
                        // corner. The default centre origin would shrink it toward the middle of
                        // the 1280×800 area, leaving it off-centre inside the clipped box.
                        transformOrigin = TransformOrigin(0f, 0f)
                    }
                    .background(background),
                contentAlignment = Alignment.TopStart,
                content = content,
            )
        }
    }
}

/**
 * 平板弹性滚动栈：横向居中、限宽 [TabletDesignWidth]、可垂直滚动。
 *
 * [backdrop] 可选，绘制在滚动内容之后的背景层。
 */
@Composable
fun TabletScrollColumn(
    modifier: Modifier = Modifier,
    background: Color = Cream,
    horizontal: Alignment.Horizontal = Alignment.CenterHorizontally,
    backdrop: @Composable BoxScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(background)
            // 软键盘弹起时把滚动区整体顶起，避免键盘遮盖内容。
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The backdrop is emitted before the column, so it is drawn underneath the scrolling
        // content.
        backdrop()
        // widthIn caps fillMaxWidth at 1280 dp. On wider windows the parent's TopCenter alignment
        // centres the column. The height is fixed to the parent's, so content taller than that
        // scrolls.
        Column(
            modifier = Modifier
                .widthIn(max = TabletDesignWidth.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = horizontal,
            content = content,
        )
    }
}


/**
 * 在 Box 内以绝对坐标 (x,y)（dp，相对左上角）叠放 content。
 */
@Composable
fun BoxScope.TabletPlaced(x: Int, y: Int, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // Aligning to TopStart before offsetting measures x and y from the parent's top-left corner,
    // whatever the parent's contentAlignment is. Offset moves only the placement, not the measured
    // size.
    Box(
        modifier = modifier
            .align(Alignment.TopStart)
            .offset(x = x.dp, y = y.dp),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
