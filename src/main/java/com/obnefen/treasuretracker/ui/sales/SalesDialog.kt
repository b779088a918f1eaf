/*
 * Shows a full-screen upgrade dialog that sells in-app packs through the billing library and has
 * the server apply a bought pack to the stored user. Creating the dialog builds the billing client
 * and connects it. After a successful setup, the three pack SKUs are queried, sorted by price and
 * listed horizontally. A pick is stored in skuSelection, enables the next button and previews the
 * user's new limits, and the button launches the billing flow. Each purchase reported to
 * purchaseUpdateListener is consumed and then checked by the server, whose returned user is saved
 * and announced over the event bus before the dialog closes.
 */
package com.obnefen.treasuretracker.ui.sales

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.pelvidor.app.network.ServiceBuilder
import com.pelvidor.app.util.Dialog
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.events.UpdateUserEvent
import com.obnefen.treasuretracker.data.models.User
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.ui.coupon.CouponDialog
import com.obnefen.treasuretracker.util.AutoSwitcherViewPager
import com.obnefen.treasuretracker.util.UserUtils
import com.pixelcan.inkpageindicator.InkPageIndicator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList

/**
 * ctx must be a BaseActivity because the purchase flow uses its user, progress dialog and
 * compositeDisposable, and the billing flow is launched on it.
 */
class SalesDialog(val ctx: BaseActivity) : android.app.Dialog(ctx, R.style.lockDialogFull) {

