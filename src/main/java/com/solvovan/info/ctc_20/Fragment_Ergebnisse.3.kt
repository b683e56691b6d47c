package com.solvovan.info.ctc_20

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Collections

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.tan

class Fragment_Ergebnisse : Fragment() {

    private val ThGewWerte: MutableList<String> = ArrayList()

    private var mAussenMax: String? = null
    private var mAussenMin: String? = null
    private var mFlankenMax: String? = null
    private var mFlankenMin: String? = null
    private var mKernMax: String? = null
    private var mKernMin: String? = null
    private var mIsThDim: String? = null

    private var mGewBM: String? = null

    private var mGewindeSteig: String? = null


    private var faktorH: Double = 0.0
    private var faktorH1: Double = 0.0
    private var faktorh3: Double = 0.0
    private var inputStream: InputStream? = null
    private var Anzahlschnitte: Int? = null
    private var Winkel: Double = 0.0
    private var mGewPos: Int? = null
    private var mCustomNenn: Double = 0.0
    private var mCustomKern: Double = 0.0
    private var mCustomSteig: Double = 0.0
    private var mCustomWinkel: Int? = null
    private var mGewindeTyp: String? = null

    private var mGewLaenge: Double = 0.0
    private var mGewWinkel: Double = 0.0
    private var mStartZ: Double = 0.0


