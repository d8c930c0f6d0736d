/*
 * Shows a two-column grid of picture records from the QuickBlox custom-object class
 * "UserPictures", either for the signed-in user or for a user passed in the intent. On the user's
 * own profile it also adds pictures with the Crop library: the user picks an image, it is
 * square-cropped into the cache directory, and it is uploaded to QuickBlox content. A
 * "UserPictures" record is then created and the list is reloaded. Adapter callbacks open yes/no
 * dialogs that either delete a picture (record first, then its blob) or make it the profile
 * picture. Setting the profile picture updates the QuickBlox user, then the app's own user through
 * CMAdapter, broadcasts "profile_picture_changed" and finishes. imageCustomObjectList is shared by
 * the loader and by every handler that works by position.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.UserStatusController;
import com.fenmelio.chatmeydanim.adapter.ShowPicturesAdapter;
import com.soundcloud.android.crop.Crop;
import com.fenmelio.chatmeydanim.listener.AlertDialogCallBack;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.AlertDialogHelper;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShowPicturesActivity extends AppCompatActivity implements ShowPicturesAdapter.OnViewClickListener, View.OnClickListener {
    private Toolbar mToolBar;
    private FloatingActionButton addPictureFB;
    private ProgressDialog progressDialog;
    private RecyclerView mRecyclerView;
    /**
     * Both flags are set only in handleIntentExtras. They decide whether the add button shows,
     * which user id filters the query, and whether renderImages filters the pictures.
     */
    private boolean isMyProfile = false, isUploadFromAlbum = false;
    private User opponentUser;
    ShowPicturesAdapter mRecyclerViewAdapter;
    ArrayList<QBCustomObject> imageCustomObjectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pictures);
        // Must run first because setFloatButton, setImageList and renderImages all read the flags
        // it sets.
        handleIntentExtras();
        setRecyclerView();
        setToolBar();
        setFloatButton();
        setProgressDialog();
        setImageList();
        // imageCustomObjectList is still the empty list created in setImageList here, so this call
        // draws nothing. The grid is filled later from the query callback.
        renderImages(imageCustomObjectList);

    }

    private void setToolBar() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(5f);
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        // An ARGB colour with alpha zero, so the action bar is fully transparent over the content.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#00000000"));
        actionBar.setBackgroundDrawable(colorDrawable);
    }

    private void setFloatButton() {
        addPictureFB = (FloatingActionButton) findViewById(R.id.add_picture_float_button);
        if (isMyProfile) {
            addPictureFB.setVisibility(View.VISIBLE);
            addPictureFB.setOnClickListener(this);
        } else {
            addPictureFB.setVisibility(View.GONE);
        }
    }

    private void setProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // The upload progress callback passes its value straight to setProgress against this
        // maximum of 100.
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.crop__wait));
    }

    /**
     * The album extra only needs to be present (its value is never read) and it forces own-profile
     * mode. Otherwise the boolean TAG_IS_MY_PROFILE extra decides, and the opponent User is read
     * only when the profile is not the user's own.
     */
    private void handleIntentExtras() {
        if (getIntent().hasExtra(Const.TAG_IS_UPLOAD_FROM_MY_ALBUM)) {
            isUploadFromAlbum = true;
            isMyProfile = true;
        } else {
            if (getIntent().hasExtra(Const.TAG_IS_MY_PROFILE)) {
                isMyProfile = getIntent().getBooleanExtra(Const.TAG_IS_MY_PROFILE, false);
            }
            if (!isMyProfile) {
                opponentUser = (User) getIntent().getSerializableExtra(Const.TAG_USER);
            }
        }
    }

    private void setRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.show_pictures_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(getLayoutManager());
    }

    private RecyclerView.LayoutManager getLayoutManager() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        return gridLayoutManager;
    }

    /**
     * Filters on "user_id" with the signed-in QuickBlox user's id in album or own-profile mode,
     * and with the opponent's external id otherwise. If the relevant id is null, no filter is
     * added and the query runs unfiltered.
     */
    private void setImageList() {
        imageCustomObjectList = new ArrayList<>();
        QBRequestGetBuilder requestBuilder = new QBRequestGetBuilder();
        if (isUploadFromAlbum && UserManager.QB_USER != null && UserManager.QB_USER.getId() != null) {
            requestBuilder.eq("user_id", UserManager.QB_USER.getId());
        } else if (isMyProfile) {
            if (UserManager.QB_USER != null && UserManager.QB_USER.getId() != null)
                requestBuilder.eq("user_id", UserManager.QB_USER.getId());
        } else {
            if (opponentUser != null && opponentUser.getExternalId() != null) {
                requestBuilder.eq("user_id", opponentUser.getExternalId());
            }
        }
        QBCustomObjects.getObjects("UserPictures", requestBuilder, new QBEntityCallbackImpl<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> customObjects, Bundle params) {
                // With zero results a toast is shown and the loop body never runs, so the grid
                // keeps whatever adapter it already had.
                hasPictureControl(customObjects.size());
                for (int i = 0; i < customObjects.size(); i++) {
                    imageCustomObjectList = customObjects;
                    renderImages(imageCustomObjectList);
                }
            }

            @Override
            public void onError(List<String> errors) {
                // Shows only the first error message. A null or empty error list shows nothing.
                if (errors != null && errors.size() > 0 && errors.get(0) != null) {
                    ToastHelper.showToastLong(ShowPicturesActivity.this, errors.get(0));
                }
            }
        });
    }

    private void hasPictureControl(int size) {
        if (size == 0) {
            ToastHelper.showToastShort(ShowPicturesActivity.this, getResources().getString(R.string.toast_no_picture_to_show));
        }
    }

    /**
     * The user's own pictures are shown unfiltered. For another user, the picture whose BlobID
     * equals their profile image is removed if the status controller hides profile pictures, and
     * every record whose isApproved field is not true is removed. The list is changed in place, so
     * imageCustomObjectList holds the same filtered entries the adapter shows, which keeps the
     * position-based handlers aligned. A null or empty list leaves the current adapter untouched.
     */
    private void renderImages(ArrayList<QBCustomObject> pictureList) {
        if (pictureList != null && pictureList.size() > 0) {
            if (!isMyProfile) {
                if (!UserStatusController.isShowUserProfilePicture(opponentUser)) {
                    for (int i = 0; i < pictureList.size(); i++) {
                        if (pictureList.get(i).getFields().get("BlobID").equals(opponentUser.getProfileImage())) {
                            pictureList.remove(i);
                        }
                    }
                }
                Iterator<QBCustomObject> iter = pictureList.listIterator();
                while (iter.hasNext()) {
                    QBCustomObject picture = iter.next();
                    // Boolean.valueOf(String) gives true only for "true", ignoring case. A missing
                    // field, or a value such as "1", leads to removal.
                    if (picture.getFields().get("isApproved") != null && Boolean.valueOf(picture.getFields().get("isApproved").toString())) {
                        continue;
                    }
                    iter.remove();
                }
            }
            mRecyclerViewAdapter = new ShowPicturesAdapter(this, pictureList, isMyProfile, isUploadFromAlbum);
            mRecyclerView.setAdapter(mRecyclerViewAdapter);
            mRecyclerViewAdapter.setOnRecyclerViewClickListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onContextClick(View v, int position) {

    }

    @Override
    public void onSetProfilePictureClick(View v, int position) {
        showSetProfilePictureAlert(position);
    }

    @Override
    public void onRemoveClick(View v, int position) {
        showDeleteAlert(position);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_picture_float_button) {
            showSelectPictureDialog();
        }
    }


    private void showSelectPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_image_title)
                .setItems(R.array.select_image_destination, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Item 0 uses Crop.REQUEST_PICK and item 1 uses the request code 9163.
                        // onActivityResult treats both codes the same way.
                        if (position == 0) {
                            Crop.pickImage(ShowPicturesActivity.this, Crop.REQUEST_PICK);
                        }
                        if (position == 1) {
                            Crop.pickImage(ShowPicturesActivity.this, 9163);
                        }
                    }
                });
        builder.create().show();
    }

    private void beginCrop(Uri source) {
        int min = 0;
        int max = 1000;
        Random r = new Random();
        // nextInt(1001) + 0 gives 0 to 1000 inclusive. For example, 42 produces "cropped42.jpeg"
        // in the cache directory, and a repeated number overwrites the earlier file.
        int random = r.nextInt(max - min + 1) + min;
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped" + String.valueOf(random) + ".jpeg"));
        Crop.of(source, destination).asSquare().start(this);
    }

    /**
     * RESULT_OK uploads the cropped output. Crop.RESULT_ERROR toasts the error message, and any
     * other code, such as a cancel, does nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            result.setType("image/*");
            uploadImage(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Pick results are handled only on RESULT_OK. Crop results go to handleCrop whatever their
        // code, so it can report errors.
        if ((requestCode == Crop.REQUEST_PICK || requestCode == 9163) && resultCode == RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void showDeleteAlert(final int position) {
        AlertDialogHelper.showWithYesNoButton(this, getResources().getString(R.string.delete_image_warning), new AlertDialogCallBack() {
            @Override
            public void onDialogAnswerSelected(DialogInterface dialog, boolean answer) {
                if (answer) {
                    deleteUserImageFromCustom(position);
                }
            }
        });
    }

    private void showSetProfilePictureAlert(final int position) {
        AlertDialogHelper.showWithYesNoButton(this, getResources().getString(R.string.change_profile_picture_warning), new AlertDialogCallBack() {
            @Override
            public void onDialogAnswerSelected(DialogInterface dialog, boolean answer) {
                if (answer) {
                    // The BlobID field is turned into a string and parsed as an int. A non-numeric
                    // value throws NumberFormatException. The position indexes
                    // imageCustomObjectList, the same list that was handed to the adapter.
                    String blobStr = String.valueOf(imageCustomObjectList.get(position).getFields().get("BlobID"));
                    int blobID = Integer.parseInt(blobStr);
                    updateUser(blobID);
                }
            }
        });
    }

    /**
     * The QuickBlox update must succeed before the app's own user is updated. On success the
     * returned QBUser replaces UserManager.QB_USER and is passed on to updateCMUser.
     */
    private void updateUser(int blobId) {
        QBUsers.updateUser(createAndGetRealUser(blobId), new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle args) {
                UserManager.QB_USER = qbUser;
                updateCMUser(qbUser);
            }

            @Override
            public void onError(List<String> errors) {
                ToastHelper.showToastLong(ShowPicturesActivity.this, errors.get(0));
            }
        });


    }

    private QBUser createAndGetRealUser(int blobId) {
        // Sets the file id directly on the shared UserManager.QB_USER object and returns that same
        // object.
        QBUser qbUser = UserManager.QB_USER;
        qbUser.setFileId(blobId);
        return qbUser;
    }

    private void updateCMUser(QBUser qbUser) {
        Callback<UserResponse> callback = new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // The returned user is stored in preferences and in memory before the broadcast,
                // so receivers read the new profile image.
                UserManager.updateCMUserPrefData(userResponse.getUser());
                UserManager.setCMUser(userResponse.getUser());
                sendMessage();
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ToastHelper.showToastLong(ShowPicturesActivity.this, getResources().getString(R.string.generic_error));
            }
        };
        // The updated user object is sent through the signup endpoint, and the callback above
        // handles the reply.
        CMAdapter.getService().signup(updateAndGetCMUserObject(qbUser), callback);
    }

    /**
     * Changes the in-memory user held by UserManager and stores the file id as a decimal string,
     * so 1234 becomes "1234". A null file id leaves the profile image unchanged.
     */
    private User updateAndGetCMUserObject(QBUser qbUser) {
        User user = UserManager.getCMUser();
        if (qbUser.getFileId() != null) {
            user.setProfileImage(String.valueOf(qbUser.getFileId()));
        }
        return user;
    }

    private void sendMessage() {
        // Receivers must register with LocalBroadcastManager for this exact action string to learn
        // of the change.
        Intent intent = new Intent("profile_picture_changed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Refuses to delete the current profile picture, detected by comparing the stringified BlobID
     * with the user's profile image. Otherwise it deletes the record, and only after that succeeds
     * does it delete the stored blob and remove the row.
     */
    private void deleteUserImageFromCustom(final int position) {
        QBCustomObject customObject = new QBCustomObject("UserPictures", imageCustomObjectList.get(position).getCustomObjectId());
        if (UserManager.getCMUser().getProfileImage().equals(String.valueOf(imageCustomObjectList.get(position).getFields().get("BlobID")))) {
            ToastHelper.showToastLong(ShowPicturesActivity.this, getResources().getString(R.string.toast_cannot_delete_photo));
        } else {
            QBCustomObjects.deleteObject(customObject, new QBEntityCallbackImpl() {
                @Override
                public void onSuccess() {
                    // Reads the BlobID at this position from imageCustomObjectList, and this call
                    // runs before the adapter removal on the next line.
                    deleteUserImageFromContent(position);
                    deleteItemFromAdapter(position);
                }

                @Override
                public void onError(List list) {
                    ToastHelper.showToastLong(ShowPicturesActivity.this, getResources().getString(R.string.generic_error));
                }
            });
        }


    }

    private void deleteItemFromAdapter(int position) {
        mRecyclerViewAdapter.removeAt(position);
    }

    private void deleteUserImageFromContent(int position) {
        Object blobId = imageCustomObjectList.get(position).getFields().get("BlobID");
        // Uses a bare callback, so a failed blob delete goes unreported once the record is already
        // gone.
        QBContent.deleteFile(Integer.parseInt(String.valueOf(blobId)), new QBEntityCallbackImpl<Void>());
    }

    private void uploadImage(Uri uri) {
        progressDialog.setProgress(0);
        progressDialog.show();
        Boolean fileIsPublic = true;
        File file = new File(uri.getPath());
        QBContent.uploadFileTask(file, fileIsPublic, "", new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle bundle) {
                ToastHelper.showToastLong(ShowPicturesActivity.this, getString(R.string.toast_succes_upload));
                insertCustomObject(qbFile.getPublicUrl(), qbFile.getId());
                // The dialog is hidden on both success and failure, so a failed upload does not
                // leave the non-cancelable dialog blocking the screen.
                progressDialog.hide();
            }

            @Override
            public void onError(List<String> strings) {
                ToastHelper.showToastLong(ShowPicturesActivity.this, "UPLOAD FAIL");
                progressDialog.hide();
            }
        }, new QBProgressCallback() {
            @Override
            public void onProgressUpdate(int progress) {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Stores the upload's public URL and blob id as a new "UserPictures" record. On success
     * setImageList replaces imageCustomObjectList and queries the whole list again instead of
     * inserting one row.
     */
    private void insertCustomObject(String url, int blobId) {
        QBCustomObject object = new QBCustomObject();
        object.putString("PublicUrl", url);
        object.putInteger("BlobID", blobId);
        object.setClassName("UserPictures");
        QBCustomObjects.createObject(object, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject createdObject, Bundle params) {
                setImageList();
                // object created
            }

            @Override
            public void onError(List<String> errors) {
                ToastHelper.showToastLong(ShowPicturesActivity.this, errors.get(0));
            }
        });

    }


}
