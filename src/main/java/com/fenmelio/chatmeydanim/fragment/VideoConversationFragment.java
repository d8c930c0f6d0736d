package com.fenmelio.chatmeydanim.fragment;

import com.fenmelio.chatmeydanim.R;

/**
 * A video call. No video is carried: the layout shows plain placeholders for both pictures.
 */
public class VideoConversationFragment extends BaseConversationFragment {

    @Override
    protected int getContentView() {
        return R.layout.fragment_video_conversation;
    }
}
