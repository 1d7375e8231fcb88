package request

import java.lang.reflect.Type

// 외부 요청 모듈과의 통신을 위한 인터페이스
interface NetFunnelExternalRequest {
    /**
     * The header may be null; callers here expect a String result.
     */
    fun <T> getRequest(url:String, header:String?, type: Type): T?
    fun <T> postRequest(url: String, type: Type, body: String): T?
}
