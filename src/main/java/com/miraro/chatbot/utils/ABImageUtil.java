/*
 * Resizes downloaded bitmaps to fit a window width and rounds their corners as an image-loader
 * processing step, caching the unscaled source when it came from a web address. The fields set in
 * the constructor drive process, which calls roundBitmapByShader for the drawing. The static
 * helpers prepare a local picture for upload: uploadPicture decodes it with a sample size from
 * caculateInSampleSize, rewrites it as a heavily compressed file and hands that file to the upload
 * task. Further static checks classify URLs, media extensions, digit strings and file-scheme
 * paths.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class ABImageUtil implements BitmapProcessor {

    /**
     * Directory passed to the cache save; caching is skipped when it is null.
     */
    private String cacheDir;

    /**
     * Target width in pixels; bitmaps wider than this are shrunk to it, and narrower ones keep
     * their size.
     */
    private float winWidth;
    /**
     * Stays null unless the constructor received an http or https address, which also disables
     * caching in process.
     */
    private String path = null;

    public ABImageUtil(String path, float winWidth, String cacheDir) {
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            this.path = path;
        }
        this.cacheDir = cacheDir;
        this.winWidth = winWidth;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {

        float dp12_ratio = (float) 1.0;

        // Performing an shrinking image, it is necessary to calculate the scale

        if (this.winWidth < bitmap.getWidth()) {

            // Example: winWidth 360 and a 1080x720 bitmap give a ratio of one third, so the
            // rounded output is 360x240.
            dp12_ratio = this.winWidth / bitmap.getWidth();
        }

        Bitmap roundedBitmapByShader = roundBitmapByShader(bitmap, (int) (bitmap.getWidth() * dp12_ratio), (int) (bitmap.getHeight() * dp12_ratio), 12);

        // The cache receives the original bitmap, not the scaled and rounded copy that is
        // returned.
        if (path != null && cacheDir != null) {

            ABMediaUtil.saveBitmapToCache(bitmap, path, cacheDir);
        }

        return roundedBitmapByShader;
    }




    /**
     * Rounded corner picture
     * */
    public static Bitmap roundBitmapByShader(Bitmap bitmap, int outWidth,int outHeight, int radius) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap can't be null");
        }
        // Each axis is scaled independently, so unequal ratios would stretch the image; process
        // passes sizes built from one ratio, so both scales stay equal.
        float widthScale = outWidth * 1f / bitmap.getWidth();
        float heightScale = outHeight * 1f / bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(widthScale, heightScale);
        // After the local matrix the shader covers exactly the output rectangle, so CLAMP only
        // affects pixels at the very edge.
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(matrix);

        // ARGB_8888 keeps an alpha channel, so the corners outside the rounded rectangle stay
        // transparent; a zero output width or height makes createBitmap throw.
        Bitmap targetBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
        targetCanvas.drawRoundRect(new RectF(0, 0, outWidth, outHeight), radius, radius, paint);

        return targetBitmap;
    }

    /**
     * Detects whether any field in the object is null or empty
     * */
    private static boolean checkObjFieldIsNull(Object obj) {
        try {
            // Reads every declared field of the object's runtime class through reflection; a value
            // counts as empty when it is null or equals the empty string, and any reflection
            // failure is printed and treated as no empty field.
            for (Field f : obj.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                if (f.get(obj) == null || f.get(obj).equals("")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Upload pictures
     *
     * @params Activity act
     * @params boolean hasPermissions
     * @params String imageAbsolutePath
     * */
    static void uploadPicture(Activity act, boolean hasPermissions, String imageAbsolutePath) {
        boolean isNoHaveBitmap = false;
        File imageFile = null;
        // Without permission or an activity, the original file is used as is and only its size is
        // checked below.
        if (hasPermissions && act != null) {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions into opts, so the sample size can be
            // computed before any pixels are decoded.
            opts.inJustDecodeBounds = true;
            Bitmap originImg = BitmapFactory.decodeFile(imageAbsolutePath, opts);

            opts.inSampleSize = caculateInSampleSize(opts);
            // ARGB_4444 uses half the memory per pixel of ARGB_8888 for the second, real decode.
            opts.inPreferredConfig = Bitmap.Config.ARGB_4444;
            opts.inJustDecodeBounds = false;
            try {
                originImg = BitmapFactory.decodeFile(imageAbsolutePath, opts);
                // A null result means the file could not be decoded as an image; the user sees a
                // toast and nothing is uploaded.
                if (originImg == null) {
                    ABMobileUtil.showToastNoPngUpload(act);
                    return;
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                ABMobileUtil.showToastNoPngUpload(act);
                return;
            }
            if (checkObjFieldIsNull(originImg)) {
                isNoHaveBitmap = true;
            }
            // The name joins the current user's id and the current time in milliseconds, so
            // repeated uploads by one user get distinct names.
            String picName = ElvaServiceController.getInstance().getUserInfo().getUserId() + "_" + System.currentTimeMillis();
            String path = act.getExternalFilesDir(null) + "/ElvaUploadImg/";
            File imagePath = new File(path);
            imagePath.mkdirs();
            if (imagePath.exists()) {
                imageFile = new File(path, picName + ".png");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();//Stream

                if (originImg != null) {

                    // Quality 10 on the 0 to 100 scale gives up most detail for a small upload.
                    originImg.compress(Bitmap.CompressFormat.JPEG, 10, baos);
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(imageFile);
                    fos.write(baos.toByteArray());
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    ABMobileUtil.showToastNoPngUpload(act);
                    return;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // If the upload folder cannot be created, the untouched source file is uploaded
                // instead.
                imageFile = new File(imageAbsolutePath);
            }
        } else {
            imageFile = new File(imageAbsolutePath);

        }
        // Files over 4000 KB (decimal) re-run the whole upload once with hasPermissions forced to true.
        if( (imageFile.length() / 1000 > 4000) && !isNoHaveBitmap && !hasPermissions){
            uploadPicture(act, true, imageAbsolutePath);
        }else{
            if(act != null){
                String timeStamp = String.valueOf(System.currentTimeMillis());
                // Type "1" and the "Upload-Image" label are passed along with a fresh millisecond
                // timestamp.
                ABMediaUtil.startUploadTask(act, imageFile, "1", timeStamp, "Upload-Image");
            }

        }
    }

    /**
     * Zoom ratio
     *
     * @params BitmapFactory.Options
     * */
    private static int caculateInSampleSize(BitmapFactory.Options options) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // Images up to 2000 pixels on both sides decode at full size. Example: 5000x3000 gives
        // rounded ratios 3 and 2, so the sample size is 3.
        if (width > 2000 || height > 2000) {

            int widthRadio = Math.round(width * 1.0f / 2000);
            int heightRadio = Math.round(height * 1.0f / 2000);
            inSampleSize = Math.max(widthRadio, heightRadio);
        }

        return inSampleSize;
    }

    /**
     * Check is a URL
     *
     * @return boolean
     * */
    public static boolean isUrl(String msg) {
        // Only the start of the string is tested; a null msg throws NullPointerException.
        if (msg.startsWith("http") || msg.startsWith("https")) {
            return true;
        }
        return false;
    }

    /**
     * Check is the image type
     *
     * @return boolean
     * */
    public static boolean isImage(String str) {

        for (String extension : Constants.IMAGE_EXTENSION) {

            // Matching is case-sensitive and requires the dot before the extension.
            if (str.endsWith("." + extension))
                return true;
        }
        return false;
    }

    /**
     * Check is a video type
     *
     * @return boolean
     * */
    public static boolean isVideo(String str) {

        for (String extension : Constants.VIDEO_EXTENSION) {

            // Same suffix rule as isImage, applied to the video extension list.
            if (str.endsWith("." + extension))
                return true;
        }
        return false;
    }

    /**
     * Check if it is a numeric
     *
     * @return boolean
     * */
    public static boolean isNum(String str) {
        // Accepts one or more digits and nothing else; an empty string, a sign or a decimal point
        // returns false.
        Pattern pattern = Pattern.compile("^[\\d]+$");
        return pattern.matcher(str).matches();

    }

    /**
     *When accessing local files, there may be access to the path starting with "file://", i.e., "file:///storage/emulated/0/Pictures/example.jpg",
     * must convert to "/storage/emulated/0/Pictures/example.jpg"
     *
     * @return String
     * */
    public static String getRealLocalFilePath(String localFilePath) {
        String realLocalFilePath = localFilePath;
        if(realLocalFilePath.startsWith("file://")) {

            // replace removes every occurrence of the scheme text, not only the leading one.
            realLocalFilePath = realLocalFilePath.replace("file://", "");
        }

        return realLocalFilePath;

    }
}
