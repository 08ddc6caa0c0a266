/*
 * Shows one image in a zoomable PhotoView and lets the user save it to external storage. onCreate
 * checks that the host implements BackHandlerInterface, builds a Picasso instance on
 * OkHttp3Downloader and reads the URL from the "image" argument; onCreateView hides the host's
 * toolbar, and onStart binds the PhotoView and loads the URL into it. A tap closes the view
 * through the activity's back press, and a long press checks storage permission, asks for
 * confirmation and passes the displayed bitmap to saveCroppedImage. The Picasso instance lives
 * from onCreate until onDestroy shuts it down.
 */
package com.velvatro.com.classnote.woke;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class FragmentShowImg extends Fragment {
    PhotoView bigImg;
    String url;
    /**
     * Owned by this fragment: built in onCreate and shut down in onDestroy, so it cannot be used
     * after the fragment is destroyed.
     */
    Picasso  picasso;
    private View view;
    /**
     * Helper interface to indicate in the hosting activity if this fragment was selected
     */
    protected BackHandlerInterface backHandlerInterface;

    /*
    Set once the first back press has been consumed, to avoid double backs
     */
    private boolean mHandledPress = false;


    /* *
     * When creating, read the image url from the arguments.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the hosting activity must implement BackHandlerInterface
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        }
        backHandlerInterface = (BackHandlerInterface) getActivity();
        picasso = new Picasso.Builder(getContext()).downloader(new OkHttp3Downloader(getContext())).build();
        // The "image" key matches the one JavascriptInterface and SocialJavascriptInterface put in
        // the arguments.
        url = getArguments().getString("image");
    }
    private void initView(){
        bigImg = view.findViewById(R.id.bigImg);
        // The load is asynchronous, so a long press before it finishes finds no bitmap and the
        // save handler reports failure.
        picasso.load(url).into(bigImg);
        bigImg.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                // A tap anywhere on the photo closes it through the activity's back press, the
                // same route the back button takes.
                getActivity().onBackPressed();
            }
        });
        bigImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The host is WokeNewsDetailActivity or SocialNewsDetailActivity.
                BaseActivity activity = (BaseActivity) getActivity();
                // When this returns false the press is consumed and no dialog opens.
                boolean has = activity.checkPermissionsNeeded(BaseActivity.REQ_STORAGE_PERMISSION_CODE);
                if(!has) {
                    return  true;
                }
                AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
                builder.setMessage("是否保存图片");
                builder.setPositiveButton("保存", (dialog, which) -> {
                    // 保存图片
                    if (!(bigImg.getDrawable() instanceof BitmapDrawable)) {
                        Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    saveCroppedImage(((BitmapDrawable) bigImg.getDrawable()).getBitmap());
                });
                builder.create().show();
                return true;
            }
        });
    }
    /**
     * Writes the bitmap as a JPEG at quality 100 into a Woke folder at the external storage root,
     * under a random UUID name so repeated saves do not collide, then broadcasts a media scan so
     * gallery apps can list the file.
     */
    final void saveCroppedImage(Bitmap bmp) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()  + "/Woke/";
        // Any storage state other than mounted aborts with the failure toast before anything is
        // written.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            // Creates missing parent folders too; if that fails, createNewFile below throws and
            // the catch shows the failure toast.
            dir.mkdirs();
        }
        String fileName = path+ UUID.randomUUID().toString()+".jpg";
        File file = new File(fileName);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Asks the media scanner to index the new file by its file URI.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            getContext().sendBroadcast(intent);
            Toast.makeText(getActivity(), "保存成功，可前往相册查看", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // hosting activity notification that this fragment is now visible
        // again
        backHandlerInterface.setSelectedFragment(this);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        picasso.shutdown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.woke_show_img, container, false);
        view.setClickable(true);
        this.view = view;
        // Hides the toolbar of the detail activity that hosts it.
        getActivity().findViewById(R.id.tool).setVisibility(View.GONE);
        return view;
    }

    /**
     * Returns true on the first call only and false afterwards, since mHandledPress is never reset
     * in this class.
     */
    public boolean onBackPressed() {
        if (!mHandledPress) {
            mHandledPress = true;
            return true;
        } else
            return false;
    }

    /**
     * Interface for letting the activity know about the current fragment.
     *
     *
     */
    public interface BackHandlerInterface {
        public void setSelectedFragment(FragmentShowImg backHandledFragment);
    }
}
