/*
 * Shows the tolerance sheet for one thread that was chosen elsewhere and saved in the default
 * SharedPreferences. onCreateView first calls getGewInfo and getGewToleranzen to load the
 * selection and the raw limit strings. It then picks the output unit, converts every value to that
 * unit, and sets the picture and visible rows for the thread-type string. Finally it fills the
 * views through exactly one of setNPT_BSPTR_BSPTRc, setCUSTOM or setNormal, each of which calls
 * calcMW for the midpoints. onViewCreated runs afterwards; it relies on the renamed type strings
 * to build the action-bar subtitle and wires a button that opens Fragment_nc_Code.
 */
package com.solvovan.info.ctc_20

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class Fragment_Toleranzen : Fragment() {
    /**
     * Scratch buffer reused for almost every label string; onCreateView also leaves the header
     * text in it just before assigning tv1.
     */
    private lateinit var txt: String
    /**
     * Chosen in onCreateView from the unit: "#0.00#" for mm keeps 2 to 3 decimals (12.3456 gives
     * "12.346"), "#0.00##" for inch keeps 2 to 4 (0.03937 gives "0.0394").
     */
    private lateinit var df: DecimalFormat

    private lateinit var tv2: TextView
    private lateinit var tv2mittel: TextView
    private lateinit var tv3: TextView
    private lateinit var tv4: TextView
    private lateinit var tv4mittel: TextView
    private lateinit var tv5: TextView
    private lateinit var tv6: TextView
    private lateinit var tv6mittel: TextView
    private lateinit var tv7: TextView
    private lateinit var tv8: TextView
    private lateinit var tv10: TextView
    private lateinit var tv11: TextView
    /**
     * tv12 and tv13 are only given text in the NPT/BSPT path; setNormal and setCUSTOM hide them.
     */
    private lateinit var tv12: TextView //Einschrlg
    private lateinit var tv13: TextView //Einschr
    /**
     * tv14 to tv17 are the bottom-radius value and label rows; setCUSTOM reuses them for angle and
     * pitch.
     */
    private lateinit var tv14: TextView // BTM Radius
    private lateinit var tv15: TextView
    private lateinit var tv16: TextView
    private lateinit var tv17: TextView

    /**
     * Indexes into the string-array resources for NPT, BSPT Rc, NPSF, NPSC and ACME, read from
     * preferences in getGewInfo.
     */
    private var mNPTPos = 0
    private var mBSPTPos = 0
    private var mNPSFPos = 0
    private var mNPSCPos = 0
    private var mACMEPos = 0
    /**
     * Position of the chosen ISO M / ISO MJ size; onCreateView compares it against 4 and 7 to
     * choose the tolerance letters.
     */
    private var mGewPos = 0
    /**
     * Button clicks since the last interstitial; persisted by saveWerbeCounter so the count
     * survives the fragment being recreated.
     */
    private var mWerbungCount = 0

    /**
     * Divisor from stored values to output: 1.0 when mm is shown, 25.4 when inch is shown, and
     * forced to 1.0 for a custom thread.
     */
    private var mInch = 0.0
    /**
     * Computed from the pitch in onCreateView and divided by mInch once after the type switch;
     * types that never set them keep 0.0.
     */
    private var mBottomRadius = 0.0
    private var mBottomRadiusMin = 0.0

    private var mBohrerDurchmesser: String? = null
    private var mGewindeTyp: String? = null
    /**
     * Not null because getGewInfo reads it with a "1.0" default; for UN Custom it is replaced by
     * the converted, formatted pitch.
     */
    private lateinit var mGewindeSteig: String
    private var mAussInn: String? = null
    private var mAussInnTitel: String? = null
    private var mGewindeSteigTitel: String? = null
    private var mGewindeNenn: String? = null
    private var mIsInch: String? = null
    private var mNennmassMF: String? = null
    private var mUNCustomTol: String? = null
    private var mACMETol: String? = null
    private var mUNJFCTol: String? = null
    /**
     * mTolKlasse2 is parsed with toInt() and used as an index into Klasse2A/Klasse2I, so it must
     * be "0" to "7"; the default "6" yields "g" or "G".
     */
    private var mTolKlasse1: String? = null
    private lateinit var mTolKlasse2: String

    /**
     * Limit values kept as strings from preferences; the text "###" marks a value that does not
     * exist, and it is left untouched by every conversion.
     */
    private lateinit var mAussenMax: String
    private lateinit var mAussenMin: String
    private lateinit var mFlankenMin: String
    private lateinit var mFlankenMax: String
    private lateinit var mKernMin: String
    private lateinit var mKernMax: String
    /**
     * Must be assigned in the type switch before setNormal reads it; every type routed to
     * setNormal has a branch that sets it.
     */
    private lateinit var mZusatzInfo: String

    /**
     * When true, the interstitial on the button is never requested.
     */
    private var mIsPremium = false

    /**
     * When set, a UN Custom pitch is taken as threads per inch and turned into millimetres: 20
     * becomes 25.4 / 20 = 1.27.
     */
    private var mIsUNCustom_mm_inch = false

    /**
     * Custom thread parameters, read from raw double bits; the angle is stored as an int.
     */
    private var mCustomNenn = 0.0
    private var mCustomKern = 0.0
    private var mCustomSteig = 0.0
    private var mCustomWinkel = 0.0

    private lateinit var img1: ImageView
    private lateinit var img2: ImageView
    private lateinit var imgLarge: ImageView

    /**
     * Numbers shown in tv2 and tv6, already in the output unit; tvGewt shows half their
     * difference.
     */
    private var mDoubletv2 = 0.0
    private var mDoubletv6 = 0.0

    /**
     * Pitch as a number, in the stored unit, used for the drill size, the NPT core and the bottom
     * radii.
     */
    private var mSteigung = 0.0

    /**
     * Index 6 picks "G" for Innen and "g" for Aussen, e.g. tolerance "6" + "g" = "6g".
     */
    private val Klasse2I = arrayOf("A","B","C","D","E","F","G","H")
    private val Klasse2A = arrayOf("a","b","c","d","e","f","g","h")

    /**
     * Runs after onCreateView, so all fields are loaded and mGewindeTyp has already been renamed
     * to "Custom" or "UN Custom"; that is why those literals match here.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val activity = activity as MainActivity
        val ab = activity.supportActionBar
        ab?.setHomeButtonEnabled(true)
        // Default subtitle; the branches below overwrite it for ISO MF, ISO M, Custom and UN
        // Custom, while other types keep it.
        ab?.subtitle = "$mAussInnTitel $mGewindeNenn x $mGewindeSteig"
        if (mGewindeTyp == "ISO MF") {
            if (mAussInn == "Aussen") {
                // Example: class 1 "6" and class 2 index "6" give "...x1.0 6g".
                ab?.subtitle = "$mAussInnTitel ISO MF $mNennmassMF" + "x" +
                        "$mGewindeSteigTitel $mTolKlasse1" + Klasse2A[mTolKlasse2.toInt()]
            } else {
                ab?.subtitle = "$mAussInnTitel ISO MF $mNennmassMF" + "x" +
                        "$mGewindeSteigTitel $mTolKlasse1" + Klasse2I[mTolKlasse2.toInt()]
            }
        } else if (mGewindeTyp == "ISO M") {
            ab?.subtitle = "$mAussInnTitel ISO $mGewindeNenn" + "x" +
                    "$mGewindeSteigTitel"
        } else {
            if (mGewindeTyp == "Custom") {
                // Uses the raw doubles rather than df, so Kotlin's toString shows e.g. "10.0x1.5".
                ab?.subtitle = "$mAussInnTitel ${getString(R.string.txt_customthread)} " +
                        "$mCustomNenn" + "x" +
                        "$mCustomSteig"

            }
            if (mGewindeTyp == "UN Custom") {
                ab?.subtitle = "$mAussInnTitel $mGewindeNenn - $mGewindeSteigTitel"
            }
        }
        val myFab =
            v.findViewById<FloatingActionButton>(R.id.fab_nc_code)
        myFab.setOnClickListener {
            // Each click counts; for non-premium users the third click (count 3 > 2) requests the
            // interstitial and restarts the count at 0.
            mWerbungCount++
            if (!mIsPremium && mWerbungCount > 2) {
                val mAdd = MyAddService.getInstance(requireActivity())
                mAdd.showInterstitial()
                mWerbungCount = 0
            }
            // Saved on every click so getGewInfo can restore the count next time.
            saveWerbeCounter()

            val fm2 = Fragment_nc_Code()
            // Replaced with a back-stack entry, so Back returns to this sheet; the four animations
            // cover enter, exit, pop-enter and pop-exit.
            requireActivity().supportFragmentManager.beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_right,
                    R.anim.slide_in_left, R.anim.slide_out_left
                )
                .replace(R.id.fragment_container, fm2, "nc_code")
                .commit()
        }
        // View.animate() returns the view's single ViewPropertyAnimator, so the delay set here
        // applies to the translation started on the next line, which moves the button up by the
        // dimension.
        myFab.animate().setStartDelay(1000)
        myFab.animate().translationY(-resources.getDimension(R.dimen.fab_animate))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Adds no items and handles none; tied to viewLifecycleOwner so it is removed together
        // with this view.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return false
                }
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )

        val v = inflater.inflate(R.layout.fragment_toleranzen, container, false)
        // tv1 gets the header text built further down.
        val tv1 = v.findViewById<TextView>(R.id.tv_anzeige_gewaehlt_2)

        tv2 = v.findViewById(R.id.tv_aussen_max_erg)
        tv2mittel = v.findViewById(R.id.tv_aussen_mittel_erg)
        tv3 = v.findViewById(R.id.tv_aussen_min_erg)
        tv4 = v.findViewById(R.id.tv_flanken_max_erg)
        tv4mittel = v.findViewById(R.id.tv_flanken_mittel)
        tv5 = v.findViewById(R.id.tv_flanken_min_erg)
        tv6 = v.findViewById(R.id.tv_kern_max_erg)
        tv6mittel = v.findViewById(R.id.tv_kern_mittel)
        tv7 = v.findViewById(R.id.tv_kern_min_erg)
        tv8 = v.findViewById(R.id.tv_bohrerD)
        tv10 = v.findViewById(R.id.tv_kern_d)
        tv11 = v.findViewById(R.id.tv_flanken_d)
        tv12 = v.findViewById(R.id.tv_einschrlg)
        tv13 = v.findViewById(R.id.tv_einschr)
        tv14 = v.findViewById(R.id.tv_btm_rinfo)
        tv15 = v.findViewById(R.id.tv_btm_rinfo_min)
        tv16 = v.findViewById(R.id.tv_btm_r)
        tv17 = v.findViewById(R.id.tv_btm_r_min)
        val tvGewt = v.findViewById<TextView>(R.id.tv_gewt)

        img1 = v.findViewById(R.id.imageView)
        img2 = v.findViewById(R.id.imgView_BohrD)
        val imgInfo = v.findViewById<ImageView>(R.id.ivInfoMW)
        imgLarge = v.findViewById(R.id.imageViewLarge)


        // Both loads must come first: the formatter choice depends on mIsInch, which getGewInfo
        // rewrites to "mm" or "inch".
        getGewInfo()
        getGewToleranzen()
        // DECIMAL FORMAT
        df = when(mIsInch){
            "mm" -> {
                DecimalFormat("#0.00#")
            }
            else -> {
                DecimalFormat("#0.00##")
            }
        }

        val symbols = DecimalFormatSymbols.getInstance(Locale.US)
        symbols.decimalSeparator = '.'
        df.decimalFormatSymbols = symbols

        // On a non-numeric value a toast shows the exception and the rest of onCreateView
        // continues with whatever fields were already set.
        try {
            mSteigung = mGewindeSteig.toDouble()
            mGewindeSteigTitel = mGewindeSteig
            // The stored type is the localized display name; renaming it to a fixed literal lets
            // later checks in this class match on any language.
            if (mGewindeTyp == "UN ${getString(R.string.txt_customthread)}") {
                mGewindeTyp = "UN Custom"
                if(mIsUNCustom_mm_inch) mSteigung = 25.4 / mSteigung
                mGewindeSteig = df.format(mSteigung)
            }
            // For a custom thread mInch is 1.0, so only these three values are derived; the drill
            // is nominal minus pitch, e.g. 10.0 - 1.5 formats as "8.50".
            if (mGewindeTyp == getString(R.string.txt_customthread)) {
                mGewindeTyp = "Custom"
                img1.setImageResource(R.mipmap.custom)
                mKernMax = df.format(mCustomKern)
                mAussenMax = df.format(mCustomNenn)
                mBohrerDurchmesser = df.format(mCustomNenn - mCustomSteig)
            } else {
                    // Drill from the major-diameter maximum minus the pitch, then converted: 10.0
                    // - 1.5 = 8.5 mm, or 8.5 / 25.4 = 0.3346 for inch.
                    if (mGewindeTyp == "ISO M" || mGewindeTyp == "ISO MF" || mGewindeTyp == "ISO MJ" || mGewindeTyp == "UN Custom") {
                    val aussenMax = mAussenMax.toDouble()
                    mBohrerDurchmesser = df.format((aussenMax - mSteigung) / mInch)
                }
                else {
                    // Other types drill at the mean of the core limits, falling back to the
                    // maximum when the minimum is "###": 8.0 and 8.4 give 8.2.
                    val kernMin = (if (mKernMin == "###") mKernMax else mKernMin).toDouble()
                    val kernMax = mKernMax.toDouble()
                    mBohrerDurchmesser = df.format(((kernMin + kernMax) / 2) / mInch)
                }
                // The drill size is computed before this block because it must read the
                // unconverted strings; here each present value is divided once and reformatted.
                if (mFlankenMax != "###") mFlankenMax = df.format(mFlankenMax.toDouble() / mInch)
                if (mFlankenMin != "###") mFlankenMin = df.format(mFlankenMin.toDouble() / mInch)
                if (mKernMax != "###") mKernMax = df.format(mKernMax.toDouble() / mInch)
                if (mKernMin != "###") mKernMin = df.format(mKernMin.toDouble() / mInch)
                if (mAussenMax != "###") mAussenMax = df.format(mAussenMax.toDouble() / mInch)
                if (mAussenMin != "###") mAussenMin = df.format(mAussenMin.toDouble() / mInch)
            }
        } catch (ex: NumberFormatException) {
            Toast.makeText(requireActivity(), "Exception:Double ThirdFragment " + ex, Toast.LENGTH_LONG).show()
        }
        // Local copy so GasRohr can be matched under a fixed name while mGewindeTyp keeps the
        // localized name for the header.
        var typ = mGewindeTyp
        var d = ""
        var prefix = ""
        if (typ == getString(R.string.txt_gasrohrname)) typ = "GasRohr"
        if (typ != null) {
            // Each branch sets the picture, the extra note, the bottom radius as a factor times
            // the pitch, and which min/radius rows stay visible; types not listed change nothing.
            when (typ) {
                "UNJF", "UNJC", "ISO MJ" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    img1.setImageResource(R.mipmap.ctc60)
                    // Two radii, so both radius rows are shown: pitch 1.0 gives 0.18042 max and
                    // 0.15011 min before division by mInch.
                    mBottomRadius = (.18042 * mSteigung)
                    mBottomRadiusMin = (.15011 * mSteigung)
                    tv16.text = getString(R.string.txt_btm_radius_info_max)
                    tv17.text = getString(R.string.txt_btm_radius_info_min)
                    tv15.visibility = View.VISIBLE
                    tv17.visibility = View.VISIBLE
                }
                "ISO MF", "UN Custom" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = getString(R.string.txt_theore_mf)
                    img1.setImageResource(R.mipmap.ctc60)
                    // Only a maximum radius is set, so the minimum rows are hidden and
                    // mBottomRadiusMin stays 0.0.
                    mBottomRadius = (.144338 * mSteigung)
                    tv16.text = getString(R.string.txt_btm_radius_info)
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "ISO M" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    img1.setImageResource(R.mipmap.ctc60)
                    mBottomRadius = (.144338 * mSteigung)
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                    tv16.text = getString(R.string.txt_btm_radius_info)
                }
                "BSF", "Whitworth", "GasRohr" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    img1.setImageResource(R.mipmap.ctc55)
                    mBottomRadius = .13733 * mSteigung
                    tv16.text = getString(R.string.txt_btm_radius_info)
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "UNC", "UNF", "UNEF" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    img1.setImageResource(R.mipmap.ctc60)
                    mBottomRadius = .14434 * mSteigung
                    // External UNC/UNF/UNEF hides the core-minimum row.
                    if (mAussInn == "Aussen") {
                        tv7.visibility = View.GONE
                    }
                    tv16.text = getString(R.string.txt_btm_radius_info)
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "BA" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    img1.setImageResource(R.mipmap.ba)
                    mBottomRadius = .18083 * mSteigung
                    tv16.text = getString(R.string.txt_btm_radius_info)
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "NPT" -> {
                    // NPT sets no radius, and all four radius rows are hidden.
                    tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    img1.setImageResource(R.drawable.npt_erg)
                    tv16.text = getString(R.string.txt_btm_radius_info)
                    tv14.visibility = View.GONE
                    tv15.visibility = View.GONE
                    tv16.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "UNS" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    img1.setImageResource(R.mipmap.ctc60)
                    mBottomRadius = .14434 * mSteigung
                    mBottomRadiusMin = .10826 * mSteigung
                    if (mAussInn == "Aussen") {
                        tv7.visibility = View.GONE
                    }
                    tv16.text = getString(R.string.txt_btm_radius_info_max)
                    tv17.text = getString(R.string.txt_btm_radius_info_min)
                    tv15.visibility = View.VISIBLE
                    tv17.visibility = View.VISIBLE
                }
                "ACME" -> {
                    if (mAussInn == "Aussen") {
                        mZusatzInfo = ""
                        tv3.visibility = View.VISIBLE
                        img1.setImageResource(R.drawable.acme_aussen_29)
                    } else {
                        // Internal ACME replaces the drill computed earlier with the array entry
                        // at mACMEPos, converted to the output unit.
                        d = resources.getStringArray(R.array.acmebohr)[mACMEPos]
                        mBohrerDurchmesser = df.format(d.toDouble() / mInch)
                        mZusatzInfo = ""
                        img1.setImageResource(R.drawable.acme_innen_29)
                        tv2.visibility = View.VISIBLE
                    }
                    tv14.visibility = View.GONE
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                    tv16.visibility = View.GONE
                }
                "NPSC" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    // NPSC and NPSF take the drill from their own arrays and hide the core minimum
                    // and radius rows.
                    d = resources.getStringArray(R.array.npscbohr)[mNPSCPos]
                    mBohrerDurchmesser = df.format(d.toDouble() / mInch)
                    img1.setImageResource(R.drawable.npsf_c)
                    tv7.visibility = View.GONE
                    tv14.visibility = View.GONE
                    tv15.visibility = View.GONE
                    tv16.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "NPSF" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    d = resources.getStringArray(R.array.npsfbohr)[mNPSFPos]
                    mBohrerDurchmesser = df.format(d.toDouble() / mInch)
                    img1.setImageResource(R.drawable.npsf_c)
                    tv7.visibility = View.GONE
                    tv14.visibility = View.GONE
                    tv15.visibility = View.GONE
                    tv16.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "NPSM" -> {
                    if (mAussInn == "Aussen") tv3.visibility = View.VISIBLE
                    else tv3.visibility = View.GONE
                    mZusatzInfo = ""
                    if (mAussInn == "Aussen") {
                        tv7.visibility = View.GONE
                    }
                    img1.setImageResource(R.mipmap.ctc60)
                    tv14.visibility = View.GONE
                    tv15.visibility = View.GONE
                    tv16.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                "BSPP Rp" -> {
                    // BSPP Rp hides all minimum rows, leaving only maxima.
                    mZusatzInfo = ""
                    img1.setImageResource(R.mipmap.ctc55)
                    mBottomRadius = .137329 * mSteigung
                    tv16.text = getString(R.string.txt_btm_radius_info)
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                    tv3.visibility = View.GONE
                    tv5.visibility = View.GONE
                    tv7.visibility = View.GONE
                }
                "BSPT Rc" -> {
                    // The picture depends on Aussen/Innen; the drill shown later for this type
                    // comes from setNPT_BSPTR_BSPTRc.
                    if (mAussInn == "Aussen") {
                        img1.setImageResource(R.mipmap.bspt_aussen)
                    } else {
                        d = resources.getStringArray(R.array.acmebohr)[mACMEPos]
                        mBohrerDurchmesser = df.format(d.toDouble() / mInch)
                        img1.setImageResource(R.mipmap.bspt_innen)
                        tv2.visibility = View.VISIBLE
                    }
                    mZusatzInfo = ""
                    mBottomRadius = .137329 * mSteigung
                    tv16.text = getString(R.string.txt_btm_radius_info)
                    tv3.visibility = View.GONE
                    tv15.visibility = View.GONE
                    tv17.visibility = View.GONE
                }
                else -> {
                }
            }
        }
        // Single conversion of both radii to the output unit after the switch.
        mBottomRadius /= mInch
        mBottomRadiusMin /= mInch
        // Tolerance designation appended to the header; stays empty for types that set none below.
        var gt: String? = ""
        if (mGewindeTyp == "ACME") {
            gt = mACMETol
        }
        if (mGewindeTyp == "UN Custom") {
            gt = mUNCustomTol
        }
        if (mGewindeTyp == "UNJF" || mGewindeTyp == "UNJC") {
            gt = mUNJFCTol
        }
        if (mAussInn == "Aussen") {
            if (mGewindeTyp == "ISO M") {
                prefix = "ISO"
                // ISO M size positions above 4 use "6g", others "6h"; position 3 gives "6h".
                gt = if (mGewPos > 4) "6g" else "6h"
            }
            if (mGewindeTyp == "ISO MJ") {
                prefix = "ISO"
                gt = "4h6h"
            }
            // ISO MF builds its designation from the two class parts instead of gt.
            if (mGewindeTyp == "ISO MF"){
                    txt = getString(R.string.txt_Aussen) + "\n" +
                            "$mGewindeTyp $mNennmassMF" + "x" + "$mGewindeSteig $mTolKlasse1" +
                            Klasse2A[mTolKlasse2.toInt()]
                }
                else {
                // Custom threads show raw nominal and pitch with the designation; all other types
                // use prefix, nominal and pitch.
                if (mGewindeTyp == "Custom") txt = getString(R.string.txt_Aussen) +
                        "\n" +
                        getString(R.string.txt_customthread) + " Ø" + "$mCustomNenn" + "x" +
                        "$mCustomSteig $gt" else txt = getString(R.string.txt_Aussen) +
                        "\n" + "$prefix $mGewindeNenn" + "x" + "$mGewindeSteig $gt"
            }
        } else {
            if (mGewindeTyp == "ISO M") {
                prefix = "ISO"
                gt = if (mGewPos > 4) "6H" else "5H"
            }
            if (mGewindeTyp == "ISO MJ") {
                prefix = "ISO"
                // Internal ISO MJ uses "4H5H" above position 7, so position 8 gives "4H5H".
                gt = if (mGewPos > 7) "4H5H" else "4H6H"
            }
            if (mGewindeTyp == "ISO MF"){
                txt = getString(R.string.txt_Innen) + "\n" +
                        "$mGewindeTyp $mNennmassMF" + "x" + "$mGewindeSteig $mTolKlasse1" +
                        Klasse2I[mTolKlasse2.toInt()]
            }
            else {
                if (mGewindeTyp == "Custom") txt = getString(R.string.txt_Innen) +
                        "\n" +
                        getString(R.string.txt_customthread) + " Ø" + "$mCustomNenn" + "x" +
                        "$mCustomSteig $gt" else txt = getString(R.string.txt_Innen) + "\n" +
                        "$prefix $mGewindeNenn" + "x" + "$mGewindeSteig $gt"
            }
        }
        tv1.text = txt
        // "Custom" only matches because mGewindeTyp was renamed before typ was copied; every
        // listed type fills mDoubletv2 and mDoubletv6 before they are used below.
        if (typ != null) {
            when (typ) {
                "NPT", "BSPT Rc" -> setNPT_BSPTR_BSPTRc()
                "Custom" -> setCUSTOM()
                "ISO MF", "ISO MJ", "UN Custom", "BA", "BSF", "UNC", "UNF", "UNS", "ACME",
                "NPSC", "NPSF", "NPSM", "UNEF", "UNJC", "UNJF", "ISO M", "Whitworth", "BSPP Rp",
                "GasRohr" -> setNormal()
                else -> {}
            }
        }

        // Half the difference between the tv2 and tv6 numbers: 10.0 and 8.376 give 0.812.
        val gew = (mDoubletv2 - mDoubletv6) / 2
        tvGewt.text = df.format(gew)

        // Rotates a copy of the current picture by 90 degrees with filtering and shows it in the
        // overlay view; img1 itself is unchanged.
        img1.setOnClickListener{
            val picture = img1.drawable as BitmapDrawable
            // Receive the bitmap
            val bitmap = picture.bitmap
            // Create matrix object to alter the graphics
            val matrix = Matrix()
            // Rotate by 90 degrees
            matrix.postRotate(90F)
            // Create alter bitmap with respect to matrix
            val rotatedBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // Assign altered bitmap to the ImageView
            imgLarge.setImageBitmap(rotatedBitmap)
            imgLarge.visibility = View.VISIBLE
        }
        imgLarge.setOnClickListener{
            // INVISIBLE keeps the overlay's layout space while hiding it.
            imgLarge.visibility = View.INVISIBLE
        }
        imgInfo.setOnClickListener{
            alertMWInfo()
        }
        return v
    }

    /**
     * Values come from the per-size string arrays at mNPTPos or mBSPTPos, not from the tolerance
     * preferences; each is divided by mInch and only max rows are shown.
     */
    private fun setNPT_BSPTR_BSPTRc() {
        var ini = ""
        if (mGewindeTyp == "NPT") {
            ini = resources.getStringArray(R.array.nptbohr)[mNPTPos]
            val bohrD = df.format(ini.toDouble() / mInch)
            img2.visibility = View.GONE
            tv3.visibility = View.GONE
            tv5.visibility = View.GONE
            tv7.visibility = View.GONE
            tv8.visibility = View.GONE
            ini = resources.getStringArray(R.array.nptth)[mNPTPos]
            var p = ini.toDouble()
            mDoubletv2 = p / mInch
            txt = df.format(mDoubletv2) + " " + mIsInch
            tv2.text = txt
            // NPT has no radius, so "###" is shown in the radius row.
            txt = "###"
            tv14.text = txt
            ini = resources.getStringArray(R.array.nptfl)[mNPTPos]
            p = ini.toDouble()
            txt = df.format(p / mInch) + " " + mIsInch
            tv4.text = txt
            txt = getString(R.string.txt_flanken_d_npt)
            tv11.text = txt
            txt = getString(R.string.txt_npt_L1)
            tv12.text = txt
            txt = getString(R.string.txt_core_d_npt)
            tv10.text = txt
            ini = resources.getStringArray(R.array.npteslg)[mNPTPos]
            txt = df.format(ini.toDouble() / mInch) + " " + mIsInch
            tv13.text = txt
            // Core is the flank value minus 0.8 times the pitch, both in stored units: 10.0 - 0.8
            // = 9.2 before conversion.
            p -= mSteigung * 0.8
            txt = df.format(p / mInch) + " " + mIsInch
            tv6.text = txt
            mDoubletv6 = p / mInch
            if (mAussInn == "Innen") {
                // Only internal threads show the drill row, using the array drill computed at the
                // top.
                img2.visibility = View.VISIBLE
                tv3.visibility = View.GONE
                tv8.visibility = View.VISIBLE
                txt = getString(R.string.txt_bohrdurchmesser) + " " + bohrD + " " + mIsInch
                tv8.text = txt
            }
            // Midpoints still use the preference strings, not the array values shown above.
            calcMW(mAussenMax, mAussenMin, tv2mittel)
            calcMW(mFlankenMax, mFlankenMin, tv4mittel)
            calcMW(mKernMax, mKernMin, tv6mittel)
        } else {   // BSPTRC
            ini = resources.getStringArray(R.array.bsptbohr)[mBSPTPos]
            val bohrD = df.format(ini.toDouble() / mInch)
            img2.visibility = View.GONE
            tv3.visibility = View.GONE
            tv5.visibility = View.GONE
            tv7.visibility = View.GONE
            tv8.visibility = View.GONE
            ini = resources.getStringArray(R.array.bsptth)[mBSPTPos]
            var p = ini.toDouble()
            mDoubletv2 = p / mInch
            txt = df.format(mDoubletv2) + " " + mIsInch
            tv2.text = txt
            // BSPT Rc, unlike NPT, shows the already converted bottom radius.
            txt = df.format(mBottomRadius) + " " + mIsInch
            tv14.text = txt
            ini = resources.getStringArray(R.array.bsptfl)[mBSPTPos]
            p = ini.toDouble()
            txt = df.format(p / mInch) + " " + mIsInch
            tv4.text = txt
            txt = getString(R.string.txt_flanken_d_max)
            tv11.text = txt
            txt = getString(R.string.txt_npt_L1)
            tv12.text = txt
            txt = getString(R.string.txt_kern_d_max)
            tv10.text = txt
            ini = resources.getStringArray(R.array.bspteslg)[mBSPTPos]
            p = ini.toDouble()
            txt = df.format(p / mInch) + " " + mIsInch
            tv13.text = txt
            txt = "$mKernMax $mIsInch"
            tv6.text = txt
            // mKernMax was converted in onCreateView, so this stays in the output unit like
            // mDoubletv2.
            mDoubletv6 = mKernMax.toDouble()
            if (mAussInn == "Innen") {
                img2.visibility = View.VISIBLE
                tv3.visibility = View.GONE
                tv8.visibility = View.VISIBLE
                txt =
                    getString(R.string.txt_bohrdurchmesser) + " " + bohrD + " " + mIsInch
                tv8.text = txt
                txt = "$mKernMax $mIsInch"
                tv6.text = txt
            }
            calcMW(mAussenMax, mAussenMin, tv2mittel)
            calcMW(mFlankenMax, mFlankenMin, tv4mittel)
            calcMW(mKernMax, mKernMin, tv6mittel)
        }
    }

    /**
     * Shows the info dialog each time the view is built, hides flank and single-limit rows, and
     * reuses the radius rows for angle and pitch.
     */
    private fun setCUSTOM() {
        showAlertInfo()
        tv12.visibility = View.GONE
        tv13.visibility = View.GONE
        tv3.visibility = View.GONE
        tv11.visibility = View.GONE
        tv4.visibility = View.GONE
        tv5.visibility = View.GONE
        tv7.visibility = View.GONE
        img1.setImageResource(R.mipmap.custom)
        tv16.text = getString(R.string.txt_custom_angle)
        tv14.text = df.format(mCustomWinkel)
        tv17.text = getString(R.string.txt_custom_steig)
        tv15.text = df.format(mCustomSteig) + " " + mIsInch
        if (mAussInn == "Aussen") {
            tv10.text = getString(R.string.txt_kern_d_custom)
            txt = "$mAussenMax $mIsInch"
            tv2.text = txt
            // mAussenMax and mKernMax were set from the custom doubles in onCreateView, so these
            // parses receive formatted numbers.
            mDoubletv2 = mAussenMax.toDouble()
            txt = "$mKernMax $mIsInch"
            tv6.text = txt
            mDoubletv6 = mKernMax.toDouble()
            tv8.visibility = View.GONE
            img2.visibility = View.GONE
            calcMW(mAussenMax, mAussenMin, tv2mittel)
            calcMW(mFlankenMax, mFlankenMin, tv4mittel)
            calcMW(mKernMax, mKernMin, tv6mittel)
        } else {
            txt = "$mKernMax $mIsInch"
            tv6.text = txt
            mDoubletv6 = mKernMax.toDouble()
            txt = "$mAussenMax $mIsInch"
            tv2.text = txt
            mDoubletv2 = mAussenMax.toDouble()
            img2.visibility = View.VISIBLE
            tv8.visibility = View.VISIBLE
            // Drill is nominal minus pitch, formatted in onCreateView.
            txt = getString(R.string.txt_bohrdurchmesser) + " " + mBohrerDurchmesser + " " + mIsInch
            tv8.text = txt
            calcMW(mAussenMax, mAussenMin, tv2mittel)
            calcMW(mFlankenMax, mFlankenMin, tv4mittel)
            calcMW(mKernMax, mKernMin, tv6mittel)
        }
    }

    /**
     * Shows max/min pairs from the converted strings; mZusatzInfo and mBohrerDurchmesser must
     * already be set by onCreateView.
     */
    private fun setNormal() {
        tv12.visibility = View.GONE
        tv13.visibility = View.GONE
        txt = getString(R.string.txt_max) + " " + mAussenMax + " " + mIsInch
        tv2.text = txt
        mDoubletv2 = mAussenMax.toDouble()
        txt = df.format(mBottomRadius) + " " + mIsInch
        tv14.text = txt
        txt = df.format(mBottomRadiusMin) + " " + mIsInch
        tv15.text = txt
        txt = getString(R.string.txt_min) + " $mAussenMin $mIsInch"
        tv3.text = txt
        if (mAussInn == "Aussen") {
            txt = getString(R.string.txt_max) + " " + mFlankenMax + " " + mIsInch
            tv4.text = txt
            txt = getString(R.string.txt_min) + " " + mFlankenMin + " " + mIsInch
            tv5.text = txt
            txt = getString(R.string.txt_max) + " " + mKernMax + " " + mIsInch
            tv6.text = txt
            mDoubletv6 = mKernMax.toDouble()
            txt = getString(R.string.txt_min) + " " + mKernMin + " " + mIsInch
            // The core-minimum row joins two spans: the value at the standard text size and
            // mZusatzInfo at the smaller size; an empty note still gets a zero-length span.
            val extraLarge = resources.getDimensionPixelSize(R.dimen.stdrt_txt_size)
            val smaller = resources.getDimensionPixelSize(R.dimen.smaller_txt_size)
            val ss1 = SpannableString(txt)
            val ass1 = AbsoluteSizeSpan(extraLarge)
            ss1.setSpan(ass1, 0, txt.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            val ss2 = SpannableString(mZusatzInfo)
            val ass2 = AbsoluteSizeSpan(smaller)
            ss2.setSpan(ass2, 0, mZusatzInfo.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            val text = TextUtils.concat(ss1, " ", ss2)
            tv7.text = text
            img2.visibility = View.GONE
            tv8.visibility = View.GONE
            calcMW(mAussenMax, mAussenMin, tv2mittel)
            calcMW(mFlankenMax, mFlankenMin, tv4mittel)
            calcMW(mKernMax, mKernMin, tv6mittel)
        } else {
            // For Innen the labels are applied opposite to the field names: mFlankenMax and
            // mKernMax carry the min label, mFlankenMin and mKernMin the max label.
            txt = getString(R.string.txt_min) + " " + mFlankenMax + " " + mIsInch
            tv4.text = txt
            txt = getString(R.string.txt_max) + " " + mFlankenMin + " " + mIsInch
            tv5.text = txt
            txt = getString(R.string.txt_min) + " " + mKernMax + " " + mIsInch
            tv6.text = txt
            mDoubletv6 = mKernMax.toDouble()
            txt = getString(R.string.txt_max) + " " + mKernMin + " " + mIsInch
            val extraLarge = resources.getDimensionPixelSize(R.dimen.stdrt_txt_size)
            val smaller = resources.getDimensionPixelSize(R.dimen.smaller_txt_size)
            val ss1 = SpannableString(txt)
            val ass1 = AbsoluteSizeSpan(extraLarge)
            ss1.setSpan(ass1, 0, txt.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            val ss2 = SpannableString(mZusatzInfo)
            val ass2 = AbsoluteSizeSpan(smaller)
            ss2.setSpan(ass2, 0, mZusatzInfo.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            val text = TextUtils.concat(ss1, " ", ss2)
            tv7.text = text
            // The major-diameter row is labelled max for ACME and min for every other internal
            // type.
            txt = if (mGewindeTyp == "ACME") {
                getString(R.string.txt_max) + " " + mAussenMax + " " + mIsInch
            } else {
                getString(R.string.txt_min) + " " + mAussenMax + " " + mIsInch
            }
            tv2.text = txt
            mDoubletv2 = mAussenMax.toDouble()
            txt = df.format(mBottomRadius) + " " + mIsInch
            tv14.text = txt
            txt = df.format(mBottomRadiusMin) + " " + mIsInch
            tv15.text = txt
            img2.visibility = View.VISIBLE
            tv8.visibility = View.VISIBLE
            txt = getString(R.string.txt_bohrdurchmesser) + " " + mBohrerDurchmesser + " " + mIsInch
            tv8.text = txt
            calcMW(mAussenMax, mAussenMin, tv2mittel)
            calcMW(mFlankenMax, mFlankenMin, tv4mittel)
            calcMW(mKernMax, mKernMin, tv6mittel)
        }
    }
    /**
     * Info dialog for custom threads with a single OK button that dismisses it.
     */
    private fun showAlertInfo(){
        val builder = AlertDialog.Builder(requireActivity())
            builder.setTitle(getString(R.string.action_info))
            builder.setMessage(getString(R.string.txt_info_custom))
            builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
            builder.create()
            builder.show()
        }

    private fun getGewInfo() {
        // Reads the selection with defaults, so a missing key yields an ISO M external thread with
        // pitch "1.0".
        val p = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        mAussInnTitel = p.getString("AUSSINNTITEL","")

        mGewindeTyp = p.getString("GEWTYP", "ISO M")
        mGewindeSteig = p.getString("STEIGUNG", "1.0")!!
        mAussInn = p.getString("AUSSINN", "Aussen")
        mGewindeNenn = p.getString("GEWNENN", "M1.0")
        mNennmassMF = p.getString("NENNMASSString", "1.0")
        mNPTPos = p.getInt("MNPTPOS", 0)
        mBSPTPos = p.getInt("MBSPTPOS", 0)
        mNPSFPos = p.getInt("MNPSFPOS", 0)
        mNPSCPos = p.getInt("MNPSCPOS", 0)
        mACMEPos = p.getInt("MACMEPOS", 0)
        mGewPos = p.getInt("MGEWPOS", 1)

        mTolKlasse1 = p.getString("prefmTolKlasse1","6")
        mTolKlasse2 = p.getString("prefmTolKlasse2","6")!!

        // Custom doubles are stored as raw long bits and decoded with longBitsToDouble, so the
        // writer must store them the same way.
        mCustomNenn = java.lang.Double.longBitsToDouble(p.getLong("mCustomNenn", 1L))
        mCustomKern = java.lang.Double.longBitsToDouble(p.getLong("mCustomKern", 1L))
        mCustomSteig = java.lang.Double.longBitsToDouble(p.getLong("mCustomSteig", 1L))
        mCustomWinkel = p.getInt("mCustomWinkel", 1).toDouble()
        // UN_Tol 0, 1 or 2 replaces both class parts and builds the designation from its value
        // plus 1, e.g. 1 gives "2A" for Aussen or "2B" otherwise.
        val mUNTol = p.getInt("UN_Tol", -1)
        if(mUNTol > -1) {
            when (mUNTol) {
                0 -> {
                    mTolKlasse1 = "5"
                    mTolKlasse2 = "6"
                }

                1 -> {
                    mTolKlasse1 = "3"
                    mTolKlasse2 = "6"
                }

                2 -> {
                    mTolKlasse1 = "1"
                    mTolKlasse2 = "7"
                }
            }
            mUNCustomTol = if (mAussInn == "Aussen") "${mUNTol + 1}A" else "${mUNTol + 1}B"
        }

            mACMETol = p.getString("ACMETol", "2G")
        mUNJFCTol = p.getString("UNJFCTol", "unjf2a2b")

        // "1" means mm output; any other value means inch. The field is then reused as the unit
        // suffix text.
        mIsInch = p.getString("prefMMINCHAusgabe", "1")

        if (mIsInch == "1") {
            mInch = 1.0
            mIsInch = "mm"
        } else {
            mInch = 25.4
            mIsInch = "inch"
        }
        // Custom values are never divided, whatever unit was chosen.
        if (mGewindeTyp == getString(R.string.txt_customthread)) mInch = 1.0

        mIsUNCustom_mm_inch = p.getBoolean("prefUnCustom_mm_inch",false)
        mIsPremium = p.getBoolean("MISPREMIUM", false)
        mWerbungCount = p.getInt("prefmWerbungCount", 0)
    }
    /**
     * Missing keys give "-1", which survives conversion as a negative number and makes calcMW hide
     * the midpoint.
     */
    private fun getGewToleranzen() {
        val p = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        mAussenMax = p.getString("prefmAussenMax", "-1")!!
        mAussenMin = p.getString("prefmAussenMin", "-1")!!
        mFlankenMax = p.getString("prefmFlankenMax", "-1")!!
        mFlankenMin = p.getString("prefmFlankenMin", "-1")!!
        mKernMax = p.getString("prefmKernMax", "-1")!!
        mKernMin = p.getString("prefmKernMin", "-1")!!
    }
    /**
     * apply() writes asynchronously; the in-memory preferences see the new count at once.
     */
    private fun saveWerbeCounter() {
        val p = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val prefsedit = p.edit()
        prefsedit.putInt("prefmWerbungCount", mWerbungCount)
        prefsedit.apply()
    }
    /**
     * Midpoint of a max/min pair: "###" counts as 0, and "10.00" with "9.80" shows 9.90. Any other
     * non-numeric text is rethrown wrapped in a RuntimeException.
     */
    private fun calcMW(mStringMax: String, mStringMin: String, tvAT: TextView) {
        var d1: Double
        var d2: Double
        var maxText = mStringMax
        if (maxText.contains("###")) maxText = "0"
        var minText = mStringMin
        if (minText.contains("###")) minText = "0"
        try {         // Abfrage auf Zahl 1
            d1 = maxText.toDouble()
            d2 = minText.toDouble()
            val sum = d1 + d2
            val avg = sum / 2
            @SuppressLint("SetTextI18n") val avg1 = "${getString(R.string.txt_mittelwert)} ${df.format(avg)} $mIsInch"
            tvAT.text = avg1
        } catch (e: NumberFormatException) {
            throw RuntimeException(e)
        }
        // Hidden when either limit is 0 or below (missing or "###") or both are equal; INVISIBLE
        // keeps the row's space.
        if (d1 <= 0.0 || d2 <= 0.0) // min max
            tvAT.visibility = View.INVISIBLE
        else if (d1 == d2) tvAT.visibility = View.INVISIBLE
        else tvAT.visibility = View.VISIBLE
    }
    /**
     * Explains the midpoint values; the two message strings are joined without a separator.
     */
    private fun alertMWInfo() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(getString(R.string.action_info))
        val message =
            getString(R.string.txt_info_mw) + getString(R.string.txt_info_mw1)
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create()
        builder.show()
    }
}
