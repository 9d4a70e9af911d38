/*
 * Shows a notification list in a pull-to-refresh recycler and keeps it in step with the server,
 * with pushed messages and with other screens. A full list comes from the network through loadData
 * or a swipe refresh, arrives in getNotificationsSuccess and replaces the shared notifications
 * list in showData. Pushes from a broadcast receiver registered in onResume are parsed by
 * processReceivedPush and put at the top. EventBus subscribers, registered in onAttach and dropped
 * in onDetach, mark items read, delete them or open their target; each changes the same list and
 * then refreshes the adapter, and the unread count is posted back over EventBus whenever it is set
 * or raised.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.PhotoViewerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.NotificationsAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.Notification;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.mqtt.MainBroadcastReceiver;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class NotificationsFragment extends BaseFragment {
    private static final String TAG = NotificationsFragment.class.getSimpleName();
    /**
     * Backing list handed to the adapter. It is typed Object, so every lookup below checks
     * instanceof Notification before casting. All changes mutate this instance in place and then
     * call notifyDataSetChanged.
     */
    private List<Object> notifications = new ArrayList<>();
    private SuperbRecyclerView superbRecyclerView;
    private ObservableRecyclerView recyclerView;
    private NotificationsAdapter adapter;
    /**
     * The adapter is attached to the view only on the first showData, so the recycler has no
     * adapter until one load succeeds.
     */
    private boolean isAdapterSet = false;
    private MainBroadcastReceiver svcReceiver;
    /**
     * Keeps repeated onResume calls from registering a second receiver; it is reset in onDetach
     * after unregistering.
     */
    private boolean receiverRegistered;
    private NetworkOperator networkOperator;
    /**
     * Set from the server's "unread" value on each full load and raised by one for each push;
     * marking items read here does not lower it.
     */
    private int unreadCount;

    /**
     * The bundle may carry ARG_INITIAL_POSITION, which onCreateView reads to restore the scroll
     * position.
     */
    public static NotificationsFragment newInstance(Bundle extras) {
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here, paired with unregister in onDetach, lets the tagged subscriber methods
        // below receive posts for as long as the fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
        Activity parentActivity = getActivity();

        superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
        superbRecyclerView.setIsFabMenu(false);
        superbRecyclerView.setDisplayFab(false);

        SwipeRefreshLayout swipeRefreshLayout = superbRecyclerView.getSwipeToRefresh();
        swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.white));
        recyclerView = superbRecyclerView.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(parentActivity));
        recyclerView.setHasFixedSize(false);

        FloatingActionButton fab = superbRecyclerView.getFloatingActionButton();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Built over the shared list now but only attached to the view in showData.
        adapter = new NotificationsAdapter(notifications);

        superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1,
                R.color.gplus_color_2,
                R.color.gplus_color_3,
                R.color.gplus_color_4);

        superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reruns the full fetch, and its result replaces the whole list.
                getNotifications();
            }
        });

        // Only a host that implements the scroll callbacks gets scroll events forwarded. The
        // initial position is applied in a global-layout pass, so the rows exist when the scroll
        // runs.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            Bundle args = getArguments();
            if (args != null && args.containsKey("ARG_INITIAL_POSITION")) {
                final int initialPosition = args.getInt("ARG_INITIAL_POSITION", 0);
                ScrollUtils.addOnGlobalLayoutListener(recyclerView, new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollVerticallyToPosition(initialPosition);
                    }
                });
            }

            recyclerView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        return mParent;
    }

    @Override
    public void initVariables() {
        // Every request method below uses networkOperator, so this must run before loadData or any
        // subscriber fires.
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();

        //set up broadcast receiver
        if (!receiverRegistered) {
            // Only msgtype 13 is handled. Its "arg2" extra holds JSON whose "type" must be
            // "NOTIFICATION" for its "data" object to be added, and malformed JSON is printed and
            // dropped.
            svcReceiver = new MainBroadcastReceiver() {
                @Override
                public void gotBroadcast(Context context, Intent intent) {
                    Bundle extras = intent.getExtras();
                    int msgtype = extras.getInt("msgtype");

                    switch (msgtype) {
                        // push message
                        case 13:
                            Log.d(TAG, "MQTT message received "+extras.getString("arg1") + "," + extras.getString("arg2"));
                            String data = extras.getString("arg2");
                            try {
                                JSONObject jsonObject = new JSONObject(data);

                                String type = jsonObject.getString("type");
                                if(TextUtils.equals(type, "NOTIFICATION")){
                                    JSONObject message = jsonObject.getJSONObject("data");
                                    processReceivedPush(message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            };

            // Passing ChatService.MESSAGE_PERMISSION means only senders holding that permission
            // can deliver to this receiver.
            mContext.registerReceiver(svcReceiver, new IntentFilter("com.ralbetec.onclan.MESSAGE"), ChatService.MESSAGE_PERMISSION, null);
            receiverRegistered = true;
        }
    }

    /**
     * Turns one pushed JSON object into a Notification, puts it first in the list and raises the
     * unread count. Any JSONException leaves the list and count unchanged.
     */
    private void processReceivedPush(JSONObject notification){
        try{
            //get from user info
            String fromUserId = "";
            String fromUserName = "";
            String fromAvatar = "";
            String fromAliasId = "";
            // "from" is optional, and when it is absent the sender fields stay empty strings;
            // inside it, only "aliasId" is optional.
            if(notification.has("from")){
                JSONObject from = notification.getJSONObject("from");
                fromUserId = from.getString("userId");
                fromUserName = from.getString("fullname");
                fromAvatar = from.getString("avatar");

                if(from.has("aliasId"))
                    fromAliasId = from.getString("aliasId");
            }

            //get other info
            String id = notification.getString("notificationId");
            String action = notification.getString("action");
            String targetId = "";
            String targetType = "";

            // The target is the first key found in the order gameId, clanId, postId. For example,
            // {"clanId":"c1","postId":"p9"} gives targetId "c1" and type "clan". Without
            // "objects", both stay empty.
            if(notification.has("objects")){
                JSONObject object = notification.getJSONObject("objects");

                //get target id
                if(object.has("gameId")){
                    targetId = object.getString("gameId");
                    targetType = "game";
                }
                else if(object.has("clanId")){
                    targetId = object.getString("clanId");
                    targetType = "clan";
                }
                else if(object.has("postId")){
                    targetId = object.getString("postId");
                    targetType = "post";
                }
            }

            // notificationId, action, title, text and timestamp are required. getString throws if
            // any is missing, and the catch below then skips the whole item.
            String title = notification.getString("title");
            String text = notification.getString("text");

            com.ralbetec.onclan.model.Notification newNotification = new com.ralbetec.onclan.model.Notification();
            newNotification.action = action;
            newNotification.fromAvatar = fromAvatar;
            newNotification.fromUser = fromUserName;
            newNotification.fromUserId = fromUserId;
            newNotification.fromAliasId = fromAliasId;
            newNotification.id = id;
            newNotification.objectId = targetId;
            newNotification.objectType = targetType;
            newNotification.text = text;
            newNotification.title = title;
            newNotification.isRead = 0;
            newNotification.time = notification.getString("timestamp");
            // Inserting at index 0 keeps the newest push on top.
            notifications.add(0, newNotification);

            adapter.notifyDataSetChanged();

            // The pre-increment makes the posted value include this push: a count of 3 from the
            // server becomes "4".
            EventBus.getDefault().post(String.valueOf(++unreadCount), "UpdateUnreadNotificationMainActivity");
        }
        catch (JSONException jEx){
            jEx.printStackTrace();
        }
    }

    @Override
    public void loadData() {
        getNotifications();
    }

    private void showData(List<com.ralbetec.onclan.model.Notification> list) {
        // The list comes whole with each load, a refresh included.
        notifications.clear();
        for (Object object : list) {
            notifications.add(object);
        }

        // Attach only once; later loads just notify the adapter.
        if(!isAdapterSet) {
            superbRecyclerView.setAdapter(adapter);
            isAdapterSet = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Posted with a notification id. The item is marked read locally at once, without waiting for
     * the server call. An id not in the list still gets the server call.
     */
    @Subcriber(tag = "ReadNotification")
    private void read(String notificationId) {
        networkOperator.readNotification(TAG, notificationId, readNotificationSuccess(), readNotificationError());
        com.ralbetec.onclan.model.Notification notification = getById(notificationId);
        if (notification != null) {
            notification.isRead = 1;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the server delete and removes the local item straight away; the response callbacks
     * only log.
     */
    @Subcriber(tag = "DeleteNotification")
    private void delete(String notificationId) {
        deleteNotification(notificationId);
        com.ralbetec.onclan.model.Notification notification = getById(notificationId);

        if (notification != null) {
            notifications.remove(notification);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan returning the first Notification whose id equals the argument, or null when none
     * matches.
     */
    private com.ralbetec.onclan.model.Notification getById(String notificationId) {
        com.ralbetec.onclan.model.Notification notification;
        for (Object o : notifications) {
            if (o instanceof com.ralbetec.onclan.model.Notification) {
                notification = (com.ralbetec.onclan.model.Notification) o;
                if (notification.id.equals(notificationId)) {
                    return notification;
                }
            }
        }

        notification = null;

        return notification;
    }

    /**
     * Marks the item read on the server and locally, then routes by substrings of action; the
     * first matching branch wins. For example, "requested_join_clan" contains none of post, photo
     * or follow, so it reaches the clan branch and opens the wall for objectId. An action matching
     * no branch is only marked read.
     */
    @Subcriber(tag = "NotificationClick")
    public void onItemClick(com.ralbetec.onclan.model.Notification notification) {
        //mark as read
        networkOperator.readNotification(TAG, notification.id, readNotificationSuccess(), readNotificationError());

        notification.isRead = 1;//mark as read

        Bundle bundle = new Bundle();
        Log.d(TAG, "Action: "+notification.action+" id: "+ notification.objectId);
        if (notification.action.contains("post") || notification.action.contains("also_comment") || notification.action.contains("mention_comment")) {
            // A "photo" object opens the viewer with a one-item list at position 0; any other
            // object type opens comments, using objectId as the post id.
            if(notification.objectType.equals("photo")){
                Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
                ArrayList<String> photos = new ArrayList<>();
                photos.add(notification.objectId); //put current photo to array

                bundle.putStringArrayList("photos", photos);
                bundle.putInt("pos", 0);
                bundle.putString("text", "");
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(getActivity(), CommentActivity.class);
                bundle.putString("postId", notification.objectId);
                bundle.putString("commenterAvatar", "");
                bundle.putString("commenterName", "");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
        else if(notification.action.contains("photo")){
            Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
            ArrayList<String> photos = new ArrayList<>();
            photos.add(notification.objectId); //put current photo to array

            bundle.putStringArrayList("photos", photos);
            bundle.putInt("pos", 0);
            bundle.putString("text", "");
            intent.putExtras(bundle);
            startActivity(intent);
        }
        else if(notification.action.contains("follow")){
            // Follow actions open the sender's wall, not the object's.
            OnClanObjectClick.toUserWall(mContext, notification.fromUserId, notification.fromUser, "");
        }
        else if(notification.action.contains("clan") || notification.action.contains("requested_join_clan") || notification.action.equals("invite")){
            OnClanObjectClick.toClanWall(mContext, notification.objectId, "", "");
        }
        else if(notification.action.equals("invite_game")){
            // Only the exact action "invite_game" opens the game wall.
            OnClanObjectClick.toGameWall(mContext, notification.objectId, "", false);
        }

        // Redraws the list so the item shows as read.
        adapter.notifyDataSetChanged();
    }

    /**
     * Delete callbacks only log. A failed delete is printed, and the item stays removed from the
     * local list.
     */
    private Response.Listener<JSONObject> deleteNotificationSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
            }
        };
    }

    private Response.ErrorListener deleteNotificationError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Read callbacks only log, so the local read flag stays set even if the server call fails.
     */
    private Response.Listener<JSONObject> readNotificationSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
            }
        };
    }

    private Response.ErrorListener readNotificationError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Fetches the full list, tagged with TAG so onDetach can cancel it.
     */
    private void getNotifications() {
        networkOperator.getNotifications(TAG, getNotificationsSuccess(), getNotificationsError());
    }

    /**
     * Acts only when "status" is true and "errorCode" is 0; any other reply, or a missing key,
     * leaves the list as it was. It first sets and posts the unread count from "data", then parses
     * the items from the whole response.
     */
    private Response.Listener<JSONObject> getNotificationsSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        final JSONObject data = response.getJSONObject("data");
                        int unread = data.getInt("unread");
                        unreadCount = unread;
                        EventBus.getDefault().post(String.valueOf(unread), "UpdateUnreadNotificationMainActivity");
                        // This local list shadows the field; showData copies its items into the
                        // shared list.
                        List<com.ralbetec.onclan.model.Notification> notifications = JsonUtil.parseNotifications(response);
                        showData(notifications);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A failed fetch is only printed, and the current list stays on screen.
     */
    private Response.ErrorListener getNotificationsError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Marks every item read locally only: no server call is made and unreadCount is not changed.
     */
    @Subcriber(tag = "ReadAllNotifications")
    public void onMarkAllAsRead(String flag) {
        int size = notifications.size();
        for (int i = 0; i < size; i++) {
            if (notifications.get(i) instanceof com.ralbetec.onclan.model.Notification) {
                com.ralbetec.onclan.model.Notification n = (com.ralbetec.onclan.model.Notification) notifications.get(i);
                n.isRead = 1;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Collects every "requested_join_clan" item from this user and deletes each one on the server.
     * For example, two requests from the same user both go. Removal happens after the loop, so the
     * indexed walk is not shifted.
     */
    @Subcriber(tag = "AcceptJoinNotification")
    public void onAcceptJoin(String userId){
        List<com.ralbetec.onclan.model.Notification> delLst = new ArrayList<>();

        int size = notifications.size();
        for (int i = 0; i < size; i++) {
            if (notifications.get(i) instanceof com.ralbetec.onclan.model.Notification) {
                com.ralbetec.onclan.model.Notification n = (com.ralbetec.onclan.model.Notification) notifications.get(i);
                if(userId.equals(n.fromUserId) && n.action.equalsIgnoreCase("requested_join_clan")){
                    delLst.add(n);
                    deleteNotification(n.id);
                }
            }
        }

        notifications.removeAll(delLst);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes an empty tag rather than TAG to the delete request.
     */
    private void deleteNotification(String id){
        networkOperator.deleteNotification("", id, deleteNotificationSuccess(), deleteNotificationError());
    }

    /**
     * Stops at the first matching join request from this user, so at most one item is removed.
     */
    @Subcriber(tag = "RejectJoinNotification")
    public void onReject(String userId){
        List<com.ralbetec.onclan.model.Notification> delLst = new ArrayList<>();

        int size = notifications.size();
        for (int i = 0; i < size; i++) {
            if (notifications.get(i) instanceof com.ralbetec.onclan.model.Notification) {
                com.ralbetec.onclan.model.Notification n = (com.ralbetec.onclan.model.Notification) notifications.get(i);
                if(userId.equals(n.fromUserId) && n.action.equalsIgnoreCase("requested_join_clan")) {
                    delLst.add(n);
                    //delete on server
                    deleteNotification(n.id);
                    break;
                }
            }
        }
        notifications.removeAll(delLst);
        adapter.notifyDataSetChanged();
    }

    /**
     * Matches by clan id in objectId and action "invite", and removes only the first match.
     */
    @Subcriber(tag = "JoinClanNotification")
    public void onJoined(String clanId){
        List<com.ralbetec.onclan.model.Notification> delLst = new ArrayList<>();
        int size = notifications.size();
        for (int i = 0; i < size; i++) {
            if (notifications.get(i) instanceof com.ralbetec.onclan.model.Notification) {
                com.ralbetec.onclan.model.Notification n = (com.ralbetec.onclan.model.Notification) notifications.get(i);
                if(clanId.equals(n.objectId) && n.action.equalsIgnoreCase("invite")) {
                    delLst.add(n);
                    //delete on server
                    deleteNotification(n.id);
                    break;
                }
            }
        }
        notifications.removeAll(delLst);

        adapter.notifyDataSetChanged();
    }

    /**
     * Same rule as onReject. Removing after the for-each loop avoids changing the list while it is
     * being iterated.
     */
    @Subcriber(tag = "AcceptJoinRequest")
    public void onAccepted(String userId){
        List<com.ralbetec.onclan.model.Notification> delLst = new ArrayList<>();
        for (Object object : notifications) {
            if (object instanceof com.ralbetec.onclan.model.Notification) {
                com.ralbetec.onclan.model.Notification notification = (com.ralbetec.onclan.model.Notification) object;
                if (userId.equals(notification.fromUserId) && notification.action.equalsIgnoreCase("requested_join_clan")) {
                    delLst.add(notification);

                    deleteNotification(notification.id);
                    break;
                }
            }
        }

        notifications.removeAll(delLst);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes at most the first "requested_join_clan" item from this user, both on the server and
     * locally.
     */
    @Subcriber(tag = "RejectJoinRequest")
    public void onRejected(String userId) {
        List<com.ralbetec.onclan.model.Notification> delLst = new ArrayList<>();

        for (Object object : notifications) {
            if (object instanceof com.ralbetec.onclan.model.Notification) {
                com.ralbetec.onclan.model.Notification notification = (com.ralbetec.onclan.model.Notification) object;
                if (userId.equals(notification.fromUserId) && notification.action.equalsIgnoreCase("requested_join_clan")) {
                    delLst.add(notification);

                    deleteNotification(notification.id);
                    break;
                }
            }
        }

        //remove from list
        notifications.removeAll(delLst);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        // Cancels requests tagged TAG, then drops the EventBus subscription and the receiver so no
        // callback reaches a detached fragment.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        EventBus.getDefault().unregister(this);

        if (receiverRegistered) {
            mContext.unregisterReceiver(svcReceiver);
            receiverRegistered = false;
        }

        super.onDetach();
    }
}
