/*
 * Lets the user write a post's title and content and attach up to nine pictures, then passes the
 * text on to WokePostActivity. Pictures come from the camera or the gallery, chosen in MyDialog,
 * whose buttons call camera(), gallery() and cancel(). Each picture goes through the system crop
 * screen into one shared file, is decoded at reduced size by getMiniImage() and added to
 * imageItem, which backs the GridView. Index 0 of imageItem is always the upload tile, so the
 * picked pictures sit at 1 and above and onItemClick() relies on that layout. When the user moves
 * on, the whole list goes to CommonUtils.IMAGE_LIST.
 */
package com.velvatro.com.classnote.woke;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

//发帖上传图片的地方
public class WokePublishSubmitActivity extends BaseActivity implements MyDialog.OnButtonClickListener, AdapterView.OnItemClickListener {

    EditText edit_title, edit_content;
    TextView next;
    ImageView imgBack;
    /**
     * Limit in weighted units for the title filter: a char below 128 costs 1 and any other char
     * costs 2, so it allows 120 such chars or 60 of the others.
     */
    final int maxLen = 120;
    private GridView gridView;
    private MyDialog dialog;
    /**
     * Grid rows, each a map with one "itemImage" Bitmap; row 0 is the upload tile and is never
     * removed.
     */
    private ArrayList<HashMap<String, Object>> imageItem;
    private SimpleAdapter simpleAdapter;
    /**
     * Upload tile image, decoded once in initData().
     */
    private Bitmap bmp;

    // 拍照
    public static final int PHOTOHRAPH = 1;
    // 缩放
    public static final int PHOTOZOOM = 2;
    // 结果
    public static final int PHOTORESOULT = 3;
    private String pathImage;
    // 打开图库
    private final int IMAGE_OPEN = 0x04;
    /**
     * Crop output file set by startPhotoZoom() and read back by getMiniImage() when the
     * PHOTORESOULT result arrives.
     */
    Uri uritempFile = null; // 小图
    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static final int NONE = 0;

