/*
 * Turns the thread and machining settings held in the default shared preferences into a lathe
 * threading program, shown in a scrolling text view and shared as plain text. getGewInfo loads the
 * settings into fields, getActualIsoCycle maps the saved list position onto the cycle fields, and
 * MakeG76 picks the dimension table and flank angle, has getGewNennD fill the six tolerance
 * strings, then writes the chosen cycle's program into tv1 and mShareText. MakeG76 reloads the
 * settings but not the cycle fields, so getActualIsoCycle must run before it. All steps share
 * state through mutable fields.
 */
package com.solvovan.info.ctc_20

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.tan

// Results screen: holds the thread state, sets up the layout, the ISO cycle selection
// and the share and info dialogs.
// Erzeugt den Gewinde-G-Code für die Zyklen G76, G32/G33, G92, CYCLE97 und L97.
// Loads and saves the thread and dialog settings in the default shared preferences, and hides
// the soft keyboard when the fragment resumes.
class Fragment_Ergebnisse : Fragment() {

    /**
     * Start Z of the thread, read from preferences as raw long bits. Each further start of a
     * multi-start thread begins one pitch further along, at mStartZ + Steigung * i.
     */
    private var mStartZ = 0.0
    /**
     * Mean outer diameter. The G76 branches keep it in table units and divide only the displayed
     * copy by mInch, while the G32/G33, G92, CYCLE97 and L97 branches store it already divided by
     * mInch.
     */
    private var Nenndurchmesser = 0.0
    private var Steigung = 0.0
    /**
     * Finishing pass count parsed from the "prefSchlichtschnitte" string. The loops over it run
     * from 0 to the value inclusive, so a value of 1 writes two finishing passes.
     */
    private var iSchlichtschnitte: Int? = null
    /**
     * Pass count from "ANZDURCH". MakeG76 lowers it by one after loading dimensions, and the G76
     * and L97 branches add the one back, so G32/G33, G92 and CYCLE97 work with the lowered count.
     * wurzelX divides by whatever value it holds at the moment it is called.
     */
    private var Anzahlschnitte: Int? = null
    /**
     * Finishing allowance as a number, parsed from the same preference string that schlichtspan
     * keeps for the R word of the two-block G76 layout.
     */
    private var Schlichtspantiefe = 0.0
    /**
     * Flank angle in degrees, set per thread type in MakeG76, taken from mCustomWinkel for a
     * custom thread, and forced to 0 when mFlanken is false.
     */
    private var Winkel = 0.0
    private var KernD = 0.0
    /**
     * G76 first-pass depth from wurzelX; the CYCLE97 and L97 branches set it from mErsteTiefe
     * instead.
     */
    private var Schnittiefe = 0.0
    /**
     * Approach X of the G00 lines: outside threads start above the outer diameter by the safety
     * distance, inside threads below the core diameter by it, both shifted by the taper offset.
     */
    private var AnfahrX = 0.0
    private var NenndurchmesserAnzeigen = 0.0
    private var KernDAnzeigen = 0.0
    private var Zustellung = 0.0
    private var Sicherheitsabstand = 0.0
    /**
     * "1" selects the R-parameter form with '=' and the "L97 P1" call; any other value selects the
     * space-separated form ending in "L97".
     */
    private var L971L972: String? = null
    /**
     * Cycle family that selects the branch in MakeG76: "G76", "G32", "G33", "G92", "CYCLE97" or
     * "L97". Any other value leaves tv1 and mShareText unchanged.
     */
    private var mSelectedZycle: String? = null
    /**
     * Word written at the start of both lines of the two-block G76 layout, "G76" or "G78".
     */
    private var g76g78: String? = null
    /**
     * Chooses one of the four G76 layouts "1" to "4"; for any other value the G76 branch writes
     * only the approach line.
     */
    private var g761g762: String? = null
    /**
     * "G32" or "G33", written at the start of every cutting line of the G32/G33 branch.
     */
    private var g32g33: String? = null
    /**
     * P3 and Q3 hold the G76 P and Q (or K and D) values, either as decimals in output units or as
     * whole thousandths, depending on mG76PQKDdot.
     */
    private var P3 = 0.0
    private var Q3 = 0.0
    /**
     * Taper angle in degrees; 0 means a cylindrical thread. NPT replaces it with value_npt_angle,
     * and NPSC, NPSF and NPSM reset it to 0.
     */
    private var mGewWinkel = 0.0
    /**
     * Holds " Q" plus the first-cut preference value, appended directly after the P word of the
     * first G76 block.
     */
    private var mFirstDeepCut: String? = null
    private var mErsteTiefe = 0.0
    private var mGewindeTyp: String? = null
    /**
     * Angle subtracted from half the flank angle to give diffC, the flank infeed angle: a flank
     * angle of 60 and a value of 1 give |30 - 1| = 29.
     */
    private var Freiwinkel: Int? = null
    private var mIsPremium = false
    /**
     * True only between onResume and onPause, so the delayed keyboard hiding does nothing once the
     * fragment has paused.
     */
    private var mIsRunnable = false
    /**
     * When true, P/Q/K/D values are written as decimals; otherwise as whole thousandths without a
     * decimal point.
     */
    private var mG76PQKDdot = false
    /**
     * When true, the A word is left out of G76 layout "2".
     */
    private var mG76hideA = false
    private var addnewselectet = 0
    /**
     * Last generated program, sent by the share button below the thread name.
     */
    private var mShareText: String? = null
    private var mGewindeSteig: String? = null
    private var mNennmassMF: String? = null
    private var mGewindeNenn: String? = null
    private var mGewBM: String? = null
    private var mGewPos: Int? = null
    private var schlichtspan: String? = null
    private var schlichtschnitte: String? = null
    /**
     * Saved index into IsoAuswahl, read from preferences with default 0. It is used with !! and as
     * a list index, so it must lie within the cycle list.
     */
    private var mSpinnerPos: Int? = null
    /**
     * "1" takes P and Q from a ratio in the verhaltnis array; any other value uses half the thread
     * depth and half the first-pass depth.
     */
    private var G76Mode: String? = null
    private lateinit var tv1: TextView
    private lateinit var btn_iso_code: Button
    private var mReduziert = false
    private var mCustomNenn = 0.0
    private var mCustomKern = 0.0
    private var mCustomSteig = 0.0
    private var mCustomWinkel: Int? = null
    private var mIsUNCustom_mm_inch = false
    /**
     * "2" makes getGewNennD compute theoretical dimensions for BSF, UNC, UNF, UNS, UNEF, Whitworth
     * and GasRohr; other values, and all other types, read the raw tables.
     */
    private var mIsThDim: String? = null
    private var mUNJFCTol: String? = null
    /**
     * Divisor that turns table values into output units: 1.0 when mIsInch is "1" or the thread is
     * a custom thread, otherwise 25.4.
     */
    private var mInch = 0.0
    /**
     * "1" selects millimetre output, matching mInch 1.0 and the " mm" label; any other value
     * selects inch output.
     */
    private var mIsInch: String? = null
    private var mAussInn: String? = null
    /**
     * Tolerance strings taken from a table, from formulas or from preferences. "###" stands for a
     * missing bound, and MakeG76 then uses the other bound of the pair for both.
     */
    private var mAussenMin: String? = null
    private var mAussenMax: String? = null
    private var mKernMin: String? = null
    private var mKernMax: String? = null
    private var mFlankenMin: String? = null
    private var mFlankenMax: String? = null
    private var mGewLaenge = 0.0
    private var mACMETol: String? = null
    /**
     * Diameter depth for the G32/G33 and G92 infeeds, where it excludes the finishing allowance;
     * CYCLE97 and L97 use the full outer-minus-core difference.
     */
    private var Gewtiefe = 0.0
    /**
     * Profile factors multiplied by the pitch in getTheoZollMasse; getGewNennD sets them per
     * thread family before calling it.
     */
    private var faktorH = 0.0
    private var faktorh3 = 0.0
    private var faktorH1 = 0.0
    /**
     * First reduced infeed of the G32/G33 outside branch, used as the starting previous depth for
     * the passes that follow.
     */
    private var ZustAlt1 = 0.0
    /**
     * Cycle names from the isoZycleauswahl array; an item's position is the value
     * getActualIsoCycle maps.
     */
    private val IsoAuswahl: MutableList<String> = ArrayList()
    /**
     * Ratio entries from the verhaltnis array, indexed by the pass count in G76 mode "1".
     */
    private val VerhAuswahl: MutableList<String> = ArrayList()
    /**
     * Theoretical outer diameters of the current thread family, indexed by mGewPos - 1.
     */
    private val ThGewWerte: MutableList<String> = ArrayList()
    /**
     * Raw table stream chosen in MakeG76, then scanned and closed by getNormalMasse.
     */
    private var inputStream: InputStream? = null
    /**
     * Number of thread starts. Each start gets its own approach shifted by one pitch, and every F
     * word carries the lead, Steigung * mGaenge.
     */
    private var mGaenge = 1
    /**
     * Flank infeed switch, default false in getGewInfo; false sets Winkel to 0, so all branches
     * plunge straight in X.
     */
    private var mFlanken = true

    /**
     * Registers the empty menu provider against the view lifecycle, active only while RESUMED,
     * then inflates the layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,

        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        requireActivity().addMenuProvider(ErgebnisseMenuProvider(),
            viewLifecycleOwner, Lifecycle.State.RESUMED)
        val view: View = inflater.inflate(R.layout.fragment_ergebnisse, container, false)

        // Loads the settings here so mIsInch and mSpinnerPos are set before onViewCreated reads
        // them; MakeG76 loads them again later.
        getGewInfo()

        return view
    }

    /**
     * Wires the share, cycle and next buttons, builds the first program for the saved cycle, then
     * shows the warning dialog.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btn_next: Button = view.findViewById(R.id.btn_ergebnisse_next)
        btn_iso_code = view.findViewById(R.id.btn_iso_code)
        val fab_share = view.findViewById<FloatingActionButton>(R.id.fab_share)
        // Button FAB share wurde geklickt
        fab_share.setOnClickListener {
            // Records "MISSHARE" as true in preferences before the chooser opens.
            putMisShare()
            val txtAussInn = if (mAussInn == "Aussen") {
                getString(R.string.txt_Aussen)
            } else {
                getString(R.string.txt_Innen)
            }
            // The subject uses the typed nominal size for ISO MF and the stored thread name for
            // other types. Example: type "ISO M", name "M10" and pitch "1.5" give the outside
            // label followed by "ISO M M10x1.5".
            val txtGewinde =  if (mGewindeTyp == "ISO MF"){
                "$txtAussInn $mGewindeTyp $mNennmassMF" + "x" + mGewindeSteig
            } else {
                "$txtAussInn $mGewindeTyp $mGewindeNenn" + "x" + mGewindeSteig
            }

            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, txtGewinde)
            // The shared text is the thread line followed by mShareText on the next line.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, txtGewinde + "\n" + mShareText)
            // A null chooser title leaves the title to the system.
            startActivity(Intent.createChooser(sharingIntent, null))
        }
        tv1 = view.findViewById(R.id.tvISOCode)

        tv1.setMovementMethod(ScrollingMovementMethod())

        val tv2: TextView = view.findViewById(R.id.tv_outputmminch)

        // mIsInch "1" means millimetre output, matching mInch 1.0 in getGewInfo.
        if (mIsInch == "1") {
            tv2.text = String.format(
                "%s%s", getString(R.string.txt_ausgabe_in), " mm"
            )
        } else {
            tv2.text = String.format(
                "%s%s", getString(R.string.txt_ausgabe_in), " inch"
            )
        }


        // Both calls reach the same view animator, so the upward move by fab_animate starts after
        // a 1000 ms delay.
        fab_share.animate().startDelay = 1000
        fab_share.animate().translationY(-resources.getDimension(R.dimen.fab_animate))

        // IsoAuswahl belongs to the fragment instance and outlives the view, so it is cleared
        // before refilling; otherwise a view recreated from the back stack would list each cycle
        // twice.
        IsoAuswahl.clear()
        IsoAuswahl.addAll(listOf(*resources.getStringArray(R.array.isoZycleauswahl)))
        // Sets the cycle fields from the saved position; this has to precede MakeG76, which reads
        // them but never sets them.
        getActualIsoCycle(mSpinnerPos!!)
        MakeG76()
        btn_iso_code.text = IsoAuswahl[mSpinnerPos!!]
        btn_iso_code.setOnClickListener { showChangeIsoCycle() }
        // Non-premium users see the interstitial from MyAddService first. The transaction then
        // replaces the container with Fragment_Toleranzen and adds it to the back stack, so back
        // returns to this screen.
        btn_next.setOnClickListener (){
            if (!mIsPremium){
                val myAddService = MyAddService.getInstance(requireActivity())
                myAddService!!.showInterstitial()
            }
            val mFragment = Fragment_Toleranzen()
            requireActivity().supportFragmentManager
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right,
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
                .replace(R.id.fragment_container, mFragment, "toleranzen")
                .commit()
        }
        // The warning appears each time the view is created and again after every confirmed cycle
        // change.
        alertOwnRiskCNCInfo()
    }

    /**
     * Warning dialog built from the codeownrisk layout. OK only closes it and no choice is stored,
     * so it shows again on every call.
     */
    private fun alertOwnRiskCNCInfo(){
        val mBuilder = AlertDialog.Builder(requireActivity())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.codeownrisk, null)
        mBuilder.setView(dialogView)
        val mTextView3 = dialogView.findViewById<TextView>(R.id.textView3)
        val mTxtTV1 = dialogView.findViewById<TextView>(R.id.txt_tv1)
        val mTxtTV2 = dialogView.findViewById<TextView>(R.id.txt_tv2)
        mTextView3.text = getString(R.string.txt_warnung)
        mTxtTV1.text = getString(R.string.txt_warnung_info_1)
        mTxtTV2.text = getString(R.string.txt_warnung_info_2)

