/*
 * Wraps the page list: a RecyclerView backed by an EntityAdapter, a pull-to-refresh layout and a
 * loading bar, all looked up inside the given parent at construction. Callers push content through
 * showPage or showError, which also hide the loading bar. scrollToPosition moves the playing-row
 * marker and may bring that row into view. Scroll gestures are reported back as true when dragging
 * starts and false when scrolling stops.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity
import twitch.angelandroidapps.sushuoweb.ui.main.adapter.EntityAdapter

class PageListView(
    parent: View,
    onSwipeRefresh: () -> Unit,
    onClicked: (Int, BaseEntity) -> Unit,
    onLongClicked: (Int, BaseEntity) -> Unit,
    onScrollStateChanged: (Boolean) -> Unit){

    private val swipeRefresh: SwipeRefreshLayout = parent.findViewById(R.id.swipe_refresh)
    private val recyclerView: RecyclerView = parent.findViewById(R.id.rv)
    private val progressBar: ProgressBar = parent.findViewById(R.id.progress_bar_url_loading)
    /**
     * When false, scrollToPosition only updates the adapter's playing position and never scrolls.
     */
    private var autoScroll: Boolean = true;
    private val adapter: EntityAdapter

    init {
        val context = recyclerView.context
        adapter = EntityAdapter(context, onClicked, onLongClicked).also {
            recyclerView.adapter = it
        }
        recyclerView.addOnScrollListener(ScrollStateListener(onScrollStateChanged))

        swipeRefresh.setOnRefreshListener {
            onSwipeRefresh()
            // The refresh spinner is cleared right after the callback returns, without waiting for
            // any load the callback starts.
            swipeRefresh.isRefreshing = false
        }
    }

    fun setTextSize(textSize: Int) {
        adapter.setTextSize(textSize)
    }

    fun showError(errorString: String) {
        adapter.showError(errorString)
        progressBar.visibility = View.GONE
    }

    fun showPage(entity: PageEntity?) {
        adapter.setPage(entity)
        // A newly shown page always starts at the top.
        scrollToTop()
        progressBar.visibility = View.GONE
    }

    fun setLoading(showLoading: Boolean){
        progressBar.visibility = if (showLoading) View.VISIBLE else View.GONE
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun setAutoScroll(autoScroll: Boolean) {
        this.autoScroll = autoScroll
    }
    fun scrollToPosition(index: Int) {
        adapter.setPlayingPosition(index)
        // -1 is passed to the adapter like any index, and the list then returns to the top.
        if (index == -1) {
            scrollToTop()
        }else if (autoScroll) {
            // The layout manager is cast to LinearLayoutManager; this throws if a different kind
            // is set.
            val  lm = recyclerView.layoutManager as LinearLayoutManager
            val firstIndex = lm.findFirstVisibleItemPosition()
            val lastIndex = lm.findLastVisibleItemPosition()
            if (index >= 0 ) {
                // Scrolls only when the row lies outside the visible range. For example, with rows
                // 3 to 10 visible, index 12 places row 12 100 pixels below the top, while index 7
                // leaves the list where it is.
                if (index < firstIndex || index > lastIndex){
                    lm.scrollToPositionWithOffset(index, 100)
                }
            }
        }

    }


    private class ScrollStateListener(private val callback: (Boolean) -> Unit) : RecyclerView.OnScrollListener(){
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE ->{
		                callback(false)
                }
                RecyclerView.SCROLL_STATE_DRAGGING ->{
                    // フリックの開始
		                callback(true)
                }
                // Settling reports nothing, so a fling keeps the last reported true until the list
                // goes idle.
                RecyclerView.SCROLL_STATE_SETTLING ->{

                }
            }
            super.onScrollStateChanged(recyclerView, newState)
        }
    }


}
