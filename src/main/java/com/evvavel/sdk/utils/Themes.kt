/*
 * Builds themed colors, state-based drawables and text colors for SDK views from a JSON theme, and
 * applies them through stylize calls that take nullable views. Colors are read on demand: each
 * lookup tries the current theme, then the bundled default theme, then a hard-coded fallback, so a
 * later fetch changes what the next stylize call produces but not views already styled. The init
 * block loads the bundled default and the last theme saved to local storage. fetch downloads a
 * named theme and stores it, and if anything fails it reloads the saved one. Drawable and
 * color-state-list properties build new objects on every read, so no two views share one instance.
 */
package com.evvavel.sdk.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputLayout
import com.evvavel.sdk.R
import com.evvavel.sdk.extensions.dpToPx
import com.evvavel.sdk.extensions.dpToPxF
import com.evvavel.sdk.net.EvvavelApi
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

internal object Themes {
    /**
     * Local-storage keys under which fetch saves the raw theme JSON and its name, and from which
     * restoreCurrentTheme reads them back.
     */
    private const val CURRENT_THEME_KEY = "CURRENT_THEME_KEY"
    private const val CURRENT_THEME_NAME_KEY = "CURRENT_THEME_NAME_KEY"
    private const val DEFAULT_THEME_NAME = "evvavel"
    /**
     * Corner radii are in dp and are converted with dpToPx at each use.
     */
    private const val LOGIN_BUTTON_CORNER_RADIUS = 22
    private const val ASSESSMENT_BUTTON_CORNER_RADIUS = 23

    /**
     * fetch sets this after a successful download, and restoreCurrentTheme sets it from storage;
     * callers outside the object can only read it.
     */
    var currentThemeName = ""
        private set

    // Default values for theme properties
    private var defaultTheme = JSONObject()

    /**
     * getString consults this theme first, and its fallback is defaultTheme. It is replaced only
     * when a JSON string parses, so a failed parse keeps the previous object.
     */
    private var currentTheme = JSONObject()

    // Fixed colors, not read from the theme.
    private val colorLightGray = Color.parseColor("#E0E0E0")
    private val colorGray = Color.parseColor("#AAAAAA")
    private val colorErrorRed = Color.parseColor("#CC092F")

    /**
     * Each color getter resolves and parses on every read. For example, with no PRIMARY_TEXT key
     * in either theme, this yields the parsed value of "#000000".
     */
    val primaryTextColor: Int
        get() = getColor("PRIMARY_TEXT", "#000000")

    val backgroundColor: Int
        get() = getColor("BACKGROUND", "#ffffff")

    val accentColor: Int
        get() = getColor("ACCENT", "#80C342")

    val disabledColor: Int
        get() = getColor("DISABLED", "#AAAAAA")

    val secondaryColor: Int
        get() = getColor("SECONDARY", "#86AFDA")

    val primaryColor: Int
        get() = getColor("PRIMARY", "#0285C9")

    val avatarBackgroundUrl: String
        get() = getString("AVATAR_BACKGROUND_URL")

    /**
     * StateListDrawable uses the first entry whose states match, so pressed is checked before
     * disabled and WILD_CARD must stay last as the catch-all. A button that is both pressed and
     * disabled shows the pressed entry.
     */
    private val loginButtonFilledBackground: StateListDrawable
        get() {
            val background = StateListDrawable()
            background.addState(
                intArrayOf(android.R.attr.state_pressed),
                createRectDrawable(colorLightGray, LOGIN_BUTTON_CORNER_RADIUS.dpToPx)
            )
            background.addState(
                intArrayOf(-android.R.attr.state_enabled),
                createRectDrawable(colorLightGray, LOGIN_BUTTON_CORNER_RADIUS.dpToPx)
            )
            background.addState(
                StateSet.WILD_CARD,
                createRectDrawable(primaryColor, LOGIN_BUTTON_CORNER_RADIUS.dpToPx)
            )
            return background
        }

