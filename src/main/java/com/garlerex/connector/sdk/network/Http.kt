package com.garlerex.connector.sdk.network

import java.util.Properties

/**
 * HTTP constants and the app's plain settings (src/main/resources/garlerex.properties). Each setting can be
 * overridden by the system property "garlerex.<name>", e.g. garlerex.baseUrl for tests.
 */
object Http {
    enum class Method { GET, POST, PUT, DELETE }

    enum class HeaderValue(val value: String) {
        FORM("application/x-www-form-urlencoded; charset=utf-8"),
        JSON("application/json; charset=utf-8"),
        PLAIN("text/plain; charset=utf-8"),
        ENCRYPTED("text/x-encrypted; charset=utf-8")
    }

    private val settings: Properties by lazy {
        Properties().apply {
            Http::class.java.classLoader?.getResourceAsStream("garlerex.properties")?.use { load(it) }
        }
    }

    fun setting(name: String): String =
        System.getProperty("garlerex.$name") ?: settings.getProperty(name)
        ?: throw IllegalStateException("garlerex.properties has no $name")

    fun baseUrl(): String = setting("baseUrl")

    /** The key shared with the server. */
    fun encryptionKey(): String = setting("sharedKey")

    fun getWebServiceHash(): String = encryptionKey()

    val username: String get() = setting("username")

    val password: String get() = setting("password")
}
