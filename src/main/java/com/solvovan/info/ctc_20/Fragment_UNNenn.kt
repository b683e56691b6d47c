/*
 * Converts a UN thread size entered in inches, as a whole number plus a fraction, and a pitch
 * entered as threads per inch or as millimetres into millimetre values. It then derives limits for
 * the outer, flank and core diameters from tolerance tables held in string-array resources. The
 * button handler runs validateSteigung first, which fills mUNPmm, and then calcZOLLtoMM, which
 * computes nenn_number and calls getGewNennDUN for the limits. The mutable fields are the state
 * these steps share. Settings are read from default shared preferences in getGewInfo, results are
 * written back under fixed keys, and any value that cannot be derived is stored as the text ###.
 */
package com.solvovan.info.ctc_20

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

import java.util.Collections

/**
 * Inputs and results live in fields rather than locals, so each method reads what the previous
 * step left behind; a calculation is only consistent when it starts from the button handler, which
 * sets the pitch before the size.
 */
class Fragment_UNNenn : Fragment() {

    /**
     * Nominal diameter in millimetres, set by calcZOLLtoMM; it chooses the size band in
     * getGewNennDUN and is the base of every limit.
     */
    private var nenn_number = 0.0


    //ToleranzWerte
    private var mAussenMin: String? = null
    /**
     * Each limit holds either a Double rendered with toString or the marker ###, and
     * saveGewToleranzen stores all six as strings.
     */
    private var mAussenMax: String? = null
    private var mFlankenMin: String? = null
    private var mFlankenMax: String? = null
    private var mKernMin: String? = null
    private var mKernMax: String? = null

    /**
     * Whole inches, numerator and denominator as typed; calcZOLLtoMM multiplies mUN1 by 25.4 in
     * place, and the next click parses the fields again.
     */
    private var mUN1 = 0.0
    private var mUN2 = 0.0
    private var mUN3 = 0.0
    /**
     * mUNPitch is the raw pitch entry, while mUNPmm is the pitch in millimetres that every table
     * search and formula uses.
     */
    private var mUNPitch = 0.0
    private var mUNPmm = 0.0
    /**
     * Grade index from preferences; 0, 1 and 2 select table pairs, and any other value falls to
     * the else branches of getGewNennDUN.
     */
    private var mUN_Tol = 0
    /**
     * B selects the external branch of getGewNennDUN and M the internal one; getGewInfo derives it
     * from mAussInn.
     */
    private var mGewBM: String? = null

    //für Dialog von Ergebnisse
    private var mIsKernNotValid = false
    /**
     * When true, a valid result opens Fragment_Toleranzen instead of Fragment_AnzDurch.
     */
    private var mShowOnlyTol = false
    private var mAussInn: String? = null
    private var mAussInnTitel: String? = null
    private var mGewindeTyp: String? = null
    private var mGewindeSteig: String? = null
    private var mGewindeNenn: String? = null
    /**
     * Nominal size in millimetres as text, e.g. 38.1 for 1 1/2 inch, saved beside the packed
     * Double.
     */
    private var mNennmassUN: String? = null
    /**
     * Scratch value for the table searches; a failed parse leaves the previous value in place for
     * that comparison.
     */
    private var TW1 = 0.0
    /**
     * One buffer reused for every table in getGewNennDUN; each lookup clears it before loading, so
     * it holds only one table at a time.
     */
    private val ToleranzWerte1: MutableList<String> = ArrayList()
    private lateinit var ednumm4: EditText
    /**
     * Inch radio button; its state at click time decides whether the pitch is read as threads per
     * inch, and it is saved with the results.
     */
    private var chk1: RadioButton? = null


