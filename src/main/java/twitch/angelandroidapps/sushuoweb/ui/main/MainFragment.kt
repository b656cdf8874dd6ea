/*
 * Builds the narrator screen and connects its parts: onCreateView creates holders for the page
 * list, the floating controls and the modal panels, and onViewCreated observes HistoryViewModel
 * LiveData to push page, loading, error and settings state into them. User actions reach private
 * methods through holder callbacks, and those methods update the view model and drive
 * TtsController. loadUrl is the main path: it pauses narration, asks the controller for the page
 * and posts the result or error back through mainHandler. TTS, notification and sleep-timer
 * callbacks come back into the same play, pause and load methods. Only one modal panel is open at
 * a time, and the floating overlays are hidden while one is open. onCreate binds TTS and the
 * notification receiver before any view exists, while the lateinit viewModel is set only at the
 * end of onViewCreated.
 */
package twitch.angelandroidapps.sushuoweb.ui.main

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.appbar.AppBarLayout
import twitch.angelandroidapps.sushuoweb.MainActivity
import twitch.angelandroidapps.sushuoweb.R
import twitch.angelandroidapps.sushuoweb.ads.AdManager
import twitch.angelandroidapps.sushuoweb.services.analytics.AnalyticsTracker
import twitch.angelandroidapps.sushuoweb.core.model.table.TableBookmark
import twitch.angelandroidapps.sushuoweb.core.model.table.TableHistory
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.ImageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.UrlLinkEntity
import twitch.angelandroidapps.sushuoweb.ui.main.controls.BookmarkEditPanel
import twitch.angelandroidapps.sushuoweb.ui.main.controls.BookmarkPanel
import twitch.angelandroidapps.sushuoweb.ui.main.controls.LinksPanel
import twitch.angelandroidapps.sushuoweb.ui.main.controls.MainMenuHandler
import twitch.angelandroidapps.sushuoweb.ui.main.controls.ModalContainer
import twitch.angelandroidapps.sushuoweb.ui.main.controls.NavToolbar
import twitch.angelandroidapps.sushuoweb.ui.main.controls.OpacityControl
import twitch.angelandroidapps.sushuoweb.ui.main.controls.OverlayContainer
import twitch.angelandroidapps.sushuoweb.ui.main.controls.OverlaySleepTimerViewHolder
import twitch.angelandroidapps.sushuoweb.ui.main.controls.PageListView
import twitch.angelandroidapps.sushuoweb.ui.main.controls.PlaybackControls
import twitch.angelandroidapps.sushuoweb.ui.main.controls.ScrollButtons
import twitch.angelandroidapps.sushuoweb.ui.main.controls.SearchBarHolder
import twitch.angelandroidapps.sushuoweb.ui.main.controls.SearchResultHolder
import twitch.angelandroidapps.sushuoweb.ui.main.controls.SettingsPanel
import twitch.angelandroidapps.sushuoweb.ui.main.tts.TtsController
import twitch.angelandroidapps.sushuoweb.ui.services.NotificationService
import twitch.angelandroidapps.sushuoweb.animation.UrlUtils
import twitch.angelandroidapps.sushuoweb.viewmodel.HistoryViewModel

class MainFragment : Fragment() {

    // region Container View Holders
    private lateinit var playbackSettingsMVH: SettingsPanel
    /**
     * Each panel below implements ModalContainer and is also listed in modalContainers, so back
     * presses and toggleModal treat them together.
     */
    private lateinit var linksMVH: LinksPanel
    private lateinit var bookmarkMVH: BookmarkEditPanel
    private lateinit var bookmarkListMVH: BookmarkPanel
    private lateinit var searchBarMVH: SearchBarHolder
    private lateinit var searchResultMVH: SearchResultHolder

    /**
     * Floating controls that are hidden together while a modal panel is open and shown again when
     * it closes.
     */
    private lateinit var overlayContainer: Array<OverlayContainer>
    // endregion Container View Holders

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbarTop: Toolbar

    private lateinit var toolbarBottomVH: NavToolbar
    private lateinit var rvVH: PageListView

    private lateinit var fabVH: PlaybackControls
    private lateinit var scrollControlVH: ScrollButtons
    private lateinit var nightlightVH: OpacityControl

