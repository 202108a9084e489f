package callback

typealias RefreshCallback<T> = () -> T
