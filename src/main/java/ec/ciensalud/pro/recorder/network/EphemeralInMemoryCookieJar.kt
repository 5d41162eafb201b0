/*
 * Keeps HTTP cookies only in memory, grouped by lowercased host; OkHttp calls saveFromResponse
 * after each response and loadForRequest before each request, and wipe empties everything. Each
 * host's list is locked while it is read or changed.
 */
package ec.ciensalud.pro.recorder.network

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Cookie jar solo en memoria; no se persiste en disco.
 */
class EphemeralInMemoryCookieJar : CookieJar {
    private val store = ConcurrentHashMap<String, MutableList<Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val key = url.host.lowercase(Locale.ROOT)
        val list = store.computeIfAbsent(key) { mutableListOf() }
        synchronized(list) {
            for (c in cookies) {
                // A cookie with the same name and path replaces the stored one. An already expired
                // cookie only deletes it, which is how a server removes a cookie.
                list.removeAll { it.name == c.name && it.path == c.path }
                if (c.expiresAt > System.currentTimeMillis()) {
                    list.add(c)
                }
            }
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val result = mutableListOf<Cookie>()
        // Every host is scanned, so Cookie.matches applies the domain, path and secure rules, not
        // the storage key.
        for (entry in store.entries) {
            synchronized(entry.value) {
                entry.value.removeAll { it.expiresAt <= now }
                for (cookie in entry.value) {
                    if (cookie.matches(url)) {
                        result.add(cookie)
                    }
                }
            }
        }
        return result
    }

    fun wipe() {
        for (entry in store.entries) {
            synchronized(entry.value) {
                entry.value.clear()
            }
        }
        store.clear()
    }
}
