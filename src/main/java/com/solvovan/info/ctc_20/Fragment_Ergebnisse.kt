package com.solvovan.info.ctc_20

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.InputStream
import java.util.ArrayList

// Results screen: holds the thread state, sets up the layout, the ISO cycle selection
// and the share and info dialogs.
class Fragment_Ergebnisse : Fragment() {

    private var mStartZ = 0.0
    private var Nenndurchmesser = 0.0
    private var Steigung = 0.0
    private var iSchlichtschnitte: Int? = null
    private var Anzahlschnitte: Int? = null
    private var Schlichtspantiefe = 0.0
    private var Winkel = 0.0
    private var KernD = 0.0
    private var Schnittiefe = 0.0
    private var AnfahrX = 0.0
    private var NenndurchmesserAnzeigen = 0.0
    private var KernDAnzeigen = 0.0
    private var Zustellung = 0.0
    private var Sicherheitsabstand = 0.0
    private var L971L972: String? = null
    private var mSelectedZycle: String? = null
    private var g76g78: String? = null
    private var g761g762: String? = null
    private var g32g33: String? = null
    private var P3 = 0.0
    private var Q3 = 0.0
    private var mGewWinkel = 0.0
    private var mFirstDeepCut: String? = null
    private var mErsteTiefe = 0.0
    private var mGewindeTyp: String? = null
    private var Freiwinkel: Int? = null
    private var mIsPremium = false
    private var mIsRunnable = false
    private var mG76PQKDdot = false
    private var mG76hideA = false
    private var addnewselectet = 0
    private var mShareText: String? = null
    private var mGewindeSteig: String? = null
    private var mNennmassMF: String? = null
    private var mGewindeNenn: String? = null
    private var mGewBM: String? = null
    private var mGewPos: Int? = null
    private var schlichtspan: String? = null
    private var schlichtschnitte: String? = null
    private var mSpinnerPos: Int? = null
    private var G76Mode: String? = null
    private lateinit var tv1: TextView
    private lateinit var btn_iso_code: Button
    private var mReduziert = false
    private var mCustomNenn = 0.0
    private var mCustomKern = 0.0
    private var mCustomSteig = 0.0
    private var mCustomWinkel: Int? = null
    private var mIsUNCustom_mm_inch = false
    private var mIsThDim: String? = null
    private var mUNJFCTol: String? = null
    private var mInch = 0.0
    private var mIsInch: String? = null
    private var mAussInn: String? = null
    private var mAussenMin: String? = null
    private var mAussenMax: String? = null
    private var mKernMin: String? = null
    private var mKernMax: String? = null
    private var mFlankenMin: String? = null
    private var mFlankenMax: String? = null
    private var mGewLaenge = 0.0
    private var mACMETol: String? = null
    private var Gewtiefe = 0.0
    private var faktorH = 0.0
    private var faktorh3 = 0.0
    private var faktorH1 = 0.0
    private var ZustAlt1 = 0.0
    private val IsoAuswahl: MutableList<String> = ArrayList()
    private val VerhAuswahl: MutableList<String> = ArrayList()
    private val ThGewWerte: MutableList<String> = ArrayList()
    private var inputStream: InputStream? = null
    private var mGaenge = 1
    private var mFlanken = true
    override fun onCreateView(
        inflater: LayoutInflater,

        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The provider is bound to the view lifecycle and is active only while RESUMED, so
        // recreating the view adds no second menu.
        requireActivity().addMenuProvider(ErgebnisseMenuProvider(),
            viewLifecycleOwner, Lifecycle.State.RESUMED)
        val view: View = inflater.inflate(R.layout.fragment_ergebnisse, container, false)

        getGewInfo()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btn_next: Button = view.findViewById(R.id.btn_ergebnisse_next)
        btn_iso_code = view.findViewById(R.id.btn_iso_code)
        val fab_share = view.findViewById<FloatingActionButton>(R.id.fab_share)
        // Button FAB share wurde geklickt
        fab_share.setOnClickListener {
            putMisShare()
            // Any value other than "Aussen", including null, produces the internal text.
            val txtAussInn = if (mAussInn == "Aussen") {
                getString(R.string.txt_Aussen)
            } else {
                getString(R.string.txt_Innen)
            }
            // ISO MF takes the nominal size from mNennmassMF, and every other type takes it from
            // mGewindeNenn. A null field appears as "null" in the template.
            val txtGewinde =  if (mGewindeTyp == "ISO MF"){
                "$txtAussInn $mGewindeTyp $mNennmassMF" + "x" + mGewindeSteig
            } else {
                "$txtAussInn $mGewindeTyp $mGewindeNenn" + "x" + mGewindeSteig
            }

            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, txtGewinde)
            // trimIndent strips the shared indent, so the shared text is the thread line followed
            // by mShareText on the next line.
            sharingIntent.putExtra(Intent.EXTRA_TEXT,"""
                $txtGewinde
                $mShareText
                """.trimIndent())
            startActivity(Intent.createChooser(sharingIntent, null))
        }
        tv1 = view.findViewById(R.id.tvISOCode)

