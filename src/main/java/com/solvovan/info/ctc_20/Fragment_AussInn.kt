/*
 * Lets the user pick "Aussen" or "Innen" and set a switch, stores the choice in the default shared
 * preferences, and moves on to Fragment_GewTyp. onViewCreated adjusts the action bar, wires both
 * image buttons and restores the switch from the stored value. Each click first saves the choice,
 * its localized subtitle and the switch state, then commits the fragment transaction. apply
 * updates the in-memory preferences at once, so the new values are readable before the next
 * fragment is created.
 */
package com.solvovan.info.ctc_20

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

class Fragment_AussInn : Fragment() {
    // view elements
    private var switchonlytol: SwitchCompat? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Get the layout
        return inflater.inflate(R.layout.fragment_aussinn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be MainActivity, or this cast throws.
        val mactivity: MainActivity = getActivity() as MainActivity
        val ab = mactivity.supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false)
            ab.setHomeButtonEnabled(false)
            ab.subtitle = ""
        }
        val aussen = view.findViewById<ImageButton>(R.id.imgbtn_aussen)
        val innen = view.findViewById<ImageButton>(R.id.imgbtn_innen)
        // Assigned before the listeners are attached and before getGewInfo runs, so the non-null
        // assertions in saveGewInfo and getGewInfo hold once the view exists.
        switchonlytol = view.findViewById(R.id.switch1)

        // Click handler
        aussen.setOnClickListener {
            saveGewInfo("Aussen")
            startNextFragment()
        }

        innen.setOnClickListener {
            saveGewInfo("Innen")
            startNextFragment()
        }
        getGewInfo()
    }

    private fun startNextFragment() {
        val neuesFragment: Fragment = Fragment_GewTyp()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.addToBackStack(null)
        // The arguments are the enter, exit, pop-enter and pop-exit animations, so pressing Back
        // plays the last two.
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_right,
            R.anim.slide_in_left,
            R.anim.slide_out_left
        )
        // Tagged "gewtyp" and added to the back stack, so Back returns to this screen.
        transaction.replace(R.id.fragment_container, neuesFragment, "gewtyp")
        transaction.commit()
    }

    private fun saveGewInfo(aussinn: String) {
        // Any value other than "Aussen" picks the Innen subtitle. The only callers pass the two
        // literals.
        val sub = getString(
            if (aussinn == "Aussen") R.string.txt_Aussen_sub else R.string.txt_Innen_sub
        )
        // get Prefs
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            requireActivity()
        )
        // save thread data
        val editor = prefs.edit()
        editor.putString("AUSSINN", aussinn)
        editor.putString("AUSSINNTITEL", sub)
        // The switch is read at click time, so its current state is saved together with the
        // choice.
        editor.putBoolean("SHOWONLYTOLERANCES", switchonlytol!!.isChecked)
        editor.apply()
    }

    private fun getGewInfo() {
        // get Prefs
        val prefs = PreferenceManager.getDefaultSharedPreferences(
            requireActivity()
        )
        // get thread data
        switchonlytol!!.isChecked = prefs.getBoolean("SHOWONLYTOLERANCES", false)
    }
}
