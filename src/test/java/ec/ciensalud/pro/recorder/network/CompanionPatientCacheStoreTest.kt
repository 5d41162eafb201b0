/*
 * Checks CompanionPatientCacheStore, a file-backed list of patient summary cards kept newest
 * first. The tests reopen the store on the same folder so that reads come from disk. They check
 * ordering, local search matching, which cards are refused, the size cap and the quick-pick slice,
 * and that an unreadable or cleared file reads as empty.
 */
package ec.ciensalud.pro.recorder.network

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class CompanionPatientCacheStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var dir: File

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        dir = tmp.newFolder("vault")
    }

    /**
     * Only the id, identifier and name are set; the other fields keep their defaults unless they
     * are copied in.
     */
    private fun card(id: String, identifier: String, name: String) = PatientSummaryCardData(id, identifier, name)

    @Test fun rememberedPatientsComeBackMostRecentFirstAndSearchable() {
        val store = CompanionPatientCacheStore(dir)
        store.rememberAll(listOf(card("p1", "1710034065", "José Pérez"), card("p2", "0912345678", "Ana López")))
        store.remember(card("p3", "1799999999", "Ana María Pérez").copy(medicationsSummary = "Losartán 50 mg"))
        val reopened = CompanionPatientCacheStore(dir)
        // rememberAll kept p1 before p2, and the later single remember put p3 in front.
        assertEquals(listOf("p3", "p1", "p2"), reopened.loadCached().map { it.patientId })
        assertEquals("Losartán 50 mg", reopened.loadCached().first().medicationsSummary)
        // Case, accents and extra spaces are ignored, and every word in the query must match.
        assertEquals(listOf("p1"), reopened.searchLocal("  JOSE   perez ").map { it.patientId })
        assertEquals(listOf("p3", "p2"), reopened.searchLocal("ana").map { it.patientId })
        // Word order does not matter, but both words must appear, which only p3 satisfies.
        assertEquals(listOf("p3"), reopened.searchLocal("perez ana").map { it.patientId })
        // A part of an identifier also matches.
        assertEquals(listOf("p2"), reopened.searchLocal("091234").map { it.patientId })
        // A blank query returns the whole cache in cache order.
        assertEquals(listOf("p3", "p1", "p2"), reopened.searchLocal(" ").map { it.patientId })
    }

    @Test fun duplicatesDemoPatientsAndOverflowAreDropped() {
        val store = CompanionPatientCacheStore(dir)
        store.remember(card("p1", "1710034065", "José Pérez"))
        // A card with the same identifier replaces the earlier card instead of adding a second
        // one.
        store.remember(card("p1-new", "1710034065", "José A. Pérez"))
        store.remember(card("x", "DEMO-1", "Demo"))
        store.remember(card("synthetic-2", "555", "Sintético"))
        store.remember(card("", "", ""))
        // The DEMO- identifier, the synthetic- id and the empty card were all dropped.
        assertEquals(listOf("p1-new"), store.loadCached().map { it.patientId })
        (1..55).forEach { store.remember(card("n$it", "id$it", "Paciente $it")) }
        val cached = store.loadCached()
        // p1-new plus 55 new cards makes 56; the cap keeps the newest 50, with n55 first.
        assertEquals(50, cached.size)
        assertEquals("n55", cached.first().patientId)
        // The quick pick shows 8 of them.
        assertEquals(8, store.listAvailableForQuickPick().size)
    }

    @Test fun unreadableOrClearedCacheIsEmpty() {
        File(dir, "patient_summaries_v1.enc").writeBytes(ByteArray(40) { 5 })
        val store = CompanionPatientCacheStore(dir)
        assertTrue(store.loadCached().isEmpty())
        store.remember(card("p1", "1", "A"))
        assertEquals(1, store.loadCached().size)
        store.clear()
        assertTrue(store.searchLocal("a").isEmpty())
    }
}
