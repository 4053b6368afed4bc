/*
 * Lists the active circle's members so the user can add profile photos for them. Tapping a member
 * opens a chooser with the gallery and, when possible, the camera. The chosen image goes to
 * ImageUploadActivity, and a successful crop records the member, completes the consecutive-action
 * step and rebinds the list. Members come from the active circle directly when it has any,
 * otherwise from an Rx subscription that is dropped on pause and renewed on resume. pictureUri and
 * memberId survive recreation through the saved state.
 */
package com.miritec.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.app.TaskStackBuilder;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fsp.android.h.R;
import com.miritec.android.data.CirclesManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.map.pillar.consecutiveactions.ConsecutiveActionUtils;
import com.miritec.android.ui.emergency.ImageUploadActivity;
import com.flurry.android.FlurryAgent;
import com.miritec.android.utils.ImageFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.List;

import rx.Subscription;

public class InviteeAvatarListActivity extends NewBaseFragmentActivity {
    private ArrayAdapter<FamilyMember> adapter;
    private Subscription subscription;

    private String memberId; // Needs to be saved to pass to the avatar selection step.
    /**
     * The serializable form of the capture file, saved across recreation. pictureFile itself is
     * not saved.
     */
    private URI pictureUri;
    private File pictureFile;

    List<FamilyMember> members;
    /**
     * Each member id is added after a successful crop, and the set collapses repeats.
     */
    private HashSet<String> uploadedMemberIds = new HashSet<String>();

    public static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, InviteeAvatarListActivity.class);
        // MainActivity is placed beneath this screen on the back stack. FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with request code 0.
        return TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, MainActivity.class))
                .addNextIntent(intent)
                .getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryAgent.onEvent("consecutiveactions-addprofile");

        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.add_profile_photos);
        }

        if (savedInstanceState != null) {
            pictureUri = (URI) savedInstanceState.getSerializable(EXTRA_PICTURE_FILE_URI);
            memberId = savedInstanceState.getString(EXTRA_MEMBER_ID);
        }
    }

    final void refreshMembers() {
        // Once members are loaded this does nothing, so the list is bound only once.
        if (members == null) {
            ListView listView = (ListView) findViewById(R.id.family_member_list);
            Circle circle = CirclesManager.getInstance(this).getActiveCircle();
            // Only a non-empty member list is used, and anything else falls back to the
            // subscription.
            if (circle != null && circle.getFamilyMembers() != null && circle.getFamilyMembers().size() > 0) {
                members = circle.getFamilyMembers();

                FlurryAgent.onEvent("consecutiveactions-addprofile-count");

                adapter = new MemberAvatarAdapter(this, this, R.layout.list_item_member_avatar_selection, members);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new MemberAvatarClickListener(this));
                adapter.notifyDataSetChanged();
                // Any live subscription is dropped once the members are bound from the circle.
                unsubscribeMembers();
                // don't subscribe members when we already have the circle.
            } else {
                // A new subscription is made only when none is live, so repeated resumes do not
                // stack subscribers.
                if (subscription == null || subscription.isUnsubscribed()) {
                    subscribeMembers();
                }
            }
        }
    }

    private static final String EXTRA_MEMBER_ID = "InviteeAvatarListActivity.EXTRA_MEMBER_ID";

    private static final String EXTRA_PICTURE_FILE_URI = "InviteeAvatarListActivity.EXTRA_PICTURE_FILE_URI";

    /**
     * The camera option is added only when some app handles capture and the image file was
     * created. memberId is recorded first, as cropping a picture from either source needs it.
     */
    void startPictureChooser(String memberId) {
        this.memberId = memberId; // hold onto the member we are adding
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.upload_profile_picture_from));

        // Create intent to take a picture and return control to the calling application
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            try {
                pictureFile = ImageFileUtils.createImageFile(this);
            } catch (IOException ex) {
                // Error occurred while creating the File; an earlier one is not reused
                pictureFile = null;
            }
            // Continue only if the File was successfully created
            if (pictureFile != null) {
                pictureUri = pictureFile.toURI();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }

        // Launch the picture chooser
        startActivityForResult(chooserIntent, REQUEST_PICK_PICTURE);
    }

    /**
     * Rebuilds the capture file from the saved URI after the activity was recreated and
     * pictureFile was lost.
     */
    private File getPictureFileFromUri() {
        if (pictureUri == null) return null;
        return new File(pictureUri);
    }

    private static final int REQUEST_PICK_PICTURE = 107;

    private static final int REQUEST_CROP_PICTURE = 108;

    @Override
    public int getLayout() {
        return R.layout.activity_invitee_avatars_list;
    }


    private void subscribeMembers() {
        // Each active circle that is emitted is mapped by CircleMembersFunction and handed to
        // CircleMembersSubscriber.
        subscription = CirclesManager.getInstance(this).getActiveCircleObservable()
                .map(new CircleMembersFunction(this))
                .subscribe(new CircleMembersSubscriber(this));

    }

    private void unsubscribeMembers() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Load the circle members into the list.
        refreshMembers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // refreshMembers in onResume subscribes again while members is still null.
        unsubscribeMembers();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Recorded on every stop, whether or not a photo was added.
        FlurryAgent.onEvent("consecutiveactions-addprofile-success-count");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PICTURE) {

            // The gallery returns the picture's URI in data, while a capture written to
            // EXTRA_OUTPUT may return no data. In that case the prepared file is used instead.
            if (resultCode == RESULT_OK) {
                Uri pictureDataUri = null;
                if (data != null) {
                    pictureDataUri = data.getData();
                }
                if (pictureDataUri == null) {
                    if (pictureFile == null) {
                        pictureFile = getPictureFileFromUri();
                    }
                    if (pictureFile != null) {
                        pictureDataUri = Uri.fromFile(pictureFile);
                    }
                }

                // Without a picture URI or a member id, nothing further happens.
                if (pictureDataUri != null && memberId != null) {
                    Intent cropIntent = new Intent(this, ImageUploadActivity.class).putExtra("file", pictureDataUri).putExtra("uid", memberId);
                    startActivityForResult(cropIntent, REQUEST_CROP_PICTURE);
                }
            }
        } else if (requestCode == REQUEST_CROP_PICTURE) {
            // ImageUploadActivity reports a successful crop with RESULT_FIRST_USER, and other
            // codes are ignored.
            if (resultCode == RESULT_FIRST_USER) { // picture cropped
                FlurryAgent.onEvent("consecutiveactions-addprofile-success");
                // memberId may have come from the saved state if the activity was recreated while
                // the picker was open.
                uploadedMemberIds.add(memberId);
                ConsecutiveActionUtils.completeInviteeAvatarStep(this);
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // gotta re-bind all our cells' image views after we add a picture.
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Besides the views' own state, the pending picture URI and member id are kept across
        // recreation.
        super.onSaveInstanceState(outState);
        // The URI is saved rather than pictureFile, because File is not restored here and
        // getPictureFileFromUri rebuilds it.
        outState.putSerializable(EXTRA_PICTURE_FILE_URI, pictureUri);
        outState.putString(EXTRA_MEMBER_ID, memberId);
    }
}
