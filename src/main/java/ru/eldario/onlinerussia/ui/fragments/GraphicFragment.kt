/*
 * Shows and edits game settings stored in an ini file: a frame-rate limit, a chat page size, a
 * chat timestamp flag, a graphics level and a vegetation switch. Each user change is written at
 * once through HomeActivity.putIni under a section and key, and initIniFile reads the same keys
 * back to position the controls. Slider progress is stored relative to a minimum, so progress 0
 * means fpsMin or chatMin. Slider thumbs are bitmaps drawn from one shared thumbView that shows
 * the current number. initSpinner both labels the two pickers and binds their click handlers, and
 * every picker choice ends by calling it again so the labels match the ini.
 */
package ru.eldario.onlinerussia.ui.fragments

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.SharedPref
import ru.eldario.onlinerussia.ui.HomeActivity
import ru.eldario.onlinerussia.ui.view.SpinnerAlertDialog

class GraphicFragment : BaseFragment() {
    lateinit var sharedPref: SharedPref
    /**
     * One inflated thumb layout serves both sliders; getThumb copies it into a new bitmap each
     * time, so redrawing it later does not alter thumbs already set.
     */
    var thumbView: View? = null
    val fileName = Environment.getExternalStorageDirectory().toString() + ClientFragment.SETTINGS_INI_PATH
    /**
     * Lowest chat page size; the sbChat value is progress plus this, so progress 0 gives 7 and
     * progress 5 gives 12.
     */
    val chatMin = 7
    /**
     * Lowest frame-rate limit; the sbFps value is progress plus this, so progress 0 gives 30 and
     * progress 15 gives 45.
     */
    val fpsMin = 30

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_graphic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // activity!! throws if the fragment is not attached when its view is created.
        sharedPref = SharedPref.getInstance(activity!!)

        thumbView = LayoutInflater.from(activity).inflate(R.layout.layout_seekbar_thumb, null, false)

        // Until initIniFile reads the stored values, both thumbs show the minimums.
        if (thumbView != null) {
            requireView().findViewById<SeekBar>(R.id.sbChat).thumb = getThumb(chatMin, thumbView!!)
            requireView().findViewById<SeekBar>(R.id.sbFps).thumb = getThumb(fpsMin, thumbView!!)
        }

        requireView().findViewById<Button>(R.id.buttonQuestion2).setOnClickListener {
            if (activity != null) {
                (activity as HomeActivity).showHelpFragment()
            }
        }

        requireView().findViewById<Button>(R.id.buttonHands2).setOnClickListener {
            // The support address comes from SharedPref under URL_SUPPORT and opens with an
            // ACTION_VIEW intent.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(SharedPref.getInstance(activity!!).loadString(SharedPref.URL_SUPPORT)))
            activity?.startActivity(browserIntent)
        }

        requireView().findViewById<SeekBar>(R.id.sbFps).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from code in onStart and initIniFile is skipped here, so loading
                // values never writes them back; initIniFile draws those thumbs itself.
                if (fromUser) {
                    val p = progress + fpsMin
                    if (thumbView != null) {
                        requireView().findViewById<SeekBar>(R.id.sbFps).thumb = getThumb(p, thumbView!!)
                    }
                    Log.i("mainLogs", "GF: sbFps: p=$p, fromUser=$fromUser")
                    // Any exception, such as an activity that is not a HomeActivity, is only
                    // logged, and the slider keeps its new position.
                    try {
                        if (activity != null) {
                            Log.i("mainLogs", "GF: sbFps:put(fps_limit) p=$p")
                            (activity as HomeActivity).putIni("game","fps_limit",p)
                        }
                    } catch (e: Exception) {
                        Log.i("mainLogs", "GF: sbFps:ERROR e=$e")
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { }
        })

