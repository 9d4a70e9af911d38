/*
 * Runs the chat screen for one topic. It shows cached and server-fetched messages in a
 * RecyclerView, sends text, sticker, image and voice messages, and reacts to broadcasts from the
 * chat service. initVariables must run before loadData, because it sets the topic, the managers
 * and the receiver that loadData relies on. History is read from the local database first, then
 * from the server, and processShowMessages merges each batch into the shared messages list that
 * the adapter draws. Outgoing messages are stamped by determineAliasOrReal, appended by
 * addMessageToList with status 1 and published through OnClanUtil.sendMessage; the sent and failed
 * broadcasts later flip that status. EventBus subscribers handle emoji, sticker, resend, delete,
 * colour and back-key events, and a popup at the bottom of the screen hosts the sticker, colour
 * and voice panels, sized from the measured soft keyboard.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.PhotoPickerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.ColorPickerAdapter;
import com.ralbetec.onclan.adapter.ConversationAdapter;
import com.ralbetec.onclan.adapter.StickerPagerAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.StickerPack;
import com.ralbetec.onclan.dao.StickerPackDao;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.model.ActionMessage;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.Message;
import com.ralbetec.onclan.model.MessageDivider;
import com.ralbetec.onclan.model.SeenMessage;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.model.VoiceMessage;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.mqtt.MainBroadcastReceiver;
import com.ralbetec.onclan.mqtt.MessageGenerator;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.CheckableRelativeLayout;
import com.ralbetec.onclan.widget.DynamicIconTabPageIndicator;
import com.ralbetec.onclan.widget.SmartViewPager;
import com.rey.material.widget.ProgressView;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.skyfishjy.library.RippleBackground;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class ConversationFragment extends BaseFragment implements
        View.OnClickListener, View.OnTouchListener, TextWatcher {
    /**
     * Draws the messages list. The adapter holds the same list instance, so every later change is
     * made in place and followed by notifyDataSetChanged; reassigning messages would disconnect
     * the adapter.
     */
    private ConversationAdapter adapter;
    private EmojiconEditText editMessage;
    private LinearLayout layoutAnnouncement;
    private TextView textAnnouncement;
    private ImageButton btnSend;
    /**
     * Toggles in the input bar. onClick keeps each one in step with its CheckableRelativeLayout
     * wrapper and unchecks the others when one panel opens.
     */
    private CheckBox cbEmoticon, cbSticker, cbKeyboard, cbVoice,
            cbTextColor;
    private CheckableRelativeLayout layoutKeyboard, layoutSticker,
            layoutVoice, layoutTextColor;
    private RelativeLayout layoutConnectionStatus, layoutInputChat;
    private TextView textConnectionStatus, textRecordTime, textGuide;
    private ProgressBar connectionProgressBar;
    private ProgressView stickersLoading;
    private LinearLayout stickersContainer;
    private RippleBackground voiceContainer;
    private LinearLayout emoticonsKeyboardPlaceholder;
    private View emoticonsKeyboard;
    private EmojiconsFragment emojiconsFragment;
    private ConversationManager conversationManager;
    /**
     * userId is the signed-in account id read from preferences (empty when absent); topicId comes
     * from the fragment arguments and survives recreation.
     */
    private String userId, topicId;

    /**
     * Non-focusable popup pinned to the bottom of parentLayout; its content is emoticonsKeyboard,
     * which holds the sticker pager, colour grid and voice recorder, one visible at a time.
     */
    private PopupWindow popupKeyboard;
    private LinearLayout parentLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ArrayList<User> userList;

    /**
     * isKeyBoardVisible is set by the global layout listener when the visible frame shrinks by
     * more than 100 px. isEmoticonClicked marks an emoji-button press, so that the emoji panel
     * appears once the soft keyboard has closed. When isFirstTimeSend is true, the next sticker
     * skips the 1.5 s throttle.
     */
    private boolean isKeyBoardVisible, isEmoticonClicked, isFirstTimeSend;

    private InputMethodManager inputMethodManager;
    /**
     * afterMessageId is the id of the newest message shown; a "read" broadcast counts only when
     * its first id equals it. editTextHint is applied once history has loaded.
     */
    private String editTextHint, afterMessageId;
    private GridView colorsGridView;
    /**
     * keyboardHeight is in pixels and sizes both the popup and the placeholder under the input
     * bar; changeKeyboardHeight only accepts values above 100. selectedTextColor is a packed ARGB
     * colour.
     */
    private int keyboardHeight, selectedTextColor;
    private NetworkOperator networkOperator;
    private DaoManager daoManager;
    public static final String TAG = ConversationFragment.class.getSimpleName();
    /**
     * messageDelayed is the wall-clock millisecond time of the last sticker sent, used for the 1.5
     * s throttle. lastMessageTime is in seconds and is the time of the last message whose
     * timestamp label was shown.
     */
    private long messageDelayed, lastMessageTime;

    private TopicEntity topic;

    private String sharedText, sharedUri;
    /**
     * An image message handed in through the arguments; sendShareMessage publishes it again here
     * under a fresh id once history has been displayed.
     */
    private ImageMessage forwardedImageMessage;
    private static final int PICK_PHOTO_REQUEST_CODE = 69;
    /**
     * Compared with differences of seconds, because every caller divides millisecond times by 1000
     * or parses timestamps to seconds; a gap of 300 s or more puts a time label on the newer
     * message.
     */
    private static final long TIME_BETWEEN_MESSAGES = 5 * 60; // 5 minutes

    /**
     * Offset into the local cache. It grows by 20 each time the list settles at its top, so
     * repeated pulls fetch successively older pages.
     */
    private int messageDbOffset = 0;

    /**
     * Becomes true after the first scroll to the top. getCachedChatHistory then asks the server
     * for messages older than beforeMessageId instead of a full refresh, and an empty batch
     * detaches the scroll listener.
     */
    private boolean isLoadMore = false;

    /**
     * Makes sendShareMessage act once per fragment, even though both history paths call it.
     */
    private boolean shareMessageSent;

    /**
     * Id of the oldest message known here, passed to the server when the cache has no older page.
     */
    private String beforeMessageId = "";

    /**
     * Ids waiting to be reported as read. publishSeenMessage clears it only when it actually
     * sends, so skipped ids go out with the next receipt.
     */
    private final List<String> seenMsgIds = new ArrayList<String>();

    /**
     * Alias id or user id of the newest message's sender. It decides when a divider and avatar are
     * added and whether the send button shows the send or the like icon.
     */
    private String lastMessageUserId = "";

    /**
     * messages backs the adapter and mixes Message rows, MessageDivider rows and at most one
     * SeenMessage row. tempMessages stages a fetched batch before it is inserted.
     */
    private List<Object> messages = new ArrayList<Object>();
    private List<Object> tempMessages = new ArrayList<Object>();
    /**
     * Used while a batch is inserted at the top of the list: addIndex is the next insert position,
     * and firstMessageUserId holds the previous inserted sender so that a divider goes in at each
     * change of sender.
     */
    private String firstMessageUserId = "";
    private int addIndex = 0;

    /**
     * Filled once, from the database or the server, before initStickersKeyboard builds the pager;
     * inited records that this has happened, so later sticker clicks reuse the list.
     */
    private List<StickerPack> stickerPackList = new ArrayList<StickerPack>();
    private boolean inited = false;
    /**
     * Volatile flag that stops the receiver from being registered twice for this fragment.
     */
    private volatile boolean isMsgReceiverRegistered = false;
    private MainBroadcastReceiver msgReceiver;
    /**
     * Names shown in the single "seen" row; seenMessage is that row, kept as the last list item
     * until the next message arrives.
     */
    private List<String> seenList = new ArrayList<String>();
    private SeenMessage seenMessage;

    /**
     * Partial wake lock held only between a successful recorder start and stopRecording.
     */
    private PowerManager.WakeLock mWakeLock;
    private MediaRecorder mRecorder = null;

    /**
     * recordLength is whole seconds; startRecordTime is a millisecond timestamp taken on
     * ACTION_DOWN.
     */
    private long recordLength = 0, startRecordTime = 0;
    /**
     * Touch-down point on the record button, used to measure how far the finger has moved before
     * release.
     */
    private float initialX = 0, initialY = 0;
    private String currentRecordFileName = "";

    /**
     * Created with the looper of the thread that constructs the fragment; it repeats
     * mUpdateTimeTask every 100 ms while recording.
     */
    private Handler mHandler = new Handler();

    /**
     * Refreshed on every scroll callback and read when scrolling settles, so the load-more check
     * sees the final position.
     */
    private int currentTotalItem = 0;
    private int currentFirstVisibleItem = 0;

    /**
     * The topic object is kept in a field, not in the arguments, so it is lost when the system
     * recreates the fragment; initVariables then reloads it by the topicId that args must carry.
     */
    public static ConversationFragment newInstance(TopicEntity topicEntity,
            Bundle args) {
        ConversationFragment fragment = new ConversationFragment();
        fragment.topic = topicEntity;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    /**
     * Builds the screen. emoticonsKeyboard is inflated with no parent, because it is shown inside
     * popupKeyboard rather than in the fragment layout. The text input starts disabled until a
     * history batch is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_conversation, container, false);
        layoutConnectionStatus = (RelativeLayout) mParent
                .findViewById(R.id.layout_connect_status);
        textConnectionStatus = (TextView) layoutConnectionStatus
                .findViewById(R.id.text_connection_status);
        connectionProgressBar = (ProgressBar) layoutConnectionStatus
                .findViewById(R.id.connection_progress);

        emoticonsKeyboardPlaceholder = (LinearLayout) mParent
                .findViewById(R.id.emoticons_keyboard_placeholder);
        emoticonsKeyboard = LayoutInflater.from(mContext).inflate(
                R.layout.emoticons_keyboard, null);
        stickersLoading = (ProgressView) emoticonsKeyboard
                .findViewById(R.id.loading);
        stickersContainer = (LinearLayout) emoticonsKeyboard
                .findViewById(R.id.stickers_container);
        colorsGridView = (GridView) emoticonsKeyboard
                .findViewById(R.id.grid_colors);
        voiceContainer = (RippleBackground) emoticonsKeyboard
                .findViewById(R.id.layout_record_voice);
        Button btnRecordVoice = (Button) emoticonsKeyboard
                .findViewById(R.id.btn_record_voice);
        ImageButton btnShop = (ImageButton) emoticonsKeyboard
                .findViewById(R.id.btn_shop_stickers);
        btnShop.setOnClickListener(this);
        btnRecordVoice.setOnTouchListener(this);
        textRecordTime = (TextView) emoticonsKeyboard
                .findViewById(R.id.text_time);
        textGuide = (TextView) emoticonsKeyboard.findViewById(R.id.text_guide);
        ImageButton btnAttachPhoto = (ImageButton) mParent.findViewById(R.id.btn_attach_photo);
        cbVoice = (CheckBox) mParent.findViewById(R.id.btn_attach_voice);
        btnAttachPhoto.setOnClickListener(this);
        cbVoice.setOnClickListener(this);
        btnSend = (ImageButton) mParent.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        layoutAnnouncement = (LinearLayout) mParent
                .findViewById(R.id.layout_announcement);
        textAnnouncement = (TextView) mParent.findViewById(R.id.text_announcement);
        cbEmoticon = (CheckBox) mParent.findViewById(R.id.btn_emoticon);
        RelativeLayout layoutEmoticon = (RelativeLayout) mParent.findViewById(R.id.layout_emoticon);
        cbEmoticon.setOnClickListener(this);
        layoutEmoticon.setOnClickListener(this);
        cbSticker = (CheckBox) mParent.findViewById(R.id.btn_attach_sticker);
        cbSticker.setOnClickListener(this);
        cbTextColor = (CheckBox) mParent.findViewById(R.id.btn_choose_text_color);
        cbTextColor.setOnClickListener(this);
        cbKeyboard = (CheckBox) mParent.findViewById(R.id.btn_keyboard);
        cbKeyboard.setOnClickListener(this);
        cbVoice = (CheckBox) mParent.findViewById(R.id.btn_attach_voice);
        cbVoice.setOnClickListener(this);
        layoutInputChat = (RelativeLayout) mParent.findViewById(R.id.layout_input_chat);
        layoutKeyboard = (CheckableRelativeLayout) mParent.findViewById(R.id.layout_keyboard);
        layoutSticker = (CheckableRelativeLayout) mParent.findViewById(R.id.layout_sticker);
        layoutVoice = (CheckableRelativeLayout) mParent.findViewById(R.id.layout_voice);
        layoutTextColor = (CheckableRelativeLayout) mParent.findViewById(R.id.layout_text_color);
        parentLayout = (LinearLayout) mParent.findViewById(R.id.list_view_container);
        editMessage = (EmojiconEditText) mParent.findViewById(R.id.edit_message);
        recyclerView = (RecyclerView) mParent.findViewById(R.id.list_chat_message);
        // Adds 4 px around rows; see SpacesItemDecoration for how the first row gets its top
        // margin.
        recyclerView.addItemDecoration(new SpacesItemDecoration(4));
        layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setSmoothScrollbarEnabled(true);
        // Stacking from the end keeps a short conversation anchored to the bottom, next to the
        // input bar.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new SlideInUpAnimator());
        recyclerView.getItemAnimator().setAddDuration(100);
        recyclerView.getItemAnimator().setRemoveDuration(100);
        adapter = new ConversationAdapter(messages);
        recyclerView.setAdapter(adapter);
        // Detects the user reaching the top: the position is captured in onScrolled, then acted on
        // once scrolling becomes idle.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // load older cached messages when scrolled to the top
                if (currentFirstVisibleItem == 0 && currentTotalItem > 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // isLoadMore is set first, because getCachedChatHistory uses it to choose
                    // between an older server page and a refresh when the cache returns nothing.
                    // Example: the first settle at the top loads from offset 20, the next from
                    // offset 40.
                    isLoadMore = true;
                    messageDbOffset += 20;
                    getCachedChatHistory(messageDbOffset);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Total item count, including dividers and the seen row; it must be above zero, so
                // an empty list never triggers a load.
                currentTotalItem = recyclerView.getLayoutManager().getItemCount();
                // Index of the first fully visible row; 0 means the top of the list is completely
                // on screen.
                currentFirstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
        });
        // Must run before setTextColor, since it is what fills selectedTextColor from the saved
        // preference.
        getTextColor();
        editMessage.setTextColor(selectedTextColor);
        editMessage.addTextChangedListener(this);
        editMessage.setOnClickListener(this);
        // Stays disabled until showMessages or processShowMessages has shown a batch of history,
        // so nothing is typed before the topic is loaded.
        editMessage.setEnabled(false);
        // The field is empty at this point, so the like icon is set; the content description is
        // what sendText checks to decide between text and like.
        if (TextUtils.isEmpty(editMessage.getText().toString().trim())) {
            btnSend.setImageResource(R.drawable.ic_chat_like);
            btnSend.setContentDescription("like");
        } else {
            btnSend.setImageResource(R.drawable.ic_send);
            btnSend.setContentDescription("send");
        }
        // Starts from the dimension resource; checkKeyboardHeight later replaces it with the
        // measured soft keyboard height.
        float popUpHeight = getResources().getDimension(
                R.dimen.keyboard_height);
        changeKeyboardHeight((int) popUpHeight);
        // Created non-focusable, so the message field keeps input focus while the panel is open.
        popupKeyboard = new PopupWindow(emoticonsKeyboard,
                ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight, false);
        // Installs the layout listener that measures the soft keyboard and switches between it and
        // the emoji panel.
        checkKeyboardHeight(parentLayout);

        return mParent;
    }

    /**
     * Reads the arguments and singletons that loadData and the rest of the fragment rely on, then
     * starts listening for chat broadcasts.
     */
    @Override
    public void initVariables() {
        topicId = getArguments().getString("topicId");
        daoManager = DaoManager.getInstance(mContext);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        conversationManager = ConversationManager.getInstance(mContext);
        // A fragment that the system recreated has no topic object: it is read back by its id.
        if (topic == null) {
            topic = conversationManager.getTopicById(topicId);
        }
        userId = Prefs.with(mContext).getString("userId", "");
        // Optional share inputs; at most one of them is acted on by sendShareMessage, in the order
        // text, then uri, then forwarded image.
        sharedUri = getArguments().getString("sharedUri");
        sharedText = getArguments().getString("sharedText");
        forwardedImageMessage = getArguments().getParcelable("message");
        editTextHint = getArguments().getString("hint");
        userList = getArguments().getParcelableArrayList("userList");
        inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Registering here means broadcasts for this topic are handled from initialisation until
        // onDetach.
        registerChatReceiver();
    }

    /**
     * Starts at offset 0; the scroll listener requests later pages.
     */
    @Override
    public void loadData() {
        getCachedChatHistory(messageDbOffset);
    }

    /**
     * Maps the saved colour name to a colour resource and the matching toggle icon; any other
     * stored name leaves both unchanged. The names match the ones selectTextColor saves.
     */
    private void getTextColor() {
        String textColor = Prefs.with(mContext).getString("textColor", "black");
        if (textColor.equalsIgnoreCase("black")) {
            selectedTextColor = getResources().getColor(R.color.chat_text_black);
            cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_black);
        } else if (textColor.equalsIgnoreCase("blue")) {
            selectedTextColor = getResources().getColor(R.color.chat_text_blue);
            cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_blue);
        } else if (textColor.equalsIgnoreCase("green")) {
            selectedTextColor = getResources().getColor(R.color.chat_text_green);
            cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_green);
        } else if (textColor.equalsIgnoreCase("red")) {
            selectedTextColor = getResources().getColor(R.color.chat_text_red);
            cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_red);
        } else if (textColor.equalsIgnoreCase("yellow")) {
            selectedTextColor = getResources()
                    .getColor(R.color.chat_text_yellow);
            cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_yellow);
        } else if (textColor.equalsIgnoreCase("purple")) {
            selectedTextColor = getResources()
                    .getColor(R.color.chat_text_purple);
            cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_purple);
        }
    }

    /**
     * Uses locally stored packs when at least one exists, and otherwise fetches the user's packs
     * from the server; a missing DAO also falls back to the server.
     */
    private void getMyStickers() {
        StickerPackDao stickerPackDao = daoManager.getStickerPackDao();
        if (stickerPackDao != null) {
            if (stickerPackDao.count() > 0) {
                getAllStickersAsync();
            } else {
                networkOperator.getMyStickers(TAG, getMyStickersSuccess(), getMyStickersError());
            }
        } else {
            networkOperator.getMyStickers(TAG, getMyStickersSuccess(), getMyStickersError());
        }
    }

    /**
     * An empty pack list offers the shop instead of a keyboard. Otherwise each pack is added to
     * the in-memory list and saved with its stickers, so the next open finds them in the database
     * through getMyStickers.
     */
    private Response.Listener<JSONObject> getMyStickersSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                final List<StickerPack> stickerPacks = JsonUtil.parseMyStickers(response);
                if (stickerPacks.size() == 0) {
                    new MaterialDialog.Builder(mContext)
                            .title(R.string.buy_sticker)
                            .content(R.string.buy_sticker_message)
                            .positiveText(R.string.go)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Any dialog already tagged "shop" is removed in the same
                                    // transaction, so only one copy is shown.
                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                    Fragment prev = getFragmentManager().findFragmentByTag("shop");
                                    ShopFragment fragment = ShopFragment.newInstance();
                                    if (prev != null) {
                                        ft.remove(prev);
                                    }
                                    fragment.show(ft, "shop");
                                    dialog.dismiss();
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // Set before the keyboard is built, so later sticker-button presses reuse
                    // stickerPackList instead of fetching again.
                    inited = true;
                    for (StickerPack stickerPack : stickerPacks) {
                        stickerPackList.add(stickerPack);
                        conversationManager.saveStickerPack(stickerPack);
                        conversationManager.saveStickers(stickerPack.getStickerList(),
                                stickerPack.getStickerPackId());
                    }
                    initStickersKeyboard();
                }
            }
        };
    }

    private Response.ErrorListener getMyStickersError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Reads the packs on a background thread, then builds the pager on the UI thread, since views
     * may only be touched there.
     */
    private Task<Void> getAllStickersAsync() {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<StickerPack> stickerPacks = conversationManager.getAllStickers();
                for (StickerPack stickerPack : stickerPacks) {
                    stickerPackList.add(stickerPack);
                }
                return null;
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                inited = true;
                initStickersKeyboard();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Marks this topic as the one on screen and clears its pending notification from both the
     * database and the status bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (topicId != null && !TextUtils.isEmpty(topicId)) {
            Log.d(TAG, "FUCK");
            // publishSeenMessage only sends receipts while this preference is non-empty.
            Prefs.with(mContext).save("currentActiveTopic", topicId);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            long notificationId = daoManager.getNotificationId(topicId);
            Log.d(TAG, "asdasdasd " + notificationId);
            // A zero id is treated as no stored notification for this topic.
            if (notificationId != 0) {
                daoManager.getNotificationDao().deleteByKey(notificationId);
                daoManager.getNotificationMessageDao().deleteByKeyInTx(daoManager.getMessageIdByNotificationId(notificationId));
                // NotificationManager takes int ids, so the stored long id is narrowed.
                notificationManager.cancel((int) notificationId);
            }
        }
    }

    /**
     * Clearing the active topic stops read receipts from being sent while the screen is in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        Prefs.with(mContext).save("currentActiveTopic", "");
    }

    /**
     * Hides the connection banner 3 s after a connected or lost status is shown.
     */
    private void hideConnectionStatus() {
        Handler handler = new Handler();
        Runnable mRunnable = new Runnable() {
            public void run() {
                layoutConnectionStatus.setVisibility(View.GONE);
            }
        };

        handler.removeCallbacks(mRunnable);
        handler.postDelayed(mRunnable, 3000);
    }

    /**
     * Builds and registers the receiver that turns chat service broadcasts into UI updates; the
     * flag keeps it to a single registration.
     */
    private void registerChatReceiver() {
        if (!isMsgReceiverRegistered) {
            msgReceiver = new MainBroadcastReceiver() {
                @Override
                public void gotBroadcast(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    // Dispatches on the "msgtype" extra; a missing value reads as 0 and falls to
                    // default.
                    switch (bundle.getInt("msgtype")) {
                        case 9: { // connecting
                            textConnectionStatus.setText(R.string.connecting);
                            connectionProgressBar.setVisibility(View.VISIBLE);
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus.setBackgroundColor(getResources()
                                    .getColor(R.color.chat_text_yellow));
                        }
                        break;

                        case 10: { // connected
                            textConnectionStatus.setText(R.string.chat_server_connected);
                            connectionProgressBar.setVisibility(View.GONE);
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus.setBackgroundColor(getResources()
                                    .getColor(R.color.chat_text_green));
                            hideConnectionStatus();
                        }
                        break;

                        case 12: { // connection lost
                            textConnectionStatus
                                    .setText(R.string.connection_lost);
                            connectionProgressBar.setVisibility(View.GONE);
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus.setBackgroundColor(getResources()
                                    .getColor(R.color.chat_text_red));
                            hideConnectionStatus();
                        }
                        break;

                        case 20: { // no internet connection
                            textConnectionStatus
                                    .setText(R.string.no_internet_connection);
                            connectionProgressBar.setVisibility(View.GONE);
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus.setBackgroundColor(getResources()
                                    .getColor(R.color.chat_text_red));
                        }
                        break;

                        case 13: { // message received
                            try {
                                // The payload in "arg2" is JSON: the outer "type" selects a
                                // message or an announcement, and "data" holds the body.
                                String data = bundle.getString("arg2");
                                JSONObject object = new JSONObject(data);
                                JSONObject messageObject = object
                                        .getJSONObject("data");
                                String msgType = object.getString("type");
                                if (TextUtils.equals(msgType, "MESSAGE")) {
                                    String topicId = messageObject
                                            .getString("topicId");
                                    String type = messageObject
                                            .getString("type");
                                    // Broadcasts for other topics are ignored here.
                                    if (TextUtils.equals(topicId,
                                            topic.getTopicId())) {
                                        // Membership changes become ActionMessage rows. The server
                                        // timestamp is used when present, otherwise the current
                                        // time; they are not written to the database.
                                        if (type.equalsIgnoreCase("add_user")
                                                || type.equalsIgnoreCase("kick_user")
                                                || type.equalsIgnoreCase("left")) {
                                            ActionMessage receivedMessage = new ActionMessage();
                                            receivedMessage.setText(messageObject
                                                    .getString("text"));
                                            if (messageObject.has("timestamp")) {
                                                receivedMessage
                                                        .setTimestamp(messageObject
                                                                .getString("timestamp"));
                                            } else {
                                                receivedMessage
                                                        .setTimestamp(OnClanUtil
                                                                .parseFullTime(System
                                                                        .currentTimeMillis()));
                                            }
                                            receivedMessage.setType(type);
                                            if (messageObject.has("messageId")) {
                                                receivedMessage
                                                        .setMessageId(messageObject
                                                                .getString("messageId"));
                                            }
                                            addMessageToList(receivedMessage, System.currentTimeMillis(), false, true);
                                        } else if (type.equalsIgnoreCase("read")) {
                                            JSONArray array = messageObject
                                                    .getJSONArray("ids");
                                            String lastMessageId = "";
                                            if (array.length() > 0) {
                                                lastMessageId = array.getString(0);
                                            }
                                            if (TextUtils.equals(lastMessageId,
                                                    afterMessageId)) {
                                                JSONObject fromObject = messageObject
                                                        .getJSONObject("from");
                                                String aliasId = "", seenId = "";
                                                if (fromObject.has("aliasId")) {
                                                    aliasId = fromObject
                                                            .getString("aliasId");
                                                }
                                                if (fromObject.has("userId")) {
                                                    seenId = fromObject
                                                            .getString("userId");
                                                }
                                                String seenName = fromObject
                                                        .getString("fullname");
                                                // Receipts from this account itself, or from whoever
                                                // sent the last message, are skipped. The comparison
                                                // uses the alias id when the topic was joined with
                                                // an alias and the user id otherwise.
                                                if (topic.getAliasId() != null) { // topic joined with an alias
                                                    if (!TextUtils.equals(
                                                            aliasId,
                                                            topic.getAliasId())) {
                                                        if (!TextUtils
                                                                .equals(aliasId,
                                                                        lastMessageUserId)) {
                                                            processSeenMessage(seenName);
                                                        }
                                                    }
                                                } else { // topic joined with the real account
                                                    if (!TextUtils.equals(
                                                            seenId, userId)) {
                                                        if (!TextUtils
                                                                .equals(seenId,
                                                                        lastMessageUserId)) {
                                                            processSeenMessage(seenName);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Any other message type goes through
                                            // processReceivedMessage, which keys on the sender and
                                            // content type.
                                            processReceivedMessage(messageObject);
                                        }
                                    }
                                } else if (msgType.equalsIgnoreCase("ANNOUNCEMENT")) {
                                    String gameId = messageObject.getString("gameId");
                                    if (gameId.equals(topic.getGameId())) {
                                        String text = messageObject.getString("text");
                                        String url = "";
                                        String postId = "";
                                        if (messageObject.has("url"))
                                            url = messageObject.getString("url");
                                        if (messageObject.has("postId"))
                                            postId = messageObject.getString("postId");
                                        new OnClanNotificationManager(mContext).showAnnouncementNotification(text, gameId, url, postId);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                        // arg1 carries the id of the message that was delivered.
                        case 14: { // message sent
                            String arg1 = bundle.getString("arg1");
                            Log.d(TAG, "MQTT message sent " + arg1);
                            processSuccessMessage(arg1);
                        }
                        break;

                        // The failed message's id is read from arg1 inside processFailMessage.
                        case 18: { // message send failed
                            processFailMessage(bundle);
                        }
                        break;

                        // When this topic is unsubscribed, other screens are told through
                        // LeaveGroupEvent and the hosting activity closes.
                        case 22: { // unsubscribed
                            String arg1 = bundle.getString("arg1");
                            String arg2 = bundle.getString("arg2");
                            Log.d(TAG, "MQTT unsubscribe " + arg1 + ", " + arg2);
                            if (TextUtils.equals(arg2, topic.getTopicId())) {
                                EventBus.getDefault().post(
                                        new Event.LeaveGroupEvent(topic));
                                getActivity().finish();
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }
            };
            // Registered with ChatService.MESSAGE_PERMISSION, so only senders holding that
            // permission can deliver these broadcasts.
            mContext.registerReceiver(msgReceiver, new IntentFilter(
                    "com.ralbetec.onclan.MESSAGE"), ChatService.MESSAGE_PERMISSION, null);
            isMsgReceiverRegistered = true;
        }
    }

    /**
     * Turns one incoming chat message into a list row. The sender key is the alias id when
     * "aliasId" is present, otherwise the user id. A change of sender adds a divider and an
     * avatar, and the message is routed by whether the sender is this account.
     */
    private void processReceivedMessage(JSONObject messageObject) {
        try {
            String type = messageObject.getString("type");
            JSONObject object = messageObject.getJSONObject("from");
            String messageId = messageObject.getString("messageId");
            // Queued before the sender is known; the id is reported as read only on the paths that
            // call publishSeenMessage.
            seenMsgIds.add(messageId);
            String fromUserId = "";
            String userName = object.getString("fullname");
            boolean isAlias = false;
            if (object.has("aliasId")) {
                fromUserId = object.getString("aliasId");
                isAlias = true;
            } else {
                fromUserId = object.getString("userId");
            }
            String avatar = getUserAvatarById(fromUserId);
            boolean isShowAvatar = false;
            // Example: the last sender was A and this message is from B, so a divider is appended,
            // B's avatar is shown and B becomes lastMessageUserId.
            if (!TextUtils.equals(fromUserId, lastMessageUserId)) {
                isShowAvatar = true;
                lastMessageUserId = fromUserId;
                messages.add(new MessageDivider());
            }
            if (isAlias) {
                if (TextUtils.equals(fromUserId, topic.getAliasId())) { // received my message
                    // An echo of a message sent from here usually carries the id already in the
                    // list, so addMessageToList only refreshes the adapter for it.
                    addMessageReceivedByMe(type, messageId, messageObject, fromUserId, userName, avatar, isShowAvatar, true);
                } else { // received others message
                    addReceivedMessageFromOthers(type, messageId, messageObject, fromUserId, userName, avatar, isShowAvatar, true);
                    publishSeenMessage(seenMsgIds);
                }
            } else {
                if (TextUtils.equals(fromUserId, userId)) { // received my message
                    addMessageReceivedByMe(type, messageId, messageObject, fromUserId, userName, avatar, isShowAvatar, false);
                } else { // received others message
                    addReceivedMessageFromOthers(type, messageId, messageObject, fromUserId, userName, avatar, isShowAvatar, false);
                    publishSeenMessage(seenMsgIds);
                }
            }
            // Scrolls after the pending layout pass, so the item count includes what was just
            // queued.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            });
            // The icon is only changed while the field is empty: send when the newest message is
            // this account's, like otherwise.
            if (TextUtils.isEmpty(editMessage.getText().toString())) {
                if (topic.getAliasId() != null) {
                    if (lastMessageUserId.equals(topic.getAliasId())) {
                        btnSend.setImageResource(R.drawable.ic_send);
                        btnSend.setContentDescription("send");
                    } else {
                        btnSend.setImageResource(R.drawable.ic_chat_like);
                        btnSend.setContentDescription("like");
                    }
                } else {
                    if (lastMessageUserId.equals(userId)) {
                        btnSend.setImageResource(R.drawable.ic_send);
                        btnSend.setContentDescription("send");
                    } else {
                        btnSend.setImageResource(R.drawable.ic_chat_like);
                        btnSend.setContentDescription("like");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a typed row for a message this account sent, from the JSON "type". The timestamp is
     * the local time of arrival, not a server value; status is 0, and no database write happens
     * here. Unknown types are dropped.
     */
    private void addMessageReceivedByMe(String type, String messageId, JSONObject messageObject, String fromUserId, String userName, String avatar, boolean isShowAvatar, boolean isAlias) throws JSONException {
        if (TextUtils.equals(type, "text")) {
            TextMessage receivedMessage = new TextMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setText(messageObject
                    .getString("text"));
            if (messageObject.has("textColor")) {
                receivedMessage
                        .setTextColor(messageObject.getString("textColor"));
            } else {
                // Messages without "textColor" fall back to the hex string "000000".
                receivedMessage.setTextColor("000000");
            }
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(userName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setType("text");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(true);
            addMessageToList(receivedMessage, currentTime, false, true);
        } else if (TextUtils.equals(type, "sticky")) {
            StickerMessage receivedMessage = new StickerMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(userName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setStickerId(messageObject
                    .getString("emojiId"));
            receivedMessage.setType("sticky");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(true);
            addMessageToList(receivedMessage, currentTime, false, true);
        } else if (TextUtils.equals(type, "image")) {
            ImageMessage receivedMessage = new ImageMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(userName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setAttachmentId(messageObject
                    .getString("attachmentId"));
            receivedMessage.setHeight(messageObject
                    .getInt("height"));
            receivedMessage.setThumb(messageObject
                    .getString("thumb"));
            receivedMessage.setUrl(messageObject
                    .getString("url"));
            receivedMessage.setWidth(messageObject
                    .getInt("width"));
            receivedMessage.setType("image");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(true);
            addMessageToList(receivedMessage, currentTime, false, true);
        } else if (TextUtils.equals(type, "voice")) {
            VoiceMessage receivedMessage = new VoiceMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(userName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setAttachmentId(messageObject
                    .getString("attachmentId"));
            receivedMessage.setUrl(messageObject
                    .getString("url"));
            receivedMessage.setLength(messageObject
                    .getLong("length"));
            receivedMessage.setType("voice");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(true);
            addMessageToList(receivedMessage, currentTime, false, true);
        }
    }

    /**
     * Same construction as addMessageReceivedByMe, but the rows are marked as not by this account.
     * The topic's read state is updated through the conversation manager before any row is built.
     */
    private void addReceivedMessageFromOthers(String type, String messageId, JSONObject messageObject, String fromUserId, String fromUserName, String avatar, boolean isShowAvatar, boolean isAlias) throws JSONException {
        conversationManager.updateTopicRead(topic.getTopicId(), false);
        if (TextUtils.equals(type, "text")) {
            TextMessage receivedMessage = new TextMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setText(messageObject
                    .getString("text"));
            if (messageObject.has("textColor")) {
                receivedMessage
                        .setTextColor(messageObject.getString("textColor"));
            } else {
                receivedMessage.setTextColor("000000");
            }
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(fromUserName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setType("text");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(false);
            addMessageToList(receivedMessage, currentTime, false, false);
        } else if (TextUtils.equals(type, "sticky")) {
            StickerMessage receivedMessage = new StickerMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(fromUserName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setStickerId(messageObject
                    .getString("emojiId"));
            receivedMessage.setType("sticky");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(false);
            addMessageToList(receivedMessage, currentTime, false, false);
        } else if (TextUtils.equals(type, "image")) {
            ImageMessage receivedMessage = new ImageMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(fromUserName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setAttachmentId(messageObject
                    .getString("attachmentId"));
            receivedMessage.setHeight(messageObject
                    .getInt("height"));
            receivedMessage.setThumb(messageObject
                    .getString("thumb"));
            receivedMessage.setUrl(messageObject
                    .getString("url"));
            receivedMessage.setWidth(messageObject
                    .getInt("width"));
            receivedMessage.setType("image");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(false);
            addMessageToList(receivedMessage, currentTime, false, false);
        } else if (TextUtils.equals(type, "voice")) {
            VoiceMessage receivedMessage = new VoiceMessage();
            receivedMessage.setMessageId(messageId);
            receivedMessage.setFromUserId(fromUserId);
            receivedMessage.setFromUserName(fromUserName);
            receivedMessage.setFromUserAvatar(avatar);
            receivedMessage.setAttachmentId(messageObject
                    .getString("attachmentId"));
            receivedMessage.setUrl(messageObject
                    .getString("url"));
            receivedMessage.setLength(messageObject
                    .getLong("length"));
            receivedMessage.setType("voice");
            long currentTime = System.currentTimeMillis();
            receivedMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            receivedMessage.setStatus(0);
            receivedMessage.setIsAlias(isAlias);
            receivedMessage.setShowAvatar(isShowAvatar);
            receivedMessage.setByMe(false);
            addMessageToList(receivedMessage, currentTime, false, false);
        }
    }

    /**
     * Keeps a single seen row at the end of the list: the old row is removed, the name is added
     * once, and the text is rebuilt from all collected names.
     */
    private void processSeenMessage(String seenName) {
        if (seenMessage != null) {
            messages.remove(seenMessage);
        }
        if (!seenList.contains(seenName))
            seenList.add(seenName);
        seenMessage = new SeenMessage(ConversationManager
                .getSeenMessage(mContext, seenList), "seen");
        messages.add(messages.size(), seenMessage);
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks a sent message as delivered. The search runs on the UI thread, like every other
     * mutation of messages. Ids are compared without regard to case, and the timestamp moves to
     * now. Example: a text queued with status 1 becomes status 0 when the broadcast with its id
     * arrives.
     */
    private void processSuccessMessage(final String messageId) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Object object : messages) {
                    if (!(object instanceof Message))
                        continue;
                    Message message = (Message) object;
                    if (messageId
                            .equalsIgnoreCase(message.getMessageId())) {
                        message.setStatus(0);
                        message.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
                        break;
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Sets status 2 on the matching row, which is the state onResendMessage is later triggered
     * from; only the first match is changed.
     */
    private void processFailMessage(Bundle bundle) {
        final String messageId = bundle.getString("arg1");
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Object object : messages) {
                    if (!(object instanceof Message))
                        continue;
                    Message message = (Message) object;
                    if (messageId
                            .equalsIgnoreCase(message.getMessageId())) {
                        message.setStatus(2);
                        break;
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Reads one page of cached history in the background and handles it on the UI thread. A
     * non-empty page is shown, the oldest id is remembered, and a server refresh is requested only
     * on the first load when nothing is being shared or forwarded. The newest cached id is then
     * reported as read. An empty page asks the server for older messages when loading more, or for
     * the latest ones otherwise.
     */
    private void getCachedChatHistory(final int offset) {
        Task.callInBackground(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                Log.d(TAG, "get cache chat");
                return conversationManager.getCachedChatHistory(
                        topic.getTopicId(), offset);
            }
        }).onSuccess(new Continuation<List<Message>, Object>() {
            @Override
            public Object then(Task<List<Message>> task) {
                Log.d(TAG, "get cache chat success");
                final List<Message> messageList = task.getResult();
                if (messageList.size() > 0) {
                    showMessages(messageList);
                    beforeMessageId = getBeforeMessageId(messageList);
                    // With shared content present, the cached page is shown without a refresh, and
                    // processShowMessages then sends the shared item.
                    if (!isLoadMore && sharedText == null && sharedUri == null && forwardedImageMessage == null) {
                        getChatHistory("", true);
                    }
                    afterMessageId = conversationManager.getLatestMessageId(topic.getTopicId());
                    if (!TextUtils.isEmpty(afterMessageId)) {
                        seenMsgIds.add(afterMessageId);
                        publishSeenMessage(seenMsgIds);
                    }
                } else {
                    // Example: on first open with an empty cache, getChatHistory("", true) fetches
                    // the latest page, and showMessages stores it to the database and shows it.
                    if (isLoadMore) {
                        getChatHistory(beforeMessageId, false);
                    } else {
                        getChatHistory("", true);
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Heights of 100 px or less are ignored, so a closed keyboard (height 0) keeps the last useful
     * height for the panel.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) {
            keyboardHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsKeyboardPlaceholder.setLayoutParams(params);
        }
    }

    /**
     * Shows the sticker pager in the popup; at most 3 pages on each side stay built. Its dismiss
     * listener replaces any listener set by the voice or colour panels and resets the sticker
     * toggle.
     */
    private void initStickersKeyboard() {
        stickersLoading.setVisibility(View.GONE);
        voiceContainer.setVisibility(View.GONE);
        stickersContainer.setVisibility(View.VISIBLE);
        SmartViewPager pager = (SmartViewPager) emoticonsKeyboard
                .findViewById(R.id.pager);
        pager.setOffscreenPageLimit(3);
        StickerPagerAdapter stickerAdapter = new StickerPagerAdapter(mContext, stickerPackList);
        pager.setAdapter(stickerAdapter);
        DynamicIconTabPageIndicator indicator = (DynamicIconTabPageIndicator) emoticonsKeyboard
                .findViewById(R.id.tabs);
        indicator.setViewPager(pager);
        popupKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emoticonsKeyboardPlaceholder.setVisibility(View.GONE);
                layoutSticker.setChecked(false);
                cbSticker.setChecked(false);
            }
        });
    }

    /**
     * With the soft keyboard up, this only hides it; the layout listener then opens the emoji
     * panel, because isEmoticonClicked is still set. Otherwise the emoji fragment goes straight
     * into the placeholder and the other panels are hidden.
     */
    private void initEmoticonsKeyboard() {
        if (isKeyBoardVisible) {
            dismissKeyboard();
        } else {
            emoticonsKeyboardPlaceholder.setVisibility(View.VISIBLE);
            emojiconsFragment = EmojiconsFragment.newInstance(false);
            getFragmentManager().beginTransaction()
                    .replace(R.id.emoticons_keyboard_placeholder, emojiconsFragment)
                    .commit();
            stickersLoading.setVisibility(View.GONE);
            stickersContainer.setVisibility(View.GONE);
            voiceContainer.setVisibility(View.GONE);
            colorsGridView.setVisibility(View.GONE);
        }
    }

    /**
     * A forced call removes the emoji panel whenever it exists; an unforced one removes it only
     * when the emoji button opened it.
     */
    private void hideEmoticonsKeyboard(boolean isForce) {
        if (isForce) {
            if (emojiconsFragment != null) {
                getFragmentManager().beginTransaction()
                        .remove(emojiconsFragment).commit();
                cbEmoticon.setChecked(false);
                emoticonsKeyboardPlaceholder.setVisibility(View.GONE);
                emojiconsFragment = null;
                isEmoticonClicked = false;
            }
        } else {
            if (emojiconsFragment != null) {
                if (isEmoticonClicked) {
                    getFragmentManager().beginTransaction()
                            .remove(emojiconsFragment).commit();
                    cbEmoticon.setChecked(false);
                    emoticonsKeyboardPlaceholder.setVisibility(View.GONE);
                    emojiconsFragment = null;
                    isEmoticonClicked = false;
                }
            }
        }
    }

    /**
     * offset is a message id, with "" meaning the newest page; isRefresh decides whether the
     * result scrolls to the bottom or keeps the reader's place.
     */
    private void getChatHistory(String offset, boolean isRefresh) {
        networkOperator.getChatHistory(TAG, topic.getTopicId(), "", offset,
                "", 1, getHistorySuccess(isRefresh), requestError());
    }

    /**
     * Returns the id of the earliest message by parsed timestamp; it is called only with non-empty
     * lists, since Collections.min throws on an empty one.
     */
    private String getBeforeMessageId(List<Message> messageList) {
        return Collections.min(messageList, new MessageTimeComparator()).getMessageId();
    }

    /**
     * This subscription has no tag, so the payload string is checked before deleting a character.
     */
    @Subcriber
    private void onEmojiconBackspaceClicked(String event) {
        if (event.equals("onEmojiconBackspaceClicked"))
            EmojiconsFragment.backspace(editMessage);
    }

    @Subcriber(tag = "onEmojiconClicked")
    private void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(editMessage, emojicon);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * When this account sent the last message the button always offers send; otherwise it offers
     * like while the trimmed text is empty and send once something is typed.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (topic.getAliasId() != null) {
            if (lastMessageUserId.equals(topic.getAliasId())) {
                btnSend.setImageResource(R.drawable.ic_send);
                btnSend.setContentDescription("send");
            } else {
                if (TextUtils.isEmpty(editable.toString().trim())) {
                    btnSend.setImageResource(R.drawable.ic_chat_like);
                    btnSend.setContentDescription("like");
                } else {
                    btnSend.setImageResource(R.drawable.ic_send);
                    btnSend.setContentDescription("send");
                }
            }
        } else {
            if (lastMessageUserId.equals(userId)) {
                btnSend.setImageResource(R.drawable.ic_send);
                btnSend.setContentDescription("send");
            } else {
                if (TextUtils.isEmpty(editable.toString().trim())) {
                    btnSend.setImageResource(R.drawable.ic_chat_like);
                    btnSend.setContentDescription("like");
                } else {
                    btnSend.setImageResource(R.drawable.ic_send);
                    btnSend.setContentDescription("send");
                }
            }

        }
    }

    /**
     * Returns a listener that passes the server page and the isRefresh choice to showMessages.
     */
    private Response.Listener<JSONObject> getHistorySuccess(final boolean isRefresh) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                showMessages(response, isRefresh);
            }
        };
    }

    /**
     * Network failures only log and show a snack bar; the input stays as it was.
     */
    private Response.ErrorListener requestError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.show(getActivity(), R.string.connect_error);
            }
        };
    }

    /**
     * Sends a read receipt for the queued ids, but only while this topic is on screen and the
     * newest message was not sent by this account's user id. A TextMessage carries the sender
     * fields and a fresh id for the receipt.
     */
    private void publishSeenMessage(List<String> seenMessageIds) {
        if (!TextUtils.isEmpty(Prefs.with(mContext).getString("currentActiveTopic", ""))) {
            if (!TextUtils.equals(lastMessageUserId, Prefs.with(mContext).getString("userId", ""))) {
                TextMessage seenMessage = new TextMessage();
                boolean isAlias = determineAliasOrReal(seenMessage);
                seenMessage.setMessageId(MessageGenerator.generateMessageId());
                String msg = MessageGenerator.generateSeenMessage(seenMessage, topic.getTopicId(), seenMessageIds, isAlias);
                OnClanUtil.sendMessage(mContext, 23, topic.getPathPub(), msg, seenMessage.getMessageId());
                seenMsgIds.clear();
            }
        }
    }

    /**
     * Marks the message as this account's and fills the sender from preferences, or from the
     * topic's alias when the topic was joined with one. The boolean it returns is passed on to
     * MessageGenerator.
     */
    private boolean determineAliasOrReal(Message message) {
        boolean isAlias = false;
        message.setByMe(true);
        if (topic.getAliasId() == null) {
            message.setFromUserId(Prefs.with(mContext).getString("userId", ""));
            message.setFromUserName(Prefs.with(mContext).getString(
                    "displayName", ""));
            message.setFromUserAvatar(Prefs.with(mContext).getString(
                    "userAvatar", ""));
        } else {
            isAlias = true;
            message.setFromAliasId(topic.getAliasId());
            message.setFromUserName(topic.getAliasName());
            message.setFromUserAvatar(topic.getAliasAvatar());
        }
        return isAlias;
    }

    /**
     * Cache results are never treated as a refresh, so the current scroll position is kept when
     * they are inserted.
     */
    private void showMessages(List<Message> messages) {
        processShowMessages(messages, false);
    }

    /**
     * Accepts a server page only when "status" is true and "errorCode" is 0. The page is stored in
     * the background, its last element becomes afterMessageId and is reported as read, and it is
     * then shown. An empty page still lets a shared item go out.
     */
    private void showMessages(JSONObject data, boolean isRefresh) {
        if (data != null) {
            try {
                boolean sucess = data.getBoolean("status");
                int errorCode = data.getInt("errorCode");
                if (sucess && errorCode == 0) {
                    final List<Message> messageList = JsonUtil.parseMessages(data);
                    editMessage.setHint(editTextHint);
                    editMessage.setEnabled(true);
                    if (messageList.size() > 0) {
                        Task.callInBackground(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                conversationManager.addMessagesToDB(messageList, topic, false);
                                return null;
                            }
                        });
                        afterMessageId = messageList.get(messageList.size() - 1).getMessageId();
                        seenMsgIds.add(afterMessageId);
                        publishSeenMessage(seenMsgIds);
                        processShowMessages(messageList, isRefresh);
                    } else {
                        sendShareMessage();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a batch at the top of the list, in batch order, with dividers at each change of
     * sender and time labels at gaps of 300 s. It then restores the scroll position or jumps to
     * the end, re-enables input and updates the send icon.
     */
    private void processShowMessages(List<Message> messageList, boolean isRefresh) {
        // save current position of recyclerview
        int currentScrollPosition;
        // For older pages, the last visible row is remembered so that the same row can be put back
        // on screen after rows are added above it.
        if (!isRefresh) {
            currentScrollPosition = layoutManager.findLastVisibleItemPosition();
        } else {
            currentScrollPosition = adapter.getItemCount();
        }
        // Pixel offset of the first child, reapplied so that the view does not jump.
        View v = recyclerView.getChildAt(0);
        int offset = v == null ? 0 : v.getTop();

        // process fetched messages
        Log.d(TAG, currentScrollPosition + " ASDASDASDASDASDAS");

        // retrieve sender of the last message
        if (TextUtils.isEmpty(lastMessageUserId)) {
            Message lastMessage = messageList
                    .get(messageList.size() - 1);
            if (lastMessage.getFromAliasId() != null) {
                lastMessageUserId = lastMessage.getFromAliasId();
            } else {
                lastMessageUserId = lastMessage.getFromUserId();
            }
        }

        // An empty batch while loading more means no older history, so the scroll listener is
        // removed.
        if (messageList.size() == 0) {
            if (isLoadMore) {
                recyclerView.setOnScrollListener(null);
            }
        } else {
            // Rows missing an avatar get one from userList, or "" when the sender is not listed.
            for (Message message : messageList) {
                if (TextUtils.isEmpty(message.getFromUserAvatar())
                        || message.getFromUserAvatar() == null) {
                    message.setFromUserAvatar(getUserAvatarById(message
                            .getFromUserId()));
                }
                tempMessages.add(message);
            }
            int size = tempMessages.size();
            Message message;
            // Example: senders A, A, B with firstMessageUserId "" insert divider, A, A, divider, B
            // at indices 0 to 4, leaving addIndex at 5.
            for (int i = 0; i < size; i++) {
                message = (Message) tempMessages.get(i);
                String type = message.getType();
                boolean isShowAvatar = false;
                if (message.getFromAliasId() != null) {
                    if (!TextUtils.equals(message.getFromAliasId(),
                            firstMessageUserId)) {
                        isShowAvatar = true;
                        firstMessageUserId = message.getFromAliasId();
                        messages.add(addIndex, new MessageDivider());
                        addIndex++;
                    }
                } else {
                    if (!TextUtils.equals(message.getFromUserId(),
                            firstMessageUserId)) {
                        isShowAvatar = true;
                        firstMessageUserId = message.getFromUserId();
                        messages.add(addIndex, new MessageDivider());
                        addIndex++;
                    }
                }
                boolean isAlias = false;
                if (message.getFromAliasId() != null) {
                    isAlias = true;
                }
                // Every content type gets the same flags: the avatar flag from the divider check,
                // the alias flag from whether the row carries an alias id, and byMe by comparing
                // with the account id or with the topic alias.
                if (TextUtils.equals(type, "text")) {
                    TextMessage textMessage;
                    if (topic.getAliasId() == null) { // topic joined with the real account
                        if (TextUtils.equals(userId,
                                message.getFromUserId())) { // user is me
                            textMessage = (TextMessage) message;
                            textMessage.setShowAvatar(isShowAvatar);
                            textMessage.setIsAlias(isAlias);
                            textMessage.setByMe(true);
                        } else {
                            textMessage = (TextMessage) message;
                            textMessage.setShowAvatar(isShowAvatar);
                            textMessage.setIsAlias(isAlias);
                            textMessage.setByMe(false);
                        }
                    } else { // topic joined with an alias
                        if (TextUtils.equals(topic.getAliasId(),
                                message.getFromAliasId())) { // user
                            // is me
                            textMessage = (TextMessage) message;
                            textMessage.setShowAvatar(isShowAvatar);
                            textMessage.setIsAlias(isAlias);
                            textMessage.setByMe(true);
                        } else {
                            textMessage = (TextMessage) message;
                            textMessage.setShowAvatar(isShowAvatar);
                            textMessage.setIsAlias(isAlias);
                            textMessage.setByMe(false);
                        }
                    }
                    addMessage(addIndex, textMessage);
                    addIndex++;
                } else if (TextUtils.equals(type, "add_user")
                        || TextUtils.equals(type, "kick_user")
                        || TextUtils.equals(type, "left")) {
                    // Action rows never carry a time label.
                    ActionMessage actionMessage = (ActionMessage) message;
                    actionMessage.setShowTime(false);
                    addMessage(addIndex, actionMessage);
                    addIndex++;
                } else if (TextUtils.equals(type, "sticky")) {
                    StickerMessage stickerMessage;
                    if (topic.getAliasId() == null) { // topic joined with the real account
                        if (TextUtils.equals(userId,
                                message.getFromUserId())) { // user is me
                            stickerMessage = (StickerMessage) message;
                            stickerMessage.setShowAvatar(isShowAvatar);
                            stickerMessage.setIsAlias(isAlias);
                            stickerMessage.setByMe(true);
                        } else {
                            stickerMessage = (StickerMessage) message;
                            stickerMessage.setShowAvatar(isShowAvatar);
                            stickerMessage.setIsAlias(isAlias);
                            stickerMessage.setByMe(false);
                        }
                    } else { // topic joined with an alias
                        if (TextUtils.equals(topic.getAliasId(),
                                message.getFromAliasId())) { // user
                            // is me
                            stickerMessage = (StickerMessage) message;
                            stickerMessage.setShowAvatar(isShowAvatar);
                            stickerMessage.setIsAlias(isAlias);
                            stickerMessage.setByMe(true);
                        } else {
                            stickerMessage = (StickerMessage) message;
                            stickerMessage.setShowAvatar(isShowAvatar);
                            stickerMessage.setIsAlias(isAlias);
                            stickerMessage.setByMe(false);
                        }
                    }
                    addMessage(addIndex, stickerMessage);
                    addIndex++;
                } else if (TextUtils.equals(type, "image")) {
                    ImageMessage imageMessage;
                    if (topic.getAliasId() == null) { // topic joined with the real account
                        if (TextUtils.equals(userId,
                                message.getFromUserId())) { // user is me
                            imageMessage = (ImageMessage) message;
                            imageMessage.setShowAvatar(isShowAvatar);
                            imageMessage.setIsAlias(isAlias);
                            imageMessage.setByMe(true);
                        } else {
                            imageMessage = (ImageMessage) message;
                            imageMessage.setShowAvatar(isShowAvatar);
                            imageMessage.setIsAlias(isAlias);
                            imageMessage.setByMe(false);

                        }
                    } else { // topic joined with an alias
                        if (TextUtils.equals(topic.getAliasId(),
                                message.getFromAliasId())) { // user
                            // is me
                            imageMessage = (ImageMessage) message;
                            imageMessage.setShowAvatar(isShowAvatar);
                            imageMessage.setIsAlias(isAlias);
                            imageMessage.setByMe(true);
                        } else {
                            imageMessage = (ImageMessage) message;
                            imageMessage.setShowAvatar(isShowAvatar);
                            imageMessage.setIsAlias(isAlias);
                            imageMessage.setByMe(false);

                        }
                    }
                    addMessage(addIndex, imageMessage);
                    addIndex++;
                } else if (TextUtils.equals(type, "voice")) {
                    VoiceMessage voiceMessage;
                    if (topic.getAliasId() == null) { // topic joined with the real account
                        if (TextUtils.equals(userId,
                                message.getFromUserId())) { // user is me
                            voiceMessage = (VoiceMessage) message;
                            voiceMessage.setShowAvatar(isShowAvatar);
                            voiceMessage.setIsAlias(isAlias);
                            voiceMessage.setByMe(true);
                        } else {
                            voiceMessage = (VoiceMessage) message;
                            voiceMessage.setShowAvatar(isShowAvatar);
                            voiceMessage.setIsAlias(isAlias);
                            voiceMessage.setByMe(false);
                        }
                    } else { // topic joined with an alias
                        if (TextUtils.equals(topic.getAliasId(),
                                message.getFromAliasId())) { // user
                            // is me
                            voiceMessage = (VoiceMessage) message;
                            voiceMessage.setShowAvatar(isShowAvatar);
                            voiceMessage.setIsAlias(isAlias);
                            voiceMessage.setByMe(true);
                        } else {
                            voiceMessage = (VoiceMessage) message;
                            voiceMessage.setShowAvatar(isShowAvatar);
                            voiceMessage.setIsAlias(isAlias);
                            voiceMessage.setByMe(false);

                        }
                    }
                    addMessage(addIndex, voiceMessage);
                    addIndex++;
                }
                // check if the next message needs a timestamp
                if (i < (size - 1)) {
                    if (isAddedTimestamp((Message) tempMessages.get(i), (Message) tempMessages.get(i + 1))) {
                        ((Message) tempMessages.get(i + 1)).setShowTime(true);
                    }
                }
            }
            // The first row of the batch is stored as the point from which the server is asked for
            // older messages.
            beforeMessageId = ((Message) tempMessages.get(0)).getMessageId();
            // lastMessageTime is taken from the batch's last row unless that row is an action or
            // seen row.
            if (!(tempMessages.get(size - 1) instanceof ActionMessage) &&
                    !(tempMessages.get(size - 1) instanceof SeenMessage)) {
                lastMessageTime = OnClanUtil.getFullUnixTime(((Message) tempMessages.get(size - 1)).getTimestamp());
            }
            int endToAdd = tempMessages.size();
            // Example: if row 9 was the last visible one and 20 staged rows were added, the list
            // scrolls to row 29 with the old pixel offset.
            if (!isRefresh) {
                layoutManager.scrollToPositionWithOffset(
                        currentScrollPosition + endToAdd, -offset); // retain
            } else {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                });
            }
            // Staging is reset so that the next batch starts inserting at index 0 again.
            adapter.notifyDataSetChanged();
            tempMessages.clear();
            addIndex = 0;
            firstMessageUserId = messageList.get(0).getFromUserId();

            editMessage.setHint(editTextHint);
            editMessage.setEnabled(true);
            if (topic.getAliasId() != null) {
                if (lastMessageUserId.equals(topic.getAliasId())) {
                    btnSend.setImageResource(R.drawable.ic_send);
                    btnSend.setContentDescription("send");
                } else {
                    btnSend.setImageResource(R.drawable.ic_chat_like);
                    btnSend.setContentDescription("like");
                }
            } else {
                if (lastMessageUserId.equals(userId)) {
                    btnSend.setImageResource(R.drawable.ic_send);
                    btnSend.setContentDescription("send");
                } else {
                    btnSend.setImageResource(R.drawable.ic_chat_like);
                    btnSend.setContentDescription("like");
                }
            }
            // Runs after history is on screen, so a shared item appears below it.
            sendShareMessage();
        }
    }

    /**
     * Linear search of the member list passed in the arguments; returns "" when the list is absent
     * or has no match.
     */
    private String getUserAvatarById(String userId) {
        if (userList != null) {
            if (userList.size() > 0) {
                for (User user : userList) {
                    if (TextUtils.equals(user.userId, userId)) {
                        return user.avatar;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Uses the list's equals-based contains, so the same row object is not inserted twice.
     */
    private void addMessage(int index, Message receivedMessage) {
        if (!messages.contains(receivedMessage)) {
            messages.add(index, receivedMessage);
        }
    }

    /**
     * Both arguments are in seconds. Example: 1000 and 1299 differ by 299, so false; 1000 and 1300
     * give true.
     */
    private boolean isAddedTimestamp(long lastTime, long currentTime) {
        return (currentTime - lastTime) >= TIME_BETWEEN_MESSAGES;
    }

    /**
     * Action and seen rows have no comparable time, so any pair involving one never adds a label.
     */
    private boolean isAddedTimestamp(Message lastMessage, Message message) {
        if (!(lastMessage instanceof ActionMessage) &&
                !(lastMessage instanceof SeenMessage) &&
                !(message instanceof ActionMessage) &&
                !(message instanceof SeenMessage)) {
            long lastTime = OnClanUtil.getFullUnixTime(lastMessage.getTimestamp());
            long currentTime = OnClanUtil.getFullUnixTime(message.getTimestamp());
            if ((currentTime - lastTime) >= TIME_BETWEEN_MESSAGES) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the typed text, or a like when the button shows the like icon. Typed text equal to
     * "(v)" in any letter case is not sent. The message is added with status 1 and stored before
     * it is published, and the field is cleared after.
     */
    private void sendText() {
        if (!editMessage.getText().toString().equalsIgnoreCase("(v)")) {
            TextMessage message = new TextMessage();
            boolean isShowAvatar;
            boolean isAlias = determineAliasOrReal(message);
            message.setType("text");
            long currentTime = System.currentTimeMillis();
            message.setTimestamp(OnClanUtil.parseFullTime(currentTime));
            message.setMessageId(MessageGenerator.generateMessageId());
            message.setStatus(1);
            if (shouldShowAvatar(currentTime)) {
                isShowAvatar = true;
                lastMessageUserId = userId;
                messages.add(new MessageDivider());
            } else {
                isShowAvatar = false;
            }
            // The content description set by afterTextChanged and the history code is what chooses
            // text or like here.
            if (btnSend.getContentDescription().equals("send")) {
                if (TextUtils.isEmpty(editMessage.getText().toString()))
                    return;
                // Trailing whitespace is stripped; leading whitespace is kept.
                message.setText(editMessage.getText().toString().replaceAll("\\s+$", ""));

                // Example: 0xFF2196F3 gives "ff2196f3", and dropping the first two characters
                // leaves the RGB part "2196f3".
                String textColor = Integer.toHexString(selectedTextColor);
                message.setTextColor(textColor.substring(2, textColor.length()));
            } else {
                message.setText("(V)");
            }
            message.setShowAvatar(isShowAvatar);
            message.setIsAlias(isAlias);
            addMessageToList(message, currentTime, true, true);
            publishMessage("text", message, isAlias);
            editMessage.setText("");
        }
    }

    /**
     * Returns true when the last sender was someone else. When this account was last, it returns
     * true only if fewer than 300 s have passed since lastMessageTime. Example: lastMessageTime
     * 1000 and now 1200 s gives true. Callers then add a divider and record the user id as last
     * sender.
     */
    private boolean shouldShowAvatar(long currentTime) {
        boolean isShowAvatar = false;
        if (topic.getAliasId() != null && !TextUtils.isEmpty(topic.getAliasId())) {
            if (!TextUtils.equals(lastMessageUserId, topic.getAliasId())) {
                isShowAvatar = true;
            } else {
                if (TextUtils.equals(lastMessageUserId, topic.getAliasId())) {
                    if (!isAddedTimestamp(lastMessageTime, currentTime / 1000)) {
                        isShowAvatar = true;
                    }
                }
            }
        } else {
            if (!TextUtils.equals(lastMessageUserId, userId)) {
                isShowAvatar = true;
            } else {
                if (TextUtils.equals(lastMessageUserId, userId)) {
                    if (!isAddedTimestamp(lastMessageTime, currentTime / 1000)) {
                        isShowAvatar = true;
                    }
                }
            }
        }
        return isShowAvatar;
    }

    /**
     * Serialises the message for its type and hands it to OnClanUtil.sendMessage with the message
     * id. processSuccessMessage and processFailMessage match broadcast arg1 values against these
     * ids. Stickers use the key "sticker" here, although their row type is "sticky"; an unknown
     * key sends an empty string.
     */
    private void publishMessage(String type, Message message, boolean isAlias) {
        String msg = "";
        if (TextUtils.equals(type, "text")) {
            msg = MessageGenerator.generateTextMessage((TextMessage) message,
                    topic.getTopicId(), isAlias);
        } else if (TextUtils.equals(type, "image")) {
            msg = MessageGenerator.generateImageMessage(
                    (ImageMessage) message, topic.getTopicId(), isAlias);
        } else if (TextUtils.equals(type, "sticker")) {
            msg = MessageGenerator.generateStickerMessage(
                    (StickerMessage) message, topic.getTopicId(), isAlias);
        } else if (TextUtils.equals(type, "voice")) {
            msg = MessageGenerator.generateVoiceMessage(
                    (VoiceMessage) message, topic.getTopicId(), isAlias);
        }
        OnClanUtil.sendMessage(mContext,
                23, topic.getPathPub(), msg,
                message.getMessageId());
        // The newest message is now this account's, so the button offers send.
        btnSend.setImageResource(R.drawable.ic_send);
        btnSend.setContentDescription("send");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send: {
                sendText();
            }
            break;

            // Opens the photo picker for several photos, excluding uploaded ones; the result
            // returns through onActivityResult.
            case R.id.btn_attach_photo: {
                Intent intent = new Intent(mContext,
                        PhotoPickerActivity.class);
                Bundle data = new Bundle();
                data.putBoolean("allowPickUploaded", false);
                data.putBoolean("allowMultiple", true);
                intent.putExtras(data);
                startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
            }
            break;

            case R.id.btn_shop_stickers: {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("shop");
                ShopFragment fragment = ShopFragment.newInstance();

                if (prev != null) {
                    ft.remove(prev);
                }
                fragment.show(ft, "shop");
            }
            break;

            // Tapping the text field closes any open panel so the soft keyboard can take over.
            case R.id.edit_message: {
                if (popupKeyboard.isShowing()) {
                    popupKeyboard.dismiss();
                }
            }
            break;

            case R.id.btn_emoticon: {
                isEmoticonClicked = true;
                layoutInputChat.setVisibility(View.VISIBLE);
                // Opening emoji unchecks every other panel toggle.
                if (cbEmoticon.isChecked()) {
                    initEmoticonsKeyboard();
                    layoutSticker.setChecked(false);
                    cbSticker.setChecked(false);
                    layoutVoice.setChecked(false);
                    cbVoice.setChecked(false);
                    layoutTextColor.setChecked(false);
                    cbTextColor.setChecked(false);
                } else {
                    hideEmoticonsKeyboard(false);
                }
                // Without a soft keyboard the panel was shown directly, so the flag is cleared;
                // with one, the flag stays set until the layout listener has opened the panel.
                if (!isKeyBoardVisible)
                    isEmoticonClicked = false;
            }
            break;

            case R.id.btn_keyboard: {
                // The popup is dismissed before the keyboard toggle is applied, so the two never
                // overlap.
                popupKeyboard.dismiss();
                layoutKeyboard.setChecked(cbKeyboard.isChecked());
                if (cbKeyboard.isChecked()) {
                    showKeyboard();
                    hideEmoticonsKeyboard(true);
                    layoutSticker.setChecked(false);
                    cbSticker.setChecked(false);
                    layoutVoice.setChecked(false);
                    cbVoice.setChecked(false);
                    layoutInputChat.setVisibility(View.VISIBLE);
                    cbEmoticon.setChecked(false);
                    layoutTextColor.setChecked(false);
                    cbTextColor.setChecked(false);
                } else {
                    dismissKeyboard();
                }
            }
            break;

            case R.id.btn_choose_text_color: {
                layoutTextColor.setChecked(cbTextColor.isChecked());
                if (cbTextColor.isChecked()) {
                    initColorPicker();
                    layoutSticker.setChecked(false);
                    cbSticker.setChecked(false);
                    layoutVoice.setChecked(false);
                    cbVoice.setChecked(false);
                    // The input row is hidden while choosing a colour; selectTextColor shows it
                    // again.
                    layoutInputChat.setVisibility(View.GONE);
                    cbEmoticon.setChecked(false);
                    layoutKeyboard.setChecked(false);
                    cbKeyboard.setChecked(false);
                } else {
                    popupKeyboard.dismiss();
                }
            }
            break;

            case R.id.btn_attach_sticker: {
                layoutSticker.setChecked(cbSticker.isChecked());
                hideEmoticonsKeyboard(true);
                colorsGridView.setVisibility(View.GONE);
                voiceContainer.setVisibility(View.GONE);
                // The loading view stays visible until initStickersKeyboard replaces it with the
                // pager.
                stickersLoading.setVisibility(View.VISIBLE);
                // The popup is opened before the toggle is checked; when the toggle was just
                // cleared, the else branch dismisses it again.
                openKeyboard();
                if (cbSticker.isChecked()) {
                    if (!inited) {
                        getMyStickers();
                    } else {
                        initStickersKeyboard();
                    }
                    layoutInputChat.setVisibility(View.GONE);
                    cbEmoticon.setChecked(false);
                    layoutVoice.setChecked(false);
                    cbVoice.setChecked(false);
                    layoutTextColor.setChecked(false);
                    cbTextColor.setChecked(false);
                    layoutKeyboard.setChecked(false);
                    cbKeyboard.setChecked(false);
                } else {
                    popupKeyboard.dismiss();
                }
            }
            break;

            case R.id.btn_attach_voice: {
                layoutVoice.setChecked(cbVoice.isChecked());
                layoutInputChat.setVisibility(View.GONE);
                layoutSticker.setChecked(false);
                cbEmoticon.setChecked(false);
                cbSticker.setChecked(false);
                layoutTextColor.setChecked(false);
                cbTextColor.setChecked(false);
                layoutKeyboard.setChecked(false);
                cbKeyboard.setChecked(false);
                openKeyboard();
                // This listener replaces the one set by the sticker or colour panel, so dismissing
                // now resets the voice toggle.
                popupKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        emoticonsKeyboardPlaceholder.setVisibility(View.GONE);
                        layoutVoice.setChecked(false);
                        cbVoice.setChecked(false);
                    }
                });
                if (cbVoice.isChecked()) {
                    hideEmoticonsKeyboard(true);
                    stickersLoading.setVisibility(View.GONE);
                    stickersContainer.setVisibility(View.GONE);
                    colorsGridView.setVisibility(View.GONE);
                    voiceContainer.setVisibility(View.VISIBLE);
                } else {
                    popupKeyboard.dismiss();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Hold-to-record on the record button. Down starts the recorder and the on-screen timer. Up
     * stops, measures the length and either sends or discards depending on how far the finger
     * moved. Returns false, so the button's own touch handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final Button button = (Button) v;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                voiceContainer.startRippleAnimation();
                initialX = event.getX();
                initialY = event.getY();
                textGuide.setVisibility(View.VISIBLE);
                startRecording();
                textRecordTime.setTextColor(getResources().getColor(R.color.chat_text_red));
                startRecordTime = System.currentTimeMillis();
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler.postDelayed(mUpdateTimeTask, 100);
            }
            break;

            case MotionEvent.ACTION_UP: {
                voiceContainer.stopRippleAnimation();
                stopRecording();
                textGuide.setVisibility(View.GONE);
                textRecordTime.setTextColor(getResources().getColor(R.color.gray));
                textRecordTime.setText("0:00");
                voiceContainer.setBackgroundColor(getResources().getColor(R.color.white));
                long stopRecordTime = System.currentTimeMillis();
                // Whole seconds, truncated; a 2.9 s press gives 2.
                recordLength = (stopRecordTime - startRecordTime) / 1000;
                mHandler.removeCallbacks(mUpdateTimeTask);
                button.setBackgroundResource(R.drawable.ime_btn_rec_normal);
                float finalX = event.getX();
                float finalY = event.getY();

                float differenceX = finalX - initialX;
                float differenceY = finalY - initialY;

                // Release outside the box from -50 to 250 px on both axes discards the clip.
                // Example: releasing 300 px to the right gives 300, above 250, so it is cancelled.
                if (differenceX < -50 || differenceX > 250 || differenceY < -50
                        || differenceY > 250) {
                    Toast.makeText(mContext, R.string.voice_record_canceled,
                            Toast.LENGTH_SHORT).show();
                } else {
                    generatePreSendVoiceMessage();
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                voiceContainer.stopRippleAnimation();
                stopRecording();
                mHandler.removeCallbacks(mUpdateTimeTask);
                textGuide.setVisibility(View.GONE);
                textRecordTime.setTextColor(getResources().getColor(R.color.gray));
                textRecordTime.setText("0:00");
                voiceContainer.setBackgroundColor(getResources().getColor(R.color.white));
                button.setBackgroundResource(R.drawable.ime_btn_rec_normal);
            }
            break;

            // Recolours the panel while the finger moves, so the user sees whether releasing now
            // will discard the clip.
            case MotionEvent.ACTION_MOVE: {
                float differenceX = event.getX() - initialX;
                float differenceY = event.getY() - initialY;
                if (differenceX < -50 || differenceX > 250 || differenceY < -50
                        || differenceY > 250) {
                    voiceContainer.setBackgroundColor(getResources().getColor(R.color.chat_text_yellow));
                    textRecordTime.setTextColor(getResources().getColor(R.color.white));
                    textGuide.setTextColor(getResources().getColor(R.color.white));
                    textGuide.setText(R.string.release_to_discard_voice);
                } else {
                    voiceContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    textRecordTime.setTextColor(getResources().getColor(R.color.chat_text_red));
                    textGuide.setTextColor(getResources().getColor(R.color.gray));
                    textGuide.setText(R.string.swipe_right_to_cancel_record);
                }
            }
            break;
        }

        return false;
    }

    /**
     * Shows the clip immediately as a pending row whose url is the local file path, stores it,
     * uploads it, and finishes on the UI thread through updateVoiceMessage.
     */
    private void generatePreSendVoiceMessage() {
        final VoiceMessage message = new VoiceMessage();
        determineAliasOrReal(message);
        message.setType("voice");
        long currentTime = System.currentTimeMillis();
        message.setTimestamp(OnClanUtil.parseFullTime(currentTime));
        boolean isShowAvatar;
        message.setLength(recordLength);
        message.setUrl(currentRecordFileName);
        message.setMessageId(MessageGenerator.generateMessageId());
        message.setStatus(1);
        if (shouldShowAvatar(currentTime)) {
            isShowAvatar = true;
            lastMessageUserId = userId;
            messages.add(new MessageDivider());
        } else {
            isShowAvatar = false;
        }
        message.setShowAvatar(isShowAvatar);
        message.setByMe(true);
        addMessageToList(message, currentTime, true, true);

        uploadVoiceAsync().onSuccess(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                String result = task.getResult();
                updateVoiceMessage(result, message);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * On a successful reply, the local path is replaced with the server url and attachment id, the
     * row is saved and the message is published. Otherwise the stored status becomes 2 and the
     * server's message and info are shown. A reply that cannot be parsed is only logged.
     */
    private void updateVoiceMessage(String result, VoiceMessage message) {
        if (result != null && !TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                boolean sucess = object.getBoolean("status");
                int errorCode = object.getInt("errorCode");
                if (sucess && errorCode == 0) {
                    JSONObject dataObject = object.getJSONObject("data");
                    message.setUrl(dataObject.getString("url"));
                    message.setAttachmentId(dataObject.getString("attachmentId"));
                    conversationManager.updateVoiceMessage(message);
                    publishMessage("voice", message, (topic.getAliasId() != null));
                } else {
                    conversationManager.updateMessage(message.getMessageId(),
                            2);
                    adapter.notifyDataSetChanged();
                    SnackBarManager.showMultiLine(getActivity(),
                            object.getString("message") + " "
                                    + object.getString("info"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            conversationManager.updateMessage(message.getMessageId(),
                    2);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the raw upload response string, or whatever UploadTask produces on failure;
     * updateVoiceMessage treats null or empty as failed.
     */
    private Task<String> uploadVoiceAsync() {
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String accessToken = Prefs.with(mContext).getString("accessToken", "");
                return UploadTask.uploadAttachment(currentRecordFileName, "voice", accessToken, topic.getTopicId());
            }
        });
    }

    /**
     * Adds a pending sticker row (stored as "sticky") and publishes it at once; the send time is
     * recorded for the throttle in onStickerClicked.
     */
    private void sendSticker(Event.StickerClickEvent event) {
        StickerMessage stickerMessage = new StickerMessage(event.getStickerId());
        stickerMessage.setStickerUrl(event.getUrl());
        boolean isAlias = determineAliasOrReal(stickerMessage);
        stickerMessage.setType("sticky");
        long currentTime = System.currentTimeMillis();
        stickerMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
        stickerMessage.setMessageId(MessageGenerator.generateMessageId());
        stickerMessage.setStatus(1);
        boolean isShowAvatar;
        if (shouldShowAvatar(currentTime)) {
            isShowAvatar = true;
            lastMessageUserId = userId;
            messages.add(new MessageDivider());
        } else {
            isShowAvatar = false;
        }
        stickerMessage.setByMe(true);
        stickerMessage.setShowAvatar(isShowAvatar);
        addMessageToList(stickerMessage, currentTime, true, true);
        publishMessage("sticker", stickerMessage, isAlias);
        messageDelayed = System.currentTimeMillis();
    }

    /**
     * Drops clicks that come within 1500 ms of the last sticker sent. Example: stickers tapped at
     * t and t+1000 ms send only the first.
     */
    @Subcriber(tag = "onStickerClicked")
    private void onStickerClicked(Event.StickerClickEvent event) {
        if (isFirstTimeSend) {
            sendSticker(event);
            isFirstTimeSend = false;
        } else {
            if (System.currentTimeMillis() - messageDelayed > 1500) {
                sendSticker(event);
            }
        }
    }

    /**
     * Removes the first row with that id; the break right after the removal stops the loop before
     * it touches the changed list.
     */
    private void removeMessageItemInList(String messageId) {
        for (Object object : messages) {
            if (!(object instanceof Message))
                continue;
            Message message = (Message) object;
            if (TextUtils.equals(message.getMessageId(), messageId)) {
                messages.remove(message);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Puts a failed message back to pending with the current time and publishes it again. An image
     * with a local path is uploaded first; one with only a server url is republished directly.
     */
    @Subcriber(tag = "onResendMessage")
    private void onResendMessage(final Message message) {
        final boolean isAlias;
        String type = message.getType();
        if (topic.getAliasId() != null) {
            isAlias = true;
        } else {
            isAlias = false;
        }
        if (type.equalsIgnoreCase("text")) {
            TextMessage textMessage = (TextMessage) message;
            textMessage.setStatus(1);
            textMessage.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
            publishMessage("text", textMessage, isAlias);
        } else if (type.equalsIgnoreCase("image")) {
            final ImageMessage imageMessage = (ImageMessage) message;
            imageMessage.setStatus(1);
            imageMessage.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
            adapter.notifyDataSetChanged();
            if (imageMessage.getLocalPath() != null
                    && !TextUtils.isEmpty(imageMessage.getLocalPath())) {
                String accessToken = Prefs.with(mContext).getString("accessToken", "");
                // firstly upload bitmap to server
                uploadBitmapAsync(imageMessage.getLocalPath(), "image", accessToken, topic.getTopicId()).onSuccess(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        // secondly update image message
                        String result = task.getResult();
                        updateImageMessage(result, imageMessage);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else if (imageMessage.getUrl() != null
                    && !TextUtils.isEmpty(imageMessage.getUrl())) {
                sendUploadedImageMessage(imageMessage);
            }
        } else if (type.equalsIgnoreCase("sticky")) {
            StickerMessage stickerMessage = (StickerMessage) message;
            stickerMessage.setStatus(1);
            stickerMessage.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
            publishMessage("sticker", stickerMessage, isAlias);
        } else if (type.equalsIgnoreCase("voice")) {
            VoiceMessage voiceMessage = (VoiceMessage) message;
            voiceMessage.setStatus(1);
            voiceMessage.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
            publishMessage("voice", voiceMessage, isAlias);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the row on the UI thread, then deletes it from the database and refreshes; only the
     * first row with the id is removed.
     */
    @Subcriber(tag = "onDeleteMessage")
    public void onDeleteMessage(final Message msg) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Object object : messages) {
                    if (!(object instanceof Message))
                        continue;
                    Message message = (Message) object;
                    if (msg.getMessageId().equals(message.getMessageId())) {
                        messages.remove(message);
                        break;
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                conversationManager.deleteMessage(msg.getMessageId());
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Back key order: close the popup, then the emoji panel, and only then finish the activity.
     */
    @Subcriber(tag = "OnKeyDown")
    private void onKeyDown(String keyCode) {
        if (popupKeyboard.isShowing()) {
            popupKeyboard.dismiss();
        } else if (emojiconsFragment != null) {
            hideEmoticonsKeyboard(true);
        } else {
            getActivity().finish();
        }
    }

    /**
     * A recorder error ends the recording and releases the wake lock through stopRecording.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.e("RECORD", "Error: " + what + ", " + extra);
            stopRecording();
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.i("RECORD", "Warning: " + what + ", " + extra);
        }
    };

    /**
     * Creates and starts a recorder only when none exists, so a second press while recording does
     * nothing. Audio is sampled at 16000 Hz and saved as AAC in a 3GP file. Sources, format and
     * encoder are set before prepare, as MediaRecorder requires. If prepare or start fails, the
     * recorder is released and the wake lock is not acquired.
     */
    private void startRecording() {
        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "SoundRecorder");

        if (mRecorder == null) {
            mRecorder = new MediaRecorder();

            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioSamplingRate(16000);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // The file name is kept in a field, because the pending voice row and the upload both
            // read it after recording stops.
            currentRecordFileName = getRecordedFileName();
            mRecorder.setOutputFile(currentRecordFileName);

            mRecorder.setOnErrorListener(errorListener);

            // Handle IOException
            try {
                mRecorder.prepare();
            } catch (IOException exception) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                return;
            }
            // Handle RuntimeException if the recording couldn't start
            try {
                mRecorder.start();
            } catch (RuntimeException exception) {
                AudioManager audioMngr = (AudioManager) mContext
                        .getSystemService(Context.AUDIO_SERVICE);
                boolean isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);
                if (isInCall) {

                }
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                return;
            }
            // Acquired only after start succeeds, and released in stopRecording.
            mWakeLock.acquire();
        }
    }

    /**
     * Builds a path in the app folder from a random name with a ".3gp" extension.
     */
    private String getRecordedFileName() {
        File file = new File(StorageUtil.APP_FOLDER);
        return file.getAbsolutePath()
                + File.separator
                + OnClanUtil.generateRandomString(mContext) + ".3gp";
    }

    /**
     * stop can throw a RuntimeException, for example when almost no audio was captured; it is
     * ignored so that the recorder is still released and the field cleared.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException ignored) {
            }

            mRecorder.release();
            mRecorder = null;

            if (mWakeLock != null && mWakeLock.isHeld())
                mWakeLock.release();
        }
    }

    /**
     * Formats the elapsed time as m:ss and reposts itself every 100 ms until removed. Example:
     * 75300 ms gives 75 s, shown as 1:15; 65 s is shown as 1:05.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long start = startRecordTime;
            long millis = System.currentTimeMillis() - start;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            if (seconds < 10) {
                textRecordTime.setText("" + minutes + ":0" + seconds);
            } else {
                textRecordTime.setText("" + minutes + ":" + seconds);
            }

            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Makes the field focusable, focuses it and asks for the soft keyboard without forcing it.
     */
    private void showKeyboard() {
        editMessage.setVisibility(View.VISIBLE);
        editMessage.setFocusableInTouchMode(true);
        editMessage.requestFocus();
        inputMethodManager.showSoftInput(editMessage,
                InputMethodManager.SHOW_IMPLICIT);
    }

    private void dismissKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(editMessage.getWindowToken(),
                0);
    }

    /**
     * The six colours must stay in the same order as positions 0 to 5 in selectTextColor, since
     * the picker reports a position. The dismiss listener resets the colour toggle.
     */
    private void initColorPicker() {
        hideEmoticonsKeyboard(true);
        stickersLoading.setVisibility(View.GONE);
        stickersContainer.setVisibility(View.GONE);
        voiceContainer.setVisibility(View.GONE);
        colorsGridView.setVisibility(View.VISIBLE);
        List<Integer> colorCodes = new ArrayList<Integer>();
        colorCodes.add(R.color.chat_text_black);
        colorCodes.add(R.color.chat_text_blue);
        colorCodes.add(R.color.chat_text_green);
        colorCodes.add(R.color.chat_text_red);
        colorCodes.add(R.color.chat_text_yellow);
        colorCodes.add(R.color.chat_text_purple);
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(mContext, R.layout.color_item,
                colorCodes);
        colorsGridView.setAdapter(colorPickerAdapter);
        popupKeyboard.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emoticonsKeyboardPlaceholder.setVisibility(View.GONE);
                layoutTextColor.setChecked(false);
                cbTextColor.setChecked(false);
            }
        });
        openKeyboard();
    }

    /**
     * Receives the position from the colour picker and applies it.
     */
    @Subcriber(tag = "onColorSelected")
    public void onColorSelected(Event.TextColorSelectEvent event) {
        selectTextColor(event.getPosition());
    }

    /**
     * Stores the colour under a name that getTextColor reads on the next open, then closes the
     * popup and returns to typing with the keyboard toggle on. Positions outside 0 to 5 change
     * nothing but still close the panel.
     */
    private void selectTextColor(int position) {
        switch (position) {
            case 0: {
                cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_black);
                selectedTextColor = getResources().getColor(
                        R.color.chat_text_black);
                Prefs.with(mContext).save("textColor", "black");
            }
            break;

            case 1: {
                cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_blue);
                selectedTextColor = getResources().getColor(
                        R.color.chat_text_blue);
                Prefs.with(mContext).save("textColor", "blue");
            }
            break;

            case 2: {
                cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_green);
                selectedTextColor = getResources().getColor(
                        R.color.chat_text_green);
                Prefs.with(mContext).save("textColor", "green");
            }
            break;

            case 3: {
                cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_red);
                selectedTextColor = getResources().getColor(
                        R.color.chat_text_red);
                Prefs.with(mContext).save("textColor", "red");
            }
            break;

            case 4: {
                cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_yellow);
                selectedTextColor = getResources().getColor(
                        R.color.chat_text_yellow);
                Prefs.with(mContext).save("textColor", "yellow");
            }
            break;

            case 5: {
                cbTextColor.setButtonDrawable(R.drawable.ic_chat_text_purple);
                selectedTextColor = getResources().getColor(
                        R.color.chat_text_purple);
                Prefs.with(mContext).save("textColor", "purple");
            }
            break;

            default:
                break;
        }
        popupKeyboard.dismiss();
        layoutInputChat.setVisibility(View.VISIBLE);
        showKeyboard();
        editMessage.setTextColor(selectedTextColor);
        layoutKeyboard.setChecked(true);
        cbKeyboard.setChecked(true);
    }

    /**
     * Matches by message id, scanning from the newest end, where echoes of recent sends are found.
     */
    private boolean containsMessage(Message message) {
        int size = messages.size();
        for (int i = size - 1; i >= 0; i--) {
            if (messages.get(i) instanceof Message) {
                Message messageItem = (Message) messages.get(i);
                if (message.getMessageId().equals(messageItem.getMessageId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends a message on the UI thread unless one with the same id is already present. The seen
     * row is removed, a time label is added after a gap of 300 s or more, and the message is
     * optionally stored and scrolled to. Example: with lastMessageTime 1000, a message at 1200 s
     * gets no label and 1000 is kept; one at 1350 s gets a label and 1350 is recorded.
     */
    private void addMessageToList(final Message message, final long currentTime, final boolean addToDB, final boolean autoScroll) {
        Task.call(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return containsMessage(message);
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> task) throws Exception {
                if (task.getResult()) {
                    Log.d(TAG, "Message already added");
                } else {
                    // The appended message becomes the newest known id for read receipts.
                    afterMessageId = message.getMessageId();
                    // remove last seen message
                    if (seenMessage != null) {
                        messages.remove(seenMessage);
                    }
                    if (isAddedTimestamp(lastMessageTime, currentTime / 1000)) {
                        lastMessageTime = currentTime / 1000;
                        message.setShowTime(true);
                    }
                    messages.add(message);
                    if (addToDB) {
                        conversationManager.addMessageToDB(message, 1, topic.getTopicId());
                    }
                    if (autoScroll) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                            }
                        });
                    }
                }
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Shows the picked image as a pending row, sized from the decoded bounds. Example: a 4000x3000
     * photo with a sample size of 4 gives 1000x750.
     */
    private ImageMessage generatePreSendImageMessage(BitmapFactory.Options options) {
        ImageMessage imageMessage = new ImageMessage();
        determineAliasOrReal(imageMessage);
        imageMessage.setType("image");
        long currentTime = System.currentTimeMillis();
        imageMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
        boolean isShowAvatar;
        int inSampleSize = OnClanUtil.calculateInSampleSize(options, 800,
                800);
        imageMessage.setWidth(options.outWidth / inSampleSize);
        imageMessage.setHeight(options.outHeight / inSampleSize);
        imageMessage.setMessageId(MessageGenerator.generateMessageId());
        imageMessage.setStatus(1);
        if (shouldShowAvatar(currentTime)) {
            isShowAvatar = true;
            lastMessageUserId = userId;
            messages.add(new MessageDivider());
        } else {
            isShowAvatar = false;
        }
        imageMessage.setShowAvatar(isShowAvatar);
        addMessageToList(imageMessage, currentTime, true, true);
        return imageMessage;
    }

    /**
     * Chains the image pipeline: read bounds in the background, add the pending row on the UI
     * thread, decode in the background, attach the bitmap and local path, upload in the
     * background, then finish in updateImageMessage. Capture objects carry the row and path
     * between steps. onSuccess steps are skipped after a failure, while continueWithTask steps run
     * either way.
     */
    private Task<Void> loadBitmapAsync(final ContentResolver resolver, final Uri uri) {
        final Capture<ImageMessage> capturedImageMsg = new Capture<ImageMessage>();
        final Capture<String> capturedLocalFilePath = new Capture<String>();
        return justDecodeBoundAsync(resolver, uri).onSuccess(new Continuation<BitmapFactory.Options, Object>() {
            @Override
            public Object then(Task<BitmapFactory.Options> task) throws Exception {
                BitmapFactory.Options options = task.getResult();
                ImageMessage imageMessage = generatePreSendImageMessage(options);
                capturedImageMsg.set(imageMessage);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWithTask(new Continuation<Object, Task<Bitmap>>() {
            @Override
            public Task<Bitmap> then(Task<Object> task) throws Exception {
                return decodeBitmapAsync(resolver, uri);
            }
        }).onSuccess(new Continuation<Bitmap, Object>() {
            @Override
            public Object then(Task<Bitmap> task) throws Exception {
                Bitmap bitmapToSend = task.getResult();
                ImageMessage imageMessage = capturedImageMsg.get();
                imageMessage.setLocalBitmap(bitmapToSend);
                String localFilePath = OnClanUtil.getPickedImagePath(mContext, uri);
                capturedLocalFilePath.set(localFilePath);
                imageMessage.setLocalPath(localFilePath);
                capturedImageMsg.set(imageMessage);
                conversationManager.updateImageMessage(imageMessage);
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWithTask(new Continuation<Object, Task<String>>() {
            @Override
            public Task<String> then(Task<Object> task) throws Exception {
                String localPath = capturedLocalFilePath.get();
                String accessToken = Prefs.with(mContext).getString("accessToken", "");
                return uploadBitmapAsync(localPath, "image", accessToken, topic.getTopicId());
            }
        }).onSuccess(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                String result = task.getResult();
                ImageMessage message = capturedImageMsg.get();
                updateImageMessage(result, message);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Background wrapper around justDecodeBoundBitmap.
     */
    private Task<BitmapFactory.Options> justDecodeBoundAsync(
            final ContentResolver resolver, final Uri uri) {
        return Task
                .callInBackground(new Callable<BitmapFactory.Options>() {
                    @Override
                    public BitmapFactory.Options call() throws Exception {
                        return justDecodeBoundBitmap(resolver, uri);
                    }
                });
    }

    /**
     * Background wrapper around decodeBitmap.
     */
    private Task<Bitmap> decodeBitmapAsync(final ContentResolver resolver, final Uri uri) {
        return Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return decodeBitmap(resolver, uri);
            }
        });
    }

    /**
     * Background wrapper that returns the raw upload response, which updateImageMessage parses.
     */
    private Task<String> uploadBitmapAsync(final String filePath, final String type, final String accessToken, final String topicId) {
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return UploadTask.uploadAttachment(filePath, type,
                        accessToken, topicId);
            }
        });
    }

    /**
     * On a successful reply, the local bitmap and path are cleared, the server's attachment id,
     * thumb, url and size are applied, status stays 1 until the sent broadcast, and the message is
     * published. Otherwise the stored status becomes 2 and the server's message is shown.
     */
    private void updateImageMessage(String result, ImageMessage imageMessage) {
        if (result != null && !TextUtils.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                boolean sucess = object.getBoolean("status");
                int errorCode = object.getInt("errorCode");
                if (sucess && errorCode == 0) {
                    JSONObject dataObject = object.getJSONObject("data");
                    imageMessage.setLocalBitmap(null);
                    imageMessage.setLocalPath("");
                    imageMessage.setAttachmentId(dataObject
                            .getString("attachmentId"));
                    imageMessage
                            .setThumb(dataObject.getString("thumb"));
                    imageMessage.setUrl(dataObject.getString("url"));
                    imageMessage.setWidth(dataObject.getInt("width"));
                    imageMessage.setHeight(dataObject.getInt("height"));
                    imageMessage.setStatus(1);
                    conversationManager.updateImageMessage(imageMessage);
                    publishMessage("image", imageMessage, (topic
                            .getAliasId() != null));
                    adapter.notifyDataSetChanged();
                } else {
                    conversationManager.updateMessage(imageMessage.getMessageId(), 2);
                    adapter.notifyDataSetChanged();
                    SnackBarManager.showMultiLine(getActivity(),
                            object.getString("message") + " "
                                    + object.getString("info"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            conversationManager.updateMessage(imageMessage.getMessageId(), 2);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The image is already on the server, so it is only reset to pending, saved and published.
     */
    private void sendUploadedImageMessage(ImageMessage imageMessage) {
        imageMessage.setLocalBitmap(null);
        imageMessage.setLocalPath("");
        imageMessage.setStatus(1);
        conversationManager.updateImageMessage(imageMessage);
        publishMessage("image", imageMessage, (topic.getAliasId() != null));
    }

    /**
     * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. The result is
     * null when the stream cannot be opened.
     */
    private BitmapFactory.Options justDecodeBoundBitmap(ContentResolver resolver, Uri uri) {
        InputStream input = null;
        BitmapFactory.Options options = null;
        try {
            input = resolver.openInputStream(uri);
            try {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return options;
    }

    /**
     * Decodes in two passes, reopening the stream because the bounds pass consumed it. The image
     * is sampled down towards 800x800, rotated using its real path when one exists, and written to
     * storage under the file's name or "IMG_EXTERNAL".
     */
    private Bitmap decodeBitmap(ContentResolver resolver, Uri uri) {
        InputStream input = null;
        Bitmap bitmap = null;
        try {
            input = resolver.openInputStream(uri);

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, o);
            input.close();
            input = resolver.openInputStream(uri);
            try {
                // Decode with inSampleSize
                o.inSampleSize = OnClanUtil.calculateInSampleSize(o, 800, 800);
                o.inJustDecodeBounds = false;
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeStream(input, null, o);

                String path = OnClanUtil.getRealPathFromURI(mContext, uri);
                if (path != null && !TextUtils.isEmpty(path)) {
                    bitmap = OnClanUtil.rotateBitmap(bitmap, path);
                    StorageUtil.writeBitmapToFile(bitmap,
                            OnClanUtil.getFileNameFromURL(path));
                } else {
                    StorageUtil.writeBitmapToFile(bitmap, "IMG_EXTERNAL");
                }
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Shows the popup at keyboard height. When the soft keyboard is up the placeholder is hidden,
     * because the popup covers the keyboard area; otherwise the placeholder reserves that space,
     * so the input bar stays above the popup.
     */
    private void openKeyboard() {
        popupKeyboard.setHeight(keyboardHeight);
        if (isKeyBoardVisible) {
            emoticonsKeyboardPlaceholder.setVisibility(View.GONE);
            hideEmoticonsKeyboard(true);
        } else {
            emoticonsKeyboardPlaceholder.setVisibility(View.VISIBLE);
        }
        popupKeyboard.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Keyboard height measured on the previous layout pass, used to detect the keyboard closing.
     */
    int previousHeightDifference = 0;

    /**
     * Measures the soft keyboard on every layout pass as root height minus the bottom of the
     * visible frame. Example: root 1920 px and bottom 1100 px give 820 px, so the keyboard counts
     * as visible and 820 becomes keyboardHeight. A later pass giving 0 is a drop above 50, so the
     * popup closes and any pending emoji panel opens.
     */
    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        parentLayout.getWindowVisibleDisplayFrame(r);

                        int screenHeight = parentLayout.getRootView()
                                .getHeight();
                        int heightDifference = screenHeight - (r.bottom);

                        int difference = previousHeightDifference
                                - heightDifference;

                        // A fall of more than 50 px means the keyboard is closing, so the panel
                        // over it is dismissed.
                        if (difference > 50) {
                            popupKeyboard.dismiss();
                        }

                        previousHeightDifference = heightDifference;

                        if (heightDifference > 100) {
                            isKeyBoardVisible = true;
                            hideEmoticonsKeyboard(true);
                            layoutKeyboard.setChecked(true);
                            cbKeyboard.setChecked(true);
                            cbEmoticon.setChecked(false);
                            changeKeyboardHeight(heightDifference);
                        } else {
                            isKeyBoardVisible = false;
                            layoutKeyboard.setChecked(false);
                            cbKeyboard.setChecked(false);
                            if (isEmoticonClicked) {
                                emoticonsKeyboardPlaceholder.setVisibility(View.VISIBLE);
                                emojiconsFragment = EmojiconsFragment.newInstance(false);
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.emoticons_keyboard_placeholder, emojiconsFragment)
                                        .commit();
                                stickersLoading.setVisibility(View.GONE);
                                stickersContainer.setVisibility(View.GONE);
                                voiceContainer.setVisibility(View.GONE);
                                colorsGridView.setVisibility(View.GONE);
                                isEmoticonClicked = false;
                            }
                        }
                    }
                });
    }

    /**
     * The picker returns MediaStore image ids under "selectedPics".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            long[] pickedPhotoIds = data.getExtras().getLongArray("selectedPics");
            loadSelectedPhoto(pickedPhotoIds);
        }
    }

    /**
     * Processes the picked ids in reverse order and chains them, so each image's whole pipeline
     * finishes before the next begins. Example: ids a, b, c are sent as c, b, a; an empty array
     * does nothing.
     */
    private void loadSelectedPhoto(long[] pickedPhotoIds) {
        if (pickedPhotoIds.length > 0) {
            int totalPicked = pickedPhotoIds.length;
            Task<Void> task = Task.forResult(null);
            final List<Long> selectedPhotoIds = new ArrayList<Long>();
            for (int i = totalPicked - 1; i >= 0; i--) {
                selectedPhotoIds.add(pickedPhotoIds[i]);
            }
            for (final Long id : selectedPhotoIds) {
                task = task.continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return loadBitmapAsync(mContext.getContentResolver(),
                                ContentUris.withAppendedId(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));

                    }
                });
            }
        }
    }

    /**
     * Sends the shared or forwarded content once. Text is put in the field, which switches the
     * button to send, and then goes through sendText. A uri goes through the image pipeline. A
     * forwarded image gets a new id, time and sender and is published with its existing url,
     * without uploading. The flag is set even when nothing was shared.
     */
    private void sendShareMessage() {
        if (!shareMessageSent) {
            if (sharedText != null) {
                editMessage.setText(sharedText);
                sendText();
            } else {
                if (sharedUri != null) {
                    Task<Void> task = Task.forResult(null);
                    task.continueWithTask(new Continuation<Void, Task<Void>>() {
                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            return loadBitmapAsync(mContext.getContentResolver(),
                                    Uri.parse(sharedUri));
                        }
                    });
                } else {
                    if (forwardedImageMessage != null) {
                        long currentTime = System.currentTimeMillis();
                        forwardedImageMessage.setMessageId(MessageGenerator.generateMessageId());
                        forwardedImageMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
                        if (topic.getAliasId() != null && !TextUtils.isEmpty(topic.getAliasId())) {
                            forwardedImageMessage.setFromAliasId(topic.getAliasId());
                            forwardedImageMessage.setFromUserName(topic.getAliasName());
                            forwardedImageMessage.setFromUserAvatar(topic.getAliasAvatar());
                        } else {
                            forwardedImageMessage.setFromUserId(Prefs.with(mContext).getString("userId", ""));
                            forwardedImageMessage.setFromUserName(Prefs.with(mContext).getString("displayName", ""));
                            forwardedImageMessage.setFromUserAvatar(Prefs.with(mContext).getString("userAvatar", ""));
                        }
                        boolean isShowAvatar;
                        boolean isAlias;
                        if (shouldShowAvatar(currentTime)) {
                            isShowAvatar = true;
                            lastMessageUserId = Prefs.with(mContext).getString("userId", "");
                            messages.add(new MessageDivider());
                        } else {
                            isShowAvatar = false;
                        }
                        forwardedImageMessage.setStatus(1);
                        forwardedImageMessage.setType("image");
                        forwardedImageMessage.setShowAvatar(isShowAvatar);
                        forwardedImageMessage.setByMe(true);
                        if (forwardedImageMessage.getFromAliasId() != null && !TextUtils.isEmpty(forwardedImageMessage.getFromAliasId())) {
                            isAlias = true;
                        } else {
                            isAlias = false;
                        }
                        forwardedImageMessage.setIsAlias(isAlias);
                        addMessageToList(forwardedImageMessage, currentTime, true, true);
                        String msg = MessageGenerator
                                .generateImageMessage(forwardedImageMessage,
                                        topicId, isAlias);
                        OnClanUtil
                                .sendMessage(mContext,
                                        23,
                                        topic.getPathPub(), msg,
                                        forwardedImageMessage.getMessageId());
                    }
                }
            }
            shareMessageSent = true;
        }
    }

    /**
     * Undoes the attach-time and init-time registrations, cancels network requests tagged with
     * TAG, and stops any recording and its timer.
     */
    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        mContext.unregisterReceiver(msgReceiver);
        mHandler.removeCallbacks(mUpdateTimeTask);
        stopRecording();
        super.onDetach();
    }

    /**
     * Orders messages by their parsed timestamps, earliest first; equal times compare as 0.
     */
    private class MessageTimeComparator implements Comparator<Message> {
        @Override
        public int compare(Message lhs, Message rhs) {
            long lhsTime = OnClanUtil.getFullUnixTime(lhs.getTimestamp());
            long rhsTime = OnClanUtil.getFullUnixTime(rhs.getTimestamp());
            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
        }
    }

    /**
     * Puts space pixels on the left, right and bottom of every row and on the top of the first row
     * only, so neighbouring rows are separated by a single gap.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Add left spacing
            outRect.left = space;

            // Add right spacing
            outRect.right = space;

            // Add bottom spacing
            outRect.bottom = space;

            // Add top spacing only for the first item
            if (parent.getChildPosition(view) == 0) {
                outRect.top = space;
            }
        }
    }
}
