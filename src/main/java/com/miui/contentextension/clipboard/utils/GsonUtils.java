/*
 * Wraps one shared Gson instance for converting between JSON and objects. Any exception is logged
 * and turned into a null result instead of being thrown.
 */
package com.miui.contentextension.clipboard.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GsonUtils {
    private static final Gson sGson = new Gson();


    /**
     * Returns null when parsing fails, and also when Gson itself yields null, for example for null
     * input.
     */
    public static <T>T parseJsonToBean(String json, Class<T> classOfT) {
        T tBean = null;
        try{
            tBean = sGson.fromJson(json, classOfT);
        }catch(Exception e){
            e.printStackTrace();
            Log.e("GsonUtils", "parseJsonToBean: ", e);
        }
        return tBean;
    }

    public static String gsonString(Object object) {
        String gsonString = null;
        try{
            gsonString = sGson.toJson(object);
        }catch(Exception e){
            Log.e("GsonUtils", "gsonString: ", e);
        }
        return gsonString;
    }

    /**
     * Null or blank JSON returns null. The parameterized type makes Gson build elements of cls
     * rather than generic maps.
     */
    public static <T>List<T> parseJsonToList(String json, Class<T> cls) {
        if(json == null || json.trim().isEmpty()){
            return null;
        }
        try{
            Type clsType = TypeToken.getParameterized(List.class, cls).getType();
            return sGson.fromJson(json,clsType);
        } catch(Exception e){
            Log.e("GsonUtils", "parseJsonToList: " + e);
            return null;
        }
    }
}
