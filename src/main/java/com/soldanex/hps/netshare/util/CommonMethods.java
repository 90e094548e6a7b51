/*
 * Static helpers shared by the app: logging and toasts, finding the device's network address,
 * drawing QR codes with ZXing, formatting byte counts, hashing strings with MD5, looking up MIME
 * types and creating the app's folder on external storage. None of them keeps state between calls.
 * Where they catch failures, they return an empty string or log a stack trace instead of throwing.
 */
package com.soldanex.hps.netshare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

public class CommonMethods {
    public static void logd(String tag, String info){Log.d(tag,info);}

    /**
     * Walks every interface and address in enumeration order and returns the first non-loopback
     * match of the requested family. It returns an empty string when none matches or when
     * enumeration throws. A colon in the address text marks it as IPv6.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, fe80::1%wlan0 becomes FE80::1.
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
    public static void generateQRCodeImage(String text,int w,int h,ImageView qrImage)
    {
        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // Encoding errors are only logged, and the view keeps its previous image.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(text, BarcodeFormat.QR_CODE, w, h);
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    public static void DisplayToast(Context context,String string) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }
    public static String humanReadableByteCountBin(long bytes) {
        // Math.abs(Long.MIN_VALUE) would stay negative, so that one value is mapped to
        // Long.MAX_VALUE; the printed figure keeps the original sign.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }
        else if (absB <= 1048524L) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        else if (absB <= 1073689395L) {
            return String.format("%.1f MB", bytes / 1048576.0);
        }
        else if (absB <= 1099457940684L) {
            return String.format("%.1f GB", bytes / 1073741824.0);
        }
        else if (absB <= 1125844931261235L) {
            return String.format("%.1f TB", bytes / 1099511627776.0);
        }
        else if (absB <= 1152865209611504844L) {
            // Shifting right by 10 and then dividing by 2^40 divides by 2^50 in all; the last
            // branch shifts by 20, which gives 2^60.
            return String.format("%.1f PB", (bytes >> 10) / 1099511627776.0);
        }
        else{
            return String.format("%.1f EiB", (bytes >> 20) / 1099511627776.0);
        }
    }
    public static String md5(String s) {
        try {
            // Create MD5 Hasher
            MessageDigest digest = MessageDigest.getInstance("md5");
            // Feed the input bytes
            digest.update(s.getBytes());
            //Compute the digest bytes
            byte[] digestbytes = digest.digest();
            StringBuilder md5 = new StringBuilder();

            for (byte b : digestbytes) {
                // A Byte argument to %X is formatted unsigned, so each of the 16 digest bytes
                // gives exactly two hex digits, 32 characters in all.
                md5.append(String.format("%02X", b));
            }
            //Create a hex string an return.
            return md5.toString().toLowerCase();
        } catch (Exception e) {
            // Any failure yields an empty string instead of a hash.
            return "";
        }
    }
    public static String getMimeType(String ext) {
        // An unknown extension gives null from MimeTypeMap, which becomes an empty string so
        // callers need no null check.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime==null?"":mime;
    }
    public static String createAppDirectory(){
        // The folder is named after Constants.SSID under the external storage root; the path is
        // returned whether or not mkdirs succeeded.
        File dir = new File(Environment.getExternalStorageDirectory().getPath(), Constants.SSID);
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }
}
