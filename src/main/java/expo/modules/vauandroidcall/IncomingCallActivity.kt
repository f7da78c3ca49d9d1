/*
 * Shows a fullscreen incoming-call screen that can appear over the lock screen, builds its views
 * in code from call details carried in intent extras, and closes when the call is cancelled.
 * onCreate and onNewIntent follow the same path: readExtras, then a cancellation check, then
 * buildLayout, which rebuilds the whole view tree and restarts the ring pulse. Cancellation
 * arrives in two ways. One is a callback placed in the single IncomingCallSignals.onCancelled
 * slot. The other is a check of IncomingCallSignals.isCancelled on create, on a new intent and on
 * resume. Both buttons first fill in a missing grant, log the action and hide the notification.
 * They then either send a decline broadcast or start the launch activity, and finish.
 */
package expo.modules.vauandroidcall

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Native fullscreen incoming-call screen: avatar with pulsing rings and
 * Decline/Answer buttons.
 *
 * It finishes when the call is cancelled, answered or declined.
 */
class IncomingCallActivity : Activity() {
  /**
   * Starts empty and keeps its previous value when a later intent has no uuid extra, so
   * cancellation matching uses the last known call.
   */
  private var callUuid = ""
  /**
   * -1 means no chat id was given; its string form also serves as the avatar seed when none is
   * supplied.
   */
  private var chatId = -1
  private var callerName: String? = null
  private var avatarSeed: String? = null
  private var video = false
  private var grant: String? = null
  private var apiBase: String? = null
  private var accountTags: Map<String, String> = emptyMap()
  /**
   * When the extra is missing, readExtras uses the time it runs, so CallAnswerSession.isStale
   * judges such a call as just issued.
   */
  private var issuedAt: Long = 0L
  private var pulseAnimator: ValueAnimator? = null

  /**
   * Kept in a field so onDestroy can compare by reference and clear the shared slot only while it
   * still holds this instance's callback. The uuid match ignores case, and finish always runs on
   * the UI thread whatever thread invokes the callback.
   */
  private val onCancelled: (String) -> Unit = { uuid ->
    if (uuid.equals(callUuid, ignoreCase = true)) runOnUiThread { finish() }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The deprecated show-when-locked and turn-screen-on window flags are set only on versions
    // before O_MR1.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    readExtras(intent)
    // Registering before the check closes the gap between them: a cancel already recorded is
    // caught by the check, and a later one reaches the callback.
    IncomingCallSignals.onCancelled = onCancelled
    // Returning here skips the layout, the journal entry and the shown log, so no animation starts
    // for a call that has already ended.
    if (finishIfAlreadyCancelled()) return

    setContentView(buildLayout())
    NativeCallJournal.record(
      "incoming_native_shown",
      callUuid,
      mapOf("surface" to "screen")
    )
    recordShown()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Saved so that a repeated delivery of the same call rebuilds the screen without logging it as
    // shown a second time.
    val previousUuid = callUuid
    readExtras(intent)
    if (!finishIfAlreadyCancelled()) {
      setContentView(buildLayout())
      // A different call arrived: record it as shown.
      if (!callUuid.equals(previousUuid, ignoreCase = true)) {
        NativeCallJournal.record(
          "incoming_native_shown",
          callUuid,
          mapOf("surface" to "screen")
        )
        recordShown()
      }
    }
  }

  /**
   * Fields are copied to locals so the log lambda uses their values at this moment rather than
   * whatever the fields hold when it runs. "via" is "fcm" when a grant is present and "ws"
   * otherwise.
   */
  private fun recordShown() {
    val appContext = applicationContext
    val uuid = callUuid
    val hasGrant = grant != null
    NativeLog.record(appContext, "incoming_shown") {
      mapOf(
        "call_uuid" to uuid,
        "via" to (if (hasGrant) "fcm" else "ws"),
        "surface" to "screen",
        "locked" to CallAnswerSession.keyguardLocked(appContext),
      )
    }
  }

