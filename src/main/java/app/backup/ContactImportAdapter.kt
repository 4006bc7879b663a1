/*
 * Shows a checkable list of contacts for import. Rows that are already imported use a separate
 * layout and can never be selected. Checked state lives in a SparseBooleanArray keyed by adapter
 * position: toggleChecked and checkAll fill it, and getCheckedCount and checkedPositions read it
 * back. Each change calls notifyItemChanged, so onBindViewHolder redraws the box from that array.
 * Row clicks only go to clickListener with the row's position, and the caller decides whether to
 * toggle.
 */
package app.backup

import android.content.Context
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.calendar.OnItemClickListener
import com.cytatro.pro.R

internal class ContactImportAdapter(private val context: Context, private val items: List<ContactItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only true entries are stored, and unchecking deletes the key, so size() equals the number of
     * checked rows.
     */
    private val checkedItems = SparseBooleanArray()

    var clickListener: OnItemClickListener? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ContactViewHolder
        val item = items[position]

        viewHolder.nameView.text = item.displayName
        viewHolder.phoneView.text = item.phoneNumber
        // Disabled rows are skipped, and the check is null-guarded because the view holder finds
        // the box with a nullable lookup.
        if (!item.alreadyImported && viewHolder.checkBox != null) {
            viewHolder.checkBox.isChecked = checkedItems.get(position, false)
        }
    }

    fun getCheckedCount() = checkedItems.size()

    val checkedPositions: List<Int>
        get() {
            val checkedPositions = ArrayList<Int>(checkedItems.size())
            // keyAt walks keys in ascending order, so positions come back sorted: checking rows 5
            // then 2 yields [2, 5].
            for (i in 0 until checkedItems.size())
                checkedPositions.add(checkedItems.keyAt(i))
            return checkedPositions
        }

    fun checkAll() {
        (0 until itemCount)
                .forEach {
                    if (!items[it].alreadyImported) checkedItems.put(it, true)
                    // Every row is refreshed, including imported rows that stay unchecked.
                    notifyItemChanged(it)
                }
    }

    fun toggleChecked(position: Int) {
        if (checkedItems.get(position, false))
            checkedItems.delete(position)
        else if (!items[position].alreadyImported) {
            checkedItems.put(position, true)
        }
        notifyItemChanged(position)
    }

    override fun getItemViewType(position: Int): Int {
        // The layout resource id doubles as the view type, which onCreateViewHolder inflates
        // directly.
        return if (items[position].alreadyImported) {
            //if the view already imported
            R.layout.list_bday_import_disabled
        } else {
            //if the view not imported
            R.layout.list_bday_import
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        return ContactViewHolder(view)
    }

    override fun getItemCount() = items.size

    inner class ContactViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val checkBox: CheckBox? = itemView.findViewById(R.id.check1) as CheckBox?
        val nameView: TextView = itemView.findViewById(R.id.text1)
        val phoneView: TextView = itemView.findViewById(R.id.text2)

        init {
            itemView.isClickable = true
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            clickListener?.onItemClick(v, adapterPosition)
        }
    }
}
