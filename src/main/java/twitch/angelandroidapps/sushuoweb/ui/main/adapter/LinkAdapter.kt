/*
 * Lists history entries as title and address rows and reports the tapped entry. It reuses
 * UrlLinkAdapter's view holder and its rv_item_link layout.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.core.model.table.TableHistory

/**
 * The history, newest first. It shows the list it is given, not a copy, so entries added to that
 * list later show the next time it is bound.
 */
class LinkAdapter(private val onClicked: (TableHistory) -> Unit) : RecyclerView.Adapter<UrlLinkAdapter.LinkViewHolder>() {

    private var links: List<TableHistory> = emptyList()

    fun setLinks(list: List<TableHistory>) {
        links = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = links.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = UrlLinkAdapter.LinkViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.rv_item_link, parent, false)
    )

    override fun onBindViewHolder(holder: UrlLinkAdapter.LinkViewHolder, position: Int) {
        val item = links[position]
        holder.title.text = item.title
        holder.url.text = item.url
        // The listener captures the entry itself, so a tap reports the entry as it was bound even
        // if the list changes before the next rebind.
        holder.itemView.setOnClickListener { onClicked(item) }
    }
}