  /**
   * Called after refreshGrant in both button handlers, so the logged "grant" flag includes a grant
   * fetched from IncomingCallSignals.
   */
  private fun recordAction(action: String) {
    val uuid = callUuid
    val hasGrant = grant != null
    NativeLog.record(this, "incoming_action") {
      mapOf(
        "call_uuid" to uuid,
        "action" to action,
        "surface" to "screen",
        "grant" to hasGrant,
      )
    }
  }

  /**
   * Catches a cancel recorded while this instance's callback was not the one held in the single
   * onCancelled slot.
   */
  override fun onResume() {
    super.onResume()
    finishIfAlreadyCancelled()
  }

  override fun onDestroy() {
    if (IncomingCallSignals.onCancelled == onCancelled) {
      IncomingCallSignals.onCancelled = null
    }
    // Stops the infinite animator so its update listener no longer writes to the rings of a
    // destroyed screen.
    pulseAnimator?.cancel()
    super.onDestroy()
  }

  /**
   * Returns true after finishing, so callers can skip building the layout.
   */
  private fun finishIfAlreadyCancelled(): Boolean {
    if (IncomingCallSignals.isCancelled(callUuid)) {
      finish()
      return true
    }
    return false
  }

  /**
   * Only callUuid and chatId fall back to their earlier values; the other fields reset to null,
   * false or now when an extra is absent, so a new intent without a grant clears the earlier one.
   */
  private fun readExtras(intent: Intent) {
    callUuid = intent.getStringExtra(EXTRA_CALL_UUID) ?: callUuid
    chatId = intent.getIntExtra(EXTRA_CHAT_ID, chatId)
    callerName = intent.getStringExtra(EXTRA_CALLER_NAME)
    avatarSeed = intent.getStringExtra(EXTRA_AVATAR_SEED)
    video = intent.getBooleanExtra(EXTRA_VIDEO, false)
    grant = intent.getStringExtra(EXTRA_GRANT)
    apiBase = intent.getStringExtra(EXTRA_API_BASE)
    accountTags = accountTagsFromBundle(intent.getBundleExtra(EXTRA_ACCOUNT_TAGS))
    issuedAt = intent.getLongExtra(EXTRA_ISSUED_AT, System.currentTimeMillis())
  }

  /**
   * Runs only when the intent carried no grant. apiBase is taken together with the grant, and
   * account tags only if the intent supplied none.
   */
  private fun refreshGrant() {
    if (grant == null) {
      IncomingCallSignals.grantFor(callUuid)?.let {
        grant = it.grant
        apiBase = it.apiBase
        if (accountTags.isEmpty()) accountTags = it.accountTags
      }
    }
  }

  /**
   * The answer session starts only for a call that is not stale, but the launch activity is always
   * started with action "answer".
   */
  private fun onAnswer() {
    refreshGrant()
    recordAction("answer")
    IncomingCallNotifier.hide(this, callUuid)
    if (!CallAnswerSession.isStale(issuedAt)) {
      CallAnswerSession.begin(this, callUuid, chatId)
    }
    startActivity(
      buildCallLaunchIntent(
        this, "answer", callUuid, chatId, grant,
        accountTags, video, callerName, avatarSeed, issuedAt
      )
    )
    finish()
  }

  private fun onDecline() {
    refreshGrant()
    recordAction("decline")
    IncomingCallNotifier.hide(this, callUuid)
    val grantValue = grant
    val apiBaseValue = apiBase
    // The local copies let Kotlin smart-cast to non-null for the broadcast builder. Both values
    // must be present and the base must pass isHttpsApiBase.
    if (grantValue != null && apiBaseValue != null && isHttpsApiBase(apiBaseValue)) {
      sendBroadcast(buildDeclineBroadcastIntent(this, callUuid, chatId, grantValue, apiBaseValue)
        .putExtra(EXTRA_DECLINE_FROM_SCREEN, true))
    } else {
      // No grant with an HTTPS API base: hand the decline to the launch activity.
      startActivity(
        buildCallLaunchIntent(
          this, "decline", callUuid, chatId, grant,
          accountTags, video, callerName, avatarSeed, issuedAt
        )
      )
    }
    finish()
  }

