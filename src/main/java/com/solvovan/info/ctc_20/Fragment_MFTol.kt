/*
 * Lets the user pick a numeric grade and a letter class for a fine metric thread, then works out
 * outer, flank and core limit sizes from string-array resource tables and moves on to the next
 * screen. When the view is created, getGewInfo fills the fields from the default
 * SharedPreferences, and the picker ranges and letters then follow the stored side. A button press
 * copies the picker values into mTolKlasse1/2 and runs getGewNennDMF. That method looks up table
 * values by pitch, diameter and class, then writes the six limits back through saveGewToleranzen.
 * saveGewInfo stores the two classes, and this fragment is replaced by Fragment_Toleranzen or
 * Fragment_AnzDurch, created without arguments.
 */
package com.solvovan.info.ctc_20

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Toast
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

class Fragment_MFTol : Fragment() {

    /**
     * Diameter and pitch stay the strings read from preferences. They are parsed to Double in
     * getGewNennDMF, and the pitch is also matched verbatim against table entries, so "1" would
     * not match an entry "1.0".
     */
    private var mNennmassMF: String? = null
    private var mGewindeSteig: String? = null
    /**
     * Used only in the action-bar subtitle.
     */
    private var mAussInnTitel: String? = null
    /**
     * Exactly "Aussen" gives the bolzen setup (grades 3 to 9, lowercase letters). Any other value,
     * null included, gives the mutter setup.
     */
    private var mAussInn: String? = null
    /**
     * "B" or "M", derived in getGewInfo and not stored. getGewNennDMF takes the bolzen tables for
     * "B" and the mutter tables for anything else.
     */
    private var mGewBM: String? = null
    /**
     * Both pickers are assigned in onViewCreated before the button listener that reads them can
     * fire.
     */
    private lateinit var nb1: NumberPicker
    private lateinit var nb2: NumberPicker
    /**
     * The picker values as digit strings. For nb2 this is the letter's index, so "g" is stored as
     * "6".
     */
    private var mTolKlasse1: String? = null
    private var mTolKlasse2: String? = null
    /**
     * Each limit holds a decimal string or "###". getGewInfo loads earlier values with default
     * "0", but both branches of getGewNennDMF assign all six before they are saved.
     */
    private var mAussenMax: String? = null
    private var mAussenMin: String? = null
    private var mFlankenMax: String? = null
    private var mFlankenMin: String? = null
    private var mKernMax: String? = null
    private var mKernMin: String? = null
    /**
     * Read from SHOWONLYTOLERANCES. It decides which fragment follows the button press.
     */
    private var mShowOnlyTol: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        // The provider adds no items and returns false for each selection, so menu clicks pass on
        // to other handlers. Binding it to viewLifecycleOwner at RESUMED keeps it active only
        // while the view is resumed.
        val menuHost: MenuHost = requireActivity()
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mftol, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: the subtitle and the picker setup read mAussInnTitel, mNennmassMF,
        // mGewindeSteig and mAussInn. Example subtitle with nenn "10" and pitch "1": "<title> ISO
        // MF 10x1". The cast requires the host activity to be MainActivity.
        getGewInfo()
        (activity as MainActivity).supportActionBar?.subtitle = "$mAussInnTitel ISO MF $mNennmassMF"+"x"+"$mGewindeSteig"
        nb1 = view.findViewById<NumberPicker>(R.id.materialNumberPicker1)
        nb2 = view.findViewById<NumberPicker>(R.id.materialNumberPicker2)

