/*
 * Downloads a web page with Jsoup, strips it down with a safelist and flattens its body into text,
 * image and link entities for a PageEntity. load resets retryCount and calls startLoading, which
 * launches a Main-thread coroutine that runs fetchPage on the IO dispatcher. A failed attempt is
 * retried until three attempts have failed, and then onError is called. fetchPage sends each body
 * child to parseNode, which passes text to parseText and elements to parseElement, and
 * parseElement recurses into child nodes. Starting a new load cancels the previous job if it is
 * still active.
 */
package twitch.angelandroidapps.sushuoweb.data.jsoup

import android.util.Log
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Entities
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.safety.Safelist
import org.jsoup.select.Elements
import java.text.BreakIterator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitch.angelandroidapps.sushuoweb.animation.UrlUtils
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.BaseEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.ImageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.PageEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.TextEntity
import twitch.angelandroidapps.sushuoweb.domain.entities.tts.UrlLinkEntity

class JsoupHandler {

	companion object Logger {
		private fun log(message: String): Int {
			return Log.d(
				"App: JSoupH",
				message
			)
		}
	}

	/**
	 * Only h1 and h2 set the heading flag, so text in h3 to h6 is not flagged as a heading.
	 */
	private val headingTags = arrayOf("h1", "h2")
	private var loadJob: Job? = null
	/**
	 * Shared by startLoading, which counts failures, and createConnection, which scales the
	 * timeout from it.
	 */
	private var retryCount = 0
	private val outputSettings: Document.OutputSettings
	private val cleaner: Safelist

	init {
		outputSettings =
			Document.OutputSettings()
		// Pretty printing would add newlines to the cleaned HTML, and parseText splits on
		// newlines, so it is turned off.
		outputSettings.prettyPrint(false)
		// Just init a cleaner for later use.
		cleaner = Safelist.relaxed()
			.removeTags("b", "em", "i", "q", "s", "sub", "tt", "u")
			.removeTags("span", "strong", "small")
			.addTags("h1", "h2", "h3", "h4", "h5", "h6")
			.addTags("tr", "tl", "title", "noscript")
			.addTags("option", "label")
			.removeAttributes("img", "onerror")
	}

	private fun startLoading(
		url: String,
		onSuccess: (PageEntity?) -> Unit,
		onError: (String) -> Unit,
	) {
		Logger.log("loading $url (retries: $retryCount)")
		loadJob?.let { lastJob ->
			if (lastJob.isActive) {
				Logger.log("Cancelling previous LOADING...")
				lastJob.cancel()
			}
		}
		// A retry calls this function again from inside the catch block, so loadJob then points to
		// the newly launched job.
		loadJob =
			CoroutineScope(Dispatchers.Main).launch {
				try {
					val page = withContext(Dispatchers.IO) {
						fetchPage(this, url)
					}
					onSuccess.invoke(page)
				} catch (e: Exception) {
					// a cancelled load ends here without a retry
					if (e is CancellationException) throw e
					retryCount++
					Logger.log("load Exception ($url) $e" + " (retry count $retryCount")
					// Trace: a failure at 0 makes the count 1 and retries, then 2 and retries
					// again, then 3 and reports. That is three attempts in all, with timeouts of
					// 2000, 4000 and 6000.
					if (retryCount < 3) {
						Logger.log("Retrying...")
						startLoading(url, onSuccess, onError)
					} else {
						onError.invoke(e.message ?: e.toString())
					}
				}
			}
	}

	private fun isHeadingTag(element: Element): Boolean = headingTags.contains(element.normalName())