  // Back is ignored; the call is dismissed only through the buttons.
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // Intentionally empty — use the Decline button.
  }

  /**
   * Converts dp to pixels and truncates; at density 2.75, dp(24) gives 66.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  private fun buildLayout(): View {
    // onNewIntent calls this again, so the previous animator is cancelled before a new one is
    // created for the new rings.
    pulseAnimator?.cancel()
    val textPrimary = ContextCompat.getColor(this, R.color.incoming_call_text_primary)
    val textSecondary = ContextCompat.getColor(this, R.color.incoming_call_text_secondary)

    val root = FrameLayout(this).apply {
      setBackgroundColor(ContextCompat.getColor(this@IncomingCallActivity, R.color.incoming_call_bg))
    }

    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
      setPadding(dp(24), dp(72), dp(24), dp(48))
      // Lets the scaled rings draw outside their parents' bounds.
      clipChildren = false
    }

    val (avatarContainer, rings) = buildAvatar()
    val textBlock = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      clipChildren = false
      addView(avatarContainer)
      addView(buildNameView(textPrimary))
      addView(buildSubtitleView(textSecondary))
    }
    val spacer = View(this).apply {
      // Zero height with weight 1 takes all the leftover height, pushing the button row to the
      // bottom.
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
      )
    }
    val buttonRow = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      )
    }
    buttonRow.addView(
      buildCallButton(
        R.drawable.ic_incoming_decline, R.color.incoming_call_decline,
        getString(R.string.incoming_call_decline), textPrimary
      ) { onDecline() }
    )
    buttonRow.addView(
      View(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(BUTTON_GAP_DP), 0)
      }
    )
    buttonRow.addView(
      buildCallButton(
        R.drawable.ic_incoming_answer, R.color.incoming_call_answer,
        getString(R.string.incoming_call_answer), textPrimary
      ) { onAnswer() }
    )
    column.addView(textBlock)
    column.addView(spacer)
    column.addView(buttonRow)
    root.addView(column)

    startPulse(rings)
    return root
  }

  /**
   * Returns the rings separately so buildLayout can hand them to startPulse.
   */
  private fun buildAvatar(): Pair<View, List<View>> {
    val container = FrameLayout(this).apply {
      // Room for the largest ring at full pulse.
      val extent = (AVATAR_SIZE_DP * RING_SCALES.max() * 1.25f).toInt()
      // 160 × 1.6 × 1.25 gives a 320 dp square, which is exactly the largest ring grown by the
      // full pulse.
      layoutParams = LinearLayout.LayoutParams(dp(extent), dp(extent))
      clipChildren = false
    }
    val ringColor = ContextCompat.getColor(this, R.color.incoming_call_pulse)
    val rings = RING_SCALES.map { scale ->
      View(this).apply {
        // 160 dp times 1.15, 1.35 and 1.6 gives rings of 184, 216 and 256 dp.
        val size = dp((AVATAR_SIZE_DP * scale).toInt())
        layoutParams = FrameLayout.LayoutParams(size, size, Gravity.CENTER)
        background = GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(ringColor)
        }
        alpha = 0.4f
      }
    }
    // The rings are added before the avatar, so the avatar draws on top of them.
    rings.forEach { container.addView(it) }

    // With no seed and no chat id, the seed becomes "-1".
    val seed = avatarSeed ?: chatId.toString()
    val avatar = TextView(this).apply {
      layoutParams = FrameLayout.LayoutParams(dp(AVATAR_SIZE_DP), dp(AVATAR_SIZE_DP), Gravity.CENTER)
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(avatarColor(seed))
      }
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      textSize = 56f
      typeface = Typeface.DEFAULT_BOLD
      text = avatarInitial(callerName)
    }
    container.addView(avatar)
    return container to rings
  }

  private fun buildNameView(textColor: Int): TextView =
    TextView(this).apply {
      // A null or blank name falls back to the generic audio or video title.
      text = if (callerName.isNullOrBlank()) getString(
        if (video) R.string.incoming_call_title_video else R.string.incoming_call_title_audio
      ) else callerName
      setTextColor(textColor)
      textSize = 26f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(24) }
    }

  private fun buildSubtitleView(textColor: Int): TextView =
    TextView(this).apply {
      text = getString(
        if (video) R.string.incoming_call_subtitle_video else R.string.incoming_call_subtitle_audio
      )
      setTextColor(textColor)
      textSize = 15f
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(4) }
    }

  private fun buildCallButton(
    iconRes: Int,
    colorRes: Int,
    label: String,
    labelColor: Int,
    onClick: () -> Unit
  ): LinearLayout {
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
    }
    val circle = FrameLayout(this).apply {
      layoutParams = LinearLayout.LayoutParams(dp(BUTTON_SIZE_DP), dp(BUTTON_SIZE_DP))
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(ContextCompat.getColor(this@IncomingCallActivity, colorRes))
      }
      // Only the circle takes clicks; the label below it does not.
      isClickable = true
      setOnClickListener { onClick() }
    }
    circle.addView(
      ImageView(this).apply {
        layoutParams = FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER)
        setImageResource(iconRes)
      }
    )
    column.addView(circle)
    column.addView(
      TextView(this).apply {
        text = label
        setTextColor(labelColor)
        textSize = 13f
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(8) }
      }
    )
    return column
  }

  /**
   * The fraction runs from 0 to 1 and back, 750 ms each way, without end. Scale goes from 1 to
   * 1.25 and alpha from 0.4 to 0.15. At 0.5 the scale is 1.125 and alpha is 0.275. The scale
   * multiplies each ring's base size, so 256 dp grows to 320 dp.
   */
  private fun startPulse(rings: List<View>) {
    pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 750L
      repeatCount = ValueAnimator.INFINITE
      repeatMode = ValueAnimator.REVERSE
      addUpdateListener { animator ->
        val fraction = animator.animatedValue as Float
        val scale = 1f + fraction * PULSE_AMPLITUDE
        for (ring in rings) {
          ring.scaleX = scale
          ring.scaleY = scale
          ring.alpha = 0.4f - fraction * PULSE_AMPLITUDE
        }
      }
      start()
    }
  }

  private companion object {
    private const val AVATAR_SIZE_DP = 160
    /**
     * Ring diameters as multiples of AVATAR_SIZE_DP.
     */
    private val RING_SCALES = floatArrayOf(1.15f, 1.35f, 1.6f)
    private const val BUTTON_SIZE_DP = 72
    private const val BUTTON_GAP_DP = 56
    /**
     * Used both for the scale growth and for the alpha drop.
     */
    private const val PULSE_AMPLITUDE = 0.25f
  }
}