        val btnOK = view.findViewById<Button>(R.id.btn_mftol_next)
        // Values are read at press time, so the limits match the current picker positions.
        // mTolKlasse1/2 must be set before getGewNennDMF, which parses them.
        btnOK.setOnClickListener {
            mTolKlasse1=nb1.value.toString()
            mTolKlasse2=nb2.value.toString()

            getGewNennDMF()
            saveGewInfo()

            if (mShowOnlyTol) {
                // weiter zu Toleranzen
                getGewNennDMF()
                val frag3 = Fragment_Toleranzen()
                // addToBackStack lets Back return to this fragment. The four animations apply in
                // the order enter, exit, pop-enter and pop-exit, and the new fragment is tagged
                // "toleranzen".
                requireActivity().supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right,
                        R.anim.slide_in_left,
                        R.anim.slide_out_left)
                    .replace(R.id.fragment_container, frag3,"toleranzen")
                    .commit()
            } else {
                // weiter zu Anzahl Durchgänge
                val frag2 = Fragment_AnzDurch()
                // Same transaction shape as the other branch, tagged "anzdurch".
                requireActivity().supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_right,
                        R.anim.slide_in_left,
                        R.anim.slide_out_left)
                    .replace(R.id.fragment_container, frag2,"anzdurch")
                    .commit()
            }
        }

        // The grade ranges match the table counts in getGewNennDMF. Bolt grade minus 3 gives 0..6
        // for seven bolzen grade tables; nut grade minus 4 gives 0..4 for five mutter grade
        // tables.
        if (mAussInn == "Aussen") {
            nb1.minValue = 3
            nb1.maxValue = 9
            nb2.minValue = 0
            nb2.maxValue = 7
            // displayedValues must have at least maxValue - minValue + 1 = 8 entries, so the range
            // is set before the letters.
            nb2.displayedValues = Klasse2A
        } else {
            nb1.minValue = 4
            nb1.maxValue = 8
            nb2.minValue = 0
            nb2.maxValue = 7
            nb2.displayedValues = Klasse2I
        }
        // Both pickers start at 6 (grade 6 and letter g or G) each time, whatever classes
        // getGewInfo loaded.
        nb1.value=6
        nb2.value=6
        // Set after the ranges, because changing min or max recomputes wrapping. With false,
        // scrolling stops at the ends instead of jumping from max to min.
        nb1.wrapSelectorWheel = false
        nb2.wrapSelectorWheel = false
    }

    /**
     * Scratch list reused for every lookup. It is cleared before each load, so an index always
     * refers to the last array loaded.
     */
    private val ToleranzWerte1: MutableList<String> = ArrayList()

    /**
     * Index 0..7 of nb2 both shows the letter and, as mTol2, selects one of the eight b..i tables.
     */
    private val Klasse2I = arrayOf("A","B","C","D","E","F","G","H")
    private val Klasse2A = arrayOf("a","b","c","d","e","f","g","h")

    /**
     * Each lookup finds the position of the pitch string in a pitch array. It then reads that
     * position, sometimes shifted by a diameter offset, from the table chosen by grade or letter.
     * A missing pitch, a missing table or an unparsable entry gives 0.0 instead of stopping the
     * calculation. The results are saved on every call.
     */
    private fun getGewNennDMF() {

        // Vorgaben bleiben stehen, falls ein Wert nicht gelesen werden kann
        var mTol1 = 1
        var mTol2 = 1
        var nenn = 0.0
        var steigung = 0.0


        // Parsing stops at the first bad string: values parsed before it keep their new values,
        // and later ones keep the defaults. Example: classes "6", "6" and nenn "abc" give mTol1 3,
        // mTol2 6, nenn 0.0 and steigung 0.0.
        try {
            mTol1 = mTolKlasse1!!.toInt() - 3
            mTol2 = mTolKlasse2!!.toInt()

            nenn = mNennmassMF!!.toDouble()
            steigung = mGewindeSteig!!.toDouble()

        } catch (e: NumberFormatException) {
            // The toast is informational only; the calculation continues with whatever values were
            // set.
            Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse " + e, Toast.LENGTH_LONG).show()
        }

        if (mGewBM == "B") {

            ToleranzWerte1.clear()
            ToleranzWerte1.addAll(resources.getStringArray(R.array.steigung_a2_a26))
            // The loop reads indexes 0..24, so the array needs at least 25 entries. A later match
            // overwrites an earlier one, so a duplicate pitch resolves to its last position.
            var iTolTotal = -1
            for (i in 0..24) {
                if (ToleranzWerte1[i]== mGewindeSteig) {
                    iTolTotal = i
                }
            }
            ToleranzWerte1.clear()
            // mTol2 0..7 selects tables b..i. Any other value loads nothing, and the empty-list
            // branch below then sets mTol2 to -1.
            when (mTol2) {
                0 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_b2_b26))
                1 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_c2_c26))
                2 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_d2_d26))
                3 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_e2_e26))
                4 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_f2_f26))
                5 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_g2_g26))
                6 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_h2_h26))
                7 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_i2_i26))
            }
            var itol2 = 0.0
            try {
                if (ToleranzWerte1.isNotEmpty()) {
                    // getOrNull returns null for index -1 or past the end, which turns into 0.0.
                    itol2 = ToleranzWerte1.getOrNull(iTolTotal)?.toDouble() ?: 0.0
                } else {
                    mTol2 = -1
                    itol2 = 0.0
                }
            } catch (e: NumberFormatException) {
                mTol2 = -1
                itol2 = 0.0
            }

            if (iTolTotal == -1 || mTol2 == -1) {
                itol2 = 0.0
            }

            ToleranzWerte1.clear()
            // Each diameter range loads its own pitch list and sets offset to where that range's
            // rows start in the grade tables below. Ranges are (lower, upper]; this branch also
            // admits exactly 0.99. Outside 0.99..1000 the list stays empty, iTolTotal stays -1 and
            // offset stays 0. Example: nenn = 10 loads steig4pro with offset 16, so a pitch at
            // position 2 reads row 18.
            if (nenn >= 0.99 && nenn <= 1.4) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig1pro))
            }
            var offset = 0
            if (nenn > 1.4 && nenn <= 2.8) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig2pro))
                offset = 3
            }
            if (nenn > 2.8 && nenn <= 5.6) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig3pro))
                offset = 8
            }
            if (nenn > 5.6 && nenn <= 11.2) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig4pro))
                offset = 16
            }
            if (nenn > 11.2 && nenn <= 22.4) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig5pro))
                offset = 24
            }
            if (nenn > 22.4 && nenn <= 45.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig6pro))
                offset = 33
            }
            if (nenn > 45.0 && nenn <= 90.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig7pro))
                offset = 43
            }
            if (nenn > 90.0 && nenn <= 180.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig8pro))
                offset = 54
            }
            if (nenn > 180.0 && nenn <= 355.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig9pro))
                offset = 62
            }
            if (nenn > 355.0 && nenn <= 500.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig10pro))
                offset = 69
            }
            if (nenn > 500.0 && nenn <= 1000.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig11pro))
                offset = 74
            }

            // This search runs over the range-specific list, which can be shorter than 25, so it
            // loops to its size. The position found is relative to that range.
            iTolTotal = -1
            for (i in 0 until ToleranzWerte1.size) {
                if (ToleranzWerte1[i]== mGewindeSteig) {
                    iTolTotal = i
                }
            }

            ToleranzWerte1.clear()
            // mTol1 0..6 (grades 3..9) selects one of seven tables. Other values leave the list
            // empty.
            when (mTol1) {
                0 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_n2_n76))
                1 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_o2_o76))
                2 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_p2_p76))
                3 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_q2_q76))
                4 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_r2_r76))
                5 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_s2_s76))
                6 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_t2_t76))
            }

            var itol1 = 0.0
            // mTol1 selbst bleibt für die folgende Auswahl erhalten
            var mTol1Check = mTol1
            try {
                if (ToleranzWerte1.isNotEmpty()) {
                    itol1 = ToleranzWerte1.getOrNull(iTolTotal+offset)?.toDouble() ?: 0.0
                } else {
                    mTol1Check = -1
                    itol1 = 0.0
                }
            } catch (e: NumberFormatException) {
                mTol1Check = -1
                itol1 = 0.0
            }
            // If the pitch is missing from the range list, iTolTotal + offset is offset - 1, a
            // valid row of the previous range. This check is what forces itol1 back to 0.0 in that
            // case.
            if (iTolTotal == -1 || mTol1Check == -1) {
                itol1 = 0.0
            }

            // The search runs again on the 25-entry list because iTolTotal now holds the
            // range-relative position.
            ToleranzWerte1.clear()
            ToleranzWerte1.addAll(resources.getStringArray(R.array.steigung_a2_a26))
            iTolTotal = -1
            for (i in 0..24) {
                if (ToleranzWerte1[i]== mGewindeSteig) {
                    iTolTotal = i
                }
            }

            ToleranzWerte1.clear()
            // Only mTol1 1, 3 and 5 (grades 4, 6 and 8) have a table here. Any other grade leaves
            // the list empty, sets mTol1 to -1 and gives itoli 0.0.
            when (mTol1) {
                1 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_b29_b53))
                3 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_c29_c53))
                5 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.bolzen_d29_d53))
            }

            var itoli = 0.0
            try {
                if (ToleranzWerte1.isNotEmpty()) {
                    itoli = ToleranzWerte1.getOrNull(iTolTotal)?.toDouble() ?: 0.0
                } else {
                    mTol1 = -1
                    itoli = 0.0
                }
            } catch (e: NumberFormatException) {
                mTol1 = -1
                itoli = 0.0
            }
            if (iTolTotal == -1 || mTol1 == -1) {
                itoli = 0.0
            }

            // Every fallback above is 0.0, so the "###" branches run only when a table entry
            // parses as a negative number or NaN. Results are stored unrounded via
            // Double.toString.
            if (itol2 >=0 && itol1 >= 0) {
                // Table values are divided by 1000 before being taken from nenn. Example: nenn =
                // 10, steigung = 1 and itol2 = 26 give a flank maximum of 10 - 0.6495 - 0.026 =
                // 9.3245; itol1 = 180 then lowers the minimum to 9.1445.
                mFlankenMin = (nenn - (steigung * 0.6495) - (itol2/1000) - (itol1/1000)).toString()
            } else {
                mFlankenMin = "###"
            }
            if (itol2 >=0) {
                mFlankenMax = (nenn - (steigung * 0.6495) - (itol2/1000)).toString()
            } else {
                mFlankenMax = "###"
            }
            if (itol2 >=0 && itoli >= 0) {
                // Example: nenn 10, pitch 1, itol2 26 and itoli 150 give an outer minimum of 9.824
                // and a core minimum of 9.824 - 1.2269 = 8.5971.
                val aussenMin = nenn - (itol2 / 1000) - (itoli / 1000)
                mAussenMin = aussenMin.toString()
                mKernMin = (aussenMin - (steigung * 1.2269)).toString()
            }
            else
            {
                mAussenMin = "###"
                mKernMin = "###"
            }

            if (itol2 >=0)
            {
                // The core limit always sits 1.2269 × pitch below the matching outer limit. With
                // nenn 10, pitch 1 and itol2 26, this gives an outer maximum of 9.974 and a core
                // maximum of 8.7471.
                val aussenMax = nenn - (itol2 / 1000)
                mAussenMax = aussenMax.toString()
                mKernMax = (aussenMax - (steigung * 1.2269)).toString()
            }
            else
            {
                mAussenMax = "###"
                mKernMax = "###"
            }

        } else {
        // M


            var iTolTotal:  Int
            var offset   :  Int
            var itol1    :  Double
            var itol2    :  Double
            var itoli    :  Double

            // Together with the earlier -3, this maps nut grades 4..8 to 0..4. Grade 6 becomes 2,
            // which selects mutter_p2_p76 and mutter_d29_d53.
            mTol1 = mTol1 - 1

            ToleranzWerte1.clear()
            ToleranzWerte1.addAll(resources.getStringArray(R.array.steigung_a2_a26))
            iTolTotal = -1
            for (i in 0..24) {
                if (ToleranzWerte1[i]== mGewindeSteig) {
                    iTolTotal = i
                }
            }
            ToleranzWerte1.clear()
            // Same letter-to-table mapping as the bolt branch, using mutter arrays.
            when (mTol2) {
                0 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_b2_b26))
                1 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_c2_c26))
                2 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_d2_d26))
                3 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_e2_e26))
                4 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_f2_f26))
                5 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_g2_g26))
                6 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_h2_h26))
                7 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_i2_i26))
            }
            itol2 = 0.0
            try {
                if (ToleranzWerte1.isNotEmpty()) {
                    itol2 = ToleranzWerte1.getOrNull(iTolTotal)?.toDouble() ?: 0.0
                } else {
                    mTol2 = -1
                    itol2 = 0.0
                }
            } catch (e: NumberFormatException) {
                mTol2 = -1
                itol2 = 0.0
            }
            if (iTolTotal == -1 || mTol2 == -1) {
                itol2 = 0.0
            }

            ToleranzWerte1.clear()
            // Unlike the bolt branch, the lowest range excludes exactly 0.99. The other ranges and
            // offsets are the same.
            if (nenn > 0.99 && nenn <= 1.4) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig1pro))
            }
            offset = 0
            if (nenn > 1.4 && nenn <= 2.8) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig2pro))
                offset = 3
            }
            if (nenn > 2.8 && nenn <= 5.6) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig3pro))
                offset = 8
            }
            if (nenn > 5.6 && nenn <= 11.2) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig4pro))
                offset = 16
            }
            if (nenn > 11.2 && nenn <= 22.4) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig5pro))
                offset = 24
            }
            if (nenn > 22.4 && nenn <= 45.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig6pro))
                offset = 33
            }
            if (nenn > 45.0 && nenn <= 90.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig7pro))
                offset = 43
            }
            if (nenn > 90.0 && nenn <= 180.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig8pro))
                offset = 54
            }
            if (nenn > 180.0 && nenn <= 355.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig9pro))
                offset = 62
            }
            if (nenn > 355.0 && nenn <= 500.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig10pro))
                offset = 69
            }
            if (nenn > 500.0 && nenn <= 1000.0) {
                ToleranzWerte1.addAll(resources.getStringArray(R.array.steig11pro))
                offset = 74
            }
            iTolTotal = -1
            for (i in 0 until ToleranzWerte1.size) {
                if (ToleranzWerte1[i]== mGewindeSteig) {
                    iTolTotal = i
                }
            }
            ToleranzWerte1.clear()
            // Five grade tables for mTol1 0..4. Other values leave the list empty and give itol1
            // 0.0.
            when (mTol1) {
                0 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_n2_n76))
                1 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_o2_o76))
                2 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_p2_p76))
                3 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_q2_q76))
                4 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_r2_r76))
            }
            itol1 = 0.0
            // mTol1 selbst bleibt für die folgende Auswahl erhalten
            var mTol1Check = mTol1
            try {
                if (ToleranzWerte1.isNotEmpty()) {
                    itol1 = ToleranzWerte1.getOrNull(iTolTotal+offset)?.toDouble() ?: 0.0
                } else {
                    mTol1Check = -1
                    itol1 = 0.0
                }
            } catch (e: NumberFormatException) {
                mTol1Check = -1
                itol1 = 0.0
            }
            // As in the bolt branch, a missing pitch would otherwise read row offset - 1 of the
            // previous range, so this check zeroes itol1.
            if (iTolTotal == -1 || mTol1Check == -1) {
                itol1 = 0.0
            }
            ToleranzWerte1.clear()
            ToleranzWerte1.addAll(resources.getStringArray(R.array.steigung_a2_a26))
            iTolTotal = -1
            for (i in 0..24) {
                if (ToleranzWerte1[i]== mGewindeSteig) {
                    iTolTotal = i
                }
            }
            ToleranzWerte1.clear()
            // Every nut grade 0..4 has a table here, so itoli is 0.0 only when the pitch is
            // missing or the entry fails to parse.
            when (mTol1) {
                0 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_b29_b53))
                1 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_c29_c53))
                2 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_d29_d53))
                3 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_e29_e53))
                4 -> ToleranzWerte1.addAll(resources.getStringArray(R.array.mutter_f29_f53))
            }

            itoli = 0.0
            try {
                if (ToleranzWerte1.isNotEmpty()) {
                    itoli = ToleranzWerte1.getOrNull(iTolTotal)?.toDouble() ?: 0.0
                } else {
                    mTol1 = -1
                    itoli = 0.0
                }
            } catch (e: NumberFormatException) {
                mTol1 = -1
                itoli = 0.0
            }

            if (iTolTotal == -1 || mTol1 == -1) {
                itoli = 0.0
            }

            // The table values are added to nenn - 0.6495 × pitch here. Example: nenn 10, pitch 1,
            // itol2 26 and itol1 180 give mFlankenMax 9.3765 and mFlankenMin 9.5565.
            if (itol2 >=0 && itol1 >= 0) {
                mFlankenMax = (nenn - (steigung * 0.6495) + (itol2/1000)).toString()
            } else {
                mFlankenMax = "###"
            }
            if (itol2 >=0) {
                mFlankenMin = (nenn - (steigung * 0.6495) + (itol2/1000) + (itol1/1000)).toString()
            } else {
                mFlankenMin = "###"
            }
            // The core maximum and outer maximum do not use itol2. With nenn 10 and pitch 1, the
            // core maximum is 8.91747; itoli 236 raises the core minimum to 9.15347.
            if (itol2 >=0 && itoli >= 0) {
                mKernMax = (nenn - (steigung * 1.08253)).toString()
                mAussenMax = nenn.toString()
            }
            else
            {
                mKernMax = "###"
                mAussenMax = "###"
            }
            if (itol2 >=0) {
                mKernMin = (nenn - (steigung * 1.08253) + (itoli/1000)).toString()
                mAussenMin = nenn.toString()
            }
            else
            {
                mKernMin = "###"
                mAussenMin = "###"
            }
        }
        // Equal limits are shown as one value by blanking the minimum. This always happens for the
        // nut outer diameter, whose limits are both nenn, and for a bolt whose grade has no itoli
        // table.
        if (mAussenMax == mAussenMin) mAussenMin="###"
        if (mFlankenMax == mFlankenMin) mFlankenMin="###"
        if (mKernMax == mKernMin) mKernMin="###"

        // Runs on every call, even after a parse error, so the defaults' results also overwrite
        // the stored limits.
        saveGewToleranzen()
    }

    /**
     * Keys that are absent give the fallbacks: side "Aussen" (bolt path), nenn and pitch "1.0",
     * classes "6" and limits "0". mGewBM is derived here and not read from preferences.
     */
    private fun getGewInfo() {
        // Liest Gewindeinformationen und Toleranzen aus den SharedPreferences

        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())

        mShowOnlyTol = sharedPref.getBoolean("SHOWONLYTOLERANCES", false)
        mAussInnTitel = sharedPref.getString("AUSSINNTITEL", "")
        mAussInn = sharedPref.getString("AUSSINN", "Aussen")
        mGewBM = if (mAussInn == "Aussen") { "B" } else { "M" }
        mNennmassMF = sharedPref.getString("NENNMASSString", "1.0")
        mGewindeSteig = sharedPref.getString("STEIGUNG", "1.0")
        mTolKlasse1 = sharedPref.getString("prefmTolKlasse1", "6")
        mTolKlasse2 = sharedPref.getString("prefmTolKlasse2", "6")
        mAussenMax = sharedPref.getString("prefmAussenMax", "0")
        mAussenMin = sharedPref.getString("prefmAussenMin", "0")
        mFlankenMax = sharedPref.getString("prefmFlankenMax", "0")
        mFlankenMin = sharedPref.getString("prefmFlankenMin", "0")
        mKernMax = sharedPref.getString("prefmKernMax", "0")
        mKernMin = sharedPref.getString("prefmKernMin", "0")
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background. Any
     * reader of the default preferences in this process sees the new limits right away.
     */
    private fun saveGewToleranzen() {
        // Speichert die berechneten Grenzmaße in den SharedPreferences

        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = sharedPref.edit()

        editor.putString("prefmAussenMax", mAussenMax)
        editor.putString("prefmAussenMin", mAussenMin)
        editor.putString("prefmFlankenMax", mFlankenMax)
        editor.putString("prefmFlankenMin", mFlankenMin)
        editor.putString("prefmKernMax", mKernMax)
        editor.putString("prefmKernMin", mKernMin)

        editor.apply()
    }

    /**
     * Stores the grade as its digit and the letter class as its picker index, not as the letter
     * itself.
     */
    private fun saveGewInfo() {
        // Speichert die Toleranzklassen in den SharedPreferences

        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = sharedPref.edit()
        editor.putString("prefmTolKlasse1", mTolKlasse1)
        editor.putString("prefmTolKlasse2", mTolKlasse2)
        editor.apply()
    }
}
