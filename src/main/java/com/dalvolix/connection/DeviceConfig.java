/*
 * Holds three device settings (app name, display mode and package name) read line by line from a
 * UTF-8 file. saveToTempFile writes them back in the same three-line order, so its output can be
 * fed to the constructor again. A missing or unreadable file leaves the defaults. The setters
 * normalize mode to one of three tokens and a blank package name to the default.
 */
package com.dalvolix.connection;

import com.dalvolix.util.TempFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class DeviceConfig {

    private String appName = "LupiDevice";
    private String mode = "@none";
    private String packageName = "com.dalvolix.lupigaga";

    public DeviceConfig(File content) {
        BufferedReader reader = null;

        // A null or absent file leaves all three defaults untouched.
        if (content != null && content.exists()) {
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(content),
                                                                  "UTF-8"));
                String name = reader.readLine();
                if (name != null) {
                    setAppName(name);
                }
                // With a one-line file, readLine returns null and setMode throws on it. The empty
                // catch absorbs this, so mode and package name keep their defaults.
                setMode(reader.readLine());
                setPackageName(reader.readLine());

            } catch (Exception ex) {} finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {}
                }
            }
        }
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        // Matching ignores case, so "@HTML" is stored as "@html". Anything else, including "html"
        // without the at-sign, becomes "@none".
        if (mode.equalsIgnoreCase("@html")) {
            this.mode = "@html";
        } else if (mode.equalsIgnoreCase("@ria")) {
            this.mode = "@ria";
        } else {
            this.mode = "@none";
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        // A whitespace-only value such as "  " counts as blank and falls back to the default.
        // Other values are stored untrimmed.
        if (packageName == null || packageName.trim().equals("")) {
            this.packageName = "com.dalvolix.lupigaga";
        } else {
            this.packageName = packageName;
        }
    }

    public File saveToTempFile() {
        File re = null;
        try {
            re = TempFiles.newTempFile();
            // Each value ends with '\n' so the constructor's readLine calls recover them in the
            // same order.
            Writer writer = new OutputStreamWriter(new FileOutputStream(re), "UTF-8");
            writer.write(appName + '\n');
            writer.write(mode + '\n');
            writer.write(packageName + '\n');
            writer.close();
        } catch (Exception ex) {
            // Any failure, whether creating the temp file or writing to it, is reported as null
            // rather than an exception.
            re = null;
        }
        return re;
    }
}
