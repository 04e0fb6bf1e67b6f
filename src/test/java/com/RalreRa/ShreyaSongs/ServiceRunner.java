/*
 * Turns one system property into a sequence of intents for a single running service instance. For
 * each intent it prints the action, then the broadcasts that intent caused. It clears the host's
 * collected broadcasts after each intent, so every printed block belongs to the intent above it.
 */
package com.RalreRa.ShreyaSongs;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AudioCacheService as Android would and hands it the intents given in -Dintents, one per
 * ';': the action's last word, then EXTRA=value pairs named by the extra's last word. It prints
 * every AudioCache broadcast the service sends. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRunner
{
    @Test
    public void run ()
    {
        AndroidHost host = new AndroidHost();
        AudioCacheService service = host.start(AndroidHost.intent("START"));
        System.out.println("AudioCacheService started; downloads go to " + service.cacheMap.getDirectory());
        // When the property is unset, split yields one empty string; the empty-first-word check
        // skips it, so only the start line is printed.
        for (String given : System.getProperty("intents", "").split(";"))
        {
            String[] words = given.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            Intent intent = AndroidHost.intent(words[0]);
            for (int i = 1; i < words.length; i++)
            {
                // Limit 2 keeps any further '=' inside the value, and a word with no '=' becomes
                // an empty-string extra. Only exact lowercase true or false become booleans:
                // X=true is a boolean, but X=True stays a string.
                String[] pair = words[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                if (value.equals("true") || value.equals("false")) intent.putExtra(AndroidHost.EXTRA + pair[0], Boolean.parseBoolean(value));
                else intent.putExtra(AndroidHost.EXTRA + pair[0], value);
            }
            System.out.println("> " + intent.getAction());
            host.start(intent);
            for (Intent broadcast : host.broadcasts)
            {
                StringBuilder line = new StringBuilder(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                // Stripping the shared prefix from each key prints extras in the same short form
                // the input uses.
                for (String key : extras.keySet()) line.append(' ').append(key.replace(AndroidHost.EXTRA, "")).append('=').append(extras.get(key));
                System.out.println("  " + line);
            }
            host.broadcasts.clear();
        }
    }
}
