/*
 * Collects small stateless helpers: version lookup through the PackageManager, Chinese count
 * formatting in units of ten thousand, a character-class check, keyboard hiding, two preference
 * reads and comma splitting. The methods share nothing with each other.
 */
package com.belritro.xiaobo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.belritro.xiaobo.app.MyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一些共通方法的工具类
 */

public class CommonUtils {

    /**
     * 获取软件版本号
     *
     * @return 返回当前程序版本号
     */
    public static int getVersionCode() {
        // Stays 0 if the package lookup fails, so callers get 0 rather than an exception.
        int versionCode = 0;
        Context context = MyApplication.getAppContext();
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取软件版本名称
     *
     * @return 返回当前程序版本名称
     */
    public static String getVersionName() {
        // Returned unchanged when the package lookup throws NameNotFoundException.
        String versionName = "1.0.0";
        Context context = MyApplication.getInstance();
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 收听人数与万单位转换 取一位小数
     */
    public static String formatListenerCount(long count) {
        String lsnCount;
        if (count > 0 && count > 10000) {
            double dblCount = (double) count / 10000;
            // Truncates to one decimal rather than rounding: 123456 gives 12.3456, times 10 is
            // 123.456, floored to 123 and divided back to 12.3, so the result is "12.3万人". Values
            // up to and including 10000 take the else branch unchanged, for example "10000人", and
            // 20000 prints as "2.0万人" because a double keeps its .0.
            dblCount = Math.floor(dblCount * 10) / 10;
            lsnCount = dblCount + "万人";
        } else {
            lsnCount = count + "人";
        }
        return lsnCount;
    }

    /**
     * 播放次数与万单位转换 取一位小数
     */
    public static String formatPlayCount(long count) {
        String playCount;
        if (count > 0 && count > 10000) {
            double dblCount = (double) count / 10000;
            // Same one-decimal truncation as formatListenerCount: 98765 becomes 9.8765, then
            // 98.765 floored to 98, so the result is "9.8万次".
            dblCount = Math.floor(dblCount * 10) / 10;
            playCount = dblCount + "万次";
        } else {
            playCount = count + "次";
        }
        return playCount;
    }

    /**
     * 判断字符串是否含有中文、字母、数字、-、_ 和空白以外的字符
     */
    public static boolean containsSpecialChars(String str) {
        String regEx = "[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(str);
        // Each allowed character matches the pattern on its own, so replaceAll strips every one of
        // them whatever their order. For example, "a-1!" leaves "!" and gives true, while an empty
        // string leaves nothing and gives false.
        String s = matcher.replaceAll("");
        return s.length() != 0;
    }

    /**
     * 隐藏软件盘
     */
    public static void hideKeyboard(Context context, IBinder windowToken){
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * 获取设备版本号
     */
    public static int getDeviceVersion(){
        return (int) PreferenceStore.getPreference("device_version", 0);
    }

    /**
     * 获取设备类型号
     */
    public static String getDeviceType(){
        return (String) PreferenceStore.getPreference("device_type", "");
    }

    /**
     * 按逗号切割字符串为字符串数组
     */
    public static String[] splitCsv(String str) {
        String[] strs = new String[]{};
        // An empty string yields an empty array instead of split's one-element [""]. String.split
        // also drops trailing empty pieces, so "a,b," gives two elements.
        if(str.length() > 0) {
            strs = str.split(",");
        }
        return  strs;
    }
}