    /**
     * Every panel that isModalOpen and hideAllModals check; a panel left out of this array would
     * not be closed by the back button or by switching panels.
     */
    private lateinit var modalContainers: Array<ModalContainer>

    /**
     * Used to move TTS, loader and receiver callbacks onto the main thread before they touch the
     * view model or views.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private val analytics = AnalyticsTracker()

    /**
     * Built at construction with bound references to this fragment; the handler picks which of the
     * five actions runs for a selected menu item.
     */
    private val menuHandler = MainMenuHandler(
        this::toggleBookmarkList,
        this::togglePlaybackSettings,
        this::openSpeechSettings,
        this::openNavigationSettings,
        this::finishActivity
    )

    private lateinit var viewModel: HistoryViewModel

    /**
     * Created with the fragment but only bound to its view in onCreateView; when the timer
     * finishes, the activity is closed.
     */
    private val sleepTimerVH = OverlaySleepTimerViewHolder { onSleepTimerFinished() }

    private lateinit var ads: AdManager

    /**
     * Bound in onCreate and unbound in onDestroy, so it lives as long as the fragment instance,
     * not its view.
     */
    private val ttsController = TtsController(
        onConnected = this::handleTtsConnected,
        onDisconnected = this::handleTtsDisconnected,
        onStateChanged = this::handleTtsStateChanged,
        onCurrentLineChanged = this::handleCurrentLineChanged,
        loadNextUrl = this::handleLoadNextUrl
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_main, container, false).apply {
        // Creates every holder in one pass; the two arrays at the end must be built after their
        // members are assigned, because reading a lateinit field earlier throws.
        log("onCreateView")
        val adLayout: ViewGroup = findViewById(R.id.ad_view)
        // The AdManager callback resets the shared click counter that countClickForAd compares
        // against.
        ads = AdManager(requireContext()) { resetClickCount() }
        ads.loadAdaptiveAd(adLayout, R.string.admob_ad_unit_id_native)

        appBarLayout = findViewById(R.id.app_bar_layout)
        toolbarTop = findViewById(R.id.toolbar_top)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbarTop)

        // Callbacks are positional: back to the last page, links history, search bar, bookmark
        // editor and links list.
        toolbarBottomVH = NavToolbar(
            findViewById(R.id.toolbar_bottom),
            this@MainFragment::restoreLastPage,
            this@MainFragment::hideLinks,
            this@MainFragment::updateSearchBar,
            this@MainFragment::toggleBookmark,
            this@MainFragment::showLinks
        )

        rvVH = PageListView(
            findViewById(R.id.rv_container),
            onSwipeRefresh = this@MainFragment::reloadPage,
            onClicked = this@MainFragment::onItemClick,
            onLongClicked = this@MainFragment::onItemLongClick,
            // true while the list is dragged, when the controls hide
            onScrollStateChanged = { dragging -> setControlsVisible(!dragging) }
        )

        fabVH = PlaybackControls(
            findViewById(R.id.layout_fab),
            this@MainFragment::startPlaybackOrWarn,
            this@MainFragment::pausePlayback,
            this@MainFragment::loadNextUrl,
        )

        // Binds the view to a holder that already exists, since sleepTimerVH is a field
        // initialized at construction.
        sleepTimerVH.bindView(findViewById(R.id.mcv_sleep_timer_overlay))

        scrollControlVH = ScrollButtons(
            findViewById(R.id.scroll_control_container),
            this@MainFragment::setAutoScroll,
            this@MainFragment::scrollToTop
        )

        // Only the play controls, sleep timer and scroll buttons take part in overlay hiding.
        overlayContainer = arrayOf<OverlayContainer>(fabVH, sleepTimerVH, scrollControlVH)

        nightlightVH = OpacityControl(findViewById(R.id.mask_night_light))

        playbackSettingsMVH = SettingsPanel(
            findViewById(R.id.playback_settings_container),
            {
                // Closing any panel shows the overlays again, and because showOverlays also counts
                // an ad click, every panel close adds one.
                showOverlays()
            },
            this@MainFragment::setFontSize,
            this@MainFragment::setNightlightLevel,
            this@MainFragment::setAutoScroll,
            this@MainFragment::setKeepScreenOn,
            this@MainFragment::setSleepTimerActive,
            this@MainFragment::setSleepTimerDuration,
        )

