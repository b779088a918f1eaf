/*
 * Opens the coupon dialog from the drawer of a MainActivity built by the routes package's helpers
 * and checks it against the user's stored limits. A blank code is refused in the field, and a
 * valid one raises the three limits in the database and in the activity. Reusing that code leaves
 * an error and the limits as they were.
 */
package com.obnefen.treasuretracker.plans

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.routes.db
import com.obnefen.treasuretracker.routes.drawer
import com.obnefen.treasuretracker.routes.newUser
import com.obnefen.treasuretracker.routes.startMain
import com.obnefen.treasuretracker.ui.coupon.CouponDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** J13: a coupon of the data file raises the limits once; the second use and an empty code are refused. */
class CouponTest : AppTest() {
    @Test
    fun couponRaisesTheLimitsOnceAndEmptyCodesAreRefused() {
        val user = newUser()
        val main = startMain()
        // Each call opens a fresh dialog through the drawer and takes the latest shown one.
        fun open(): CouponDialog {
            main.drawer(R.id.nav_coupon)
            return ShadowDialog.getLatestDialog() as CouponDialog
        }
        var dialog = open()
        val code = dialog.findViewById<EditText>(R.id.etCoupon)
        val send = dialog.findViewById<View>(R.id.bCouponSend)
        val field = dialog.findViewById<TextInputLayout>(R.id.tiCoupon)
        // Typing and then clearing triggers the field's change check, which disables send and
        // marks the field mandatory.
        code.setText("x")
        code.setText("")
        assertFalse(send.isEnabled)
        assertEquals(main.getString(R.string.mandatory), field.error)
        // Spaces alone are refused on send too, and the dialog stays open.
        code.setText("   ")
        send.performClick()
        assertEquals(main.getString(R.string.mandatory), field.error)
        assertTrue(dialog.isShowing)

        code.setText("EXPLORER")
        send.performClick()
        idleUntil { !dialog.isShowing }
        val raised = db.userDao().getUser(user.id)
        // The user starts at 10, 5 and 1, as SalesTest shows, and ends at 30, 15 and 6.
        assertEquals(listOf(30, 15, 6), listOf(raised.maxTreasures, raised.maxRoutes, raised.maxRadius))
        assertEquals(15, main.getUser()!!.maxRoutes)

        dialog = open()
        dialog.findViewById<EditText>(R.id.etCoupon).setText("EXPLORER")
        dialog.findViewById<View>(R.id.bCouponSend).performClick()
        val error = main.getString(R.string.coupon_dialog_failed)
        idleUntil { dialog.findViewById<TextInputLayout>(R.id.tiCoupon).error == error }
        assertTrue(dialog.isShowing)
        assertEquals(15, db.userDao().getUser(user.id).maxRoutes)
    }
}
