/*
 * Opens the upgrade dialog from the drawer for a new user and checks what it shows and does: its
 * hint pager, the user's three limits and the switch to the coupon dialog. Without a store, it
 * lists no plans, keeps buying disabled and changes nothing.
 */
package com.obnefen.treasuretracker.plans

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obnefen.treasuretracker.AppTest
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.routes.app
import com.obnefen.treasuretracker.routes.db
import com.obnefen.treasuretracker.routes.drawer
import com.obnefen.treasuretracker.routes.newUser
import com.obnefen.treasuretracker.routes.startMain
import com.obnefen.treasuretracker.ui.coupon.CouponDialog
import com.obnefen.treasuretracker.ui.main.MainActivity
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J12: the upgrade dialog shows its hints and the user's limits; with no store here it sells nothing. */
class SalesTest : AppTest() {
    /**
     * Each test starts from a new user; 500 ms of idle lets the dialog show before the latest one
     * is cast, and the cast throws if another dialog is latest.
     */
    private fun openSales(): Pair<MainActivity, SalesDialog> {
        newUser()
        val main = startMain()
        main.drawer(R.id.nav_upgrade)
        idleFor(500)
        return main to ShadowDialog.getLatestDialog() as SalesDialog
    }

    @Test
    fun upgradeDialogShowsHintsAndLimitsAndOpensTheCoupon() {
        val (_, sales) = openSales()
        assertTrue(sales.isShowing)
        assertTrue(sales.findViewById<ViewPager>(R.id.salesInfoViewPager).adapter!!.count > 1)
        // newUser's limits, read back as plain numbers.
        assertEquals("10", sales.findViewById<TextView>(R.id.tvActualTreasures).text.toString())
        assertEquals("5", sales.findViewById<TextView>(R.id.tvActualRoutes).text.toString())
        assertEquals("1", sales.findViewById<TextView>(R.id.tvActualRadius).text.toString())

        sales.findViewById<View>(R.id.openCouponButton).performClick()
        // The coupon button closes this dialog before the coupon dialog opens.
        assertFalse(sales.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() is CouponDialog)
    }

    @Test
    fun withNoStoreTheSalesDialogAnswersUnpaid() {
        val (main, sales) = openSales()
        assertNull(sales.findViewById<RecyclerView>(R.id.plansRecycler).adapter)
        val buy = sales.findViewById<View>(R.id.buttonNext)
        assertFalse(buy.isEnabled)
        // Clicked though disabled: nothing starts, the dialog stays open and the stored route
        // limit remains 5.
        buy.performClick()
        idleFor(500)
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(sales.isShowing)
        assertEquals(5, db.userDao().getUser(com.obnefen.treasuretracker.util.UserUtils.getUserId(app)).maxRoutes)
    }
}
