package request

import com.galsanor.request.NetFunnelBasicExternalRequest
import utils.NetFunnelInitialize
import java.lang.reflect.Type

/**
 * The class responsible for performing HTTP requests with retry logic.
 * * Extends `NetFunnelBasicExternalRequest` to add automatic retry behavior when a request fails.
 *
 * @param config The configuration settings for NetFUNNEL.
 * @param networkTimeout The timeout duration for each request.
 * @param retryCount The number of retry attempts for failed requests.
 */
class NetFunnelRetryBasicExternalRequest(
    config: NetFunnelInitialize,
    networkTimeout: Int,
    private val retryCount: Int
) : NetFunnelBasicExternalRequest(config, networkTimeout, retryCount) {

    /**
     * Performs an HTTP GET request with retry logic.
     *
     * This method attempts to fetch data from the specified URL. If the request fails,
     * it retries up to `retryCount` times before returning `null`.
     *
     * @param url The URL to send the GET request to.
     * @param header An optional header string for the request.
     * @param type The expected response type.
     * @return The response object if successful, otherwise `null`.
     */
    override fun <T> getRequest(url: String, header: String?, type: Type): T? {
        // The range is inclusive, so retryCount 2 makes up to 3 calls with no delay between them.
        // A negative retryCount makes no call and returns null.
        for (attempt in 0..retryCount) {
            val result = super.getRequest<T>(url, header, type)

            // Only a null result counts as failure. Any non-null response ends the loop, whatever
            // its content.
            if (result != null) {
                return result
            }
        }
        // Reached only after every attempt returned null.
        return null
    }

    /**
     * Performs an HTTP POST request with retry logic.
     *
     * This method sends a POST request to the specified URL with a payload. If the request fails,
     * it retries up to `retryCount` times before returning `null`.
     *
     * @param url The URL to send the POST request to.
     * @param type The expected response type.
     * @param body The request payload.
     * @return The response object if successful, otherwise `null`.
     */
    override fun <T> postRequest(url: String, type: Type, body: String): T? {
        // Same attempt rule as getRequest(): retryCount + 1 calls, back to back, and the same body
        // is re-sent each time.
        for (attempt in 0..retryCount) {
            val result = super.postRequest<T>(url, type, body)

            // Only a null result counts as failure. Any non-null response ends the loop.
            if (result != null) {
                return result
            }
        }
        return null
    }
}
