/*
 * Lists game servers, each row showing the name, the player count, an optional bonus multiplier
 * and a play button. Pressing play runs the nickname and file checks before listener.onServerClick
 * starts a launch. The host sets nickName and isIniFileExists. holders collects the bound rows so
 * that one press can disable the other play buttons. setData resets each row to its idle state, so
 * changedData's full rebind clears a launch in progress.
 */
package ru.eldario.onlinerussia.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.models.Server

class ServerAdapter(val dataSet: List<Server>, val listener: IServerAdapter): RecyclerView.Adapter<ServerAdapter.ViewHolder>() {

    interface IServerAdapter{
        fun onServerClick(data: Server)
        fun showSettingsFragment()
    }

    /**
     * Read when the button is clicked rather than at bind, so a new value takes effect without a
     * rebind; the same holds for isIniFileExists.
     */
    var nickName: String = ""
    var isIniFileExists = true
    /**
     * Grows in onBindViewHolder, which adds each ViewHolder only once.
     */
    var holders: ArrayList<ViewHolder> = ArrayList()

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view){
        fun setData(server: Server){
            // Resetting the label, spinner and enabled state on every bind undoes the blank label,
            // visible spinner and disabled buttons left by an earlier launch.
            view.findViewById<Button>(R.id.btnPlay).text = "Играть"
            view.findViewById<ProgressBar>(R.id.pbPlay).visibility = View.GONE
            view.findViewById<TextView>(R.id.tvServerName).text = server.name
            view.findViewById<TextView>(R.id.tvOnline).text = "Игроков: ${server.players}/${server.max_players}"
            // A bonus of 0 hides the badge; a bonus of 2 shows "X2".
            if (server.bonus == 0) {
                view.findViewById<TextView>(R.id.tvX2).visibility = View.GONE
            }else{
                view.findViewById<TextView>(R.id.tvX2).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tvX2).text = "X${server.bonus}"
            }
            view.findViewById<Button>(R.id.btnPlay).isEnabled = true
            view.findViewById<Button>(R.id.btnPlay).setOnClickListener{
                Log.i("mainLogs", "HA: btnPlay.setOnClickListener : nickName=$nickName, isIniFileExists=$isIniFileExists")
                // With the file present, "Ivan_Petrov" launches, "Ivan" gets the
                // missing-underscore dialog and an empty name gets the format dialog.
                if (isIniFileExists && nickName.isNotEmpty()) {
                    if (nickName.contains("_")) {
                        view.findViewById<Button>(R.id.btnPlay).text = ""
                        view.findViewById<ProgressBar>(R.id.pbPlay).visibility = View.VISIBLE
                        listener.onServerClick(server)
                        // Disable the play buttons of all other servers while this one launches
                        holders.filter { it.absoluteAdapterPosition != this.absoluteAdapterPosition}
                            .forEach {
                                it.view.findViewById<Button>(R.id.btnPlay).isEnabled = false
                            }
                    } else {
                        // The dialog can't be cancelled, so the only way out is the positive
                        // button, which opens settings.
                        MaterialDialog.Builder(view.context)
                            .content("Некорректно набран ник-нейм\nНик-нейм должен содержать символ _ \n\nПожалуйста, укажите корректный ник-нейм во вкладке «Настройки».")
                            .cancelable(false)
                            .positiveText("Перейти")
                            .onPositive { dialog, which -> listener.showSettingsFragment() }
                            .show()
                    }
                }else{
                    // Without the file, the launch goes ahead whatever the nickname, with no
                    // spinner and no disabling of the other rows.
                    if (!isIniFileExists) {
                        listener.onServerClick(server)
                    }else {
                        MaterialDialog.Builder(view.context)
                            .content("Некорректно набран ник-нейм\nНик-нейм должен быть в формате Имя_Фамилия\nНапример, Ivan_Petrov или Vlad_Golos\n\nПожалуйста, укажите корректный ник-нейм во вкладке «Настройки».")
                            .cancelable(false)
                            .positiveText("Перейти")
                            .onPositive { dialog, which -> listener.showSettingsFragment() }
                            .show()
                    }
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (!holders.contains(holder)) holders.add(holder)
        holder.setData(dataSet[position])
    }

    fun changedData(){
        notifyDataSetChanged()
    }

}
