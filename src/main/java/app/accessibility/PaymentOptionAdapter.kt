/*
 * Shows payment options in a RecyclerView, one row per span of the SpanList passed to
 * setDataSource. Each row has a title and an icon, both read from that span.
 */
package app.accessibility

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PaymentOptionAdapter : RecyclerView.Adapter<PaymentOptionAdapter.OptionViewHolder>() {

    private var dataSource: SpanList? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_payment_option, parent, false)
        return OptionViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        // A span's start is used as a string resource id and its end as a drawable resource id.
        // getItemCount reports 0 rows while the source is null, so rows are only bound once a list
        // has been set.
        val optionText = holder.itemView.context.getString(dataSource!!.spans[position].start)
        val optionImage = dataSource!!.spans[position].end

        holder.optionImage.setImageResource(optionImage)
        holder.optionTitle.text = optionText
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setDataSource(data: SpanList?) {
        dataSource = data
        // Every row is rebound, because the new list is not compared with the old one.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataSource?.spans?.size ?: 0
    }

    class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val optionTitle: TextView = itemView.findViewById(R.id.option_title)
        val optionImage: ImageView = itemView.findViewById(R.id.option_image)
    }
}
