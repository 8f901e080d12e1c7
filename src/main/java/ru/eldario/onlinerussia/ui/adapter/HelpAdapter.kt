/*
 * Shows a list of Help entries, each inflated from item_help with a title, a description and an
 * optional button that opens the entry's buttonUrl through an ACTION_VIEW intent. Items go from
 * dataSet through onBindViewHolder into ViewHolder.setData, and updateData swaps the list and
 * rebinds every row.
 */
package ru.eldario.onlinerussia.ui.adapter

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.eldario.onlinerussia.R
import ru.eldario.onlinerussia.models.Help

class HelpAdapter(var dataSet: List<Help>): RecyclerView.Adapter<HelpAdapter.ViewHolder>() {

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view){
        fun setData(help: Help){
            view.findViewById<TextView>(R.id.tvTitle).text = help.title
            view.findViewById<TextView>(R.id.tvDesc).text = help.desc
            // The button appears only when its label is non-empty; the else branch must hide it
            // again, or a recycled row that last showed a button would keep it.
            if (help.button.isNotEmpty()){
                view.findViewById<TextView>(R.id.tvButton).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tvButton).text = help.button
                // The listener is set again on every bind, so it captures the entry being bound
                // now, and the URL is parsed only when the button is clicked.
                view.findViewById<TextView>(R.id.tvButton).setOnClickListener {
                    val browserIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(help.buttonUrl)
                    }
                    view.context.startActivity(browserIntent)
                }
            }else{
                view.findViewById<TextView>(R.id.tvButton).visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_help, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: HelpAdapter.ViewHolder, position: Int) {
        holder.setData(dataSet[position])
    }

    /**
     * Keeps a reference to the passed list instead of copying it, then notifyDataSetChanged
     * rebinds all rows.
     */
    fun updateData(list: ArrayList<Help>){
        dataSet = list
        notifyDataSetChanged()
    }
}
