/*
 * Supplies a three-page ViewPager of product hints. Each page is inflated from the same indicator
 * layout, then given its own title string and icon by position. instantiateItem adds the inflated
 * view to the container and returns that view as the page key. isViewFromObject matches pages
 * against that key, and destroyItem removes the view.
 */
package com.obnefen.treasuretracker.ui.sales

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.obnefen.treasuretracker.R

class ProductHintsPagerAdapter(var context: Context) : PagerAdapter() {
    /**
     * The page count comes from the layouts array. A position with no branch in instantiateItem
     * keeps whatever title and image the layout itself defines.
     */
    override fun getCount(): Int = layouts.count()
    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    val layouts = intArrayOf(
        R.layout.layout_products_hints_indicator,
        R.layout.layout_products_hints_indicator,
        R.layout.layout_products_hints_indicator
    )

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val view = inflater.inflate(layouts[position], container, false) as ViewGroup

        container.addView(view)

        val title: TextView = view.findViewById(R.id.title)
        val image: ImageView = view.findViewById(R.id.image)

        when(position) {
            0 -> {
                title.text = context.getString(R.string.hint_treasures)
                image.setImageResource(R.drawable.ic_sale_treasure)
            }
            1 -> {
                title.text = context.getString(R.string.hint_routes)
                image.setImageResource(R.drawable.ic_sale_route)
            }
            2 -> {
                title.text = context.getString(R.string.hint_radius)
                image.setImageResource(R.drawable.ic_radius)
            }
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
