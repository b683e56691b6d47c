/*
 * Puts the "topic" and "message" strings from the fragment's arguments into two text views. With
 * no arguments or a missing key, the view receives null and shows empty text.
 */
package com.solvovan.info.ctc_20

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Shows the "topic" and "message" it is handed (Fragment_nc_Code's info item).
 */
class Fragment_InfoNote : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_infonote, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arguments are read on each view creation, so the texts come back when Back recreates
        // the view.
        view.findViewById<TextView>(R.id.tv_info_topic).text = arguments?.getString("topic")
        view.findViewById<TextView>(R.id.tv_info_message).text = arguments?.getString("message")
    }
}
