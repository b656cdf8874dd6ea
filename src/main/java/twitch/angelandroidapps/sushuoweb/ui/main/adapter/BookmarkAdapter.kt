/*
 * Shows bookmark rows in a RecyclerView and turns taps into callbacks. Tapping a row opens the
 * bookmark's address with its stored speech and voice, and the two buttons edit or delete it. The
 * adapter keeps the very list passed to setEntries, so a delete also removes the bookmark from the
 * caller's list.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark

/**
 * The saved bookmarks. A tap opens one with its language and voice; the row buttons edit or
 * delete it, and a deleted one leaves the list at once.
 */
class BookmarkAdapter(
    private val onOpen: (String, String, String) -> Unit,
    private val onEdit: (TableBookmark) -> Unit,
    private val onDelete: (TableBookmark) -> Unit
) : RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder>() {

    private var entries: MutableList<TableBookmark> = ArrayList()

    /**
     * The list is kept as given, not copied, and deletes later change it in place.
     */
    fun setEntries(list: MutableList<TableBookmark>) {
        entries = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BookmarkViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.rv_item_bookmark, parent, false)
    )

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val bookmark = entries[position]
        holder.title.text = bookmark.title
        holder.url.text = bookmark.url
        holder.itemView.setOnClickListener { onOpen(bookmark.url, bookmark.speech, bookmark.voice) }
        holder.edit.setOnClickListener { onEdit(bookmark) }
        holder.delete.setOnClickListener {
            // The row is removed and the list redrawn before onDelete runs, so the caller already
            // sees the list without it.
            entries.remove(bookmark)
            notifyDataSetChanged()
            onDelete(bookmark)
        }
    }

    class BookmarkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
        val url: TextView = view.findViewById(R.id.tv_url)
        val edit: View = view.findViewById(R.id.btn_edit)
        val delete: View = view.findViewById(R.id.btn_delete)
    }
}
