/*
 * Loads the non-empty lines of the asset phrase.txt once into a static list and hands out random
 * ones. getInstance is synchronized and fills the list on the first call that reads the asset
 * without error. If reading throws, instance stays null and that null is returned. Later calls
 * return the cached instance without reading again.
 */
package com.pririto.custom.define;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class PhrasePicker {

    private final static Random random = new Random();

    private static PhrasePicker instance = null;
    private static final ArrayList<String> phrases = new ArrayList<>();

    private PhrasePicker() {
    }

    public static synchronized PhrasePicker getInstance(@NonNull Context context) {
        if (null != instance) {
            return instance;
        }

        InputStream is = null;
        try {
            is = context.getAssets().open("phrase.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                if (!TextUtils.isEmpty(line)) {
                    phrases.add(line);
                }
            }

            is.close();

            if (phrases.isEmpty()) {
                // Keeps the list non-empty, so pickPhrase always passes a positive bound to
                // nextInt.
                phrases.add("");
            }
            instance = new PhrasePicker();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the shared static list itself; changes made through it affect pickPhrase.
     */
    public ArrayList<String> getPhrases() {
        return phrases;
    }

    public String pickPhrase() {
        return phrases.get(random.nextInt(phrases.size()));
    }

}
