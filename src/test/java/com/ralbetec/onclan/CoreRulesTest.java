package com.ralbetec.onclan;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.ObjectId;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.model.Buddie;

import me.alexrs.prefs.lib.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
        long now = System.currentTimeMillis() / 1000;
        Prefs.with(context).save("accessToken", "token");
        Prefs.with(context).save("expireDate", now);
        assertEquals(AccessTokenStatus.EXPIRED.ordinal(), OnClanUtil.checkAccessTokenStatus(context));
        Prefs.with(context).save("expireDate", now + 60);
        assertEquals(AccessTokenStatus.VALID.ordinal(), OnClanUtil.checkAccessTokenStatus(context));
        Prefs.with(context).save("accessToken", "");
        assertEquals(AccessTokenStatus.EXPIRED.ordinal(), OnClanUtil.checkAccessTokenStatus(context));
    }

    @Test
    public void timestampsRoundTripSortAsTextAndPrintForChatAndFeed() {
        String stamp = OnClanUtil.parseFullTime(1434355200123L);
        assertEquals("2015-06-15T08:00:00.123Z", stamp);
        assertEquals(1434355200L, OnClanUtil.getFullUnixTime(stamp));
        assertTrue(stamp.compareTo(OnClanUtil.parseFullTime(1434355201000L)) < 0);
        assertEquals(0L, OnClanUtil.getFullUnixTime(null));

        long now = System.currentTimeMillis() / 1000;
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now * 1000)),
                OnClanUtil.printChatTime(now));
        assertEquals(context.getString(R.string.just_now), OnClanUtil.printLongTime(context, now - 10));
        assertEquals(context.getString(R.string.minutes_ago, 2L), OnClanUtil.printLongTime(context, now - 150));
        assertEquals(context.getString(R.string.hours_ago, 3L), OnClanUtil.printLongTime(context, now - 3 * 3600 - 5));
        assertEquals("1:05", OnClanUtil.calculateVoiceLength(65));

        String first = new ObjectId().toHexString();
        String second = new ObjectId().toHexString();
        assertTrue(first.matches("[0-9a-f]{24}"));
        assertTrue(first.compareTo(second) < 0);
    }

    @Test
    public void modelsSurviveABundleParcel() {
        User user = new User();
        user.userId = "u1";
        user.displayName = "Ann";
        user.followed = true;
        user.latitude = 21.5;
        Alias alias = new Alias();
        alias.setAliasId("a1");
        Clan clan = new Clan();
        clan.setClanId("c1");
        clan.setTotalMember(7);
        clan.setAlias(alias);
        Game game = new Game();
        game.setGameId("g1");
        game.setScreenShots(Arrays.asList("s1", "s2"));
        game.setListUser(new ArrayList<User>(Arrays.asList(user)));
        Buddie buddie = new Buddie();
        buddie.userId = "u2";
        buddie.setMood("c1");
        buddie.setChecked(true);
        ImageMessage message = new ImageMessage();
        message.setMessageId("m1");
        message.setUrl("http://127.0.0.1/i.jpg");
        message.setWidth(540);
        PhotoPost photoPost = new PhotoPost();
        photoPost.text = "look";
        PhotoPost.Photo photo = new PhotoPost.Photo();
        photo.photoUrl = "http://127.0.0.1/p.jpg";
        photoPost.photos.add(photo);
        photoPost.links.add(new LinkPost.Link("http://a.b", 0, 10));
        AlbumPost albumPost = new AlbumPost();
        albumPost.photos.add(new AlbumPost.Photo("p2", "http://127.0.0.1/p2.jpg"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("user", user);
        bundle.putParcelable("clan", clan);
        bundle.putParcelable("game", game);
        bundle.putParcelableArrayList("picked", new ArrayList<Buddie>(Arrays.asList(buddie)));
        bundle.putParcelable("message", message);
        bundle.putParcelable("post", photoPost);
        bundle.putParcelable("album", albumPost);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        User readUser = read.getParcelable("user");
        assertEquals("Ann", readUser.getDisplayName());
        assertTrue(readUser.isFollowed());
        assertEquals(21.5, readUser.getLatitude(), 0);
        Clan readClan = read.getParcelable("clan");
        assertEquals(7, readClan.getTotalMember());
        assertEquals("a1", readClan.getAlias().getAliasId());
        Game readGame = read.getParcelable("game");
        assertEquals("s2", readGame.getScreenShots().get(1));
        assertEquals("u1", readGame.getListUser().get(0).getUserId());
        ArrayList<Buddie> picked = read.getParcelableArrayList("picked");
        assertEquals("c1", picked.get(0).getMood());
        assertTrue(picked.get(0).isChecked());
        ImageMessage readMessage = read.getParcelable("message");
        assertEquals("m1", readMessage.getMessageId());
        assertEquals(540, readMessage.getWidth());
        PhotoPost readPost = read.getParcelable("post");
        assertEquals("look", readPost.text);
        assertEquals("http://127.0.0.1/p.jpg", readPost.photos.get(0).photoUrl);
        assertEquals(10, readPost.links.get(0).length);
        AlbumPost readAlbum = read.getParcelable("album");
        assertEquals("p2", readAlbum.photos.get(0).photoId);
    }
}
