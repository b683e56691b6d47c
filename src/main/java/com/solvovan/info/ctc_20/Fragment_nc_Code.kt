/*
 * Turns a thread's stored diameter and pitch into a two-line lathe program that cuts a chamfer at
 * the thread start, for an outer or inner thread, with a correction for the tool nose radius. On
 * view creation it reads the thread type, tolerances, output unit and last nose radius from the
 * default shared preferences. The Load button fills the input fields from that data, and the
 * NC-code button parses the fields, checks their ranges and runs the geometry. The result is shown
 * in a dialog whose share button sends it as plain text. Fields of the fragment carry the state
 * between these steps, so loadValues and calcFase rely on getGewToleranzen and getGewMasse having
 * run first.
 */
package com.solvovan.info.ctc_20

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.tan

class Fragment_nc_Code : Fragment() {

    private var edT_D1: EditText? = null
    private var edT_L1: EditText? = null
    private var edT_alpha1: EditText? = null
    private var edT_rs: EditText? = null
    private var edT_Zstart: EditText? = null
    private var tv_l1: TextView? = null
    /**
     * Tool nose radius. It starts from the last saved value and is written back by saveGewInfo
     * after each successful calculation.
     */
    private var mRs = 0.0
    private var mD1 = 0.0
    private var mL1 = 0.0// gerader fase
    private var mWinkel = 0.0
    private var mStartZ = 0.0
    /**
     * Unit divisor: 1.0 for mm output and 25.4 for inch output, so mm values divided by it come
     * out in the output unit. A custom thread forces it to 1.0.
     */
    private var mInch = 0.0
    /**
     * Chamfer length as a multiple of the pitch. It is kept as the preference string so it can
     * also be shown in the L1 label.
     */
    private var mChamfSize: String? = null

    private var mGewindeSteig: String? = null
    private var mGewindeTyp: String? = null