        requireView().findViewById<SeekBar>(R.id.sbChat).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // For example, progress 3 writes pagesize 10 to the gui section.
                    val p = progress + chatMin
                    if (thumbView != null) {
                        requireView().findViewById<SeekBar>(R.id.sbChat).thumb = getThumb(p, thumbView!!)
                    }
                    Log.i("mainLogs", "GF: sbChat: p=$p, fromUser=$fromUser")
                    try {
                        if (activity != null) {
                            Log.i("mainLogs", "GF: sbChat:put(pagesize) p=$p")
                            (activity as HomeActivity).putIni("gui","pagesize",p)
                        }
                    } catch (e: Exception) {
                        Log.i("mainLogs", "GF: sbChat:ERROR e=$e")
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        // A click writes the checkbox's new state to gui/timestamp; failures are ignored.
        requireView().findViewById<CheckBox>(R.id.cbTimestamp).setOnClickListener {
            try {
                (activity as HomeActivity).putIni("gui","timestamp", requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked)
            }catch (e:Exception){ }
        }
        // Tapping the label flips the checkbox in code, which does not fire the checkbox's click
        // listener, so the same key is written here as well.
        requireView().findViewById<TextView>(R.id.tvTimestamp).setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked = !requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked
            try {
                (activity as HomeActivity).putIni("gui","timestamp", requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked)
            }catch (e:Exception){ }
        }

