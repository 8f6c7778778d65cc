/*
 * Shared screen for taking and listing accident photos of one type: 0, 1 or 2, set by the
 * YourEvidenceFragment, OtherEvidenceFragment and RoadEvidenceFragment subclasses. Each photo is a
 * Review whose body is the accident UUID, comment the image file path and score the type, and it
 * is also linked into one list of the accident's Inspection, chosen by type. onCreateView opens a
 * Realm held until onDestroyView, queries the stored photos and shows a thumbnail for each. The
 * new-image button starts the camera, and onActivityResult hands the capture to SavePhotoTask,
 * which compresses and stores it off the main thread before its thumbnail is added. A long press
 * deletes a photo.
 */
package com.solbevio.surefleet.evidence;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.ActivityCallback;
import com.solbevio.surefleet.activity.ReportAccidentActivity;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.model.Review;
import com.solbevio.surefleet.utils.ImageCompressor;
import com.solbevio.surefleet.utils.PhotoIntents;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.RealmList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public abstract class EvidenceFragment extends BaseFormFragment implements View.OnClickListener,ActivityCallback {

    private FrameLayout newImageButton;
    private LinearLayout photoListLayout;
    private WeakReference<ReportAccidentActivity> activityRef;
    protected String accidentUUID;

    private ProgressBar progressBar;
    private HorizontalScrollView imageScroll;
    private Realm realm;
    private RealmResults<Review> photos;
    private File photoFile;
    /**
     * Set from the subclass and also written by showFragment; selects both the stored score and
     * the Inspection list that receives the photo.
     */
    private int photoType;

    /**
     * Builds one thumbnail view for a stored photo file, with a long-press dialog that removes
     * everything SavePhotoTask stored for it.
     */
    private RelativeLayout createThumbnail(File photo) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decodes at one eighth of each side, so for example a 4000 x 3000 photo becomes 500 x
        // 375, keeping memory small for a 125 dp thumbnail.
        options.inSampleSize = 8;

        Bitmap image = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);

        RelativeLayout photoLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // dp values are converted to pixels for this screen: a 16 dp gap to the right of each
        // thumbnail and, below, 5 dp side padding and a 125 dp square image cropped to fill.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getActivity().getResources().getDisplayMetrics());
        layoutParams.setMargins(0, 0, margin, 0);
        photoLayout.setLayoutParams(layoutParams);
        int mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
        photoLayout.setPadding(mPadding, 0, mPadding, 0);

        int mDimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getActivity().getResources().getDisplayMetrics());

        ImageView photoImage = new ImageView(getActivity());
        photoImage.setLayoutParams(new LinearLayout.LayoutParams(mDimen, mDimen));
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        photoImage.setImageBitmap(image);


        photoLayout.addView(photoImage);

        photoLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.delete_image))
                        .setMessage(getString(R.string.delete_image_msg))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Takes the thumbnail off the screen, then the stored Review, its
                                // link from the Inspection and the image file.
                                photoListLayout.removeView(photoLayout);
                                // The Review is found by its file path; removing it from a list
                                // that lacks it changes nothing, so all three lists are tried
                                // whatever the photo's type.
                                Review stored = realm.where(Review.class).equalTo("comment", photo.toString()).findFirst();
                                Inspection inspection = realm.where(Inspection.class).equalTo("title", accidentUUID).findFirst();
                                realm.beginTransaction();
                                inspection.getDamages().remove(stored);
                                inspection.getReviews().remove(stored);
                                inspection.getComments().remove(stored);
                                stored.deleteFromRealm();
                                realm.commitTransaction();
                                photo.delete();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                builder.show();

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        return photoLayout;
    }

    /**
     * Creates an empty image file for the camera to write into; if that throws, photoFile is null
     * and no camera intent is sent.
     */
    private void launchCamera() {
        try {
            photoFile = PhotoIntents.createImageFile(getContext());
        } catch (Exception e) {
            e.printStackTrace();
            photoFile = null;
        }

        if( photoFile != null ) {
            Intent photoIntent = PhotoIntents.buildCameraIntent(getContext(), "Take or select a photo", "image/*", android.provider.MediaStore.ACTION_IMAGE_CAPTURE, photoFile);
            // Request code 1 is the one onActivityResult checks for.
            startActivityForResult(photoIntent, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activityRef = new WeakReference<>((ReportAccidentActivity)getActivity());

        if( activityRef.get() != null ) {
            // When the activity is present, the type follows the concrete subclass: 0 for
            // YourEvidenceFragment, 1 for OtherEvidenceFragment, 2 for RoadEvidenceFragment.
            if( this instanceof YourEvidenceFragment )
                photoType = 0;
            else if( this instanceof OtherEvidenceFragment )
                photoType = 1;
            else if( this instanceof RoadEvidenceFragment )
                photoType = 2;
        }

        accidentUUID = getArguments().getString("ACCIDENT_UUID");

        // Open until onDestroyView, as the results below and the delete dialog read through it.
        realm = Realm.getDefaultInstance();

        // Photos of this accident and type; the loop below and the count in addPhotoView read
        // these results.
        photos = realm.where(Review.class)
                .equalTo("body", accidentUUID)
                .equalTo("score", photoType)
                .findAll();

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
        newImageButton = rootView.findViewById(R.id.new_image);
        newImageButton.setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.progress);

        imageScroll = rootView.findViewById(R.id.image_scroll);
        photoListLayout = rootView.findViewById(R.id.image_list_layout);

        rootView.findViewById(R.id.new_image).setOnClickListener(this);


        // Thumbnails are added in a posted task; each goes before the layout's last child, so that
        // child stays last, and each schedules a scroll to the right end 100 ms later.
        photoListLayout.post(new Runnable() {
            @Override
            public void run() {
                for (Review photo : photos) {
                    File image = new File(photo.getComment());
                    photoListLayout.addView(createThumbnail(image), photoListLayout.getChildCount() - 1);
                    imageScroll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imageScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        }
                    }, 100L);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the realm opened in onCreateView; photos and the delete dialog cannot read
        // through it after this.
        realm.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results for request code 1 with RESULT_OK start a save.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri photoSource = null;
            if (data != null && data.getData() != null) {
                photoSource = data.getData();
            }

            new SavePhotoTask().execute(photoSource);
        }
    }

    /**
     * Records the given type in photoType, then adds the next screen over this one on the back
     * stack, so back returns here.
     */
    protected void showFragment(Fragment fragment, String tag, int photoType) {
        this.photoType = photoType;
        getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag).addToBackStack(null).commit();
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Other clicks, the submit button included, go to the base, which acts only on the back
        // image.
        if( viewId == R.id.new_image ) {
            launchCamera();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Compresses the captured file, stores a Review and links it to the accident's Inspection off
     * the main thread. The thumbnail is built and attached on the main thread in onPostExecute,
     * unless the screen has gone by then.
     */
    private class SavePhotoTask extends AsyncTask<Uri,Void,File> {
        // This capture's own file: the next capture replaces the screen's photoFile while this one saves.
        private File photoFile = EvidenceFragment.this.photoFile;

        @Override
        protected File doInBackground(Uri... uris) {

            try {
                // If compression yields an existing file, the original capture is deleted and the
                // compressed one is stored instead; if it throws, the uncompressed original is
                // kept.
                File compressed = ImageCompressor.compressImage(getContext(), photoFile, 3);
                if( compressed != null && compressed.exists() ) {
                    photoFile.delete();
                    photoFile = compressed;
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

            // A Realm opened on this worker thread, as Realm instances are bound to the thread
            // that opened them; it is closed before returning.
            Realm rm = Realm.getDefaultInstance();
            Review photo = new Review();

            Inspection inspection = rm.where(Inspection.class)
                    .equalTo("title", accidentUUID).findFirst();
            rm.beginTransaction();
            // The random UUID set as title is the key used to find the stored copy in the next
            // transaction.
            String photoUUID = UUID.randomUUID().toString();
            photo.setTitle(photoUUID);
            photo.setBody(accidentUUID);
            photo.setComment(photoFile.toString());
            photo.setScore(photoType);
            rm.copyToRealmOrUpdate(photo);
            rm.commitTransaction();

            rm.beginTransaction();
            // The committed copy is looked up by title so that the stored object, not the plain
            // one built above, is linked into the Inspection.
            Review savedPhoto = rm.where(Review.class)
                    .equalTo("title", photoUUID).findFirst();

            // Type 0 goes to damages, 1 to reviews and 2 to comments; any other type is linked to
            // no list.
            switch(photoType) {
                case 0:
                    RealmList<Review> yourPhotos = inspection.getDamages();
                    yourPhotos.add(savedPhoto);
                    inspection.putDamages(yourPhotos);
                    rm.copyToRealmOrUpdate(inspection);
                    break;
                case 1:
                    RealmList<Review> otherPhotos = inspection.getReviews();
                    otherPhotos.add(savedPhoto);
                    inspection.putReviews(otherPhotos);
                    rm.copyToRealmOrUpdate(inspection);
                    break;
                case 2:
                    RealmList<Review> roadPhotos = inspection.getComments();
                    roadPhotos.add(savedPhoto);
                    inspection.putComments(roadPhotos);
                    rm.copyToRealmOrUpdate(inspection);
                    break;
            }
            rm.commitTransaction();
            rm.close();
            // Its thumbnail is built and attached to the list in onPostExecute.
            return photoFile;
        }

        /**
         * Adds the thumbnail before the list's last child, scrolls to the right end after 100 ms,
         * and hides the new-image button once photos holds 10 or more.
         */
        protected void addPhotoView(RelativeLayout thumbnail) {
            photoListLayout.addView(thumbnail, photoListLayout.getChildCount() - 1);
            imageScroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            }, 100L);

            if( photos.size() >= 10 ) {
                newImageButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(File photo) {
            // A screen left meanwhile shows the saved photo when it is opened again.
            if( getView() != null ) addPhotoView(createThumbnail(photo));
        }
    }
}
