/*
 * Shows the links found on a page, one row each, and passes the tapped link's href to onClicked.
 * The adapter copies the list it is given into its own, so later changes to the caller's list do
 * not reach it. clearUrls empties it.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.UrlLinkEntity

/**
 * The links of the current page; a tap hands on the link's address.
 */
class UrlLinkAdapter(private val onClicked: (String) -> Unit) : RecyclerView.Adapter<UrlLinkAdapter.LinkViewHolder>() {

    private val urls = ArrayList<UrlLinkEntity>()

    fun setUrls(list: List<UrlLinkEntity>) {
        urls.clear()
        urls.addAll(list)
        notifyDataSetChanged()
    }

    fun clearUrls() = setUrls(emptyList())

    override fun getItemCount(): Int = urls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LinkViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.rv_item_link, parent, false)
    )

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        val link = urls[position]
        // A link with no text is titled by its href, so such a row shows the address twice.
        holder.title.text = if (link.hasText()) link.rawText else link.href
        holder.url.text = link.href
        holder.itemView.setOnClickListener { onClicked(link.href) }
    }

    /**
     * LinkAdapter uses this holder too, so both adapters bind tv_title and tv_url of rv_item_link.
     */
    class LinkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
        val url: TextView = view.findViewById(R.id.tv_url)
    }
}