    /**
     * Registers a menu provider that adds no items and handles no selections; because it is tied
     * to viewLifecycleOwner at RESUMED, it is removed with the view, and the method only returns
     * the inflated layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // menu auf dieses fragment beschraenken
        val menuHost: MenuHost = requireActivity()
        menuHost.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    // Returning false leaves every menu item to other providers and the activity.
                    return false
                }
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_unnenn, container, false)
    }


    /**
     * Preferences are read first, because the subtitle, the heading and the picture all depend on
     * mAussInnTitel, mGewindeTyp and mAussInn.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getGewInfo()
        (activity as MainActivity).supportActionBar?.subtitle = (mAussInnTitel
                + " " + mGewindeTyp)

        //Definiere Views
        chk1 = view.findViewById(R.id.radiobtgzoll)
        val ednum0 = view.findViewById<EditText>(R.id.editTextNumber)
        val ednum1 = view.findViewById<EditText>(R.id.editTextNumber1)
        val ednum2 = view.findViewById<EditText>(R.id.editTextNumber2)
        ednumm4 = view.findViewById(R.id.edunPitch)
        // The field starts with the inch hint; the radio group listener below switches it when the
        // unit changes.
        ednumm4.hint = getString(R.string.txt_range_zoll_pitch)

        val steigTV = view.findViewById<TextView>(R.id.tv_un_steig)
        steigTV.text = getString(R.string.txt_gewinde_mfsteig)


        view.findViewById<TextView>(R.id.tv_un_nenn).text = mGewindeTyp
        view.findViewById<TextView>(R.id.tv_in1_dialog_nenn).text =
            getString(R.string.txt_input_nenn) + " " + getString(R.string.txt_zoll_inch)
        val imageViewNenn = view.findViewById<ImageView>(R.id.imageView2_nenn)
        // Only the exact value Aussen shows the external picture, and any other stored value shows
        // the internal one, which matches how getGewInfo sets mGewBM.
        if (mAussInn == "Aussen") {
            imageViewNenn.setImageResource(R.drawable.nenn_aussen)
        } else {
            imageViewNenn.setImageResource(R.drawable.nenn_innen)

        }
        //Ergebnisse richtige Zeichen
        view.findViewById<Button>(R.id.btn_unnenn_next).setOnClickListener {
            // The pitch is checked first, so mUNPmm and mGewindeSteig are set before calcZOLLtoMM
            // reads them; on failure the dialog or toast has already been shown and nothing is
            // calculated.
            if (validateSteigung()) {


                val inputnenn0 = ednum0.text.toString().trim()
                val inputnenn1 = ednum1.text.toString().trim()
                val inputnenn2 = ednum2.text.toString().trim()

                try {
                    // An empty whole part counts as 0, so a bare fraction such as 1/4 is accepted,
                    // but an empty numerator or denominator fails to parse and only shows the
                    // toast.
                    mUN1 = inputnenn0.ifEmpty { "0" }.toDouble()
                    mUN2 = inputnenn1.toDouble()
                    mUN3 = inputnenn2.toDouble()
                } catch (e: NumberFormatException) {
                    Toast.makeText(
                        this.activity,
                        getString(R.string.err_nenn_auserhalb), Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }

                calcZOLLtoMM()
            }
        }


        // RadioGroup zwischen mm und Zoll
        view.findViewById<RadioGroup>(R.id.radioGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                if (checkedId == R.id.radiobtnumm) {
                    // Only the hint changes here; validateSteigung reads chk1 when the button is
                    // pressed, so the unit is taken at that moment.
                    ednumm4.hint = getString(R.string.txt_range_mm_pitch)
                }
                if (checkedId == R.id.radiobtgzoll) {
                    ednumm4.hint = getString(R.string.txt_range_zoll_pitch)
                }
            }


        //Alertdialog
        // The help dialog is shown until the user ticks its checkbox. The tick is stored at once
        // through storeDialogStatus.
        if (!dialogStatus) {

            alertUncHelp()
        }
    }



    /**
     * Reads the pitch field into mGewindeSteig and mUNPmm. Returns false, after showing the range
     * dialog, when the field is empty or the pitch is out of range, and after a toast when it does
     * not parse.
     */
    private fun validateSteigung(): Boolean {
        val inputSteig = ednumm4.text.toString().trim()
        if (inputSteig.isEmpty()) {
            showNotInRange()
            return false
        }
        try {
            // The text is stored before parsing, so the saved pitch keeps the form the user typed.
            mGewindeSteig = inputSteig
            mUNPitch = inputSteig.toDouble()
            // In inch mode the entry is threads per inch, so 20 becomes 25.4 / 20 = 1.27 mm;
            // otherwise it is already millimetres. An entry of 0 gives infinity and a negative
            // entry a negative pitch, and the range check below rejects both.
            mUNPmm = if (chk1!!.isChecked) 25.4 / mUNPitch else mUNPitch

        } catch (e: NumberFormatException) {
            Toast.makeText(activity, "Exception:Double in Fragment_MFNenn $e", Toast.LENGTH_LONG).show()
            return false
        }
        // Only pitches from 0.25 to 8 mm pass.
        return if (mUNPmm < .25 || mUNPmm > 8) {
            showNotInRange()
            false
        } else {
            true
        }
    }