    // Gewindetoleranzen
    private var mAussenMax: String? = null
    /**
     * A value of "###" marks an absent limit. loadValues then uses the max value alone instead of
     * averaging max and min.
     */
    private var mAussenMin: String? = null
    private var mKernMax: String? = null
    private var mKernMin: String? = null
    /**
     * Holds the raw preference value only until getGewToleranzen replaces it with the label "mm"
     * or "inch", which the rest of the class compares against.
     */
    private var mIsInch: String? = null// mm-inch
    private var mAussInn: String? = null // Aussen-Innengewinde
    /**
     * Used only when the custom thread type is selected; getGewMasse turns them into the string
     * fields.
     */
    private var mCustomNenn = 0.0
    private var mCustomKern = 0.0
    private var mCustomSteig = 0.0
    /**
     * Reused, first for the L1 label text and then for the generated NC code.
     */
    private var ergb1: StringBuilder? = null
    /**
     * Last generated code, which sendShare reads.
     */
    private var mShareText: String? = null
    private var df: DecimalFormat? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Tying the provider to viewLifecycleOwner at RESUMED adds the menu only while the view is
        // resumed and removes it when the view is destroyed, so recreating the view does not stack
        // menus.
        requireActivity().addMenuProvider(object : MenuProvider{
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu,menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem) : Boolean{
                when (menuItem.itemId){
                    R.id.action_send_email -> {
                        val aboutIntent = Intent(activity, AboutActivity::class.java)
                        val optionsCompat = activity?.let {
                            // The toolbar is passed as a shared element under its transition name;
                            // both !! throw if the activity has no tb_main or it has no transition
                            // name.
                            ActivityOptions.makeSceneTransitionAnimation(
                                it,
                                activity?.findViewById<View>(R.id.tb_main),
                                ViewCompat.getTransitionName(activity?.findViewById<View>(R.id.tb_main)!!)!!
                            )
                        }
                        activity?.startActivity(aboutIntent,optionsCompat?.toBundle())
                    }
                    R.id.action_favorite -> {

                        // Arguments for the info note screen: the iconX value, a topic and the
                        // help message for this screen.
                        val bundle = bundleOf(
                            "iconX" to 4,
                            "topic" to getString(R.string.info1),
                            "message" to getString(R.string.txt_info_nc_code)
                        )
                        view?.findNavController()?.navigate(R.id.action_Fragment_nc_Code_to_Fragment_InfoNote,bundle)

                    }

                }

                // Every item, matched or not, is reported as handled.
                return true
            }
        } ,viewLifecycleOwner,Lifecycle.State.RESUMED)

        // InflaterView
        return inflater.inflate(R.layout.fragment_nc_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Texteditfeld
        edT_D1 = view.findViewById(R.id.edtxt_d1)
        edT_L1 = view.findViewById(R.id.edtxt_l1)
        edT_alpha1 = view.findViewById(R.id.edtxt_a1)

        edT_Zstart = view.findViewById(R.id.edtxt_zStart)
        edT_rs = view.findViewById(R.id.edtxt_rs)
        tv_l1 = view.findViewById(R.id.tv_l1)
        val faseImage = view.findViewById<ImageView>(R.id.imageView2_nenn)

        // Gewindetoleranzen
        getGewToleranzen()

        // DecimalFormat setup damit Dezimaltrennzeichen = '.'
        df = if (mIsInch == "mm") {
            // mm output gets one to three decimals and inch output one to four. The "mm" check
            // works only because getGewToleranzen has already replaced the raw preference value.
            DecimalFormat("#0.0##")
        } else {
            DecimalFormat("#0.0###")
        }
        // US symbols (ASCII digits and minus) with a fixed '.' separator keep the G-code readable
        // by a controller and let loadValues output be parsed back by initValues in any locale.
        val otherSymbols = DecimalFormatSymbols.getInstance(Locale.US)
        otherSymbols.decimalSeparator = '.'
        df!!.decimalFormatSymbols = otherSymbols

        // Bild innen oder Aussen ?
        if (mAussInn == "Aussen") {
            faseImage.setImageResource(R.drawable.aussenfaceplus)
        } else {
            faseImage.setImageResource(R.drawable.innenfaceplus)
        }

        // Button für die Anzeige des calculierten nc-Codes
        val ncCodeButton = view.findViewById<Button>(R.id.btn_nc_code)
        // Each tap parses all fields again, so edits made since the last Load are used.
        ncCodeButton.setOnClickListener { initValues() }

        // Button load für das einlesen von d1 und l1
        val mLoadButton = view.findViewById<Button>(R.id.btn_load)
        // Load fills the fields from the stored thread data, which comes from getGewMasse below.
        // getGewMasse must stay after the df setup because its custom branch formats with df.
        mLoadButton.setOnClickListener { loadValues() }

        // Gewindemasse
        getGewMasse()
    }

    // d1 und l1 in die Textfelder eintragen
    private fun loadValues() {

        // Clears errors left by an earlier failed calculation before the fields are refilled.
        edT_D1!!.error = null
        edT_L1!!.error = null
        edT_rs!!.error = null
        edT_alpha1!!.error = null
        if (mAussInn == "Aussen") {
            try {
                var diameter = 0.0
                // The diameter is the middle of the tolerance band when both limits exist, e.g.
                // max 9.968 and min 9.732 give (9.968 + 9.732) / 2 = 9.85. With the min marked
                // "###", the max is used unchanged.
                if (mAussenMax != "###") {
                    diameter = mAussenMax!!.toDouble()
                }
                if (mAussenMin != "###") {
                    diameter += mAussenMin!!.toDouble()
                    diameter /= 2.0
                }
                // Converts mm to inch for inch output; a custom thread has mInch 1.0, so its
                // values pass through.
                diameter /= mInch

                // Fasenbreite
                mL1 = mGewindeSteig!!.toDouble()
                mL1 /= mInch
                val pitch = mL1
                mL1 *= mChamfSize!!.toDouble()

                ergb1 = StringBuilder()
                ergb1!!.append("L1=").append(mChamfSize).append("x")
                    .append(df!!.format(pitch))
                tv_l1!!.text = ergb1
                // Eckenradius abfragen
                val rsText = edT_rs!!.text.toString().trim { it <= ' ' }
                // An empty radius field keeps the value from preferences or from the last
                // calculation; non-numeric text lands in the catch below.
                if (rsText.isNotEmpty()) {
                    mRs = rsText.toDouble()
                }
                // Each load resets the start Z to 0 and the angle to 45°, replacing whatever the
                // user typed there.
                mStartZ = 0.0
                mWinkel = 45.00

                edT_D1!!.setText(df!!.format(diameter))
                // Moves the cursor to the end of the new text.
                edT_D1!!.setSelection(edT_D1!!.length())
                edT_L1!!.setText(df!!.format(mL1))
                edT_L1!!.setSelection(edT_L1!!.length())
                edT_Zstart!!.setText(df!!.format( mStartZ))
                edT_Zstart!!.setSelection(edT_Zstart!!.length())
                edT_alpha1!!.setText(df!!.format(mWinkel))
                edT_alpha1!!.setSelection(edT_alpha1!!.length())
                edT_rs!!.setText(df!!.format( mRs))
                edT_rs!!.setSelection(edT_rs!!.length())
            } catch (n: NumberFormatException) {
                Toast.makeText(
                    activity,
                    getString(R.string.err_nenn_auserhalb_small),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        } else {

            // und innen.
            try {
                // Same steps as the outer branch, but the diameter comes from the mKernMax and
                // mKernMin limits.
                var diameter = 0.0
                if (mKernMax != "###") {
                    diameter = mKernMax!!.toDouble()
                }
                if (mKernMin != "###") {
                    diameter += mKernMin!!.toDouble()
                    diameter /= 2.0
                }
                diameter /= mInch
                // Fasenbreite
                mL1 = mGewindeSteig!!.toDouble()
                mL1 /= mInch
                val pitch = mL1
                mL1 *= mChamfSize!!.toDouble()

                ergb1 = StringBuilder()
                ergb1!!.append("L1=").append(mChamfSize).append("x")
                    .append(df!!.format(pitch))
                tv_l1!!.text = ergb1

                // Eckenradius abfragen
                val rsText = edT_rs!!.text.toString().trim { it <= ' ' }
                if (rsText.isNotEmpty()) {
                    mRs = rsText.toDouble()
                }

                // Startpunkt z und 45°
                mStartZ = 0.0
                mWinkel = 45.00

                // Eingabefelder  einfüllen
                edT_D1!!.setText(df!!.format(diameter))
                edT_D1!!.setSelection(edT_D1!!.length())
                edT_L1!!.setText(df!!.format(mL1))
                edT_L1!!.setSelection(edT_L1!!.length())
                edT_Zstart!!.setText(df!!.format(mStartZ))
                edT_Zstart!!.setSelection(edT_Zstart!!.length())
                edT_alpha1!!.setText(df!!.format(mWinkel))
                edT_alpha1!!.setSelection(edT_alpha1!!.length())
                edT_rs!!.setText(df!!.format(mRs))
                edT_rs!!.setSelection(edT_rs!!.length())
            } catch (n: NumberFormatException) {
                Toast.makeText(
                    activity,
                    getString(R.string.err_nenn_auserhalb_small),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }
    }

    // nc-code berechnen
    private fun initValues() {
        // Empty fields get an error mark and a value chosen to fail the range check below (D1 0,
        // L1 and Rs -0.1, angle 0), so the calculation stops with the range dialog. An empty start
        // Z only marks the field and falls back to 0, which passes.
        try {
            val d1Text = edT_D1!!.text.toString().trim { it <= ' ' }
            if (d1Text.isEmpty()) {
                edT_D1!!.error = getString(R.string.txt_mf_nenn)
                mD1 = 0.0
            } else {
                mD1 = java.lang.Double.parseDouble(d1Text)
            }
            val l1Text = edT_L1!!.text.toString().trim { it <= ' ' }
            if (l1Text.isEmpty()) {
                edT_L1!!.error = getString(R.string.err_nenn_auserhalb_small)
                mL1 = -0.1
            } else {
                mL1 = java.lang.Double.parseDouble(l1Text)
                // The sign of L1 is dropped, so -1.5 is treated as 1.5.
                mL1 = abs(mL1)
            }
            val rsText = edT_rs!!.text.toString().trim { it <= ' ' }
            if (rsText.isEmpty()) {
                edT_rs!!.error = getString(R.string.err_nenn_auserhalb_small)
                mRs = -0.1
            } else {
                mRs = java.lang.Double.parseDouble(rsText)
            }
            val zStartText = edT_Zstart!!.text.toString().trim { it <= ' ' }
            if (zStartText.isEmpty()) {
                edT_Zstart!!.error = getString(R.string.err_nenn_auserhalb_small)
                mStartZ = 0.0
            } else {
                mStartZ = java.lang.Double.parseDouble(zStartText)
            }
            val alphaText = edT_alpha1!!.text.toString().trim { it <= ' ' }
            if (alphaText.isEmpty()) {
                edT_alpha1!!.error = getString(R.string.txt_nc_winkel)
                mWinkel = 0.0
            } else {
                mWinkel = java.lang.Double.parseDouble(alphaText)
            }
        } catch (n: NumberFormatException) {
            // Any non-numeric field aborts before the range check.
            showNotInRange()
            return
        }

        // errorchecking
        if (mD1 < 0.00001 ||
            mL1 <= 0.0 ||
            mRs < 0.0 ||
            mWinkel < 0.1 || mWinkel > 89.9
        ) {
            // Reached for D1 below 0.00001, L1 not above 0, a negative radius or an angle outside
            // 0.1–89.9°; the angle limits keep tan finite and positive.
            showNotInRange()
        } else {
            calcFase()
        }
    }

    // Berechnung
    private fun calcFase() {
        val mK1 = mWinkel * (PI / 180)    //winkel in rad
        // y = -tan(alpha)*l1 + d1/2 -> y0 skala
        val mx0 = tan(mK1) * mL1
        // korrektur radien winkel 1/2
        val mx0r = mRs * tan((90 - mWinkel) * (PI / 180) / 2)
        // my0 is the radial depth of the tool path: the chamfer depth tan(α)·L1 plus Rs minus the
        // nose correction. With α 45°, L1 1.5 and Rs 0.4 it is 0.4 + 1.5 − 0.4·tan(22.5°) ≈
        // 1.7343.
        val my0 = mRs + mx0 - mx0r


        val mx1 = mRs * tan(mK1 / 2)// korrektur y
        // my1 is the axial length of the G01 move, Rs + L1 − Rs·tan(α/2). In the same example it
        // is also ≈ 1.7343, since both corrections match at 45°.
        val my1 = mRs + mL1 - mx1// korrektur y
        if (mAussInn == "Aussen") {
            // X is written as a diameter, so the radial depth is doubled. For an outer thread the
            // move starts inside D1, e.g. D1 10 gives G00 X6.531 Z0.0 then G01 X10.0 Z-1.734 in
            // mm.
            ergb1 = StringBuilder(
                "G00 X" + df!!.format(mD1 - (my0 * 2)) + " Z" + df!!.format(mStartZ) + "\n")
            ergb1!!.append("G01 X").append(df!!.format(mD1)).append(" Z")
                .append(df!!.format(mStartZ - my1))
                .append("\n")
        } else {
            // For an inner thread the start point lies beyond D1 instead, at D1 + 2·my0, and the
            // G01 move runs to D1.
            ergb1 = StringBuilder(
                "G00 X" + df!!.format(mD1 + (my0 * 2)) + " Z" + df!!.format(mStartZ) + "\n")
            ergb1!!.append("G01 X").append(df!!.format(mD1)).append(" Z")
                .append(df!!.format(mStartZ - my1))
                .append("\n")
        }
        // Only a successful calculation stores the nose radius.
        saveGewInfo()


        alertNcCode(ergb1.toString())
        // The dialog does not block, and a share tap can only be handled after this click handler
        // returns, so sendShare always sees the current code.
        mShareText = ergb1.toString()
    }

    // nc - code anzeigen
    private fun alertNcCode(txt: String?) {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
        val inflater = requireActivity().layoutInflater
        val viewDialog = inflater.inflate(R.layout.dialog_show_nccode, null)
        dialog.setView(viewDialog)

        // Titel setzen
        val tvTitel = viewDialog.findViewById<TextView>(R.id.tv_title)
        // The title appends the unit label set in getGewToleranzen to the output-unit text.
        if (mIsInch == "mm") {
            val mTitel = String.format(
                "%s%s",
                getString(R.string.txt_ausgabe_in), " mm"
            )
            tvTitel.text = mTitel
        } else {
            val mTitel = String.format(
                "%s%s",
                getString(R.string.txt_ausgabe_in), " inch"
            )
            tvTitel.text = mTitel
        }

        // Teilen ermöglichen
        val btnShare = viewDialog.findViewById<ImageButton>(R.id.btn_share)
        // Share reads mShareText, not txt.
        btnShare.setOnClickListener { sendShare() }
        val textView = viewDialog.findViewById<TextView>(R.id.textView1)
        textView.text = txt
        dialog.setPositiveButton(
            android.R.string.ok
        ) { dialog1, _ -> dialog1.cancel() }
        val alert = dialog.create()
        alert.show()
    }

    // Teilen des nc-Codes
    private fun sendShare() {
        // Records in preferences that sharing happened, before the chooser opens.
        putMisShare()
        val title = if (mAussInn == "Aussen") getString(R.string.txt_Aussen) else getString(
            R.string.txt_Innen
        )
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        // The text repeats the outer/inner title as its first line, followed by the code.
        sendIntent.putExtra(
            Intent.EXTRA_TEXT, "$title\n$mShareText"
        )
        // A null chooser title lets the system use its default.
        startActivity(Intent.createChooser(sendIntent, null))
    }

    // wenn eingabefeld unrichtig integriert wurde
    private fun showNotInRange() {
        // Shared by parse failures and range failures in initValues; it does not say which field
        // is wrong.
        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setTitle(getString(R.string.action_info))
        dialog.setMessage(getString(R.string.txt_kern_valid))
        dialog.setPositiveButton(
            android.R.string.ok
        ) { dialogInterface, _ -> dialogInterface.dismiss() }
        val alert = dialog.create()

        alert.show()
    }

    // Gewindetoleranzen aus den Einstellungen einlesen
    private fun getGewToleranzen() {
        // Must run before df is built and before getGewMasse, which read mIsInch, mGewindeTyp and
        // the custom values set here.
        val sharedPrefRead = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        // aktuelle Auswahl vom mGewinde-Typ und Aussen-Innengewinde
        mGewindeTyp = sharedPrefRead.getString("GEWTYP", "ISO M")
        mAussInn = sharedPrefRead.getString("AUSSINN", "Aussen")

        // Letzter gespeicherter Eckenradius
        mRs = java.lang.Double.longBitsToDouble(sharedPrefRead.getLong("prefLastNoseRadius", 0))

        // ---- Custommasse ----//
        mCustomNenn = java.lang.Double.longBitsToDouble(sharedPrefRead.getLong("mCustomNenn", 1))
        // Like the radius above, these doubles are decoded from the raw bits of a long.
        mCustomKern = java.lang.Double.longBitsToDouble(sharedPrefRead.getLong("mCustomKern", 1))
        mCustomSteig = java.lang.Double.longBitsToDouble(sharedPrefRead.getLong("mCustomSteig", 1))

        // Grösse der Fase lesen
        mChamfSize = sharedPrefRead.getString("prefSizeNcChampfer", "1.0")
        // Steigung lesen um L zu berechnen.
        mGewindeSteig = sharedPrefRead.getString("STEIGUNG", "1.0")
        // Massangabe mm oder inch, default = 1 = mm
        mIsInch = sharedPrefRead.getString("prefMMINCHAusgabe", "1")
        // Any stored value other than "1" selects inch output with the 25.4 divisor.
        if (mIsInch == "1") {
            mInch = 1.0
            mIsInch = "mm"
        } else {
            mInch = 25.4
            mIsInch = "inch"
        }
    }


    // Gewindemasse aus den Einstellungen oder den Custommassen lesen
    private fun getGewMasse() {

        // gespeicherte Masse lesen
        val sharedPrefRead = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        // aktuelle Auswahl vom mGewinde-Typ
        if (mGewindeTyp == getString(R.string.txt_customthread)) {
            // Custom sizes are taken as already in the output unit, so no conversion happens. The
            // min limits get "###" so loadValues uses the single value, and the custom pitch
            // replaces the STEIGUNG preference value.
            mInch = 1.0
            mAussenMax = df!!.format(mCustomNenn)
            mAussenMin = "###"
            mKernMax = df!!.format(mCustomKern)
            mKernMin = "###"
            mGewindeSteig = df!!.format(mCustomSteig)
        } else {
            // Missing preferences default to "0". That gives a 0 diameter after Load, which
            // initValues rejects.
            mAussenMax = sharedPrefRead.getString("prefmAussenMax", "0")
            mAussenMin = sharedPrefRead.getString("prefmAussenMin", "0")
            mKernMax = sharedPrefRead.getString("prefmKernMax", "0")
            mKernMin = sharedPrefRead.getString("prefmKernMin", "0")
        }
    }

    // Speichern des Eckenradius in den Einstellungen
    private fun saveGewInfo() {

        val editor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
        // Written as raw long bits so getGewToleranzen can read it back with longBitsToDouble.
        editor.putLong("prefLastNoseRadius", java.lang.Double.doubleToRawLongBits(mRs))
        editor.apply()
    }

    private fun putMisShare(){
        // Markiert in den Einstellungen, dass geteilt wurde
        val editor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
        editor.putBoolean("MISSHARE",true)
        editor.apply()
    }

}
