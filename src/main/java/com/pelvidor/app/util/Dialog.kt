/*
 * Builds and shows a custom alert dialog through a fluent API. `init` creates an instance with a
 * context, and the chained setters store the title, message, button texts, listeners, input
 * settings and route in fields. `build()` then inflates `R.layout.dialog` and hides or fills each
 * part from those fields. It wires the buttons, an optional validated text input and a close icon,
 * and for a route with several points it adds a non-interactive map showing the path and the
 * treasures found during it. Call `init` first: the Int overloads and `build` resolve strings
 * through `context`, and `build` dereferences it with `!!`.
 */
package com.pelvidor.app.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.textfield.TextInputLayout
import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.aws.Utils
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.TreasureRepository
import com.obnefen.treasuretracker.data.models.NewRoute
import com.obnefen.treasuretracker.ui.map.BitmapUtils

class Dialog {
    /**
     * Set by `init`. While it is null, the Int setters silently do nothing, and `build` throws a
     * NullPointerException at the inflater lookup.
     */
    var context: Context? = null
    private var title: String? = null
    private var message: String? = null
    private var route: NewRoute? = null
    /**
     * Holds the dialog made by the most recent `build`. The button, close and map handlers read it
     * to dismiss, and `build` checks it to avoid stacking a second dialog while one is showing.
     */
    private var dialog: android.app.Dialog? = null
    private var positiveButtonText: String? = null
    private var negativeButtonText: String? = null
    private var positiveOnClickListener: View.OnClickListener? = null
    private var negativeOnClickListener: View.OnClickListener? = null
    private var showClose = false
    /**
     * Controls both back/outside cancelling through `builder.setCancelable` and whether the
     * positive button dismisses the dialog on its own.
     */
    private var isCancelable = true
    /**
     * A non-null value switches `build` into input mode.
     */
    private var inputTextListener: OnNameSubmit? = null
    private var inputTextDefaultString: String? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null

    fun title(title: String): Dialog {
        this.title = title
        return this
    }

    /**
     * Treats -1 as "no resource". Any other id is resolved immediately, so the string comes from
     * whatever context is set at call time.
     */
    fun title(resId: Int): Dialog {
        if (context != null && resId != -1)
            this.title = context!!.getString(resId)
        return this
    }

    fun description(message: String): Dialog {
        this.message = message
        return this
    }

    fun setRoute(route: NewRoute): Dialog {
        this.route = route
        return this
    }

    fun showClose(): Dialog {
        this.showClose = true
        return this
    }

    fun description(message: Int): Dialog {
        if (context != null && message != -1)
            this.message = context!!.getString(message)
        return this
    }

    fun positiveButtonText(positiveText: String): Dialog {
        positiveButtonText = positiveText
        return this
    }

    fun negativeButtonText(negativeText: String): Dialog {
        negativeButtonText = negativeText
        return this
    }

    fun positiveButtonText(positiveText: Int): Dialog {
        if (context != null && positiveText != -1)
            positiveButtonText = context!!.getString(positiveText)
        return this
    }

    fun negativeButtonText(negativeText: Int): Dialog {
        if (context != null && negativeText != -1)
            negativeButtonText = context!!.getString(negativeText)
        return this
    }

    fun positiveButtonClick(listener: View.OnClickListener): Dialog {
        positiveOnClickListener = listener
        return this
    }

    fun negativeButtonClick(listener: View.OnClickListener): Dialog {
        negativeOnClickListener = listener
        return this
    }

    fun cancelable(isCancelable: Boolean): Dialog {
        this.isCancelable = isCancelable
        return this
    }

    fun onDismissListener(dismissListener: DialogInterface.OnDismissListener): Dialog {
        this.dismissListener = dismissListener
        return this
    }

    /**
     * The listener receives the field text when the positive button is pressed. In input mode it
     * replaces the positive click handling, so `positiveButtonClick` and `isCancelable` no longer
     * affect that button.
     */
    fun setInput(strDefault: String, nameListener: OnNameSubmit): Dialog {
        inputTextDefaultString = strDefault
        inputTextListener = nameListener
        return this
    }