    companion object {

        fun showDialog(act: BaseActivity) {
            SalesDialog(act).show()
        }

        /**
         * Builds a limit-reached notice whose text embeds the lowercased name of the resource
         * given by id; tapping upgrade opens the sales dialog on the same activity.
         */
        fun showMaximumReachedDialog(act: BaseActivity, @StringRes id: Int) {
            Dialog.init(act)
                .title(R.string.maximum_reached_title)
                .description(
                    act.getString(
                        R.string.maximum_reached,
                        act.getString(id).toLowerCase()
                    )
                )
                .positiveButtonText(R.string.upgrade)
                .negativeButtonText(R.string.cancel)
                .positiveButtonClick(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        showDialog(act)
                    }
                }).build()
        }
    }

    /**
     * Stays null until onCreate calls setUpBillingClient; every later use goes through ?. so calls
     * made before setup do nothing.
     */
    private var billingClient:BillingClient? = null
    /**
     * The pack picked in the plan list; while it is null the next button does nothing.
     */
    private var skuSelection: SkuDetails? = null

    /**
     * Snapshot of the activity's user taken once in onCreate; updateHint adds pack amounts to its
     * current limits.
     */
    private var user:User? = null

     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
         setContentView(R.layout.dialog_sales)

         user = this.ctx.getUser()
         (findViewById<AutoSwitcherViewPager>(R.id.salesInfoViewPager)).adapter =
             ProductHintsPagerAdapter(context)
         (findViewById<InkPageIndicator>(R.id.dotsView)).setViewPager(findViewById<AutoSwitcherViewPager>(R.id.salesInfoViewPager))
         setupInitialViewPager()

         (findViewById<ImageView>(R.id.ivClose)).setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View?) {
                 dismiss()
             }
         })
         // Billing starts only after the layout is set, because the product query callback fills
         // views found in it.
         setUpBillingClient()

         (findViewById<Button>(R.id.buttonNext)).setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View?) {

                 // Stays a no-op until chargeUI's adapter callback has stored a pick.
                 skuSelection?.let{skuDetails:SkuDetails->

                     val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                     billingClient?.let{billing->
                         val responseCode:BillingResult?  = billing.launchBillingFlow(ctx, billingFlowParams)
                         responseCode?.responseCode
                    }
                }
            }
        })

         // Fills the current limits; if the user is null, these fields keep the layout's text.
         user?.run{
             findViewById<TextView>(R.id.tvActualTreasures).text = this.maxTreasures.toString()
             findViewById<TextView>(R.id.tvActualRoutes).text = this.maxRoutes.toString()
             findViewById<TextView>(R.id.tvActualRadius).text = this.maxRadius.toString()


        }

        findViewById<TextView>(R.id.openCouponButton).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Dismissed first so the coupon dialog replaces this one instead of opening on top
                // of it.
                dismiss()
                CouponDialog.showDialog(ctx)
            }
        })

    }



    /**
     * Receives the outcome of each launched billing flow. In the billing library, code 0 is OK and
     * 1 is user-cancelled. A success with a purchase list consumes each purchase in turn, and any
     * other code except cancel shows a generic error.
     */
    private val purchaseUpdateListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            Log.v("TAG_INAPP", "billingResult responseCode : "+billingResult.responseCode)

            if (billingResult.responseCode == 0 && purchases != null) {
                for(purchase in purchases){
                    handleConsumedPurchases(purchase)
                }
            } else if (billingResult.responseCode != 1) {
                // 1 means the user canceled, which needs no error message
                Dialog.init(ctx)
                    .title("Error")
                    .description("There was an error with the selected product. Please try it again later")
                    .build()
            }

        }

    /**
     * Starts the pager fully transparent, sets its auto-switch interval to 3000, then fades it in
     * over 200 ms after a 200 ms delay.
     */
    private fun setupInitialViewPager() {
        (findViewById<AutoSwitcherViewPager>(R.id.salesInfoViewPager)).run {
            this.alpha = 0f
        }
        (findViewById<AutoSwitcherViewPager>(R.id.salesInfoViewPager)).run {
            this.interval = 3000
        }
        (findViewById<AutoSwitcherViewPager>(R.id.salesInfoViewPager)).animate().run {
            this.interpolator = LinearInterpolator()
            this.duration = 200L
            this.alpha(1f)
            this.startDelay = 200L
            start()
        }


    }

    private fun setUpBillingClient() {
        billingClient =  BillingClient.newBuilder(context)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
        startConnection()
    }

    /**
     * Consumes the purchase so the same pack can be bought again, then hands its SKU and token to
     * checkPurchase. The progress dialog shown here is hidden in the consume error branch and in
     * both outcomes of the server check.
     */
    private fun handleConsumedPurchases(purchase:Purchase){


        Log.d("TAG_INAPP", "handleConsumablePurchasesAsync foreach it is $purchase")
        ctx.showProgressDialog()

        val params:ConsumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient?.consumeAsync(params,object:ConsumeResponseListener{
            override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                // Also goes on to the server check when the purchase is still pending, whatever
                // the consume result.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK || purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    Log.d("TAG_INAPP"," Update the appropriate tables/databases to grant user the items")
                    Log.d("TAG_INAPP","purchase token  : $purchaseToken")
                    Log.d("TAG_INAPP","purchase token 2: ${purchase.purchaseToken}")
                    Log.d("TAG_INAPP","model: ${billingResult.toString()}")
                    Log.d("TAG_INAPP","product ID: ${purchase.sku}")

                    // Passes the token from the consume callback; the logs above print both it and
                    // the purchase's own token.
                    checkPurchase(purchase.sku,purchaseToken)
                } else {
                    ctx.hideProgressDialog()
                    Dialog.init(ctx)
                        .title("Error")
                        .description("Some error ocurred. Please try it again later")
                        .build()

                }

            }
        })


    }

    /**
     * Asks the server to verify the purchase for the signed-in user. The request runs on the io
     * scheduler, and its result is handled on the main thread. The subscription is added to the
     * activity's compositeDisposable, so it is tied to the activity rather than to this dialog.
     */
    private fun checkPurchase(productId:String,purchaseToken:String){
        // The !! throws if no user id is stored, before any request is sent.
        val userId = UserUtils.getUserId(this.ctx)!!
        Log.d("TAG_INAPP","calling wiht UserId: $userId")

        Log.d("TAG_INAPP","calling wiht productId: $productId")
        Log.d("TAG_INAPP","calling wiht purchaseToken: $purchaseToken")

        ctx.compositeDisposable.add(
            ServiceBuilder.buildService()
                .checkPurchase(userId,productId,purchaseToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    ctx.hideProgressDialog()
                    // Stores the user returned by the server, posts UpdateUserEvent so subscribers
                    // can reload it, and only then closes the dialog.
                    DataBase.getInstance(this@SalesDialog.ctx)!!
                        .userDao()
                        .insert(it)
                    EventBus.getDefault().post(UpdateUserEvent())
                    dismiss()
                },{
                    ctx.hideProgressDialog()
                    // Puts the throwable's message, localized message and cause in the dialog
                    // text.
                    Dialog.init(ctx)
                        .title("Error ${it.localizedMessage}")
                        .description("${it.message!!} ${it.localizedMessage} ${it.cause}")
                        .build()

                })
        )
    }

    private fun startConnection() {
        // Only a successful setup queries products; on any other result, or on a disconnect, the
        // callbacks only log and the plan list stays empty.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingResponse = billingResult.responseCode
                if (billingResponse == BillingClient.BillingResponseCode.OK) {
                    Log.v("TAG_INAPP", "Setup Billing Done")
                    // The billing client is ready.
                    queryAvaliableProducts()

                }

            }

            override fun onBillingServiceDisconnected() {
                Log.v("TAG_INAPP", "Billing client Disconnected")

            }
        })
    }

    /**
     * Requests details for the three one-time (INAPP) pack SKUs. Only a successful, non-empty
     * answer reaches chargeUI; anything else leaves the list unfilled.
     */
    private fun queryAvaliableProducts() {

        val skuList = ArrayList<String>()
        skuList.add("bronze_pack")
        skuList.add("silver_pack")
        skuList.add("gold_pack")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        billingClient?.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.isNotEmpty()) {
                    chargeUI(skuDetailsList)
                }
            }
        }

    }




    /**
     * Lists products cheapest first by priceAmountMicros: for example, 4990000, 990000 and 1990000
     * are shown as 0.99, 1.99, 4.99. Each pick replaces skuSelection, sets the next button's state
     * and refreshes the preview.
     */
    private fun chargeUI(products:List<SkuDetails>) {

        val adapter = ProductPlanAdapter(context,products.sortedBy { it.priceAmountMicros }){skuDetails->
            skuSelection = skuDetails
            (findViewById<Button>(R.id.buttonNext)).isEnabled = skuSelection!=null
            updateHint()

        }

        (findViewById<RecyclerView>(R.id.plansRecycler)).run {
            this.layoutManager = LinearLayoutManager(this@SalesDialog.context,LinearLayoutManager.HORIZONTAL,false)
        }
        (findViewById<RecyclerView>(R.id.plansRecycler)).setHasFixedSize(true)
        (findViewById<RecyclerView>(R.id.plansRecycler)).adapter = adapter
    }

    /**
     * Shows the picked pack's name and, when its description has at least three lines, fades in
     * the limits the user would have after buying it.
     */
    private fun updateHint() {
        skuSelection?.run {
            // The description holds the treasures, routes and radius a pack adds, one per line
            val s = description.split("\n")
            // Removes one trailing parenthesised part from the title; for example, "Gold (My App)"
            // becomes "Gold".
            val sku = Regex("(?> \\(.+?\\))$").replace(title,"")

            (findViewById<TextView>(R.id.tvPackName)).text = sku

            // With fewer than three description lines, the preview keeps whatever it showed
            // before.
            if(s.size >= 3) {
                (findViewById<LinearLayout>(R.id.productPreview)).animate().run {
                    this.interpolator = LinearInterpolator()
                    this.duration = 100L
                    this.alpha(1f)
                    this.start()
                }

                // Keeps only the digits of each line: for example, "Treasures: +25" gives 25, and
                // with maxTreasures 10 the future value shown is 35.
                val treasuresToAdd = Regex("[^0-9]").replace(s[0], "").toInt()
                val routesToAdd = Regex("[^0-9]").replace(s[1], "").toInt()
                val radiusToAdd = Regex("[^0-9]").replace(s[2], "").toInt()


                (findViewById<TextView>(R.id.tvFutureTreasures)).text =
                    (user!!.maxTreasures!! + treasuresToAdd).toString()
                (findViewById<TextView>(R.id.tvFutureRoutes)).text =
                    (user!!.maxRoutes!! + routesToAdd).toString()
                (findViewById<TextView>(R.id.tvFutureRadius)).text =
                    (user!!.maxRadius!! + radiusToAdd).toString()

            }

        } ?: (findViewById<LinearLayout>(R.id.productPreview)).animate().run {
            // Reached only when nothing is picked; it fades the preview out over 100 ms.
            this.interpolator = LinearInterpolator()
            this.duration = 100L
            this.alpha(0f)
            this.start()
        }
    }
}

// Billing 4 lists a purchase's products; this app sells one product per purchase.
val Purchase.sku: String get() = skus[0]
