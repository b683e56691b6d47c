package com.solvovan.info.ctc_20

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

// Loads and saves the thread and dialog settings in the default shared preferences, and hides
// the soft keyboard when the fragment resumes.
class Fragment_Ergebnisse : Fragment() {
    private var mGaenge: Int = 1
    private var mGewPos: Int? = null
    private var mErsteTiefe: Double = 0.0
    private var mGewLaenge: Double = 0.0
    private var mStartZ: Double = 0.0
    private var mFlanken: Boolean = true
    private var mGewWinkel: Double = 0.0
    private var mIsInch: String? = null
    private var mACMETol: String? = null
    private var mUNJFCTol: String? = null
    private var mCustomWinkel: Int? = null
    private var mCustomSteig: Double = 0.0
    private var mCustomKern: Double = 0.0
    private var mCustomNenn: Double = 0.0
    private var mNennmassMF: String? = null
    private var mIsPremium: Boolean = false

    private var mGewindeTyp: String? = null
    private var mGewindeNenn: String? = null
    private var mGewindeSteig: String? = null
    private var mAussInn: String? = null
    private var mGewBM: String? = null
    private var mFirstDeepCut: String? = null
    private var mInch: Double = 0.0 // 1 = inch ; 25.4 = mm
    private var mIsThDim: String? = null
    private var G76Mode: String? = null
    private var mG76PQKDdot: Boolean = false
    private var mG76hideA: Boolean = false
    private var schlichtspan: String? = null
    private var Schlichtspantiefe: Double = 0.0
    private var schlichtschnitte: String? = null
    private var iSchlichtschnitte: Int? = null
    private var Freiwinkel: Int? = null
    private var Sicherheitsabstand: Double = 0.0
    private var Anzahlschnitte: Int? = null
    private var mReduziert: Boolean = false
    private var mIsUNCustom_mm_inch: Boolean = false
    private var mSpinnerPos: Int? = null

    private var mAussenMax: String? = null
    private var mAussenMin: String? = null
    private var mFlankenMax: String? = null
    private var mFlankenMin: String? = null
    private var mKernMax: String? = null
    private var mKernMin: String? = null

    private lateinit var tv1: TextView

    /**
     * True only between onResume and onPause.
     */
    private var mIsRunnable = false

    /**
     * takes tolerances for iso metric threads and store them in prefs
     */
    private fun saveGewToleranzen() {
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        editor.putString("prefmAussenMax", mAussenMax)
        editor.putString("prefmAussenMin", mAussenMin)
        editor.putString("prefmFlankenMax", mFlankenMax)
        editor.putString("prefmFlankenMin", mFlankenMin)
        editor.putString("prefmKernMax", mKernMax)
        editor.putString("prefmKernMin", mKernMin)
        // apply() writes asynchronously; readers in this process see the new values at once.
        editor.apply()
    }

    /**
     * takes the index of the iso spinner and puts it in prefs
     * @param pos int pos
     */
    private fun saveIsoSpinner(pos: Int) {
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        editor.putInt("prefmIsoSpinnerPos", pos)
        editor.apply()
    }

    /**
     * stores the status of the usage dialogs
     * @param bstatus boolean status
     * @param item String item
     */
    private fun storeDialogStatus(bstatus: Boolean, item: String) {
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        editor.putBoolean(item, bstatus)
        editor.apply()
    }

    /**
     * returns true if no status has been stored as true for that dialog item
     * @param item String item type
     */
    private fun getDialogStatus(item: String): Boolean {
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // The stored flag is inverted: true here means the dialog has not yet been marked and
        // should be shown.
        return !preferences.getBoolean(item, false)
    }