    // Rechnet das Nennmass von Zoll in Millimeter um
    private fun calcZOLLtoMM() {
        // The fraction in millimetres is 25.4 / denominator × numerator, so 1/4 gives 6.35; a
        // numerator or denominator of zero or below contributes 0 instead of being divided.
        val fraction = if (mUN2 <= 0.0 || mUN3 <= 0.0) {
            0.0
        } else {
            25.4 / mUN3 * mUN2
        }
        // Ohne ganze Zahl
        if (mUN1 == 0.0) {
            // Without a whole part, the label is the fraction alone, e.g. UN 1.0/4.0 before
            // clean-up, and nenn_number is 6.35.
            mGewindeNenn = "UN $mUN2/$mUN3"
            nenn_number = fraction
        } else {
            // With a whole part, 1 1/2 gives 1 × 25.4 + 12.7 = 38.1 mm and the label UN 1.0
            // 1.0/2.0.
            mGewindeNenn = "UN $mUN1 $mUN2/$mUN3"
            mUN1 *= 25.4
            nenn_number = mUN1 + fraction
        }

        // Nennmass ohne .0

        mNennmassUN = nenn_number.toString()
        // A .0 is removed only where a word boundary follows, so UN 1.0 1.0/2.0 becomes UN 1 1/2,
        // while 1.05 is left as it is.
        mGewindeNenn = mGewindeNenn!!.replace("\\.0\\b".toRegex(), "")

        // Sizes up to 0.99 mm lie below the lowest band in getGewNennDUN, so they get the range
        // dialog and nothing is saved.
        if (nenn_number <= 0.99) {
            showNotInRange()
        } else{
            //Shared Preferences Nennmass
            saveGewInfo()
            if (mUNPitch >= 0.0) {
                //Shared Preferences Toleranzen
                getGewNennDUN()
                // getGewNennDUN has already stored the limits at this point, so what remains is to
                // check the core diameter and choose the next screen.
                saveGewInfo()

                // A negative minimum core diameter shows the range dialog and opens no screen,
                // although the limits have already been saved.
                if (mIsKernNotValid) {
                    showNotInRange()
                } else {
                    if (mShowOnlyTol) {
                        // Both targets replace the fragment container and are put on the back
                        // stack, so Back returns to this screen.
                        val fragmentToleranz: Fragment = Fragment_Toleranzen()
                        // The four animations are for enter and exit, followed by the pair that
                        // plays when the back stack pops.
                        val trans =
                            requireActivity().supportFragmentManager.beginTransaction()
                                .addToBackStack(null).setCustomAnimations(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_right,
                                    R.anim.slide_in_left,
                                    R.anim.slide_out_left
                                )
                                .replace(
                                    R.id.fragment_container,
                                    fragmentToleranz,
                                    "toleranzen"
                                )
                        trans.commit()
                    } else {
                        val fragmentDurch: Fragment = Fragment_AnzDurch()

                        val trans =
                            requireActivity().supportFragmentManager.beginTransaction()
                                .addToBackStack(null).setCustomAnimations(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_right,
                                    R.anim.slide_in_left,
                                    R.anim.slide_out_left
                                )
                                .replace(
                                    R.id.fragment_container,
                                    fragmentDurch,
                                    "anzdurch"
                                )
                        trans.commit()
                    }
                }
            }
            //end ToleranzenMinMax
        }
    }


    /************************AlertDialog*******************************/
    // Wenn das Gewinde außerhalb der Tabelle ist
    private fun showNotInRange() {
        // This dialog is shared by every refusal: an empty or out-of-range pitch, a size up to
        // 0.99 mm, and a negative core diameter. It only informs the user and changes no state.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(getString(R.string.action_info))
        builder.setMessage(
            """
    ${getString(R.string.txt_kern_valid)}
    
    ${getString(R.string.txt_kern_valid1)}
    """.trimIndent()
        )
        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        builder.create()
        builder.show()
    }

