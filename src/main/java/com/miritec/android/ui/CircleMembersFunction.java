/*
 * Maps a circle to its member list in an Rx chain. A null circle or a null member list becomes an
 * empty list, so later steps need no null checks.
 */
package com.miritec.android.ui;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.models.gson.Circle;

import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

/**
 * A circle's members, none for no circle.
 */
public class CircleMembersFunction implements Func1<Circle, List<FamilyMember>> {

    public CircleMembersFunction(InviteeAvatarListActivity activity) {
    }

    @Override
    public List<FamilyMember> call(Circle circle) {
        if (circle == null || circle.getFamilyMembers() == null) {
            return Collections.emptyList();
        }
        return circle.getFamilyMembers();
    }
}