    /**
     * get thread specific input
     */
    private fun getGewInfo() {
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        mSpinnerPos = preferences.getInt("prefmIsoSpinnerPos", 0)
        mGewindeTyp = preferences.getString("GEWTYP", "ISO M")
        mAussInn = preferences.getString("AUSSINN", "Aussen")
        // "B" only for exactly "Aussen"; any other stored value gives "M".
        mGewBM = if (mAussInn == "Aussen") "B" else "M"
        mNennmassMF = preferences.getString("NENNMASSString", "1.0")
        mGewindeSteig = preferences.getString("STEIGUNG", "1.0")
        // With nothing stored this yields " Q100".
        mFirstDeepCut = " Q" + preferences.getString("prefDeepFirstCut", "100")
        Anzahlschnitte = preferences.getInt("ANZDURCH", 1)
        mGewindeNenn = preferences.getString("GEWNENN", "M1.0")
        mReduziert = preferences.getBoolean("REDUZIERT", false)
        mFlanken = preferences.getBoolean("FLANKEN", false)
        mGewPos = preferences.getInt("MGEWPOS", 1)
        // Doubles are kept as raw long bits, so writers must store them with
        // Double.doubleToLongBits; a missing key with default 0L reads back as 0.0.
        mErsteTiefe = java.lang.Double.longBitsToDouble(preferences.getLong("ERSTETIEFE", 0L))
        mStartZ = java.lang.Double.longBitsToDouble(preferences.getLong("STARTZ", 0L))
        mGewLaenge = java.lang.Double.longBitsToDouble(preferences.getLong("GEWLAENGE", -10L))
        mGewWinkel = java.lang.Double.longBitsToDouble(preferences.getLong("GEWWINKEL", 0L))
        mIsInch = preferences.getString("prefMMINCHAusgabe", "1")
        mGaenge = preferences.getInt("GEWGAENGE", 1)

        mUNJFCTol = preferences.getString("UNJFCTol", "2A2B")
        mACMETol = preferences.getString("ACMETol", "2G")

        // Any value other than "1", including null, selects 25.4.
        mInch = if (mIsInch == "1") 1.0 else 25.4 // 1 = inch ; 25.4 = mm

        mIsUNCustom_mm_inch = preferences.getBoolean("prefUnCustom_mm_inch", false)
        // Must follow the mInch assignment above: a custom thread always gets factor 1.0, whatever
        // the output-unit setting.
        if (mGewindeTyp == getString(R.string.txt_customthread)) {
            mInch = 1.0
        }

        // "-1" is what each tolerance reads as when it was never saved.
        mAussenMax = preferences.getString("prefmAussenMax", "-1")
        mAussenMin = preferences.getString("prefmAussenMin", "-1")
        mFlankenMax = preferences.getString("prefmFlankenMax", "-1")
        mFlankenMin = preferences.getString("prefmFlankenMin", "-1")
        mKernMax = preferences.getString("prefmKernMax", "-1")
        mKernMin = preferences.getString("prefmKernMin", "-1")

        schlichtspan = preferences.getString("prefSchlichtspantiefe", "-1")
        val mG76dotSwitch = preferences.getBoolean("prefSwitchG76dot", false)

        mG76PQKDdot = preferences.getBoolean("prefSwitchG76PQKDdot", false)
        mG76hideA = preferences.getBoolean("prefSwitchG76Ahide", false)

        schlichtschnitte = preferences.getString("prefSchlichtschnitte", "1")
        val freiwinkel = preferences.getString("prefFreiwinkel", "1")
        val sicherheitsabstand = preferences.getString("prefSicherheitsabstand", "1.0")
        mIsThDim = preferences.getString("prefUsethdimensions", "2")
        G76Mode = preferences.getString("prefG76Settings", "2")

        // All four parses share one try, so the first bad value skips the rest, and those fields
        // keep their earlier values.
        try {
            Schlichtspantiefe = java.lang.Double.parseDouble(schlichtspan!!)
            // mG76dotSwitch is read only here; with it set, schlichtspan keeps the stored text as
            // is.
            if (!mG76dotSwitch) {
                // Without the dot switch the depth is scaled by 100 and the dot dropped, e.g.
                // "0.25" gives 25.0, which becomes "250".
                schlichtspan = (Schlichtspantiefe * 100).toString().replace(".", "")
            }
            iSchlichtschnitte = schlichtschnitte!!.toInt()
            Freiwinkel = freiwinkel!!.toInt()
            Sicherheitsabstand = sicherheitsabstand!!.toDouble()
        } catch (nfe: NumberFormatException) {
            Toast.makeText(activity, "Exception:Double getUserSettings $nfe", Toast.LENGTH_LONG).show()
        }

        mCustomNenn = java.lang.Double.longBitsToDouble(preferences.getLong("mCustomNenn", 1L))
        mCustomKern = java.lang.Double.longBitsToDouble(preferences.getLong("mCustomKern", 1L))
        mCustomSteig = java.lang.Double.longBitsToDouble(preferences.getLong("mCustomSteig", 1L))
        mCustomWinkel = preferences.getInt("mCustomWinkel", 1)

        mIsPremium = preferences.getBoolean("MISPREMIUM", false)
    }

    override fun onResume() {
        super.onResume()
        // Set before posting so the delayed hide runs only while the fragment stays resumed.
        mIsRunnable = true
        // hide the soft keyboard shortly after resuming, unless paused meanwhile
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (mIsRunnable) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user opened
                // explicitly stays up.
                imm.hideSoftInputFromWindow(tv1.windowToken, 2)
            }
        }, 200)
    }

    override fun onPause() {
        super.onPause()
        // Cancels the effect of a hide still pending from onResume, so requireActivity is not
        // called after the fragment pauses.
        mIsRunnable = false
    }
}
