/*
 * Evaluates a segment's trigger conditions against a request URL. isMatchArray folds the
 * per-condition results from left to right, and each condition's logicalOperator joins it to the
 * running result. isRuleMatch pulls the chosen URL component, handles case, applies the match
 * operator and then negation. Cookie validators and URLs that fail to parse yield false.
 */
package rule

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext

import java.net.URL

import org.slf4j.LoggerFactory

import settings.Condition

import utils.NetFunnelInitialize

/** 셋팅 Json 파일의 Conditions를 분석하고, 조건을 검사합니다. */
class NetFunnelRuleMacher(private val config: NetFunnelInitialize) {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val log: Logger =
        loggerContext.getLogger(NetFunnelRuleMacher::class.java).apply { level = config.logLevel }

    /** 여러 개의 룰을 조건과 함께 계산하여 최종 bool 값을 반환합니다. */
    fun isMatchArray(conditions: List<Condition>, requestUrl: String): Boolean {
        // An empty condition list never triggers.
        if (conditions.isEmpty()) return false

        var result = isRuleMatch(conditions.first(), requestUrl)

        for (i in 1 until conditions.size) {
            val condition = conditions[i]
            val match = isRuleMatch(condition, requestUrl)
            // The operator on condition i joins it to everything before it, and the first
            // condition's operator is ignored. There is no precedence: [A, OR B, AND C] computes
            // (A || B) && C. A missing operator counts as AND; an unknown one keeps the prior
            // result and drops this match.
            val logicalOperator = condition.logicalOperator?.uppercase() ?: "AND"
            result =
                when (logicalOperator) {
                    "AND" -> result && match
                    "OR" -> result || match
                    else -> result
                }
        }
        return result
    }

    /** 하나의 규칙을 분석하고 결과를 반환합니다. */
    private fun isRuleMatch(condition: Condition, requestUrl: String): Boolean {
        val validator = condition.validator ?: ""
        val component = condition.component ?: ""
        var result = false

        // Conditions with a Cookie validator never match here.
        if (validator == "Cookie") {
            return false
        } else {
            // Null only when the URL fails to parse; an unknown component yields "" and is still
            // compared.
            val matchValue: String = extractComponentFromUrl(requestUrl, component) ?: return false

            val compareCase = condition.caseSensitive ?: false
            val triggerValue = (condition.triggerValue ?: "")

            // Without case sensitivity both sides are lowercased, so trigger "/Shop" with
            // StartsWith matches path "/shop/x".
            val comparedValue = if (compareCase) matchValue else matchValue.lowercase()
            val comparedTrigger = if (compareCase) triggerValue else triggerValue.lowercase()

            when (condition.matchOperator) {
                "Equals" -> result = comparedValue == comparedTrigger
                "StartsWith" -> result = comparedValue.startsWith(comparedTrigger)
                "EndsWith" -> result = comparedValue.endsWith(comparedTrigger)
                "Contains" -> result = comparedValue.contains(comparedTrigger)
                "Regex" -> {
                    // Regex uses the original strings and relies on IGNORE_CASE instead of the
                    // lowercased copies. An unknown matchOperator leaves result false.
                    val options = if (compareCase) emptySet() else setOf(RegexOption.IGNORE_CASE)
                    result = Regex(triggerValue, options).containsMatchIn(matchValue)
                }
                "Exists" -> result = checkExists(component = component, value = matchValue)
            }

            // Negation runs last, so a negated condition with an unknown operator evaluates to
            // true.
            return if (condition.negate == true) !result else result
        }
    }

    /** 검사 대상에서 URL | Path | Query | Domain 데이터를 추출합니다. */
    private fun extractComponentFromUrl(url: String, component: String): String? {
        return try {
            // A missing or unknown protocol makes URL throw; the catch below turns that into null.
            val parsedUrl = URL(url)
            when (component) {
                "Path" -> parsedUrl.path
                "Query" -> parsedUrl.query ?: ""
                "Domain" -> parsedUrl.host
                "URL" -> url
                else -> ""
            }
        } catch (e: Exception) {
            log.error("[NetFUNNEL] Extract Component From Url Exception : $e")
            null
        }
    }

    /**
     * Exists holds only for a non-empty Path or Query, so Domain and URL components never satisfy
     * it.
     */
    private fun checkExists(component: String, value: String): Boolean {
        val needExist = listOf("Path", "Query")
        return component in needExist && value.isNotEmpty()
    }
}
