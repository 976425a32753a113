/*
 * Reads an XMLTV stream event by event. Channel elements collect normalized display-name aliases
 * for each XML channel ID. Each programme element accumulates its times, title and desc until its
 * end tag commits it. A committed programme is resolved to an app channel and is dropped when that
 * fails or when its stop is not after its start. Kept programmes feed the now pick and, depending
 * on their times against nowUtc, the upcoming or recent lists. The alias map used during
 * resolution holds only channel elements that came earlier in the stream.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.IptvChannel
import com.zenvaria.tv.data.model.IptvProgram
import java.util.Locale

/**
 * Streaming XMLTV SAX handler. Receives the entire EPG stream and emits Now + Next
 * programs per channel into [nowCandidates]/[upcomingCandidates] via `repository.pickNow` and
 * `addUpcomingCandidate`. The handler also tracks recent (just-finished) programs.
 */
internal class XmlTvNowNextHandler(
    private val repository: IptvRepository,
    private val keyLookup: Map<String, IptvChannel>,
    private val xmlChannelNameMap: MutableMap<String, MutableSet<String>>,
    private val nowCandidates: MutableMap<String, IptvProgram>,
    private val upcomingCandidates: MutableMap<String, MutableList<IptvProgram>>,
    private val recentCandidates: MutableMap<String, MutableList<IptvProgram>>,
    private val nowUtc: Long,
) : org.xml.sax.helpers.DefaultHandler() {
    /**
     * Normalized ID of the open channel element; display names are attributed to it, and it is
     * cleared at the channel end tag.
     */
    private var currentXmlChannelId: String? = null
    /**
     * Normalized channel attribute of the open programme, or null outside one, which stops title
     * and desc text from being buffered.
     */
    private var currentChannelKey: String? = null
    private var currentStart: Long = 0L
    private var currentStop: Long = 0L
    private var currentTitle: String? = null
    private var currentDesc: String? = null
    /**
     * All three flags share one text buffer, and each matching start tag clears it before reading.
     */
    private var readingDisplayName = false
    private var readingTitle = false
    private var readingDesc = false
    private val textBuffer = StringBuilder()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: org.xml.sax.Attributes?) {
        // Element names are matched lowercased, preferring localName over qName.
        when ((localName ?: qName ?: "").lowercase(Locale.US)) {
            "channel" -> currentXmlChannelId = repository.normalizeChannelKey(attributes?.getValue("id").orEmpty())
            "display-name" -> {
                readingDisplayName = true
                textBuffer.setLength(0)
            }
            "programme" -> {
                currentChannelKey = repository.normalizeChannelKey(attributes?.getValue("channel").orEmpty())
                currentStart = repository.parseXmlTvDate(attributes?.getValue("start"))
                currentStop = repository.parseXmlTvDate(attributes?.getValue("stop"))
                // Title and desc are reset so nothing carries over from the previous programme.
                currentTitle = null
                currentDesc = null
            }
            "title" -> if (!currentChannelKey.isNullOrBlank()) {
                readingTitle = true
                textBuffer.setLength(0)
            }
            "desc" -> if (!currentChannelKey.isNullOrBlank()) {
                readingDesc = true
                textBuffer.setLength(0)
            }
        }
    }

    override fun characters(ch: CharArray?, start: Int, length: Int) {
        if (ch == null || length <= 0) return
        if (readingDisplayName || readingTitle || readingDesc) {
            // SAX may deliver one text node over several calls, so text is appended rather than
            // replaced.
            textBuffer.append(ch, start, length)
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        when ((localName ?: qName ?: "").lowercase(Locale.US)) {
            "display-name" -> {
                if (readingDisplayName) {
                    if (!currentXmlChannelId.isNullOrBlank()) {
                        // Display names go through the same normalization as IDs; blank results
                        // are skipped, and the set drops duplicates.
                        val label = repository.normalizeChannelKey(textBuffer.toString())
                        if (label.isNotBlank()) {
                            xmlChannelNameMap.getOrPut(currentXmlChannelId!!) { mutableSetOf() }.add(label)
                        }
                    }
                    readingDisplayName = false
                    textBuffer.setLength(0)
                }
            }
            "channel" -> currentXmlChannelId = null
            "title" -> {
                if (readingTitle) {
                    // A blank title becomes null, so the commit falls back to the placeholder
                    // title.
                    currentTitle = textBuffer.toString().trim().ifBlank { null }
                    readingTitle = false
                    textBuffer.setLength(0)
                }
            }
            "desc" -> {
                if (readingDesc) {
                    currentDesc = textBuffer.toString().trim().ifBlank { null }
                    readingDesc = false
                    textBuffer.setLength(0)
                }
            }
            "programme" -> {
                // The programme's key is resolved through the alias map and the app channel
                // lookup; a null result drops the programme.
                val channel = currentChannelKey?.let { key ->
                    repository.resolveXmlTvChannel(key, xmlChannelNameMap, keyLookup)
                }
                // Example: a start of 10:00 with a stop of 10:00 is dropped, while a stop of 10:30
                // is kept.
                if (channel != null && currentStop > currentStart) {
                    val program = IptvProgram(
                        currentTitle ?: "Unknown program",
                        currentDesc,
                        currentStart,
                        currentStop
                    )

                    // Every kept programme is offered to pickNow together with the channel's
                    // current candidate.
                    nowCandidates[channel.id] = repository.pickNow(nowCandidates[channel.id], program, nowUtc)

                    // With nowUtc at 12:00, a programme from 12:30 is upcoming and one from 11:30
                    // to 12:00 is recent. One from 11:30 to 12:30 only takes part in the now pick.
                    if (program.startUtcMillis > nowUtc) {
                        repository.addUpcomingCandidate(
                            upcomingCandidates.getOrPut(channel.id) { mutableListOf() },
                            program,
                            repository.epgUpcomingProgramLimit
                        )
                    } else if (program.endUtcMillis <= nowUtc) {
                        // Finished programmes are kept only if they ended after the channel's
                        // cutoff, and their list is capped by the channel's limit.
                        val recentCutoff = repository.recentCutoffForChannel(channel, nowUtc)
                        if (program.endUtcMillis > recentCutoff) {
                            repository.addRecentCandidate(
                                recentCandidates.getOrPut(channel.id) { mutableListOf() },
                                program,
                                repository.recentProgramLimitForChannel(channel)
                            )
                        }
                    }
                }

                // The reset also keeps title and desc elements outside a later programme from
                // being captured.
                currentChannelKey = null
                currentStart = 0L
                currentStop = 0L
                currentTitle = null
                currentDesc = null
            }
        }
    }
}