/**
 * Builds the intent that opens IncomingCallActivity, storing each call detail under the key that
 * its readExtras reads back. issuedAt defaults to the time the intent is built.
 */
fun incomingCallActivityIntent(
  context: Context,
  callUuid: String,
  chatId: Int,
  callerName: String?,
  video: Boolean,
  grant: String?,
  apiBase: String?,
  accountTags: Map<String, String>,
  avatarSeed: String? = null,
  issuedAt: Long = System.currentTimeMillis()
): Intent =
  // FLAG_ACTIVITY_NEW_TASK lets callers without an activity context start it.
  Intent(context, IncomingCallActivity::class.java)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    .putExtra(EXTRA_ISSUED_AT, issuedAt)
    .putExtra(EXTRA_CALL_UUID, callUuid)
    .putExtra(EXTRA_CHAT_ID, chatId)
    .putExtra(EXTRA_CALLER_NAME, callerName)
    .putExtra(EXTRA_VIDEO, video)
    .apply {
      // Null optional values are left out rather than stored, so the activity reads them back as
      // null.
      if (grant != null) putExtra(EXTRA_GRANT, grant)
      if (apiBase != null) putExtra(EXTRA_API_BASE, apiBase)
      if (avatarSeed != null) putExtra(EXTRA_AVATAR_SEED, avatarSeed)
      // Tags travel as a Bundle of string pairs; an empty map adds no extra at all.
      if (accountTags.isNotEmpty()) {
        putExtra(EXTRA_ACCOUNT_TAGS, Bundle().apply {
          accountTags.forEach { (key, value) -> putString(key, value) }
        })
      }
    }
