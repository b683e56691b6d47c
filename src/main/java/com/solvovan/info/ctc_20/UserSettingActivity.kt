/*
 * Shows the app's settings screen: the activity puts a preference fragment into its window, and
 * the fragment loads the settings XML. It puts each list or text preference's current value in its
 * summary, adds the mm or inch unit to two titles and limits six text fields to numeric input.
 * While the fragment is resumed, it listens to the shared preferences, and each change refreshes
 * that preference's summary before a restart dialog opens. A mm/inch change adds an info dialog,
 * and a day/night change writes a DayNightChanged flag whose own notification the listener skips.
 */
package com.solvovan.info.ctc_20

import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

class UserSettingActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Replacing android.R.id.content lets the fragment fill the window without any layout of
        // its own.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, MyPreferenceFragment()).commit()
    }

    class MyPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener
    {
        // Holds "mm" or "inch" once getUserSettings has run and is null before that.
        private var mIsInch: String? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?,rootKey:String?)
        {
            setPreferencesFromResource(R.xml.settings, rootKey)

            // This must run before the titles below are built, or they would end in "null".
            getUserSettings()
            val count = preferenceScreen.preferenceCount
            // The loop covers only top-level items, and initSummary walks into categories. The
            // title and input-type setup inside it runs once per top-level item with the same
            // result, so it runs only if the screen has at least one item.
            for (i in 0 until count)
            {
                val p = preferenceScreen.getPreference(i)
                initSummary(p)

                // The !! throws if the settings XML lacks this key.
                var xp = findPreference<Preference>("prefSchlichtspantiefe")   //prefSchlichtspantiefe
                xp!!.title =getString(R.string.pref_schlichtspantiefe)+" "+ mIsInch

                xp = findPreference("prefSicherheitsabstand")                  //prefSicherheitsabstand
                xp!!.title =getString(R.string.pref_sicherheitsabstand)+" "+ mIsInch

                // The cast throws if the key is missing or is not an EditTextPreference. The
                // listener runs each time the edit dialog binds its field.
                xp = preferenceManager.findPreference<Preference>("prefNPTeinlauf")    as EditTextPreference
                xp.setOnBindEditTextListener {
                    // Gives a numeric keyboard that accepts a decimal point but no minus sign.
                    editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                }
                xp = preferenceManager.findPreference<Preference>("prefNPTauslauf")    as EditTextPreference
                xp.setOnBindEditTextListener {
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                }
                xp = preferenceManager.findPreference<Preference>("prefSchlichtspantiefe")    as EditTextPreference
                xp.setOnBindEditTextListener {
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                }
                xp = preferenceManager.findPreference<Preference>("prefSicherheitsabstand")    as EditTextPreference
                xp.setOnBindEditTextListener {
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                }
                xp = preferenceManager.findPreference<Preference>("prefDeepFirstCut")    as EditTextPreference
                xp.setOnBindEditTextListener {
                        // Without the decimal flag, this field takes whole numbers only.
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER)
                }
                xp = preferenceManager.findPreference<Preference>("prefSizeNcChampfer")    as EditTextPreference
                xp.setOnBindEditTextListener {
                        editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                }
            }
        }

        override fun onResume()
        {
            super.onResume()

            val s = preferenceScreen.sharedPreferences
            // Registering here and unregistering in onPause limits handling to while the screen is
            // resumed.
            s?.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onPause()
        {
            super.onPause()

            val s = preferenceScreen.sharedPreferences
            s?.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?)
        {
            // The DayNightChanged write below is no user change and asks for no restart.
            if (key == "DayNightChanged") return
            // A key with no preference on this screen yields null, which updatePreferences
            // ignores.
            val preference = findPreference<Preference>(key!!)
            updatePreferences(preference)

            if(key == "prefMMINCHAusgabe")
            {
                val alertDialog = AlertDialog.Builder(requireActivity())
                alertDialog.setTitle(getString(R.string.action_info))
                alertDialog.setMessage(getString(R.string.txt_reset_mminch))
                alertDialog.setPositiveButton(android.R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss()
                }
                val alert = alertDialog.create()
                alert.show()
            }
            if (key == "prefDayNightSettings")
            {
                val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                val ed = prefs.edit()
                // Writing this key notifies this listener again, with key "DayNightChanged", which
                // returns at the top.
                ed.putBoolean("DayNightChanged", true)
                ed.apply()
            }
            // The restart dialog is shown for every other changed key. After a mm/inch change it
            // opens on top of the info dialog above.
            val alertDialog = AlertDialog.Builder(requireActivity())
            alertDialog.setTitle(getString(R.string.txt_restart_app_titel))
            alertDialog.setMessage(getString(R.string.txt_restart_app))
            alertDialog.setPositiveButton(android.R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss() }
            val alert = alertDialog.create()
            alert.show()
        }

        // Descends through categories at any depth and sends every other item to
        // updatePreferences, so a nested PreferenceScreen counts as a leaf and is left unchanged.
        private fun initSummary(p: Preference)
        {
            if (p is PreferenceCategory)
            {
                for (i in 0 until p.preferenceCount)
                {
                    val pref = p.getPreference(i)
                    initSummary(pref)
                }
            }
            else
            {
                updatePreferences(p)
            }
        }

        private fun updatePreferences(p: Preference?)
        {
            // The summary shows the entry's display label, not the stored value.
            if (p is ListPreference)
            {
                p.setSummary(p.entry)
            }

            if(p is EditTextPreference)
            {
                // The raw text goes into the summary, and unset text leaves it blank.
                p.setSummary(p.text)
             }
        }

        private fun getUserSettings()
        {
            // Read user settings from preference manager
            val pref = PreferenceManager.getDefaultSharedPreferences(requireActivity())
            // A missing key falls back to "1" and gives "mm", while any other stored value, such
            // as "2", gives "inch".
            mIsInch = if (pref.getString("prefMMINCHAusgabe", "1") == "1") { "mm" }
                      else { "inch" }     //mm or inch
        }
    }
   }