    /**
     * Disabled buttons get disabledColor text, and every other state falls through to white.
     */
    private val loginButtonFilledText: ColorStateList
        get() = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                StateSet.WILD_CARD
            ),
            intArrayOf(
                disabledColor,
                Color.WHITE
            )
        )

    private val loginButtonOutlineBackground: StateListDrawable
        get() {
            val background = StateListDrawable()
            background.addState(
                intArrayOf(android.R.attr.state_pressed),
                createRectDrawable(colorLightGray, LOGIN_BUTTON_CORNER_RADIUS.dpToPx)
            )
            background.addState(
                intArrayOf(-android.R.attr.state_enabled),
                createRectDrawable(colorLightGray, LOGIN_BUTTON_CORNER_RADIUS.dpToPx)
            )
            // The default look is a white fill with a 1dp primaryColor border, so only the pressed
            // and disabled states are filled.
            background.addState(
                StateSet.WILD_CARD,
                createRectDrawable(
                    Color.WHITE,
                    LOGIN_BUTTON_CORNER_RADIUS.dpToPx,
                    1.dpToPxF,
                    primaryColor
                )
            )
            return background
        }

    /**
     * When pressed it fills with primaryColor, and buttonOutlineText turns the label white to stay
     * readable. A disabled button keeps the outline shape but with a disabledColor border.
     */
    private val assessmentButtonBackground: StateListDrawable
        get() {
            val background = StateListDrawable()
            background.addState(
                intArrayOf(android.R.attr.state_pressed),
                createRectDrawable(primaryColor, ASSESSMENT_BUTTON_CORNER_RADIUS.dpToPx)
            )
            background.addState(
                intArrayOf(-android.R.attr.state_enabled),
                createRectDrawable(
                    Color.WHITE,
                    ASSESSMENT_BUTTON_CORNER_RADIUS.dpToPx,
                    1.dpToPxF,
                    disabledColor
                )
            )
            background.addState(
                StateSet.WILD_CARD,
                createRectDrawable(
                    Color.WHITE,
                    ASSESSMENT_BUTTON_CORNER_RADIUS.dpToPx,
                    1.dpToPxF,
                    primaryColor
                )
            )
            return background
        }

    private val previousAnswerButtonBackground: Drawable
        get() = createRectDrawable(
            Color.WHITE,
            ASSESSMENT_BUTTON_CORNER_RADIUS.dpToPx,
            1.dpToPxF,
            disabledColor
        )

    /**
     * White on a pressed fill, disabledColor when disabled, otherwise primaryColor. Pressed is
     * listed first, so a pressed disabled button gets white text.
     */
    private val buttonOutlineText: ColorStateList
        get() = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_enabled),
                StateSet.WILD_CARD
            ),
            intArrayOf(
                Color.WHITE,
                disabledColor,
                primaryColor
            )
        )

    /**
     * There is no disabled entry, so a disabled button shows the white default unless it is
     * pressed.
     */
    private val roundedShadowButtonBackground: StateListDrawable
        get() {
            val background = StateListDrawable()
            background.addState(
                intArrayOf(android.R.attr.state_pressed),
                createRectDrawable(primaryColor, LOGIN_BUTTON_CORNER_RADIUS.dpToPx)
            )
            background.addState(
                StateSet.WILD_CARD,
                createRectDrawable(
                    Color.WHITE,
                    LOGIN_BUTTON_CORNER_RADIUS.dpToPx
                )
            )
            return background
        }

    private val primaryColorStateList: ColorStateList
        get() = ColorStateList.valueOf(primaryColor)

    private val colorGrayStateList: ColorStateList
        get() = ColorStateList.valueOf(colorGray)

    private val loginTextInputErrorColorStateList: ColorStateList
        get() = ColorStateList(
            arrayOf(
                intArrayOf(
                    android.R.attr.state_focused,
                    R.attr.state_error
                ),
                intArrayOf(
                    -android.R.attr.state_focused,
                    -R.attr.state_error
                ),
                intArrayOf(
                    -android.R.attr.state_focused,
                    R.attr.state_error
                )
            ),
            intArrayOf(
                colorErrorRed,
                colorErrorRed,
                colorGray
            )
        )

    private val loginTextInputBackground: StateListDrawable
        get() {
            // The insets are -10dp on the left, top and right and 2dp at the bottom. This pushes
            // three edges of the stroked rectangle outside the view's bounds and pulls the bottom
            // edge 2dp inside them.
            val inset = Rect((-10).dpToPx, (-10).dpToPx, (-10).dpToPx, 2.dpToPx)
            val background = StateListDrawable()
            // A focused field gets a 2dp stroke and any other state a 1dp stroke, so the
            // primary-colored line thickens on focus. Both fills are transparent.
            background.addState(
                intArrayOf(android.R.attr.state_focused),
                createRectDrawable(
                    Color.TRANSPARENT,
                    0,
                    2.dpToPxF,
                    primaryColor,
                    inset
                )
            )
            background.addState(
                StateSet.WILD_CARD,
                createRectDrawable(
                    Color.TRANSPARENT,
                    0,
                    1.dpToPxF,
                    primaryColor,
                    inset
                )
            )
            return background
        }

    private val videoCallButtonBackground: StateListDrawable
        get() {
            val background = StateListDrawable()
            background.addState(
                intArrayOf(android.R.attr.state_pressed),
                createRectDrawable(primaryColor, LOGIN_BUTTON_CORNER_RADIUS.dpToPx)
            )
            background.addState(
                StateSet.WILD_CARD,
                createRectDrawable(
                    Color.WHITE,
                    LOGIN_BUTTON_CORNER_RADIUS.dpToPx
                )
            )
            return background
        }

    /**
     * Square corners (radius 0). stylizeSpinnerItem and stylizeAssessmentListItem both use this
     * background.
     */
    private val spinnerItemBackground: StateListDrawable
        get() {
            val background = StateListDrawable()
            background.addState(
                intArrayOf(android.R.attr.state_pressed),
                createRectDrawable(primaryColor, 0)
            )
            background.addState(
                StateSet.WILD_CARD,
                createRectDrawable(
                    Color.WHITE,
                    0
                )
            )
            return background
        }

    /**
     * It is paired with the primary pressed background, so icons and text flip to white while
     * pressed.
     */
    private val assessmentListItemImageTint: ColorStateList
        get() = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                StateSet.WILD_CARD
            ),
            intArrayOf(
                Color.WHITE,
                primaryColor
            )
        )

    private val assessmentListItemTextColor: ColorStateList
        get() = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                StateSet.WILD_CARD
            ),
            intArrayOf(
                Color.WHITE,
                primaryTextColor
            )
        )

    private val spinnerItemTextColor: ColorStateList
        get() = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                StateSet.WILD_CARD
            ),
            intArrayOf(
                Color.WHITE,
                primaryColor
            )
        )

    /**
     * Most stylize calls use safe calls, so a null view is simply skipped and the others are still
     * styled.
     */
    fun stylizeLoginButtonFilled(button: Button?) {
        button?.background = loginButtonFilledBackground
        button?.setTextColor(loginButtonFilledText)
    }

    fun stylizeLoginButtonOutline(button: Button?) {
        button?.background = loginButtonOutlineBackground
        button?.setTextColor(buttonOutlineText)
    }

    fun stylizeAssessmentButton(button: Button?) {
        button?.background = assessmentButtonBackground
        button?.setTextColor(buttonOutlineText)
    }

    /**
     * Only the background is set, because an ImageButton has no text color to pair with it.
     */
    fun stylizeAssessmentImageButton(button: ImageButton?) {
        button?.background = assessmentButtonBackground
    }

    fun stylizePreviousAnswerButton(button: Button?) {
        button?.background = previousAnswerButtonBackground
        button?.setTextColor(disabledColor)
    }

    fun stylizeCircularProgressBar(progressBar: ProgressBar?) {
        progressBar?.indeterminateTintList = primaryColorStateList
    }

    fun stylizeTextColor(textView: TextView?) {
        // Unlike most stylers, this one dereferences with !!, so passing null throws
        // NullPointerException.
        textView!!.setTextColor(primaryColor)
    }

    /**
     * In TextInputLayout, defaultHintTextColor applies while the field is unfocused, so the hint
     * is gray at rest and primaryColor once hintTextColor takes over on focus.
     */
    fun stylizeLoginTextInput(textInputLayout: TextInputLayout?, editText: EditText?) {
        textInputLayout?.setErrorTextColor(loginTextInputErrorColorStateList)
        textInputLayout?.defaultHintTextColor = colorGrayStateList
        textInputLayout?.hintTextColor = primaryColorStateList
        editText?.background = loginTextInputBackground
    }

    /**
     * Each call replaces the container background and the edit text colors entirely, so calling
     * again with isError false restores the primaryColor look after an error.
     */
    fun stylizeLoginTextInputRoundOutline(container: ViewGroup?, editText: EditText?, isError: Boolean = false) {
        if (isError) {
            container?.background = createRectDrawable(
                Color.WHITE,
                LOGIN_BUTTON_CORNER_RADIUS.dpToPx,
                1.dpToPxF,
                colorErrorRed
            )
            editText?.setTextColor(colorErrorRed)
            editText?.setHintTextColor(colorErrorRed)
        } else {
            container?.background = createRectDrawable(
                Color.WHITE,
                LOGIN_BUTTON_CORNER_RADIUS.dpToPx,
                1.dpToPxF,
                primaryColor
            )
            editText?.setTextColor(primaryColor)
            editText?.setHintTextColor(primaryColor)
        }
    }

    fun stylizeDialogButtons(dialog: AlertDialog?) {
        if (dialog != null) {
            // These are the three standard AlertDialog button slots, each passed to
            // stylizeTextColor.
            stylizeTextColor(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
            stylizeTextColor(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
            stylizeTextColor(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
        }
    }

    fun stylizeVideoCallButton(imageView: ImageView?, textView: TextView?, layout: LinearLayout?) {
        // SRC_ATOP keeps the image's alpha and replaces its visible pixels with accentColor, so
        // the icon's shape survives the recolor.
        imageView?.setColorFilter(
            Themes.accentColor,
            PorterDuff.Mode.SRC_ATOP
        )
        // This uses !! like stylizeTextColor, so the text view must be non-null, while the image
        // and layout may be null.
        textView!!.setTextColor(Themes.accentColor)
        layout?.background = videoCallButtonBackground
    }

    fun stylizeAssessmentListItem(imageView: ImageView?, textView: TextView?, layout: ConstraintLayout?) {
        // The icon and text take their colors from state lists that turn white on press, matching
        // the primary fill of spinnerItemBackground.
        imageView?.imageTintList = assessmentListItemImageTint
        textView?.setTextColor(assessmentListItemTextColor)
        layout?.background = spinnerItemBackground
    }

    fun stylizeSpinnerItem(textView: TextView?) {
        textView?.setTextColor(spinnerItemTextColor)
        textView?.background = spinnerItemBackground
    }

    fun stylizeImageViewTint(imageView: ImageView?) {
        imageView?.imageTintList = primaryColorStateList
    }

    fun stylizeImageViewBackgroundTint(imageView: ImageView?) {
        imageView?.backgroundTintList = primaryColorStateList
    }

    fun stylizeRoundedShadowButton(button: Button?) {
        button?.background = roundedShadowButtonBackground
        button?.setTextColor(buttonOutlineText)
    }

    fun stylizeAvatarBackground(imageView: ImageView?) {
        // With a null view or an empty URL (for example, no AVATAR_BACKGROUND_URL in either
        // theme), the ImageView is left unchanged.
        if (imageView != null && avatarBackgroundUrl.isNotEmpty()) {
            // fit and centerCrop scale the downloaded image to the view's size before it is set.
            Picasso.get()
                .load(avatarBackgroundUrl)
                .fit()
                .centerCrop()
                .into(imageView, object : Callback {
                    override fun onSuccess() {}
                    // A failed download falls back to the bundled avatar_background drawable, and
                    // success needs no extra work.
                    override fun onError(e: Exception) {
                        imageView.setImageResource(R.drawable.avatar_background)
                    }
                })
        }
    }

    /**
     * This suspends on the network call, so it must run inside a coroutine. Stylize calls made
     * before it finishes use whatever theme the init block restored.
     */
    suspend fun fetch(themeName: String = DEFAULT_THEME_NAME) {
        // An empty name maps to the default, so fetch("") requests "evvavel".
        val theme = if (themeName.isNotEmpty()) themeName else DEFAULT_THEME_NAME
        val themeJsonStr: String
        try {
            themeJsonStr = EvvavelApi.service.getTheme(theme)
            // Parsing happens before the name is assigned or anything is saved. Malformed JSON
            // therefore throws into the catch without changing currentThemeName or local storage.
            currentTheme = JSONObject(themeJsonStr)
            currentThemeName = theme

            // Save theme to local storage for later retrieval
            LibUtils.saveStringToLocalStorage(CURRENT_THEME_KEY, themeJsonStr)
            // Both values are stored so that the next start of the process can restore this theme
            // through init without a network call.
            LibUtils.saveStringToLocalStorage(CURRENT_THEME_NAME_KEY, currentThemeName)
        } catch (e: Exception) {
            // Any exception lands here, whether from the network call, JSON parsing or storage.
            e.printStackTrace()

            // Restore current theme from where the user last left off.
            restoreCurrentTheme()
        }
    }

    /**
     * Reads the bundled "evvavel.json". If it does not parse, defaultTheme stays empty and lookups
     * go straight to the hard-coded defaults.
     */
    private fun restoreDefaultTheme() {
        val themeJsonStr = LibUtils.readFromFile("$DEFAULT_THEME_NAME.json")
        try {
            defaultTheme = JSONObject(themeJsonStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The name is assigned before parsing and is kept even when the stored JSON fails to parse, in
     * which case currentTheme remains the previous object.
     */
    private fun restoreCurrentTheme() {
        // Get the name of the last viewed theme from where the user last left off.
        currentThemeName = LibUtils.readStringFromLocalStorage(CURRENT_THEME_NAME_KEY)

        // Get the json string of the last viewed theme from where the user last left off.
        val themeJsonStr = LibUtils.readStringFromLocalStorage(CURRENT_THEME_KEY)
        try {
            currentTheme = JSONObject(themeJsonStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * JSONObject.getString throws JSONException for a missing key, which drives the fallback
     * chain. For example, "ACCENT" missing from currentTheme but present in defaultTheme returns
     * the bundled value, and if it is missing from both the caller's default is returned.
     */
    private fun getString(key: String, defaultValue: String = ""): String {
        return try {
            currentTheme.getString(key)
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                defaultTheme.getString(key)
            } catch (e: JSONException) {
                e.printStackTrace()
                defaultValue
            }
        }
    }

    /**
     * Color.parseColor turns a hex string such as "#0285C9" into an ARGB int. The string comes
     * from the theme chain, so the theme JSON supplies hex strings.
     */
    private fun getColor(key: String, defaultValue: String = ""): Int {
        val str = getString(key, defaultValue)
        return Color.parseColor(str)
    }

    private fun createRectDrawable(
        color: Int,
        radius: Int,
        strokeWidth: Float = 0f,
        strokeColor: Int = 0,
        inset: Rect? = null
    ): Drawable {
        // GradientDrawable draws a filled rounded rectangle, and a stroke is added only when the
        // adjusted width is positive.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
            setColor(color)
            // The width is rounded to whole pixels but never below 1 when positive. For example,
            // 0.75f becomes 1, 2.6f becomes 3, and 0f or a negative width means no stroke.
            val adjustedStrokeWidth = when {
                strokeWidth <= 0 -> 0
                strokeWidth <= 1 -> 1
                else -> strokeWidth.roundToInt()
            }
            if (adjustedStrokeWidth > 0) {
                setStroke(adjustedStrokeWidth, strokeColor)
            }
        }
        // An inset wraps the shape in an InsetDrawable so that its edges move relative to the
        // view's bounds; with no inset the bare shape is returned.
        return when (inset) {
            null -> drawable
            else -> InsetDrawable(drawable, inset.left, inset.top, inset.right, inset.bottom)
        }
    }

    /**
     * This runs on first access to Themes, so the color getters already see the bundled default
     * and any saved theme before fetch is ever called.
     */
    init {
        restoreDefaultTheme()
        restoreCurrentTheme()
    }
}
