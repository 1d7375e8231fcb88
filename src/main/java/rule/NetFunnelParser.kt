/*
 * Checks a request URL against the setting data's projects and segments. It collects a cookie key
 * for each segment whose invalidate URL appears in the request, and records the first segment
 * whose trigger conditions match. Project and segment keys are read in iteration order. Trigger
 * conditions are evaluated by a NetFunnelRuleMacher built from the same config. The result comes
 * back as a MatchResult, or null when there is no data or an exception is thrown.
 */
package rule

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext

import org.slf4j.LoggerFactory

import settings.BasicSegmentJsonData
import settings.Condition
import settings.ProjectJsonData
import settings.SettingJsonData

import utils.NetFunnelInitialize

/** 세팅 Json 파일을 분석합니다. */
class NetFunnelParser(private val config: NetFunnelInitialize) {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val log: Logger =
        loggerContext.getLogger(NetFunnelParser::class.java).apply {
            level = config.logLevel
        }

    /**
     * Prefix of every cookie key built below; for example, project "p1" and segment "s1" give
     * "_nf_key&p1&s1".
     */
    private val KEY = "_nf_key"

    /**
     * Names the project and segment of the first segment whose trigger rule matched.
     */
    data class Triggers(val matchedProjectKey: String, val matchedSegmentKey: String)
    data class MatchResult(val cookies: List<String>, val triggers: Triggers?)

    /** 세팅 Json Data를 분석하여, Cookie에서 검사할 키 값과 URL에 적용할 트리거 키 값을 반환합니다.*/
    fun settingDataParser(settingData: SettingJsonData?, requestURL: String): MatchResult? {
        val data: List<ProjectJsonData>? = settingData?.data
        val cookies = mutableListOf<String>()
        var triggered: Triggers? = null
        /**
         * Missing or empty data gives null rather than an empty MatchResult, the same result a
         * caught exception produces.
         */
        if (data.isNullOrEmpty()) return null
        try {
            data.forEach { project ->
                val projectKey = project.projectKey ?: return@forEach
                val segments: List<BasicSegmentJsonData> = project.segments ?: return@forEach
                for (segment in segments) {
                    val segmentKey: String = segment.segmentKey ?: continue
                    val invalidateURL: String? = segment.invalidateKeyUrl

                    if (!invalidateURL.isNullOrEmpty() && requestURL.contains(invalidateURL)) {
                        val key =
                            StringBuilder()
                                .append(KEY)
                                .append("&")
                                .append(projectKey)
                                .append("&")
                                .append(segmentKey)
                                .toString()
                        cookies.add(key)
                    }

                    // Only the first matching segment in iteration order is kept. Later segments
                    // skip trigger evaluation but still add cookie keys.
                    if (triggered == null) {
                        val triggers: List<Condition>? =
                            segment.trafficFilterRule?.triggerRule?.conditions
                        if (!triggers.isNullOrEmpty()) {
                            val isTriggered: Boolean =
                                NetFunnelRuleMacher(config).isMatchArray(triggers, requestURL)
                            if (isTriggered) {
                                triggered = Triggers(projectKey, segmentKey)
                            }
                        }
                    }
                }
            }
            log.info("[NetFUNNEL] Setting Data Parser")
            return MatchResult(cookies, triggered)
        } catch (e: Exception) {
            // The exception is logged and execution falls through to return null, so cookie keys
            // gathered before the failure are dropped.
            log.error("[NetFUNNEL] NetFunnelParser Error: $e")
        }
        return null
    }
}