    fun build() {
        // While the previous dialog is still on screen the call does nothing. Otherwise a
        // completely new view and dialog are built from the current field values.
        if (dialog == null || !dialog!!.isShowing) {
            val builder = AlertDialog.Builder(context)
            val inflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.dialog, null)
            builder.setView(dialogView)

            // `TextUtils.isEmpty` is true for both null and "", so either value hides the title
            // row.
            if (TextUtils.isEmpty(title)) {
                dialogView.findViewById<TextView>(R.id.tv_dialog_title).visibility =
                    View.GONE
            } else {
                dialogView.findViewById<TextView>(R.id.tv_dialog_title).visibility =
                    View.VISIBLE
                dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = title
            }

            if (!TextUtils.isEmpty(message)) {
                dialogView.findViewById<TextView>(R.id.tv_dialog_message).visibility =
                    View.VISIBLE
                dialogView.findViewById<TextView>(R.id.tv_dialog_message).text = message
                // `justificationMode` exists only from API 26 (O), so older devices keep the
                // default alignment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    dialogView.findViewById<TextView>(R.id.tv_dialog_message).justificationMode =
                        JUSTIFICATION_MODE_INTER_WORD
            } else {
                dialogView.findViewById<TextView>(R.id.tv_dialog_message).visibility =
                    View.GONE
            }

            // This guarantees at least one visible button: with no texts set, the negative button
            // shows the accept string. It writes the field, so later builds on this instance keep
            // that text.
            if (TextUtils.isEmpty(positiveButtonText) && TextUtils.isEmpty(negativeButtonText))
                negativeButtonText = context!!.resources.getString(R.string.accept)

            if (!TextUtils.isEmpty(positiveButtonText)) {
                (dialogView.findViewById<AppCompatButton>(R.id.b_dialog_positive)).text =
                    positiveButtonText
                (dialogView.findViewById<AppCompatButton>(R.id.b_dialog_positive))
                    .setOnClickListener(object : View.OnClickListener {
                        // A non-cancelable dialog stays open after a positive click unless the
                        // caller's listener dismisses it. The listener runs after any dismissal.
                        override fun onClick(v: View) {
                            if (isCancelable)
                                dialog!!.dismiss()
                            if (positiveOnClickListener != null)
                                positiveOnClickListener!!.onClick(v)
                        }
                    })
            } else
                dialogView.findViewById<AppCompatButton>(R.id.b_dialog_positive).visibility =
                    View.GONE

            if (!TextUtils.isEmpty(negativeButtonText)) {
                (dialogView.findViewById<AppCompatButton>(R.id.b_dialog_negative))
                    .setText(negativeButtonText)
                (dialogView.findViewById<AppCompatButton>(R.id.b_dialog_negative))
                    .setOnClickListener(object : View.OnClickListener {
                        // The negative button always dismisses, regardless of `isCancelable`,
                        // before calling the listener.
                        override fun onClick(v: View) {
                            dialog!!.dismiss()
                            if (negativeOnClickListener != null)
                                negativeOnClickListener!!.onClick(v)
                        }
                    })
            } else
                dialogView.findViewById<AppCompatButton>(R.id.b_dialog_negative).visibility =
                    View.GONE

            if (inputTextListener != null) {
                dialogView.findViewById<TextInputLayout>(R.id.ti_input).visibility = View.VISIBLE
                // The default text is set before the watcher is attached, so it is not validated.
                // The positive button starts enabled even if the default is empty.
                dialogView.findViewById<EditText>(R.id.et_input).setText(inputTextDefaultString)

                dialogView.findViewById<EditText>(R.id.et_input).addTextChangedListener(
                    object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        // Each change first clears the error and re-enables the positive button,
                        // then applies the rule again. Text that becomes empty, for example after
                        // deleting the last character, shows the mandatory error and disables the
                        // button.
                        override fun onTextChanged(
                            s: CharSequence,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            dialogView.findViewById<TextInputLayout>(R.id.ti_input).error = null
                            dialogView.findViewById<AppCompatButton>(R.id.b_dialog_positive).isEnabled =
                                true
                            if (s.isEmpty()) {
                                dialogView.findViewById<TextInputLayout>(R.id.ti_input).error =
                                    context!!.getString(R.string.mandatory)
                                dialogView.findViewById<AppCompatButton>(R.id.b_dialog_positive).isEnabled =
                                    false
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {

                        }
                    }
                )

                // This overrides the listener set on the positive button above. Submission always
                // dismisses and then passes the current field text, which may be whitespace, since
                // only emptiness is checked.
                dialogView.findViewById<AppCompatButton>(R.id.b_dialog_positive).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog!!.dismiss()
                            inputTextListener!!.nameSubmit(
                                dialogView.findViewById<EditText>(R.id.et_input).text.toString()
                            )
                        }
                    }
                )

            }
            builder.setCancelable(isCancelable)
            // The dialog must exist before the close icon and map code below run, because their
            // handlers and `onSaveInstanceState` use it.
            dialog = builder.create()

            if (showClose) {
                dialogView.findViewById<ImageView>(R.id.closeIcon).visibility = View.VISIBLE
                // The close icon dismisses even when the dialog is not cancelable.
                dialogView.findViewById<ImageView>(R.id.closeIcon).setOnClickListener {
                    dialog!!.dismiss()
                }

            }
            // A route needs at least two locations to draw a line, so shorter or missing routes
            // leave the map hidden.
            if (route != null && route!!.location_list.size > 1) {
                dialogView.findViewById<MapView>(R.id.mapView).visibility = View.VISIBLE
                // A MapView outside a fragment needs its lifecycle forwarded by hand. It is
                // created with the dialog's saved state bundle and resumed straight away, since
                // the dialog is about to show.
                dialogView.findViewById<MapView>(R.id.mapView).onCreate(dialog!!.onSaveInstanceState())
                dialogView.findViewById<MapView>(R.id.mapView).onResume()
                // Paused and destroyed when the dismissed dialog takes the view off the screen.
                dialogView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    override fun onViewDetachedFromWindow(v: View) {
                        dialogView.findViewById<MapView>(R.id.mapView).onPause()
                        dialogView.findViewById<MapView>(R.id.mapView).onDestroy()
                    }
                })

                // Every route point goes both into the bounds used to frame the camera and into
                // the polyline, so the fitted view contains the whole path.
                val boundsBuilder = LatLngBounds.Builder()

                val polylineOptions = PolylineOptions()
                    .width(15F)
                    .color(ContextCompat.getColor(context!!, R.color.black_seventy_transp))

                route!!.location_list.forEach {
                    boundsBuilder.include(it)
                    polylineOptions.add(it)
                }

                val bounds = boundsBuilder.build()
                // The 150 is padding in pixels around the bounds. The same bounds and padding are
                // reused when a tap resets the view.
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, 150)

                // The callback runs later, on the main thread, once the map is ready. It checks
                // `context` again because this callback dereferences it with `!!`.
                dialogView.findViewById<MapView>(R.id.mapView).getMapAsync { googleMap: GoogleMap? ->
                    if (context != null && googleMap != null) {
                        Utils.setMapStyle(context!!, googleMap, LocalData.getMapType(context!!))
                        googleMap.moveCamera(cu)
                        googleMap.addPolyline(polylineOptions)
                        // Gestures are disabled, so taps handled below are the only way to change
                        // the view.
                        googleMap.uiSettings.setAllGesturesEnabled(false)
                        // Each tap zooms out further; after three steps it returns to the full route
                        googleMap.setOnMapClickListener {
                            // Worked example: starting at zoom 14, tap one sets `zoom` to 1 and
                            // animates to 12, tap two to 8 (12 − 4), and tap three to 2 (8 − 6).
                            // The fourth tap sees `zoom` as 3, resets it to 0 and fits the bounds
                            // again. Each step subtracts from the camera's zoom at the time of the
                            // tap, so the steps accumulate.
                            if (zoom > 2) {
                                zoom = 0
                                googleMap.animateCamera(
                                    CameraUpdateFactory.newLatLngBounds(
                                        bounds,
                                        150
                                    )
                                )
                            } else {
                                zoom += 1
                                googleMap.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                        bounds.center,
                                        googleMap.cameraPosition.zoom - zoom * 2
                                    )
                                )
                            }
                        }
                        // Finds the treasures recorded between the route's start and end times.
                        // The query runs inside the map callback, after the camera and polyline
                        // are set.
                        val treasures =
                            TreasureRepository.getInstance(context!!).getTreasuresBetween(
                                route!!.start_time,
                                route!!.end_time
                            )
                        for (treasure in treasures) {
                            // Each marker's icon is chosen by the treasure's rating, and the
                            // 0.5/0.5 anchor centres the icon on the coordinate.
                            googleMap.addMarker(
                                MarkerOptions()
                                    .position(LatLng(treasure.latitude, treasure.longitude))
                                    .icon(
                                        BitmapUtils.getMarker(
                                            context!!,
                                            treasure.rating,
                                            true,
                                            true
                                        )
                                    )
                                    .anchor(0.5f, 0.5f)
                            )
                        }
                    }
                }

            }

            // The dialog is only shown for a live Activity context. With any other context, or a
            // finishing Activity, it is created but never appears.
            if (context != null && context is Activity &&
                !(context as Activity).isFinishing
            ) {
                // The transparent window background lets the inflated layout's own shape and
                // background show instead of the default dialog frame.
                dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog!!.show()
            }
            if (dismissListener != null) {
                // Registered after `show`, which still precedes any dismissal. The caller's
                // listener receives null rather than the DialogInterface.
                dialog!!.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(di: DialogInterface?) {
                        dismissListener!!.onDismiss(null)
                    }
                })
            }
        }
    }

    /**
     * Holds the zoom-out step count for the tap handler. It belongs to the instance and is never
     * reset by `build`, so a rebuilt dialog continues from the previous count.
     */
    var zoom = 0

    /**
     * Callback used by input mode to hand back the text entered when the positive button is
     * pressed.
     */
    interface OnNameSubmit {
        fun nameSubmit(name: String)
    }

    companion object {
        /**
         * Only the `init` overloads write this. Each call replaces the previous instance, and
         * nothing here reads it back.
         */
        private var instance: Dialog? = null
        fun init(ctx: Context): Dialog {
            instance = Dialog()
            instance!!.context = ctx
            return instance!!
        }

        /**
         * Does the same as the Context overload. Kotlin picks this one when the argument's static
         * type is a FragmentActivity.
         */
        fun init(ctx: FragmentActivity): Dialog {
            instance = Dialog()
            instance!!.context = ctx
            return instance!!
        }
    }
}
