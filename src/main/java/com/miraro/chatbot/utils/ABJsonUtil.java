/*
 * Turns a parameter map into a JSON string and reads JSON text from files. getJsonStringFileName
 * picks the first entry of a directory listing and reads it through getJsonString, which joins all
 * lines and returns an empty string on any read failure.
 */
package com.miraro.chatbot.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON tools
 * */
public class ABJsonUtil {
    /**
     *Get game information as a json string
     * */
    public static String getGameInfoJson(Map<String, Object> gameParam) {
        JSONObject jsonObject = new JSONObject(gameParam);
        return jsonObject.toString();
    }

    /**
     *Read the json file
     * */
    public static String getJsonString(String path){
        StringBuilder stringBuilder = new StringBuilder();
        // The reader uses the platform default charset, and try-with-resources closes both streams
        // even when reading fails.
        try (FileInputStream fileInputStream = new FileInputStream(path);
             BufferedReader bf = new BufferedReader(new InputStreamReader(fileInputStream))) {
            String line;
            while ((line=bf.readLine())!=null) {
                // Line breaks are dropped, which joins text across lines without a separator.
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return stringBuilder.toString();
    }

    /**
     *Reads the json content of the first file in the folder
     * */
    public static String getJsonStringFileName(String path){
        File file = new File(path);
        // listFiles returns null for a missing or non-directory path, and its order is not
        // guaranteed, so the first entry is whatever the platform lists first.
        File[] array = file.listFiles();
        if (array != null && array.length > 0){
            String faqFileName = array[0].getName();
            if (!CommonUtils.isEmpty(faqFileName)){
                // The directory path is concatenated directly, so it must end with a separator.
                return getJsonString(path + faqFileName);
            }else {
                return "";
            }
        }
        return "";
    }
}
