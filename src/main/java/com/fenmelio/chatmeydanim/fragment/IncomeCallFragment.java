/*
 * Shows an incoming call from SessionManager's current session: the caller's username from the
 * "user_object" argument and a call-type label from the session's conference type. Accept adds
 * CallActivity's conversation fragment for the session's opponents as INCOMING and then accepts
 * the call. Reject rejects the session and finishes the activity. The fragment expects a
 * CallActivity host, and a current session both when the view is created and on a click.
 */
package com.fenmelio.chatmeydanim.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.SessionManager;
import com.fenmelio.chatmeydanim.activity.CallActivity;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.HashMap;

/**
 * The ringing incoming call: who calls and how, accept or reject.
 */
public class IncomeCallFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_income_call, container, false);
        User user = (User) getArguments().getSerializable("user_object");
        if (user != null) {
            ((TextView) view.findViewById(R.id.callerName)).setText(user.getUsername());
        }
        // Any conference type other than video is labelled as an audio call.
        boolean isVideo = SessionManager.getCurrentSession().getConferenceType()
                == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
        ((TextView) view.findViewById(R.id.callType)).setText(isVideo ? R.string.incoming_video_call
                : R.string.incoming_audio_call);
        view.findViewById(R.id.acceptCall).setOnClickListener(this);
        view.findViewById(R.id.rejectCall).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        CallActivity callActivity = (CallActivity) getActivity();
        // Only the accept button is checked by id; any other click, the reject button included,
        // takes the reject path.
        if (v.getId() == R.id.acceptCall) {
            QBRTCSession session = SessionManager.getCurrentSession();
            // The conversation fragment is in place before the connection events arrive.
            callActivity.addConversationFragment(session.getOpponents(), session.getConferenceType(),
                    Const.CALL_DIRECTION_TYPE.INCOMING);
            session.acceptCall(new HashMap<String, String>());
        } else {
            callActivity.rejectCurrentSession();
            callActivity.finish();
        }
    }
}
