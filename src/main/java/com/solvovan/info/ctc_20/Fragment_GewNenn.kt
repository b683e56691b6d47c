/*
 * Lists the nominal sizes of the thread type stored in the default SharedPreferences, saves the
 * tapped size and its pitch back there, and then opens Fragment_Toleranzen or Fragment_AnzDurch.
 * getGewInfo must run first: it loads the type, the tolerance choices and the diameter strings
 * from preferences, and opens the raw table for the type. loadGewindeItems then fills two lists
 * that share an index and, for some types, opens a tolerance dialog. OK in a dialog saves the
 * choice and calls getGewInfo again so the matching table is opened. When only tolerances are
 * shown, getGewNennD reads six diameters from the table or computes them from the nominal size and
 * pitch, and saveGewToleranzen stores them.
 */
package com.solvovan.info.ctc_20

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * All state lives in the fields below and is written to preferences on each selection or dialog
 * confirmation, so the fields start over each time the fragment is created.
 */
class Fragment_GewNenn : Fragment() {
    private var mIsDialogShow = false
    /**
     * Read from SHOWONLYTOLERANCES; it decides which fragment a tap opens and whether diameters
     * are computed first.
     */
    private var mShowOnlyTol = false
    /**
     * Mirrors prefSwitchShowoption2; when false, showMilitaryTolDialog returns at once and the
     * stored choice is used unchanged.
     */
    private var mIsShowOption = true
    /**
     * Raw table opened by getGewInfo and consumed, then closed, by getNormalMasse.
     */
    private var inputStream: InputStream? = null
    private var mGewindeNenn: String? = null
    private var mGewindeSteig: String? = null
    private var addnewselectet = 0
    private var mUNJFCTol: String? = null
    private var mACMETol: String? = null
    private var mIsThDim: String? = null
    private var mGewindeTyp: String? = null
    private var mGewBM: String? = null
    private var mAussenMax: String? = null
    private var mAussenMin: String? = null
    private var mFlankenMax: String? = null
    private var mFlankenMin: String? = null
    private var mKernMax: String? = null
    private var mKernMin: String? = null
    /**
     * One-based list position: it selects the line prefix in getNormalMasse and, minus one, the
     * index into ThGewWerte.
     */
    private var mGewPos = 0
    /**
     * These per-type positions are zero-based, unlike mGewPos, and are only saved; BSPP Rp and
     * BSPT Rc share mBSPTPos.
     */
    private var mNPTPos = 0
    private var mBSPTPos = 0
    private var mNPSFPos = 0
    private var mNPSCPos = 0
    private var mACMEPos = 0
    /**
     * Profile factors times the pitch: faktorh3 gives the external core depth, faktorH1 the
     * internal core depth and faktorH the fundamental triangle height; getGewNennD sets them
     * before getTheoZollMasse uses them.
     */
    private var faktorh3 = 0.0
    private var faktorH = 0.0
    private var faktorH1 = 0.0
    /**
     * Name and pitch lists are parallel, so an entry at a given index in one belongs to the entry
     * at the same index in the other; the two arrays loaded together must be equally long.
     */
    private val GewindeNennItems: MutableList<String> = ArrayList()
    private val GewindeItemsSteig: MutableList<String> = ArrayList()
    private var mAussInnTitel: String? = null
    private var mZollInfo: String? = null
    /**
     * Nominal diameters as strings, indexed like GewindeNennItems; getTheoZollMasse parses the
     * entry for mGewPos.
     */
    private val ThGewWerte: MutableList<String> = ArrayList()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The provider adds no items and handles none, because onMenuItemSelected returns false;
        // tied to viewLifecycleOwner, it is removed when the view is destroyed.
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
        return inflater.inflate(R.layout.fragment_gewnenn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads mGewindeTyp and mAussInnTitel from preferences; the subtitle, loadGewindeItems and
        // the prompt text below all depend on them.
        getGewInfo()
        val mAppCompatActivity = activity as MainActivity?
        if (mAppCompatActivity!!.supportActionBar != null) mAppCompatActivity.supportActionBar!!.subtitle =
            mAussInnTitel + " " + mGewindeTyp
        // Must run before the prompt text is built, because it sets mZollInfo, and before the
        // adapter is created, because it fills GewindeNennItems.
        loadGewindeItems(mGewindeTyp)
        val mTextView_GewNenn: TextView = view.findViewById(R.id.main_choose_gewnenn)
        // trimIndent yields the prompt string on one line and the type followed by the unit suffix
        // on the next.
        mTextView_GewNenn.text = """
            ${getString(R.string.txt_nennmass_waehlen)}
            $mGewindeTyp$mZollInfo
            """.trimIndent()
        val listView: ListView = view.findViewById(R.id.listview_gewindenenn)
        val mArrayAdapter: ArrayAdapter<String> =
            ArrayAdapter(requireActivity(), R.layout.custom_listview, GewindeNennItems.toList())
        listView.adapter = mArrayAdapter
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, itemView, position, id ->
                mGewindeNenn = GewindeNennItems[position]
                // Stored one-based: tapping the third row saves MGEWPOS 3, which getNormalMasse
                // looks up as "B3" or "M3".
                mGewPos = position + 1
                mGewindeSteig = GewindeItemsSteig[position]
                if (mGewindeTyp == "NPT") mNPTPos = position
                if (mGewindeTyp == "BSPP Rp") mBSPTPos = position
                if (mGewindeTyp == "BSPT Rc") mBSPTPos = position
                if (mGewindeTyp == "NPSF") mNPSFPos = position
                if (mGewindeTyp == "NPSC") mNPSCPos = position
                if (mGewindeTyp == "ACME") mACMEPos = position
                // The selection is saved before either fragment is opened, so both branches see
                // the new size and pitch in preferences.
                saveGewInfo()
                if (mShowOnlyTol) {
                    // Only this branch computes diameters; it uses the fields that getGewInfo and
                    // this click set, not values re-read from preferences.
                    getGewNennD()
                    val mFragment_Toleranzen: Fragment = Fragment_Toleranzen()
                    requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                        .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_right,
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                        )
                        .replace(
                            R.id.fragment_container,
                            mFragment_Toleranzen,
                            "toleranzen"
                        )
                        .commit()
                } else {
                    val mFragment_AnzDurch: Fragment = Fragment_AnzDurch()
                    requireActivity().supportFragmentManager.beginTransaction().addToBackStack(null)
                        .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_right,
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                        )
                        .replace(
                            R.id.fragment_container,
                            mFragment_AnzDurch,
                            "anzdurch"
                        )
                        .commit()
                }
            }
    }

    /**
     * Both lists are cleared and then filled from a name array and a pitch array chosen by the
     * type; a type without a branch, such as "ISO MF", leaves them empty. Metric types get an
     * empty suffix and the others share one inch suffix. Some types then open a tolerance dialog:
     * the two-option dialog for Whitworth-family and unified types, a class dialog for UNJF, UNJC
     * and ACME, and none for BA, NPT, BSPP, BSPT, NPSF, NPSM and NPSC.
     */
    private fun loadGewindeItems(typ: String?) {
        GewindeNennItems.clear()
        GewindeItemsSteig.clear()
        if (typ == "ISO M") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.isobez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.isosteig)))
            mZollInfo = ""
        } else if (typ == "ISO MJ") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.isoMJbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.isoMJsteig)))
            mZollInfo = ""
        } else if (typ == "GasRohr") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.gasbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.gassteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_medium))
        } else if (typ == getString(R.string.txt_gasrohrname)) {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.gasbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.gassteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_medium))
        } else if (typ == "Whitworth") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.whtbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.whtsteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_medium))
        } else if (typ == "BSF") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.bsfbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.bsfsteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_medium))
        } else if (typ == "BA") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.babez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.basteig)))
            mZollInfo = " - G/1\"e"
        } else if (typ == "UNF") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.unfbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.unfsteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_2a2b))
        } else if (typ == "UNEF") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.unefbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.unefsteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_2a2b))
        } else if (typ == "UNJF") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.unjfbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.unjfsteig)))
            mZollInfo = " - G/1\"e"
            showUNJFCTolDialog()
        } else if (typ == "UNJC") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.unjcbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.unjcsteig)))
            mZollInfo = " - G/1\"e"
            showUNJFCTolDialog()
        } else if (typ == "UNC") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.uncbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.uncsteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_2a2b))
        } else if (typ == "UNS") {
            GewindeNennItems.addAll(listOf(*resources.getStringArray(R.array.unsbez)))
            GewindeItemsSteig.addAll(listOf(*resources.getStringArray(R.array.unssteig)))
            mZollInfo = " - G/1\"e"
            showMilitaryTolDialog(getString(R.string.txt_Class_2a2b))
        } else if (typ == "NPT") {
            GewindeNennItems.addAll(listOf(*(resources.getStringArray(R.array.nptbez))))
            GewindeItemsSteig.addAll(listOf(*(resources.getStringArray(R.array.nptsteig))))
            mZollInfo = " - G/1\"e"
        } else if (typ == "BSPP Rp") {
            GewindeNennItems.addAll(listOf(*(resources.getStringArray(R.array.bsptbez_p))))
            GewindeItemsSteig.addAll(listOf(*(resources.getStringArray(R.array.bsptsteig))))
            mZollInfo = " - G/1\"e"
        } else if (typ == "BSPT Rc") {
            GewindeNennItems.addAll(listOf(*(resources.getStringArray(R.array.bsptpbez_t))))
            GewindeItemsSteig.addAll(listOf(*(resources.getStringArray(R.array.bsptsteig))))
            mZollInfo = " - G/1\"e"
        } else if (typ == "NPSF") {
            GewindeNennItems.addAll(listOf(*(resources.getStringArray(R.array.npsfbez))))
            GewindeItemsSteig.addAll(listOf(*(resources.getStringArray(R.array.npsfsteig))))
            mZollInfo = " - G/1\"e"
        } else if (typ == "NPSM") {
            GewindeNennItems.addAll(listOf(*(resources.getStringArray(R.array.npsmbez))))
            GewindeItemsSteig.addAll(listOf(*(resources.getStringArray(R.array.npsmsteig))))
            mZollInfo = " - G/1\"e"
        } else if (typ == "NPSC") {
            GewindeNennItems.addAll(listOf(*(resources.getStringArray(R.array.npscbez))))
            GewindeItemsSteig.addAll(listOf(*(resources.getStringArray(R.array.npscsteig))))
            mZollInfo = " - G/1\"e"
        } else if (typ == "ACME") {
            GewindeNennItems.addAll(listOf(*(resources.getStringArray(R.array.acmebez))))
            GewindeItemsSteig.addAll(listOf(*(resources.getStringArray(R.array.acmesteig))))
            mZollInfo = " - G/1\"e"
            showACMETolDialog()
        }

    }

    /**
     * Offers the four ACME classes; OK stores the choice in mACMETol, and getGewInfo then opens
     * the matching table from acme2g to acme5g. Unlike showMilitaryTolDialog, this dialog does not
     * check mIsShowOption.
     */
    private fun showACMETolDialog() {
        // This flag prevents a second dialog from stacking on an open one. OK or cancelling the
        // dialog (back, a tap outside) clears it.
        if (mIsDialogShow) return
        mIsDialogShow = true
        // These strings must match the keys of the ACME branch in getGewInfo, or no table is
        // opened and getNormalMasse falls back to the ISO table.
        val tolpos = arrayOf<CharSequence>("2G", "3G", "4G", "5G")
        val mAlertDialog = AlertDialog.Builder(requireActivity())
        mAlertDialog.setTitle(getString(R.string.txt_mf_tolklasse))
        // addnewselectet is shared by all three dialogs. It starts at the checked first item, which
        // OK applies unless another item is tapped.
        addnewselectet = 0
        mAlertDialog.setSingleChoiceItems(tolpos, 0) { _, which ->
            addnewselectet = which
        }
        // saveGewInfo must come before getGewInfo; in the reverse order getGewInfo would reload
        // the old class from preferences over the new one.
        mAlertDialog.setPositiveButton(android.R.string.ok) { dialog, which ->
            mACMETol = tolpos[addnewselectet].toString()
            mIsDialogShow = false
            saveGewInfo()
            getGewInfo()
            dialog.dismiss()
        }
        // Cancelling only clears the flag, so mACMETol and the open table keep their previous
        // values.
        mAlertDialog.setOnCancelListener { mIsDialogShow = false }
        mAlertDialog.create()
        mAlertDialog.show()
    }

    /**
     * Same flow as showACMETolDialog for UNJF and UNJC: any choice other than "2A2B" makes
     * getGewInfo open the 3A3B table.
     */
    private fun showUNJFCTolDialog() {
        if (mIsDialogShow) return
        mIsDialogShow = true
        val tolpos = arrayOf<CharSequence>("2A2B", "3A3B")
        val mAlertDialog = AlertDialog.Builder(requireActivity())
        mAlertDialog.setTitle(getString(R.string.txt_mf_tolklasse))
        addnewselectet = 0
        mAlertDialog.setSingleChoiceItems(tolpos, 0) { _, which ->
            addnewselectet = which
        }
        mAlertDialog.setPositiveButton(android.R.string.ok) { dialog, which ->
            mUNJFCTol = tolpos[addnewselectet].toString()
            mIsDialogShow = false
            saveGewInfo()
            getGewInfo()
            dialog.dismiss()
        }
        mAlertDialog.setOnCancelListener { mIsDialogShow = false }
        mAlertDialog.create()
        mAlertDialog.show()
    }

    /**
     * Offers two items: the class text passed in, and the second entry of ausgTolTh. Choosing the
     * second item stores "2", which makes getGewNennD compute theoretical diameters; choosing the
     * first stores "1", which uses the table.
     */
    private fun showMilitaryTolDialog(txtClass: String) {
        if (!mIsShowOption) return
        if (mIsDialogShow) return
        mIsDialogShow = true
        val tolpos = arrayOf<CharSequence>(txtClass, resources.getStringArray(R.array.ausgTolTh)[1])
        val mAlertDialog = AlertDialog.Builder(requireActivity())
        mAlertDialog.setTitle(getString(R.string.pref_Tolerances))
        // mIsThDim holds "1" or "2", and it is shifted to a 0-based index for the checked item,
        // which OK applies unless another item is tapped.
        addnewselectet = mIsThDim!!.toInt() - 1
        mAlertDialog.setSingleChoiceItems(tolpos, mIsThDim!!.toInt() - 1) { _, which ->
            addnewselectet = which
        }
        val view = LayoutInflater.from(requireActivity()).inflate(R.layout.my_dontshowagain, null)
        mAlertDialog.setView(view)
        val mCheckBox = view.findViewById<CheckBox>(R.id.checkBox)
        // Writes the preference at once on each toggle, even if the dialog is later cancelled.
        // Checking it sets the flag to false, so the next getGewInfo turns mIsShowOption off and
        // this dialog is skipped, and it shows a notice. Unchecking it restores true.
        mCheckBox.setOnCheckedChangeListener { _, _ ->
            val mEditor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
            if (mCheckBox.isChecked) {
                mEditor.putBoolean("prefSwitchShowoption2", false)
                mEditor.apply()
                AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.action_info))
                    .setMessage(getString(R.string.txt_dontshowagain_reset))
                    .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .create()
                    .show()
            } else {
                mEditor.putBoolean("prefSwitchShowoption2", true)
                mEditor.apply()
            }
        }
        mAlertDialog.setPositiveButton(android.R.string.ok) { dialog, which ->
            mIsThDim = (addnewselectet + 1).toString()
            mIsDialogShow = false
            saveGewInfo()
            getGewInfo()
            dialog.dismiss()
        }
        mAlertDialog.setOnCancelListener { mIsDialogShow = false }
        mAlertDialog.create()
        mAlertDialog.show()
    }

    /**
     * This opens the raw table for the current type and tolerance, which getNormalMasse reads. The
     * stream opened before is closed first, and a type with no entry in the table choice leaves
     * inputStream null.
     */
    private fun getGewInfo() {
        inputStream?.close()
        inputStream = null
        val mSharedPreferencesgew = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // Each field is re-read on every call, including the calls made from dialog OK handlers
        // after saveGewInfo.
        mShowOnlyTol = mSharedPreferencesgew.getBoolean("SHOWONLYTOLERANCES", false)
        mAussInnTitel = mSharedPreferencesgew.getString("AUSSINNTITEL", "")
        mGewindeTyp = mSharedPreferencesgew.getString("GEWTYP", "ISO M")
        // "B" is used for an external thread ("Aussen") and "M" for any other value; it is the
        // line prefix in getNormalMasse and picks the core factor in getTheoZollMasse.
        mGewBM = if (mSharedPreferencesgew.getString("AUSSINN", "Aussen") == "Aussen") "B" else "M"
        mGewindeSteig = mSharedPreferencesgew.getString("STEIGUNG", "1.0")
        mGewindeNenn = mSharedPreferencesgew.getString("GEWNENN", "M1.0")
        mGewPos = mSharedPreferencesgew.getInt("MGEWPOS", 1)
        // These defaults are placeholders; getNormalMasse or getTheoZollMasse overwrite them, but
        // if the calculation fails they are written back as read.
        mAussenMax = mSharedPreferencesgew.getString("prefmAussenMax", "ISO M")
        mAussenMin = mSharedPreferencesgew.getString("prefmAussenMin", "ISO M")
        mFlankenMax = mSharedPreferencesgew.getString("prefmFlankenMax", "ISO M")
        mFlankenMin = mSharedPreferencesgew.getString("prefmFlankenMin", "ISO M")
        mKernMax = mSharedPreferencesgew.getString("prefmKernMax", "ISO M")
        mKernMin = mSharedPreferencesgew.getString("prefmKernMin", "ISO M")
        // The default "2" means supported types get theoretical diameters until a dialog stores
        // "1".
        mIsThDim = mSharedPreferencesgew.getString("prefUsethdimensions", "2")
        mIsShowOption = mSharedPreferencesgew.getBoolean("prefSwitchShowoption2", true)
        val mUNJFCTolsave = mSharedPreferencesgew.getString("UNJFCTol", "2A2B")
        val mACMETolsave = mSharedPreferencesgew.getString("ACMETol", "2G")
        // saveGewInfo writes both back, so a size picked without opening a dialog keeps them.
        mUNJFCTol = mUNJFCTolsave
        mACMETol = mACMETolsave
        // Mapping the localized gas name to "GasRohr" lets this when and getGewNennD match it by
        // one key.
        if (mGewindeTyp == getString(R.string.txt_gasrohrname)) mGewindeTyp = "GasRohr"
        // Some types share a table: ISO M and ISO MF use iso, and BSPP Rp and BSPT Rc use bspt.
        // Any type not listed leaves inputStream null.
        when (mGewindeTyp) {
            "ISO M" -> inputStream = resources.openRawResource(R.raw.iso)
            "ISO MF" -> inputStream = resources.openRawResource(R.raw.iso)
            "ISO MJ" -> inputStream = resources.openRawResource(R.raw.isomj)
            "GasRohr" -> inputStream = resources.openRawResource(R.raw.gas)
            "Whitworth" -> inputStream = resources.openRawResource(R.raw.wht)
            "BSF" -> inputStream = resources.openRawResource(R.raw.bsf)
            "BA" -> inputStream = resources.openRawResource(R.raw.ba)
            "UNF" -> inputStream = resources.openRawResource(R.raw.unf)
            "UNEF" -> inputStream = resources.openRawResource(R.raw.unef)
            "UNJF" -> {
                inputStream = if (mUNJFCTolsave == "2A2B") resources.openRawResource(R.raw.unjf2a2b)
                else resources.openRawResource(R.raw.unjf3a3b)
            }
            "UNJC" -> {
                inputStream = if (mUNJFCTolsave == "2A2B") resources.openRawResource(R.raw.unjc2a2b)
                else resources.openRawResource(R.raw.unjc3a3b)
            }
            "UNC" -> inputStream = resources.openRawResource(R.raw.unc)
            "UNS" -> inputStream = resources.openRawResource(R.raw.uns)
            "BSPP Rp" -> inputStream = resources.openRawResource(R.raw.bspt)
            "BSPT Rc" -> inputStream = resources.openRawResource(R.raw.bspt)
            "NPSF" -> inputStream = resources.openRawResource(R.raw.npsf)
            "NPSM" -> inputStream = resources.openRawResource(R.raw.npsm)
            "NPSC" -> inputStream = resources.openRawResource(R.raw.npsc)
            "ACME" -> when (mACMETolsave) {
                "2G" -> inputStream = resources.openRawResource(R.raw.acme2g)
                "3G" -> inputStream = resources.openRawResource(R.raw.acme3g)
                "4G" -> inputStream = resources.openRawResource(R.raw.acme4g)
                "5G" -> inputStream = resources.openRawResource(R.raw.acme5g)
            }
        }
    }

    /**
     * Stores the selection and the tolerance choices. apply updates the in-memory preferences at
     * once, so the getGewInfo call that follows in each dialog handler already reads the new
     * values.
     */
    private fun saveGewInfo() {
        val mEditor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
        mEditor.putString("UNJFCTol", mUNJFCTol)
        mEditor.putString("ACMETol", mACMETol)
        mEditor.putString("prefUsethdimensions", mIsThDim)
        mEditor.putString("GEWNENN", mGewindeNenn)
        mEditor.putString("STEIGUNG", mGewindeSteig)
        mEditor.putInt("MGEWPOS", mGewPos)
        mEditor.putInt("MNPTPOS", mNPTPos)
        mEditor.putInt("MBSPTPOS", mBSPTPos)
        mEditor.putInt("MNPSFPOS", mNPSFPos)
        mEditor.putInt("MNPSCPOS", mNPSCPos)
        mEditor.putInt("MACMEPOS", mACMEPos)
        mEditor.apply()
    }

    /**
     * Chooses where the diameters come from. For example, UNC with mIsThDim "2" is computed from
     * uncth, UNC with "1" is read from the unc table, and ISO M is always read from the table. NPT
     * is computed whatever mIsThDim holds.
     */
    private fun getGewNennD() {
        if (mIsThDim == "2" && mGewindeTyp != "NPT") {
            // 60° profile factors, used for every unified type and for NPT.
            faktorh3 = 0.61343
            faktorH1 = 0.54127
            faktorH = 0.866030
            ThGewWerte.clear()
            when (mGewindeTyp) {
                "UNS" -> {
                    ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.unsth))))
                    getTheoZollMasse()
                }
                "UNF" -> {
                    ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.unfth))))
                    getTheoZollMasse()
                }
                "UNEF" -> {
                    ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.unefth))))
                    getTheoZollMasse()
                }
                "UNC" -> {
                    ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.uncth))))
                    getTheoZollMasse()
                }
                "GasRohr" -> {
                    // 55° profile factors; faktorh3 equals faktorH1, so external and internal core
                    // diameters come out the same.
                    faktorh3 = 0.64033
                    faktorH1 = 0.64033
                    faktorH = 0.960500
                    ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.gasth))))
                    getTheoZollMasse()
                }
                "Whitworth" -> {
                    faktorh3 = 0.64033
                    faktorH1 = 0.64033
                    faktorH = 0.960500
                    ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.whtth))))
                    getTheoZollMasse()
                }
                "BSF" -> {
                    faktorh3 = 0.64033
                    faktorH1 = 0.64033
                    faktorH = 0.960500
                    ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.bsfth))))
                    getTheoZollMasse()
                }
                else -> getNormalMasse()
            }
        } else if (mGewindeTyp == "NPT") {
            faktorh3 = 0.61343
            faktorH1 = 0.54127
            faktorH = 0.866030
            ThGewWerte.addAll(listOf(*(resources.getStringArray(R.array.nptth))))
            getTheoZollMasse()
        } else {
            getNormalMasse()
        }
    }

    /**
     * Finds the line that starts with mGewBM followed by mGewPos, then reads the next six lines as
     * diameter strings, without parsing them.
     */
    private fun getNormalMasse() {
        // Falls back to the ISO table when getGewInfo opened none, such as for an ACME class that
        // has no entry there.
        if (inputStream == null) inputStream = resources.openRawResource(R.raw.iso)
        try {
            val inputReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputReader)
            inputStream!!.reset()
            // Zeile suchen, die mit Kennung (B/M) und Position beginnt
            var line: String
            do {
                line = bufferedReader.readLine()
            } while (line.indexOf(mGewBM + mGewPos) != 0)
            // The file must list the six values in this order after each marker line: outer max,
            // outer min, flank max, flank min, core max, core min.
            mAussenMax = bufferedReader.readLine()
            mAussenMin = bufferedReader.readLine()
            mFlankenMax = bufferedReader.readLine()
            mFlankenMin = bufferedReader.readLine()
            mKernMax = bufferedReader.readLine()
            mKernMin = bufferedReader.readLine()
        } catch (e: IOException) {
            // On a read error the fields keep the values loaded from preferences, and those values
            // are saved below.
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
        // Runs whether or not the read succeeded.
        saveGewToleranzen()
    }

    /**
     * Computes single theoretical values, so each min equals its max. The nominal value serves as
     * the outer diameter, and the flank and core diameters are subtracted from it using the pitch.
     */
    private fun getTheoZollMasse() {
        try {
            val steigung = mGewindeSteig!!.toDouble()
            // mGewPos is one-based, so the third list row reads ThGewWerte[2].
            val nenn = ThGewWerte[mGewPos - 1].toDouble()
            val mAussenMaxWerte = nenn //AussenMAX
            val hp = faktorH * steigung // Faktor * Steigung
            // The flank diameter is nenn minus (HP/2 − crest truncation)·2. The 60° profile cuts
            // HP/8 off its crest, so that is 0.75·HP: with nenn 10.0, P 1.5 and faktorH 0.86603,
            // 10.0 − 0.97428 = 9.02572. The 55° Whitworth profile (faktorH 0.9605) cuts HP/6, so
            // that is 2/3·HP: G1/2 gives 20.955 − 0.64033·1.8143 = 19.793.
            val kuppe = if (faktorH == 0.960500) 6.0 else 8.0
            val mFlankenMinMaxWerte = nenn - (hp / 2.0 - hp / kuppe) * 2.0
            // External core is nenn − 2·faktorh3·P: nenn 10.0 with P 1.5 gives 10.0 − 1.84029 =
            // 8.15971.
            if (mGewBM == "B") {
                val mKernMinMaxWerteA = mAussenMaxWerte - faktorh3 * steigung * 2.0
                mAussenMax = mAussenMaxWerte.toString()
                mAussenMin = mAussenMaxWerte.toString()
                mFlankenMax = mFlankenMinMaxWerte.toString()
                mFlankenMin = mFlankenMinMaxWerte.toString()
                mKernMax = mKernMinMaxWerteA.toString()
                mKernMin = mKernMinMaxWerteA.toString()
            } else {
                // Internal core is nenn − 2·faktorH1·P: the same thread gives 10.0 − 1.62381 =
                // 8.37619.
                val mKernMinMaxWerteM = mAussenMaxWerte - faktorH1 * steigung * 2.0
                mAussenMax = mAussenMaxWerte.toString()
                mAussenMin = mAussenMaxWerte.toString()
                mFlankenMax = mFlankenMinMaxWerte.toString()
                mFlankenMin = mFlankenMinMaxWerte.toString()
                mKernMax = mKernMinMaxWerteM.toString()
                mKernMin = mKernMinMaxWerteM.toString()
            }
        } catch (e: NumberFormatException) {
            // If a value cannot be parsed, no field has changed yet, so saveGewToleranzen stores
            // the values read in getGewInfo again.
            Toast.makeText(
                activity,
                "Exception:Double Fragment_Ergebnisse $e",
                Toast.LENGTH_LONG
            ).show()
        }
        saveGewToleranzen()
    }

    /**
     * Writes the six diameter strings under the same keys that getGewInfo reads back.
     */
    private fun saveGewToleranzen() {
        val mEditor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
        mEditor.putString("prefmAussenMax", mAussenMax)
        mEditor.putString("prefmAussenMin", mAussenMin)
        mEditor.putString("prefmFlankenMax", mFlankenMax)
        mEditor.putString("prefmFlankenMin", mFlankenMin)
        mEditor.putString("prefmKernMax", mKernMax)
        mEditor.putString("prefmKernMin", mKernMin)
        mEditor.apply()
    }
}
