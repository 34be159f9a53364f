/*
 * Shows one image full screen with pinch zoom, loaded from a web URL or a local file path passed
 * in the launching Intent along with a title and a flag for the delete button. onCreate reads the
 * extras and fills the title bar. It then starts an AsyncTask that decodes the image off the main
 * thread and hides the loading view when done. Images are downsampled so neither side is far above
 * 1536 pixels. The back button and back key finish with result 0, and the delete button finishes
 * with RESULT_DELETE, which the calling plugin turns into a status for JavaScript.
 */
package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片预览类
 */
public class PhotoViewActivity extends Activity {

    /**
     * Returned when the delete button is tapped; PhotoViewPlugin reports it as status "1", while
     * result 0 from going back becomes "0".
     */
    public static final int RESULT_DELETE = 1;

    ImageView mImageView;
    PhotoViewAttacher mAttacher;
    View mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

        // Resources are looked up by name at runtime through getId, so the host app's package must
        // contain a layout and ids with exactly these names.
        setContentView(getId(this, "layout", "activity_photo_view"));

        mImageView = (ImageView) findViewById(getId(this, "id", "iv_photo"));
        // The attacher adds zoom and pan to the ImageView; once the bitmap arrives, update() must
        // be called so it recomputes its matrix for the new drawable.
        mAttacher = new PhotoViewAttacher(mImageView);

        Intent i = getIntent();
        String path = i.getStringExtra("path");
        String title = i.getStringExtra("title");
        if (null == title || title.length() == 0) {
            title = "预览";
        }
        // A null path becomes "" so the startsWith checks in the background task cannot throw; an
        // empty path is sent to getLocalBitmap, decodes to null and shows the failure hint.
        if (null == path) {
            path = "";
        }
        boolean showDelete = i.getBooleanExtra("showDelete", false);

        // Only visibility depends on the flag; the click listener below is attached either way.
        if (showDelete) {
            findViewById(getId(this, "id", "photo_delete")).setVisibility(View.VISIBLE);
        }

        // The task starts before mLoading is assigned, which still works because onPostExecute
        // runs on the main thread, and that thread is busy in this onCreate until the field is
        // set.
        loadImage(path);

        ((TextView) findViewById(getId(this, "id", "photo_title"))).setText(title);

        mLoading = findViewById(getId(this, "id", "photo_loading"));

        findViewById(getId(this, "id", "photo_back")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0 is the value of Activity.RESULT_CANCELED, the same code the caller gets if the
                // activity closes without setting a result.
                setResult(0);
                finish();
            }
        });

        findViewById(getId(this, "id", "photo_delete")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_DELETE);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean b = true;
        // Back is consumed here and returns true so the default back handling does not run too;
        // other keys fall through to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                setResult(0);
                finish();
            }
            break;

            default:
                b = super.onKeyDown(keyCode, event);
                break;
        }
        return b;
    }

    private void loadImage(String path) {
        // 图片加载
        new AsyncTask<String, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                if (params[0].startsWith("http:") || params[0].startsWith("https:")) {
                    return getHttpBitmap(params[0]);
                } else {
                    return getLocalBitmap(params[0]);
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                mLoading.setVisibility(View.INVISIBLE);
                // Null from either loader means failure; setImageBitmap(null) then leaves the view
                // empty under the hint.
                if (null == result) {
                    // 加载失败
                    TextView tv = (TextView) findViewById(getId(PhotoViewActivity.this, "id", "photo_hint"));
                    tv.setText("加载失败");
                    tv.setVisibility(View.VISIBLE);
                }
                mImageView.setImageBitmap(result);
                mAttacher.update();
            }

        }.execute(path);
    }

    /**
     * 将自己的本地图片转化为Bitmap
     */
    public static Bitmap getLocalBitmap(String pathString) {
        // 兼容file:///
        if (pathString.indexOf("://") > 0) {
            // 是这种形式路径：file:///mnt/sdcard/xxx/xxx/demo.jpg
            pathString = pathString.substring(pathString.indexOf("://") + 3);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first decode with inJustDecodeBounds fills only outWidth and outHeight without
        // allocating pixels; the flag must be cleared before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathString, opts);
        opts.inJustDecodeBounds = false;
        int IMAGE_MAX_WIDTH = 1536;
        int IMAGE_MAX_HEIGHT = 1536;
        int ratioWidth = opts.outWidth / IMAGE_MAX_WIDTH;
        int ratioHeight = opts.outHeight / IMAGE_MAX_HEIGHT;
        // Takes the smaller of the two integer ratios. Example: 4000x3000 gives 2 and 1, so
        // inSampleSize is 1 and the image loads at full size; 3200x3100 gives 2 and 2, halving
        // each side. Any side under 1536 yields 0, which BitmapFactory treats as 1.
        opts.inSampleSize = (ratioWidth > ratioHeight) ? ratioHeight : ratioWidth;
        return BitmapFactory.decodeFile(pathString, opts);
    }

    /**
     * 因为一般项目中用到的图片我们是存储到服务器上的，所以我们更需要的是加载网络图片
     */
    public static Bitmap getHttpBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL myFileUrl = new URL(url);
            conn = (HttpURLConnection) myFileUrl.openConnection();
            // 6000 ms bounds only the connect phase; reading the body has no timeout set here.
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The body is buffered into a byte array because it is decoded twice, once for bounds
            // and once for pixels, and a stream can be read only once.
            byte[] data = readStream(is);
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            opts.inJustDecodeBounds = false;
            int IMAGE_MAX_WIDTH = 1536;
            int IMAGE_MAX_HEIGHT = 1536;
            int ratioWidth = opts.outWidth / IMAGE_MAX_WIDTH;
            int ratioHeight = opts.outHeight / IMAGE_MAX_HEIGHT;
            opts.inSampleSize = (ratioWidth > ratioHeight) ? ratioHeight : ratioWidth;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            is.close();
        } catch (Exception e) {
            // Any failure, such as a network error or a body that is not an image, leaves bitmap
            // null and the caller shows the failure text.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Reads to end of stream in 1024-byte chunks, closes the input stream itself and returns all
     * the bytes.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * 此方法用来获取我们当前应用下的id，layout，drawable中定义的资源
     *
     * @param context
     * @param packagePartName id，layout，drawable中的一个
     * @param id              上面的标识下定义的资源名
     * @return
     */
    public static int getId(Context context, String packagePartName, String id) {
        // getIdentifier returns 0 when no resource of that name and type exists in the app's
        // package.
        return context.getResources().getIdentifier(id, packagePartName, context.getPackageName());
    }
}