	private fun parseText(
		text: String,
		isHeading: Boolean = false,
	): List<BaseEntity> {
		var cleanedText = text
		// Blank text gives an empty list, not null.
		if (text.isBlank()) return emptyList()
		// remove symbols
		cleanedText = cleanedText
			.replace("[^\\s\\p{Z}\\p{L}\\p{N}\\p{P}]".toRegex(), "")
			.replace("&nbsp;|&amp;|\\|".toRegex(), "")
		// o_OBr is the marker that fetchPage appends to br and p elements. Pieces longer than 500
		// characters go to splitSentences, which always sets the heading flag to false.
		return cleanedText.split("o_OBr|\\t\\t|　|\u00A0|\\n".toRegex())
			.filter { it.isNotBlank() && !isPunctuation(it.trim()) }
			.mapNotNull { sentence ->
				if (sentence.length > 500) {
					// We have long text. split by sentence
					splitSentences(sentence)
				} else {
					listOf(TextEntity(sentence.trim(), isHeading))
				}
			}.flatten()
	}

	/**
	 * Only one-character ASCII punctuation counts here: "," is dropped, but "..." is kept.
	 */
	private fun isPunctuation(text: String): Boolean = text.length == 1 && "\\p{Punct}".toRegex().matches(text)

	private fun parseElement(
		element: Element,
		isHeading: Boolean,
	): List<BaseEntity>? {
		// Returning null drops the element together with its whole subtree.
		val tag = element.normalName()
		if (tag.equals("script", true)) {
			Logger.log("ignoring script")
			return null
		}
		if (tag.equals("option", true)) {
			Logger.log("ignoring option")
			return null
		}
		if (tag.equals("label", true)) {
			Logger.log("ignoring label")
			return null
		}
		val result = ArrayList<BaseEntity>()
		val imageSrc = extractImageSrc(element)
		// check if we have a link
		val href = element.attr("href")
		// Without an href, an ImageEntity is added only when this element is the img itself. A
		// wrapper such as a div reaches its nested img through the recursion below, so the image
		// is not added twice.
		if (href.isEmpty()) {
			// no link: keep the image of an img element and parse the child nodes, which hold
			// any nested image
			if (imageSrc.isNotEmpty() && element.normalName() == "img") {
				result.add(ImageEntity(extractImageSrc(element), ""))
			}
			// The heading flag passes down to every descendant.
			val hasHeading = isHeadingTag(element) || isHeading
			result.addAll(
				element.childNodes().mapNotNull {
					parseNode(it, hasHeading)
				}.flatten(),
			)
			return result
		}
		// ignore JS links
		if (href.startsWith("javascript", true)) {
			Logger.log("    !! ignoring js (href)")
			return null
		}
		// absUrl returns an empty string when the href can't be made absolute; that case is
		// handled further below.
		val linkUrl = element.absUrl("href")

		if (imageSrc.isNotEmpty()) {
			val imageEntity = ImageEntity(extractImageSrc(element), linkUrl)
			if (result.isNotEmpty() && imageEntity == result.last()) {
				Logger.log("Same image already exist: $imageEntity")
			} else {
				result.add(imageEntity)
			}
		}
		// Only the link element's own tag counts here; an inherited isHeading flag is ignored.
		val headingLink = isHeadingTag(element)
		if (linkUrl.isEmpty()) {
			Logger.log("    !! UNKNOWN $element")
			return result
		}
		val plainText = element.text()
		if (plainText.isEmpty()) {
			Logger.log("    !! link without text $linkUrl")
			result.add(UrlLinkEntity(linkUrl, isHeader = headingLink))
		} else {
			// select("*") returns the link element itself followed by all its descendants, in
			// document order.
			val linkElements = element.select("*")
			result.addAll(parseLinkElements(linkElements, linkUrl, headingLink))
		}
		return result
	}

	private fun parseLinkElements(
		linkElements: Elements,
		linkUrl: String,
		isHeader: Boolean = false,
	): List<BaseEntity> {
		val result = ArrayList<BaseEntity>()
		val sb = StringBuilder()
		var shortText = ""
		// Example: <a>Read<div>the story</div></a> gives text1 "Read" and text2 " the story", with
		// a leading space.
		linkElements
			.map { Entities.unescape(it.ownText()).replace("o_OBr", "").trim() }
			.filter { it.isNotBlank() }
			.forEachIndexed { index, text ->
				// the first text is the short text, the others make up the full text
				if (index == 0) {
					shortText = text
				} else {
					sb.append(" ")
					sb.append(text)
				}
			}
		result.add(
			UrlLinkEntity(
				linkUrl,
				text1 = shortText,
				text2 = sb.toString(),
				isHeader = isHeader
			)
		)
		return result
	}

