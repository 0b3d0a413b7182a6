package cn.calrirex.scale;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/** 扫码对准二维码：扫到后把 code 返回。 */
public class ScanActivity extends AppCompatActivity {
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * Every result finishes this screen.
     */
    private final ActivityResultLauncher<ScanOptions> launcher = registerForActivityResult(new ScanContract(), result -> {
        Intent data = new Intent();
        // A null content means the scan was cancelled. The caller then gets RESULT_CANCELED with
        // no "code" extra.
        if (result.getContents() != null) { data.putExtra("code", result.getContents()); setResult(RESULT_OK, data); }
        else setResult(RESULT_CANCELED, data);
        finish();
    });
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScanOptions o = new ScanOptions();
        o.setDesiredBarcodeFormats("QR_CODE");
        o.setPrompt("对准二维码");
        o.setBeepEnabled(true);
        o.setOrientationLocked(true);
        // This screen has no layout of its own and only hosts the scanner. A recreated screen
        // gets the result of the scanner that is already open.
        if (b == null) launcher.launch(o);
    }
}
