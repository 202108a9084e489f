package ZendeRel

import retrofit2.HttpException

/** The outcome of a Retrofit call made through [await]. */
sealed class ApiResult<out T> {
    class Success<T>(val body: T, val raw: okhttp3.Response) : ApiResult<T>()
    class Failure(val error: Throwable) : ApiResult<Nothing>()
    class HttpError(val exception: HttpException, val raw: okhttp3.Response) : ApiResult<Nothing>()
}
