/*
 * Moves an existing device-bound account into a registered account whose chat identity and profile
 * picture are stored on QuickBlox. The steps run strictly as a chain of async callbacks: open a CM
 * session, call the migration endpoint with the device GUID, open a QuickBlox session, sign up the
 * QuickBlox user, and sign up the CM user with the QuickBlox id and a generated password. It then
 * fetches the profile picture, uploads it, records it as a UserPictures custom object and attaches
 * it to the QuickBlox user. The fields user, userQb, password and bitmap carry state between
 * steps. Every failure callback ends in ifHasError, which resets stored data and returns to the
 * splash screen; the success end also goes to the splash screen after marking the login.
 */
package com.fenmelio.chatmeydanim.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.enums.Gender;
import com.fenmelio.chatmeydanim.model.cmapimodel.SessionResponse;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MigrationActivity extends AppCompatActivity {

    private final String TAG = "Migration";
    /**
     * The CM user returned by the migration endpoint, later replaced by the signup response. Its
     * id, username, gender and image URL feed the later steps.
     */
    User user;
    Bitmap bitmap;
    /**
     * The QuickBlox user from signUpSignInTask; updateUserBlob later sets the uploaded file id on
     * this same object.
     */
    QBUser userQb;
    /**
     * Used for both the QuickBlox user and the CM signup, so both accounts get the same
     * credential.
     */
    String password;
    String deviceId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout is reused while the chain runs.
        setContentView(R.layout.activity_splash_acitivity);

        // The password must exist before openSession starts the chain, because
        // createAndGetGuestUser and updateCMUserForExternalId read it.
        generatePassword();
        // The device GUID identifies the account to migrate. Both the success path and the failure
        // path later clear it from preferences.
        deviceId = PrefUtils.getGuid(this);
        openSession();
    }

    private void generatePassword() {
        // Takes the first group of the UUID's 8-4-4-4-12 hex form, so the password is 8 hex
        // characters.
        password = UUID.randomUUID().toString().split("-")[0];
        PrefUtils.setUserPassword(this, password);
    }

    private void callMigrationService() {
        Callback<UserResponse> callback = new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // A null response or user ends the chain here through ifHasError.
                if(userResponse != null && userResponse.getUser() != null) {
                    user = userResponse.getUser();
                    // The migrated user must be stored before openQBSession, because
                    // registerQBUser builds the QuickBlox user from it.
                    openQBSession();
                } else {
                    ifHasError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ifHasError();
            }
        };

        CMAdapter.getService().startMigration(deviceId, callback);
    }

    private void downloadPicture() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Prepares a Looper for this worker thread before Glide is used on it.
                Looper.prepare();
                try {
                    // get() blocks the worker thread until the load finishes. On either exception
                    // bitmap stays null, and onPostExecute falls back to a default picture.
                    bitmap = Glide.with(MigrationActivity.this)
                            .load(user.getProfileImage()).asBitmap().into(-1, -1).get();

                } catch (ExecutionException e) {
                    Log.e(TAG, e.getMessage());
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void dummy) {
                // Runs on the main thread after the background load and reads the bitmap field
                // that doInBackground wrote.
                if(bitmap != null) {
                    try {
                        bitmapToFile(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ifHasError();
                    }
                } else {
                    Bitmap icon;
                    // The default picture is chosen by comparing the gender string with the FEMALE
                    // enum name; any other value gets the male picture.
                    if(user.getGender().equals(Gender.FEMALE.name())) {
                        icon = BitmapFactory.decodeResource(getResources(),R.drawable.default_female_photo);
                    } else {
                        icon = BitmapFactory.decodeResource(getResources(),R.drawable.default_male_photo);
                    }

                    try {
                        bitmapToFile(icon);
                    } catch (IOException e) {
                        e.printStackTrace();
                        ifHasError();
                    }
                }
            }
        }.execute();
    }

    private void bitmapToFile(Bitmap bitmap) throws IOException {
        int min = 0;
        int max = 1000;
        Random r = new Random();
        // nextInt(1001) gives 0 to 1000 inclusive, so names run from cropped0.jpeg to
        // cropped1000.jpeg. For example, 537 gives cropped537.jpeg in the cache directory.
        int randomNumber = r.nextInt((max - min) + 1) + min;

        File f = new File(getCacheDir(), "cropped"+String.valueOf(randomNumber)+".jpeg");
        f.createNewFile();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 does not degrade the image; the bytes written
        // are PNG data.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.flush();
        fos.close();

        // The upload starts only after the file has been fully written and closed.
        uploadImage(f);
    }

    private void uploadImage(File imgFile) {

        // The file is uploaded as public, so the returned QBFile carries a public URL to store.
        Boolean fileIsPublic = true;

        QBContent.uploadFileTask(imgFile, fileIsPublic, "",
                new QBEntityCallbackImpl<QBFile>() {
                    @Override
                    public void onSuccess(QBFile qbFile, Bundle bundle) {
                        // The public URL and blob id are passed on, so both the custom object and
                        // the user record point at this file.
                        insertCustomObject(qbFile.getPublicUrl(), qbFile.getId());
                    }

                    @Override
                    public void onError(List<String> list) {
                        ifHasError();
                    }
                });
    }

    private void insertCustomObject(String publicUrl, final int blobId) {
        QBCustomObject object = new QBCustomObject();

        object.putString("PublicUrl", publicUrl);
        object.putInteger("BlobID", blobId);
        // The record goes into the UserPictures class under the keys PublicUrl and BlobID.
        object.setClassName("UserPictures");

        QBCustomObjects.createObject(object, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                // The user's file id is set only after the picture record has been stored.
                updateUserBlob(blobId);
            }

            @Override
            public void onError(List<String> list) {
                ifHasError();
            }
        });
    }

    private void updateUserBlob(final int blobId) {
        QBUser qbUser = this.userQb;
        // qbUser is the same object as the userQb field, so the field itself gains the file id.
        qbUser.setFileId(blobId);
        QBUsers.updateUser(qbUser, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                UserManager.QB_USER = qbUser;
                // Only a non-null file id in the response moves on to updateCMUserObject.
                if (qbUser.getFileId() != null) {
                    updateCMUserObject(qbUser.getFileId());
                }
            }

            @Override
            public void onError(List<String> errors) {
                ifHasError();
            }
        });
    }

    private void updateCMUserObject(Integer blobId) {
        if(blobId != null) {
            User user = UserManager.getCMUser();
            // The profile image holds the blob id as a string rather than a URL; for example, 4821
            // becomes "4821".
            user.setProfileImage(String.valueOf(blobId));

            UserManager.setCMUser(user);
            UserManager.updateCMUser(user, false);
            // updateDatas must run before goSplashAcitivity, so the splash screen starts with the
            // login marked and no tokens or GUID left from this chain.
            updateDatas();
            goSplashAcitivity();
        }
    }

    private void registerQBUser() {
        QBUser guestUser = createAndGetGuestUser();
        QBUsers.signUpSignInTask(guestUser, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                userQb = qbUser;
                // The QuickBlox id becomes the CM user's external id, which links the two
                // accounts.
                updateCMUserForExternalId(String.valueOf(qbUser.getId()));
            }

            @Override
            public void onError(List<String> list) {
                ifHasError();
            }
        });
    }

    private QBUser createAndGetGuestUser() {
        QBUser qbUser = new QBUser();

        // The external id points back to the CM user id; the login and full name both use the CM
        // username.
        qbUser.setExternalId(String.valueOf(user.getId()));
        qbUser.setLogin(user.getUsername());
        qbUser.setFullName(user.getUsername());
        qbUser.setPassword(password);

        StringifyArrayList<String> list = new StringifyArrayList<>();
        // Tagged with Const.TAG_REAL, the same tag constant used for registered users elsewhere in
        // the app.
        list.add(Const.TAG_REAL);
        qbUser.setTags(list);

        return qbUser;
    }

    private void updateCMUserForExternalId(String qbUserId) {
        user.setExternalId(qbUserId);
        // The CM record is sent with the same password that was given to the QuickBlox user.
        user.setPassword(password);

        Callback<UserResponse> callback = new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                if(userResponse != null && userResponse.getUser() != null) {
                    user = userResponse.getUser();

                    UserManager.setCMUser(userResponse.getUser());
                    UserManager.updateCMUserPrefData(userResponse.getUser());
                    // Picture handling starts only once the CM user has been saved, because
                    // downloadPicture reads the refreshed user's image URL and gender.
                    downloadPicture();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ifHasError();
            }
        };

        CMAdapter.getService().signup(user, callback);
    }

    private void updateDatas() {
        // Marks the login, then drops both session tokens and the device GUID used by this chain.
        UserManager.markAsLogin();
        UserManager.QB_TOKEN = null;
        UserManager.CM_TOKEN = null;
        PrefUtils.setGuid(this, null);
    }

    private void goSplashAcitivity() {
        Intent intent = new Intent(this, SplashAcitivity.class);
        startActivity(intent);
        // finish removes this activity, so Back does not return to the migration screen.
        finish();
    }

    public void openQBSession() {
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession qbSession, Bundle bundle) {
                if(qbSession != null && qbSession.getToken() != null) {
                    UserManager.QB_TOKEN = qbSession.getToken();
                    // The QuickBlox token is stored before registerQBUser signs up the user.
                    registerQBUser();
                }
            }

            @Override
            public void onError(List<String> list) {
                ifHasError();
            }
        });
    }

    public void openSession() {
        Callback<SessionResponse> callback = new Callback<SessionResponse>() {
            @Override
            public void success(SessionResponse sessionResponse, Response response) {
                if(sessionResponse != null && sessionResponse.getSession() != null && sessionResponse.getSession().getToken() != null) {
                    // The CM token is stored in UserManager before callMigrationService runs.
                    UserManager.CM_TOKEN = sessionResponse.getSession().getToken();
                    callMigrationService();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ifHasError();
            }
        };

        CMAdapter.getService().getSession(callback);
    }

    /**
     * Shared exit for every failure step. Besides clearing the tokens and GUID, it also resets all
     * stored preference data through UserManager, which the success path in updateDatas does not
     * do.
     */
    private void ifHasError() {
        UserManager.QB_TOKEN = null;
        UserManager.CM_TOKEN = null;
        PrefUtils.setGuid(this, null);
        UserManager.resetAllPrefData();
        goSplashAcitivity();
    }
}
