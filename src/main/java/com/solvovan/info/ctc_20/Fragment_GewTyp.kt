/*
 * Lists thread types, stores the tapped label as GEWTYP and routes on by label. ISO MF, UN custom
 * and the custom thread open an entry dialog first, and every other label goes straight to
 * Fragment_GewNenn. The MF and custom dialogs share showEntryDialog, whose OK callback validates,
 * writes the preferences and navigates, or returns false to keep the dialog open under an error
 * message. Every route moves on through the replace-and-back-stack transaction in
 * startNextFragment. The preferences field is set in onViewCreated, before any click or dialog
 * callback reads it.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

/**
 * The user picks the thread type here. The label is stored as GEWTYP; ISO MF, UN custom and the
 * custom thread first ask for their own values in a dialog.
 */
class Fragment_GewTyp : Fragment() {
    private lateinit var prefs: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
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
        return inflater.inflate(R.layout.fragment_gewtyp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        (activity as MainActivity).supportActionBar?.subtitle = prefs.getString("AUSSINNTITEL", "")
        val custom = getString(R.string.txt_customthread)
        // The list holds 22 labels, and the when below matches these exact strings. The UN custom
        // label and the last label are built from the same translated string, so both places must
        // change together.
        val items = listOf(
            "ISO M", "ISO MF", "ISO MJ", "UNC", "UNF", "UNEF", "UNS", "UNJC", "UNJF", "UN $custom",
            "BSF", "Whitworth", getString(R.string.txt_gasrohrname), "BSPP Rp", "BSPT Rc", "BA",
            "NPT", "NPSC", "NPSF", "NPSM", "ACME", custom
        )
        val listView: ListView = view.findViewById(R.id.listview_gewtyp)
        listView.adapter = ArrayAdapter(requireActivity(), R.layout.custom_listview, items)
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val typ = items[position]
            // UN_Tol is only kept for UN custom: Fragment_Toleranzen reads its absence as no class.
            prefs.edit().putString("GEWTYP", typ).remove("UN_Tol").apply()
            // Example: "UNC" matches no branch and opens Fragment_GewNenn. "UN " plus the custom
            // text matches only the second branch, since when compares whole strings.
            when (typ) {
                "ISO MF" -> showMFDialog()
                "UN $custom" -> showUNTolDialog()
                custom -> showCustomDialog()
                else -> startNextFragment(Fragment_GewNenn(), "gewnenn")
            }
        }
    }

    /**
     * Replaces whatever fills fragment_container and records the step on the back stack, so Back
     * returns to this list. The four animations are enter, exit, pop enter and pop exit.
     */
    private fun startNextFragment(fragment: Fragment, tag: String) {
        requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_right,
                R.anim.slide_in_left,
                R.anim.slide_out_left
            )
            .replace(R.id.fragment_container, fragment, tag)
            .commit()
    }

    private fun showInvalid() {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.action_info)
            .setMessage(R.string.txt_kern_valid)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Shows an entry dialog whose OK button runs onOk; the dialog stays open while onOk returns
     * false.
     */
    private fun showEntryDialog(title: Int, view: View, onOk: () -> Boolean) {
        // The builder gets a null OK listener, and the real one is set on the button after show. A
        // builder listener would always dismiss, and getButton returns the button only once the
        // dialog is shown.
        val dialog = AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The error is a separate dialog, so the entry dialog and its typed text stay as they
            // are.
            if (onOk()) dialog.dismiss() else showInvalid()
        }
    }

    private fun showMFDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_mf_entry, null)
        val edNenn = view.findViewById<EditText>(R.id.ed_mf_nenn)
        // Fragment_MFTol finds the pitch by comparing STEIGUNG with these strings.
        val steig = resources.getStringArray(R.array.steigung_a2_a26)
        val npSteig = view.findViewById<NumberPicker>(R.id.np_mf_steig)
        npSteig.minValue = 0
        // The picker runs over indices 0 to size - 1 and only displays the strings, so
        // npSteig.value is an index into steig.
        npSteig.maxValue = steig.size - 1
        npSteig.displayedValues = steig
        // If the array holds no "1.5", indexOf gives -1 and coerceAtLeast turns it into 0, the
        // first pitch.
        npSteig.value = steig.indexOf("1.5").coerceAtLeast(0)
        npSteig.wrapSelectorWheel = false
        showEntryDialog(R.string.txt_mf_nenn, view) {
            val nenn = edNenn.text.toString().trim()
            val d = nenn.toDoubleOrNull()
            // "0" or "-3" is refused just like unparsable text, while "20" passes.
            if (d == null || d <= 0.0) return@showEntryDialog false
            // The typed text is stored, not the parsed double, so "20" becomes GEWNENN "M20"
            // rather than "M20.0".
            prefs.edit()
                .putString("NENNMASSString", nenn)
                .putString("GEWNENN", "M$nenn")
                .putString("STEIGUNG", steig[npSteig.value])
                .apply()
            startNextFragment(Fragment_MFTol(), "mftol")
            true
        }
    }

    private fun showUNTolDialog() {
        val klassen: Array<CharSequence> = if (prefs.getString("AUSSINN", "Aussen") == "Aussen")
            arrayOf("1A", "2A", "3A") else arrayOf("1B", "2B", "3B")
        // Index 1, class 2A or 2B, is preselected. Only the index is stored, so UN_Tol 1 means 2A
        // or 2B depending on AUSSINN, and a missing AUSSINN counts as "Aussen". Cancel stores
        // nothing.
        var gewaehlt = 1
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.txt_mf_tolklasse)
            .setSingleChoiceItems(klassen, gewaehlt) { _, which -> gewaehlt = which }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                prefs.edit().putInt("UN_Tol", gewaehlt).apply()
                startNextFragment(Fragment_UNNenn(), "unnenn")
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showCustomDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_custom_entry, null)
        val eds = listOf(
            R.id.ed_custom_nenn, R.id.ed_custom_kern, R.id.ed_custom_steig, R.id.ed_custom_winkel
        ).map { view.findViewById<EditText>(it) }
        showEntryDialog(R.string.txt_customthread, view) {
            // t[0] and t[2] are stored trimmed, as typed, while the max limits take the double's
            // text. So a nominal of "30" gives GEWNENN "30" but prefmAussenMax "30.0".
            val t = eds.map { it.text.toString().trim() }
            val nenn = t[0].toDoubleOrNull()
            val kern = t[1].toDoubleOrNull()
            val steig = t[2].toDoubleOrNull()
            val winkel = t[3].toIntOrNull()
            // The angle must be a whole number ("60.5" is refused), the core must be below the
            // nominal and the pitch must be positive. For example 30, 27, 2, 60 passes, while 30,
            // 31, 2, 60 keeps the dialog open.
            if (nenn == null || kern == null || steig == null || winkel == null ||
                kern >= nenn || steig <= 0.0
            ) return@showEntryDialog false
            // Doubles are kept as raw long bits. The limits are written the way
            // Fragment_Ergebnisse writes them for a custom thread, so no stale means show.
            prefs.edit()
                .putLong("mCustomNenn", java.lang.Double.doubleToRawLongBits(nenn))
                .putLong("mCustomKern", java.lang.Double.doubleToRawLongBits(kern))
                .putLong("mCustomSteig", java.lang.Double.doubleToRawLongBits(steig))
                .putInt("mCustomWinkel", winkel)
                .putString("STEIGUNG", t[2])
                .putString("GEWNENN", t[0])
                .putString("prefmAussenMax", nenn.toString())
                .putString("prefmAussenMin", "###")
                .putString("prefmFlankenMax", "###")
                .putString("prefmFlankenMin", "###")
                .putString("prefmKernMax", kern.toString())
                .putString("prefmKernMin", "###")
                .apply()
            // SHOWONLYTOLERANCES sends the custom route straight to the limits and skips the
            // machining values. Returning true afterwards lets showEntryDialog dismiss the dialog.
            if (prefs.getBoolean("SHOWONLYTOLERANCES", false)) {
                startNextFragment(Fragment_Toleranzen(), "toleranzen")
            } else {
                startNextFragment(Fragment_AnzDurch(), "anzdurch")
            }
            true
        }
    }
}