        mBuilder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.cancel()


        }

        mBuilder.create()
        mBuilder.show()
    }

    /**
     * Lets the user pick a cycle from IsoAuswahl. OK applies the choice in order: cycle fields,
     * button label, saved position, new program, warning dialog. saveIsoSpinner must come before
     * MakeG76, because MakeG76's getGewInfo reads the position back and apply() updates the
     * in-memory preferences at once.
     */
    private fun showChangeIsoCycle() {
        val builderCode = AlertDialog.Builder(requireActivity())
        val isoZyclearray: Array<CharSequence> = IsoAuswahl.toTypedArray()
        builderCode.setTitle(getString(R.string.txt_iso_ausgabe_select))
        // addnewselectet starts at the current cycle, the checked item, and changes when an item
        // is tapped. OK applies whatever value it holds at that moment.
        addnewselectet = mSpinnerPos!!
        builderCode.setSingleChoiceItems(
            isoZyclearray,
            mSpinnerPos!!
        ) { _, which -> addnewselectet = which }
        builderCode.setPositiveButton(android.R.string.ok) { dialog, _ ->

            getActualIsoCycle(addnewselectet)
            btn_iso_code.text = IsoAuswahl[addnewselectet]
            saveIsoSpinner(addnewselectet)
            MakeG76()
            alertOwnRiskCNCInfo()
            dialog.dismiss()


        }
        // Cancel ist Standard
        builderCode.setNegativeButton(android.R.string.cancel, null)


        builderCode.create()
        builderCode.show()
    }

    /**
     * Maps a list position to mSelectedZycle and the G76, G32/G33 or L97 fields. Fields a branch
     * does not touch keep their earlier values, and a position outside 0 to 10 changes nothing.
     */
    private fun getActualIsoCycle(pos: Int) {


        // Positions 0 to 3 all use the G76 branch and differ only in layout (g761g762) and the
        // word written (g76g78); position 2 writes G78 in the two-block layout.
        when (pos) {
            // 1. Zeilenauswahl
            0 -> {
                mSelectedZycle = "G76"
                g761g762 = "1"
                g76g78 = "G76"
            }
            // 2. Zeilenauswahl
            1 -> {
                mSelectedZycle = "G76"
                g761g762 = "2"
                g76g78 = "G76"
            }
            // 3. Zeilenauswahl
            2 -> {
                mSelectedZycle = "G76"
                g761g762 = "1"
                g76g78 = "G78"
            }
            // 4. Zeilenauswahl
            3 -> {
                mSelectedZycle = "G76"
                g761g762 = "3"
                g76g78 = "G76"
            }
            // 5. Zeilenauswahl
            4 -> {
                mSelectedZycle = "G76"
                g76g78 = "G76"
                g761g762 = "4"
                // Zylindrisches Gewinde: nur den LinuxCNC-Hinweis anzeigen
                if (mGewWinkel == 0.0) {
                    // The hint appears only while its "don't show again" flag is unset.
                    if (getDialogStatus("item_liunxcnc_info")) alertLinuxCNCInfo()
                } else {
                    // Es handelt sich definitiv um Kegelgewinde wenn der Winkel A2 > 0 ist!
                    showAlertNoKonikThreads()

                    // The cycle switches to G33 here while the saved position stays 4, so the
                    // button keeps the fourth item's name.
                    mSelectedZycle = "G33"

                    g32g33 = "G33"
                }
            }
            // 6. Zeilenauswahl
            5 -> {
                mSelectedZycle = "G32"
                g32g33 = "G32"
            }
            // 7. Zeilenauswahl
            6 -> {
                mSelectedZycle = "G33"
                g32g33 = "G33"
            }
            // 8. Zeilenauswahl
            7 -> {
                // For a taper angle the G92 hint is shown unless its checkbox flag is set.
                mSelectedZycle = "G92"

                g761g762 = "1"


                if (mGewWinkel != 0.0) {
                    if (getDialogStatus("item_G92_info")) {
                        alertG92Info()
                    }
                }
            }
            // 9. Zeilenauswahl
            8 -> {
                mSelectedZycle = "CYCLE97"
                g761g762 = "1"
            }
            //10. Zyklus Zeilenauswahl
            9 -> {
                // Position 9 selects the space form ("2"), position 10 the '=' form ("1").
                mSelectedZycle = "L97"
                L971L972 = "2"
            }
            //11. Zyklus Zeilenauswahl
            10 -> {
                mSelectedZycle = "L97"
                L971L972 = "1"
            }
        }
    }

    /**
     * Info dialog with no suppress option, shown every time position 4 is applied with a taper
     * angle, including the first build in onViewCreated.
     */
    private fun showAlertNoKonikThreads() {

        val mBuilder = AlertDialog.Builder(requireActivity())
        mBuilder.setTitle(getString(R.string.action_info))

        val msgLinuxCNCG33: String = getString(R.string.hlptxt_linuxcnc_g33)
        mBuilder.setMessage(msgLinuxCNCG33)

        mBuilder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }

        mBuilder.create()
        mBuilder.show()

    }

    /**
     * Marks in preferences that the share button was used.
     */
    private fun putMisShare() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = prefs.edit()
        editor.putBoolean("MISSHARE", true)
        editor.apply()
    }

    /**
     * Rebuilds the program from scratch: reloads settings, selects table and flank angle, loads
     * dimensions, then runs the branch matching mSelectedZycle. Each branch builds into its own
     * StringBuilder and replaces tv1's text and mShareText. Parse failures show a toast, and the
     * program is still written from whatever values the fields held.
     */
    private fun MakeG76(){
        getGewInfo()
        // Metric output keeps up to 3 decimals and inch up to 4, always with at least one.
        // Example: 2 gives "2.0" and 1.23456 gives "1.2346".
        val dfMask1: DecimalFormat = if (mIsInch == "1") {
            DecimalFormat("#0.0##")
        }else{
            DecimalFormat("#0.0###")}
        // ASCII digits and minus (US symbols) and a '.' separator, as G-code needs, whatever the
        // device locale. The same symbols are shared with the P/Q/K/D mask.
        val dfs = DecimalFormatSymbols.getInstance(Locale.US)
        dfs.decimalSeparator = '.'
        dfMask1.decimalFormatSymbols = dfs
        // "####" prints whole numbers with no decimal point, so 842.0 becomes "842"; with the dot
        // option the value keeps up to four decimals.
        val dfMaskPQKD: DecimalFormat = if (mG76PQKDdot) {
            DecimalFormat("#0.0###")
        }else{
            DecimalFormat("####")}
        dfMaskPQKD.decimalFormatSymbols = dfs

        // Parsed from the pitch string as loaded by getGewInfo, before the UN custom handling may
        // rewrite mGewindeSteig.
        val steig2 = mGewindeSteig!!.toDouble()

        // The localized pipe name is mapped to "GasRohr" so the when below and getGewNennD match
        // it. getGewInfo reloads the type on every call, so this mapping is redone each time.
        if (mGewindeTyp == resources.getString(R.string.txt_gasrohrname))
        {
            mGewindeTyp ="GasRohr"
        }
        // The custom UN name becomes "UN Custom", which then uses the iso table and a 60° flank.
        if (mGewindeTyp == "UN " + resources.getString(R.string.txt_customthread))
        {
            mGewindeTyp ="UN Custom"
            var teiler = steig2
            // When set, the custom pitch is taken as millimetres and turned into threads per inch.
            // Example: 1.5 becomes 25.4 / 1.5 = 16.9333, or 16.933 with the mm mask.
            if (mIsUNCustom_mm_inch) teiler= 25.4/steig2
            mGewindeSteig = dfMask1.format(teiler).replace(",", ".")
        }

        // Only the NPT case uses this value.
        val winkel1 = resources.getString(R.string.value_npt_angle)
        // Types with no case here, such as a plain custom thread, leave Winkel and inputStream as
        // earlier steps set them.
        when (mGewindeTyp) {
            "ISO MF", "ISO M", "UN Custom" -> {
                inputStream = resources.openRawResource(R.raw.iso)
                Winkel = 60.0
            }
            "ISO MJ" -> {
                inputStream = resources.openRawResource(R.raw.isomj)
                Winkel = 60.0
            }
            "BA"-> {
                inputStream = resources.openRawResource(R.raw.ba)
                Winkel = 47.5
            }
            "BSF"-> {
                inputStream = resources.openRawResource(R.raw.bsf)
                Winkel = 55.0
            }
            "NPT"-> {
                // NPT opens no table; getGewNennD takes its diameters from the nptth and nptfl
                // arrays.
                Winkel = 60.0
                mGewWinkel = winkel1.toDouble()
            }
            "UNC"-> {
                inputStream = resources.openRawResource(R.raw.unc)
                Winkel = 60.0
            }
            "UNF"-> {
                inputStream = resources.openRawResource(R.raw.unf)
                Winkel = 60.0
            }
            "UNS"-> {
                inputStream = resources.openRawResource(R.raw.uns)
                Winkel = 60.0
            }
            "ACME"-> {
                // Tolerance classes other than 2G to 5G open no table.
                when (mACMETol){
                    "2G" -> {inputStream = resources.openRawResource(R.raw.acme2g)}
                    "3G" -> {inputStream = resources.openRawResource(R.raw.acme3g)}
                    "4G" -> {inputStream = resources.openRawResource(R.raw.acme4g)}
                    "5G" -> {inputStream = resources.openRawResource(R.raw.acme5g)}
                }
                Winkel = 29.0
            }
            "NPSC" -> {
                inputStream = resources.openRawResource(R.raw.npsc)
                Winkel = 60.0
                // The straight pipe types reset the taper angle, so their output is cylindrical
                // whatever angle the settings hold.
                mGewWinkel = 0.0
            }
            "NPSF"-> {
                inputStream = resources.openRawResource(R.raw.npsf)
                Winkel = 60.0
                mGewWinkel = 0.0
            }
            "NPSM"-> {
                inputStream = resources.openRawResource(R.raw.npsm)
                Winkel = 60.0
                mGewWinkel = 0.0
            }
            "UNEF"-> {
                inputStream = resources.openRawResource(R.raw.unef)
                Winkel = 60.0
            }
            "UNJC"-> {
                // Any class other than "2A2B" reads the 3A3B table; UNJF below follows the same
                // rule.
                when (mUNJFCTol){
                    "2A2B" -> {inputStream = resources.openRawResource(R.raw.unjc2a2b)}
                    else -> {inputStream = resources.openRawResource(R.raw.unjc3a3b)}
                }
                Winkel = 60.0
            }
            "UNJF"-> {
                when (mUNJFCTol){
                    "2A2B" -> {inputStream = resources.openRawResource(R.raw.unjf2a2b)}
                    else -> {inputStream = resources.openRawResource(R.raw.unjf3a3b)}
                }
                Winkel = 60.0
            }
            "Whitworth"-> {
                inputStream = resources.openRawResource(R.raw.wht)
                Winkel = 55.0
            }
            "BSPP Rp"-> {
                inputStream = resources.openRawResource(R.raw.bspt)
                Winkel = 55.0
            }
            "BSPT Rc"-> {
                inputStream = resources.openRawResource(R.raw.bspt)
                Winkel = 55.0
            }
            "GasRohr"-> {
                inputStream = resources.openRawResource(R.raw.gas)
                Winkel = 55.0
            }
        }
        // Fills the six tolerance strings and saves them; the branches below parse them.
        getGewNennD()
        // The pass count is lowered here and restored by the G76 and L97 branches, so G32/G33, G92
        // and CYCLE97 see the lowered value. Example: 8 stored passes give loops of 7 infeeds
        // there.
        Anzahlschnitte = Anzahlschnitte!! - 1
        var wa1 =""

        // With flank infeed off the angle becomes 0: sfa becomes "00" and diffC 0, so no Z shift
        // is written.
        if (!mFlanken) {Winkel = 0.0}
        // This branch keeps Nenndurchmesser and KernD in table units for the P/Q arithmetic and
        // divides only the displayed diameters, the depth words and the pitch by mInch.
        if (mSelectedZycle == "G76") {
            Anzahlschnitte = Anzahlschnitte!! + 1
            var sbt1: StringBuilder = StringBuilder()

            // This value is used as an X offset, added to AnfahrX and to the displayed diameter.
            val xKonus = XDiffG32()
            var winkel2 = 0.0
            var sfa = "00"
            var tiefeDurchm = 0.0

            // getGewInfo sets "B" for outside threads and "M" for inside threads.
            if (mGewBM == "B") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    // A "###" bound takes the other bound's value: max "###" and min "9.8" give
                    // 9.8 for both.
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    // The outer diameter is the mean of its bounds, with a zero minimum counted as
                    // equal to the maximum. Example: 9.968 and 9.732 give 9.85.
                    val nennD = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0
                    NenndurchmesserAnzeigen = nennD/mInch
                    // For tapers the displayed outer diameter grows by the full diameter change
                    // over the thread length.
                    if (mGewWinkel!=0.0) NenndurchmesserAnzeigen += xKonus
                    Nenndurchmesser = nennD

                    val kernMittel = (knrmax+knrmin)/2.0
                    KernDAnzeigen = kernMittel/mInch
                    KernD = kernMittel

                    // Outer minus core as a diameter difference, still in table units; the P/Q
                    // values halve it into a radial depth.
                    tiefeDurchm = nennD - kernMittel

                    // First-pass depth from wurzelX with the restored pass count. Example: depth
                    // 1.6 with 4 passes gives 1.6 / 2 * sqrt(0.4) ≈ 0.506.
                    Schnittiefe = wurzelX(tiefeDurchm, 0.0)

                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    // Approach lies above the outer diameter by the safety distance, shifted by
                    // the taper offset.
                    AnfahrX = Nenndurchmesser/mInch + Sicherheitsabstand + xKonus

                    winkel2 = Winkel
                    // The angle loses its fraction for the P and A words: 60.0 gives "60", 47.5
                    // gives "47", 29.0 gives "29".
                    if(winkel2 == 0.0) sfa = "00" else sfa=winkel2.toString().replace("\\.\\d+".toRegex(),"")

                    if (G76Mode == "1") {

                        VerhAuswahl.clear()
                        val array = resources.getStringArray(R.array.verhaltnis)
                        VerhAuswahl.addAll(array)
                        // The pass count is the index into the ratio table, so it must stay below
                        // the table size; the entry is a percentage divided by 100.
                        val step1 = VerhAuswahl[Anzahlschnitte!!].toDouble()/100
                        // Splits the remaining depth by the ratio step1. Example: a remaining
                        // diameter of 1.0 and step1 1.5 give PQ = 1.0 * 1.5 / (2 * 0.5) = 1.5 and
                        // PQP = 1.0. A single pass takes the radial depth instead.
                        val PQ = if (Anzahlschnitte != 1) {
                            (Nenndurchmesser - Schnittiefe - KernD) * step1/(2* (step1-1))
                        } else {(Nenndurchmesser - KernD)/2}
                        val PQP = if (Anzahlschnitte != 1) {PQ/step1} else {PQ}

                        // With the dot option P and Q are written as decimals in output units.
                        // Without it they are whole thousandths, which the "####" mask prints with
                        // no decimal point. Inch output is divided by mInch in both cases.
                        if (mG76PQKDdot) {
                            if (mIsInch != "1") {
                                P3 = (dfMask1.format(PQ / mInch).replace(",", ".")).toDouble()
                                Q3 = (dfMask1.format(PQP / mInch).replace(",", ".")).toDouble()
                            }else{
                                P3 = (dfMask1.format(PQ).replace(",", ".")).toDouble()
                                Q3 = (dfMask1.format(PQP).replace(",", ".")).toDouble()}
                        }else{
                            if (mIsInch == "1") {
                                P3 = round(PQ*1000.0).toDouble()
                                Q3 = round(PQP*1000.0).toDouble()
                            }else{
                                P3 = round(PQ*1000.0 / mInch).toDouble()
                                Q3 = round(PQP*1000.0 / mInch).toDouble()}
                        }
                    } else {
                        if (mG76PQKDdot) {
                            if (mIsInch == "1") {
                                P3 = (dfMask1.format(tiefeDurchm / 2).replace(",", ".")).toDouble()
                                Q3 = (dfMask1.format(Schnittiefe / 2).replace(",", ".")).toDouble()
                            } else {
                                P3 = (dfMask1.format(tiefeDurchm / 2 / mInch).replace(",", ".")).toDouble()
                                Q3 = (dfMask1.format(Schnittiefe / 2 / mInch).replace(",", ".")).toDouble()
                            }
                        } else {
                            if (mIsInch == "1") {
                                // tiefeDurchm is a diameter difference, so times 500 is the radial
                                // depth in thousandths. Example: 9.884 - 8.2 = 1.684 gives 842.
                                P3 = round(tiefeDurchm * 500.0).toDouble()
                                Q3 = round(Schnittiefe * 500.0).toDouble()
                            } else {
                                P3 = round(tiefeDurchm * 500.0 / mInch).toDouble()
                                Q3 = round(Schnittiefe * 500.0 / mInch).toDouble()
                            }
                        }
                        // With one pass both words carry the full depth.
                        if (Anzahlschnitte == 1) Q3 = P3
                    }
                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                // The approach line starts a new builder in place of the empty one.
                wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z"+ dfMask1.format(mStartZ) + "\n"
                sbt1 = StringBuilder(wa1)
                if (g761g762=="1") {
                    for (i in 0..< mGaenge) {
                        if (i > 0) {wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z"+ dfMask1.format(mStartZ + Steigung*i)+"\n"
                            sbt1.append(wa1)}
                        // First block of the two-block layout: finishing passes, "01" and the
                        // angle digits packed into P, then the first-cut Q and the R allowance.
                        // Example: "1", "60", "100" and "250" give "G76 P010160 Q100 R250".
                        wa1 = g76g78 + " P0" + schlichtschnitte + "01" + sfa + mFirstDeepCut + " R" + schlichtspan
                        sbt1.append(wa1, "\n")

                        // Second block: target core diameter, end Z, P and Q, and the lead.
                        // Example: pitch 1.5 with two starts gives F3.0, and the second start is
                        // approached at Z + 1.5.
                        if (mGewWinkel == 0.0){
                            wa1 = g76g78 + " X" + dfMask1.format(KernDAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                    " P"+ dfMaskPQKD.format(P3)  + " Q"+dfMaskPQKD.format(Q3) + " F"  + dfMask1.format(Steigung*mGaenge)
                            sbt1.append(wa1, "\n")
                        } else {
                            // R is the radial taper rise over this start's remaining length,
                            // negated: angle 2°, start 0 and length -10 give -tan(2°) * 10 ≈
                            // -0.349.
                            val xdiffneu = dfMask1.format(-XDiff(mGewWinkel, (mStartZ + Steigung*i)))
                            wa1 = g76g78 + " X" + dfMask1.format(KernDAnzeigen + xKonus) + " Z" + dfMask1.format(mGewLaenge) +
                                    " R" + xdiffneu +
                                    " P"+ dfMaskPQKD.format(P3) + " Q"+dfMaskPQKD.format(Q3) + " F" + dfMask1.format(Steigung*mGaenge)
                            sbt1.append(wa1, "\n")
                        }
                    }
                }

                if (g761g762=="2") {
                    for (i in 0..<mGaenge) {
                        if (i > 0) {wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z"+ dfMask1.format(mStartZ + Steigung*i) + "\n"
                            sbt1.append(wa1)}
                        if (mGewWinkel == 0.0){
                            if (mG76hideA){
                                wa1 = "G76 X" + dfMask1.format(KernDAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                        " K" + dfMaskPQKD.format(P3) + " D"+ dfMaskPQKD.format(Q3) + " F"  + dfMask1.format(Steigung*mGaenge)
                                sbt1.append(wa1, "\n")}
                            else {
                                wa1 = "G76 X" + dfMask1.format(KernDAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                        " K" + dfMaskPQKD.format(P3) + " D"+ dfMaskPQKD.format(Q3) + " A" + sfa + " F"  + dfMask1.format(Steigung*mGaenge)
                                sbt1.append(wa1, "\n")}

                        } else {
                            val xdiffneu = dfMask1.format(-XDiff(mGewWinkel,(mStartZ + Steigung*i)))

                            wa1 = "G76 X" + dfMask1.format(KernDAnzeigen + xKonus) + " Z" + dfMask1.format(mGewLaenge) +
                                    " I" + xdiffneu +
                                    " K" + dfMaskPQKD.format(P3) + " D"+ dfMaskPQKD.format(Q3)
                            if (! mG76hideA) {wa1 += " A"+ Winkel}
                            wa1 += " F" + dfMask1.format(Steigung*mGaenge)
                            sbt1.append(wa1, "\n")
                        }
                    }
                }

                if (g761g762=="3") {
                    for (i in 0..<mGaenge) {
                        if (i > 0) {
                            wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z"+ dfMask1.format(mStartZ + Steigung*i)+"\n"
                            sbt1.append(wa1)}
                        wa1 = "G76 X" + dfMask1.format(KernDAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                " Q" + schlichtschnitte + " P"+ dfMask1.format(Steigung*mGaenge) + " J" +dfMask1.format(0.1) + " H" +dfMask1.format(Schnittiefe/mInch) +
                                " I" + dfMask1.format(winkel2/2) + " R" + dfMask1.format(NenndurchmesserAnzeigen) +
                                " L45 C" + dfMask1.format(Sicherheitsabstand) + " B" + dfMask1.format(Schlichtspantiefe)
                        if(mGewWinkel==0.0) {
                            wa1 +=       " T0"
                        } else {
                            wa1 +=       " T" + mGewWinkel}
                        sbt1.append(wa1, "\n")

                    }
                }

                // Layout "4": R is 2 for reduced infeed and 1 otherwise, Q is the flank infeed
                // angle |Winkel / 2 - Freiwinkel|, e.g. |30 - 1| = 29. Its words are joined
                // without spaces, and the program ends on a G00 to AnfahrX with no trailing
                // newline.
                if (g761g762=="4") {
                    val rWert = if(mReduziert) 2 else 1
                    val diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 -Freiwinkel!!)
                    for (i in 0..<mGaenge) {
                        // Further starts in this layout are approached at the displayed outer
                        // diameter rather than at AnfahrX.
                        if (i > 0) {wa1 = "G00 X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z"+ dfMask1.format(mStartZ + Steigung*i)+"\n"
                            sbt1.append(wa1)}
                        if (mGewWinkel == 0.0){
                            wa1 = "G76" +" P" + dfMask1.format(Steigung*mGaenge)+ "Z" + dfMask1.format(mGewLaenge) + "I"+"-"+dfMask1.format(Sicherheitsabstand+xKonus)+
                                    "J"+ dfMask1.format(Schnittiefe/mInch) +"R"+ dfMask1.format(rWert) + "K"+dfMask1.format(tiefeDurchm/mInch)+"Q"+ dfMask1.format(diffC)+"H"+schlichtschnitte+"L0"
                            sbt1.append(wa1)
                        }
                        sbt1.append("\n")
                    }
                    wa1 = "G00 X" + dfMask1.format(AnfahrX)
                    sbt1.append(wa1)
                }
            }

            // Inside threads: the approach lies below the core diameter, the taper offset is
            // subtracted from the displayed outer diameter, and the cutting lines target the outer
            // diameter.
            if (mGewBM == "M") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    val nennD = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0
                    NenndurchmesserAnzeigen = nennD/mInch
                    if (mGewWinkel!=0.0) NenndurchmesserAnzeigen -= xKonus
                    Nenndurchmesser = nennD

                    val kernMittel = (knrmax+knrmin)/2.0
                    KernDAnzeigen = kernMittel/mInch
                    KernD = kernMittel

                    tiefeDurchm = nennD - kernMittel
                    Schnittiefe = wurzelX(tiefeDurchm, 0.0)
                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    AnfahrX = KernD/mInch - (Sicherheitsabstand + xKonus)

                    winkel2 = Winkel
                    if(winkel2 == 0.0) sfa = "00" else sfa=winkel2.toString().replace("\\.\\d+".toRegex(),"")
                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                // Here the ratio split applies for any pass count, and the single-pass case is
                // handled afterwards by copying P into Q.
                if (G76Mode=="1") {
                    VerhAuswahl.clear()
                    val array = resources.getStringArray(R.array.verhaltnis)
                    VerhAuswahl.addAll(array)
                    val step1 = VerhAuswahl[Anzahlschnitte!!].toDouble()/100
                    val PQ = (Nenndurchmesser-Schnittiefe-KernD)*step1/(2*(step1-1))
                    val PQP = PQ/step1
                    if (mG76PQKDdot) {
                        if (mIsInch == "1") {
                            P3 = (dfMask1.format(PQ).replace(",", ".")).toDouble()
                            Q3 = (dfMask1.format(PQP).replace(",", ".")).toDouble()
                        }else{
                            P3 = (dfMask1.format(PQ/mInch).replace(",", ".")).toDouble()
                            Q3 = (dfMask1.format(PQP/mInch).replace(",", ".")).toDouble()
                        }
                    }else{
                        if (mIsInch == "1") {
                            P3 = round(PQ*1000.0).toDouble()
                            Q3 = round(PQP*1000.0).toDouble()
                        }else{
                            P3 = round(PQ*1000.0 / mInch).toDouble()
                            Q3 = round(PQP*1000.0 / mInch).toDouble()}
                    }
                } else {
                    if (mG76PQKDdot) {
                        if (mIsInch == "1") {
                            P3 = (dfMask1.format(tiefeDurchm / 2.0).replace(",", ".")).toDouble()
                            Q3 = (dfMask1.format(Schnittiefe / 2.0).replace(",", ".")).toDouble()
                        }else{
                            P3 = (dfMask1.format(tiefeDurchm / 2.0 / mInch).replace(",", ".")).toDouble()
                            Q3 = (dfMask1.format(Schnittiefe / 2.0 / mInch).replace(",", ".")).toDouble()
                        }
                    }else{
                        if (mIsInch == "1") {
                            P3 = round(tiefeDurchm*500.0).toDouble()
                            Q3 = round(Schnittiefe*500.0).toDouble()
                        }else{
                            P3 = round(tiefeDurchm*500.0 / mInch).toDouble()
                            Q3 = round(Schnittiefe*500.0 / mInch).toDouble()}
                    }
                }

                if (Anzahlschnitte == 1) Q3 = P3

                wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z"+ dfMask1.format(mStartZ) + "\n"
                sbt1 = StringBuilder(wa1)

                // Inside layouts write the outer diameter as X target, and the taper R word is the
                // rise itself, not negated.
                if (g761g762=="1") {
                    for (i in 0..<mGaenge) {
                        if (i > 0) {wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                            sbt1.append(wa1)}
                        wa1 = g76g78 + " P0" + schlichtschnitte + "01" + sfa + mFirstDeepCut + " R" + schlichtspan
                        sbt1.append(wa1, "\n")

                        if (mGewWinkel == 0.0){
                            wa1 = g76g78 + " X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                    " P"+ dfMaskPQKD.format(P3)  + " Q"+dfMaskPQKD.format(Q3) + " F"  + dfMask1.format(Steigung*mGaenge)
                            sbt1.append(wa1, "\n")
                        } else {
                            // mit Winkel
                            val xdiffneu = dfMask1.format(XDiff(mGewWinkel,(mStartZ + Steigung*i)))

                            wa1 = g76g78 + " X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                    " R" + xdiffneu +
                                    " P"+ dfMaskPQKD.format(P3) + " Q"+dfMaskPQKD.format(Q3) + " F" + dfMask1.format(Steigung*mGaenge)
                            sbt1.append(wa1, "\n")
                        }
                    }
                }

                if (g761g762=="2") {
                    for (i in 0..<mGaenge) {
                        if (i > 0){
                            wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z"+ dfMask1.format(mStartZ + Steigung*i) + "\n"
                            sbt1.append(wa1)}

                        if (mGewWinkel == 0.0){
                            if (mG76hideA){
                                wa1 = "G76 X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                        " K" + dfMaskPQKD.format(P3) + " D"+ dfMaskPQKD.format(Q3) + " F"  + dfMask1.format(Steigung*mGaenge)
                            }else{
                                wa1 = "G76 X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                        " K" + dfMaskPQKD.format(P3) + " D"+ dfMaskPQKD.format(Q3) + " A" + sfa + " F"  + dfMask1.format(Steigung*mGaenge)}
                            sbt1.append(wa1, "\n")
                        } else {
                            val xdiffneu = dfMask1.format(XDiff(mGewWinkel,(mStartZ + Steigung*i)))

                            wa1 = "G76 X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z" + dfMask1.format(mGewLaenge) +
                                    " I" + xdiffneu +
                                    " K" + dfMaskPQKD.format(P3) + " D"+ dfMaskPQKD.format(Q3)
                            if (!mG76hideA) {wa1 += " A"+ sfa }
                            wa1 += " F" + dfMask1.format(Steigung*mGaenge)
                            sbt1.append(wa1, "\n")
                        }
                    }
                }

                // Inside layout "3" writes R as the core diameter, where the outside branch writes
                // the outer diameter.
                if (g761g762=="3") {
                    for (i in 0..<mGaenge) {
                        if (i > 0) {
                            wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                            sbt1.append(wa1)}
                        if (mGewWinkel == 0.0){
                            wa1 = "G76 X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z" +
                                    dfMask1.format(mGewLaenge) + " Q" + schlichtschnitte + " P" + dfMask1.format(Steigung*mGaenge) +
                                    " J" + dfMask1.format(0.1) + " H" + dfMask1.format(Schnittiefe/mInch) + " I" +
                                    dfMask1.format(winkel2/2) + " R" + dfMask1.format(KernDAnzeigen) +
                                    " L45 C" + dfMask1.format(Sicherheitsabstand) +
                                    " B" + dfMask1.format(Schlichtspantiefe) + " T0"

                            sbt1.append(wa1, "\n")
                        }else {// mit Winkel
                            wa1 = "G76 X" + dfMask1.format(NenndurchmesserAnzeigen) + " Z" +
                                    dfMask1.format(mGewLaenge) + " Q" + schlichtschnitte + " P"+ dfMask1.format(Steigung*mGaenge) +
                                    " J" + dfMask1.format(0.1) + " H" + dfMask1.format(Schnittiefe/mInch) + " I" +
                                    dfMask1.format(winkel2/2) + " R" + dfMask1.format(KernDAnzeigen) +
                                    " L45 C" + dfMask1.format(Sicherheitsabstand) +
                                    " B" + dfMask1.format(Schlichtspantiefe) + " T" + mGewWinkel
                            sbt1.append(wa1, "\n")
                        }
                    }
                }

                if (g761g762=="4") {
                    val rWert = if(mReduziert) 2 else 1
                    val diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 - Freiwinkel!!)
                    for (i in 0..<mGaenge) {
                        if (i > 0) {wa1 = "G00 X" + dfMask1.format(NenndurchmesserAnzeigen)+
                                " Z"+ dfMask1.format(mStartZ + Steigung*i)+"\n"
                            sbt1.append(wa1)}
                        if (mGewWinkel == 0.0){
                            wa1 = "G76" +" P" +dfMask1.format(Steigung*mGaenge)+ "Z" + dfMask1.format(mGewLaenge) +
                                    "I" + dfMask1.format(Sicherheitsabstand + xKonus) + "J"+ dfMask1.format(Schnittiefe/mInch) +
                                    "R"+ dfMask1.format(rWert) + "K"+ dfMask1.format(tiefeDurchm/mInch) + "Q"+ dfMask1.format(diffC) +
                                    "H"+ schlichtschnitte + "L0"
                            sbt1.append(wa1)
                        }
                        sbt1.append("\n")
                    }
                    wa1 = "G00 X" +  dfMask1.format(AnfahrX)
                    sbt1.append(wa1)
                }
            }

            // Clears composing text and the scroll position so the new program shows from its
            // first line; commas left by formatting become dots.
            tv1.clearComposingText()
            tv1.scrollTo(0,0)
            val ssb = sbt1.toString().replace(",", ".")
            tv1.text = ssb
            mShareText = ssb
        }

        // Writes every pass explicitly, as approach, infeed, cut and retract, for each start,
        // followed by an allowance pass and the finishing passes.
        if (mSelectedZycle == "G32" || mSelectedZycle == "G33") {
            var sbt1: StringBuilder = StringBuilder("")
            // Full diameter change over the thread length, 0 when cylindrical; added to X at the
            // approach and at the end of each cut.
            val xdiffneu = XDiffG32()
            if (mGewBM == "B") {
                var diffC = 0.0
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    // Unlike G76, the diameters are divided by mInch at once here, so every value
                    // below is in output units.
                    KernD = (knrmax+knrmin)/2.0/mInch
                    Nenndurchmesser = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0/mInch

                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    AnfahrX = Sicherheitsabstand + Nenndurchmesser + xdiffneu
                    // The roughing depth excludes the allowance: outer 10, core 8.2 and allowance
                    // 0.1 give 1.7.
                    Gewtiefe = Nenndurchmesser - (KernD + Schlichtspantiefe)
                    diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 - Freiwinkel!!)
                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                for (i in 0..<mGaenge) {
                    // Reduced infeed starts with wurzelX(Gewtiefe, 0); equal infeed splits depth
                    // minus allowance by the lowered pass count, so 1.7, 0.1 and 4 give 0.4 per
                    // pass.
                    if (mReduziert) {
                        Zustellung = wurzelX(Gewtiefe, 0.0)
                        ZustAlt1 = Zustellung
                    } else {
                        Zustellung = (Gewtiefe - Schlichtspantiefe)/Anzahlschnitte!!
                    }

                    var xScript = Nenndurchmesser
                    var ZustAlt = ZustAlt1
                    var zSumme = 0.0
                    // Reduced passes after the first take the step between successive cumulative
                    // depths Gewtiefe * sqrt(k / n): with 1.6 and n 4, k 1 and 2 give 0.8 and
                    // 1.131, a step of 0.331.
                    for (k in 0..<Anzahlschnitte!!) {
                        if (mReduziert && k > 0) {
                            val zScript = wurzelX(Gewtiefe, k.toDouble())
                            Zustellung = zScript - ZustAlt
                            ZustAlt = zScript
                        }
                        val xNeu = xScript - Zustellung
                        // Passes stop once the next X would reach core plus allowance, so fewer
                        // cuts than passes can appear; the allowance and finishing passes still
                        // follow.
                        if (xNeu <= KernD + Schlichtspantiefe) {break}
                        zSumme += Zustellung

                        if (k == 0) { // damit nur einmal angefahren wird
                            wa1 = "G00 X" + dfMask1.format(AnfahrX + xdiffneu) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                            // The first start's approach replaces the builder, later starts append
                            // theirs.
                            if (i > 0) {
                                sbt1.append(wa1)
                            } else {
                                sbt1 = StringBuilder(wa1)
                            }
                        }
                        // Without a flank angle only X moves. Otherwise the first pass moves X and
                        // Z together, and later passes shift Z first and then X, so each infeed
                        // follows the flank by flankenz of the summed depth.
                        if (Winkel == 0.0) {
                            wa1 = "X" + dfMask1.format(xNeu)
                            sbt1.append(wa1, "\n")
                        } else if (k == 0) {
                            wa1 = "X" + dfMask1.format(xNeu) + " Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, zSumme))
                            sbt1.append(wa1, "\n")
                        } else {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, zSumme))
                            sbt1.append(wa1, "\n")
                            wa1 = "X" + dfMask1.format(xNeu)
                            sbt1.append(wa1, "\n")
                        }
                        // Cylindrical cuts end in Z alone; tapers also give the end X shifted by
                        // the taper offset.
                        if (xdiffneu == 0.0) {
                            wa1 = g32g33 + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        } else {
                            wa1 = g32g33 + " X" + dfMask1.format(xNeu + xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        }
                        sbt1.append(wa1, "\n")
                        // Retract to the approach X; with straight infeed Z also returns to the
                        // start, while flank infeed sets Z at the next pass.
                        wa1 = "G00 X" + dfMask1.format(AnfahrX + xdiffneu)
                        sbt1.append(wa1, "\n")
                        if (Winkel == 0.0) {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i)
                            sbt1.append(wa1, "\n")
                        }
                        xScript = xNeu
                    }

                    // An extra pass at core plus allowance runs only when there is an allowance.
                    if (Schlichtspantiefe != 0.0) {
                        val schlichtTiefe = Nenndurchmesser - (KernD + Schlichtspantiefe)
                        if (Winkel != 0.0) {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, schlichtTiefe))
                            sbt1.append(wa1, "\n")
                        }
                        wa1 = "X" + dfMask1.format(KernD + Schlichtspantiefe)
                        sbt1.append(wa1, "\n")
                        if (xdiffneu == 0.0) {
                            wa1 = g32g33 + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        } else {
                            wa1 = g32g33 + " X" + dfMask1.format(KernD + Schlichtspantiefe + xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        }
                        sbt1.append(wa1, "\n")
                        wa1 = "G00 X" + dfMask1.format(AnfahrX + xdiffneu)
                        sbt1.append(wa1, "\n")
                    }

                    // Finishing passes at the core diameter, from 0 to the count inclusive, each
                    // with the full-depth flank shift.
                    for (l in 0..iSchlichtschnitte!!) {
                        val gesamtTiefe = Nenndurchmesser - KernD
                        if (Winkel == 0.0) {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i)
                        } else {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, gesamtTiefe))
                        }
                        sbt1.append(wa1, "\n")
                        wa1 = "X" + dfMask1.format(KernD)
                        sbt1.append(wa1, "\n")
                        if (xdiffneu == 0.0) {
                            wa1 = g32g33 + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        } else {
                            wa1 = g32g33 + " X" + dfMask1.format(KernD + xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        }
                        sbt1.append(wa1, "\n")
                        wa1 = "G00 X" + dfMask1.format(AnfahrX + xdiffneu)
                        sbt1.append(wa1, "\n")
                    }
                    // Each start ends back at its own start Z, ready for the next start's
                    // approach.
                    wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i)
                    sbt1.append(wa1, "\n")
                }
            }

            // Inside threads grow X from the core diameter toward the outer diameter; the approach
            // lies below the core by the safety distance and the taper offset.
            if (mGewBM == "M") {
                var diffC = 0.0
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    Steigung = mGewindeSteig!!.toDouble()/mInch
                    Nenndurchmesser = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0/mInch
                    KernD = (knrmax+knrmin)/2.0/mInch

                    AnfahrX = KernD - ( Sicherheitsabstand + xdiffneu)
                    Gewtiefe = Nenndurchmesser - (KernD + Schlichtspantiefe)
                    diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 - Freiwinkel!!)
                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                for (i in 0..<mGaenge) {

                    var xScript = KernD

                    // In reduced mode Zustellung is the cumulative depth itself, added to the core
                    // diameter, and the loop stops once X would reach outer minus allowance.
                    if (mReduziert){
                        var zSumme = 0.0
                        for (k in 0..<Anzahlschnitte!!) {
                            Zustellung = wurzelX(Gewtiefe, k.toDouble())
                            val zNeu = zSumme + Zustellung
                            if ((Nenndurchmesser-Schlichtspantiefe) <= Zustellung + xScript)
                                break

                            if (k == 0) { // damit nur einmal angefahren wird
                                wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                                if (i > 0) {
                                    sbt1.append(wa1)
                                } else {
                                    sbt1 = StringBuilder(wa1)
                                }
                            }
                            if (Winkel == 0.0) {
                                wa1 = "X" + dfMask1.format(xScript + Zustellung)
                                sbt1.append(wa1, "\n")
                            } else if (k == 0) {
                                wa1 = "X" + dfMask1.format(xScript + Zustellung) + " Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, zNeu))
                                sbt1.append(wa1, "\n")
                            } else {
                                wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, Zustellung))
                                sbt1.append(wa1, "\n")
                                wa1 = "X" + dfMask1.format(xScript + Zustellung)
                                sbt1.append(wa1, "\n")
                            }
                            if (xdiffneu == 0.0) {
                                wa1 = g32g33 + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                            } else {
                                // Taper cuts end at X minus the taper offset, the reverse of the
                                // outside branch.
                                wa1 = g32g33 + " X" + dfMask1.format(xScript + Zustellung - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                            }
                            sbt1.append(wa1, "\n")
                            wa1 = "G00 X" + dfMask1.format(AnfahrX)
                            sbt1.append(wa1, "\n")
                            if (Winkel == 0.0) {
                                wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i)
                                sbt1.append(wa1, "\n")
                            }
                            zSumme = zNeu
                        }
                    } else {
                        // Equal steps are added to X with no early stop.
                        Zustellung = (Gewtiefe - Schlichtspantiefe)/Anzahlschnitte!!
                        var zSumme = 0.0
                        for (k in 0..<Anzahlschnitte!!) {
                            xScript += Zustellung
                            zSumme += Zustellung
                            if (k == 0) { // damit nur einmal angefahren wird
                                wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                                if (i > 0) {
                                    sbt1.append(wa1)
                                } else {
                                    sbt1 = StringBuilder(wa1)
                                }
                            }
                            if (Winkel == 0.0) {
                                wa1 = "X" + dfMask1.format(xScript)
                                sbt1.append(wa1, "\n")
                            } else if (k == 0) {
                                wa1 = "X" + dfMask1.format(xScript) + " Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, zSumme))
                                sbt1.append(wa1, "\n")
                            } else {
                                wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, zSumme))
                                sbt1.append(wa1, "\n")
                                wa1 = "X" + dfMask1.format(xScript)
                                sbt1.append(wa1, "\n")
                            }
                            if (xdiffneu == 0.0) {
                                wa1 = g32g33 + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                            } else {
                                wa1 = g32g33 + " X" + dfMask1.format(xScript - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                            }
                            sbt1.append(wa1, "\n")
                            wa1 = "G00 X" + dfMask1.format(AnfahrX)
                            sbt1.append(wa1, "\n")
                            if (Winkel == 0.0) {
                                wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i)
                                sbt1.append(wa1, "\n")
                            }
                        }
                    }

                    // Allowance pass at outer minus allowance, only when an allowance is set.
                    if (Schlichtspantiefe != 0.0) {
                        val schlichtTiefe = Nenndurchmesser - (KernD + Schlichtspantiefe)
                        if (Winkel != 0.0) {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, schlichtTiefe))
                            sbt1.append(wa1, "\n")
                        }
                        wa1 = "X" + dfMask1.format(Nenndurchmesser - Schlichtspantiefe)
                        sbt1.append(wa1, "\n")
                        if (xdiffneu == 0.0) {
                            wa1 = g32g33 + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        } else {
                            wa1 = g32g33 + " X" + dfMask1.format(Nenndurchmesser - Schlichtspantiefe - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        }
                        sbt1.append(wa1, "\n")
                        wa1 = "G00 X" + dfMask1.format(AnfahrX)
                        sbt1.append(wa1, "\n")
                    }

                    // Finishing passes at the full outer diameter, one more than the count.
                    for (l in 0..iSchlichtschnitte!!) {
                        val gesamtTiefe = Nenndurchmesser - KernD
                        if (Winkel == 0.0) {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i)
                        } else {
                            wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i - flankenz(diffC, gesamtTiefe))
                        }
                        sbt1.append(wa1, "\n")
                        wa1 = "X" + dfMask1.format(Nenndurchmesser)
                        sbt1.append(wa1, "\n")
                        if (xdiffneu == 0.0) {
                            wa1 = g32g33 + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        } else {
                            wa1 = g32g33 + " X" + dfMask1.format(Nenndurchmesser - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                        }
                        sbt1.append(wa1, "\n")
                        wa1 = "G00 X" + dfMask1.format(AnfahrX)
                        sbt1.append(wa1, "\n")
                    }
                    wa1 = "Z" + dfMask1.format(mStartZ + Steigung*i)
                    sbt1.append(wa1, "\n")
                }
            }

            tv1.clearComposingText()
            tv1.scrollTo(0,0)
            val ssb = sbt1.toString().replace(",", ".")
            tv1.text = ssb
            mShareText = ssb
        }

        // G92 is modal here: the first pass of each start writes the full G92 line, later passes
        // only a new X.
        if (mSelectedZycle == "G92") {
            var sbt1: StringBuilder = StringBuilder("")
            val xdiffneu = XDiffG32()
            if (mGewBM == "B") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    val nennD = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0
                    Nenndurchmesser = nennD / mInch

                    KernD = (knrmax+knrmin)/2.0/mInch

                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    AnfahrX = Sicherheitsabstand + Nenndurchmesser + xdiffneu

                    Gewtiefe = Nenndurchmesser - (KernD + Schlichtspantiefe)
                    // The first infeed is set here, and in reduced mode the loop recomputes it per
                    // pass.
                    if (mReduziert) {
                        Zustellung = wurzelX(Gewtiefe, 0.0)
                    }else {
                        Zustellung = (Gewtiefe -Schlichtspantiefe)/Anzahlschnitte!!
                    }
                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }
                for (i in 0..<mGaenge) {

                    var xScript = Nenndurchmesser
                    // With ZustAlt at 0 the first reduced infeed is wurzelX(Gewtiefe, 0), later
                    // ones the step between cumulative depths wurzelX(Gewtiefe, k).
                    var ZustAlt = 0.0
                    for (k in 0..<Anzahlschnitte!!) {
                        if (mReduziert){
                            val zScript = wurzelX(Gewtiefe, k.toDouble())
                            Zustellung = zScript-ZustAlt
                            ZustAlt = zScript
                        }

                        val xNeu = xScript - Zustellung

                        // Passes stop before X would reach core plus allowance, as in the G32/G33
                        // branch.
                        if (xNeu <= KernD + Schlichtspantiefe) {break}
                        if (k == 0) {
                            if (i > 0) {
                                wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i)
                                sbt1.append(wa1, "\n")
                            } else {
                                wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                                sbt1 = StringBuilder(wa1)
                            }
                            // Only the first G92 line carries R, the taper rise over this start's
                            // remaining length, negated; X is shifted by the full-length offset.
                            if (mGewWinkel > 0.0) { // Gewinde mit Konus
                                val xdiffneu2 = -XDiff(mGewWinkel, (mStartZ + Steigung*i))
                                wa1 = "G92 X" + dfMask1.format(xNeu + xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " R" + dfMask1.format(xdiffneu2) + " F" + dfMask1.format(Steigung*mGaenge)
                                sbt1.append(wa1, "\n")
                            } else {
                                // Gewinde ohne Konus
                                wa1 = "G92 X" + dfMask1.format(xNeu + xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                                sbt1.append(wa1, "\n")
                            }
                        } else {
                            wa1 = "X" + dfMask1.format(xNeu + xdiffneu)
                            sbt1.append(wa1, "\n")
                        }
                        xScript = xNeu
                    }

                    // The allowance pass and the finishing passes are bare X lines that repeat the
                    // modal G92; finishing runs one more time than the count.
                    if (Schlichtspantiefe!= 0.0){
                        wa1 = "X" + dfMask1.format(KernD + Schlichtspantiefe + xdiffneu)
                        sbt1.append(wa1, "\n")
                    }

                    for (l in 0..iSchlichtschnitte!!) sbt1.append("X" + dfMask1.format(KernD + xdiffneu), "\n")

                }
            }

            if (mGewBM == "M") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    val nennD = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0
                    Nenndurchmesser = nennD / mInch

                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    KernD = (knrmax+knrmin)/2.0/mInch

                    AnfahrX = KernD - ( Sicherheitsabstand + xdiffneu)
                    Gewtiefe = Nenndurchmesser - (KernD + Schlichtspantiefe)

                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double SecondFragment 2 $e", Toast.LENGTH_LONG).show()
                }

                for (i in 0..<mGaenge) {

                    var xScript = KernD

                    if (mReduziert){
                        for (k in  0..<Anzahlschnitte!!) {
                            Zustellung = wurzelX(Gewtiefe, k.toDouble())
                            // Reduced inside passes add the cumulative depth to the core and stop
                            // once X would reach outer minus allowance.
                            if ((Nenndurchmesser-Schlichtspantiefe) <= Zustellung + xScript)
                                break

                            if (k == 0) { // damit nur einmal angefahren wird

                                if (i > 0) {
                                    wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                                    sbt1.append(wa1)
                                }else {
                                    wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                                    sbt1 = StringBuilder(wa1)
                                }
                                // Inside taper R is the rise itself, not negated.
                                if (mGewWinkel>0.0){ // Gewinde mit Konus
                                    val xdiffneu2 = XDiff(mGewWinkel,(mStartZ + Steigung*i))
                                    wa1 = "G92 X" + dfMask1.format(xScript + Zustellung - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) +
                                            " R" + dfMask1.format(xdiffneu2) + " F" + dfMask1.format(Steigung*mGaenge)
                                    sbt1.append(wa1, "\n")
                                }else{ // Gewinde ohne Konus
                                    wa1 = "G92 X" + dfMask1.format(xScript + Zustellung - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                                    sbt1.append(wa1, "\n")
                                }
                            }
                            else {
                                wa1 = "X" + dfMask1.format(xScript + Zustellung- xdiffneu)
                                sbt1.append(wa1, "\n")
                            }
                        }

                    } else {
                        Zustellung = (Gewtiefe- Schlichtspantiefe)/Anzahlschnitte!!

                        for (k in  0..<Anzahlschnitte!!) {

                            xScript += Zustellung
                            if (k == 0) { // damit nur einmal angefahren wird

                                if (i > 0) {
                                    wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                                    sbt1.append(wa1)
                                }else {
                                    wa1 = "G00 X" + dfMask1.format(AnfahrX) + " Z" + dfMask1.format(mStartZ + Steigung*i) + "\n"
                                    sbt1 = StringBuilder(wa1)
                                }
                                if (mGewWinkel>0.0){ // Gewinde mit Konus
                                    val xdiffneu2 = XDiff(mGewWinkel,(mStartZ + Steigung*i))
                                    wa1 = "G92 X" + dfMask1.format(xScript - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) +
                                            " R" + dfMask1.format(xdiffneu2) + " F" + dfMask1.format(Steigung*mGaenge)
                                    sbt1.append(wa1, "\n")
                                }else{ // Gewinde ohne Konus
                                    wa1 = "G92 X" + dfMask1.format(xScript  - xdiffneu) + " Z" + dfMask1.format(mGewLaenge) + " F" + dfMask1.format(Steigung*mGaenge)
                                    sbt1.append(wa1, "\n")
                                }
                            }else {wa1 = "X" + dfMask1.format(xScript - xdiffneu)
                                sbt1.append(wa1, "\n")
                            }

                        }
                    }

                    if (Schlichtspantiefe!= 0.0){
                        wa1 = "X" + dfMask1.format(Nenndurchmesser-Schlichtspantiefe- xdiffneu)
                        sbt1.append(wa1, "\n")
                    }
                    for (l in 0..iSchlichtschnitte!!) sbt1.append("X" + dfMask1.format(Nenndurchmesser- xdiffneu), "\n")

                }
            }

            tv1.clearComposingText()
            tv1.scrollTo(0,0)
            val ssb = sbt1.toString().replace(",", ".")
            tv1.text = ssb
            mShareText = ssb
        }

        // Writes one CYCLE97 call holding all values in fixed positions; positions with no value
        // get an empty field or 0.0.
        if (mSelectedZycle == "CYCLE97")
        {
            val xdiffneu = XDiffG32()
            var sbt1: StringBuilder = StringBuilder("")
            if (mGewBM == "B") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    val nennD = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0
                    Nenndurchmesser = nennD / mInch

                    Schnittiefe = mErsteTiefe
                    KernD = (knrmax+knrmin)/2.0/mInch

                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    AnfahrX = Sicherheitsabstand + Nenndurchmesser + xdiffneu

                    // Full outer-minus-core depth, halved for the call.
                    Gewtiefe = Nenndurchmesser - KernD
                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                // The variant number separates outside and inside and equal and reduced infeed:
                // outside gives 1 or 3, inside 2 or 4.
                val vari = if(mReduziert) 3 else 1
                val diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 - Freiwinkel!!)

                val steigAbs = Math.abs(Steigung)
                val nennD = Math.abs(Nenndurchmesser)
                val endD = Math.abs(Nenndurchmesser + xdiffneu)
                val gewtiefeHalb = Math.abs(Gewtiefe/2)
                val schlichtAbs = Math.abs(Schlichtspantiefe)
                // Counts go in as whole numbers, and abs keeps every value unsigned.
                val anzahl = Math.abs(Anzahlschnitte!!.toDouble()).toInt()
                val schlicht = Math.abs(iSchlichtschnitte!!.toDouble()).toInt()
                val gaenge = Math.abs(mGaenge.toDouble()).toInt()
                // mStartZ, schlichtAbs and diffC go in through Double.toString, which always uses
                // a dot and full precision. The formatted parts are fixed one by one because this
                // string gets no final comma pass.
                val mScriptg1 = "CYCLE97(" + dfMask1.format(steigAbs).replace(",", ".") + ",," + mStartZ + "," + dfMask1.format(mGewLaenge) +
                        "," + dfMask1.format(nennD).replace(",", ".") + "," + dfMask1.format(endD).replace(",", ".") +
                        ",0.0,0.0," + dfMask1.format(gewtiefeHalb).replace(",", ".") + "," + schlichtAbs +
                        "," + diffC + ",0.0," + anzahl + "," + schlicht +
                        "," + vari + "," + gaenge + "," + dfMask1.format(Sicherheitsabstand).replace(",", ".") + ")"
                // The call is the whole program; it begins, for example,
                // "CYCLE97(1.5,,0.0,-10.0,".
                sbt1 = StringBuilder(mScriptg1)
            }
            if (mGewBM == "M") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    Nenndurchmesser = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0 / mInch

                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    Schnittiefe = mErsteTiefe
                    KernD = (knrmax+knrmin)/2.0/mInch

                    AnfahrX = KernD - ( Sicherheitsabstand + xdiffneu)

                    Gewtiefe = Nenndurchmesser -(KernD)

                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                val vari = if(mReduziert) 4 else 2
                val diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 - Freiwinkel!!)

                val steigAbs = Math.abs(Steigung)
                // Inside threads put the core diameter in the diameter fields, with the end
                // diameter lowered by the taper offset.
                val kernAbs = Math.abs(KernD)
                val endD = Math.abs(KernD - xdiffneu)
                val gewtiefeHalb = Math.abs(Gewtiefe/2)
                val schlichtAbs = Math.abs(Schlichtspantiefe)
                val anzahl = Math.abs(Anzahlschnitte!!.toDouble()).toInt()
                val schlicht = Math.abs(iSchlichtschnitte!!.toDouble()).toInt()
                val gaenge = Math.abs(mGaenge.toDouble()).toInt()

                val mScriptg1 = "CYCLE97(" + dfMask1.format(steigAbs).replace(",", ".") + ",," + mStartZ + "," + dfMask1.format(mGewLaenge) +
                        "," + dfMask1.format(kernAbs).replace(",", ".") + "," + dfMask1.format(endD).replace(",", ".") +
                        ",0.0,0.0," + dfMask1.format(gewtiefeHalb).replace(",", ".") + "," + schlichtAbs +
                        "," + diffC + ",0.0," + anzahl + "," + schlicht +
                        "," + vari + "," + gaenge + "," + dfMask1.format(Sicherheitsabstand).replace(",", ".") + ")"
                sbt1 = StringBuilder(mScriptg1)
            }
            tv1.clearComposingText()
            tv1.scrollTo(0, 0)
            tv1.text = sbt1.toString()
            mShareText = sbt1.toString()
        }

        // Writes one parameter block and call per start, using the restored pass count.
        if (mSelectedZycle == "L97")
        {
            Anzahlschnitte = Anzahlschnitte!! + 1
            val sbt1: StringBuilder = StringBuilder("")

            if (mGewBM == "B") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    val nennD = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0
                    Nenndurchmesser = nennD / mInch

                    Schnittiefe = mErsteTiefe
                    KernD = (knrmax+knrmin)/2.0/mInch

                    Steigung = mGewindeSteig!!.toDouble()/mInch

                    Gewtiefe = Nenndurchmesser - KernD
                } catch (e: NumberFormatException){
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                val diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 - Freiwinkel!!)

                for (i in 0..<mGaenge) {
                    // Radial taper rise over this start's remaining length; 0 when cylindrical,
                    // doubled into a diameter for R31.
                    val xdiff = XDiff(mGewWinkel, mStartZ + Steigung*i)
                    val startz = if (i > 0) mStartZ + Steigung*i else mStartZ
                    // R20 is the lead, pitch times starts.
                    val steig = Math.abs(Steigung*mGaenge)
                    val nenn = Math.abs(Nenndurchmesser)
                    // R31 end diameter: the outer diameter plus twice the rise here, the core
                    // diameter minus it in the inside branch.
                    val r31 = Math.abs(Nenndurchmesser + xdiff*2)
                    val gewtiefeHalb = Math.abs(Gewtiefe/2)
                    val schlichtAbs = Math.abs(Schlichtspantiefe)
                    val anzahl = Math.abs(Anzahlschnitte!!.toDouble()).toInt()
                    val schlicht = Math.abs(iSchlichtschnitte!!.toDouble()).toInt()
                    // Each start's approach lies the safety distance above R31.
                    AnfahrX = Sicherheitsabstand + r31

                    val s1 = dfMask1.format(steig).replace(",", ".")
                    val s3 = dfMask1.format(nenn).replace(",", ".")
                    val s5 = dfMask1.format(r31).replace(",", ".")
                    val s7 = dfMask1.format(gewtiefeHalb).replace(",", ".")
                    val s9 = dfMask1.format(startz).replace(",", ".")
                    val s11 = dfMask1.format(AnfahrX).replace(",", ".")

                    // The '=' form writes all R values on N15 and calls "L97 P1"; the space form
                    // moves R31 and R32 to an N20 line ending "L97". Outside R24 gets a leading
                    // minus, inside R24 none.
                    if (L971L972 =="1"){
                        wa1 = "N10 G0 X" + s11 + " Z" + s9 + "\nN15 R20=" + s1 + " R21=" + s3 + " R22=0.0 R23=" + schlicht +
                                " R24=-" + s7 + " R25=" + schlichtAbs + " R26=" + s9 + " R27=0.0 R28=" + anzahl +
                                " R29=" + diffC + " R31=" + s5 + " R32=" + dfMask1.format(mGewLaenge) + "\n L97 P1\n"
                        sbt1.append(wa1)
                    } else {
                        wa1 = "N10 G0 X" + s11 + " Z" + s9 + "\nN15 R20 " + s1 + " R21 " + s3 + " R22 0.0 R23 " + schlicht +
                                " R24-" + s7 + " R25 " + schlichtAbs + " R26 " + s9 + " R27 0.0 R28 " + anzahl +
                                " R29 " + diffC + "\nN20 R31 " + s5 + " R32 " + dfMask1.format(mGewLaenge) + " L97\n"
                        sbt1.append(wa1)
                    }
                }
            }
            if (mGewBM == "M") {
                try {
                    val anxmax : Double
                    val anxmin : Double
                    val knrmax : Double
                    val knrmin : Double
                    if (mAussenMax == "###") {
                        anxmax = mAussenMin!!.toDouble()
                    }else {
                        anxmax = mAussenMax!!.toDouble()
                    }

                    if (mAussenMin == "###") {
                        anxmin = mAussenMax!!.toDouble()
                    }else {
                        anxmin = mAussenMin!!.toDouble()
                    }

                    if (mKernMax == "###") {
                        knrmax = mKernMin!!.toDouble()
                    }else {
                        knrmax = mKernMax!!.toDouble()
                    }

                    if (mKernMin == "###") {
                        knrmin = mKernMax!!.toDouble()
                    }else {
                        knrmin = mKernMin!!.toDouble()
                    }
                    Nenndurchmesser = (anxmax + (if (anxmin == 0.0) anxmax else anxmin))/2.0 / mInch

                    Steigung = mGewindeSteig!!.toDouble() / mInch
                    Schnittiefe = mErsteTiefe
                    KernD = (knrmax + knrmin) / 2.0 / mInch
                    Gewtiefe = Nenndurchmesser - KernD
                } catch (e: NumberFormatException) {
                    Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG).show()
                }

                val diffC = if(Winkel==0.0) 0.0 else Math.abs(Winkel/2 - Freiwinkel!!)

                for (i in 0..<mGaenge) {
                    val xdiff = XDiff(mGewWinkel, mStartZ + Steigung*i)
                    val startz = if (i > 0) mStartZ + Steigung*i else mStartZ
                    val steig = Math.abs(Steigung*mGaenge)
                    val kern = Math.abs(KernD)
                    val r31 = Math.abs(KernD - xdiff*2)
                    val gewtiefeHalb = Math.abs(Gewtiefe/2)
                    val schlichtAbs = Math.abs(Schlichtspantiefe)
                    val anzahl = Math.abs(Anzahlschnitte!!.toDouble()).toInt()
                    val schlicht = Math.abs(iSchlichtschnitte!!.toDouble()).toInt()
                    // Inside threads approach the safety distance below R31.
                    AnfahrX = r31 - Sicherheitsabstand

                    val s1 = dfMask1.format(steig).replace(",", ".")
                    val s3 = dfMask1.format(kern).replace(",", ".")
                    val s5 = dfMask1.format(r31).replace(",", ".")
                    val s7 = dfMask1.format(gewtiefeHalb).replace(",", ".")
                    val s9 = dfMask1.format(startz).replace(",", ".")
                    val s11 = dfMask1.format(AnfahrX).replace(",", ".")

                    if (L971L972 =="1"){
                        wa1 = "N10 G0 X" + s11 + " Z" + s9 + "\nN15 R20=" + s1 + " R21=" + s3 + " R22=0.0 R23=" + schlicht +
                                " R24=" + s7 + " R25=" + schlichtAbs + " R26=" + s9 + " R27=0.0 R28=" + anzahl +
                                " R29=" + diffC + " R31=" + s5 + " R32=" + dfMask1.format(mGewLaenge) + "\n L97 P1\n"
                        sbt1.append(wa1)
                    } else {
                        wa1 = "N10 G0 X" + s11 + " Z" + s9 + "\nN15 R20 " + s1 + " R21 " + s3 + " R22 0.0 R23 " + schlicht +
                                " R24 " + s7 + " R25 " + schlichtAbs + " R26 " + s9 + " R27 0.0 R28 " + anzahl +
                                " R29 " + diffC + "\nN20 R31 " + s5 + " R32 " + dfMask1.format(mGewLaenge) + " L97\n"
                        sbt1.append(wa1)
                    }
                }
            }
            val ssb = sbt1.toString().replace(",", ".")
            tv1.clearComposingText()
            tv1.scrollTo(0, 0)
            tv1.text = ssb
            mShareText = ssb
        }
    }

    /**
     * Fills the six tolerance strings for the current thread type. Theoretical dimensions
     * (mIsThDim "2") for the listed inch families go through getTheoZollMasse with factors set per
     * family, all other cases through getNormalMasse. NPT afterwards overwrites the strings from
     * its own arrays.
     */
    private fun getGewNennD() {

        if (mIsThDim == "2") {
            // Defaults for the UN families; BSF, Whitworth and GasRohr replace them below.
            faktorh3 = 0.61343
            faktorH1 = 0.54127
            faktorH = 0.86603
            ThGewWerte.clear()

            when (mGewindeTyp) {
                "BSF" -> {
                    Collections.addAll(ThGewWerte, *resources.getStringArray(R.array.bsfth))
                    faktorh3 = 0.64033
                    faktorH1 = 0.64033
                    faktorH = 0.9605
                    getTheoZollMasse()
                }

                "UNC" -> {
                    Collections.addAll(ThGewWerte, *resources.getStringArray(R.array.uncth))
                    getTheoZollMasse()
                }

                "UNF" -> {
                    Collections.addAll(ThGewWerte, *resources.getStringArray(R.array.unfth))
                    getTheoZollMasse()
                }

                "UNS" -> {
                    Collections.addAll(ThGewWerte, *resources.getStringArray(R.array.unsth))
                    getTheoZollMasse()
                }

                "UNEF" -> {
                    Collections.addAll(ThGewWerte, *resources.getStringArray(R.array.unefth))
                    getTheoZollMasse()
                }

                "Whitworth" -> {
                    Collections.addAll(ThGewWerte, *resources.getStringArray(R.array.whtth))
                    faktorh3 = 0.64033
                    faktorH1 = 0.64033
                    faktorH = 0.9605
                    getTheoZollMasse()
                }

                "GasRohr" -> {
                    Collections.addAll(ThGewWerte, *resources.getStringArray(R.array.gasth))
                    faktorh3 = 0.64033
                    faktorH1 = 0.64033
                    faktorH = 0.9605
                    getTheoZollMasse()
                }

                else -> getNormalMasse()
            }
        } else getNormalMasse()

        if (mGewindeTyp == "NPT") {
            val p = mGewindeSteig!!.toDouble()
            // mGewPos is 1-based, so both arrays are indexed by mGewPos - 1.
            val a = resources.getStringArray(R.array.nptth)[mGewPos!! - 1].toDouble()
            val e2 = resources.getStringArray(R.array.nptfl)[mGewPos!! - 1].toDouble()
            // Core diameter is derived from the pitch diameter
            val e = e2 - 0.8 * p
            // All bounds are equal, so the means in MakeG76 return these values. Example: pitch
            // diameter 10 and pitch 1.5 give a core of 10 - 1.2 = 8.8.
            mAussenMax = a.toString()
            mAussenMin = a.toString()
            mFlankenMax = e2.toString()
            mFlankenMin = e2.toString()
            mKernMax = e.toString()
            mKernMin = e.toString()
            saveGewToleranzen()
        }
    }

    /**
     * Reads the tolerance strings from the raw table for table-based types. ISO MF, UN Custom and
     * NPT skip it and keep the strings getGewInfo read, and a plain custom thread takes its values
     * from the custom fields.
     */
    private fun getNormalMasse() {
        if ((mGewindeTyp != "ISO MF") && (mGewindeTyp != "UN Custom") && (mGewindeTyp != "NPT")) {
            val customthread: String = getString(R.string.txt_customthread)

            if (mGewindeTyp !=customthread) {
                // Falls back to the iso table when MakeG76 opened none.
                if (inputStream == null) {
                    inputStream = resources.openRawResource(R.raw.iso)
                }

                try {
                    val inputreader = InputStreamReader(inputStream)
                    val buffreader = BufferedReader(inputreader)
                    var line: String?
                    var weiterLesen = true

                    // An IOException from reset or reading lands in the catch, which shows a toast
                    // and leaves the strings as loaded.
                    inputStream!!.reset()

                    // The six tolerance lines follow the line starting with the thread key
                    while (weiterLesen) {
                        line = buffreader.readLine()
                        if (line != null) {
                            // The key is mGewBM followed by mGewPos, e.g. "B12", matched at the
                            // line start, and the first matching line wins. The next six lines are
                            // read in order as outer max, outer min, flank max, flank min, core
                            // max, core min; a table ending early leaves null.
                            if ((line.indexOf(mGewBM + mGewPos, 0) == 0)) {
                                mAussenMax = buffreader.readLine()
                                mAussenMin = buffreader.readLine()
                                mFlankenMax = buffreader.readLine()
                                mFlankenMin = buffreader.readLine()
                                mKernMax = buffreader.readLine()
                                mKernMin = buffreader.readLine()
                                weiterLesen = false
                            }
                        } else {
                            // Without a match the scan ends at the end of the stream and the
                            // strings stay as loaded.
                            weiterLesen = false
                        }
                    }
                } catch (e: IOException) {
                    Toast.makeText(activity, "Exception: $e", Toast.LENGTH_SHORT).show()
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream!!.close()
                        } catch (e: IOException) {
                            Toast.makeText(activity, "Exception: $e", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

            }
            else {
                // Custom threads supply only maximum values; the "###" minimums make MakeG76 use
                // the maximum for both. The pitch string and Winkel are replaced too.
                mAussenMax = mCustomNenn.toString()
                mAussenMin = "###"
                mKernMax = mCustomKern.toString()
                mKernMin = "###"
                mGewindeSteig = mCustomSteig.toString()
                Winkel = mCustomWinkel!!.toDouble()
            }
            // Saves the strings for every type that reaches this branch, custom included.
            saveGewToleranzen()
        }
    }

    /**
     * Computes theoretical dimensions from the outer diameter in ThGewWerte and the pitch, each
     * min and max set equal. Outside threads use faktorh3 for the core, inside threads faktorH1.
     * Example: outer 10, pitch 1 and factor 0.61343 give a core of 10 - 1.22686 = 8.77314.
     */
    private fun getTheoZollMasse() {

        try {
            val steig = mGewindeSteig!!.toDouble()
            val e = ThGewWerte[mGewPos!! - 1].toDouble()
            val hp = faktorH * steig
            // Flank diameter is e minus (H·p/2 − crest truncation)·2. The 60° profile cuts H·p/8,
            // so that is 0.75·H·p: with faktorH 0.86603, pitch 1 and e 10, this gives 9.3505. The
            // 55° Whitworth profile (faktorH 0.9605) cuts H·p/6, so that is 2/3·H·p.
            val kuppe = if (faktorH == 0.9605) 6 else 8
            val flankenD = e - ((hp / 2) - (hp / kuppe)) * 2

            if (mGewBM == "B") {
                val b = e - 2 * faktorh3 * steig
                mAussenMax = e.toString()
                mAussenMin = e.toString()
                mFlankenMax = flankenD.toString()
                mFlankenMin = flankenD.toString()
                mKernMax = b.toString()
                mKernMin = b.toString()
            } else {
                val b = e - 2 * faktorH1 * steig
                mAussenMax = e.toString()
                mAussenMin = e.toString()
                mFlankenMax = flankenD.toString()
                mFlankenMin = flankenD.toString()
                mKernMax = b.toString()
                mKernMin = b.toString()
            }
        } catch (e: NumberFormatException) {
            // On a parse failure the toast shows and the previous strings are saved unchanged.
            Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG)
                .show()
        }
        saveGewToleranzen()
    }

    // Rounds half away from zero
    private fun round(value: Double): Int {
        // Rounds the absolute value by its fractional part, then restores the sign: 842.4 gives
        // 842, 2.5 gives 3, -2.5 gives -3.
        var result = abs(value).toInt()
        val absValue = abs(value)
        val fpart = absValue - result.toDouble()
        result = if (fpart < 0.5) {
            if (value < 0) {
                -result
            } else {
                result
            }
        } else {
            if (value < 0) {
                -(result + 1)
            } else {
                result + 1
            }
        }
        return result
    }

    /**
     * Hint dialog with a "don't show again" box; the box writes its state on every change, not on
     * OK, so unticking brings the hint back.
     */
    private fun alertLinuxCNCInfo() {
        val adb = AlertDialog.Builder(requireActivity())
        val adbInflater = requireActivity().layoutInflater
        adb.setTitle(getString(R.string.action_info))

        val v: View = adbInflater.inflate(R.layout.dont_show_again, null)
        adb.setView(v)

        val checkDontShowAgain = v.findViewById<CheckBox>(R.id.checkBox)
        val t = v.findViewById<TextView>(R.id.textView3)
        t.text = getString(R.string.hlptxt_linuxcnc)

        adb.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.cancel()
        }
        adb.create()
        adb.show()


        // Stored under "item_liunxcnc_info", the key getActualIsoCycle checks before showing this
        // hint.
        checkDontShowAgain.setOnCheckedChangeListener { _, isChecked ->
            storeDialogStatus(isChecked, "item_liunxcnc_info")
        }
    }

    /**
     * Same pattern as alertLinuxCNCInfo for the G92 hint, stored under "item_G92_info".
     */
    private fun alertG92Info() {
        val adb = AlertDialog.Builder(requireActivity())
        val adbInflater = requireActivity().layoutInflater
        adb.setTitle(getString(R.string.action_info))

        val v: View = adbInflater.inflate(R.layout.dont_show_again, null)
        adb.setView(v)

        val checkDontShowAgain = v.findViewById<CheckBox>(R.id.checkBox)
        val t = v.findViewById<TextView>(R.id.textView3)
        t.text = getString(R.string.hlptxt_G92)

        adb.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.cancel()
        }
        adb.create()
        adb.show()


        checkDontShowAgain.setOnCheckedChangeListener { _, isChecked ->
            storeDialogStatus(isChecked, "item_G92_info")
        }
    }

    /**
     * Z shift that keeps the tool on one flank: half the diameter depth, which is the radial
     * depth, times the tangent of the flank angle. Example: 29° and depth 0.4 give 0.2 * 0.5543 ≈
     * 0.111. The sign depends on direction: start 0 and length -10 give a positive value, which
     * the callers subtract from the start Z.
     */
    private fun flankenz(winkel: Double, Xanfang: Double): Double {
        return if ((mStartZ + mGewLaenge) > 0)
            -tan(winkel * (Math.PI / 180)) * (Xanfang / 2)
        else
            tan(winkel * (Math.PI / 180)) * (Xanfang / 2)
    }

    /**
     * Cumulative depth for reduced infeed, gewtiefe / sqrt(n) * sqrt(k) for pass k, with n the
     * pass count at call time; k 0 uses sqrt(gewtiefe / n) in place of sqrt(k). Example: 1.6 and n
     * 4 give 0.506 for k 0 and 1.131 for k 2.
     */
    private fun wurzelX(gewtiefe: Double, anzakt: Double): Double = gewtiefe / sqrt(Anzahlschnitte!!.toDouble()) * when (anzakt) {
        0.0 -> sqrt(gewtiefe / Anzahlschnitte!!)
        else -> sqrt(anzakt)
    }

    /**
     * Radial taper rise from zPos to the thread end, tan(angle) * |mGewLaenge - zPos|: angle 2°,
     * zPos 0 and length -10 give ≈ 0.349.
     */
    private fun XDiff(winkel: Double, zPos: Double): Double {
        val ZDiff = abs(mGewLaenge - zPos)
        return tan(winkel * (Math.PI / 180)) * ZDiff
    }

    /**
     * The same rise over the full length, doubled into a diameter and 0 when cylindrical; the
     * example above gives ≈ 0.698.
     */
    private fun XDiffG32(): Double {
        if (mGewWinkel == 0.0) return 0.0
        val zdiff = abs(mGewLaenge - mStartZ)
        return tan(mGewWinkel * (Math.PI / 180)) * zdiff * 2
    }

    /**
     * takes tolerances for iso metric threads and store them in prefs
     */
    private fun saveGewToleranzen() {
        // Called from getNormalMasse, getTheoZollMasse and the NPT case. Writing a null string
        // removes its key, so the next getGewInfo gets the "-1" default.
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        editor.putString("prefmAussenMax", mAussenMax)
        editor.putString("prefmAussenMin", mAussenMin)
        editor.putString("prefmFlankenMax", mFlankenMax)
        editor.putString("prefmFlankenMin", mFlankenMin)
        editor.putString("prefmKernMax", mKernMax)
        editor.putString("prefmKernMin", mKernMin)
        editor.apply()
    }

    /**
     * takes the index of the iso spinner and puts it in prefs
     * @param pos int pos
     */
    private fun saveIsoSpinner(pos: Int) {
        // Read back as mSpinnerPos by getGewInfo on the next MakeG76.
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
        // Called from the checkbox listeners; true suppresses the matching hint.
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
        // A missing key counts as false, so every hint shows until it is first suppressed.
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return !preferences.getBoolean(item, false)
    }

    /**
     * get thread specific input
     */
    private fun getGewInfo() {
        // Reloads every setting. It runs in onCreateView and at the start of each MakeG76, so
        // fields set here are overwritten on each rebuild, while the cycle fields, Winkel, P3, Q3
        // and inputStream keep their values.
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        mSpinnerPos = preferences.getInt("prefmIsoSpinnerPos", 0)
        mGewindeTyp = preferences.getString("GEWTYP", "ISO M")
        mAussInn = preferences.getString("AUSSINN", "Aussen")
        // Table keys and every branch of MakeG76 depend on this letter.
        mGewBM = if (mAussInn == "Aussen") "B" else "M"
        mNennmassMF = preferences.getString("NENNMASSString", "1.0")
        mGewindeSteig = preferences.getString("STEIGUNG", "1.0")
        mFirstDeepCut = " Q" + preferences.getString("prefDeepFirstCut", "100")
        Anzahlschnitte = preferences.getInt("ANZDURCH", 1)
        mGewindeNenn = preferences.getString("GEWNENN", "M1.0")
        mReduziert = preferences.getBoolean("REDUZIERT", false)
        mFlanken = preferences.getBoolean("FLANKEN", false)
        mGewPos = preferences.getInt("MGEWPOS", 1)
        // Doubles are stored as their raw long bits and restored with longBitsToDouble; 0L gives
        // 0.0.
        mErsteTiefe = java.lang.Double.longBitsToDouble(preferences.getLong("ERSTETIEFE", 0L))
        mStartZ = java.lang.Double.longBitsToDouble(preferences.getLong("STARTZ", 0L))
        mGewLaenge = java.lang.Double.longBitsToDouble(preferences.getLong("GEWLAENGE", -10L))
        mGewWinkel = java.lang.Double.longBitsToDouble(preferences.getLong("GEWWINKEL", 0L))
        mIsInch = preferences.getString("prefMMINCHAusgabe", "1")
        mGaenge = preferences.getInt("GEWGAENGE", 1)

        mUNJFCTol = preferences.getString("UNJFCTol", "2A2B")
        mACMETol = preferences.getString("ACMETol", "2G")

        mInch = if (mIsInch == "1") 1.0 else 25.4 // 1 = mm ; 25.4 = inch

        mIsUNCustom_mm_inch = preferences.getBoolean("prefUnCustom_mm_inch", false)
        // A custom thread keeps mInch at 1.0, so its values are never divided.
        if (mGewindeTyp == getString(R.string.txt_customthread)) {
            mInch = 1.0
        }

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

        // The parses run in order inside one try, so a failure skips the later ones, and those
        // fields keep earlier values, null on the first run.
        try {
            Schlichtspantiefe = java.lang.Double.parseDouble(schlichtspan!!)
            // With the dot switch on, schlichtspan stays as typed.
            if (!mG76dotSwitch) {
                // Without the dot switch the depth is scaled by 100, rounded to one decimal and
                // the dot dropped, e.g. "0.25" gives 25.0, which becomes "250".
                schlichtspan = (round(Schlichtspantiefe * 1000) / 10.0).toString().replace(".", "")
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

    /**
     * Sets mIsRunnable and posts the keyboard hiding 200 ms later on the main looper; tv1 is
     * already set by onViewCreated at that point.
     */
    override fun onResume() {
        super.onResume()
        mIsRunnable = true
        // hide the soft keyboard shortly after resuming, unless paused meanwhile
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (mIsRunnable) {
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // HIDE_NOT_ALWAYS keeps a keyboard the user opened explicitly up.
                imm.hideSoftInputFromWindow(tv1.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }, 200)
    }

    override fun onPause() {
        super.onPause()
        // Makes a pending keyboard hide do nothing.
        mIsRunnable = false
    }

    // Adds no items and handles none, like the other fragments' providers.
    private inner class ErgebnisseMenuProvider : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        }

        /**
         * Returning false leaves item handling to the activity and other providers.
         */
        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            return false
        }
    }
}
