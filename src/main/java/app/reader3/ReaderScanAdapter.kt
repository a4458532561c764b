package app.reader3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.payments.R

/**
 * The readers that the scan found. [update] only takes the new rows; they are shown on the next
 * [refresh], so a caller can hold them back (ReaderScanFragment does while its list slides in).
 * A row reports its reader's address when clicked.
 */
class ReaderScanAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<ReaderScanAdapter.ViewHolder>() {

    class ReaderItem(
        val onClick: (String) -> Unit,
        val serialNumber: String,
        val address: String,
        val imageName: String,
        val containerName: String,
        val image: Int,
        val description: Int,
    )

    private var pending: List<ReaderItem> = emptyList()
    private var items: List<ReaderItem> = emptyList()

    fun update(items: List<ReaderItem>): ReaderScanAdapter {
        pending = items
        return this
    }

    fun refresh() {
        items = pending
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.readers_scan_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.scanItemImage)
        private val serialNumber: TextView = view.findViewById(R.id.scanItemSerialNumber)

        fun bind(item: ReaderItem) {
            itemView.setOnClickListener { item.onClick(item.address) }
            image.setImageResource(item.image)
            image.contentDescription = itemView.context.getString(item.description)
            serialNumber.text = item.serialNumber
            // The names the shared-element transition to the steps page matches on.
            ViewCompat.setTransitionName(image, item.imageName)
            ViewCompat.setTransitionName(itemView, item.containerName)
        }
    }
}
