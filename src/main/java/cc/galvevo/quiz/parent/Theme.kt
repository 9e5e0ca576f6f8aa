/*
 * Holds the app's shared colour and font constants in one object, so that screens such as the
 * subscription page refer to them by role (background, text, primary, success, danger, warning)
 * rather than by raw value.
 */
package cc.galvevo.quiz.parent

import android.graphics.Typeface

/** 共用设计令牌：颜色与字体统一在此定义。 */
object Theme {
    /**
     * Each literal with a leading FF byte is beyond Int range and so is a Long literal; toInt()
     * turns it into the signed ARGB int that Android colour setters take.
     */
    const val BG        = 0xFFF4F5F7.toInt()
    const val CARD      = 0xFFFFFFFF.toInt()
    const val SUBTLE    = 0xFFF9FAFB.toInt()

    const val BORDER    = 0xFFE5E7EB.toInt()
    const val BORDER_LT = 0xFFF3F4F6.toInt()

    const val TEXT      = 0xFF111827.toInt()
    const val MUTED     = 0xFF4B5563.toInt()
    const val FAINT     = 0xFF9CA3AF.toInt()

    const val PRIMARY     = 0xFF12B76A.toInt()
    const val PRIMARY_DK  = 0xFF0E7A4B.toInt()
    const val PRIMARY_BG  = 0xFFE8FBF1.toInt()
    const val PRIMARY_BORDER = 0xFFB9EFD4.toInt()

    const val SUCCESS     = 0xFF059669.toInt()
    const val SUCCESS_BG  = 0xFFECFDF5.toInt()

    const val DANGER        = 0xFFDC2626.toInt()
    const val DANGER_BG     = 0xFFFEF2F2.toInt()
    const val DANGER_BORDER = 0xFFFECACA.toInt()

    const val WARN        = 0xFFD97706.toInt()
    const val WARN_BG     = 0xFFFFFBEB.toInt()

    const val CHIP_BG     = 0xFFF4F5F7.toInt()
    const val INPUT_BG    = 0xFFF4F5F7.toInt()

    /** 中等字重 Typeface */
    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}
