/*
 * Runs a settings screen with three parts: a choice among six map styles, a slider for the
 * tracking interval, and a summary of the user's plan usage. onViewCreated attaches every click
 * and slider listener and builds the interval thresholds in stepsList. It then restores the saved
 * interval and map style from LocalData, so the widgets show the saved state before the user
 * touches them. A map choice is saved at once and announced on the default EventBus as
 * UpdateMapStyleEvent. The interval labels refresh on every slider change, but the interval is
 * saved only when a drag ends. updatePlanViews reads the current user and their treasure and route
 * counts through userDao and shows them as counts, percentages and gauges.
 */
package com.obnefen.treasuretracker.ui.map

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelvidor.app.data.LocalData
import com.pelvidor.app.network.aws.Utils
import com.pelvidor.app.util.Dialog
import com.obnefen.treasuretracker.R
import com.obnefen.treasuretracker.data.DataBase
import com.obnefen.treasuretracker.data.events.UpdateMapStyleEvent
import com.obnefen.treasuretracker.ui.BaseActivity
import com.obnefen.treasuretracker.ui.BaseFragment
import com.obnefen.treasuretracker.ui.sales.SalesDialog
import com.obnefen.treasuretracker.util.UserUtils
import com.obnefen.treasuretracker.util.seekbar.GaugeSeekBar

import org.greenrobot.eventbus.EventBus

class SettingsFragment : BaseFragment() {
    override var TAG: String = "SettingsFragment"
    /**
     * secondsMin and secondsMax set the range over which the thresholds in stepsList are spread;
     * neither value is applied to the slider itself.
     */
    val secondsMin = 5
    val secondsMax = 60
    /**
     * onViewCreated fills this with steps evenly spaced thresholds, and onChangeFreq reads indices
     * 0 to 4, so steps must stay at least 5 or those reads throw IndexOutOfBoundsException. The
     * list lives on the fragment, not the view, so each new view creation appends another five
     * equal values and leaves the first five unchanged.
     */
    val stepsList = mutableListOf<Int>()
    val steps: Int = 5

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each map tile passes its zero-based index, which is the same value LocalData.setMapType
        // stores and getMapType returns.
        requireView().findViewById<RelativeLayout>(R.id.map1).setOnClickListener { selectMap(0) }
        requireView().findViewById<RelativeLayout>(R.id.map2).setOnClickListener { selectMap(1) }
        requireView().findViewById<RelativeLayout>(R.id.map3).setOnClickListener { selectMap(2) }
        requireView().findViewById<RelativeLayout>(R.id.map4).setOnClickListener { selectMap(3) }
        requireView().findViewById<RelativeLayout>(R.id.map5).setOnClickListener { selectMap(4) }
        requireView().findViewById<RelativeLayout>(R.id.map6).setOnClickListener { selectMap(5) }

        // For i = 1 this gives 5 + 55 × (1/5) = 16; i = 2 gives 27, then 38 and 49, and i = 5
        // gives 60, so the last threshold equals secondsMax. The float division matters: integer
        // i/steps would be 0 for every i below 5.
        for (i in 1..steps) stepsList.add((secondsMin + (secondsMax - secondsMin) * (i.toFloat()/steps)).toInt())

        requireView().findViewById<SeekBar>(R.id.sbFreq).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                // This also fires for setProgress calls made in code, not only for drags, so the
                // labels follow every progress change; fromUser is not checked.
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    onChangeFreq(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    //NOT USED
                }

