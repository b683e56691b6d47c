/*
 * Inflates the remove-ads layout and wires its one button to MyBillingService, so each tap asks
 * the service for a purchase.
 */
package com.solvovan.info.ctc_20

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

/**
 * The remove-ads screen that DonateRater opens: what removing ads means and the purchase button.
 */
class BillingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_billing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_remove_ads).setOnClickListener {
            // The service is fetched for the hosting activity on each tap, and requireActivity
            // throws if the fragment is no longer attached when the click arrives.
            MyBillingService.getInstance(requireActivity()).makePurchase()
        }
    }
}
