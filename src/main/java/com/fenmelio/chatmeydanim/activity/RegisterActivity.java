/*
 * Collects a nickname, birth date and profile photo, checks them, and registers the QuickBlox user
 * cached in UserManager.QB_USER as a real account. A register click runs the checks in onClick.
 * Then updateUser renames and tags the QuickBlox user, and updateCMUser sends the result to the CM
 * service's signup call. If a photo was cropped, the chain goes on through uploadImage,
 * insertCustomObject, updateUserBlob and updateCMUserBlob. Each step starts the next one only from
 * its success callback. The failure callbacks re-enable the form, and finishRegistration ends the
 * chain by marking the login and restarting at the splash screen.
 */
package com.fenmelio.chatmeydanim.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmelio.chatmeydanim.Const;
import com.fenmelio.chatmeydanim.R;
import com.fenmelio.chatmeydanim.UserManager;
import com.fenmelio.chatmeydanim.fragment.DatePickerFragment;
import com.soundcloud.android.crop.Crop;
import com.fenmelio.chatmeydanim.listener.AlertDialogCallBack;
import com.fenmelio.chatmeydanim.listener.DateCallBack;
import com.fenmelio.chatmeydanim.model.cmapimodel.User;
import com.fenmelio.chatmeydanim.model.cmapimodel.UserResponse;
import com.fenmelio.chatmeydanim.rest.CMAdapter;
import com.fenmelio.chatmeydanim.util.AlertDialogHelper;
import com.fenmelio.chatmeydanim.util.PrefUtils;
import com.fenmelio.chatmeydanim.util.ScreenUtils;
import com.fenmelio.chatmeydanim.util.TimeUtils;
import com.fenmelio.chatmeydanim.util.ToastHelper;
import com.fenmelio.chatmeydanim.view.RoundedImageView;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener for its own form views and receives the picked birth date through
 * DateCallBack.setDate.
 */
public class RegisterActivity extends DrawerActivity implements View.OnClickListener, DateCallBack {

    EditText nickNameEditText;
    EditText birthdayEditText;
    LinearLayout registerButton;
    TextView readUserAgreement;
    RoundedImageView photoImageView;
    ImageView addIcon;
    /**
     * Holds the birth date as delivered by setDate. It stays null until a date is picked, which
     * blocks registration; ageValidation expects day, month and year separated by hyphens.
     */
    String userBirthDate;
    /**
     * hasPhoto and photoUri are set together only by a successful crop; hasPhoto decides whether
     * updateCMUser goes on to upload photoUri.
     */
    boolean hasPhoto = false;
    Uri photoUri;
    /**
     * Horizontal 0–100 dialog used only for the file upload's progress, separate from the loading
     * dialog shown by showLoadingProgressDialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_guest);
        super.onCreateBaseActivity();
        super.onCreateDrawer();
        setToolBar(getResources().getString(R.string.register_activity_label));
        // The upload dialog is built once here and reused; because it is not cancelable, it closes
        // only from the upload callbacks.
        setProgressDialog();
        initViews();
        enableViews();
    }

    /**
     * Locks every input while a registration request is in flight so a second click can't start a
     * parallel chain; enableViews undoes it on the failure paths.
     */
    private void disableViews() {
        nickNameEditText.setEnabled(false);
        birthdayEditText.setEnabled(false);
        photoImageView.setEnabled(false);
        registerButton.setEnabled(false);
        readUserAgreement.setEnabled(false);
    }

    private void enableViews() {
        nickNameEditText.setEnabled(true);
        birthdayEditText.setEnabled(true);
        photoImageView.setEnabled(true);
        registerButton.setEnabled(true);
        readUserAgreement.setEnabled(true);
    }

