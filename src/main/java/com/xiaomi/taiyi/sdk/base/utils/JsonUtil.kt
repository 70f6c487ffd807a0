/*
 * Converts between JSON text and objects with Gson, reading from strings, files, streams and app
 * assets and writing to strings or files. Read methods log through SdkLog and return null on
 * failure; toFile returns false, and the string writers return an empty string. fromFile parses
 * through fromJson(String, Type), fromAssets through fromStream, and toFile serializes with
 * toPrettyJson.
 */
package com.xiaomi.taiyi.sdk.base.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import kotlin.io.use
import kotlin.text.Charsets

object JsonUtil {

    /**
     * Compact instance used by both fromJson overloads and by fromStream.
     */
    private val gson = Gson()
    /**
     * Indented instance, used only by toPrettyJson and so by toFile.
     */
    private val printGson = GsonBuilder()
        .setPrettyPrinting()
        .create()
        
    @JvmStatic
    fun <T> fromFile(filePath: String, type: Type): T? {
        return try {
            val file = File(filePath)
            // A missing file is logged and yields null without any read attempt.
            if (!file.exists()) {
                SdkLog.e("JsonUtil", "fromFile $filePath file not exist!")
                return null
            }
            // readText loads the whole file as UTF-8. Parse errors are caught inside fromJson, so
            // the catches below mostly see read failures.
            val json = file.readText()
            fromJson(json, type)
        } catch (e: IOException) {
            // eMask hides path fragments in this message, while fromJson logs the full JSON text
            // unmasked.
            SdkLog.eMask("JsonUtil", "fromFile $filePath IOException! ${e.message}")
            null
        } catch (e: Exception) {
            SdkLog.eMask("JsonUtil", "fromFile $filePath Exception! ${e.message}")
            null
        }
    }

    @JvmStatic
    fun <T> fromJson(json: String, clazz: Class<T>): T? {
        return try {
            // Gson returns null for empty input without throwing, so a null result does not always
            // come with a log line.
            gson.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonSyntaxException! ${e.message}")
            null
        } catch (e: JsonIOException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonIOException! ${e.message}")
            null
        } catch (e: Exception) {
            SdkLog.e("JsonUtil", "fromJson $json Exception! ${e.message}")
            null
        }
    }

    /**
     * This overload is for generic targets such as a TypeToken type, which a Class cannot express.
     */
    @JvmStatic
    fun <T> fromJson(json: String, type: Type): T? {
        return try {
            gson.fromJson(json, type)
        } catch (e: JsonSyntaxException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonSyntaxException! ${e.message}")
            null
        } catch (e: JsonIOException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonIOException! ${e.message}")
            null
        } catch (e: Exception) {
            SdkLog.e("JsonUtil", "fromJson $json Exception! ${e.message}")
            null
        }
    }

    @JvmStatic
    fun <T> fromStream(input: InputStream, type: Type): T? {
        return try {
            // The nested use blocks close the reader chain, and with it the caller's stream,
            // whether parsing succeeds or fails.
            InputStreamReader(input, Charsets.UTF_8).use { reader ->
                gson.newJsonReader(reader).use { jsonReader ->
                    gson.fromJson<T>(jsonReader, type)
                }
            }
        } catch (e: JsonParseException) {
            SdkLog.e("JsonUtil", "fromStream JsonParseException! ${e.message}")
            null
        } catch (e: Exception) {
            SdkLog.e("JsonUtil", "fromStream Exception! ${e.message}")
            null
        }
    }

    @Throws(IOException::class)
    fun <T> fromAssets(context: Context, name: String, type: Type): T? {
        // An asset that cannot be opened throws IOException to the caller, but parse errors still
        // come back as null from fromStream.
        return context.assets.open(name).use { inputStream ->
            fromStream(inputStream, type)
        }
    }

    fun toFile(obj: Any?, filePath: String): Boolean {
        return try {
            // A null object is rejected before the file system is touched.
            if (obj == null) return false

            val json = toPrettyJson(obj)
            // toPrettyJson signals a serialization failure with an empty string, which counts as
            // failure here.
            if (json.isEmpty()) {
                SdkLog.e("JsonUtil", "toFile $obj json is empty!")
                return false
            }

            // An existing file is deleted and a missing one is created, so the stream below writes
            // a file that holds only the new JSON.
            File(filePath).let { file ->
                if (!file.exists()) {
                    file.createNewFile()
                } else {
                    file.delete()
                }
                file
            }.also { file ->
                FileOutputStream(file).use { fos ->
                    OutputStreamWriter(fos, "UTF-8").use { writer ->
                        writer.write(json)
                        writer.flush()
                    }
                }
            }
            // Reached only after the writer has flushed and closed without throwing.
            true
        } catch (e: SecurityException) {
            SdkLog.eMask("JsonUtil", "toFile $obj -> $filePath SecurityException! ${e.message}")
            false
        } catch (e: IOException) {
            SdkLog.eMask("JsonUtil", "toFile $obj -> $filePath IOException! ${e.message}")
            false
        } catch (e: Exception) {
            SdkLog.eMask("JsonUtil", "toFile $obj -> $filePath Exception! ${e.message}")
            false
        }
    }

    @JvmStatic
    fun toJson(obj: Any?): String {
        if (obj == null) return ""
        // Only JsonIOException is caught here, so other runtime exceptions from Gson reach the
        // caller.
        return try {
            gson.toJson(obj)
        } catch (e: JsonIOException) {
            SdkLog.e("JsonUtil", "toJson $obj JsonIOException! ${e.message}")
            ""
        }
    }

    @JvmStatic
    fun toPrettyJson(obj: Any?): String {
        if (obj == null) return ""
        // Same catch rule as toJson, using the indented instance.
        return try {
            printGson.toJson(obj)
        } catch (e: JsonIOException) {
            SdkLog.e("JsonUtil", "toPrettyJson $obj JsonIOException! ${e.message}")
            ""
        }
    }
}