        initSpinner()

    }

    /**
     * Runs from onViewCreated and after each picker choice; each run sets the click listeners
     * again, replacing the earlier ones.
     */
    internal fun initSpinner(){
        var stateNum = 0
        val stateNumStr = (activity as HomeActivity).getIni("game","increase_graph_lvl")
        // A missing or non-numeric value counts as 0, the off level; numbers outside 0 to 3 match
        // no branch and leave the label as it was.
        if(stateNumStr!=null){
            try {
                stateNum = stateNumStr.toInt()
            }catch (e: Exception) {
                stateNum = 0
            }
        }
        var stateRes = R.string.graphic_off
        when(stateNum){
            0 -> {
                requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_off)
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_normal)
            }
            2 -> {
                requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_high)
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.tvGraphic).setText(R.string.graphic_ultra)
            }
        }
        // The first warning appears only when the shown label equals the graphic_off text, so it
        // depends on the label set just above.
        requireView().findViewById<RelativeLayout>(R.id.rlGraphicSpinner).setOnClickListener {
            if(requireView().findViewById<TextView>(R.id.tvGraphic).text.toString() == getString(R.string.graphic_off)){
                MaterialDialog.Builder(activity!!)
                    .content("Не рекомендуем поднимать графику игры, если у Вас слабое мобильное устройство.")
                    .cancelable(false)
                    .negativeText("Отменить")
                    .positiveText("Повысить")
                    .onPositive { dialog: MaterialDialog, which: DialogAction ->
                        showSpinnerAlertDialog()
                    }
                    .show()
            } else {
                showSpinnerAlertDialog()
            }
        }

        // The ini value means "vegetation disabled"
        var stateVegetation = true

        // A missing value writes "disabled" (true) and shows it.
        val stateStr = (activity as HomeActivity).getIni("game","disable_vegetation")
        // String.toBoolean gives true only for "true" in any letter case; any other text reads as
        // false, so the label shows vegetation as on.
        if(stateStr!=null){
            try {
                stateVegetation = stateStr.toBoolean()
            }catch (e: Exception) {
                vegetationGraphicSelected(true)
            }
        } else {
            // When the key is missing, true is written and the local value stays true, so the
            // label shows off.
            try {
                (activity as HomeActivity).putIni("game","disable_vegetation",true)
            }catch (e:Exception){ }
        }

        // The stored flag is inverted for display: disable_vegetation false shows graphic_on.
        if(!stateVegetation) {
            stateRes = R.string.graphic_on
        } else {
            stateRes = R.string.graphic_off
        }

        requireView().findViewById<TextView>(R.id.tvGraphicVegetation).setText(stateRes)

        requireView().findViewById<RelativeLayout>(R.id.rlGraphicVegetationSpinner).setOnClickListener {
            showVegetationSpinnerAlertDialog()
        }

    }

    /**
     * Each level has its own callback: off and normal write increase_graph_lvl at once, while high
     * and ultra first ask for confirmation and write only on the positive button; the negative
     * button writes nothing.
     */
    internal fun showSpinnerAlertDialog(){
        val spinnerSelectedDialog = SpinnerAlertDialog(context!!).apply {
            graphicOff {
                try {
                    (activity as HomeActivity).putIni("game","increase_graph_lvl",0)
                }catch (e:Exception){ }
                initSpinner()
            }
            graphicNormal {
                try {
                    (activity as HomeActivity).putIni("game","increase_graph_lvl",1)
                }catch (e:Exception){ }
                initSpinner()
            }
            graphicHigh {
                MaterialDialog.Builder(activity!!)
                    .content("Вы действительно хотите поднять графику игры до высоких? \nДанное изменение может снизить быстродействие игры, если у Вас слабое мобильное устройство")
                    .cancelable(false)
                    .negativeText("Отменить")
                    .positiveText("Повысить")
                    .onPositive { dialog: MaterialDialog, which: DialogAction ->
                        highGraphicSelected()
                    }
                    .show()
            }
            graphicUltra {
                MaterialDialog.Builder(activity!!)
                    .content("Вы действительно хотите поднять графику игры до ультра? \nДанное изменение может снизить быстродействие игры, если у Вас слабое мобильное устройство")
                    .cancelable(false)
                    .negativeText("Отменить")
                    .positiveText("Повысить")
                    .onPositive { dialog: MaterialDialog, which: DialogAction ->
                        ultraGraphicSelected()
                    }
                    .show()
            }
        }.create()
        spinnerSelectedDialog.show()
    }

    private fun showVegetationSpinnerAlertDialog(){
        val spinnerVegetationSelectedDialog = SpinnerAlertDialog(context!!).apply {
            showVegetation(true)
            // Turning vegetation on writes disable_vegetation false only after confirmation;
            // turning it off is written directly.
            vegetationOn {
                MaterialDialog.Builder(activity!!)
                    .content("Вы действительно хотите включить растительность в игре? \nДанное изменение может снизить быстродействие игры, если у Вас слабое мобильное устройство")
                    .cancelable(false)
                    .negativeText("Отменить")
                    .positiveText("Включить")
                    .onPositive { dialog: MaterialDialog, which: DialogAction ->
                        vegetationGraphicSelected(false)
                        initSpinner()
                    }
                    .show()
            }
            vegetationOff {
                vegetationGraphicSelected(true)
                initSpinner()
            }
        }.create()
        spinnerVegetationSelectedDialog.show()
    }

    /**
     * Writes level 2 to game/increase_graph_lvl, then refreshes both picker labels.
     */
    internal fun highGraphicSelected(){
        try {
            (activity as HomeActivity).putIni("game","increase_graph_lvl",2)
        }catch (e:Exception){ }
        initSpinner()
    }

    /**
     * turn is the value stored as disable_vegetation, so true hides vegetation and false shows it.
     */
    internal fun vegetationGraphicSelected(turn: Boolean){
        try {
            (activity as HomeActivity).putIni("game","disable_vegetation",turn)
        }catch (e:Exception){ }
        initSpinner()
    }

    /**
     * Writes level 3, the highest value initSpinner labels, then refreshes the labels.
     */
    internal fun ultraGraphicSelected(){
        try {
            (activity as HomeActivity).putIni("game","increase_graph_lvl",3)
        }catch (e:Exception){ }
        initSpinner()
    }

    /**
     * Both sliders go back to progress 0 before the ini is read, so without the write-storage
     * permission they stay at the minimums; onResume runs next and calls initIniFile again.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<SeekBar>(R.id.sbChat).progress = 0
        requireView().findViewById<SeekBar>(R.id.sbFps).progress = 0
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            initIniFile()
        }
        // A fresh thumb layout replaces the one inflated in onViewCreated.
        thumbView = LayoutInflater.from(activity).inflate(R.layout.layout_seekbar_thumb, null, false)
    }

    override fun onResume() {
        super.onResume()
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            initIniFile()
        }
    }

    /**
     * Puts the number into tvProgress, measures the view at its natural size, lays it out at that
     * size and draws it onto an ARGB_8888 bitmap of the same size, wrapped with this fragment's
     * resources. Bitmap.createBitmap throws if the measured width or height is 0.
     */
    fun getThumb(progress: Int, thumbView: View): Drawable {
        thumbView.findViewById<TextView>(R.id.tvProgress).text = "${progress}"
        thumbView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val bitmap = Bitmap.createBitmap(thumbView.measuredWidth, thumbView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        thumbView.layout(0, 0, thumbView.measuredWidth, thumbView.measuredHeight)
        thumbView.draw(canvas)
        return BitmapDrawable(resources, bitmap)
    }

    fun initIniFile() {
        // The work is posted to the main dispatcher, so this method returns before the controls
        // change. HomeActivity.initIniFile runs first, and then the activity and view are checked,
        // since the fragment may have lost them before the coroutine runs.
        GlobalScope.launch (Dispatchers.Main) {
            (activity as HomeActivity?)?.initIniFile()

            if (activity != null && view != null) {
                if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Stored values are applied only when HomeActivity.appInstalledOrNot returns
                    // true; otherwise the controls keep their current state.
                    if (HomeActivity.appInstalledOrNot(activity!!)) {
                        // Defaults used when a key is missing or not numeric: 30 fps, page size 7,
                        // no timestamp.
                        var fps_limit = fpsMin
                        var pagesize = chatMin
                        var timestamp = false
                        if (activity != null) {
                            val fpsLimitStr = (activity as HomeActivity).getIni("game","fps_limit")
                            if(fpsLimitStr!=null){
                                try {
                                    fps_limit = fpsLimitStr.toInt()
                                }catch (e: Exception) { }
                            }

                            val pagesizeStr = (activity as HomeActivity).getIni("gui","pagesize")
                            if(pagesizeStr!=null){
                                try {
                                    pagesize = pagesizeStr.toInt()
                                    // A stored page size of 5, below chatMin, is rewritten as 7 in
                                    // the ini and on screen.
                                    if (pagesize == 5) {
                                        (activity as HomeActivity).putIni("gui","pagesize",7)
                                        pagesize = 7
                                    }
                                }catch (e: Exception) { }
                            }

                            val timestampStr = (activity as HomeActivity).getIni("gui","timestamp")
                            if(timestampStr!=null){
                                try {
                                    timestamp = timestampStr.toBoolean()
                                }catch (e: Exception) { }
                            }
                        }
                        // The stored value is turned back into progress and clamped at 0; a stored
                        // 4 gives progress 0, while the thumb still shows 4 because it is drawn
                        // from pagesize.
                        var pz = pagesize - chatMin
                        if (pz < 0) pz = 0
                        requireView().findViewById<SeekBar>(R.id.sbChat).progress = pz
                        if (thumbView == null) {
                            thumbView = LayoutInflater.from(activity).inflate(R.layout.layout_seekbar_thumb, null, false)
                        }
                        if (thumbView != null) requireView().findViewById<SeekBar>(R.id.sbChat).thumb = getThumb(pagesize, thumbView!!)
                        // For example, a stored limit of 60 gives progress 30, and the thumb shows
                        // 60.
                        var fps = fps_limit - fpsMin
                        if (fps < 0) fps = 0
                        requireView().findViewById<SeekBar>(R.id.sbFps).progress = fps
                        if (thumbView != null) requireView().findViewById<SeekBar>(R.id.sbFps).thumb = getThumb(fps_limit, thumbView!!)
                        requireView().findViewById<CheckBox>(R.id.cbTimestamp).isChecked = timestamp
                    }
                }
            }
        }
    }

    /**
     * The runnable only launches the coroutine from AsyncTask's background executor; the view
     * updates still run on the main dispatcher.
     */
    fun initIniFileAsync() {
        AsyncTask.execute(Runnable {
            initIniFile()
        })
    }

    /**
     * Reloads the controls from the ini; requireView throws here if the fragment has no view.
     */
    fun resetSettings() {
        if (requireView().findViewById<SeekBar>(R.id.sbFps) != null) {
            initIniFile()
        }
    }
    companion object {
        @JvmStatic
        fun newInstance() =
            GraphicFragment().apply {
                // Each new instance carries the creation time in milliseconds under ORDER_ID.
                arguments = Bundle(1).apply {
                    putLong("ORDER_ID", System.currentTimeMillis())
                }
            }
    }
}
