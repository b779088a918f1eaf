/*
 * Lets the user enter a coupon code and send it to the server for the current user id. The dialog
 * borrows its host BaseActivity for the progress dialog and for compositeDisposable, so the
 * request ends with the activity, not with the dialog. The text watcher keeps the send button
 * disabled while the field is empty, and the click handler sends only a trimmed, non-blank code to
 * checkCoupon.
 */
package com.obnefen.treasuretracker.ui.coupon

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.pelvidor.app.network.ServiceBuilder
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.events.UpdateUserEvent
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.util.UserUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class CouponDialog(val ctx: BaseActivity) : android.app.Dialog(ctx) {

    companion object {
        fun showDialog(act: BaseActivity) {
            CouponDialog(act).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before content is set; Android throws if
        // requestWindowFeature comes after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_coupon)

        val tiCoupon = findViewById<TextInputLayout>(R.id.tiCoupon)
        val etCoupon = findViewById<EditText>(R.id.etCoupon)
        val bSend = findViewById<Button>(R.id.bCouponSend)

        // As Dialog does for a name: an empty field shows the mandatory error and disables
        // sending.
        etCoupon.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                tiCoupon.error = null
                bSend.isEnabled = true
                if (s.isEmpty()) {
                    tiCoupon.error = context.getString(R.string.mandatory)
                    bSend.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<Button>(R.id.bCouponCancel).setOnClickListener { dismiss() }
        // A code of only spaces passes the watcher, since its length is not zero, but trims to
        // empty here, so it gets the error and is never sent.
        bSend.setOnClickListener {
            val code = etCoupon.text.toString().trim()
            if (code.isEmpty()) {
                tiCoupon.error = context.getString(R.string.mandatory)
            } else {
                checkCoupon(code)
            }
        }
    }

    /**
     * The server answers with the user and its new limits. It is stored locally, and
     * UpdateUserEvent lets other screens reload their limits. On failure the dialog stays open.
     */
    private fun checkCoupon(code: String) {
        ctx.showProgressDialog()
        // The request lives in the activity's disposable, so a dismissed dialog still gets its
        // callbacks until the activity is destroyed. subscribeOn moves the call to the io
        // scheduler wherever it sits in the chain, and observeOn brings the answer back to the
        // main thread.
        ctx.compositeDisposable.add(
            ServiceBuilder.buildService()
                .checkCoupon(UserUtils.getUserId(ctx), code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    ctx.hideProgressDialog()
                    // The user is stored before the event is posted, so screens that reload on
                    // UpdateUserEvent already read the new limits.
                    DataBase.getInstance(ctx)!!.userDao().insert(it)
                    EventBus.getDefault().post(UpdateUserEvent())
                    dismiss()
                }, {
                    Log.e("CouponDialog", "error checking coupon: ${it.message}")
                    ctx.hideProgressDialog()
                    // The field is looked up again because tiCoupon is local to onCreate.
                    findViewById<TextInputLayout>(R.id.tiCoupon).error =
                        context.getString(R.string.coupon_dialog_failed)
                })
        )
    }
}