    private fun getGewNennD() {

        // These are the defaults for the UN-style types. BSF, Whitworth and GasRohr overwrite
        // them. The factors must be set before getTheoZollMasse runs, because it reads them.
        if (mIsThDim == "2") {
            faktorh3 = 0.61343
            faktorH1 = 0.54127
            faktorH = 0.86603
            // The list is cleared so that index mGewPos - 1 refers only to the table of the
            // current type.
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

        // NPT is skipped by getNormalMasse, so this block is the only place that sets its values.
        // Max and min are equal here.
        if (mGewindeTyp == "NPT") {
            val p = mGewindeSteig!!.toDouble()
            val a = resources.getStringArray(R.array.nptth)[mGewPos!! - 1].toDouble()
            val e2 = resources.getStringArray(R.array.nptfl)[mGewPos!! - 1].toDouble()
            // Core diameter is derived from the pitch diameter
            val e = e2 - 0.8 * p
            mAussenMax = a.toString()
            mAussenMin = a.toString()
            mFlankenMax = e2.toString()
            mFlankenMin = e2.toString()
            mKernMax = e.toString()
            mKernMin = e.toString()
        }
    }

    private fun getNormalMasse() {
        if ((mGewindeTyp != "ISO MF") && (mGewindeTyp != "UN Custom") && (mGewindeTyp != "NPT")) {
            val customthread: String = getString(R.string.txt_customthread)

            if (mGewindeTyp !=customthread) {
                if (inputStream == null) {
                    inputStream = resources.openRawResource(R.raw.iso)
                }

                try {
                    val inputreader = InputStreamReader(inputStream)
                    val buffreader = BufferedReader(inputreader)
                    var line: String?
                    var index = true

                    // The stream is rewound so the search always starts at the top of the file.
                    inputStream!!.reset()

                    // The six tolerance lines follow the line starting with the thread key
                    while (index) {
                        line = buffreader.readLine()
                        if (line != null) {
                            // The key is mGewBM followed by the 1-based position, such as "B3".
                            // The first line starting with it is taken. If the file ends without a
                            // match, the previous values stay untouched.
                            if ((line.indexOf(mGewBM + mGewPos, 0) == 0)) {
                                mAussenMax = buffreader.readLine()
                                mAussenMin = buffreader.readLine()
                                mFlankenMax = buffreader.readLine()
                                mFlankenMin = buffreader.readLine()
                                mKernMax = buffreader.readLine()
                                mKernMin = buffreader.readLine()
                                index = false
                            }
                        } else {
                            index = false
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
                mAussenMax = mCustomNenn.toString()
                // "###" marks a limit that a custom thread does not define.
                mAussenMin = "###"
                mKernMax = mCustomKern.toString()
                mKernMin = "###"
                mGewindeSteig = mCustomSteig.toString()
                // This throws if no custom angle was set.
                Winkel = mCustomWinkel!!.toDouble()
            }
            saveGewToleranzen()
        }
    }

    private fun getTheoZollMasse() {

        try {
            val steig = mGewindeSteig!!.toDouble()
            val e = ThGewWerte[mGewPos!! - 1].toDouble()
            val faktor5 = faktorH * steig
            // Flank diameter is e minus 0.75·H·p, since (H·p/2 − H·p/8)·2 = 0.75·H·p. With faktorH
            // 0.86603, pitch 1 and e 10, this gives 9.3505.
            val ebreite = e - ((faktor5 / 2) - (faktor5 / 8)) * 2

            if (mGewBM == "B") {
                // With faktorh3 0.61343 and pitch 1, the core is e − 1.22686.
                val b = e - 2 * faktorh3 * steig
                mAussenMax = e.toString()
                mAussenMin = e.toString()
                mFlankenMax = ebreite.toString()
                mFlankenMin = ebreite.toString()
                mKernMax = b.toString()
                mKernMin = b.toString()
            } else {
                val b = e - 2 * faktorH1 * steig
                mAussenMax = e.toString()
                mAussenMin = e.toString()
                mFlankenMax = ebreite.toString()
                mFlankenMin = ebreite.toString()
                mKernMax = b.toString()
                mKernMin = b.toString()
            }
        } catch (e: NumberFormatException) {
            Toast.makeText(activity, "Exception:Double Fragment_Ergebnisse $e", Toast.LENGTH_LONG)
                .show()
        }
        saveGewToleranzen()
    }

    // Rounds half away from zero
    private fun round(value: Double): Int {
        // toInt truncates toward zero and clamps to the Int range. Worked examples: 2.5 → 3, −2.5
        // → −3, −2.4 → −2.
        var result = abs(value).toInt()
        val floatPart = abs(value).toDouble()
        val fpart = floatPart - result.toDouble()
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


        // The listener is attached after show(). Only an actual toggle of the box is stored, under
        // the given key.
        checkDontShowAgain.setOnCheckedChangeListener { _, isChecked ->
            storeDialogStatus(isChecked, "item_liunxcnc_info")
        }
    }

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


    private fun flankenz(winkel: Double, Xanfang: Double): Double {
        // Xanfang is a diameter, so it is halved to a radial offset. The angle is in degrees. The
        // sign follows whether the end Z (mStartZ + mGewLaenge) lies above zero. With 30° and X
        // 10, the magnitude is 2.887.
        return if ((mStartZ + mGewLaenge) > 0)
            -tan(winkel * (Math.PI / 180)) * (Xanfang / 2)
        else
            tan(winkel * (Math.PI / 180)) * (Xanfang / 2)
    }

    /**
     * Gives the infeed after pass anzakt of Anzahlschnitte, as gewtiefe·sqrt(anzakt/n). With depth
     * 1 and 4 passes, pass 1 gives 0.5 and pass 4 gives 1.0. An anzakt of 0.0 takes the other
     * branch.
     */
    private fun wurzelX(gewtiefe: Double, anzakt: Double): Double = gewtiefe / sqrt(Anzahlschnitte!!.toDouble()) * when (anzakt) {
        0.0 -> sqrt(gewtiefe / Anzahlschnitte!!)
        else -> sqrt(anzakt.toDouble())
    }

    /**
     * This is the radial change over the Z distance. With 45° and a difference of 10, the result
     * is 10.
     */
    private fun XDiff(winkel: Double, Zlen: Double): Double {
        val ZDiff = abs(mGewLaenge - Zlen)
        return tan(winkel * (Math.PI / 180)) * ZDiff
    }

    /**
     * The result is doubled to give a diameter change. A zero angle returns 0 without calling tan.
     */
    private fun XDiffG32(): Double {
        if (mGewWinkel == 0.0) return 0.0
        val zdiff = abs(mGewLaenge - mStartZ)
        return tan(mGewWinkel * (Math.PI / 180)) * zdiff * 2
    }
}
