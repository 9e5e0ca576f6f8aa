/*
 * Lays children out left to right and starts a new row when the next child would overflow the
 * padded width, with hGap between neighbours and vGap between rows. onMeasure and onLayout apply
 * the same wrapping rule, so the measured height matches the rows that are placed; GONE children
 * are skipped in both.
 */
package cc.galvevo.quiz.parent

import android.content.Context
import android.view.View
import android.view.ViewGroup

// Simple wrapping layout: children flow left to right and wrap onto new rows
class FlowLayout(ctx: Context, private val hGap: Int, private val vGap: Int) : ViewGroup(ctx) {
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
    var lineWidth = 0
    var lineHeight = 0
    var totalHeight = 0
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      if (child.visibility == GONE) continue
      child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
      // lineWidth includes the trailing hGap; with width 100 and hGap 8, children 60 and 50 give
      // 68 + 50 = 118 > 100, so they wrap. The lineWidth > 0 check lets an oversized first child
      // sit on its own row.
      if (lineWidth > 0 && lineWidth + child.measuredWidth > width) {
        totalHeight += lineHeight + vGap
        lineWidth = 0
        lineHeight = 0
      }
      lineWidth += child.measuredWidth + hGap
      lineHeight = maxOf(lineHeight, child.measuredHeight)
    }
    // The last row adds its height without a trailing vGap; with no visible children the height is
    // just the padding.
    totalHeight += lineHeight
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(totalHeight + paddingTop + paddingBottom, heightMeasureSpec))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val width = r - l - paddingLeft - paddingRight
    var x = 0
    var y = 0
    var lineHeight = 0
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      if (child.visibility == GONE) continue
      if (x > 0 && x + child.measuredWidth > width) {
        x = 0
        y += lineHeight + vGap
        lineHeight = 0
      }
      child.layout(paddingLeft + x, paddingTop + y, paddingLeft + x + child.measuredWidth, paddingTop + y + child.measuredHeight)
      x += child.measuredWidth + hGap
      lineHeight = maxOf(lineHeight, child.measuredHeight)
    }
  }
}
