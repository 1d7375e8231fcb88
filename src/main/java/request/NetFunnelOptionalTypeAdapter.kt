/*
 * Lets Gson read and write Optional values: reading turns JSON null into an empty Optional and
 * otherwise deserializes the Optional's single type argument, while writing emits the contained
 * value or JSON null. The logger level is set from the config when the adapter is built.
 */
package request

import ch.qos.logback.classic.LoggerContext

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Optional

import org.slf4j.LoggerFactory

import utils.NetFunnelInitialize

// Optional 타입의 객체에 대한 Gson의 Json 파싱을 위한 TypeAdapter 구성
class NetFunnelOptionalTypeAdapter<T : Any>(
    private val config: NetFunnelInitialize
) : JsonDeserializer<Optional<T>>, JsonSerializer<Optional<T>> {
    val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
    private val log = loggerContext.getLogger(NetFunnelOptionalTypeAdapter::class.java)

    init {
        // 기능 구동 간 수행 로그 레벨 조정
        log.level = config.logLevel
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Optional<T> {
        // A JSON null gives Optional.empty() before any type check, so it never reaches the
        // ParameterizedType branch.
        if (json.isJsonNull) return Optional.empty()
        // Optional<T>의 T 타입 추출
        if (typeOfT is ParameterizedType) {
            // For Optional<String>, index 0 is String; a raw Optional type is not a
            // ParameterizedType and goes to the throwing branch.
            val actualType = typeOfT.actualTypeArguments[0]
            log.info("[NetFUNNEL] Json Parse")
            // ofNullable turns a null result from the nested deserialization into an empty
            // Optional instead of an exception.
            return Optional.ofNullable(context.deserialize<T>(json, actualType))
        } else {
            log.error("[NetFUNNEL] Unexpected type of argument : $typeOfT")
            throw JsonParseException("Expected ParameterizedType but got $typeOfT")
        }
    }

    override fun serialize(src: Optional<T>, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return if (src.isPresent) {
            context.serialize(src.get())
        } else {
            // An empty Optional is written as JSON null, which deserialize reads back as empty.
            JsonNull.INSTANCE
        }
    }
}