        tv1.setMovementMethod(ScrollingMovementMethod())

        val tv2: TextView = view.findViewById(R.id.tv_outputmminch)

        // Only the exact string "1" gives the "mm" label. Any other value, including null, gives
        // "inch".
        if (mIsInch == "1") {
            tv2.text = String.format(
                "%s%s", getString(R.string.txt_ausgabe_in), " mm"
            )
        } else {
            tv2.text = String.format(
                "%s%s", getString(R.string.txt_ausgabe_in), " inch"
            )
        }


        // View.animate() returns the same animator each time, so the one-second delay also applies
        // to the translation below.
        fab_share.animate().startDelay = 1000
        fab_share.animate().translationY(-resources.getDimension(R.dimen.fab_animate))

        // Clearing first keeps the list from growing when the view is recreated while the fragment
        // stays alive.
        IsoAuswahl.clear()
        IsoAuswahl.addAll(listOf(*resources.getStringArray(R.array.isoZycleauswahl)))
        getActualIsoCycle(mSpinnerPos!!)
        MakeG76()
        btn_iso_code.text = IsoAuswahl[mSpinnerPos!!]
        btn_iso_code.setOnClickListener { showChangeIsoCycle() }
        btn_next.setOnClickListener (){
            // The interstitial is shown only to non-premium users. The !! throws if getInstance
            // returns null.
            if (!mIsPremium){
                val myAddService = MyAddService.getInstance(requireActivity())
                myAddService!!.showInterstitial()
            }
            val mFragment = Fragment_Toleranzen()
            // addToBackStack makes Back return to this screen, and the custom animations also play
            // on that return.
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
        // The warning appears every time the view is created and again after each confirmed cycle
        // change.
        alertOwnRiskCNCInfo()
    }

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

    private fun showChangeIsoCycle() {
        val builderCode = AlertDialog.Builder(requireActivity())
        val isoZyclearray: Array<CharSequence> = IsoAuswahl.toTypedArray()
        builderCode.setTitle(getString(R.string.txt_iso_ausgabe_select))
        // addnewselectet changes only when an item is tapped. OK applies whatever value it holds
        // at that moment, which starts at 0.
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

    private fun getActualIsoCycle(addnewselectet: Int) {


        // Each branch sets only some of the cycle fields, and the rest keep their earlier values.
        // The indices 0 to 10 follow the order of isoZycleauswahl, and any other index changes
        // nothing.
        when (addnewselectet) {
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
                    if (getDialogStatus("item_liunxcnc_info")) alertLinuxCNCInfo()
                } else {
                    // Es handelt sich definitiv um Kegelgewinde wenn der Winkel A2 > 0 ist!
                    showAlertNoKonikThreads()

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
                mSelectedZycle = "G92"

                g761g762 = "1"


                // The G92 hint appears only for tapered threads (a non-zero angle) and only while
                // the "item_G92_info" dialog status allows it.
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
     * Marks in the default preferences that sharing was used. apply() writes asynchronously.
     */
    private fun putMisShare() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = prefs.edit()
        editor.putBoolean("MISSHARE", true)
        editor.apply()
    }
}
