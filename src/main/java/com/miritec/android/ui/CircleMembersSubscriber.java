/*
 * Takes member lists from an Rx stream and asks the screen to refresh its members each time a
 * non-empty list arrives; completion and errors change nothing.
 */
package com.miritec.android.ui;

import com.miritec.android.data.family.FamilyMember;

import java.util.List;

import rx.Subscriber;

/**
 * Once the circle has members, the screen lists them.
 */
public class CircleMembersSubscriber extends Subscriber<List<FamilyMember>> {
    private final InviteeAvatarListActivity activity;

    public CircleMembersSubscriber(InviteeAvatarListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(List<FamilyMember> members) {
        // An empty list or a finishing screen skips the refresh, so a closing activity is not
        // redrawn.
        if (!members.isEmpty() && !activity.isFinishing()) {
            activity.refreshMembers();
        }
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }
}
