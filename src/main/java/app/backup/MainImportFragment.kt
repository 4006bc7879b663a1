/*
 * Shows a fixed two-row menu of import sources and opens the matching screen when a row is tapped.
 * onCreateView builds the RecyclerView and attaches ImportAdapter, whose view holders forward
 * clicks to itemClickListener with the adapter position. That listener maps position 0 to the
 * birthday import activity and position 1 to the calendar import activity. The row labels in
 * onBindViewHolder and the targets in the listener must stay in the same order.
 */
package app.backup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calendar.DividerItemDecoration
import app.calendar.OnItemClickListener
import app.reminder.list.GsonFragment
import com.cytatro.pro.R
import com.cytatro.ux.imprt.BDayImportActivity
import com.cytatro.ux.imprt.GCalImportActivity

class MainImportFragment : GsonFragment() {

    private val itemClickListener = object : OnItemClickListener {
        override fun onItemClick(view: View?, position: Int) {
            // Returns without action once the fragment has no activity.
            val context = activity ?: return
            // Positions other than 0 and 1, such as the no-position value during a layout change,
            // fall through and do nothing.
            when (position) {
                0 -> context.startActivity(Intent(context, BDayImportActivity::class.java))
                1 -> context.startActivity(Intent(context, GCalImportActivity::class.java))
            }
        }
    }
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_main_import, container, false)

        recyclerView = view.findViewById(R.id.recyclerView1)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        // With no activity, the view is returned with only a layout manager and no adapter.
        val context = activity ?: return view

        val adapter = ImportAdapter(context)
        adapter.clickListener = itemClickListener
        recyclerView.adapter = adapter

        // Converts 16 dp to pixels, so at density 2.0 the divider inset is 32 px.
        val inset = (16 * resources.displayMetrics.density).toInt()
        recyclerView.addItemDecoration(DividerItemDecoration(context, inset))

        return view
    }

    inner class ImportAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var clickListener: OnItemClickListener? = null

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ImportViewHolder
            when (position) {
                // The cast assumes the root of list_item_base is a TextView.
                0 -> (viewHolder.itemView as TextView).setText(R.string.import_from_contacts)
                1 -> (viewHolder.itemView as TextView).setText(R.string.import_from_gcal)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.list_item_base, parent, false)
            return ImportViewHolder(view)
        }

        override fun getItemCount() = 2

        private inner class ImportViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                clickListener?.onItemClick(view, adapterPosition)
            }
        }

    }
}