        linksMVH = LinksPanel(
            findViewById(R.id.page_links_container),
            {
                showOverlays()
            },
            this@MainFragment::openLink,
            this@MainFragment::restoreFromHistory
        )

        // The close callback reads bookmarkMVH itself; this works because the lambda runs only
        // after the field has been assigned.
        bookmarkMVH = BookmarkEditPanel(
            panelView = findViewById(R.id.bookmark_container),
            onClosed = {
                showOverlays()
                bookmarkMVH.hideKeyboard()
            },
            onSave = this@MainFragment::updateBookmark
        )

        bookmarkListMVH = BookmarkPanel(
            findViewById(R.id.bookmark_list_container),
            {
                showOverlays()
            },
            this@MainFragment::loadUrlWithVoice,
            this@MainFragment::editBookmark,
            this@MainFragment::deleteBookmark
        )

        searchBarMVH = SearchBarHolder(
            findViewById(R.id.search_bar_container),
            {
                showOverlays()
            },
            this@MainFragment::submitSearchQuery
        )

        searchResultMVH = SearchResultHolder(
            findViewById(R.id.search_results_container),
            {
                showOverlays()
            },
            this@MainFragment::openLink,
        )

        modalContainers = arrayOf<ModalContainer>(
            playbackSettingsMVH,
            linksMVH,
            bookmarkMVH,
            bookmarkListMVH,
            searchBarMVH,
            searchResultMVH
        )
    }

    override fun onDestroy() {
        // Runs only when the instance is really destroyed, since retainInstance keeps it across
        // configuration changes; the receiver and TTS binding from onCreate are released here.
        log("onDestroy")
        unregisterNotificationReceiver()
        ttsController.unbind(requireContext())
        stopNotification()
        super.onDestroy()
    }

    // callback for context specific toolbar buttons.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu handler returns true when it consumed the item; otherwise the default handling
        // runs.
        return menuHandler.onItemSelected(item)
                || super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The provider is scoped to the activity, so this instance outlives the fragment's view;
        // the local shadows the field, and lambdas that use this.viewModel read the field assigned
        // at the end of this method.
        val viewModel = ViewModelProvider(requireActivity()).get(HistoryViewModel::class.java)

        // reacts to returning from a settings category
        observeLiveData(viewModel.preferenceResult) { category: Int? ->
            if (category == R.string.label_category_speech) {
                // Setting the value back to null matters because LiveData redelivers its last
                // value to a new observer, which would otherwise reload again when the view is
                // recreated.
                log("return from Speech preference... reloading.")
                viewModel.preferenceResult.value = null

                // The engine is reset before the view model rereads the speech settings.
                ttsController.reset()
                this.viewModel.reloadSpeechSettings()
            } else if (category == R.string.label_category_navigation) {
                log("return from Text navigation preference... reloading.")

                viewModel.preferenceResult.value = null
                ttsController.reloadNavigationSettings()
                this.viewModel.reloadNavigationSettings()
            } else {
                log("cleared re-entrant point")
            }
        }

        // show/hide progressBar when loading page
        observeLiveData(viewModel.loading) { isLoading ->
            log("Url loading? $isLoading")
            // A null value is treated as not loading.
            val loading = isLoading == true
            rvVH.setLoading(loading)
            if (loading) {
                fabVH.setReady(false)
                // hide all UI components that may interfere with loading animation
                linksMVH.clearLinks()
                toolbarBottomVH.clearTitle()
            }
        }

        // The query is cleared once handled so a later redelivery does not submit it again; blank
        // values are ignored.
        observeNullableLiveData(viewModel.queryUrl) {
            if (!it.isBlank()) {
                submitSearchQuery(it)
                viewModel.clearQueryUrl()
                analytics.logAppOpen(it)
            }
        }

        // once page is loaded -> update UI
        observeNullableLiveData(viewModel.pageState) { pageEntity ->
            log("updating page. ${pageEntity.itemCount()} ${pageEntity.hasData()}")

            // Play is enabled only when the page has data, and Next only when nextUrl is not
            // blank; with auto-narrate on, the pause button is shown before playback is confirmed.
            rvVH.showPage(pageEntity)
            linksMVH.setPageLinks(pageEntity)
            toolbarBottomVH.showPage(pageEntity)
            fabVH.setReady(pageEntity.hasData())
            fabVH.setNextEnabled(!pageEntity.nextUrl.isBlank())
            if (HistoryViewModel.Companion.isAutoNarrateEnabled() && pageEntity.hasData()) fabVH.showPauseButton()
        }

        observeNullableLiveData(viewModel.errorMessage) {
            // Blank messages are skipped, so a cleared error does not replace the page with an
            // empty error view.
            if (!it.isBlank()) {
                rvVH.showError(it)
                fabVH.setReady(false)
            }
        }

        // When narration stops, the app bar is expanded so the hidden toolbar comes back.
        observeLiveData(viewModel.speaking) {
            log("Is currently playing? $it")
            if (it == true) {
                // show pause button
                fabVH.showPauseButton()
            } else {
                // show play button
                appBarLayout.setExpanded(true, true)
                fabVH.showPlayButton()
            }
        }

        observeNullableLiveData(viewModel.fontSize) {
            log("Text size: $it")
            rvVH.setTextSize(it)
            playbackSettingsMVH.setTextSize(it)
        }

        // A start line of -1 also returns the button to Play; handleLineChanged sends -1 when
        // narration ends.
        observeNullableLiveData(viewModel.startLine) {
            rvVH.scrollToPosition(it)
            if (it == -1)
                fabVH.showPlayButton()
        }

        observeNullableLiveData(viewModel.sleepTimerMinutes) {
            log("SleepTimer: $it minutes")
            playbackSettingsMVH.setSleepTimerDuration(it)
            sleepTimerVH.setMinutes(it)
        }

        observeNullableLiveData(viewModel.isSleepTimerOn) {
            log("SleepTimer on? $it")
            playbackSettingsMVH.setSleepTimerEnabled(it)
        }

        observeNullableLiveData(viewModel.nightlightLevel) {
            log("Nightlight level: $it")
            nightlightVH.setOpacity(it)
            playbackSettingsMVH.setNightLight(it)
        }

        observeNullableLiveData(viewModel.autoScroll) {
            log("Auto Scroll: $it")
            rvVH.setAutoScroll(it)
            playbackSettingsMVH.setAutoScroll(it)
            scrollControlVH.setAutoScroll(it)
            scrollControlVH.setAutoScrollAlpha(it)
        }

        observeNullableLiveData(viewModel.keepScreenOn) {
            log("Screen on when playing: $it")
            playbackSettingsMVH.setScreenOn(it)
        }

        // Gives the links panel the view model's history list, which the panel shows through
        // showHistory.
        linksMVH.setHistory(viewModel.historyList)

        // Assigned last; the back handler registered next and later callbacks read this field.
        this.viewModel = viewModel

        registerBackHandler()
    }

    /**
     * setHasOptionsMenu lets onCreateOptionsMenu run, and retainInstance keeps this object, with
     * its TTS binding and receiver, across configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("onCreate")
        setHasOptionsMenu(true)
        retainInstance = true

        ttsController.bind(requireContext())
        analytics.init(requireContext())
        registerNotificationActions()
    }

    private fun <T> observeLiveData(liveData: LiveData<T>, observer: (T) -> Unit) {
        liveData.observe(viewLifecycleOwner) { observer(it) }
    }

    // observes live data, skipping null values
    private fun <T> observeNullableLiveData(liveData: LiveData<T>, observer: (T) -> Unit) {
        // Null emissions are dropped, so observers here receive only non-null values; both helpers
        // tie observers to the view lifecycle so a recreated view does not get duplicates.
        liveData.observe(viewLifecycleOwner) { if (it != null) observer(it) }
    }

    private fun registerBackHandler() {
        // Does nothing when the host is not MainActivity.
        val activity = activity as MainActivity? ?: return

        // Back order: close any open panel first, then step back through history, and only then
        // let the activity finish.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // when any modalOverlay is open close it,
                // else go back a page or let activity finish
                if (isModalOpen()) {
                    // Showing the overlays also counts an ad click through showOverlays.
                    hideAllModals()
                    showOverlays()
                } else if (viewModel.canGoBack()) {
                    restoreLastPage()
                } else {
                    // The callback is disabled before finishing so the dispatcher stops routing
                    // back presses to it.
                    isEnabled = false
                    finishActivity()
                }
            }
        })

        // Hands showLinks to the activity as its back action, scoped to this view's lifecycle.
        activity.setBackAction(viewLifecycleOwner, this::showLinks)
    }

    private fun loadUrl(url: String?, startIndex: Int) {
        // Null or blank URLs are logged and ignored. A partial wake lock with a 2000 ms timeout
        // keeps the CPU awake during the fetch and releases itself; it is null when the fragment
        // has no activity.
        if (url == null || url.isBlank()) {
            log("Url is blank.")
            return
        }

        // lock the CPU while fetching data
        val wakeLock: PowerManager.WakeLock? =
            (activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?)?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "XushuNarrator2::WakelockTag"
            ).also { it?.acquire(2 * 1000L) }

        log(">>load<< '$url'")

        // Narration is marked stopped and paused before loading, so no old lines are spoken over
        // the new page.
        viewModel.setSpeaking(false)

        ttsController.pause()
        viewModel.startLoad(url, 0)
        showLoadingNotification()

        // startIndex goes to the controller, while startLoad above always gets 0.
        ttsController.loadPage(
            url,
            startIndex,
            { page ->
                mainHandler.post {
                    // Success and error both arrive through the controller and are posted to the
                    // main thread before touching the view model; analytics for errors is logged
                    // on the calling thread.
                    viewModel.onPageLoaded(page)
                    if (HistoryViewModel.Companion.isAutoNarrateEnabled()) {
                        log("Start PLAY after loading (auto-narrate)")
                        startPlayback()
                    }
                }
            },
            { error ->
                mainHandler.post { viewModel.onPageError(url, error) }
                analytics.logError(url, error)
            }
        )
        analytics.logNextLink(url, startIndex)

        log("re-connecting notification receiver.")
        // The notification receiver is dropped and registered again on every load, then the TTS
        // engine is reset.
        unregisterNotificationReceiver()
        registerNotificationActions()

        log("re-do TTS")
        ttsController.reset()
    }

    private fun loadUrlWithVoice(url: String, language: String, voice: String) {
        loadUrl(url, 0)

        // The voice is applied after the load starts; a blank language keeps the current voice.
        if (!(language.isBlank())) {
            log("Language $language, voice $voice")
            viewModel.setVoice(language, voice)
            ttsController.setVoice(language, voice)
        }
    }

    private fun loadNextUrl() {
        log(">>loading next url<<")
        // If no next URL is stored, loadUrl receives null and returns without loading.
        loadUrl(HistoryViewModel.Companion.getNextUrl(), 0)
    }

    // re-starts a Url from a history entry and restores its language and voice
    private fun restoreFromHistory(item: TableHistory) {
        // Loads the URL from index 0, closes any open panel, then applies the saved speech
        // language and voice.
        log(">>loading url from history<<")
        loadUrl(item.url, 0)

        if (isModalOpen()) {
            hideAllModals()
            showOverlays()
        }
        log("Language ${item.speech}, voice ${item.voice} ")
        viewModel.setVoice(item.speech, item.voice)
        ttsController.setVoice(item.speech, item.voice)
    }

    private fun restoreLastPage() {
        // goBack returns null when there is no earlier page, and then nothing happens.
        val item = viewModel.goBack()
        if (item != null) {
            restoreFromHistory(item)
        }
    }

    private fun openLink(url: String) {
        log(">>link clicked<<")
        loadUrl(url, 0)
    }

    private fun handleLoadNextUrl(url: String) {
        // Called by TtsController, possibly off the main thread, so the load is posted to the main
        // looper.
        mainHandler.post { loadNextPageFromService(url) }
    }

    // NotificationReceiver can not update UI directly so we call this from a ui thread
    private fun loadNextPageFromService(url: String) {
        log(">>loading next url (Service)<<")
        loadUrl(url, 0)
    }

    private fun showLinks() {
        // toggleModal toggles the panel, so calling this while the links panel is open
        // closes it.
        if (toggleModal(linksMVH)) {
            linksMVH.showLinks()
        }
    }

    private fun hideLinks() {
        // Uses the same panel as showLinks but switches it to history; while that panel is open,
        // either call closes it.
        if (toggleModal(linksMVH)) {
            linksMVH.showHistory()
        }
    }

    private fun openNavigationSettings() {
        // The category id is passed to the settings screen; on return, the preferenceResult
        // observer matches the same resource id and reloads.
        val bundle = Bundle().apply {
            putInt("category", R.string.label_category_navigation)
        }

        findNavController().navigate(R.id.action_MainFragment_to_SettingsFragment, bundle)
        // Hides the keyboard in case the bookmark editor still had focus before navigating away.
        bookmarkMVH.hideKeyboard()
    }

    private fun openSpeechSettings() {
        val bundle = Bundle().apply {
            putInt("category", R.string.label_category_speech)
        }

        findNavController().navigate(R.id.action_MainFragment_to_SettingsFragment, bundle)
        bookmarkMVH.hideKeyboard()
    }

    private fun setNightlightLevel(level: Int) {
        viewModel.setNightlightLevel(level)
    }

    private fun setKeepScreenOn(isChecked: Boolean) {
        log("Screen on when playing? $isChecked")
        viewModel.setKeepScreenOn(isChecked)
    }

    private fun setFontSize(size: Int) {
        log("update text size: $size")
        viewModel.setFontSize(size)
    }

    private fun setAutoScroll(isChecked: Boolean) {
        log("Auto scroll?: $isChecked")
        viewModel.setAutoScroll(isChecked)
    }

    private fun setSleepTimerActive(isChecked: Boolean) {
        viewModel.setSleepTimerActive(isChecked)
        // Stores the flag and starts or stops the on-screen countdown right away, without waiting
        // for an observer.
        if (isChecked)
            sleepTimerVH.start()
        else {
            sleepTimerVH.stop()
        }
    }

    // sets visibility of all items here,
    // using one flag to show/hide all.
    private fun setControlsVisible(isVisible: Boolean) {
        // Called with false while the list is dragged and true when dragging stops, so all three
        // controls move together.
        fabVH.setVisible(isVisible)
        sleepTimerVH.setVisible(isVisible)
        scrollControlVH.setVisible(isVisible)
    }

    private fun setSleepTimerDuration(minutes: Int) {
        viewModel.setSleepTimerDuration(minutes)
        // Both the view model and the countdown get the new length right away.
        sleepTimerVH.setMinutes(minutes)
    }

    // region TextToSpeech Engine handling

    private fun handleTtsConnected(setup: Boolean) {
        // The setup flag is treated as readiness, and the first page load is posted only after the
        // engine connects.
        log(">>>TTS connected<<< Ready? :$setup")

        handleTtsStateChanged(setup)

        mainHandler.post { loadStartPage() }
    }

    // submits a pending query, or else reloads the last url
    private fun loadStartPage() {
        // A null query counts as blank, so with no pending query the last saved URL is restored.
        val query = viewModel.queryUrl.value ?: ""
        if (query.isBlank()) {
            loadLastUrl()
        } else {
            submitSearchQuery(query)
        }
    }

    private fun loadLastUrl() {
        // The only caller that passes a saved, possibly non-zero start index, so a cold start
        // resumes at the last line.
        HistoryViewModel.Companion.loadLastUrl(requireContext()) { url, startIndex ->
            log(">>loading Last url<< (cold boot)")
            loadUrl(url, startIndex)
        }
    }

    private fun handleTtsDisconnected() {
        log(">>>Tts disconnected<<< ")
    }

    private fun handleTtsStateChanged(isReady: Boolean) {
        log(">>Tts State changed<<")
        log("-- Ready? $isReady --")
        log(">>Tts State changed<<")

        // Readiness is stored in the view model companion, where startPlaybackOrWarn reads it;
        // losing the engine also clears the speaking state.
        HistoryViewModel.Companion.setTtsReady(isReady)
        if (!isReady) mainHandler.post { viewModel.setSpeaking(false) }
    }

    private fun handleCurrentLineChanged(line: Int) {
        mainHandler.post { handleLineChanged(line) }
    }

    private fun handleLineChanged(line: Int) {
        // -1 means narration ended, so speaking is cleared and the notification removed; any other
        // line refreshes the notification.
        viewModel.setStartLine(line)
        if (line == -1) {
            viewModel.setSpeaking(false)
            stopNotification()
        } else {
            updateNotification()
        }
    }
    // endregion TextToSpeech Engine handling

    // region Bookmark

    private fun updateBookmark(new: TableBookmark, original: TableBookmark?) {
        log("Updating bookmark: new: $new, old: $original")
        viewModel.replaceBookmark(new, original)
    }

    private fun toggleBookmarkList() {
        // Bookmarks are loaded only when the toggle opened the list, and the result is passed to
        // the panel by callback.
        if (toggleModal(bookmarkListMVH)) {
            viewModel.loadBookmarks {
                bookmarkListMVH.setBookmarks(it)
            }
        }
    }

    private fun deleteBookmark(bookmark: TableBookmark) {
        viewModel.deleteBookmark(bookmark)
    }

    private fun editBookmark(bookmark: TableBookmark) {
        if (toggleModal(bookmarkMVH)) {
            bookmarkMVH.showBookmark(bookmark)
        }
    }

    private fun toggleBookmark() {
        if (toggleModal(bookmarkMVH)) {
            // A new bookmark is prefilled from the current page, or the fields are cleared when no
            // page is loaded.
            val page = viewModel.pageState.value
            if (page != null) {
                bookmarkMVH.showNewBookmark(page.title, page.url)
            } else {
                bookmarkMVH.clearFields()
            }
        }
    }
    // endregion Bookmark

    // region Notification
    private fun showLoadingNotification() {
        // Skipped while detached, because requireContext would throw.
        if (isAdded)
            NotificationService.showNotification(
                requireContext(),
                getString(R.string.label_loading),
                HistoryViewModel.Companion.getSavedUrl(),
                false,
                false
            )
    }

    private fun updateNotification() {
        if (isAdded)
            NotificationService.updateNotification(
                requireContext(),
                viewModel.settings
            )
    }

    private fun stopNotification() = NotificationService.stopNotification(requireContext())

    /**
     * loadUrl unregisters and then calls this again, so only one receiver registration is active
     * after each load.
     */
    private fun registerNotificationActions() = NotificationService.registerReceiver(
        requireContext(),
        onPlay = this::onNotificationPlay,
        onPause = this::onNotificationPause,
        onNext = this::onNotificationNext
    )

    private fun unregisterNotificationReceiver() = NotificationService.unregisterReceiver(requireContext())

    private fun onNotificationPlay() {
        log("Notification: Play")
        startPlayback()
    }

    private fun onNotificationPause() {
        log("Notification: Pause")
        pausePlayback()
    }

    private fun onNotificationNext() {
        log("Notification: Load next")
        loadNextUrl()
    }
    // endregion Notification

    // region Playback
    private fun startPlayback() {
        // Marks the state as speaking before starting the engine; it does not check readiness,
        // which startPlaybackOrWarn does.
        log(">>Play<<")
        viewModel.setSpeaking(true)
        ttsController.play()
        updateNotification()
    }

    private fun pausePlayback() {
        log(">>Pause<<")
        // Every pause counts toward the interstitial threshold.
        countClickForAd()
        viewModel.setSpeaking(false)
        ttsController.pause()
        updateNotification()
    }

    private fun startPlaybackOrWarn() {
        // When the engine is not ready, the user sees a message and is sent to speech settings
        // instead of starting playback.
        if (HistoryViewModel.Companion.isTtsReady()) { // start reading.
            startPlayback()
        } else {
            log("TTS is not ready yet...")
            viewModel.setSpeaking(false)
            (activity as MainActivity?)?.showMessage("Text to speech engine is not ready!")
            openSpeechSettings()
        }
    }
    // endregion Playback

    // region Ad management

    private fun countClickForAd() {
        // clickCount lives in the companion and is shared; with 0 at the start, the 16th call
        // brings it to 16, which is above 15, and from then on every call shows a loaded
        // interstitial until the AdManager callback resets the count.
        log("click: $clickCount")
        clickCount++
        if (clickCount > 15) {
            // Nothing is shown while the interstitial has not loaded or the fragment has no
            // activity.
            if (ads.isInterstitialLoaded()) {
                activity?.let {
                    ads.showInterstitial(it)
                }
            }
        }
    }

    private fun resetClickCount() {
        clickCount = 0
    }
    // endregion Ad management

    // region ListView actions

    private fun scrollToTop() {
        log("Scroll to top")
        rvVH.scrollToTop()
    }

    private fun reloadPage() {
        log(">>Reloading<<")
        // Pull-to-refresh reloads the saved URL from the top, not from the current line.
        loadUrl(HistoryViewModel.Companion.getSavedUrl(), 0)
    }

    /**
     * A text tap narrates from that line, while a link or image tap loads its href inside the app.
     */
    private fun onItemClick(position: Int, item: BaseEntity) {
        when (item) {
            is TextEntity -> onTextClicked(position, item)
            is UrlLinkEntity -> openLink(item.href)
            is ImageEntity -> openLink(item.href)
            else -> log("unhandled click for $item")
        }
    }

    /**
     * A long press opens links and images in another app instead of the narrator.
     */
    private fun onItemLongClick(position: Int, item: BaseEntity) {
        when (item) {
            is UrlLinkEntity -> openUrlInBrowser(item.href)
            is ImageEntity -> openUrlInBrowser(item.href)
            else -> log("unhandled LongClick for $item")
        }
    }

    private fun onTextClicked(position: Int, textEntity: TextEntity) {
        // Blank text lines are skipped because there is nothing to speak.
        if (!textEntity.text.isBlank()) {
            log("Text clicked #$position: $textEntity")
            ttsController.playFrom(position, textEntity)
        } else {
            log("Text is blank")
        }
    }

    private fun openUrlInBrowser(url: String) {
        // The URL is trimmed before parsing; when no app can handle it, the failure is only
        // logged.
        val intent = Intent(Intent.ACTION_VIEW, url.trim().toUri())
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            log("No app opens $url: $e")
        }
    }

    private fun submitSearchQuery(query: String) {
        log(">>Submit Query<< $query")
        val q = query.trim()
        // A valid URL is loaded directly; any other text goes to the search panel, and only
        // searches are reported to analytics.
        if (UrlUtils.isValidUrl(q)) {
            loadUrl(q, 0)
        } else {
            showSearchResults(searchResultMVH)
            searchResultMVH.search(q)

            analytics.logSearch(q)
        }
    }
    // endregion ListView actions

    // region Container
    private fun showSearchResults(cMVH: ModalContainer) {
        // always close all containers when switching.
        if (!cMVH.isOpen()) {
            // Unlike toggleModal, this only opens: if the results panel is already open it stays
            // open, and the overlays are hidden either way.
            hideAllModals()
            cMVH.setOpen(true)
        }
        overlayContainer.forEach {
            it.setOverlayVisible(false)
        }
    }

    private fun updateSearchBar() {
        if (toggleModal(searchBarMVH)) {
            viewModel.pageState.value?.let {
                searchBarMVH.showPage(it)
            }
        }
    }

    // toggles the given container and returns whether it is now visible
    private fun toggleModal(cMVH: ModalContainer): Boolean {
        // always close all containers when switching.
        if (!cMVH.isOpen()) {
            // Example: with links open, toggling bookmarks closes links, opens the editor, returns
            // true and hides the overlays; toggling the open editor closes it, returns false and
            // shows them again.
            hideAllModals()
        }
        val isVisible = cMVH.toggle()
        // Overlay visibility always follows the panel's new state in opposite.
        overlayContainer.forEach {
            it.setOverlayVisible(!isVisible)
        }
        return isVisible
    }

    private fun togglePlaybackSettings() {
        toggleModal(playbackSettingsMVH)
    }

    /**
     * True when at least one registered panel is open.
     */
    private fun isModalOpen() = modalContainers.firstOrNull { it.isOpen() } != null

    /**
     * Closes every registered panel without showing the overlays, so callers pair it with
     * showOverlays or a panel open.
     */
    private fun hideAllModals() = modalContainers.forEach { it.setOpen(false) }
    // endregion Container

    private fun showOverlays() {
        // Every call counts one ad click before the overlays return.
        countClickForAd()
        overlayContainer.forEach {
            it.setOverlayVisible(true)
        }
    }

    private fun onSleepTimerFinished() {
        log("Sleep timer activated! ")
        // When the sleep timer ends, the hosting activity is finished, which stops the screen.
        finishActivity()
    }

    private fun finishActivity() {
        activity?.let { it.finish() }
    }

    // region Menus
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflated into the top toolbar set as the action bar, and item taps go through
        // menuHandler.
        inflater.inflate(R.menu.menu_main, menu)
    }
    // endregion Menus

    companion object {
        /**
         * Kept in the companion, so the count is shared by every instance and lasts as long as the
         * class is loaded.
         */
        private var clickCount = 0

        /**
         * Every message is written at debug level under one tag.
         */
        private fun log(msg: String) = Log.d("Narrator: MainF", msg)
    }
}
