/*
 * Runs one chat screen: it works out which conversation to show, loads that conversation's
 * members, hosts the message fragment, and fills an overlay drawer at the END edge with the
 * topic's details and member actions. Start-up takes one of three routes: a topic id read from the
 * local store or fetched, or a one-to-one chat looked up by user id or by alias id. Each route
 * ends in getUserList, whose member data leads to checkTopicSubType, which builds the
 * ConversationFragment and binds the drawer through loadMenuViewData. The fields topic, topicId,
 * userList, cursor and clan are shared by all the network callbacks, so most drawer actions need
 * topic to be set first. Avatar changes run as a chain of activity results (capture or pick, crop,
 * upload, then a topic update), and key presses and emoji taps are forwarded to the fragment over
 * EventBus.
 */
package com.ralbetec.onclan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.GroupMemberAdapter;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.fragment.ConversationFragment;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.cocosw.bottomsheet.BottomSheet;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Switch;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * Activity behind a single conversation. It receives emoji-keyboard callbacks and relays them to
 * the hosted fragment over EventBus instead of handling text input itself.
 */
public class ConversationActivity extends BaseActivity implements EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener {

    /**
     * Used as the log tag and as the request tag for most NetworkOperator calls, so onDestroy can
     * cancel that group of requests.
     */
    private static final String TAG = ConversationActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The branches there
     * test only the request code and the result code, so each value must stay distinct.
     * REQUEST_CHOOSE_PHOTO is matched with two different result codes.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 68;
    private static final int REQUEST_IMAGE_CAPTURE = 69;
    private static final int REQUEST_IMAGE_SEARCH = 101;
    private static final int REQUEST_IMAGE_CROP = 96;
    private static final int PICK_FRIEND_REQUEST_CODE = 66;
    private static final int PICK_PHOTO_REQUEST_CODE = 86;
    /**
     * Paging token for the member list. It is empty before the first page, is replaced by the
     * server's "cursor" value in getUsersSuccess, and is sent back with each load-more request.
     */
    private String cursor = "";
    private ListView listView;
    private GroupMemberAdapter adapter;
    private Bundle extras;
    private TopicEntity topic;
    private Clan clan;
    private String topicId;
    /**
     * Backing list of the drawer's member adapter. getUserList, getUsersSuccess and addSuccess
     * append a user only when the list does not already contain it, and the same list is put into
     * the fragment's bundle.
     */
    private ArrayList<User> userList = new ArrayList<>();
    /**
     * Set by createImageFile just before the camera is launched, and read when the capture result
     * comes back so the crop screen knows which file to open.
     */
    private String mCurrentPhotoPath;
    /**
     * -1 means no cached topic row was found. Otherwise it holds that row's local id, which is
     * copied onto a freshly parsed topic so the parsed topic carries the same id as the stored
     * one.
     */
    private long topicIdInDB = -1l;
    private NetworkOperator networkOperator;
    private ConversationManager conversationManager;
    /**
     * Hint for the message input, handed to the fragment. It is "chatting as <alias name>" when
     * the topic has an alias, and the plain write-a-message prompt otherwise.
     */
    private String editTextHint;
    private MenuDrawer mDrawer;
    private View header;
    private TextView text1;
    private TextView text2;
    private ImageView icon1;
    private ImageView icon2;
    /**
     * Friends returned by the picker and their ids. The ids are joined into a comma list for
     * addPeopleToGroup.
     */
    private ArrayList<Buddie> pickedFriends = new ArrayList<>();
    private List<String> pickedFriendIds = new ArrayList<>();
    private PicassoImageView picture;
    private TextView textName;
    private TextView textType;
    private TextView textMembers;
    private RelativeLayout btnAddPeople;
    private RelativeLayout btnLeave;
    private RelativeLayout btnNotification;
    private RelativeLayout btnTranslateSetting;
    private RelativeLayout btnEdit;
    private Switch switchNotification;
    private ConversationFragment conversationFragment;
    private ProgressDialog progressDialog;
    /**
     * Content from the launching intent: shared text, a shared URI and a forwarded image message.
     * All three go unchanged into the fragment's argument bundle.
     */
    private String sharedText;
    private String sharedUri;
    private ImageMessage forwardedImageMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), "Chat");

        // The drawer wraps the activity content, so the layout goes through mDrawer.setContentView
        // rather than the activity's own setContentView. The OVERLAY type draws the menu over the
        // content instead of pushing the content aside.
        mDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.END);
        mDrawer.setContentView(R.layout.activity_conversation);

        // One progress dialog is reused by every blocking request. Each listener paired with a
        // show() call dismisses it, on success or on error.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.loading));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title stays empty until the topic name is known; getTopicInfo or a response listener
        // sets it later.
        getSupportActionBar().setTitle(null);

        // The drawer takes over the toolbar's up indicator with its own slide drawable, and the
        // drawer width comes from the menu_size dimension.
        mDrawer.setSlideDrawable(R.drawable.ic_fab_menu);
        mDrawer.setupUpIndicator(this);
        mDrawer.setDrawerIndicatorEnabled(true);
        mDrawer.setMenuSize((int) getResources().getDimension(R.dimen.menu_size));
        mDrawer.setDropShadow(null);

        View menuView = LayoutInflater.from(this).inflate(R.layout.conversation_menu, null);
        mDrawer.setMenuView(menuView);

        // This must run before any network request starts, because the response listeners write
        // into the header views and the adapter that it creates.
        findMenuViews(menuView);

        extras = getIntent().getExtras();

        // Reads topicId and the shared content from the intent. topicId decides which start-up
        // route is taken below.
        initVariables();

        // Example: extras {topicId:"t1"} go to getTopicInfo("t1"); {userId:"u1"} go to
        // getUserChat; with neither key, getAliasChat is called with the "aliasId" extra, or with
        // its default "" when that is absent. Both lookups end in getChatInfoSuccess, which sets
        // topicId from the response.
        if (topicId != null && !TextUtils.isEmpty(topicId)) {
            getTopicInfo(topicId);
        } else {
            String userId = extras.getString("userId");
            if (userId == null) {
                String aliasId = extras.getString("aliasId", "");
                networkOperator.getAliasChat(TAG, aliasId, getChatInfoSuccess(), requestError());
            } else {
                networkOperator.getUserChat(TAG, userId, getChatInfoSuccess(), requestError());
            }
        }
    }

    /**
     * Inflates the drawer header, stores its views in fields, and wires the notification toggles,
     * the endless-scroll pager and the member adapter. The click listeners read topic at click
     * time, not at wiring time, so they work only once a topic has been loaded.
     */
    private void findMenuViews(View mParent) {
        listView = (ListView) mParent.findViewById(R.id.list_members);
        header = LayoutInflater.from(mContext).inflate(R.layout.conversation_menu_header, null);
        text1 = (TextView) header.findViewById(R.id.text1);
        text2 = (TextView) header.findViewById(R.id.text2);
        icon1 = (ImageView) header.findViewById(R.id.icon1);
        icon2 = (ImageView) header.findViewById(R.id.icon2);
        picture = (PicassoImageView) header.findViewById(R.id.group_avatar);
        textName = (TextView) header.findViewById(R.id.text_group_name);
        textType = (TextView) header.findViewById(R.id.text_type);
        textMembers = (TextView) header.findViewById(R.id.text_members);
        btnAddPeople = (RelativeLayout) header.findViewById(R.id.btn_add_people);
        btnLeave = (RelativeLayout) header.findViewById(R.id.btn_leave);
        btnNotification = (RelativeLayout) header.findViewById(R.id.btn_notification);
        // Tapping the row flips the switch and sends the matching request. Example: a checked
        // switch becomes unchecked, muteNotification is sent, and the success listener gets "off"
        // and stores false on the topic.
        btnNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchNotification.isChecked()) {
                    switchNotification.setChecked(false);
                    networkOperator.muteNotification(TAG, topic.getTopicId(), modifyNotificationSuccess("off"), modifyNotificationError());
                } else {
                    switchNotification.setChecked(true);
                    networkOperator.unMuteNotification(TAG, topic.getTopicId(), modifyNotificationSuccess("on"), modifyNotificationError());
                }
            }
        });
        btnTranslateSetting = (RelativeLayout) header.findViewById(R.id.btn_translate);
        btnTranslateSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogManager.showTranslatorSettings(mContext);
            }
        });
        btnEdit = (RelativeLayout) header.findViewById(R.id.btn_edit);
        switchNotification = (Switch) header.findViewById(R.id.noti_switch);
        // The Switch has already toggled itself when onClick runs, so isChecked reports the new
        // state. Checked here means the user has just turned notifications on, so
        // unMuteNotification is sent with "on".
        switchNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchNotification.isChecked()) {
                    switchNotification.setChecked(true);
                    networkOperator.unMuteNotification(TAG, topic.getTopicId(), modifyNotificationSuccess("on"), modifyNotificationError());
                } else {
                    switchNotification.setChecked(false);
                    networkOperator.muteNotification(TAG, topic.getTopicId(), modifyNotificationSuccess("off"), modifyNotificationError());
                }
            }
        });

        // The header is added before setAdapter, which older ListView versions require. It
        // occupies position 0, which is why the item click listener skips that position.
        listView.addHeaderView(header);
        // On reaching the end of the list, requests the next page of 100 members with the current
        // cursor for the topicId field. In the user and alias routes, that field is set from the
        // chat lookup response.
        listView.setOnScrollListener(new EndlessScrollListener(new EndlessScrollListener.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                networkOperator.getListUserInChat(TAG, topicId, cursor, 100, getUsersSuccess(topicId), getUsersError());
            }
        }, 0, null));
        // The adapter shares userList, so appending to that list and calling notifyDataSetChanged
        // is enough to refresh the drawer.
        adapter = new GroupMemberAdapter(mContext, R.layout.member_item, userList);
        listView.setAdapter(adapter);
    }

    /**
     * Binds the drawer header to the current topic and picks the actions for its type.
     * checkTopicSubType calls this after every member load, so the listeners and the clan info
     * request are set up again each time. mParent is the header view itself.
     */
    private void loadMenuViewData(View mParent) {
        picture.setImageNetwork(topic.getImage(), topic.getName(),
                (int) getResources().getDimension(R.dimen.btn_record_size),
                (int) getResources().getDimension(R.dimen.btn_record_size),
                PicassoImageView.ImageShaped.CIRCLE);
        textName.setText(topic.getName());
        // menuType picks the member bottom sheet. Example: type "clan" gives chat_clan_menu,
        // "group" gives chat_group_menu, and any other type gives 0, which makes a member tap open
        // that member's wall directly with no sheet. It is final because the item listener below
        // reads it.
        final int menuType;
        if (topic.getType().equals("clan")) {
            btnEdit.setVisibility(View.GONE);
            menuType = R.menu.chat_clan_menu;
            textType.setText(R.string.clan_chat);
            text1.setText(R.string.view_clan_wall);
            icon1.setBackgroundResource(R.drawable.ic_launch_black);
            // For clans, the clan info response fills the member count and sets the leave row to
            // leave or deactivate. The add-people row is reused to open the clan wall.
            networkOperator.getClanInfo(TAG, topic.getTopicId(), getClanInfoSuccess(), getClanInfoError());
            btnAddPeople.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnClanObjectClick.toClanWall(mContext, topic.getTopicId(), topic.getName(), "");
                }
            });
        } else if (topic.getType().equals("group")) {
            // Editing is offered only when the group's creator id equals the signed-in user's id
            // stored under "userId" in preferences.
            if (TextUtils.equals(topic.getCreatorId(), Prefs.with(mContext).getString("userId", ""))) {
                btnEdit.setVisibility(View.VISIBLE);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The edit menu has two levels. Index 0 (change avatar) opens a second
                        // dialog to choose the image source, and index 1 renames the group. The
                        // indices follow the order of the string array.
                        AlertDialogManager.showItemsDialog(
                                mContext,
                                getString(R.string.edit),
                                new String[]{getString(R.string.change_avatar), getString(R.string.change_name)},
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                AlertDialogManager.showItemsDialog(
                                                        mContext,
                                                        "",
                                                        new String[]{
                                                                getString(R.string.take_photo),
                                                                getString(R.string.choose_from_gallery),
                                                                getString(R.string.image_search)},
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // Each source starts another activity: 0 the camera,
                                                                // 1 the photo picker, 2 image search. All of them
                                                                // return through onActivityResult, where the upload
                                                                // chain continues.
                                                                switch (i) {
                                                                    case 0:
                                                                        takePicture();
                                                                        break;
                                                                    case 1:
                                                                        chooseFromGallery();
                                                                        break;
                                                                    case 2:
                                                                        searchImage();
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                        }
                                                );
                                                break;
                                            case 1:
                                                showChangeGroupName();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                        );
                    }
                });
            } else {
                btnEdit.setVisibility(View.GONE);
            }
            textType.setText(R.string.group_chat);
            // In groups, the add-people row opens the friend picker and the leave row removes the
            // signed-in user from the group.
            btnAddPeople.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPeople();
                }
            });
            btnLeave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leave();
                }
            });
            menuType = R.menu.chat_group_menu;
        } else {
            // Any type other than clan or group, in practice a one-to-one chat, hides the header's
            // text and button sections, since they offer no actions for a single partner.
            btnEdit.setVisibility(View.GONE);
            menuType = 0;
            mParent.findViewById(R.id.layout_text).setVisibility(View.GONE);
            mParent.findViewById(R.id.layout_button).setVisibility(View.GONE);
        }
        // The switch is set only when the notification flag is known; a null flag leaves the
        // switch as it was.
        if (topic.getNotification() != null) {
            switchNotification.setChecked(topic.getNotification().booleanValue());
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the menu header
                if (position != 0) {
                    final User buddie = (User) parent.getItemAtPosition(position);
                    // With no sheet menu, a tap goes straight to a wall: the alias wall when the
                    // member has a non-empty alias id, otherwise the user wall.
                    if (menuType == 0) {
                        if (buddie.getAliasId() != null && !TextUtils.isEmpty(buddie.getAliasId())) {
                            OnClanObjectClick.toAliasWall(mContext, buddie.getAliasId(), buddie.getDisplayName(), "");
                        } else {
                            OnClanObjectClick.toUserWall(mContext, buddie.getUserId(), buddie.getDisplayName(), "");
                        }
                    } else {
                        // The sheet is inflated from menuType, and "which" in the listener is the
                        // id of the chosen menu item.
                        BottomSheet sheet = new BottomSheet.Builder(ConversationActivity.this).title(buddie.getDisplayName()).iconUrl(buddie.getAvatar()).sheet(menuType).listener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The builder stays null for actions that act immediately (chat,
                                // view wall). Only actions that need confirmation create one, and
                                // it is shown after the switch.
                                Dialog.Builder builder = null;
                                switch (which) {
                                    case R.id.action_chat:
                                        chat(buddie);
                                        break;
                                    // Remove (for groups) and kick (for clans) both confirm with
                                    // the confirm_remove text and both end in kick for this
                                    // member.
                                    case R.id.action_remove:
                                        builder = new SimpleDialog.Builder() {
                                            @Override
                                            public void onPositiveActionClicked(DialogFragment fragment) {
                                                kick(buddie);
                                                fragment.dismiss();
                                                super.onPositiveActionClicked(fragment);
                                            }

                                            @Override
                                            public void onNegativeActionClicked(DialogFragment fragment) {
                                                fragment.dismiss();
                                                super.onNegativeActionClicked(fragment);
                                            }
                                        };
                                        builder.title(String.format(
                                                getString(R.string.confirm_remove),
                                                buddie.getDisplayName())).positiveAction(
                                                getString(R.string.ok)).negativeAction(
                                                getString(R.string.cancel));
                                        break;
                                    case R.id.action_view_wall:
                                        if (buddie.aliasId != null && !TextUtils.isEmpty(buddie.aliasId)) {
                                            OnClanObjectClick.toAliasWall(mContext, buddie.aliasId, buddie.getDisplayName(), "");
                                        } else {
                                            OnClanObjectClick.toUserWall(mContext, buddie.getUserId(), buddie.getDisplayName(), "");
                                        }
                                        break;
                                    case R.id.action_kick:
                                        builder = new SimpleDialog.Builder() {
                                            @Override
                                            public void onPositiveActionClicked(DialogFragment fragment) {
                                                kick(buddie);
                                                fragment.dismiss();
                                                super.onPositiveActionClicked(fragment);
                                            }

                                            @Override
                                            public void onNegativeActionClicked(DialogFragment fragment) {
                                                fragment.dismiss();
                                                super.onNegativeActionClicked(fragment);
                                            }
                                        };
                                        builder.title(String.format(
                                                getString(R.string.confirm_remove),
                                                buddie.getDisplayName())).positiveAction(
                                                getString(R.string.ok)).negativeAction(
                                                getString(R.string.cancel));
                                        break;
                                    case R.id.action_set_admin:
                                        builder = new SimpleDialog.Builder() {
                                            @Override
                                            public void onPositiveActionClicked(DialogFragment fragment) {
                                                // On confirm, the request goes out with
                                                // setAdminSuccess bound to this member, so the
                                                // success handler can change that member's role in
                                                // place.
                                                networkOperator.setClanAdmin("", topic.getTopicId(), buddie.userId, setAdminSuccess(buddie), error());
                                                fragment.dismiss();
                                                super.onPositiveActionClicked(fragment);
                                            }

                                            @Override
                                            public void onNegativeActionClicked(DialogFragment fragment) {
                                                fragment.dismiss();
                                                super.onNegativeActionClicked(fragment);
                                            }
                                        };
                                        builder.title(String.format(
                                                getString(R.string.confirm_set_admin),
                                                buddie.getDisplayName())).positiveAction(
                                                getString(R.string.ok)).negativeAction(
                                                getString(R.string.cancel));
                                        break;
                                    case R.id.action_remove_admin:
                                        builder = new SimpleDialog.Builder() {
                                            @Override
                                            public void onPositiveActionClicked(DialogFragment fragment) {
                                                // Mirrors set-admin: on success, removeAdminSuccess
                                                // sets this member's role back to "member".
                                                networkOperator.removeClanAdmin("", topic.getTopicId(), buddie.userId, removeAdminSuccess(buddie), error());
                                                fragment.dismiss();
                                                super.onPositiveActionClicked(fragment);
                                            }

                                            @Override
                                            public void onNegativeActionClicked(DialogFragment fragment) {
                                                fragment.dismiss();
                                                super.onNegativeActionClicked(fragment);
                                            }
                                        };
                                        builder.title(String.format(
                                                getString(R.string.confirm_remove_admin),
                                                buddie.getDisplayName())).positiveAction(
                                                getString(R.string.ok)).negativeAction(
                                                getString(R.string.cancel));
                                        break;
                                    case R.id.action_set_creator:
                                        builder = new SimpleDialog.Builder() {
                                            @Override
                                            public void onPositiveActionClicked(DialogFragment fragment) {
                                                // Confirmed creator transfer goes through
                                                // setCreator, which updates the topic's creator
                                                // field on the server.
                                                setCreator(buddie);
                                                fragment.dismiss();
                                                super.onPositiveActionClicked(fragment);
                                            }

                                            @Override
                                            public void onNegativeActionClicked(DialogFragment fragment) {
                                                fragment.dismiss();
                                                super.onNegativeActionClicked(fragment);
                                            }
                                        };
                                        builder.title(String.format(
                                                getString(R.string.confirm_set_creator),
                                                buddie.getDisplayName())).positiveAction(
                                                getString(R.string.ok)).negativeAction(
                                                getString(R.string.cancel));
                                        break;

                                    default:
                                        break;
                                }
                                // The confirmation builder is wrapped in a DialogFragment and
                                // shown through the support fragment manager, so it is tied to the
                                // activity's fragment lifecycle.
                                if (builder != null) {
                                    DialogFragment fragment = DialogFragment
                                            .newInstance(builder);
                                    fragment.show(getSupportFragmentManager(), null);
                                }
                            }
                        }).build();
                        // Item visibility is adjusted after the sheet is built but before it is
                        // shown. In groups, a viewer who is not the creator loses remove and
                        // set-creator. In clans, visibility follows the viewer's role from clan.
                        // Example: viewer "creator" and member "admin" show remove-admin and hide
                        // set-admin. If clan info has not arrived yet, the items stay as inflated.
                        Menu menu = sheet.getMenu();
                        if (topic.getType().equals("group")) {
                            if (!TextUtils.equals(topic.getCreatorId(), Prefs.with(mContext).getString("userId", ""))) {
                                menu.findItem(R.id.action_remove).setVisible(false);
                                menu.findItem(R.id.action_set_creator).setVisible(false);
                            }
                        } else if (topic.getType().equals("clan")) {
                            if (clan != null) {
                                if (clan.getRole().equals("admin")) {
                                    menu.findItem(R.id.action_set_admin).setVisible(false);
                                    menu.findItem(R.id.action_remove_admin).setVisible(false);
                                } else if (clan.getRole().equals("creator")) {
                                    if (buddie.getRole().equals("admin")) {
                                        menu.findItem(R.id.action_set_admin).setVisible(false);
                                        menu.findItem(R.id.action_remove_admin).setVisible(true);
                                    } else {
                                        menu.findItem(R.id.action_set_admin).setVisible(true);
                                        menu.findItem(R.id.action_remove_admin).setVisible(false);
                                    }
                                } else {
                                    menu.findItem(R.id.action_set_admin).setVisible(false);
                                    menu.findItem(R.id.action_remove_admin).setVisible(false);
                                    menu.findItem(R.id.action_kick).setVisible(false);
                                }
                            }
                        }
                        sheet.show();
                    }
                }
            }
        });
    }

    /**
     * Gets the shared ConversationManager and NetworkOperator and reads the intent values. topicId
     * is null for chats opened by user id or alias id.
     */
    private void initVariables() {
        conversationManager = ConversationManager.getInstance(mContext);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        topicId = extras.getString("topicId");
        sharedText = getIntent().getStringExtra("sharedText");
        sharedUri = getIntent().getStringExtra("sharedUri");
        forwardedImageMessage = getIntent().getParcelableExtra("message");
    }

    /**
     * Handles three cases for a known topic id. No cached topic means a fetch. A cached topic with
     * a null notification flag is treated as incomplete and is fetched again, with its local id
     * remembered. A complete cached topic is set up from local data without a request.
     */
    private void getTopicInfo(String topicId) {
        topic = conversationManager.getTopicById(topicId);
        if (topic == null) {
            // A false return from getTopicInfo is treated as an expired session, and
            // OnClanUtil.sessionExpired takes over.
            boolean reAuthetication = networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(), requestError());
            if (!reAuthetication) {
                OnClanUtil.sessionExpired(mContext);
            }
        } else {
            if (topic.getNotification() == null) {
                // The local id is kept so that getTopicInfoSuccess can put it on the parsed topic
                // before saving it back.
                topicIdInDB = topic.getId();
                boolean reAuthetication = networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(), requestError());
                if (!reAuthetication) {
                    OnClanUtil.sessionExpired(mContext);
                }
            } else {
                topicIdInDB = topic.getId();
                if (topic.getAliasId() != null) {
                    editTextHint = String.format(getString(R.string.chatting_as), topic.getAliasName());
                } else {
                    editTextHint = getString(R.string.write_a_message);
                }
                // "currentActiveTopic" in preferences records which topic is open on screen.
                Prefs.with(this).save("currentActiveTopic", topicId);
                getSupportActionBar().setTitle(topic.getName());
                supportInvalidateOptionsMenu();
                // Loads up to 200 members, from the local store when it has any and from the
                // server otherwise. This call leads on to building the fragment.
                getUserList(topicId, 200);
                conversationManager.updateTopicRead(topic.getTopicId(), false);
                // For clan topics, OnClanUtil.sendMessage is called with the topic's sub path, and
                // clan info is fetched to fill the drawer's member count and the leave or
                // deactivate action.
                if (TextUtils.equals(topic.getType(), "clan")) {
                    OnClanUtil.sendMessage(mContext, 21, topic.getPathSub(), null, null);
                    networkOperator.getClanInfo(TAG, topic.getTopicId(), getClanInfoSuccess(), getClanInfoError());
                }
            }
        }
    }

    /**
     * Returns a listener that records the notification state named by type ("on" or "off",
     * compared ignoring case) on the topic. It saves that state through the ConversationManager
     * and refreshes the options menu.
     */
    private Response.Listener<JSONObject> modifyNotificationSuccess(final String type) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                if (type.equalsIgnoreCase("on")) {
                    topic.setNotification(true);
                    SnackBarManager.showMultiLine(ConversationActivity.this, R.string.notification_turned_on);
                } else {
                    topic.setNotification(false);
                    SnackBarManager.showMultiLine(ConversationActivity.this, R.string.notification_turned_off);
                }

                conversationManager.updateTopicNotification(topic);
                supportInvalidateOptionsMenu();
            }
        };
    }

    /**
     * Logs the failure and shows a connection-error snackbar. The topic's stored flag is left as
     * it was.
     */
    private Response.ErrorListener modifyNotificationError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                SnackBarManager.showMultiLine(ConversationActivity.this, R.string.connect_error);
            }
        };
    }

    /**
     * Because the sheet's member comes from the adapter, "who" is the same object held in
     * userList. Setting its role and notifying the adapter therefore updates the drawer row. Any
     * other status shows the server's "message", and a missing field only logs the JSONException.
     */
    private Response.Listener<JSONObject> setAdminSuccess(final User who) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        who.role = "admin";
                        adapter.notifyDataSetChanged();
                        Toast.makeText(
                                mContext,
                                String.format(
                                        mContext.getString(R.string.set_admin_sucess),
                                        who.getDisplayName()), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Same flow as setAdminSuccess, but resets the member's role to "member" and shows the
     * remove-admin text.
     */
    private Response.Listener<JSONObject> removeAdminSuccess(final User who) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        who.role = "member";
                        adapter.notifyDataSetChanged();
                        Toast.makeText(
                                mContext,
                                String.format(
                                        mContext.getString(R.string.remove_admin_sucess),
                                        who.getDisplayName()), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Tries the local store first. An empty cache means a server page of up to limit members,
     * starting from cursor. A non-empty cache is used as is. Example: 3 cached users with an empty
     * userList append all 3, set the group count to 3, and move on to checkTopicSubType.
     */
    private void getUserList(String topicId, int limit) {
        List<User> users = conversationManager.getTopicUserList(topicId);
        if (users.size() == 0) {
            networkOperator.getListUserInChat(TAG, topicId, cursor, limit, getUsersSuccess(topicId), getUsersError());
        } else {
            // Only groups take their count from this list; clans get their total from the clan
            // info response instead.
            if (topic.getType().equals("group")) {
                int total = users.size();
                textMembers.setText(String.format(
                        getString(R.string.member_count_string), total));
            }
            for (User user : users) {
                if (!userList.contains(user)) {
                    userList.add(user);
                }
            }
            adapter.notifyDataSetChanged();
            checkTopicSubType();
        }
    }

    /**
     * For alias-related chats (sub type "alias_alias" or "user_alias", ignoring case), finds the
     * signed-in user in userList and, when that entry has an alias, copies the alias onto the
     * topic and the local store. It then builds the conversation fragment and binds the drawer.
     * Every member load calls it.
     */
    private void checkTopicSubType() {
        if (topic.getSubType() != null && (topic.getSubType().equalsIgnoreCase("alias_alias") || topic.getSubType().equalsIgnoreCase("user_alias"))) {
            for (User user : userList) {
                // The match compares the entry's user id with the "userId" preference; only that
                // entry decides the alias and the hint.
                if (user.userId != null && user.userId.equals(Prefs.with(mContext).getString("userId", ""))) {
                    if (!TextUtils.isEmpty(user.aliasId)) {
                        Alias alias = new Alias();
                        alias.setAliasId(user.aliasId);
                        alias.setAvatar(user.avatar);
                        alias.setAliasName(user.displayName);
                        topic.setAliasId(user.aliasId);
                        topic.setAliasName(user.displayName);
                        topic.setAliasAvatar(user.avatar);

                        conversationManager.updateTopicAlias(topic.getTopicId(), alias);

                        editTextHint = String.format(getString(R.string.chatting_as), topic.getAliasName());
                    } else {
                        editTextHint = getString(R.string.write_a_message);
                    }
                }
            }
        }
        // The fragment gets everything it needs in one bundle: the forwarded message, the shared
        // content, the input hint, the topic id and the current member list.
        Bundle data = new Bundle();
        data.putParcelable("message", forwardedImageMessage);
        data.putString("sharedText", sharedText);
        data.putString("sharedUri", sharedUri);
        data.putString("hint", editTextHint);
        data.putString("topicId", topicId);
        data.putParcelableArrayList("userList", userList);
        conversationFragment = ConversationFragment.newInstance(topic, data);
        // replace swaps in the new fragment, so repeated calls leave only one ConversationFragment
        // in the container instead of stacking them.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, conversationFragment).commit();
        // The drawer is bound last, so it sees the alias fields that may have just been copied
        // onto the topic.
        loadMenuViewData(header);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_conversation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The action_menu item opens or closes the drawer. Every item, including that one and the
     * home/up button, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_menu:
                mDrawer.toggleMenu();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns the listener for a fetched topic. It restores the cached local id when there is one,
     * marks the topic read both on the object and in the store, saves it, sets the hint, the
     * active-topic preference and the title, and then loads members for the topicId field, which
     * in this route came from the intent.
     */
    private Response.Listener<JSONObject> getTopicInfoSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        topic = JsonUtil.parseTopicInfo(response);
                        if (topicIdInDB != -1l) {
                            topic.setId(topicIdInDB);
                        }
                        topic.setUnread(false);
                        conversationManager.updateTopicRead(topic.getTopicId(), false);
                        conversationManager.addTopicToDB(topic);
                        if (topic.getAliasId() != null) {
                            editTextHint = String.format(getString(R.string.chatting_as), topic.getAliasName());
                        } else {
                            editTextHint = getString(R.string.write_a_message);
                        }
                        Prefs.with(mContext).save("currentActiveTopic", topic.getTopicId());
                        getSupportActionBar().setTitle(topic.getName());
                        getUserList(topicId, 200);
                        supportInvalidateOptionsMenu();
                        if (TextUtils.equals(topic.getType(), "clan")) {
                            networkOperator.getClanInfo(TAG, topic.getTopicId(), getClanInfoSuccess(), getClanInfoError());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Shared error listener for the start-up lookups and topic updates. dismiss has no effect on a
     * dialog that is not showing, so it is harmless when no progress dialog was shown.
     */
    private Response.ErrorListener requestError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                progressDialog.dismiss();
                SnackBarManager.show(ConversationActivity.this, R.string.connect_error);
            }
        };
    }

    /**
     * Only logs the failure, so the drawer keeps whatever count and leave action it already had.
     */
    private Response.ErrorListener getClanInfoError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        };
    }

    /**
     * Returns the listener for one page of members. The cursor is advanced first so the next
     * scroll continues after this page. For groups, the member count uses the server's "total",
     * not the page size; for example, a total of 250 with a page of 200 still shows 250.
     */
    private Response.Listener<JSONObject> getUsersSuccess(final String topicId) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        cursor = data.getString("cursor");
                        List<User> users = JsonUtil.parseChatUserList(response);
                        if (topic.getType().equals("group")) {
                            int total = data.getInt("total");
                            textMembers.setText(String.format(
                                    getString(R.string.member_count_string), total));
                        }
                        // The page is saved to the local store. Then each user whose id matches
                        // the group's creator id gets role "creator", which the adapter can show.
                        // Users already in userList are not appended again.
                        conversationManager.saveTopicUserList(topic, users);
                        for (User user : users) {
                            if (topic.getType().equals("group")) {
                                if (user.getUserId().equals(topic.getCreatorId())) {
                                    user.setRole("creator");
                                }
                            }
                            if (!userList.contains(user)) {
                                userList.add(user);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Each page leads to checkTopicSubType again, which rebuilds the fragment
                        // and rebinds the drawer with the grown member list.
                        checkTopicSubType();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Failures of member paging are only logged; the drawer keeps the members it has.
     */
    private Response.ErrorListener getUsersError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        };
    }

    /**
     * The back key is always consumed here. An open drawer is closed; otherwise an "OnKeyDown"
     * event is posted for the fragment. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawer.isMenuVisible()) {
                mDrawer.closeMenu();
            } else {
                EventBus.getDefault().post("OnKeyDown", "OnKeyDown");
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * The activity is not finished here. The back press is posted on EventBus under the
     * "OnBackPressed" tag with "ConversationFragment" as the payload.
     */
    @Override
    public void onBackPressed() {
        EventBus.getDefault().post("OnBackPressed", "ConversationFragment");
    }

    /**
     * Backspace from the emoji keyboard is posted under the "onEmojiconBackspaceClicked" tag.
     */
    @Override
    public void onEmojiconBackspaceClicked(View view) {
        EventBus.getDefault().post("onEmojiconBackspaceClicked");
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // The tapped emoji is posted under the "onEmojiconClicked" tag.
        EventBus.getDefault().post(emojicon, "onEmojiconClicked");
    }

    /**
     * Despite its name, no Android broadcast is sent: the action and arguments are wrapped in a
     * VoiceItem and posted on EventBus under the "VoiceService" tag.
     */
    private void sendBroadcastMessage(String action, String arg1, String arg2) {
        VoicePlayerService.VoiceItem item = new VoicePlayerService.VoiceItem();
        item.setAction(action);
        item.setArg1(arg1);
        item.setArg2(arg2);
        EventBus.getDefault().post(item, "VoiceService");
    }

    /**
     * Returns the listener used when the chat was opened by user id or alias id. topicId is set
     * from the response here because the pager, kick and setCreator all read that field. A failed
     * status shows the server's "message" in a snackbar.
     */
    private Response.Listener<JSONObject> getChatInfoSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        topic = JsonUtil.parseTopicInfo(response);
                        topicId = topic.getTopicId();
                        if (topicIdInDB != -1l) {
                            topic.setId(topicIdInDB);
                        }
                        topic.setUnread(false);
                        conversationManager.updateTopicRead(topic.getTopicId(), false);
                        if (topic.getAliasId() == null) {
                            // When the response has no alias, an "alias" parcelable from the
                            // launching intent is used as a fallback, so the hint becomes
                            // "chatting as" that alias.
                            Alias alias = getIntent().getExtras().getParcelable("alias");
                            if (alias != null) {
                                topic.setAliasId(alias.getAliasId());
                                topic.setAliasAvatar(alias.getAvatar());
                                topic.setAliasName(alias.getAliasName());
                            }
                        }
                        if (topic.getAliasId() != null) {
                            editTextHint = String.format(getString(R.string.chatting_as), topic.getAliasName());
                        } else {
                            editTextHint = mContext.getString(R.string.write_a_message);
                        }
                        // The topic id from the response is used; topicId was set from it above.
                        getUserList(topic.getTopicId(), 200);
                        getSupportActionBar().setTitle(topic.getName());
                        // The active-topic preference and the local store are updated only after
                        // the topic from the response has been adopted.
                        Prefs.with(mContext).save("currentActiveTopic", topicId);
                        conversationManager.addTopicToDB(topic);
                        supportInvalidateOptionsMenu();
                    } else {
                        SnackBarManager.showMultiLine(ConversationActivity.this, response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns a listener that keeps the clan, whose role is used for the member sheet's
     * visibility, and sets the clan's total member count. Example: role "creator" turns the leave
     * row into deactivate (deactiveClan); any other role shows leave (leaveClan).
     */
    private Response.Listener<JSONObject> getClanInfoSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        clan = JsonUtil.parseClanInfo(response);
                        textMembers.setText(String.format(
                                getString(R.string.member_count_string), clan.getTotalMember()));
                        if (TextUtils.equals(clan.getRole(), "creator")) {
                            text2.setText(R.string.deactive);
                            btnLeave.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deactiveClan();
                                }
                            });
                        } else {
                            text2.setText(R.string.leave);
                            btnLeave.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    leaveClan();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Both picked lists are cleared and the empty list is passed on, so the picker opens with
     * nothing selected. The result arrives in the PICK_FRIEND_REQUEST_CODE branch.
     */
    private void addPeople() {
        Intent intent = new Intent(mContext, FriendPickerActivity.class);
        Bundle bundle = new Bundle();
        pickedFriends.clear();
        pickedFriendIds.clear();
        bundle.putParcelableArrayList("picked", pickedFriends);
        intent.putExtras(bundle);
        startActivityForResult(intent, PICK_FRIEND_REQUEST_CODE);
    }

    /**
     * Does nothing when the member is the signed-in user. Otherwise it removes the member from the
     * topicId group, and removeSuccess drops them from the store and the drawer.
     */
    private void kick(User user) {
        if (!TextUtils.equals(user.getUserId(), Prefs.with(mContext).getString("userId", ""))) {
            progressDialog.show();
            networkOperator.removePeopleFromGroup(TAG, topicId, user.getUserId(), "", removeSuccess(user), error());
        }
    }

    /**
     * Opens a new ConversationActivity for that member, keyed by alias id when they have a
     * non-empty one and by user id otherwise. onCreate then takes the alias or user lookup route.
     * Tapping yourself does nothing.
     */
    private void chat(User user) {
        if (!TextUtils.equals(user.userId, Prefs.with(mContext).getString("userId", ""))) {
            Bundle bundle = new Bundle();
            if (user.aliasId != null && !TextUtils.isEmpty(user.aliasId)) {
                bundle.putString("aliasId", user.aliasId);
            } else {
                bundle.putString("userId", user.userId);
            }
            Intent intent = new Intent(mContext, ConversationActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * updateTopicInfo is called positionally: the rename fills the name slot, the photo change
     * fills the photo-id slot, and this call fills only the creator slot with the member's id.
     */
    private void setCreator(User user) {
        progressDialog.show();
        networkOperator.updateTopicInfo(TAG, topicId, "", "", user.getUserId(), setCreatorSuccess(user), error());
    }

    /**
     * Leaving is done by removing the signed-in user's own id from the group. The shared
     * leaveSuccess closes the screen afterwards.
     */
    private void leave() {
        progressDialog.show();
        networkOperator.removePeopleFromGroup(TAG, topic.getTopicId(), Prefs.with(mContext).getString("userId", ""), "", leaveSuccess(), leaveError());
    }

    /**
     * Asks for confirmation first. isAlias is true when the topic carries an alias id, and it is
     * sent with the leave request together with the signed-in user's id.
     */
    private void leaveClan() {
        new MaterialDialog.Builder(mContext)
                .title(R.string.leave_quest)
                .content(R.string.confirm_leave_clan)
                .positiveText(R.string.leave)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        progressDialog.show();
                        boolean isAlias = topic.getAliasId() != null;
                        networkOperator.leaveClan(TAG, isAlias, topic.getTopicId(), Prefs.with(mContext).getString("userId", ""), leaveSuccess(), leaveError());
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * After confirmation, sends the clan update with status "deactivated" and empty or -1 values
     * in the other fields. The progress dialog is shown until the response arrives.
     */
    private void deactiveClan() {
        new MaterialDialog.Builder(mContext)
                .title(R.string.deactive_quest)
                .content(R.string.confirm_deactive_clan)
                .positiveText(R.string.deactive)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        progressDialog.show();
                        networkOperator.updateClanInfo(topic.getTopicId(), "", "deactivated", "", "", -1, "", "", updateClanSuccessListener(true), leaveError());
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Dismisses the progress dialog and shows the server's "message" and "info" joined by a space,
     * whatever the status.
     */
    private Response.Listener<JSONObject> updateClanSuccessListener(final boolean refresh) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        Toast.makeText(mContext, response.getString("message") + " " + response.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, response.getString("message") + " " + response.getString("info"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void changeCreator() {

    }

    /**
     * Returns the listener for a finished leave. It posts a LeaveGroupEvent carrying the topic,
     * calls OnClanUtil.sendMessage with the topic's sub path, and finishes the activity.
     */
    private Response.Listener<JSONObject> leaveSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                progressDialog.dismiss();
                EventBus.getDefault()
                        .post(new Event.LeaveGroupEvent(topic), "LeaveGroupEvent");
                OnClanUtil.sendMessage(mContext, 22, topic.getPathSub(), "", "");
                finish();
            }
        };
    }

    /**
     * On failure the user stays in the conversation: the dialog is dismissed and a connection
     * error is shown.
     */
    private Response.ErrorListener leaveError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                progressDialog.dismiss();
                SnackBarManager.showMultiLine(ConversationActivity.this, R.string.connect_error);
            }
        };
    }

    /**
     * Moves the avatar and add-member flows forward. Camera and gallery results go to the cropper,
     * while crop and search results are uploaded. Friend picks become an add request, and
     * resultCode 1 (distinct from RESULT_OK, which is -1) from the photo picker means an
     * already-uploaded photo was chosen.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The captured file at mCurrentPhotoPath is sent to the cropper with upload false, so
            // the upload happens here after the crop returns.
            Intent cropIntent = new Intent(this, ImageCropperActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("cropType", "avatar");
            bundle.putBoolean("upload", false);
            bundle.putString("path", mCurrentPhotoPath);
            cropIntent.putExtras(bundle);
            startActivityForResult(cropIntent, REQUEST_IMAGE_CROP);
        } else if (requestCode == REQUEST_IMAGE_CROP && resultCode == RESULT_OK) {
            progressDialog.show();
            // The cropper returns the cropped file path under "path".
            String path = data.getExtras().getString("path");
            uploadPhoto(path);
        } else if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            Intent intent = new Intent(mContext, ImageCropperActivity.class);
            Bundle bundle = new Bundle();
            Uri uri = data.getData();
            // The gallery returns a content Uri, which is resolved to a file path because the
            // cropper takes a path.
            String path = OnClanUtil.getRealPathFromURI(mContext, uri);
            bundle.putString("path", path);
            bundle.putString("cropType", "avatar");
            bundle.putBoolean("upload", false);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_IMAGE_CROP);
        } else if (requestCode == REQUEST_IMAGE_SEARCH && resultCode == RESULT_OK) {
            progressDialog.show();
            // Image search results are uploaded directly, without a crop step.
            String path = data.getStringExtra("path");
            uploadPhoto(path);
        } else if (requestCode == PICK_FRIEND_REQUEST_CODE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            pickedFriends = bundle
                    .getParcelableArrayList("picked");
            pickedFriendIds.clear();
            for (Buddie buddie : pickedFriends) {
                pickedFriendIds.add(buddie.getUserId());
            }
            // Example: picked ids "u1" and "u2" become the single string "u1,u2" for
            // addPeopleToGroup.
            String pickedList = TextUtils.join(",", pickedFriendIds);
            progressDialog.show();
            networkOperator.addPeopleToGroup(TAG, topic.getTopicId(), pickedList, "", addSuccess(), addError());
        } else if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == 1) {
            // an already uploaded photo was picked
            String photoId = data.getExtras().getString("photoId");
            // No upload is needed: the existing photo id becomes the topic's photo, and the URL
            // goes to requestSuccess for the change event and the local avatar update.
            final String photoUrl = data.getExtras().getString("photoUrl");
            progressDialog.show();
            networkOperator.updateTopicInfo(TAG, topic.getTopicId(), "", photoId, "", requestSuccess(photoUrl), requestError());
        }
    }

    /**
     * Returns a listener that parses the added users, saves them for the topic, and appends those
     * not already listed. Failed statuses and parse errors change nothing but always dismiss the
     * dialog.
     */
    private Response.Listener<JSONObject> addSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                progressDialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        List<User> addedUsers = JsonUtil.parseAddedUser(response);
                        conversationManager.saveTopicUserList(topic, addedUsers);
                        for (User user : addedUsers) {
                            if (!userList.contains(user)) {
                                userList.add(user);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Dismisses the progress dialog and shows a connection error when the add request fails.
     */
    private Response.ErrorListener addError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                progressDialog.dismiss();
                SnackBarManager.showMultiLine(ConversationActivity.this, R.string.connect_error);
            }
        };
    }

    /**
     * Uploads the file off the main thread with the stored access token under the "avatar" type.
     * The onSuccess continuation runs on the UI thread, and only when the upload call completes
     * without throwing.
     */
    private void uploadPhoto(final String path) {
        Task.callInBackground(new Callable<String>() {
            public String call() throws Exception {
                return UploadTask.uploadPhoto(path, "avatar",
                        Prefs.with(mContext).getString("accessToken", ""));
            }
        }).onSuccess(new Continuation<String, Object>() {
            public Object then(Task<String> task) throws Exception {
                uploadPhotoComplete(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * An empty result is treated as a failed upload. On success, the new picture is shown at once
     * and the returned photo id is then set as the topic's photo. A failed status shows the
     * server's message and info.
     */
    private void uploadPhotoComplete(String result) {
        progressDialog.dismiss();
        if (TextUtils.isEmpty(result)) {
            SnackBarManager.showMultiLine(this, R.string.connect_error);
        } else {
            try {
                JSONObject json = new JSONObject(result);
                boolean status = json.getBoolean("status");
                int errorCode = json.getInt("errorCode");
                if (status && errorCode == 0) {
                    JSONObject data = json.getJSONObject("data");
                    String photoId = data.getString("photoId");
                    final String url = data.getString("url");
                    picture.setImageNetwork(url, topic.getName(),
                            (int) getResources().getDimension(R.dimen.btn_record_size),
                            (int) getResources().getDimension(R.dimen.btn_record_size),
                            PicassoImageView.ImageShaped.CIRCLE);
                    networkOperator.updateTopicInfo(TAG, topic.getTopicId(), "", photoId, "", requestSuccess(url), requestError());
                } else {
                    SnackBarManager.showMultiLine(this, json.getString("message") + " " + json.getString("info"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a listener that drops the member from the local store, keyed by user id and the
     * topic's local id, and from the drawer list.
     */
    private Response.Listener<JSONObject> removeSuccess(final User user) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                progressDialog.dismiss();
                conversationManager.removeUser(user.getUserId(), topic.getId());
                adapter.remove(user);
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Shared error listener for the kick, admin and creator actions. It dismisses the dialog and
     * shows a short toast.
     */
    private Response.ErrorListener error() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Returns a listener that, on success, posts a SetCreatorEvent with the new creator's id, name
     * and avatar and confirms with a toast. Otherwise it shows the server's message.
     */
    private Response.Listener<JSONObject> setCreatorSuccess(final User user) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                progressDialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        EventBus.getDefault()
                                .post(new Event.SetCreatorEvent(user.getUserId(), user.getDisplayName(), user.getAvatar()));
                        Toast.makeText(
                                mContext,
                                String.format(
                                        mContext.getString(R.string.changed_creator),
                                        user.displayName), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Starts the camera only when an activity can handle the capture intent. The output file is
     * created first and passed as EXTRA_OUTPUT so the full image lands there. If file creation
     * fails, nothing is launched.
     */
    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * The picker is set to single selection and may return a photo that was already uploaded,
     * which comes back with resultCode 1.
     */
    private void chooseFromGallery() {
        Intent intent = new Intent(mContext, PhotoPickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("allowPickUploaded", true);
        bundle.putBoolean("allowMultiple", false);
        bundle.putString("cropType", "avatar");
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    /**
     * Image search returns a ready file path under "path", handled in the REQUEST_IMAGE_SEARCH
     * branch.
     */
    private void searchImage() {
        Intent intent = new Intent(this, ImageSearchActivity.class);
        intent.putExtra("cropType", "avatar");
        startActivityForResult(intent, REQUEST_IMAGE_SEARCH);
    }

    /**
     * Names the file "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile appends its
     * own unique part and ".jpg" in the public Pictures directory. The absolute path is stored for
     * the capture result.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns a listener that dismisses the dialog. A null photoUrl means a rename, for which
     * nothing more happens. A non-null URL posts ChatGroupPhotoChanged and updates the stored
     * avatar.
     */
    private Response.Listener<JSONObject> requestSuccess(final String photoUrl) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (photoUrl != null) {
                    EventBus.getDefault()
                            .post(new Event.ChatGroupPhotoChangedEvent(photoUrl, topic.getTopicId()), "ChatGroupPhotoChanged");
                    conversationManager.updateTopicAvatar(topic.getTopicId(), photoUrl);
                }
            }
        };
    }

    /**
     * Prefills the current name. On save, the title, the header, the ChatGroupNameChanged event
     * and the local store are all updated before the server request, so they show the new name
     * without waiting for the response.
     */
    private void showChangeGroupName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText editText = new EditText(this);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setText(topic.getName());
        builder.setView(editText);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final String newName = editText.getText().toString();
                getSupportActionBar().setTitle(newName);
                textName.setText(newName);
                EventBus.getDefault().post(new Event.ChatGroupNameChangedEvent(newName, topic.getTopicId()), "ChatGroupNameChanged");
                conversationManager.updateTopicName(topic.getTopicId(), newName);
                networkOperator.updateTopicInfo(TAG, topic.getTopicId(), newName, "", "", requestSuccess(null), requestError());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Tells the voice service to stop through the "destroy" action, then cancels pending requests
     * queued under TAG before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        sendBroadcastMessage("com.ralbetec.onclan.voice.destroy", null, null);
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }
}