	private fun splitSentences(text: String): List<BaseEntity>? {
		// Sentence boundaries come from the default locale. Each segment is trimmed, and the
		// result is null when there are no segments.
		val boundary = BreakIterator.getSentenceInstance()
		boundary.setText(text)
		var start = boundary.first()
		var end = boundary.next()
		val list = ArrayList<BaseEntity>(30)
		while (end != BreakIterator.DONE) {
			list.add(
				TextEntity(
					text.substring(start, end).trim(),
					false
				)
			)
			start = end
			end = boundary.next()
		}
		return if (list.isEmpty()) null else list
	}

	/**
	 * With the retry counter at 0, 1 and 2, timeout receives 2000, 4000 and 6000.
	 */
	private fun createConnection(url: String): Connection {
		// the timeout grows with each retry
		val connection = Jsoup
			.connect(UrlUtils.decodeUrl(url))
			.followRedirects(true)
			.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
			.ignoreHttpErrors(false)
			.timeout((retryCount + 1) * 2000)
		// Logs the decoded URL and the timeout that was actually set.
		Logger.log("parsed: ${connection.request().url() } ${connection.request().timeout()}")
		return connection
	}

	/**
	 * select includes the element itself, so an img element finds its own src. The result is empty
	 * when there is no img.
	 */
	private fun extractImageSrc(element: Element): String = element.select("img").firstOrNull()?.absUrl("src") ?: ""

	private suspend fun fetchPage(
		scope: CoroutineScope,
		url: String,
	): PageEntity? {
		Logger.log("Start loading $url")
		// Because ignoreHttpErrors is false, an HTTP error status throws here, and startLoading
		// counts it as a failed attempt.
		val html = createConnection(url).execute().parse().outerHtml()
		Logger.log("loaded html.")
		if (abortIfCancelled(scope, url, "parsed document")) {
			return null
		}
		// Tags outside the safelist are dropped but their text is kept, and script is not in the
		// relaxed list.
		val cleanHtml = Jsoup.clean(html, url, cleaner, outputSettings)
		val bodyDocument = Jsoup.parse(cleanHtml)
		if (abortIfCancelled(scope, url, "clean up document")) {
			return null
		}
		// The marker is added as text so that parseText can split paragraphs and line breaks on
		// it.
		bodyDocument.select("br,p").append("o_OBr")
		val title = bodyDocument.title()
		Logger.log("Title: $title")
		val body = bodyDocument.body()
		val rendered = ArrayList<BaseEntity>()

		// Cancellation is checked only before each top-level node, not inside the recursion.
		body.childNodes().forEach { node: Node ->
			if (abortIfCancelled(scope, url, "parse child node")) {
				return null
			}
			parseNode(node, false)?.let {
				rendered.addAll(it)
			}
		}
		return PageEntity(title, rendered)
	}

	private fun abortIfCancelled(
		scope: CoroutineScope,
		url: String,
		where: String,
	): Boolean {
		// This scope is the withContext scope, so cancelling loadJob makes it inactive.
		if (!scope.isActive) {
			Logger.log("canceled $where ($url)")
			return true
		}
		return false
	}

	private fun parseNode(
		node: Node,
		isHeading: Boolean,
	): List<BaseEntity>? =
		if (node is TextNode) {
			parseText(node.wholeText, isHeading)
		} else if (node is Element) {
			parseElement(node, isHeading)
		} else {
			Logger.log("Unhandled node $node")
			null
		}

	fun load(
		url: String,
		onSuccess: (PageEntity?) -> Unit,
		onError: (String) -> Unit,
	) {
		// Each new load starts with a zeroed counter, so it gets its full retries and the first
		// attempt passes 2000 to timeout in createConnection.
		retryCount = 0
		startLoading(UrlUtils.normalizeUrl(url), onSuccess, onError)
	}
}
