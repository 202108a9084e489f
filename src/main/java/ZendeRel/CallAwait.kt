/*
 * Wraps a Retrofit Call as a suspending function: await enqueues the request, maps the callback
 * into an ApiResult and resumes the coroutine with it, while attachCancellation makes coroutine
 * cancellation cancel the call.
 */
package ZendeRel

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * 协程被取消时同步取消 [call]。
 */
private fun <T : Any> attachCancellation(call: Call<T>, continuation: CancellableContinuation<ApiResult<T>>) {
    continuation.invokeOnCancellation {
        // 协程被取消时尝试中断网络请求
        runCatching { call.cancel() }
    }
}

/**
 * 协程版 API，以挂起函数形式执行 Retrofit 请求，并将结果包装为 [ApiResult]。
 */
suspend fun <T : Any> Call<T>.await(): ApiResult<T> = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            if (continuation.isCancelled) return
            continuation.resume(ApiResult.Failure(t))
        }

        override fun onResponse(call: Call<T>?, response: Response<T>) {
            // Because of runCatching, an exception thrown while mapping the response resumes the
            // coroutine with that exception instead of an ApiResult.
            val result = runCatching<ApiResult<T>> {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful status with no body, such as a 204 reply, becomes a Failure
                    // because Success needs a non-null T.
                    if (body == null) {
                        ApiResult.Failure(NullPointerException("Response body is null"))
                    } else {
                        ApiResult.Success(body, response.raw())
                    }
                } else {
                    ApiResult.HttpError(HttpException(response), response.raw())
                }
            }

            continuation.resumeWith(result)
        }
    })
    attachCancellation(this, continuation)
}
