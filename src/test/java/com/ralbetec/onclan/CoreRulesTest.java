/*
 * Checks the helpers that sessions, chat and feed depend on: OnClanUtil's token check against
 * stored Prefs, its timestamp formatting and parsing, and ObjectId's hex form and order.
 */
package com.ralbetec.onclan;

import android.content.Context;

import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.ObjectId;

import me.alexrs.prefs.lib.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the session gate, chat and feed rest on: token status, timestamps, parcels. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void accessTokenIsValidOnlyWhileTokenStoredAndExpireDateAhead() {
        // Expiry is kept in seconds, hence the division.
        long now = System.currentTimeMillis() / 1000;
        Prefs.with(context).save("accessToken", "token");
        // An expiry equal to now already counts as expired; 60 seconds ahead is valid.
        Prefs.with(context).save("expireDate", now);
        assertEquals(AccessTokenStatus.EXPIRED.ordinal(), OnClanUtil.checkAccessTokenStatus(context));
        Prefs.with(context).save("expireDate", now + 60);
        assertEquals(AccessTokenStatus.VALID.ordinal(), OnClanUtil.checkAccessTokenStatus(context));
        // An empty token counts as expired even with an expiry still ahead.
        Prefs.with(context).save("accessToken", "");
        assertEquals(AccessTokenStatus.EXPIRED.ordinal(), OnClanUtil.checkAccessTokenStatus(context));
    }

    @Test
    public void timestampsRoundTripSortAsTextAndPrintForChatAndFeed() {
        // The 123 ms survive in the text, but getFullUnixTime returns whole seconds.
        String stamp = OnClanUtil.parseFullTime(1434355200123L);
        assertEquals("2015-06-15T08:00:00.123Z", stamp);
        assertEquals(1434355200L, OnClanUtil.getFullUnixTime(stamp));
        // A stamp one second later compares greater as plain text, so the strings sort by time.
        assertTrue(stamp.compareTo(OnClanUtil.parseFullTime(1434355201000L)) < 0);
        assertEquals(0L, OnClanUtil.getFullUnixTime(null));

        long now = System.currentTimeMillis() / 1000;
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now * 1000)),
                OnClanUtil.printChatTime(now));
        assertEquals(context.getString(R.string.just_now), OnClanUtil.printLongTime(context, now - 10));
        // 150 seconds ago reads as 2 minutes; three hours and five seconds ago reads as 3 hours.
        assertEquals(context.getString(R.string.minutes_ago, 2L), OnClanUtil.printLongTime(context, now - 150));
        assertEquals(context.getString(R.string.hours_ago, 3L), OnClanUtil.printLongTime(context, now - 3 * 3600 - 5));
        // 65 seconds prints as minutes and zero-padded seconds.
        assertEquals("1:05", OnClanUtil.calculateVoiceLength(65));

        String first = new ObjectId().toHexString();
        String second = new ObjectId().toHexString();
        assertTrue(first.matches("[0-9a-f]{24}"));
        // Ids made one after another sort in creation order as text.
        assertTrue(first.compareTo(second) < 0);
    }
}
