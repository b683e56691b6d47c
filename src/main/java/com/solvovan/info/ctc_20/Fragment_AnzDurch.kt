/*
 * Edits the machining values on one screen and seeds each widget from the default shared
 * preferences. The values are written back only when all four number fields parse. The pickers and
 * check boxes map to int and boolean keys, while the text fields pair index by index with keys
 * that hold doubles as raw long bits. A valid tap on next saves with apply and replaces the
 * container with Fragment_Ergebnisse on the back stack. Back recreates this view, which reloads
 * the saved values.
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
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

/**
 * Machining values: passes, infeed, first depth, start and end Z, taper angle and starts. They are
 * read from and written to the preferences that Fragment_Ergebnisse reads.
 */
class Fragment_AnzDurch : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The provider adds no items and handles none. It is bound to the view lifecycle, so it is
        // removed when the view is destroyed and repeated visits don't stack providers.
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
        return inflater.inflate(R.layout.fragment_anzdurch, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The subtitle joins the side title, thread type and size, and falls back to "ISO M" and
        // "M1.0" when those keys were never stored.
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        (activity as MainActivity).supportActionBar?.subtitle =
            prefs.getString("AUSSINNTITEL", "") + " " + prefs.getString("GEWTYP", "ISO M") +
                    " " + prefs.getString("GEWNENN", "M1.0")
        // The pass count indexes the array verhaltnis (31 entries), so it stays within 1..30.
        val npDurch = view.findViewById<NumberPicker>(R.id.np_anzdurch)
        npDurch.minValue = 1
        npDurch.maxValue = 30
        npDurch.value = prefs.getInt("ANZDURCH", 1)
        val npGaenge = view.findViewById<NumberPicker>(R.id.np_gaenge)
        npGaenge.minValue = 1
        npGaenge.maxValue = 9
        npGaenge.value = prefs.getInt("GEWGAENGE", 1)
        val chkReduziert = view.findViewById<CheckBox>(R.id.chk_reduziert)
        chkReduziert.isChecked = prefs.getBoolean("REDUZIERT", false)
        val chkFlanken = view.findViewById<CheckBox>(R.id.chk_flanken)
        chkFlanken.isChecked = prefs.getBoolean("FLANKEN", false)
        // The doubles are kept as raw long bits. GEWLAENGE's code default -10L decodes to NaN, so
        // -10 is shown when nothing is stored.
        val keys = listOf("ERSTETIEFE", "STARTZ", "GEWLAENGE", "GEWWINKEL")
        val eds = listOf(R.id.ed_erstetiefe, R.id.ed_startz, R.id.ed_gewlaenge, R.id.ed_gewwinkel)
            .map { view.findViewById<EditText>(it) }
        for (i in keys.indices) {
            // Example: on a first run GEWLAENGE is absent and shows -10.0, while an absent
            // ERSTETIEFE reads 0L, whose bits decode to 0.0.
            val wert = if (keys[i] == "GEWLAENGE" && !prefs.contains(keys[i])) -10.0
            else java.lang.Double.longBitsToDouble(prefs.getLong(keys[i], 0L))
            eds[i].setText(wert.toString())
        }

        view.findViewById<Button>(R.id.btn_anzdurch_next).setOnClickListener {
            // Each field is trimmed and parsed, and empty or non-numeric text becomes null. One
            // bad field therefore refuses the whole save and nothing is written.
            val werte = eds.map { it.text.toString().trim().toDoubleOrNull() }
            if (werte.contains(null)) {
                AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.action_info)
                    .setMessage(R.string.err_nenn_auserhalb)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                return@setOnClickListener
            }
            val editor = prefs.edit()
            editor.putInt("ANZDURCH", npDurch.value)
            editor.putInt("GEWGAENGE", npGaenge.value)
            editor.putBoolean("REDUZIERT", chkReduziert.isChecked)
            editor.putBoolean("FLANKEN", chkFlanken.isChecked)
            for (i in keys.indices) {
                // The !! holds because the null check returned early. Raw bits store the exact
                // double, so -20 typed here reads back as -20.0.
                editor.putLong(keys[i], java.lang.Double.doubleToRawLongBits(werte[i]!!))
            }
            editor.apply()
            // apply updates the in-memory preferences at once, so Fragment_Ergebnisse reads the
            // new values even before they reach disk.
            requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right,
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
                .replace(R.id.fragment_container, Fragment_Ergebnisse(), "ergebnisse")
                .commit()
        }
    }
}