    /**
     * Turns nenn_number and mUNPmm into the six diameter limits, with one branch for external (B)
     * and one for internal (M) threads. Each branch chooses tables from the grade, finds the pitch
     * in the shared pitch list and reads a first value, then finds the pitch inside the size
     * band's own list and reads a band value at an offset. It then finds the pitch again to read a
     * third value. A value that cannot be found becomes 0.0, and the method ends with
     * saveGewToleranzen.
     */
    private fun getGewNennDUN() {

        if(mGewBM=="B") {
            var x: Int
            // The grade chooses two table families: y for the first value and x for the band and
            // third values. Grade 0 gives x 5 and y 6, grade 1 gives x 3 and y 6, grade 2 gives x
            // 1 and y 7, and any other grade gives y 1, which has no table in this branch, so its
            // first value ends as 0.0.
            var y = when (mUN_Tol) {
                0 -> {
                    x= 5
                    6
                }
                1 -> {
                    x = 3
                    6
                }
                2 -> {
                    x = 1
                    7
                }
                else -> {
                    x = 1
                    1
                }
            }

            // p selects the band list and r is that band's starting index in the wider x tables.
            // Bounds are exclusive below and inclusive above, so exactly 11.2 falls in band 3, and
            // 38.1 mm gives p 5 and r 33. Sizes above 1000 keep p at −1, so no band list loads.
            var p = -1
            var r = 0
            // Steigungstoleranz
            if (nenn_number > 0.99 && nenn_number <= 1.4) {
                p = 0
                r = 0
            }
            if (nenn_number > 1.4 && nenn_number <= 2.8) {
                p = 1
                r = 3
            }
            if (nenn_number > 2.8 && nenn_number <= 5.6) {
                p = 2
                r = 8
            }
            if (nenn_number > 5.6 && nenn_number <= 11.2) {
                p = 3
                r = 16
            }
            if (nenn_number > 11.2 && nenn_number <= 22.4) {
                p = 4
                r = 24
            }
            if (nenn_number > 22.4 && nenn_number <= 45.0) {
                p = 5
                r = 33
            }
            if (nenn_number > 45.0 && nenn_number <= 90.0) {
                p = 6
                r = 43
            }
            if (nenn_number > 90.0 && nenn_number <= 180.0) {
                p = 7
                r = 54
            }
            if (nenn_number > 180.0 && nenn_number <= 355.0) {
                p = 8
                r = 62
            }
            if (nenn_number > 355.0 && nenn_number <= 500.0) {
                p = 9
                r = 69
            }
            if (nenn_number > 500.0 && nenn_number <= 1000.0) {
                p = 10
                r = 74
            }
            var a = 0
            ToleranzWerte1.clear()
            Collections.addAll(
                ToleranzWerte1,
                *resources.getStringArray(R.array.steigung_a2_a26)
            )
            var tw = 0
            // Finds the first of the first 25 entries that is at least mUNPmm, so a pitch between
            // two listed values maps to the larger one; tw stays −1 if no entry qualifies. The
            // list must hold at least 25 entries.
            while(a<25) {
                try {
                    TW1 = ToleranzWerte1[a].toDouble()
                } catch (e: NumberFormatException) {
                    Toast.makeText(
                        activity,
                        "Exception:Double Fragment_Ergebnisse $e",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (TW1 >= mUNPmm) {
                    tw = a
                    break
                } else{
                    a++
                    tw = -1
                }
            }
            ToleranzWerte1.clear()
            // Only y 6 and y 7 load a table here; any other value leaves the list empty, and the
            // next step treats that as missing.
            when (y) {
                6 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_h2_h26)
                )
                7 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_i2_i26)
                )
            }

            // An empty list or an unparsable entry sets y to −1, and the check below then forces
            // the value to 0.0 when y or tw is −1, so it drops out of the formulas.
            var mfaminWerte: Double = try {
                if (ToleranzWerte1.isNotEmpty()) {
                    ToleranzWerte1[tw].toDouble()
                } else {
                    y = -1
                    0.0
                }
            } catch (e: NumberFormatException) {
                y = -1
                0.0
            }
            if(tw==-1 || y==-1){
                mfaminWerte = 0.0
            }

