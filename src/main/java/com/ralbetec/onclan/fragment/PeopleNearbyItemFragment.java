/*
 * Shows one user's card: avatar, display name, and follower and following counts, with a tap on
 * the avatar opening that user's wall. The User comes from the "user" parcelable in the arguments
 * and is read in initVariables. onCreateView dereferences it, so newInstance needs a bundle
 * holding it, and initVariables must run first.
 */
package com.ralbetec.onclan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;

public class PeopleNearbyItemFragment extends BaseFragment {
    private User user;

    private PicassoImageView gameIcon;
    private TextView textGameName;
    private LinearLayout peopleContainer;

    public static PeopleNearbyItemFragment newInstance(Bundle bundle) {
        PeopleNearbyItemFragment fragment = new PeopleNearbyItemFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void initVariables() {
        Bundle bundle = getArguments();
        user = (User) bundle.getParcelable("user");
    }

    @Override
    public void loadData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_nearby_item, container, false);

        gameIcon = (PicassoImageView) mParent.findViewById(R.id.game_icon);
        textGameName = (TextView) mParent.findViewById(R.id.text_game_name);
        peopleContainer = (LinearLayout) mParent.findViewById(R.id.people_container);

        TextView textView = (TextView) mParent.findViewById(R.id.text_people);
        // For example, 12 followers and 5 following give "12 <followers label> - <following label>
        // 5".
        textView.setText(user.getTotalFollower()+" "+getString(R.string.followers)+" - "+getString(R.string.following)+" "+user.getTotalFollowing());

        // The avatar is loaded square at follow_icon_size for both width and height with rounded
        // corners, and the display name is passed along with the URL.
        gameIcon.setImageNetwork(user.getAvatar(), user.getDisplayName(), (int)getResources().getDimension(R.dimen.follow_icon_size), (int)getResources().getDimension(R.dimen.follow_icon_size), PicassoImageView.ImageShaped.ROUND_CORNER);
        gameIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClanObjectClick.toUserWall(mContext, user.getUserId(),user.getDisplayName(), "");
            }
        });

        textGameName.setText(user.getDisplayName());

        return mParent;
    }


}
