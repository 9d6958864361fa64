/*
 * Renders a string as a QR code Bitmap, optionally with a logo over its centre. createQRCode
 * returns null for null or empty content. Otherwise it asks ZXing for a module matrix at the exact
 * target size and copies it into an opaque black-and-white ARGB pixel array. When a logo is given,
 * it passes the result to addLogo, which composes a new bitmap with the logo scaled to one fifth
 * of the code's width.
 */
package com.elralio.smarthome.support.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class EncodingUtils {

    /**
     * 生成二维码Bitmap
     *
     * @param content    内容
     * @param widthPix   图片宽度
     * @param heightPix  图片高度
     * @param logoBitmap logo小图
     * @return 二维码Bitmap，内容为空或生成失败时返回null
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logoBitmap) {
        try {
            if (content == null || "".equals(content)) {
                return null;
            }

            // 配置参数
            Map map = new HashMap();
            // UTF-8 lets non-ASCII content such as Chinese text be encoded. Level H is ZXing's
            // highest error correction, so the symbol can still be decoded with more of its
            // modules hidden, as under the centred logo.
            map.put(EncodeHintType.CHARACTER_SET, "utf-8");
            map.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                    widthPix, heightPix, map);

            // 二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[widthPix * heightPix];

            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (matrix.get(x, y)) {
                        // Row-major index: with widthPix 300, module (5, 2) lands at 2 * 300 + 5 =
                        // 605. Set modules become opaque black and the rest opaque white.
                        pixels[y * widthPix + x] = 0xff000000;
                    } else {
                        pixels[y * widthPix + x] = 0xffffffff;
                    }

                }
            }

            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix,
                    Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);

            // 设置logo
            return logoBitmap != null ? addLogo(bitmap, logoBitmap) : bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when ZXing throws WriterException, so callers get the same null as for
        // empty content.
        return null;
    }

    /**
     * 在二维码中间添加Logo图案
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        if (src == null) {
            return null;
        }

        if (logo == null) {
            return src;
        }

        // 获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        // logo大小为原图大小的1/5
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            // 画底图,二维码
            canvas.drawBitmap(src, 0, 0, null);
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            //画logo
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);

            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }

}
