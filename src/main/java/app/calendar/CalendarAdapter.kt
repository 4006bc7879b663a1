/*
 * Binds a RecyclerView month grid to a CalendarDaysData model created for the month of
 * selectedDate. Each cell shows its day title in locale digits. It also gets a highlight if it is
 * the selected date, or weekend colouring if not, plus up to five tinted dots from the day's dots
 * string. The model's callback triggers notifyDataSetChanged, and cell clicks go with their
 * position to clickListener.
 */
package app.calendar

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.date.DateUtils
import app.date.Prefs
import com.cytatro.pro.R
import java.util.Calendar
import java.util.Locale

class CalendarAdapter(val context: Context, firstDayOfWeek: Int, var selectedDate: Calendar) : RecyclerView.Adapter<CalendarAdapter.DayViewHolder>() {

    internal val model: CalendarDaysData

    var clickListener: OnItemClickListener? = null

    companion object {
        private val TAG: String = CalendarAdapter::class.java.simpleName
    }

    init {
        // Cloning leaves selectedDate's own day intact, and the copy is moved to day 1 so the
        // model starts from the first of that month.
        val month = selectedDate.clone() as Calendar
        month.set(Calendar.DAY_OF_MONTH, 1)
        model = CalendarDaysData(context, firstDayOfWeek, month).apply {
            callback = { -> notifyDataSetChanged() }
            buildDays()
        }
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {

        // An empty title marks a blank padding cell. Any other title must parse as an integer or
        // toInt throws, and re-formatting with %d renders it in the default locale's digits.
        var label = model.days[position].title
        if (label.isNotEmpty()) {
            label = String.format(Locale.getDefault(), "%d", label.toInt())
        }
        holder.dayText.text = label

        // Year, month and day title must all match. For example, a selectedDate of 14 March
        // highlights the cell titled "14" only while the model shows March of that same year.
        if (model.month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR) && model.month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) && model.days[position].title == selectedDate.get(Calendar.DAY_OF_MONTH).toString()) {
            holder.dayImage.setImageResource(R.drawable.bg_calendar_today)
            holder.dayText.setTextColor(context.resources.getColor(android.R.color.white))
        } else {
            holder.dayImage.setImageDrawable(null)
            val weekend = DateUtils.getWeekendDays(model.firstDayOfWeek)
            // The weekend flags are indexed by column, so position % 7 relies on rows of seven
            // cells laid out from firstDayOfWeek.
            val isWeekend = weekend[position % 7]

            val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
            val textColorPrimary = attributes.getColor(0, 0)
            attributes.recycle()

            holder.dayText.setTextColor(if (isWeekend) context.resources.getColor(R.color.red_700) else textColorPrimary)
        }

        // Recycled holders still carry the previous day's dots, so they are cleared before new
        // ones are added.
        holder.dotsLayout.removeAllViews()
        val linearLayout = holder.dotsLayout
        val markup = model.days[position].dots
        val settings = Prefs.Settings2(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val scale = context.resources.displayMetrics.density

        params.setMargins(scale.toInt(), 0, 0, 0)

        var i = 0
        // Only the first five characters become dots. Characters 1 to 5 pick a tint, and any other
        // character keeps the drawable's own colour.
        while (i < markup.length && i < 5) {
            val imageView = ImageView(context)

            imageView.setImageResource(settings.appTheme.dotDrawable)

            when (markup[i]) {
                '5' -> imageView.setColorFilter(context.resources.getColor(R.color.green_800), PorterDuff.Mode.SRC_IN)
                '3' -> imageView.setColorFilter(context.resources.getColor(R.color.purple_A700), PorterDuff.Mode.SRC_IN)
                '4' -> imageView.setColorFilter(context.resources.getColor(R.color.orange_A700), PorterDuff.Mode.SRC_IN)
                '1' -> imageView.setColorFilter(context.resources.getColor(R.color.blue_light_A700), PorterDuff.Mode.SRC_IN)
                '2' -> imageView.setColorFilter(context.resources.getColor(R.color.red_700), PorterDuff.Mode.SRC_IN)
            }

            // Inserting at index 0 reverses the order, so the first character's dot ends up
            // rightmost.
            linearLayout.addView(imageView, 0, params)

            i++
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_calendar_item, parent, false)
        return DayViewHolder(view)
    }

    override fun getItemCount(): Int {
        return model.days.size
    }

    inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val dayText: TextView = itemView.findViewById(R.id.date)
        val dayImage: ImageView = itemView.findViewById(R.id.image1)
        val dotsLayout: LinearLayout = itemView.findViewById(R.id.linear1)

        init {
            itemView.isClickable = true
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            if (clickListener != null) clickListener!!.onItemClick(v, adapterPosition)
        }
    }

}
