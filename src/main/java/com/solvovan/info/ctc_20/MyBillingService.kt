/*
 * Manages the in-app product SKU_NOADS through the Play Billing client and caches whether it is
 * owned as "MISPREMIUM" in the default preferences. Construction loads the cached flags first,
 * then connects; once setup succeeds, it queries owned in-app purchases. A purchased SKU_NOADS
 * item is acknowledged and marks premium. Otherwise premium is cleared and the product details are
 * fetched so makePurchase can start the purchase flow. Results of that flow arrive in
 * purchasesUpdatedListener, which leads into the same acknowledgement path. One shared instance
 * lives until destroy ends the connection.
 */
package com.solvovan.info.ctc_20

import android.app.Activity
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.common.collect.ImmutableList

class MyBillingService private constructor(private val activity: Activity) {

    private var mBillingClient: BillingClient? = null
    // In App Purchase
    private var mIsISOMF: Boolean = false
    private var mIsNPT: Boolean = false
    private var mIsPremium: Boolean = false
    private var mIsUpdate1: Boolean = false
    private var mIsUpdate2: Boolean = false
    private var mIsNoAds: Boolean = false
    /**
     * Becomes true once the success toast must not appear again. It is set when premium was
     * already cached at startup, or after the first successful acknowledgement.
     */
    private var mShowNoSuccess: Boolean = false
    /**
     * Filled by queryProduct only when the returned list is not empty. makePurchase depends on it.
     */
    private var productDetails: ProductDetails? = null

    //**************************************************************************************************
    // Listener

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Only purchased SKU_NOADS items are completed. Pending purchases and other
                // products are skipped.
                for (purchase in purchases) if (isNoAdsPurchased(purchase)) completePurchase(purchase)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i("ConstraintLayoutStates", "onPurchasesUpdated: Purchase Canceled")
            } else {
                Log.i("ConstraintLayoutStates", "onPurchasesUpdated: Error")
            }
        }

    /**
     * getBuyInfo must run before startConnection, because the async callbacks read mShowNoSuccess,
     * which getBuyInfo may set.
     */
    init {
        getBuyInfo()
        startConnection()
    }

    private fun startConnection() {

        mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()

        mBillingClient!!.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any other setup result is only logged, and premium keeps its cached value.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryPurchasesParams =
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    mBillingClient!!.queryPurchasesAsync(queryPurchasesParams,
                        PurchasesResponseListener { billingResult2: BillingResult, purchases: MutableList<Purchase> ->
                            val completedPurchases = purchases.filter { isNoAdsPurchased(it) }
                            // Example: a list holding one PURCHASED SKU_NOADS item gets
                            // acknowledged. An empty list, or one with only pending items, stores
                            // premium as false and fetches the product details.
                            if (!completedPurchases.isEmpty()) { // "Purchased"
                                for (purchase in completedPurchases) completePurchase(purchase)
                            } else {
                                mIsPremium = false
                                saveBuyInfo()
                                // Details are fetched only when no completed purchase exists, so
                                // productDetails stays null for a user who already owns the item.
                                queryProduct()
                            }
                        })

                } else {
                    Log.i("ConstraintLayoutStates", "OnBillingSetupFinish failed")
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.i("ConstraintLayoutStates", "OnBillingSetupFinish connection lost")
            }
        })
    }

    private fun queryProduct() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(SKU_NOADS).setProductType(BillingClient.ProductType.INAPP).build())
            ).build()


        mBillingClient!!.queryProductDetailsAsync(queryProductDetailsParams,
            ProductDetailsResponseListener { billingResult, productDetailsList ->
                // process returned productDetailsList
                if (!productDetailsList.isEmpty()) productDetails = productDetailsList[0]
                else Log.i("ConstraintLayoutStates", "onProductDetailsResponse: No products")
            })
    }

    /**
     * Precondition: setup has finished and queryProduct has returned a non-empty list; otherwise
     * productDetails is null and the assertion throws. The outcome is delivered later to
     * purchasesUpdatedListener, not returned here.
     */
    fun makePurchase() {
        val productDetailsParamsList: List<BillingFlowParams.ProductDetailsParams> = ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails!!)
                .build())

        val billingFlowParams =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                .build()

        mBillingClient!!.launchBillingFlow(activity, billingFlowParams)
    }

    private fun isNoAdsPurchased(item: Purchase): Boolean {
        return item.purchaseState == Purchase.PurchaseState.PURCHASED &&
                item.products.contains(SKU_NOADS)
    }

    private fun completePurchase(item: Purchase) {
        // Repeats the callers' check, so only purchased SKU_NOADS items reach acknowledgement.
        if (!isNoAdsPurchased(item)) return
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(item.purchaseToken).build()

        mBillingClient!!.acknowledgePurchase(acknowledgePurchaseParams,
            AcknowledgePurchaseResponseListener { billingResult: BillingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsPremium = true
                    saveBuyInfo()
                    // runOnUiThread puts the toast on the main thread in case the listener runs on
                    // another thread. Example: with nothing cached, the first successful
                    // acknowledgement shows the toast once. Later acknowledgements in the same
                    // instance stay silent.
                    if (!mShowNoSuccess) activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "SUCCESSFULLY DONATED",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    mShowNoSuccess = true
                }
            })
    }

    /**
     * Ends the connection and clears the singleton, so the next getInstance builds a new client
     * for its activity.
     */
    fun destroy() {
        if (mBillingClient != null) {
            mBillingClient!!.endConnection()
            instance = null
        }
    }

    /**
     * Writes all six flags together. apply updates the in-memory values at once and saves them to
     * disk in the background.
     */
    private fun saveBuyInfo() {
        // get Prefs
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        editor.putBoolean("MISISOMF", mIsISOMF)
        editor.putBoolean("MISNPT", mIsNPT)
        editor.putBoolean("MISPREMIUM", mIsPremium)
        editor.putBoolean("MISUPDATE1", mIsUpdate1)
        editor.putBoolean("MISUPDATE2", mIsUpdate2)
        editor.putBoolean("MISNOADS", mIsNoAds)
        editor.apply()
    }

    private fun getBuyInfo() {
        // get Prefs
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        mIsISOMF = prefs.getBoolean("MISISOMF", false)
        mIsNPT = prefs.getBoolean("MISNPT", false)
        mIsPremium = prefs.getBoolean("MISPREMIUM", false)
        mIsUpdate1 = prefs.getBoolean("MISUPDATE1", false)
        mIsUpdate2 = prefs.getBoolean("MISUPDATE2", false)
        mIsNoAds = prefs.getBoolean("MISNOADS", false)
        // A user already cached as premium gets no success toast when the owned purchase is
        // acknowledged again on startup.
        if (mIsPremium) mShowNoSuccess = true
    }

    companion object {
        /**
         * The product id matched in purchases and requested in queryProduct.
         */
        const val SKU_NOADS: String = "ctc20.noads.purchased"
        private var instance: MyBillingService? = null
        /**
         * The activity argument is used only when no instance exists.
         */
        fun getInstance(activity: Activity): MyBillingService {
            if (instance == null) {
                instance = MyBillingService(activity)
            }
            return instance!!
        }
    }
}
