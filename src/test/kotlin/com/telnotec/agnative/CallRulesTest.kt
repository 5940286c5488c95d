/*
 * Checks two stores the call screens rely on, without any UI. MissedCalls are kept per login in
 * shared preferences under "missed:" plus the login, and Contacts are fed by "contacts" core
 * events and ordered by last use. Each test seeds state, reloads from storage and checks list
 * contents and order.
 */
package com.telnotec.agnative

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the calls jobs rest on: MissedCalls keeping and fading, Contacts order and hiding. */
@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    /**
     * Every test starts as login "rules", with both stores reloaded for it.
     */
    @Before fun login() { AppState.login = "rules"; MissedCalls.load(); Contacts.load() }

    @Test fun missedCallsStayUntilSeenFadeADayAfterAndKeepTheNewestTwentyPerLogin() {
        // One hour in milliseconds. All three seeded calls are 30 h old and differ only in seenAt.
        val h = 3_600_000L
        val now = System.currentTimeMillis()
        val m = { n: String, seen: Long -> JSONObject().put("name", n).put("ext", "2").put("at", now - 30 * h).put("seenAt", seen) }
        MissedCalls.prefs!!.edit().putString("missed:rules", JSONArray().put(m("unseen", 0)).put(m("faded", now - 25 * h)).put(m("fading", now - 23 * h)).toString()).commit()
        MissedCalls.load()
        // Unseen is kept, seen 25 h ago is dropped and seen 23 h ago is kept, so a seen call fades
        // a day after it was seen.
        assertEquals(listOf("unseen", "fading"), MissedCalls.list.map { it.name })
        MissedCalls.seen(ApplicationProvider.getApplicationContext())
        assertTrue(MissedCalls.list[0].seenAt >= now)
        // seen stamps only the unseen call with the current time; the already-seen call keeps its
        // old stamp.
        assertEquals(now - 23 * h, MissedCalls.list[1].seenAt)
        repeat(25) { MissedCalls.add("c$it", "3$it", false) }
        assertEquals(20, MissedCalls.list.size)
        // 25 adds leave 20 calls, newest first, so c24 heads the list.
        assertEquals("c24", MissedCalls.list[0].name)
        AppState.login = "other"; MissedCalls.load()
        // Another login starts with its own empty list, and switching back reloads the same 20.
        assertTrue(MissedCalls.list.isEmpty())
        AppState.login = "rules"; MissedCalls.load()
        assertEquals(20, MissedCalls.list.size)
    }

    @Test fun contactsSortByNewestUseOfExtLoginOrNameAndHideRemovedUntilAddedAgain() {
        val json = """{"contacts":[{"name":"Zed","login":"zed","ext":"301"},{"name":"Amy","login":"amy","ext":"302"},{"name":"Kit","login":"kit","ext":"303"}]}"""
        Contacts.onEvent("contacts", json)
        val names = { Contacts.byRecent().map { it.name } }
        // With no use recorded yet, the order is by name.
        assertEquals(listOf("Amy", "Kit", "Zed"), names())
        // touch matches ext, login or name regardless of case. Zed at 200 stays above Kit at 100
        // after the later touch at 50, so a lower time never lowers a contact.
        Contacts.touch("303", 100); Contacts.touch("zed", 200); Contacts.touch("Zed", 50)
        assertEquals(listOf("Zed", "Kit", "Amy"), names())
        Contacts.touch("KIT", 300)
        assertEquals(listOf("Kit", "Zed", "Amy"), names())
        Contacts.remove(Contacts.list.first { it.name == "Kit" })
        Contacts.load()
        // A removal is stored, so it survives load.
        assertEquals(listOf("Zed", "Amy"), names())
        Contacts.add("kit"); Contacts.onEvent("contacts", json)
        // Adding the login back lets the next contacts event show Kit again, still first with its
        // last use of 300.
        assertEquals(listOf("Kit", "Zed", "Amy"), names())
    }
}
