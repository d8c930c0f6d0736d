/*
 * Shows a user profile, either the signed-in user's own (when the intent flag is set) or another
 * user passed in the intent or fetched by id, and lets the viewer call, message, browse pictures
 * or replace their own profile picture. onCreate runs loadActivity, which reads extras, binds
 * views and calls fillViews at once or after the REST lookup succeeds; a local
 * "profile_picture_changed" broadcast reruns that same path. Picture replacement goes from a
 * chooser dialog through pick and crop results in onActivityResult to a QuickBlox upload, after
 * which a picture record, the QuickBlox user's file id and the app's own user object are updated.
 * onClick acts only once the user field is set.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.UserStatusController;
import com.fenmelio.chatmeydanim.enums.Gender;
import com.fenmelio.chatmeydanim.enums.UserInteractionActivityType;
import com.soundcloud.android.crop.Crop;
import com.fenmelio.chatmeydanim.listener.AlertDialogCallBack;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserInteractionActivityRequest;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.AlertDialogHelper;
import com.fenmelio.chatmeydanim.util.DateUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * ProfileDetailActivity is responsible for show profile details.
 * Profile pictures.
 * Video Call, Audio Call and Send Text Message features.
 * Update profile pictures.
 */
public class ProfileDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView pinImageView;
    private TextView userNameTextView;
    private TextView userLocationTextView;
    private ImageButton callButton;
    private ImageButton videoCallButton;
    private ImageButton sendMessageButton;
    private ImageButton myPicturesButton;
    private ImageButton showPicturesButton;
    /**
     * Horizontal bar with max 100, configured in setProgressDialog and driven by the upload
     * progress callback in uploadImage.
     */
    private ProgressDialog progressDialog;
    private ImageView userProfilePicture;
    private ProgressBar imageLoading;
    private TextView userAgeTextView;

    /**
     * Profile being displayed; replaced by UserManager.getCMUser() in fillViews for one's own
     * profile, and its picture id may be cleared by moderateProfilePicture.
     */
    private User user;
    private String userId;
    /**
     * Read from the intent with a default of false; decides which buttons fillViews shows and
     * whether tapping the picture opens the picture chooser or the pictures screen.
     */
    public boolean isMyProfile = false;
    /**
     * Holds the picture id that moderateProfilePicture removed from the user, so onClick can put
     * it back before handing the user to ShowPicturesActivity.
     */
    private String userBlob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadActivity, because defineViews looks up every view with
        // findViewById.
        setContentView(R.layout.activity_profile_detail);
        super.onCreateBaseActivity();

        loadActivity();

        // Every later broadcast with this action reruns loadActivity, refreshing the whole screen;
        // the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("profile_picture_changed"));

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        if (userProfilePicture != null) {
            // Cancels any Glide load still targeting the picture view so it does not deliver into
            // a destroyed screen.
            Glide.clear(userProfilePicture);
        }
    }

    /**
     * Order matters: extras set user and userId, which decide whether fillViews runs now or after
     * getUserById; the progress dialog and views must exist before fillViews touches them. When
     * neither user extra was given, userId is still null and is passed to the lookup as is.
     */
    private void loadActivity() {
        handleIntentExtras();
        setToolBarWithBackButton(getResources().getString(R.string.label_profile));
        setProgressDialog();
        defineViews();
        if (user != null) {
            fillViews();
        } else {
            getUserById(userId);
        }
    }

    private void handleIntentExtras() {

        if (getIntent().hasExtra(Const.TAG_USER)) {
            user = (User) getIntent().getSerializableExtra(Const.TAG_USER);
        }

        if (getIntent().hasExtra(Const.TAG_ID_USER)) {
            userId = getIntent().getStringExtra(Const.TAG_ID_USER);
        }

        // Missing flag means the screen shows someone else's profile.
        isMyProfile = getIntent().getBooleanExtra(Const.TAG_IS_MY_PROFILE, false);
    }

    /**
     * Asynchronous lookup; fillViews runs only when the response carries a user, so an empty
     * response leaves the views unfilled without any message, while a network or HTTP failure
     * shows the unknown-user toast.
     */
    private void getUserById(String syncUserId) {

        Callback<UserResponse> userResponseCallback = new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {

                if (userResponse != null && userResponse.getUser() != null) {
                    user = userResponse.getUser();
                    fillViews();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ToastHelper.showToastShort(ProfileDetailActivity.this, getResources()
                        .getString(R.string.toast_unknown_user));
            }
        };

        CMAdapter.getService().getUser(syncUserId, userResponseCallback);
    }

    private void setProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up during an upload until the upload callbacks hide
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.crop__wait));
    }

    private void defineViews() {
        pinImageView = (ImageView) findViewById(R.id.pin_icon_imageview);
        userNameTextView = (TextView) findViewById(R.id.user_name_textview);
        userLocationTextView = (TextView) findViewById(R.id.user_location_textview);
        userAgeTextView = (TextView) findViewById(R.id.user_age_textview);
        callButton = (ImageButton) findViewById(R.id.call_button);
        videoCallButton = (ImageButton) findViewById(R.id.video_call_button);
        sendMessageButton = (ImageButton) findViewById(R.id.send_message_button);
        myPicturesButton = (ImageButton) findViewById(R.id.my_pictures_button);
        userProfilePicture = (ImageView) findViewById(R.id.user_profile_picture);
        showPicturesButton = (ImageButton) findViewById(R.id.show_pictures_button);
        imageLoading = (ProgressBar) findViewById(R.id.profile_detail_loading);

        // One listener, this activity, serves all six views; onClick branches on the view id.
        myPicturesButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);
        sendMessageButton.setOnClickListener(this);
        showPicturesButton.setOnClickListener(this);
        userProfilePicture.setOnClickListener(this);
    }

    /**
     * Fills the views from the user field; every null field is skipped, so the layout's own text
     * stays in place for missing values.
     */
    private void fillViews() {


        if (isMyProfile) {
            // For one's own profile the cached app user always wins over any user from the intent,
            // which also picks up a newly stored picture id after a reload.
            user = UserManager.getCMUser();
        }
        if (!isMyProfile) {
            // Only viewing someone else records a profile-view activity, and each fillViews call
            // (including broadcast reloads) records another one.
            sendUserInteractionActivity();
        }


        if (isMyProfile) {
            sendMessageButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            showPicturesButton.setVisibility(View.GONE);
            myPicturesButton.setVisibility(View.VISIBLE);
        } else {
            sendMessageButton.setVisibility(View.VISIBLE);
            videoCallButton.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.VISIBLE);
            showPicturesButton.setVisibility(View.VISIBLE);
            myPicturesButton.setVisibility(View.GONE);
        }

        pinImageView.setImageResource(R.drawable.pin_icon);
        pinImageView.setColorFilter(Color.parseColor("#ED5140"));

        // Age is shown only when a birthday exists; otherwise the age text keeps its layout value.
        if (user != null && user.getBirthday() != null) {
            int userAge = DateUtils.calculateAge(user.getBirthday());
            userAgeTextView.setText(String.valueOf(userAge));
        }

        if (user != null && !isMyProfile) {
            // Must run before the picture step below, because it may clear the profile image and
            // so send this user down the default-photo branch.
            moderateProfilePicture(user);
        }

        // Set Profile Picture
        if (user != null) {
            if (user.getProfileImage() != null) {
                // The loading spinner is not hidden on this branch.
                loadUrlGlide(user.getProfileImage());

            } else {
                imageLoading.setVisibility(View.GONE);
                // Image Not Found
                if (user.getGender() != null) {
                    // Compares against the enum name, so a gender string equal to
                    // Gender.FEMALE.name() gets the female default and any other non-null value
                    // gets the male one; a null gender loads no picture at all.
                    if (user.getGender().equals(Gender.FEMALE.name())) {
                        loadDefaultPhoto(R.drawable.default_female_photo);
                    } else {
                        loadDefaultPhoto(R.drawable.default_male_photo);
                    }
                }
            }
        }

        if (user != null && user.getUsername() != null) {
            userNameTextView.setText(user.getUsername());
        }

        if (user != null) {
            // With location "Lyon" and country "France" the text becomes "Lyon France"; if only
            // one is present it is shown alone, and if neither is, the text is left unchanged.
            if (user.getLocation() != null && user.getCountry() != null) {
                userLocationTextView.setText(user.getLocation() + " " + user.getCountry());
            } else if (user.getLocation() != null) {
                userLocationTextView.setText(user.getLocation());
            } else if (user.getCountry() != null) {
                userLocationTextView.setText(user.getCountry());
            }
        }
    }

    /**
     * Reruns the whole loadActivity sequence: extras are read again, a new progress dialog is
     * built, views are looked up again and refilled.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadActivity();
        }
    };

    /**
     * When UserStatusController says the picture must not be shown, the id is moved into userBlob
     * and cleared on the user object itself, which is the same object onClick later passes on.
     */
    private void moderateProfilePicture(User user) {

        if (!UserStatusController.isShowUserProfilePicture(user)) {
            userBlob = user.getProfileImage();
            user.setProfileImage(null);
        }
    }

    private void loadDefaultPhoto(int imageSource) {

        // isDestroyed exists only from API 17, so on older devices the load always proceeds; on
        // newer ones a destroyed activity is skipped because Glide refuses loads for it.
        if (this instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }


        // The drawable resource is decoded as a bitmap, center-cropped, and the target's
        // setResource override wraps it in a circular RoundedBitmapDrawable instead of showing it
        // square.
        Glide.with(this)
                .load(imageSource)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(userProfilePicture) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userProfilePicture.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    private void loadUrlGlide(String blob) {

        if (this instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }

        // The profile image holds a blob id, so for id "1234" the URL is Const.QB_API_URL +
        // "/blobs/1234/download.json", requested with the current session token in the QB-Token
        // header.
        GlideUrl finalUrl = new GlideUrl(Const.QB_API_URL + "/blobs/" + blob + "/download.json", new LazyHeaders.Builder()
                .addHeader("QB-Token", UserManager.QB_TOKEN)
                .build());


        Glide.with(this)
                .load(finalUrl)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(userProfilePicture) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userProfilePicture.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar has no menu items beyond the
        // home arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow behaves like the system back button.
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The id checks below are separate ifs, but a view has one id, so at most one branch runs
        // per click.
        int id = v.getId();

        if (user != null) {
            QBRTCTypes.QBConferenceType conferenceType;


            // Each call button first asks UserStatusController whether this call type is allowed;
            // if so, a push notification goes out before the call screen opens, using 0 for video
            // and 1 for audio.
            if (id == R.id.video_call_button && UserStatusController.isUserMakeCall(this, UserManager.getCMUser(), user, "VIDEO")) {
                conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO;
                sendCallNotification(0);
                startCallActivity(conferenceType);
            }

            if (id == R.id.call_button && UserStatusController.isUserMakeCall(this, UserManager.getCMUser(), user, "AUDIO")) {
                conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
                sendCallNotification(1);
                startCallActivity(conferenceType);
            }

            // The message check looks only at the current user, not at the profile being viewed.
            if (id == R.id.send_message_button && UserStatusController.isUserSendMessage(this, UserManager.getCMUser())) {
                if (user != null) {
                    startChat();
                }
            }

            if (id == R.id.show_pictures_button) {
                // Restores the picture id hidden by moderation so the pictures screen receives the
                // full user.
                if (userBlob != null) {
                    user.setProfileImage(userBlob);
                }
                Intent intent = new Intent(this, ShowPicturesActivity.class);
                intent.putExtra(Const.TAG_IS_MY_PROFILE, isMyProfile);
                intent.putExtra(Const.TAG_USER, user);
                startActivity(intent);
            }

            if (id == R.id.my_pictures_button) {
                // Own pictures screen gets no user extra, only the profile flag.
                Intent intent = new Intent(this, ShowPicturesActivity.class);
                intent.putExtra(Const.TAG_IS_MY_PROFILE, isMyProfile);
                startActivity(intent);
            }

            if (id == R.id.user_profile_picture) {
                // On one's own profile a tap starts the picture replacement flow; on others it
                // opens the same pictures screen as the show-pictures button.
                if (isMyProfile) {
                    showSelectPictureDialog();
                } else {
                    if (userBlob != null) {
                        user.setProfileImage(userBlob);
                    }
                    Intent intent = new Intent(this, ShowPicturesActivity.class);
                    intent.putExtra(Const.TAG_IS_MY_PROFILE, isMyProfile);
                    intent.putExtra(Const.TAG_USER, user);
                    startActivity(intent);
                }
            }

        } else {
            ToastHelper.showToastShort(this, getResources().getString(R.string.generic_error));
        }
    }

    /**
     * Sends a push event to the single opponent whose external id is parsed as a decimal integer;
     * callType 0 sets the video-call message and 1 the audio-call message. Success and error
     * callbacks do nothing, so the call goes ahead whether or not the push is delivered.
     */
    private void sendCallNotification(int callType) {

        if (user != null && user.getExternalId() != null) {

            StringifyArrayList<Integer> userIdsArrayList = new StringifyArrayList<>();
            userIdsArrayList.add(Integer.parseInt(user.getExternalId()));

            QBEvent qbEvent = new QBEvent();

            // general settings
            qbEvent.setUserIds(userIdsArrayList);
            qbEvent.setEnvironment(Const.QB_ENVIRONMENT);
            qbEvent.setNotificationType(QBNotificationType.PUSH);

            if (callType == 0) {
                qbEvent.setUserId(Integer.parseInt(user.getExternalId()));
                qbEvent.setMessage(getResources().getString(R.string.incoming_video_call));
            } else if (callType == 1) {
                qbEvent.setUserId(Integer.parseInt(user.getExternalId()));
                qbEvent.setMessage(getResources().getString(R.string.incoming_audio_call));
            }

            QBMessages.createEvent(qbEvent, new QBEntityCallbackImpl<QBEvent>() {
                @Override
                public void onSuccess(QBEvent qbEvent, Bundle args) {
                }

                @Override
                public void onError(List<String> errors) {
                }
            });
        }

    }

    /**
     * Items come from a string array resource: index 0 and 1 both start Crop's image picker, under
     * Crop.REQUEST_PICK and 9163 respectively, and index 2 opens the pictures screen with the
     * upload-from-album flag.
     */
    private void showSelectPictureDialog() {


        AlertDialog.Builder selectPictureBuilder = new AlertDialog.Builder(this);
        selectPictureBuilder.setTitle(R.string.select_profile_picture_title)
                .setItems(R.array.select_profile_picture_destination, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            Crop.pickImage(ProfileDetailActivity.this, Crop.REQUEST_PICK);
                        }
                        if (which == 1) {
                            Crop.pickImage(ProfileDetailActivity.this, 9163);
                        }
                        if (which == 2) {
                            Intent intent = new Intent(ProfileDetailActivity.this, ShowPicturesActivity.class);
                            intent.putExtra(Const.TAG_IS_UPLOAD_FROM_MY_ALBUM, true);
                            startActivity(intent);
                        }
                    }
                });
        selectPictureBuilder.create().show();

    }

    /**
     * Writes the crop to the cache directory under a name with a random suffix from 0 to 1000,
     * e.g. 417 gives "cropped417.jpeg"; asSquare forces a 1:1 crop, whose result comes back in
     * onActivityResult with Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {

        Random random = new Random();
        int randomNumber = random.nextInt(1001);
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped" + String.valueOf(randomNumber) + ".jpeg"));
        Crop.of(source, destination).asSquare().start(ProfileDetailActivity.this);
    }

    /**
     * On success the cropped file is shown at once as a circular picture and then uploaded; on
     * Crop.RESULT_ERROR its message is toasted; any other result code, such as a cancel, does
     * nothing.
     */
    private void handleCrop(int resultCode, Intent result) {

        if (resultCode == RESULT_OK) {

            result.setType("image/*");

            Glide.with(this)
                    .load(Crop.getOutput(result))
                    .asBitmap()
                    .into(new BitmapImageViewTarget(userProfilePicture) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userProfilePicture.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            uploadImage(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Pick results continue only when RESULT_OK, while crop results are passed on with any
        // result code so handleCrop can tell success from error.
        if ((requestCode == Crop.REQUEST_PICK || requestCode == 9163)
                && resultCode == RESULT_OK) {

            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    /**
     * Posts the same local broadcast this activity registers for, so every registered instance,
     * this one included, reruns loadActivity.
     */
    private void sendMessage() {
        Intent intent = new Intent("profile_picture_changed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Passes a fixed one-entry user-info map; when chat is not logged in only a toast appears, and
     * when the external id is null nothing happens.
     */
    private void startCallActivity(QBRTCTypes.QBConferenceType conferenceType) {

        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("my_avatar_url", "avatar_reference");


        if (!QBChatService.getInstance().isLoggedIn()) {
            ToastHelper.showToastLong(this, getResources().getString(R.string.initializing_in_chat));
        } else if (QBChatService.getInstance().isLoggedIn() && user.getExternalId() != null) {
            CallActivity.start(this, conferenceType, getOpponentsIds(), userInfo, Const.CALL_DIRECTION_TYPE.OUTGOING, user.getExternalId());
        }
    }

    /**
     * Uploads the cropped file as public content; on success three steps start back to back
     * without waiting for each other: the picture record is created (which then updates the
     * QuickBlox user), the progress dialog is hidden, and the app user's picture id is updated.
     */
    private void uploadImage(Uri selectedImage) {
        progressDialog.setProgress(0);
        progressDialog.show();

        Boolean fileIsPublic = true;
        File file = new File(selectedImage.getPath());
        QBContent.uploadFileTask(file, fileIsPublic, "", new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(final QBFile qbFile, Bundle bundle) {

                insertCustomObject(qbFile.getPublicUrl(), qbFile.getId());
                progressDialog.hide();
                updateCMUserObject(qbFile.getId());
            }

            @Override
            public void onError(List<String> errors) {
                progressDialog.hide();
                ToastHelper.showToastLong(ProfileDetailActivity.this, getResources().getString(R.string.generic_error));
            }
        }, new QBProgressCallback() {
            @Override
            public void onProgressUpdate(int progress) {
                // Progress values go straight into the dialog, whose max is 100.
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Stores the public URL and blob id as a record of class "UserPictures"; updateUser runs only
     * after that record is created, so on error the QuickBlox user keeps its old file id while
     * updateCMUserObject has already run.
     */
    private void insertCustomObject(final String url, final int blobId) {

        showLoadingProgressDialog();
        QBCustomObject co = new QBCustomObject();
        co.putString("PublicUrl", url);
        co.putInteger("BlobID", blobId);
        co.setClassName("UserPictures");
        QBCustomObjects.createObject(co, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject customObject, Bundle params) {
                hideLoadingProgressDialog();


                updateUser(blobId);

            }

            @Override
            public void onError(List<String> errors) {
                hideLoadingProgressDialog();

            }
        });
    }

    /**
     * On success the returned user replaces UserManager.QB_USER; on error the first error text is
     * toasted.
     */
    private void updateUser(final int blobId) {
        showLoadingProgressDialog();
        QBUsers.updateUser(createAndGetRealUser(blobId), new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                hideLoadingProgressDialog();

                if (result != null) {
                    UserManager.QB_USER = result;

                }
            }

            @Override
            public void onError(List<String> errors) {
                ToastHelper.showToastLong(ProfileDetailActivity.this, errors.get(0));
                hideLoadingProgressDialog();

            }
        });
    }

    /**
     * Sets the file id on the cached UserManager.QB_USER object itself, so the cache changes even
     * before the update request succeeds.
     */
    private QBUser createAndGetRealUser(int blobId) {
        QBUser qbUser = UserManager.QB_USER;
        qbUser.setFileId(blobId);
        return qbUser;
    }

    /**
     * Single-element list with the opponent's external id parsed as an integer; the caller must
     * have checked that the id is not null.
     */
    public ArrayList<Integer> getOpponentsIds() {

        ArrayList<Integer> opponentIds = new ArrayList<Integer>();
        opponentIds.add(Integer.parseInt(user.getExternalId()));

        return opponentIds;
    }

    /**
     * Asks the private chat manager for a dialog with the opponent's numeric id and opens
     * ChatActivity on success; if the chat service, its manager or the external id is missing,
     * nothing happens and no message is shown.
     */
    private void startChat() {

        if (QBChatService.getInstance() != null && QBChatService.getInstance().getPrivateChatManager() != null) {


            QBPrivateChatManager chatManager = QBChatService.getInstance().getPrivateChatManager();

            if (user.getExternalId() != null) {
                chatManager.createDialog(Integer.parseInt(user.getExternalId()),
                        new QBEntityCallbackImpl<QBDialog>() {
                            @Override
                            public void onSuccess(QBDialog dialog, Bundle args) {
                                startSingleChat(dialog);
                            }

                            @Override
                            public void onError(List<String> errors) {
                                if (errors != null && errors.toString() != null) {
                                    showShortToastMessage(getResources().getString(R.string.generic_error));
                                }
                            }
                        }
                );
            }
        }

    }

    public void startSingleChat(QBDialog dialog) {

        Bundle bundleObject = new Bundle();
        // ChatActivity receives the dialog plus the opponent's name and external id under these
        // keys.
        bundleObject.putSerializable("dialog", dialog);
        bundleObject.putSerializable("user_external_name", user.getUsername());
        bundleObject.putSerializable("user_external_id", user.getExternalId());

        ChatActivity.start(this, bundleObject);

    }

    private void showRegisterAlert() {

        // Yes opens the register screen; No just closes the dialog.
        AlertDialogHelper.showWithYesNoButton(this, getResources().getString(R.string.message_register),
                new AlertDialogCallBack() {
                    @Override
                    public void onDialogAnswerSelected(DialogInterface dialog, boolean answer) {
                        if (answer) {
                            goToRegisterActivity();
                        }
                    }
                });
    }

    private void goToRegisterActivity() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        // Zero animation resources turn off the transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Stores the blob id as a string (5678 becomes "5678") in the cached app user, the form
     * loadUrlGlide turns into a download URL, then saves the user back into UserManager and sends
     * the update.
     */
    private void updateCMUserObject(Integer blobId) {
        if (blobId != null) {
            User user = UserManager.getCMUser();
            user.setProfileImage(String.valueOf(blobId));
            UserManager.setCMUser(user);
            UserManager.updateCMUser(user, true);
        }
    }

    /**
     * Records a PROFILE_VIEWED activity from the current user to the viewed one, with zero
     * duration and an empty payload, only when both users are known.
     */
    private void sendUserInteractionActivity() {
        if (UserManager.getCMUser() != null && user != null) {
            UserInteractionActivityRequest activityRequest = new UserInteractionActivityRequest();
            activityRequest.setUserId(UserManager.getCMUser().getId());
            activityRequest.setTargetUserId(user.getId());
            activityRequest.setDuration(0L);
            activityRequest.setPayload("");
            activityRequest.setUserInteractionActivityType(UserInteractionActivityType.PROFILE_VIEWED.name());
            UserManager.sendUserInteractionActivity(activityRequest, false);
        }
    }

}