    /**
     * Static handle to the live activity, set in onCreate() and cleared in onDestroy().
     */
    public static WokePublishSubmitActivity instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.woke_publish_submit);
        instance = this;
		// init() must run before initData(), because initData() sets listeners on the views and
		// the grid that init() looks up.
		init();
        initData();
	}

	private void init(){

		this.gridView = (GridView) this.findViewById(R.id.gridView);
		this.gridView.setOnItemClickListener(this);

        this.dialog = new MyDialog(this);
        this.dialog.setOnButtonClickListener(this);


        getLayoutInflater().inflate(R.layout.woke_select_photo, null);

        edit_title = (EditText)findViewById(com.velvatro.com.classnote.R.id.edit_title);
        edit_content = (EditText)findViewById(com.velvatro.com.classnote.R.id.edit_content);
        next = (TextView) findViewById(R.id.next);
        imgBack = (ImageView) findViewById(R.id.img_search_back);


        InputFilter filter_two = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // 得到目前文本长度
                int count = 0;
                int i = 0;
                // Count the existing text outside the replaced range by weight: a char below 128
                // counts 1, any other char counts 2. The loop stops as soon as the count passes
                // maxLen, so i ends one past the char that went over.
                while (count <= maxLen && i < dest.length()) {
                    char c = dest.charAt(i++);
                    if (i > dstart && i <= dend)
                        continue;
                    if (c < 128)
                        count = count + 1;
                    else
                        count = count + 2;
                }
                // 如果当前长度已经超出 max
                if (count > maxLen)
                    return dest.subSequence(0, i - 1);
                // 继续增加的字符处理
                int j = 0;
                // Added chars are weighed the same way until the count passes maxLen. Example:
                // with 59 wide chars already present (count 118), pasting "abc" gives 119, 120,
                // then 121 on the c, so j drops from 3 to 2 and only "ab" is kept.
                while ((count <= maxLen) && (j < source.length())) {
                    char c = source.charAt(j++);
                    if (c < 128)
                        count = count + 1;
                    else
                        count = count + 2;
                }
                // 判断超出长度后的截取位置
                if (count > maxLen)
                    j--;
                // Returning an empty sequence rejects the whole input, as when one wide char would
                // take a count of 119 to 121.
                return source.subSequence(0, j);
            }
        };

        edit_title.setFilters(new InputFilter[]
                {filter_two });
	}

    private void initData() {
        //  点击下一步
        next.setOnClickListener(v -> {
            String title = edit_title.getText().toString();
            String content = edit_content.getText().toString();


            // Content that is only spaces becomes empty. Otherwise every space becomes &nbsp;, so
            // the spacing survives when the text is shown as HTML.
            if(content.replace(" ","").length() == 0){
                content = "";
            } else {
                content = content.replace(" ", "&nbsp;");
            }
            // The cleaned title is written back into the field, so the user sees any emoji
            // removed.
            title = CommonUtils.filterEmoji(title);
            edit_title.setText(title);

            try {
                content = CommonUtils.emojiEncode(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Line breaks are stripped before the empty check, so a title of only newlines and
            // spaces counts as empty.
            String _title = title.replace("\r", "");
            _title = _title.replace("\n", "");
            if(_title.replace(" ","").length() == 0){
                Toast.makeText(WokePublishSubmitActivity.this, "标题不可为空", Toast.LENGTH_SHORT).show();
            } else {

                Intent intent = new Intent(v.getContext(), WokePostActivity.class);

                intent.putExtra("title", _title);
                intent.putExtra("content", content);
                // Size above 1 means at least one picture besides the upload tile. The list is
                // handed over with the tile still at index 0.
                if (imageItem.size() > 1) {
                    CommonUtils.IMAGE_LIST = imageItem;
                }
                startActivity(intent);
            }
        });



        // 点击返回
        imgBack.setOnClickListener(v-> finish());


        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.woke_upload);

        this.imageItem = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("itemImage", bmp);
        this.imageItem.add(map);


        this.simpleAdapter = new SimpleAdapter(this,
                this.imageItem,
                R.layout.woke_griditem_addpic,
                new String[] { "itemImage"},
                new int[] { R.id.imageView1});

        // SimpleAdapter binds an ImageView only from a resource id or a string, so this binder
        // sets the Bitmap values itself.
        this.simpleAdapter.setViewBinder((view, data, textRepresentation) -> {
            if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                ImageView i = (ImageView) view;
                i.setImageBitmap((Bitmap) data);
                return true;
            }
            return false;
        });
        this.gridView.setAdapter(this.simpleAdapter);
    }

	@Override
	public void camera()
	{
        // The photo is taken only when checkPermissionsNeeded returns true for this request code.
        if (checkPermissionsNeeded(TAKE_PICTURE_ACTIVITY_RESULT_CODE)) {
            this.takePhoto(PHOTOHRAPH);
        }
	}

	@Override
	public void gallery()
	{
        // When checkPermissionsNeeded returns false, the picker is opened later from
        // onRequestPermissionsResult().
        if (checkPermissionsNeeded(SELECT_PICTURE_FOR_NEWS)) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), IMAGE_OPEN);
        }
	}

	@Override
	public void cancel()
	{
        this.dialog.cancel();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case SELECT_PICTURE_FOR_NEWS:
                // SELECT_PICTURE_FOR_NEWS is the request made in gallery(). Both grant results must
                // be granted; an empty result, from a cancelled request, counts as denied.
                if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            IMAGE_OPEN);
                } else {
                    // Both checks are false after the user denied with "don't ask again", so the
                    // app can no longer ask and the dialog sends the user to settings.
                    boolean _result = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
                    if (!_result) {
                        AlertDialog.Builder a = new AlertDialog.Builder(this);
                        a.setMessage("您已禁用蜗壳访问系统存储，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        a.setTitle("提示");
                        a.setPositiveButton("知道了", (dialog, which) -> {

                        });
                        AlertDialog d = a.create();
                        d.show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Bitmap bmp;
        // NONE is 0, the same value as RESULT_CANCELED, so a cancelled camera, picker or crop ends
        // here.
        if (resultCode == NONE)
            return;

        if (requestCode == PHOTOHRAPH) {
            // The crop starts before the null check on data, so a camera result with no Intent
            // still goes on to cropping.
            this.startPhotoZoom(outputFileUri);
        }

        if (data == null)
            return;

        // Crop finished: the cropped file at uritempFile is decoded at reduced size and added as a
        // new grid row.
        if (requestCode == PHOTORESOULT && uritempFile != null) {
            bmp = getMiniImage();
            if (bmp == null)
                return;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", bmp);
            this.imageItem.add(map);

            // A new adapter is built over the same list, and it needs the Bitmap binder again.
            this.simpleAdapter = new SimpleAdapter(this, this.imageItem,
                    R.layout.woke_griditem_addpic, new String[] { "itemImage"}, new int[] {
                    R.id.imageView1});

            this.simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data,
                                            String textRepresentation) {
                    if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                        ImageView i = (ImageView) view;
                        i.setImageBitmap((Bitmap) data);
                        return true;
                    }
                    return false;
                }
            });
            this.gridView.setAdapter(this.simpleAdapter);
            this.simpleAdapter.notifyDataSetChanged();
            // Closes the source dialog once the picture is in the grid.
            this.dialog.dismiss();
        }

        // A gallery pick is sent to the crop screen, whose result comes back here as PHOTORESOULT.
        if ((resultCode == RESULT_OK) && (requestCode == IMAGE_OPEN)) {
            startPhotoZoom(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // When pathImage holds a path, that file is added as a grid row the same way as a cropped
        // picture. It is then cleared so it is added only once.
        if (!TextUtils.isEmpty(pathImage)) {
            Bitmap addbmp = BitmapFactory.decodeFile(pathImage);
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", addbmp);
            WokePublishSubmitActivity.this.imageItem.add(map);
            WokePublishSubmitActivity.this.simpleAdapter = new SimpleAdapter(WokePublishSubmitActivity.this, WokePublishSubmitActivity.this.imageItem,
                    R.layout.woke_griditem_addpic, new String[] { "itemImage"}, new int[] {
                    R.id.imageView1});

            WokePublishSubmitActivity.this.simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data,
                                            String textRepresentation) {
                    if ((view instanceof ImageView) && (data instanceof Bitmap)) {
                        ImageView i = (ImageView) view;
                        i.setImageBitmap((Bitmap) data);
                        return true;
                    }
                    return false;
                }
            });
            WokePublishSubmitActivity.this.gridView.setAdapter(WokePublishSubmitActivity.this.simpleAdapter);
            WokePublishSubmitActivity.this.simpleAdapter.notifyDataSetChanged();
            pathImage = null;
            WokePublishSubmitActivity.this.dialog.dismiss();
        }
    }
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
        // Ten rows means the upload tile plus nine pictures. Tapping the tile then shows the limit
        // message, while tapping any picture still offers to remove it.
        if (this.imageItem.size() == 10) {
            if (position != 0) {
                dialog(position);
            } else {
                Toast.makeText(WokePublishSubmitActivity.this, "图片已达单次上传上限", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Below the limit, the tile at position 0 opens the source dialog and any other
            // position asks to remove that picture.
            if (position == 0) {
                this.dialog.show();
            } else {
                dialog(position);
            }
        }
	}
    protected void dialog(int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认移除已添加图片吗？");
        builder.setTitle("提示");
        // Copied to a final local so the listener below can use it.
        final int P = position;
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // position is never 0 here, because onItemClick() sends only picture positions, so
                // the upload tile stays at index 0.
                WokePublishSubmitActivity.this.imageItem.remove(P);
                WokePublishSubmitActivity.this.simpleAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    public void startPhotoZoom(Uri uri) {
        // Sends the image to the system crop action, with read and write access to the URI granted
        // to the cropping app.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 0.1);
        intent.putExtra("aspectY", 0.1);
        intent.putExtra("outputX", 0.1);
        intent.putExtra("outputY", 0.1);
        // Every crop writes to the same small.jpg in the external storage root, so each new crop
        // overwrites the last one before it is decoded.
        uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra("output", uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The result comes back to onActivityResult() as PHOTORESOULT.
        startActivityForResult(intent, PHOTORESOULT);
    }


    private Bitmap getMiniImage(){
        Bitmap imageBitmap = null;

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // First pass reads only the width and height, so no pixel data is loaded.
        newOpts.inJustDecodeBounds = true;
        // 只读取图片尺寸
        try {
            BitmapFactory.decodeStream(getContentResolver().openInputStream(uritempFile), null, newOpts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        int be = 1;//be=1表示不缩放
        // Pictures over four million pixels get a sample size of pixels divided by four million,
        // rounded. Example: 4000 x 3000 is 12,000,000 pixels, so be = 3. The decoder may round
        // this down to a power of two.
        if (w * h > 4000000) {
            be = Math.round((float) (w * h) / 4000000);
        }
        newOpts.inSampleSize = be;//设置缩放比例
        try {
            // Second pass decodes the pixels with that sample size. It returns null if the file
            // can't be opened, and the caller then adds nothing.
            imageBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uritempFile), null, newOpts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return imageBitmap;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle, so it never points to a destroyed activity.
        WokePublishSubmitActivity.instance = null;
    }
}
