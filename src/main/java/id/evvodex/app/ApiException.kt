package id.evvodex.app

/** Error dari backend, membawa kode HTTP dan pesan. */
class ApiException(val code: Int, message: String) : Exception(message)
