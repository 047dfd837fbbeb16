/*
 * Asks a server for a comma-separated list of image URLs of the given kind, downloads each one
 * whose file name is not yet in a local folder, saves it there as JPEG and returns the decoded
 * bitmaps. download reads the whole list response. getHasNotDownloadList turns it into bare names
 * that are missing from the folder. isInsideFolder drops names that would resolve somewhere else,
 * and Util.getBitMap fetches each remaining name from the fixed picture host.
 */
package com.jaldalio.download;

import android.graphics.Bitmap;
import android.util.Log;

import com.jaldalio.jigsaw.model.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载工具类
 */
public class ImageDownloader {
    public static final int ANIMAL = 3;

    public static final int CARTON = 1;

    public static final int XS = 2;

    public static final String DOWN_URL = "http://picture-server.example";

    private String mUrl = "";

    public ImageDownloader(String url) {
        mUrl = url;
    }

    public List<Map<String, Bitmap>> download(int kind, String comparePath)
            throws MalformedURLException, IOException {
        // 在一次操作中需要对一个解析多个出来的URL下载图片
        Log.i("ImageDownloader",
                "=======>>>>>>>>>>>>>download start<<<<<<=============");
        List<Map<String, Bitmap>> results;
        String tempUrl = mUrl + "?kind=" + kind;
        URL url = new URL(tempUrl);
        URLConnection conn = url.openConnection();
        // Only the connect step is bounded, at 4000 ms; no read timeout is set here for the body.
        conn.setConnectTimeout(4000);
        conn.connect();
        results = new ArrayList<Map<String, Bitmap>>();
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();
        in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        while (true) {
            String inputLine = in.readLine();
            if (inputLine == null) {
                break;
            }
            // Lines are joined without a separator, so a line break in the response never splits
            // an entry; only commas do.
            sb.append(inputLine);
        }
        in.close();
        // An empty response splits into one empty name, which isInsideFolder later rejects because
        // the folder is not its own parent.
        String[] imgUrls = sb.toString().split(",");
        List<String> unDownloadList = getHasNotDownloadList(imgUrls,
                comparePath);
        for (String fileName : unDownloadList) {
            // A name such as ../x.jpg resolves outside comparePath and is skipped.
            if (!isInsideFolder(comparePath, fileName)) {
                continue;
            }
            Map<String, Bitmap> map = new HashMap<String, Bitmap>();
            Bitmap bmp = Util.getBitMap(DOWN_URL + "/" + fileName);
            // getBitMap returns null on any failure, so a failed download is simply left out of
            // the results.
            if (bmp != null) {
                // Each map holds a single entry, keyed by the local path the bitmap is written to.
                map.put(comparePath + "/" + fileName, bmp);
                results.add(map);
                OutputStream outStream = new FileOutputStream(new File(
                        comparePath + "/" + fileName));
                // The file is always written as JPEG at quality 100, whatever extension the name
                // has.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
            }
        }
        return results;
    }

    /**
     * Returns true only when the resolved file's direct parent is the folder, so a name with a
     * subfolder, like a/b.jpg, fails as well.
     */
    private static boolean isInsideFolder(String folder, String fileName)
            throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(folder + "/" + fileName).getCanonicalFile();
        return base.equals(target.getParentFile());
    }

    private List<String> getHasNotDownloadList(String[] array, String comparePath) {
        Log.i("ImageDownloader",
                "=======>>>>>>>>>>>>> get name start<<<<<<=============");
        List<String> list = new ArrayList<String>();
        String tempStr = "";
        for (int i = 0; i < array.length; i++) {
            tempStr = array[i].substring(array[i].lastIndexOf("/") + 1,
                    array[i].length());
            list.add(tempStr);
        }
        File file = new File(comparePath);
        // comparePath must be an existing directory; otherwise listFiles returns null and the loop
        // throws.
        File[] files = file.listFiles();
        String fileName = "";
        for (File theFile : files) {
            fileName = theFile.getName();
            // Only local names containing a dot are compared, so a name without an extension never
            // counts as already downloaded.
            if (fileName.indexOf(".") != -1) {
                if (list.contains(fileName)) {
                    Log.i("ImageDownloader", "Alread has name" + fileName);
                    // remove drops only the first match, so a name the server lists twice keeps
                    // one copy and is downloaded twice.
                    list.remove(fileName);
                }
            }
        }
        return list;
    }
}
