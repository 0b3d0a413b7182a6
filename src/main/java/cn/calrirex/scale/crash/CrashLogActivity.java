/*
 * Shows the crash log that HtyApp appends to, reading the whole file into memory and showing at
 * most its first 6000 characters. The button deletes the file and closes the screen. A missing or
 * unreadable file shows a fixed message instead.
 */
package cn.calrirex.scale.crash;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.calrirex.scale.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class CrashLogActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_crash);
        TextView tv = findViewById(R.id.crashTxt);
        Button clear = findViewById(R.id.crashClear);
        try {
            FileInputStream in = new FileInputStream(HtyApp.logFile(this));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            String c = new String(bos.toByteArray(), "UTF-8");
            // The cut counts UTF-16 chars after decoding, not bytes, so 6000 is a character limit.
            tv.setText(c.length() > 6000 ? (c.substring(0, 6000) + "\n…（已截断）") : c);
        } catch (Exception e) {
            tv.setText("（无法读取崩溃日志）");
        }
        clear.setOnClickListener(v -> { HtyApp.logFile(CrashLogActivity.this).delete(); finish(); });
    }
}
