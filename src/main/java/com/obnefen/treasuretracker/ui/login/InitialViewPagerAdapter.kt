/*
 * Supplies the pages of a ViewPager welcome sequence, one page per entry in layouts.
 * instantiateItem inflates the page's layout, adds it to the container, and fills its title and
 * image according to the position. The page view itself is returned as the page key, which
 * isViewFromObject matches by identity and destroyItem removes again.
 */
package com.obnefen.treasuretracker.ui.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.obnefen.treasuretracker.R

class InitialViewPagerAdapter(var context: Context) : PagerAdapter() {

    /**
     * The array size sets the page count; only the first page uses the init layout and the other
     * four share one layout. A new entry also needs a branch in instantiateItem, or its page keeps
     * the layout's default title and image.
     */
    val layouts = intArrayOf(R.layout.layout_welcome_hints_indicator_init,
            R.layout.layout_welcome_hints_indicator,
            R.layout.layout_welcome_hints_indicator,
            R.layout.layout_welcome_hints_indicator,
            R.layout.layout_welcome_hints_indicator)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val layout = inflater.inflate(layouts[position], container, false) as ViewGroup
        // The adapter must add the page to the container itself; the returned view then serves as
        // that page's key.
        container.addView(layout)

        val title = layout.findViewById<TextView>(R.id.title)
        val image = layout.findViewById<ImageView>(R.id.image)

        // Each position picks one title string and one drawable; a position with no branch is left
        // unchanged.
        when (position) {
            0 -> {
                title.text = context.getString(R.string.landing_title_1)
                image.setImageResource(R.drawable.ic_main_shadow)
            }
            1 -> {
                title.text = context.getString(R.string.landing_title_3)
                image.setImageResource(R.drawable.ic_icon_detectorist)
            }
            2 -> {
                title.text = context.getString(R.string.landing_title_2)
                image.setImageResource(R.drawable.ic_landing_1)
            }
            3 -> {
                title.text = context.getString(R.string.landing_title_4)
                image.setImageResource(R.drawable.ic_landing_3)
            }
            4 -> {
                title.text = context.getString(R.string.landing_title_5)
                image.setImageResource(R.drawable.ic_landing_4)
            }
        }

        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // The cast holds because the key returned by instantiateItem is the page view.
        container.removeView(view as View)
    }

    override fun getCount(): Int {
        return layouts.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
