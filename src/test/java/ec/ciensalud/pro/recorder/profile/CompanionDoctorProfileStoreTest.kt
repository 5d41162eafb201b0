/*
 * Checks CompanionDoctorProfileStore, which keeps the last server profile together with any edits
 * not yet sent. saveSynced stores a server profile and drops pending edits.
 * saveOptimisticWithPendingPatch stores a locally edited profile and merges the new patch into the
 * pending one. The tests also cover the defaults that DoctorProfileSummary and
 * UiPreferencesContract fill in and how unreadable files are handled.
 */
package ec.ciensalud.pro.recorder.profile

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class CompanionDoctorProfileStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var dir: File

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        dir = tmp.newFolder("vault")
    }

    /**
     * This covers a null altitude and both location shapes: one with only a name, and one with a
     * label, center and city.
     */
    private val serverProfile = DoctorProfileSummary.fromJson(
        JSONObject(
            """{"professional_id":"prof-1","revision":4,"professional_prefix":"Dra.","display_name":"Ana Ruiz",
               "altitude_m":null,"active_location_id":"L2",
               "practice_locations":[{"location_id":"L1","name":"Centro Norte"},{"location_id":"L2","label":"Sur","center":"Clínica Sur","city":"Quito"}],
               "response_preferences":{"response_level":"deep"},"response_care_setting":"emergencia",
               "ui_preferences":{"palette":"sapphire","density":2},
               "firmaec_certificate":{"configured":true,"status":"valid","days_remaining":30}}""",
        ),
    )

    @Test fun syncedProfileRoundTripsWithEveryServerKey() {
        CompanionDoctorProfileStore(dir).saveSynced(serverProfile, nowEpochMs = 99L)
        val cached = CompanionDoctorProfileStore(dir).load()!!
        // Whole-object equality shows that every parsed key survives the round trip through the
        // file.
        assertEquals(serverProfile, cached.profile)
        assertFalse(cached.hasPendingPatch)
        assertEquals(99L, cached.updatedAtEpochMs)
        // The headline joins the prefix and the display name with a space.
        assertEquals("Dra. Ana Ruiz", cached.profile.formattedHeadline())
        // This uses the active location L2, joining its center and city with a middle dot.
        assertEquals("Clínica Sur · Quito", cached.profile.formattedActiveLocationLine())
        // Extra ui preference keys such as density are kept for patching.
        assertEquals(2, cached.profile.uiPreferences.toPatchJson().getInt("density"))
    }

    @Test fun optimisticEditsMergeUntilASyncedSaveDropsThem() {
        val store = CompanionDoctorProfileStore(dir)
        store.saveOptimisticWithPendingPatch(
            serverProfile.copy(avatarDataUrl = "data:image/jpeg;base64,AA"),
            JSONObject("""{"avatar_data_url":"data:image/jpeg;base64,AA","ui_preferences":{"palette":"emerald"}}"""),
        )
        // The two patches merge as follows: avatar_data_url is overwritten by the later empty
        // value, while ui_preferences merges key by key, so palette stays and density is added.
        store.saveOptimisticWithPendingPatch(
            serverProfile,
            JSONObject("""{"avatar_data_url":"","ui_preferences":{"density":3}}"""),
        )
        val pending = store.load()!!
        assertTrue(pending.hasPendingPatch)
        assertEquals(
            JSONObject("""{"avatar_data_url":"","ui_preferences":{"palette":"emerald","density":3}}""").toString(),
            pending.pendingPatchValues.toString(),
        )
        // A synced save discards the pending patch, whatever it held.
        store.saveSynced(serverProfile.copy(revision = 5))
        val synced = store.load()!!
        assertNull(synced.pendingPatchValues)
        assertEquals(5, synced.profile.revision)
    }

    @Test fun missingDefaultsAndUnreadableFiles() {
        assertEquals(UiPreferencesContract(), UiPreferencesContract.fromJson(null))
        // A blank national id type falls back to cedula, and missing ui preferences fall back to
        // the defaults.
        val bare = DoctorProfileSummary.fromJson(JSONObject("""{"professional_id":"p","national_id_type":" "}"""))
        assertEquals("cedula", bare.nationalIdType)
        assertEquals(UiPreferencesContract(), bare.uiPreferences)

        val store = CompanionDoctorProfileStore(dir)
        assertNull(store.load())
        // Forty bytes of 3 do not form a readable file, so load still gives null.
        File(dir, "doctor_profile_v1.enc").writeBytes(ByteArray(40) { 3 })
        assertNull(store.load())
        // An unreadable file contributes no earlier patch and is overwritten.
        store.saveOptimisticWithPendingPatch(bare, JSONObject("""{"city":"Cuenca"}"""))
        assertEquals("""{"city":"Cuenca"}""", store.load()!!.pendingPatchValues.toString())
        store.clear()
        // After clear there is nothing left to load.
        assertNull(store.load())
    }
}
