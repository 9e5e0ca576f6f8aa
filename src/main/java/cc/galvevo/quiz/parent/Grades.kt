/*
 * Maps grade numbers to labels; unlisted values get a generic suffix.
 */
package cc.galvevo.quiz.parent

fun gradeLabel(g: Int): String = when (g) {
  -2 -> "幼儿园小班"; -1 -> "幼儿园中班"; 0 -> "幼儿园大班"
  7 -> "初一"; 8 -> "初二"; 9 -> "初三"
  else -> "$g 年级"
}
