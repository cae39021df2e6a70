/*
 * Turns one removal request into exactly one answer event. A button press or a cancel posts a new
 * Event on the default EventBus that carries the original request as its cause, so the receiver
 * can tell which road the answer concerns.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evvedex.hzrealtimetraffic.model.RoadSpeed;

import de.greenrobot.event.EventBus;

/**
 * Asks whether the road of the "cause" CHECK event leaves the favourites. The answer is posted as
 * a ROADSPEED.UNFAVORITE.CONFIRM or CANCEL event whose cause is that CHECK event.
 */
public class UnfavoriteDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must hold a serialized Event under "cause" whose "rs" value is a RoadSpeed;
        // its road name fills the message.
        final Event cause = (Event) getArguments().getSerializable("cause");
        RoadSpeed rs = (RoadSpeed) cause.getValue("rs");
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.unfavorite_confirm, rs.getRoadName()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer("ROADSPEED.UNFAVORITE.CONFIRM", cause);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer("ROADSPEED.UNFAVORITE.CANCEL", cause);
                    }
                })
                .create();
    }

    /**
     * Back or a touch outside cancels the dialog instead of pressing a button, so this posts
     * CANCEL too and the asker always gets an answer.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        answer("ROADSPEED.UNFAVORITE.CANCEL", (Event) getArguments().getSerializable("cause"));
    }

    /**
     * Static and using only its arguments, so it does not need the fragment to be attached.
     */
    private static void answer(String subject, Event cause) {
        Event event = new Event(subject);
        event.setCause(cause);
        EventBus.getDefault().post(event);
    }
}
