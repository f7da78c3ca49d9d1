/*
 * Turns strings into a fixed avatar colour and initial, and draws them as a filled circle with a
 * centred white letter. The bitmap can then be wrapped as an IconCompat. The same seed always
 * gives the same colour.
 */
package expo.modules.vauandroidcall

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.graphics.drawable.IconCompat

private val AVATAR_COLORS = intArrayOf(
    0xFF008CFF.toInt(),
    0xFF00AC72.toInt(),
    0xFFD67E31.toInt(),
    0xFF54648B.toInt(),
    0xFF8A5CD6.toInt()
)

fun avatarColor(seed: String): Int {
    // This is the String hash rule (h = 31·h + code), and Int overflow simply wraps. For seed "a"
    // the hash is 97, and 97 mod 5 = 2 picks the third colour. An empty seed gives 0 and the first
    // colour.
    var hash = 0
    for (character in seed) {
        hash = 31 * hash + character.code
    }
    // floorMod keeps the index in 0..4 even when the wrapped hash is negative.
    return AVATAR_COLORS[Math.floorMod(hash, AVATAR_COLORS.size)]
}

fun avatarInitial(name: String?): String {
    val trimmed = name?.trim().orEmpty()
    // A null, empty or all-whitespace name shows "?".
    if (trimmed.isEmpty()) return "?"
    return trimmed[0].uppercaseChar().toString()
}

fun avatarBitmap(diameterPx: Int, color: Int, letter: String): Bitmap {
    val bitmap = Bitmap.createBitmap(diameterPx, diameterPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val center = diameterPx / 2f
    val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    canvas.drawCircle(center, center, center, background)
    val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = diameterPx * 0.44f
        isFakeBoldText = true
    }
    // ascent is negative and descent positive, so taking half their sum off the centre puts the
    // glyph's middle on the circle's centre.
    val baseline = center - (glyph.descent() + glyph.ascent()) / 2f
    canvas.drawText(letter, center, baseline, glyph)
    return bitmap
}

fun avatarIcon(diameterPx: Int, color: Int, letter: String): IconCompat =
    IconCompat.createWithBitmap(avatarBitmap(diameterPx, color, letter))
