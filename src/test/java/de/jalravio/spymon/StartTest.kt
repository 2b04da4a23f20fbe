package de.jalravio.spymon

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun bannerShowsVersionAndVendorCount() {
        val h = Host()
        val log = h.log
        assertTrue(log, log.contains("SpyMon v1.5"))
        val n = Regex("Hersteller-DB: (\\d+) Einträge").find(log)!!.groupValues[1].toInt()
        assertTrue("$n", n > 10_000)
        assertTrue(log, log.contains("Berechtigungen ok"))
    }

    @Test fun ouiNamesTheRegisteredVendor() {
        val h = Host()
        h.run("oui 00:22:72:11:22:33")
        assertTrue(h.log, h.log.contains("00:22:72:11:22:33 → American Micro-Fuel Device Corp."))
        h.run("oui 02:00:00:00:00:01")
        assertTrue(h.log, h.log.contains("→ unbekannt"))
    }
}