            ToleranzWerte1.clear()

            when (p) {
                0 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig1pro)
                )
                1 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig2pro)
                )
                2 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig3pro)
                )
                3 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig4pro)
                )
                4 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig5pro)
                )
                5 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig6pro)
                )
                6 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig7pro)
                )
                7 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig8pro)
                )
                8 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig9pro)
                )
                9 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig10pro)
                )
                10 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig11pro)
                )
            }

            // tw is reset, then the band list is searched the same way but over its full length,
            // so tw becomes the pitch's position within that band.
            tw = -1
            var b = 0
            while(b<ToleranzWerte1.size) {
                try {
                    TW1 = ToleranzWerte1[b].toDouble()
                } catch (e: NumberFormatException) {
                    Toast.makeText(
                        activity,
                        "Exception:Double Fragment_Ergebnisse $e",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (TW1 >= mUNPmm) {
                    tw = b
                    break
                } else{
                    b++
                    tw = -1
                }
            }
            ToleranzWerte1.clear()

            // x 1, 3 and 5 load the wider tables; any other x leaves the list empty and the band
            // value ends as 0.0.
            when (x){
                1 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_o2_o76)
                )
                3 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_q2_q76)
                )
                5 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_s2_s76)
                )

            }

            var mfsteigValid = true
            var mfsteig: Double = try {
                if(ToleranzWerte1.isNotEmpty()) {
                    // The index is r + tw, and getOrNull yields 0.0 past the end. For example, the
                    // third pitch (tw 2) in band 5 (r 33) reads entry 35.
                    ToleranzWerte1.getOrNull(r + tw)?.toDouble() ?: 0.0
                } else{
                    mfsteigValid = false
                    0.0
                }
            } catch (e: NumberFormatException) {
                mfsteigValid = false
                0.0
            }
            if(tw==-1 || !mfsteigValid){
                mfsteig = 0.0
            }

            ToleranzWerte1.clear()
            // The shared pitch list is loaded again because the buffer now holds the band table,
            // and tw is recomputed for the third lookup.
            Collections.addAll(
                ToleranzWerte1,
                *resources.getStringArray(R.array.steigung_a2_a26)
            )

            var c3 = 0
            while(c3<25) {
                try {
                    TW1 = ToleranzWerte1[c3].toDouble()
                } catch (e: NumberFormatException) {
                    Toast.makeText(
                        activity,
                        "Exception:Double Fragment_Ergebnisse $e",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (TW1 >= mUNPmm) {
                    tw = c3
                    break
                } else{
                    c3++
                    tw = -1
                }
            }

            ToleranzWerte1.clear()

            // The same x choice applies, but for the third table family; a failed read sets x to
            // −1, which forces the value to 0.0.
            when (x){
                1 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_b29_b53)
                )
                3 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_c29_c53)
                )
                5 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.bolzen_d29_d53)
                )
            }


            var mfminTol: Double = try {
                if(ToleranzWerte1.isNotEmpty()) {
                    ToleranzWerte1[tw].toDouble()
                } else{
                    x = -1
                    0.0
                }
            } catch (e: NumberFormatException) {
                x = -1
                0.0
            }

            if(tw==-1 || x==-1){
                mfminTol = 0.0
            }



            // The flank base is nenn − 0.6495 × P. The maximum subtracts the first value, and the
            // minimum subtracts the band value as well, with table values divided by 1000. For 12
            // mm and P 1.5 the base is 12 − 0.97425 = 11.02575. A negative first value yields ###
            // instead.
            if (mfaminWerte >= 0.0 && mfsteig >= 0.0) {
                mFlankenMin = (nenn_number
                        - mUNPmm * 0.6495
                        - mfaminWerte / 1000
                        - mfsteig / 1000).toString()
            } else {
                mFlankenMin = "###"
            }
            if (mfaminWerte >= 0.0) {
                mFlankenMax = (nenn_number
                        - mUNPmm * 0.6495
                        - mfaminWerte / 1000).toString()
            } else {
                mFlankenMax = "###"
            }
            // The outer minimum subtracts the first and third values; the core minimum is that
            // result minus 1.2268 × P, and a negative core minimum sets mIsKernNotValid for
            // calcZOLLtoMM.
            if (mfaminWerte >= 0.0 && mfminTol >= 0.0) {
                val kmin = nenn_number - mfaminWerte / 1000 - mfminTol / 1000
                mAussenMin = kmin.toString()

                val kerminwert = kmin - mUNPmm * 1.2268
                mIsKernNotValid = kerminwert < 0
                mKernMin = kerminwert.toString()
            } else {
                mAussenMin = "###"
                mKernMin = "###"
            }
            if (mfaminWerte >= 0.0) {
                // The outer maximum subtracts only the first value, and the core maximum is
                // derived from it with 1.2269 × P.
                val amax = nenn_number - mfaminWerte / 1000
                mAussenMax = amax.toString()
                mKernMax = (amax - mUNPmm * 1.2269).toString()
            } else {
                mAussenMax = "###"
                mKernMax = "###"
            }
        } else{
            // In the internal branch, the grade sets y for the first value and p, whose value
            // minus one (steigTol) chooses the band and third tables. Grade 0 gives y 6 and
            // steigTol 4, grade 1 gives y 6 and 2, grade 2 gives y 7 and 0, and any other grade
            // gives y 1 and 0.
            var y: Int
            val p: Int
            //Untertoleranz Grundbuchstabe y
            when (mUN_Tol) {
                0 -> {
                    y = 6
                    p = 5
                }
                1 -> {
                    y = 6
                    p = 3
                }
                2 -> {
                    y = 7
                    p = 1
                }
                else -> {
                    y = 1
                    p = 1
                }
            }
            var steigTol = p - 1
            // The band split is the same as in the external branch, with s selecting the band list
            // and r the offset into the wider tables.
            var s = -1
            var r = 0
            // Steigungstoleranz
            if (nenn_number > 0.99 && nenn_number <= 1.4) {
                s = 0
                r = 0
            }
            if (nenn_number > 1.4 && nenn_number <= 2.8) {
                s = 1
                r = 3
            }
            if (nenn_number > 2.8 && nenn_number <= 5.6) {
                s = 2
                r = 8
            }
            if (nenn_number > 5.6 && nenn_number <= 11.2) {
                s = 3
                r = 16
            }
            if (nenn_number > 11.2 && nenn_number <= 22.4) {
                s = 4
                r = 24
            }
            if (nenn_number > 22.4 && nenn_number <= 45.0) {
                s = 5
                r = 33
            }
            if (nenn_number > 45.0 && nenn_number <= 90.0) {
                s = 6
                r = 43
            }
            if (nenn_number > 90.0 && nenn_number <= 180.0) {
                s = 7
                r = 54
            }
            if (nenn_number > 180.0 && nenn_number <= 355.0) {
                s = 8
                r = 62
            }
            if (nenn_number > 355.0 && nenn_number <= 500.0) {
                s = 9
                r = 69
            }
            if (nenn_number > 500.0 && nenn_number <= 1000.0) {
                s = 10
                r = 74
            }
            var a = 0
            ToleranzWerte1.clear()
            Collections.addAll(
                ToleranzWerte1,
                *resources.getStringArray(R.array.steigung_a2_a26)
            )
            var tw = 0
            while(a<25) {
                try {
                    TW1 = ToleranzWerte1[a].toDouble()
                } catch (e: NumberFormatException) {
                    Toast.makeText(
                        activity,
                        "Exception:Double Fragment_Ergebnisse $e",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (TW1 >= mUNPmm) {
                    tw = a
                    break
                } else{
                    a++
                    tw = -1
                }
            }
            ToleranzWerte1.clear()
            // Here y 1 also has a table, so every grade can yield a first value once the pitch is
            // found.
            when (y) {
                1 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_c2_c26)
                )
                6 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_h2_h26)
                )
                7 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_i2_i26)
                )
            }

            var mfaminWerte: Double = try {
                if (ToleranzWerte1.isNotEmpty()) {
                    ToleranzWerte1[tw].toDouble()
                } else {
                    y = -1
                    0.0
                }
            } catch (e: NumberFormatException) {
                y = -1
                0.0
            }
            if(tw==-1 || y==-1){
                mfaminWerte = 0.0
            }

            ToleranzWerte1.clear()

            when (s) {
                0 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig1pro)
                )
                1 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig2pro)
                )
                2 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig3pro)
                )
                3 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig4pro)
                )
                4 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig5pro)
                )
                5 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig6pro)
                )
                6 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig7pro)
                )
                7 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig8pro)
                )
                8 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig9pro)
                )
                9 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig10pro)
                )
                10 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.steig11pro)
                )
            }

            tw = -1
            var b = 0
            while(b<ToleranzWerte1.size) {
                try {
                    TW1 = ToleranzWerte1[b].toDouble()
                } catch (e: NumberFormatException) {
                    Toast.makeText(
                        activity,
                        "Exception:Double Fragment_Ergebnisse $e",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (TW1 >= mUNPmm) {
                    tw = b
                    break
                } else{
                    b++
                    tw = -1
                }
            }
            ToleranzWerte1.clear()

            // steigTol 0, 2 and 4 choose the wider tables, and the band value is read at r + tw as
            // in the external branch.
            when (steigTol){
                0 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_n2_n76)
                )
                2 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_p2_p76)
                )
                4 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_r2_r76)
                )
            }

            var mfsteigValid = true
            var mfsteig: Double = try {
                if(ToleranzWerte1.isNotEmpty()) {
                    ToleranzWerte1.getOrNull(r + tw)?.toDouble() ?: 0.0
                } else{
                    mfsteigValid = false
                    0.0
                }
            } catch (e: NumberFormatException) {
                mfsteigValid = false
                0.0
            }
            if(tw==-1 || !mfsteigValid){
                mfsteig = 0.0
            }

            ToleranzWerte1.clear()
            Collections.addAll(
                ToleranzWerte1,
                *resources.getStringArray(R.array.steigung_a2_a26)
            )

            var c3 = 0
            while(c3<25) {
                try {
                    TW1 = ToleranzWerte1[c3].toDouble()
                } catch (e: NumberFormatException) {
                    Toast.makeText(
                        activity,
                        "Exception:Double Fragment_Ergebnisse $e",
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (TW1 >= mUNPmm) {
                    tw = c3
                    break
                } else{
                    c3++
                    tw = -1
                }
            }

            ToleranzWerte1.clear()

            when (steigTol){
                0 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_b29_b53)
                )
                2 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_d29_d53)
                )
                4 -> Collections.addAll(
                    ToleranzWerte1,
                    *resources.getStringArray(R.array.mutter_f29_f53)
                )
            }


            var mfminTol: Double = try {
                if(ToleranzWerte1.isNotEmpty()) {
                    ToleranzWerte1[tw].toDouble()
                } else{
                    // A missing or unparsable third table sets steigTol to −1, so the check below
                    // zeroes the value.
                    steigTol = -1
                    0.0
                }
            } catch (e: NumberFormatException) {
                steigTol = -1
                0.0
            }

            if(tw==-1 || steigTol==-1){
                mfminTol = 0.0
            }

            // Internal flank values add to the base nenn − 0.6495 × P: mFlankenMax adds the first
            // value, and mFlankenMin adds the first and band values, each divided by 1000.
            if (mfaminWerte >= 0.0 && mfsteig >= 0.0) {
                mFlankenMax = (nenn_number
                        - mUNPmm * 0.6495
                        + mfaminWerte / 1000).toString()
            } else {
                mFlankenMax = "###"
            }
            if (mfaminWerte >= 0.0) {
                mFlankenMin = (nenn_number
                        - mUNPmm * 0.6495
                        + mfaminWerte / 1000
                        + mfsteig / 1000).toString()
            } else {
                mFlankenMin = "###"
            }
            // The core maximum is nenn − 1.08253 × P, e.g. 12 − 1.623795 = 10.376205 for 12 mm and
            // P 1.5. Both outer values are nenn itself, so the equality check below turns
            // mAussenMin into ###.
            if (mfaminWerte >= 0.0 && mfminTol >= 0.0) {
                mKernMax = (nenn_number
                        - mUNPmm * 1.08253).toString()
                mAussenMax = nenn_number.toString()
            } else {
                mKernMax = "###"
                mAussenMax = "###"
            }
            if (mfaminWerte >= 0.0) {
                // The core minimum adds the third value to the same base; a negative result sets
                // mIsKernNotValid.
                val minkern = nenn_number - mUNPmm*1.08253+mfminTol/1000
                mIsKernNotValid = minkern<0
                mKernMin = minkern.toString()
                mAussenMin=nenn_number.toString()

            } else {
                mKernMin = "###"
                mAussenMin="###"
            }
        }

        // When a minimum equals its maximum as text, the minimum becomes ### so that only one
        // value is kept; this runs for both branches just before saving.
        if(mAussenMax==mAussenMin){
            mAussenMin="###"
        }
        if(mFlankenMax==mFlankenMin){
            mFlankenMin="###"
        }
        if(mKernMax==mKernMin){
            mKernMin="###"
        }

        //Shared Preferences Toleranzen
        saveGewToleranzen()
    }

    /**
     * Shows the help layout with an OK button. The checkbox listener writes each change
     * immediately, so unticking the box brings the dialog back on the next start.
     */
    private fun alertUncHelp() {
        val builder = AlertDialog.Builder(
            requireActivity(),
            R.style.MyDialogTheme
        )

        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        val v = inflater.inflate(R.layout.help_uncustom, null)
        builder.setView(v)
        val chk = v.findViewById<CheckBox>(R.id.checkBox)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.cancel()
        }
        builder.create()
        builder.show()

        chk.setOnCheckedChangeListener { _, isChecked -> storeDialogStatus(isChecked) }
    }

    /**
     * Writes under item_unchelp, the key that dialogStatus reads; apply saves without blocking.
     */
    private fun storeDialogStatus(isChecked: Boolean) {

        // Init the prefs before calling prefs.edit();
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            requireActivity()
        )
        val editor = prefs.edit()
        editor.putBoolean("item_unchelp", isChecked) // value to store
        editor.apply()
    }

    /**
     * The value is read from preferences on each access, so it reflects a tick made while the
     * fragment is open.
     */
    private val dialogStatus: Boolean
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(
                requireActivity()
            )
            return prefs.getBoolean("item_unchelp", false)
        }


    /**
     * Falls back to Aussen, ISO MF, an empty title and grade 0 for missing keys; because mGewBM is
     * derived here, this must run before any calculation.
     */
    private fun getGewInfo() {

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        mShowOnlyTol = prefs.getBoolean("SHOWONLYTOLERANCES", false)
        mAussInn = prefs.getString("AUSSINN", "Aussen")
        mGewBM = if(mAussInn=="Aussen") "B" else "M"
        mAussInnTitel = prefs.getString("AUSSINNTITEL", "")
        mGewindeTyp = prefs.getString("GEWTYP", "ISO MF")
        mUN_Tol = prefs.getInt("UN_Tol", 0)

    }

    /**
     * Stores the pitch text, the label and the size as text, plus the size as a Double packed into
     * a Long with toRawBits, which a reader must unpack with Double.fromBits.
     */
    private fun saveGewInfo() {

        // Init the prefs before calling prefs.edit();
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = prefs.edit()
        editor.putString("STEIGUNG", mGewindeSteig)
        editor.putString("GEWNENN", mGewindeNenn)
        editor.putString("NENNMASSStringUN", mNennmassUN)
        editor.putLong(
            "NENNMASS",
            nenn_number.toRawBits()
        ) // value to store

        editor.apply()
    }

    /**
     * Writes all six limits as strings, ### included, together with whether the inch button was
     * checked when the pitch was read.
     */
    private fun saveGewToleranzen() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            requireActivity()
        )
        val editor = prefs.edit()
        editor.putString("prefmAussenMax", mAussenMax)
        editor.putString("prefmAussenMin", mAussenMin)
        editor.putString("prefmFlankenMax", mFlankenMax)
        editor.putString("prefmFlankenMin", mFlankenMin)
        editor.putString("prefmKernMax", mKernMax)
        editor.putString("prefmKernMin", mKernMin)
        editor.putBoolean("prefUnCustom_mm_inch", chk1!!.isChecked) // value to store
        editor.apply()
    }
}