                // Saving only when the drag ends writes the value once per gesture instead of at
                // every step in between.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    LocalData.setTrackingFrequency(requireActivity(),seekBar.progress);
                }
            }
        )
        // The listener is attached before the saved value is restored, so setProgress may already
        // refresh the labels. The explicit onChangeFreq on the next line covers the case where the
        // saved value equals the current progress and no change callback fires. It reads progress
        // back from the slider, so it uses whatever value the slider actually kept.
        requireView().findViewById<SeekBar>(R.id.sbFreq).setProgress(LocalData.getTrackingFrequency(requireActivity()))
        onChangeFreq(requireView().findViewById<SeekBar>(R.id.sbFreq).progress)
        // Restoring the saved style goes through selectMap, so opening the screen also logs a
        // map_selection event, writes the same value back and posts UpdateMapStyleEvent.
        selectMap(LocalData.getMapType(requireActivity()))

        try {
            // Reads the version name of the app's own package and puts it on its own line above
            // the privacy policy text.
            val pInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
            requireView().findViewById<TextView>(R.id.tacText).text = pInfo.versionName + "\n" + getString(R.string.privacy_policy)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, only the policy text is shown.
            e.printStackTrace()
            requireView().findViewById<TextView>(R.id.tacText).text = getString(R.string.privacy_policy)
        }

        requireView().findViewById<TextView>(R.id.tacText).setOnClickListener {
            Utils.openTAC(requireActivity())
        }

        requireView().findViewById<Button>(R.id.bUpgrade).setOnClickListener {
            // The sales dialog opens only when the host is a BaseActivity; under any other host
            // the tap does nothing.
            if(requireActivity() is BaseActivity){
                SalesDialog.showDialog(requireActivity() as BaseActivity)
            }


        }
        // Runs last, so the plan figures are filled in only after the listeners and the restored
        // settings are in place.
        updatePlanViews()

    }

    /**
     * The isAdded check makes a call while the fragment is detached return early, instead of
     * failing in requireView or requireActivity.
     */
    fun updatePlanViews(){
        if (!isAdded) {
            return
        }
        // Each info icon opens a dialog whose text is that plan's own string followed by the
        // shared plan_info string.
        requireView().findViewById<ImageView>(R.id.infoTreasures).setOnClickListener {
            Dialog.init(requireActivity())
                .description(getString(R.string.treasure_plan_info)+getString(R.string.plan_info))
                .build()
        }
        requireView().findViewById<ImageView>(R.id.infoRoutes).setOnClickListener {
            Dialog.init(requireActivity())
                .description(getString(R.string.route_plan_info)+getString(R.string.plan_info))
                .build()
        }
        requireView().findViewById<ImageView>(R.id.infoRadius).setOnClickListener {
            Dialog.init(requireActivity())
                .description(getString(R.string.radius_plan_info)+getString(R.string.plan_info))
                .build()
        }


        // The !! throws NullPointerException if getInstance returns null. The user is looked up by
        // the id that UserUtils returns.
        val userDao = DataBase.getInstance(requireActivity())!!.userDao()
        val user = userDao.getUser(UserUtils.getUserId(requireActivity()))

        // The branch is gated on getUser(), while the counts and limits below come from the user
        // loaded just above.
        if(getUser()!=null){
            val numTreasures = userDao.getNumberTreasures(user.id)

            val numRoutes = userDao.getNumberRoutes(user.id)

            val maxTreasures = user.maxTreasures
            val maxRoutes = user.maxRoutes
            val maxRadius = user.maxRadius

            // For example, 3 treasures with maxTreasures 10 give 0.3; the gauge takes this as a
            // fraction and the label shows it as 30%. The trailing * 1f has no effect. A null
            // limit throws at !!. A limit of 0 gives Infinity for a positive count, which toInt
            // turns into Int.MAX_VALUE, and NaN for a zero count, which toInt turns into 0.
            val perTreasure =  ((numTreasures * 1f) / maxTreasures!! * 1f)
            val perRoutes =  ((numRoutes * 1f) / maxRoutes!! * 1f)


            requireView().findViewById<TextView>(R.id.tvTreasuresCount).text = "$numTreasures/$maxTreasures"
            requireView().findViewById<TextView>(R.id.tvRoutesCount).text = "$numRoutes/$maxRoutes"
            // Radius shows only the plan limit with its unit; it has no usage count, percentage or
            // gauge.
            requireView().findViewById<TextView>(R.id.tvRadiusCount).text = "$maxRadius Km"


            requireView().findViewById<GaugeSeekBar>(R.id.gsbTreasures).setProgress(perTreasure)
            requireView().findViewById<GaugeSeekBar>(R.id.gsbRoutes).setProgress(perRoutes)

            // toInt truncates rather than rounds, so a fraction of 0.999 shows as 99%.
            requireView().findViewById<TextView>(R.id.tvTreasuresPerc).text = "${(perTreasure*100).toInt()}%"
            requireView().findViewById<TextView>(R.id.tvRoutesPerc).text = "${(perRoutes*100).toInt()}%"



        }
    }

    /**
     * Indices 0 to 5 each check exactly one of the six boxes and clear the other five. Any other
     * value leaves the boxes as they are but is still logged, stored and posted below.
     */
    private fun selectMap(selection: Int){
        when(selection){
            0->{
                requireView().findViewById<CheckBox>(R.id.checkBox1).isChecked = true
                requireView().findViewById<CheckBox>(R.id.checkBox2).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox3).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox4).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox5).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox6).isChecked = false
            }
            1->{
                requireView().findViewById<CheckBox>(R.id.checkBox1).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox2).isChecked = true
                requireView().findViewById<CheckBox>(R.id.checkBox3).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox4).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox5).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox6).isChecked = false
            }
            2->{
                requireView().findViewById<CheckBox>(R.id.checkBox1).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox2).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox3).isChecked = true
                requireView().findViewById<CheckBox>(R.id.checkBox4).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox5).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox6).isChecked = false
            }
            3->{
                requireView().findViewById<CheckBox>(R.id.checkBox1).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox2).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox3).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox4).isChecked = true
                requireView().findViewById<CheckBox>(R.id.checkBox5).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox6).isChecked = false
            }
            4->{
                requireView().findViewById<CheckBox>(R.id.checkBox1).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox2).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox3).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox4).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox5).isChecked = true
                requireView().findViewById<CheckBox>(R.id.checkBox6).isChecked = false
            }
            5->{
                requireView().findViewById<CheckBox>(R.id.checkBox1).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox2).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox3).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox4).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox5).isChecked = false
                requireView().findViewById<CheckBox>(R.id.checkBox6).isChecked = true
            }
        }

        // The analytics event is sent only when the host is a BaseActivity; it carries the chosen
        // index in its text.
        if (requireActivity() is BaseActivity) (requireActivity() as BaseActivity).firebase_log("event_connectivity","map_selection $selection")
        LocalData.setMapType(requireActivity(),selection)
        // The new type is saved before the event is posted, so a subscriber that reads LocalData
        // while handling the event sees the new value.
        EventBus.getDefault().post(UpdateMapStyleEvent())

    }

    /**
     * Shows the interval in seconds and picks battery and satellite status texts, icons and
     * colours by band. With thresholds 16, 27, 38, 49, 60 the bands are below 16, 16 to 26, 27 to
     * 37, 38 to 48 and 49 to 60.
     */
    private fun onChangeFreq(seconds: Int) {
        // The label shows the raw slider progress as the number of seconds.
        requireView().findViewById<TextView>(R.id.tvSeconds).text = "$seconds ${getString(R.string.seconds)}"
        if(seconds < stepsList[0]){
            // Band 1, below 16 seconds, is the shortest interval: the battery shows its lowest
            // icon in red and the satellite its strongest icon in green. The later bands move the
            // two indicators step by step in opposite directions.
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).text = getString(R.string.battery_status_1)
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.red)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_batt_00)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.red
                )
            )
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).text = getString(R.string.satellite_status_5)
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.green)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_wifi_100)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.green
                )
            )

        }else if(seconds < stepsList[1]){
            // Band 2, 16 to 26 seconds: the battery is still red but one icon level higher, and
            // the satellite is still green but one level lower.
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).text = getString(R.string.battery_status_2)
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.red)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_batt_20)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.red
                )
            )
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).text = getString(R.string.satellite_status_4)
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.green)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_wifi_80)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.green
                )
            )

        }else if(seconds < stepsList[2]){
            // Band 3, 27 to 37 seconds, is the middle band: both indicators use white text and
            // white tint with mid-level icons.
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).text = getString(R.string.battery_status_3)
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.white)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_batt_40)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.white
                )
            )
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).text = getString(R.string.satellite_status_3)
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.white)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_wifi_60)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.white
                )
            )

        }else if(seconds < stepsList[3]){
            // Band 4, 38 to 48 seconds: the colours swap, with battery text and icon turning green
            // and the satellite turning red.
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).text = getString(R.string.battery_status_4)
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.green)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_batt_80)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.green
                )
            )
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).text = getString(R.string.satellite_status_2)
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.red)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_wifi_40)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.red
                )
            )

        }else if(seconds <= stepsList[4]){
            // Band 5 uses <= so 60 seconds itself falls here. Any value above 60 matches no
            // branch, and the earlier texts and icons stay as they were.
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).text = getString(R.string.battery_status_5)
            requireView().findViewById<TextView>(R.id.tvBatteryStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.green)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_batt_100)
            )
            requireView().findViewById<ImageView>(R.id.ivBatteryStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.green
                )
            )
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).text = getString(R.string.satellite_status_1)
            requireView().findViewById<TextView>(R.id.tvSatelliteStatus).setTextColor(
                ContextCompat.getColor(requireActivity(), R.color.red)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_wifi_20)
            )
            requireView().findViewById<ImageView>(R.id.ivSatelliteStatus).setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.red
                )
            )
        }
    }
}
