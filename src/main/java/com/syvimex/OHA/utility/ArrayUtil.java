/*
 * Reports whether a string array holds any repeated value by comparing the array's length with the
 * number of distinct entries. When a repeat is found and verbose logging is on, it also logs an
 * error and posts a long toast through a Handler, which reads the context from a static field.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syvimex.OHA.OhaTaskBase;
import com.syvimex.home.AppConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 数组相关函数
 *
 */
public class ArrayUtil {

    static String getTag() {
        return ArrayUtil.logTag;
    }

    /**
     * 检查数组是否有重复数据
     * 出错时才打印。
     * @param list
     * @return true iff duplicates present
     */
    public static boolean hasDuplicates(Context ctx, String[] list){
        // Stored statically so the posted task can reach it; each call overwrites the context from
        // the previous call.
        toastContext = ctx;
        boolean res = false;
        List<String> values = Arrays.asList(list);
        Set<String> set = new HashSet<String>(values);
        // A set keeps one copy of each distinct string, so the sizes differ only when something
        // repeats: {"a","b","a"} gives 3 against 2.
        if(values.size()!=set.size()){
            res = true;
        }
        if(res && (AppConfig.verboseLogging)){
            String msg = "isArrayHaveSameData GetMapData have same data (" + values.size() + "),"  + set.size() + ")";
            Log.e(getTag(), msg);
            // new Handler() binds to the calling thread's Looper, so this branch needs a thread
            // that has one.
            Handler showToast = new Handler();
            showToast.post(new OhaTaskBase(msg){
                @Override
                public void run() {
                    Toast.makeText(toastContext, firstText, Toast.LENGTH_LONG).show();
                }
            });
        }
        return res;
    }

    static Context toastContext;
    static String logTag = "UsefulMethod_array";
}
