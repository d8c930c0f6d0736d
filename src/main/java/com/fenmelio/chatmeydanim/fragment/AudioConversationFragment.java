/*
 * An audio conversation fragment whose only addition is supplying the shared base conversation
 * layout.
 */
package com.fenmelio.chatmeydanim.fragment;

import com.fenmelio.chatmeydanim.R;

public class AudioConversationFragment extends BaseConversationFragment {

    @Override
    protected int getContentView() {
        return R.layout.fragment_conversation_base;
    }
}