    private void setProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getResources().getString(R.string.crop__wait));
    }

    private void initViews() {
        nickNameEditText = (EditText) findViewById(R.id.nickname_edittext);
        birthdayEditText = (EditText) findViewById(R.id.birthday_edittext);
        registerButton = (LinearLayout) findViewById(R.id.register_button);
        readUserAgreement = (TextView) findViewById(R.id.read_user_agreement_text);
        photoImageView = (RoundedImageView) findViewById(R.id.register_user_profile_picture);
        addIcon = (ImageView) findViewById(R.id.add_picture_icon);
        // Makes the photo view a square three quarters of the screen width, using integer
        // division; for example, a 1080 px wide screen gives 810 px per side.
        int imageSize = ScreenUtils.getScreenWidth(this) * 3 / 4;
        photoImageView.getLayoutParams().width = imageSize;
        photoImageView.getLayoutParams().height = imageSize;
        registerButton.setOnClickListener(this);
        birthdayEditText.setOnClickListener(this);
        readUserAgreement.setOnClickListener(this);
        photoImageView.setOnClickListener(this);
    }

    /**
     * Starts the chain by disabling the form, showing the loading dialog and pushing the renamed
     * QuickBlox user. If no user is cached there is nothing to update, so the form is restored
     * with a generic error.
     */
    private void updateUser() {
        disableViews();
        showLoadingProgressDialog();
        if (createAndGetRealUser() != null) {
            QBUsers.updateUser(createAndGetRealUser(), new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    if (qbUser != null) {
                        // Replaces the cached user with the server's copy before the CM signup
                        // reads its login and file id.
                        UserManager.QB_USER = qbUser;
                        updateCMUser(qbUser);
                    }
                }

                @Override
                public void onError(List<String> errors) {
                    enableViews();
                    // QuickBlox's error text for a duplicate login is matched case-insensitively
                    // to show a localized message. Any other first error is shown as it is, and a
                    // null list or null first entry falls back to the generic error.
                    String ERROR_USER_NAME_TAKEN = "login has already been taken";
                    hideLoadingProgressDialog();
                    if (errors != null && errors.get(0) != null) {
                        if (errors.get(0).equalsIgnoreCase(ERROR_USER_NAME_TAKEN)) {
                            ToastHelper.showToastLong(RegisterActivity.this, getString(R.string.toast_username_already_taken));
                        } else
                            ToastHelper.showToastLong(RegisterActivity.this, errors.get(0));
                    } else {
                        ToastHelper.showToastLong(RegisterActivity.this, getResources().getString(R.string.generic_error));
                    }
                }
            });
        } else {
            enableViews();
            hideLoadingProgressDialog();
            ToastHelper.showToastLong(this, getResources().getString(R.string.generic_error));
        }
    }

    /**
     * Attaches the uploaded blob id to the cached QuickBlox user and saves it, passing the updated
     * user to updateCMUserBlob; with no cached user nothing is sent.
     */
    private void updateUserBlob(int blobId) {
        QBUser qbUser = UserManager.QB_USER;
        if (qbUser != null) {
            qbUser.setFileId(blobId);
            QBUsers.updateUser(qbUser, new QBEntityCallbackImpl<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                    UserManager.QB_USER = qbUser;
                    updateCMUserBlob(qbUser);
                }

                @Override
                public void onError(List<String> errors) {
                    enableViews();
                    ToastHelper.showToastLong(RegisterActivity.this, errors.get(0));
                    hideLoadingProgressDialog();
                }
            });
        }
    }

    /**
     * Sends the user data to the CM service and stores the returned user in preferences. Only then
     * does it branch: it uploads the photo when one was cropped, and otherwise ends registration.
     */
    private void updateCMUser(QBUser qbUser) {
        retrofit.Callback<UserResponse> callback = new retrofit.Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                UserManager.updateCMUserPrefData(userResponse.getUser());
                if (hasPhoto)
                    uploadImage(photoUri);
                else
                    finishRegistration();
            }

            @Override
            public void failure(RetrofitError error) {
                enableViews();
                error.printStackTrace();
                hideLoadingProgressDialog();
                ToastHelper.showToastLong(RegisterActivity.this, getResources().getString(R.string.generic_error));
            }
        };
        // updateAndGetCMUserObject is evaluated here, so it reads the birthday field as it stands
        // at the moment of the call.
        CMAdapter.getService().signup(updateAndGetCMUserObject(qbUser), callback);
    }

    /**
     * Makes a second signup call after the photo is attached, so the CM user record gains the
     * profile image id; success ends registration.
     */
    private void updateCMUserBlob(QBUser qbUser) {
        retrofit.Callback<UserResponse> callback = new retrofit.Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                // General update.
                UserManager.updateCMUserPrefData(userResponse.getUser());

                finishRegistration();
            }

            @Override
            public void failure(RetrofitError error) {
                enableViews();
                error.printStackTrace();
                hideLoadingProgressDialog();
                ToastHelper.showToastLong(RegisterActivity.this, getResources().getString(R.string.generic_error));
            }
        };
        CMAdapter.getService().signup(updateAndGetCMUserObject(qbUser), callback);
    }

    /**
     * Fills the stored CM user from the QuickBlox user and the form. The login becomes the
     * username, the birthday text is converted to a timestamp, and the push registration id is
     * set. The file id is set as a string only when present; otherwise the existing profile image
     * value is left untouched.
     */
    private User updateAndGetCMUserObject(QBUser qbUser) {
        User user = UserManager.getCMUser();
        user.setUsername(qbUser.getLogin());
        user.setBirthday(TimeUtils.convertCMDateToTimeStamp(birthdayEditText.getText().toString()));
        if (qbUser.getFileId() != null)
            user.setProfileImage(String.valueOf(qbUser.getFileId()));
        user.setPnToken(PrefUtils.getPushRegistirationId(this));
        return user;
    }

    /**
     * Clears the CM token and raises both first-run flags before launching the splash screen, then
     * finishes this activity so Back doesn't return to the form.
     */
    private void goSplashActivity() {
        UserManager.CM_TOKEN = "";
        Const.isFirst = true;
        Const.isFirstQB = true;
        Intent intent = new Intent(RegisterActivity.this, SplashAcitivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the session as logged in before leaving, then hides the loading dialog and shows the
     * success toast.
     */
    private void finishRegistration() {
        UserManager.markAsLogin();
        goSplashActivity();
        hideLoadingProgressDialog();
        ToastHelper.showToastShort(this, getResources().getString(R.string.toast_register_success));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.birthday_edittext) {
            // The date picker is added with commitAllowingStateLoss, so a click arriving after
            // state was saved doesn't throw; its result comes back through setDate.
            DialogFragment datePicker = new DatePickerFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(datePicker, "datePicker");
            ft.commitAllowingStateLoss();
        }
        if (id == R.id.register_button) {
            // The checks run in order and stop at the first failure, each with its own warning:
            // length, characters, birth date, age, then photo. Only a form with a photo reaches
            // updateUser; without one, the user is asked to add a picture.
            if (nickNameLengthCheck()) {
                if (nickNameCharacterControl()) {
                    if (userBirthDate != null) {
                        if (ageValidation()) {
                            if (hasPhoto)
                                updateUser();
                            else
                                createEmptyPhotoWarning();
                        } else {
                            ToastHelper.showToastShort(this, getResources().getString(R.string.warning_18_years));
                        }
                    } else {
                        ToastHelper.showToastShort(this, getResources().getString(R.string.warning_empty_birthdate));
                    }
                } else {
                    ToastHelper.showToastShort(this, getResources().getString(R.string.warning_nickname_character));
                }
            } else {
                ToastHelper.showToastShort(this, getResources().getString(R.string.warning_short_nickname));
            }
        }
        if (id == R.id.read_user_agreement_text) {
            Intent intent = new Intent(this, UserAggrementActivity.class);
            startActivity(intent);
        }
        if (id == R.id.register_user_profile_picture) {
            // Clears the picture before the picker opens; the previous photoUri and hasPhoto stay
            // set until a new crop succeeds.
            photoImageView.setImageDrawable(null);
            showSelectPictureDialog();
        }
    }

    /**
     * Counts characters of the raw text, so "ab" fails and "abc" passes.
     */
    private boolean nickNameLengthCheck() {
        return nickNameEditText.getText().length() >= 3;
    }

    private boolean nickNameCharacterControl() {
        // The whole string must be ASCII letters or digits. "ab_c" or a name with a space fails,
        // and an empty string fails because + needs at least one character.
        return nickNameEditText.getText().toString().matches("[a-zA-Z0-9]+");
    }

    /**
     * Parses userBirthDate as day, month, year; Calendar months are zero-based, hence month - 1.
     * The cutoff is now minus 18 years, including the current time of day, while the birth date
     * sits at midnight. So a user whose 18th birthday is today passes, and one whose 18th birthday
     * is tomorrow fails.
     */
    private boolean ageValidation() {
        String[] dateParts = userBirthDate.split("-");
        int day = Integer.valueOf(dateParts[0]);
        int month = Integer.valueOf(dateParts[1]);
        int year = Integer.valueOf(dateParts[2]);
        Calendar userAge = new GregorianCalendar(year, month - 1, day);
        Calendar minAdultAge = new GregorianCalendar();
        minAdultAge.add(Calendar.YEAR, -18);
        return !minAdultAge.before(userAge);
    }

    /**
     * Answering no just closes the dialog and leaves the form unchanged; yes opens the same picker
     * as tapping the photo.
     */
    private void createEmptyPhotoWarning() {
        AlertDialogHelper.showWithYesNoButton(this, getResources().getString(R.string.warning_empty_profile_photo), new AlertDialogCallBack() {
            @Override
            public void onDialogAnswerSelected(DialogInterface dialog, boolean answer) {
                if (answer) {
                    photoImageView.setImageDrawable(null);
                    showSelectPictureDialog();
                }
            }
        });
    }

    /**
     * Changes the cached QB_USER in place: the nickname becomes both login and full name, and the
     * tags are replaced with the single real-user tag. Returns null when no user is cached.
     */
    private QBUser createAndGetRealUser() {
        QBUser qbUser = UserManager.QB_USER;
        if (qbUser != null) {
            StringifyArrayList<String> tags = new StringifyArrayList<>();
            tags.add(Const.TAG_REAL);
            qbUser.setLogin(nickNameEditText.getText().toString());
            qbUser.setFullName(nickNameEditText.getText().toString());
            qbUser.setTags(tags);
        }
        return qbUser;
    }

    @Override
    public void setDate(String date) {
        // Keeps the picked date both for validation and in the field that updateAndGetCMUserObject
        // converts to a timestamp.
        userBirthDate = date;
        birthdayEditText.setText(date);
    }

    private void beginCrop(Uri source) {
        int maxNumber = 1000;
        int minNumber = 0;
        Random r = new Random();
        // nextInt(1001) yields 0 to 1000 inclusive, so the crop target is a cache-directory file
        // such as cropped417.jpeg; asSquare forces a square result.
        int randomNumber = r.nextInt((maxNumber - minNumber) + 1) + minNumber;
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped" + String.valueOf(randomNumber) + ".jpeg"));
        Crop.of(source, destination).asSquare().start(this);
    }

    /**
     * On success, the cropped file's Uri is shown, kept in photoUri for uploadImage, and the add
     * icon is cleared. On a crop error, the library's message is toasted, and a cancel leaves
     * everything as it was.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            addIcon.setImageDrawable(null);
            result.setType("image/*");
            photoImageView.setImageURI(Crop.getOutput(result));
            photoUri = Crop.getOutput(result);
            hasPhoto = true;
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Both picker request codes used in showSelectPictureDialog arrive here and start cropping
        // with the picked Uri; a cancelled pick or null data does nothing.
        if (requestCode == Crop.REQUEST_PICK || requestCode == 9163) {
            if (resultCode == RESULT_OK && result != null) {
                beginCrop(result.getData());
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void showSelectPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_image_title).setItems(R.array.select_image_destination, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // The two list entries differ only in the request code passed to the picker, and
                // onActivityResult treats both the same way.
                if (position == 0) {
                    Crop.pickImage(RegisterActivity.this, Crop.REQUEST_PICK);
                }
                if (position == 1) {
                    Crop.pickImage(RegisterActivity.this, 9163);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Uploads the cropped file as a public QuickBlox file, feeding percent progress into the
     * horizontal dialog. photoUri comes from Uri.fromFile, so its path is a filesystem path. On
     * success, the public URL and file id go to insertCustomObject.
     */
    private void uploadImage(Uri uri) {
        progressDialog.setProgress(0);
        progressDialog.show();
        Boolean fileIsPublic = true;
        File file = new File(uri.getPath());
        QBContent.uploadFileTask(file, fileIsPublic, "", new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle bundle) {
                insertCustomObject(qbFile.getPublicUrl(), qbFile.getId());
                progressDialog.dismiss();
            }

            @Override
            public void onError(List<String> strings) {
                enableViews();
                progressDialog.dismiss();
                hideLoadingProgressDialog();
                ToastHelper.showToastLong(RegisterActivity.this, getResources().getString(R.string.generic_error));
            }
        }, new QBProgressCallback() {
            @Override
            public void onProgressUpdate(int progress) {
                progressDialog.setProgress(progress);
            }
        });
    }

    /**
     * Records the upload as a UserPictures custom object holding its URL and blob id, then
     * attaches the blob to the user. On failure, it returns to the splash screen without marking
     * the login.
     */
    private void insertCustomObject(String url, final int blobId) {
        showLoadingProgressDialog();
        QBCustomObject object = new QBCustomObject();
        object.putString("PublicUrl", url);
        object.putInteger("BlobID", blobId);
        object.setClassName("UserPictures");
        QBCustomObjects.createObject(object, new QBEntityCallbackImpl<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject object, Bundle params) {
                updateUserBlob(blobId);
                // Runs as soon as updateUserBlob has started its request, so the loading dialog is
                // hidden while that update and the second CM signup are still pending.
                hideLoadingProgressDialog();
            }

            @Override
            public void onError(List<String> errors) {
                enableViews();
                goSplashActivity();
                hideLoadingProgressDialog();
            }
        });
    }
}
