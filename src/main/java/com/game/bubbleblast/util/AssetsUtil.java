/*
 * Reads a file from the app's assets folder into a byte array, returning null if opening or
 * reading it throws an IOException.
 */
package com.game.bubbleblast.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Assets文件夹中的文件读取方法类
 */
public class AssetsUtil {

    /**
     * 读取给定文件到字节数组中
     *
     * @param fileName  相对Assets文件夹
     */
    public static byte[] readAssetsFileAsBytes(Context context, String fileName) {
        byte[] bytes = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer size comes from available(), so an empty asset gives a zero-length array.
            int size = is.available();
            bytes = new byte[size];

            is.read(bytes);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

}
